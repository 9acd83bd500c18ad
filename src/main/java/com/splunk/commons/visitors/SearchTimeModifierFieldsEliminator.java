/*
 * Removes time-modifier comparisons from a where-expression tree by returning null in place of an
 * = or != comparison whose left side is the field earliest, or the field latest when the right
 * side's type is string, number or relativetimemodifier. All other comparisons are returned as
 * they are.
 */
package com.splunk.commons.visitors;

import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.expressions.ComparisonNode;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.Operator;
import com.splunk.commons.ast.nodes.expressions.TypeNode;

public class SearchTimeModifierFieldsEliminator extends TreeRewriter {
    @Override
    public Node visit(ComparisonNode comparisonNode) {
        if ((comparisonNode.getOperator() == Operator.EQUAL || comparisonNode.getOperator() == Operator.NOT_EQUAL)
                && comparisonNode.getLhs() instanceof FieldNode
                && shouldEliminate((FieldNode)comparisonNode.getLhs(), comparisonNode.getRhs())) {
            return null;
        }
        return comparisonNode;
    }

    /**
     * earliest is dropped whatever the type of its value, while latest with any other value type
     * is kept; both names are matched case-sensitively.
     */
    private static boolean shouldEliminate(FieldNode lhs, TypeNode rhs) {
        String fieldName = lhs.getFieldName();
        String type = rhs.getType();
        return fieldName.equals("earliest") || (
                fieldName.equals("latest")
                && (type.equals("string")
                || type.equals("number")
                || type.equals("relativetimemodifier"))
        );
    }
}
