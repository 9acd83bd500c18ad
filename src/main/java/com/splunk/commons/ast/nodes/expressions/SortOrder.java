/*
 * Direction of one sort key, as IOrdering.getSortOrder returns it.
 */
package com.splunk.commons.ast.nodes.expressions;

public enum SortOrder {
    ASC,
    DESC
}
