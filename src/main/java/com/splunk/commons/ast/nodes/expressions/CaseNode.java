/*
 * Pairs a where-predicate with the value chosen when that predicate holds, forming one branch of a
 * case expression; both parts are required.
 */
package com.splunk.commons.ast.nodes.expressions;

import com.google.common.base.Preconditions;
import com.splunk.commons.ast.nodes.IWherePredicate;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.visitors.NodeVisitor;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

@EqualsAndHashCode(callSuper = true)
@ToString
public class CaseNode extends Node {
    public CaseNode(@NotNull IWherePredicate condition, @NotNull TypeNode value) {
        // A null condition or value fails here with a NullPointerException before any field is
        // set, which is what lets the getters promise non-null results.
        Preconditions.checkNotNull(condition);
        Preconditions.checkNotNull(value);
        this.condition = condition;
        this.value = value;
    }

    @NotNull
    public IWherePredicate getCondition() {
        return condition;
    }

    @NotNull
    public TypeNode getValue() {
        return value;
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @NotNull private final IWherePredicate condition;
    @NotNull private final TypeNode value;
}
