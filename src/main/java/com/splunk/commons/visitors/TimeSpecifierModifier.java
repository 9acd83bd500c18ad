/*
 * Rewrites comparisons on the fields earliest and latest into bounds on the default time field.
 * The resolver turns the right-hand side into a number. An earliest comparison becomes time >=
 * that number and a latest comparison becomes time < that number. Both the expression form and the
 * search form of comparison are handled, and every other comparison is returned unchanged.
 */
package com.splunk.commons.visitors;

import com.google.common.base.Preconditions;
import com.splunk.commons.TimeSpecifierResolver;
import com.splunk.commons.ast.ASTConstants;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.expressions.ComparisonNode;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.NumberNode;
import com.splunk.commons.ast.nodes.expressions.Operator;
import com.splunk.commons.ast.nodes.expressions.TypeNode;
import com.splunk.commons.ast.nodes.search.SearchComparisonNode;

import org.jetbrains.annotations.NotNull;

public class TimeSpecifierModifier extends TreeRewriter {
    private static final String EARLIEST_TIME_FIELD_NAME = "earliest";
    private static final String LATEST_TIME_FIELD_NAME = "latest";

    @NotNull
    private final TimeSpecifierResolver timeSpecifierResolver;

    public TimeSpecifierModifier(@NotNull TimeSpecifierResolver timeSpecifierResolver) {
        // A null resolver fails here at construction instead of at the first rewrite.
        Preconditions.checkNotNull(timeSpecifierResolver);
        this.timeSpecifierResolver = timeSpecifierResolver;
    }

    @Override
    @NotNull
    public Node visit(ComparisonNode comparisonNode) {
        // Only a comparison whose left side is a field can name earliest or latest; any other left
        // side is kept as-is.
        if (!(comparisonNode.getLhs() instanceof FieldNode))
            return comparisonNode;

        Operator operator;
        TypeNode newRhs;

        // The field name must match exactly, so a name differing only in case is left alone.
        switch (((FieldNode) comparisonNode.getLhs()).getFieldName()) {
            case EARLIEST_TIME_FIELD_NAME:
                operator = Operator.GREATER_THAN_OR_EQUAL;
                // The resolver gets the original right-hand node together with the field name, so
                // it can resolve the value for a lower bound.
                newRhs = new NumberNode(timeSpecifierResolver.parseAndResolve(comparisonNode.getRhs(), EARLIEST_TIME_FIELD_NAME));
                break;

            case LATEST_TIME_FIELD_NAME:
                // latest becomes an exclusive upper bound, so together with earliest the window
                // includes its start and excludes its end.
                operator = Operator.LESS_THAN;
                newRhs = new NumberNode(timeSpecifierResolver.parseAndResolve(comparisonNode.getRhs(), LATEST_TIME_FIELD_NAME));
                break;

            default:
                return comparisonNode;
        }

        // The input's own operator is discarded, so earliest=X and earliest>X both become the same
        // >= bound.
        return new ComparisonNode(operator,
                ASTConstants.DEFAULT_TIME_FIELD,
                newRhs);
    }

    @Override
    @NotNull
    public Node visit(SearchComparisonNode searchComparisonNode) {
        Operator operator;
        TypeNode newRhs;

        // A search comparison's left side is always a field, so no type check is needed before
        // reading its name.
        switch (searchComparisonNode.getLhs().getFieldName()) {
            case EARLIEST_TIME_FIELD_NAME:
                operator = Operator.GREATER_THAN_OR_EQUAL;
                newRhs = new NumberNode(timeSpecifierResolver.parseAndResolve(searchComparisonNode.getRhs(), EARLIEST_TIME_FIELD_NAME));
                break;

            case LATEST_TIME_FIELD_NAME:
                operator = Operator.LESS_THAN;
                newRhs = new NumberNode(timeSpecifierResolver.parseAndResolve(searchComparisonNode.getRhs(), LATEST_TIME_FIELD_NAME));
                break;

            default:
                return searchComparisonNode;
        }

        // The same time field and operator rules as the expression form are used, so both forms of
        // a filter give the same bound.
        return new SearchComparisonNode(operator,
                ASTConstants.DEFAULT_TIME_FIELD,
                newRhs);
    }
}
