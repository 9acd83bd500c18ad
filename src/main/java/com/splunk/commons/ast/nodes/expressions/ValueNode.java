/*
 * Lets a node that holds a value act as a selection: both field accessors build a field named by
 * the value's string form.
 */
package com.splunk.commons.ast.nodes.expressions;

import com.splunk.commons.ast.nodes.Expression;
import com.splunk.commons.ast.nodes.ISelection;

public interface ValueNode<T> extends ISelection {
    T getValue();

    @Override
    default FieldNode createField() {
        // getValue must not return null here, or toString throws a NullPointerException.
        return Expression.field(getValue().toString());
    }

    @Override
    default FieldNode getOutputField() {
        return createField();
    }
}
