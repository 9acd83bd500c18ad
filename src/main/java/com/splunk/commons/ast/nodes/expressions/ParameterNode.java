/*
 * Represents a named parameter that is either unbound or bound to a resolved node. bind never
 * changes a node; it returns a new one with the same name. getResolvedConcreteNode follows chains
 * of parameter nodes down to the first non-parameter node. accept passes the node to the visitor's
 * visit overload for ParameterNode.
 */
package com.splunk.commons.ast.nodes.expressions;

import com.splunk.commons.MorePreconditions;
import com.splunk.commons.ast.nodes.ISelection;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.visitors.NodeVisitor;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

@EqualsAndHashCode(callSuper = true)
@ToString
public class ParameterNode extends TypeNode implements ISelection {
    @NotNull
    @Getter
    private final String name;

    @Getter
    private final Node resolvedNode;

    public ParameterNode(@NotNull final String name) {
        this(name, null);
    }

    /**
     * resolvedNode may be null, and null is what isBound and isUnbound test.
     */
    public ParameterNode(@NotNull final String name, final Node resolvedNode) {
        super("parameter");
        MorePreconditions.checkNotEmpty(name);
        this.name = name;
        this.resolvedNode = resolvedNode;
    }

    /**
     * Recurses through nested parameter nodes. For example, p bound to q bound to a StringNode
     * returns the StringNode. If any link in the chain is unbound, the result is null.
     */
    public Node getResolvedConcreteNode() {
        if (resolvedNode instanceof ParameterNode) {
            return ((ParameterNode) resolvedNode).getResolvedConcreteNode();
        }

        return resolvedNode;
    }

    /**
     * The result is a fresh node, and this node keeps its old binding. Passing null gives an
     * unbound copy with the same name.
     */
    public ParameterNode bind(final Node newResolvedNode) {
        return new ParameterNode(this.name, newResolvedNode);
    }

    public boolean isBound() {
        return resolvedNode != null;
    }

    public boolean isUnbound() {
        return resolvedNode == null;
    }

    @Override
    public <T> T accept(@NotNull final NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
