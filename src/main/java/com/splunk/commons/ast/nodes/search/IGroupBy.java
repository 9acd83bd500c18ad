/*
 * Declares a search expression that exposes a non-null grouping name.
 */
package com.splunk.commons.ast.nodes.search;

import com.splunk.commons.ast.nodes.IExpression;

import org.jetbrains.annotations.NotNull;

public interface IGroupBy extends IExpression {
    @NotNull
    String getByName();
}
