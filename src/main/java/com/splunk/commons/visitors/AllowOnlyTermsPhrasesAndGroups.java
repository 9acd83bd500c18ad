/*
 * Checks a search predicate tree the same way as the comparison check, but only quotable search
 * nodes pass. The catch-all fails, a search function node passes when each of its arguments
 * passes, and a quotable node passes without its contents being inspected.
 */
package com.splunk.commons.visitors;

import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.search.SearchFunctionNode;
import com.splunk.commons.ast.nodes.search.SearchQuotableNode;

import org.jetbrains.annotations.NotNull;

public class AllowOnlyTermsPhrasesAndGroups extends AssertingVisitor {
    @Override
    @NotNull
    public AssertionStatus visit(Node node) {
        return AssertionStatus.FAILED;
    }

    @Override
    @NotNull
    public AssertionStatus visit(SearchFunctionNode searchFunctionNode) {
        return AssertingVisitor.visit(this, searchFunctionNode);
    }

    @Override
    @NotNull
    public AssertionStatus visit(SearchQuotableNode searchQuotableNode) {
        return AssertionStatus.OK;
    }
}
