/*
 * Rewrites each search literal into a searchmatch function call whose single string argument is
 * the literal's predicate rendered as SPL v1 text by the formatter.
 */
package com.splunk.commons.compiler;

import com.splunk.commons.ast.Function;
import com.splunk.commons.ast.nodes.Expression;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.expressions.SearchLiteralNode;
import com.splunk.commons.visitors.SplV1Formatter;
import com.splunk.commons.visitors.TreeRewriter;

public class SearchLiteralCompiler extends TreeRewriter {

    @Override
    public Node visit(SearchLiteralNode searchLiteralNode) {
        // A new formatter is created for each literal visited.
        SplV1Formatter splV1Formatter = new SplV1Formatter();
        String searchString = searchLiteralNode.getSearchPredicate().getNode().accept(splV1Formatter);
        return Function.create("searchmatch", Expression.string(searchString));
    }

}
