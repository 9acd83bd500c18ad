/*
 * Single-method contract for anything that can supply its TypeNode expression.
 */
package com.splunk.commons.ast.nodes;

import com.splunk.commons.ast.nodes.expressions.TypeNode;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface IExpression {
    @NotNull TypeNode getTypeNode();
}
