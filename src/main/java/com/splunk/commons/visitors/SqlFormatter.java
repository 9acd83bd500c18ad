/*
 * Renders a search predicate tree as a single text expression. Fields are written by name, numbers
 * through toString, and strings double-quoted with quotes and backslashes escaped. Comparisons are
 * written as left side, operator and right side with no spaces. AND and OR join their arguments
 * and put parentheses around nested AND/OR arguments, so a=1 OR (b=2 AND c=3) keeps its grouping.
 * Any other node type throws.
 */
package com.splunk.commons.visitors;

import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.NumberNode;
import com.splunk.commons.ast.nodes.expressions.StringNode;
import com.splunk.commons.ast.nodes.search.SearchAndNode;
import com.splunk.commons.ast.nodes.search.SearchComparisonNode;
import com.splunk.commons.ast.nodes.search.SearchFunctionNode;
import com.splunk.commons.ast.nodes.search.SearchNode;
import com.splunk.commons.ast.nodes.search.SearchOrNode;
import com.splunk.commons.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SqlFormatter extends NodeVisitor<String> {
    @Override
    @NotNull
    public String visit(Node node) {
        // Only fields, literals, comparisons and AND/OR groups can be rendered; anything else
        // stops formatting with an exception.
        throw new RuntimeException("Unexpected Node Encountered.");
    }

    @Override
    @Nullable
    public String visit(FieldNode node) {
        // The field name is written as-is, with no quoting or escaping.
        return node.getFieldName();
    }

    @Override
    public String visit(NumberNode numberNode) {
        return numberNode.toString();
    }

    @Override
    public String visit(StringNode stringNode) {
        // The value is escaped first and then wrapped in quotes; String.valueOf turns a null value
        // into the text null.
        return String.format("\"%1$s\"", StringUtils.escapeDoubleQuotesAndBackslashes(String.valueOf(stringNode.getValue())));
    }

    @Override
    @NotNull
    public String visit(SearchAndNode node) {
        // Arguments are joined in order, with nested AND/OR arguments parenthesised, e.g. a=1 and
        // b=2 give a=1 AND b=2.
        return StringUtils.join(" AND ", visitArgs(node));
    }

    @Override
    @NotNull
    public String visit(final SearchOrNode searchOrNode) {
        // An OR over a=1 and an AND of b=2 and c=3 gives a=1 OR (b=2 AND c=3), because visitArgs
        // wraps the nested AND.
        return StringUtils.join(" OR ", visitArgs(searchOrNode));
    }

    @Override
    public String visit(SearchComparisonNode node) {
        // The sides are formatted recursively and placed next to the operator with no spaces, e.g.
        // x, > and 5 give x>5.
        return String.format("%1$s%2$s%3$s", node.getLhs().accept(this), node.getOperator().toSplOperator(), node.getRhs().accept(this));
    }

    @NotNull
    private List<String> visitArgs(@NotNull SearchFunctionNode node) {
        List<String> values = new ArrayList<>();
        for (SearchNode arg : node.getArguments()) {
            String value = arg.accept(this);
            // Only a direct AND or OR argument is parenthesised; comparisons and literals are
            // added as-is.
            values.add(arg instanceof SearchAndNode || arg instanceof SearchOrNode ? "(" + value + ")" : value);
        }
        return values;
    }
}
