/*
 * Logical AND node for predicates. The public constructor passes its arguments through flatten
 * with AndNode as the class to flatten. update keeps this instance when the argument list is
 * unchanged, and otherwise builds a new node that carries the resolved function info forward.
 */
package com.splunk.commons.ast.nodes.expressions;

import com.splunk.commons.ast.nodes.IWherePredicate;
import com.splunk.commons.functions.FunctionInfo;
import com.splunk.commons.visitors.NodeVisitor;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@EqualsAndHashCode(callSuper = true)
@ToString
public class AndNode extends LogicalBooleanFunctionNode {
    public AndNode(@NotNull final Iterable<IWherePredicate> arguments) {
        this(flatten(arguments, AndNode.class));
    }

    private AndNode(final List<TypeNode> args) {
        super("AND", args);
    }

    public AndNode(final List<TypeNode> args, @Nullable final FunctionInfo resolvedFunctionInfo) {
        super("AND", args, resolvedFunctionInfo);
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    protected @NotNull AndNode update(final List<TypeNode> newArguments) {
        // This is a reference test on the list. Any new list, even with equal contents, produces a
        // new node.
        return newArguments == getArguments() ? this : new AndNode(newArguments, getFunctionInfo());
    }
}
