/*
 * Marks nodes that can receive an assignment and exposes their target field.
 */
package com.splunk.commons.ast.nodes.expressions;

import com.splunk.commons.ast.nodes.IExpression;

public interface AssignmentTarget extends IExpression {
    boolean hasConstantAssignmentName();
    FieldNode getAssignmentField();
}
