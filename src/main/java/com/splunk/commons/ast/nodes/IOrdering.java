package com.splunk.commons.ast.nodes;

import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.FieldType;
import com.splunk.commons.ast.nodes.expressions.SortOrder;

/**
 * One sort key: a field with its order and the type it is compared as.
 */
public interface IOrdering extends IExpression {
    FieldNode getField();

    SortOrder getSortOrder();

    FieldType getFieldType();
}
