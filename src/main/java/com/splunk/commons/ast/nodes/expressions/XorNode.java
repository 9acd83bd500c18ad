package com.splunk.commons.ast.nodes.expressions;

import com.splunk.commons.ast.nodes.IWherePredicate;
import com.splunk.commons.functions.FunctionInfo;
import com.splunk.commons.visitors.NodeVisitor;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

/**
 * XorNode represents a flattened list of exclusive-OR operations:
 * <pre>
 *     {@code
 *     x == 'joe' XOR y == 'joe' XOR z == 'joe'
 *     }
 * </pre>
 **/
@EqualsAndHashCode(callSuper = true)
@ToString
public final class XorNode extends LogicalBooleanFunctionNode {
    /**
     * Creates the node from the given predicates, flattening nested XorNodes.
     * @param arguments list of arguments to this node
     */
    public XorNode(@NotNull final Iterable<IWherePredicate> arguments) {
        // Arguments that are themselves XorNodes are merged into this level, so (a XOR b) XOR c
        // becomes three arguments.
        this(flatten(arguments, XorNode.class));
    }

    public XorNode(List<TypeNode> args, FunctionInfo resolvedFunctionInfo) {
        super("XOR", args, resolvedFunctionInfo);
    }

    /**
     * Used only for flattened arguments; this path passes no FunctionInfo.
     */
    private XorNode(List<TypeNode> args) {
        super("XOR", args);
    }

    @Override
    public <T> T accept(@NotNull final NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    @NotNull
    protected XorNode update(final List<TypeNode> newArguments) {
        // This is a reference check, so an equal but distinct list still builds a new node. An
        // unchanged list keeps this instance, and rebuilt nodes carry over the FunctionInfo.
        return newArguments == this.getArguments()
                ? this
                : new XorNode(newArguments, getFunctionInfo());
    }
}
