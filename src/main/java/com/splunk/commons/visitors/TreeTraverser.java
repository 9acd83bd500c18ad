package com.splunk.commons.visitors;

import com.splunk.commons.ast.nodes.IExpression;
import com.splunk.commons.ast.nodes.INode;
import com.splunk.commons.ast.nodes.Node;

import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Traverses a {@link Node} and all of its child {@link Node}s, passing each to the given {@link NodeVisitor}.
 * <p>Traversal stops once the visitor returns {@code true} for a node.</p>
 */
public final class TreeTraverser extends NodeVisitor<Void> {
    private final NodeVisitor<Boolean> visitor;
    /**
     * Once set, the flag stays true for this instance, so a traverser that has stopped skips every
     * later node.
     */
    private boolean terminate;

    public TreeTraverser(NodeVisitor<Boolean> visitor) {
        this.visitor = visitor;
    }

    @Override
    @Nullable
    public Void visit(Node node) {
        // Checked on entry so siblings reached after termination are skipped.
        if (terminate) {
            return null;
        }

        // A true result from the visitor also keeps this node's children from being visited.
        terminate = node.accept(visitor);
        if (!terminate) {
            node.traverse(this);
        }

        return null;
    }

    /**
     * Visits the {@link Node} of each element in an {@link Iterable}.
     */
    public <T extends INode> void traverse(@NotNull Iterable<T> nodes) {
        traverse(nodes, INode::getNode);
    }

    /**
     * Visits the type node of each {@link IExpression} in an {@link Iterable}.
     */
    public <T extends IExpression> void traverseExpressions(@NotNull Iterable<T> nodes) {
        traverse(nodes, IExpression::getTypeNode);
    }

    private <T> void traverse(@NotNull Iterable<T> nodes, @NotNull Function<T, Node> typeNodeAccessor) {
        for (T node : nodes) {
            typeNodeAccessor.apply(node).accept(this);
        }
    }
}
