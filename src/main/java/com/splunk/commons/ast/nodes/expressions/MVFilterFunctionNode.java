/*
 * Applies a filter expression to a field's values, keeping those for which the filter evaluates to
 * true. The arguments are fixed as field, filter and data node. doFilter evaluates the field,
 * stores each value in the data node, then evaluates the filter once per value with the same
 * evaluator, so a filter that reads the data node sees that value.
 */
package com.splunk.commons.ast.nodes.expressions;

import com.google.common.collect.ImmutableList;
import com.splunk.commons.functions.FunctionInfo;
import com.splunk.commons.visitors.ExpressionEvaluator;
import com.splunk.commons.visitors.NodeVisitor;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = true)
@Data
public class MVFilterFunctionNode extends FunctionNode {

    public MVFilterFunctionNode(String functionName, FieldNode fieldNode, TypeNode filterFunctionNode,
                                MVFilterDataNode dataNode, FunctionInfo functionInfo) {
        super(functionName, ImmutableList.of(fieldNode, filterFunctionNode, dataNode), functionInfo);
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    public Object doFilter(ExpressionEvaluator expressionEvaluator) {
        // Relies on the argument order set in the constructor; any other layout fails with a
        // ClassCastException.
        FieldNode fieldNode = (FieldNode)getArguments().get(0);
        TypeNode filterFunctionNode = getArguments().get(1);
        MVFilterDataNode dataNode = (MVFilterDataNode)getArguments().get(2);
        Object values = fieldNode.accept(expressionEvaluator);
        // A multivalue result is filtered element by element into a new array; if nothing passes,
        // an empty array is returned.
        if (values instanceof Object[]) {
            List<Object> filteredValues = new ArrayList<>();
            for (Object value : (Object[])values) {
                dataNode.putValue(value);
                Object result = filterFunctionNode.accept(expressionEvaluator);
                // Any non-Boolean result, null included, counts as a rejection.
                if (result instanceof Boolean && (boolean)result) {
                    filteredValues.add(value);
                }
            }
            return filteredValues.stream().toArray(Object[]::new);
        } else {
            // A single value is kept whole or replaced by null; after either branch the data node
            // still holds the last value tested.
            dataNode.putValue(values);
            Object result = filterFunctionNode.accept(expressionEvaluator);
            return  (result instanceof Boolean && (boolean)result) ? values : null;
        }
    }

}
