/*
 * Wraps one executable node, either a command or a parameter placeholder, in a statement that
 * keeps its ordinal and source text. The statement takes part in visitor dispatch, tree rewriting
 * and traversal like any other node. getExecutableCommand is the check before execution: it
 * rejects a command that still holds parameters with no resolved concrete node, and it unwraps a
 * parameter that resolves to a command.
 */
package com.splunk.commons.ast.nodes;

import com.splunk.commons.ast.nodes.expressions.ParameterNode;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.SplV2Formatter;
import com.splunk.commons.visitors.TreeRewriter;
import com.splunk.commons.visitors.TreeSearch;
import com.splunk.commons.visitors.TreeTraverser;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.jetbrains.annotations.NotNull;

/**
 * Statement node that can be executed, that is contains a command
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class ExecuteStatement extends Statement {
    private final Node executableNode;

    public ExecuteStatement(int originalOrdinal, String originalStatement, Node executableNode) {
        super(originalOrdinal, originalStatement);
        this.executableNode = executableNode;
    }

    /**
     * With no source text supplied, the text is regenerated by formatting the node with
     * SplV2Formatter, so it reflects the node rather than what the user typed.
     */
    public ExecuteStatement(int originalOrdinal, Node executableNode) {
        this(originalOrdinal, executableNode.accept(new SplV2Formatter()), executableNode);
    }

    @NotNull
    public Node getExecutableNode() {
        return executableNode;
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public @NotNull Node rewrite(TreeRewriter treeRewriter) {
        Node newExecutableNode = executableNode.accept(treeRewriter);

        // The comparison is by identity: only a rewriter that returns a different instance
        // produces a new statement, which keeps the ordinal and the original text; otherwise the
        // same statement comes back, so unchanged trees keep their identity.
        if (executableNode != newExecutableNode) {
            return new ExecuteStatement(getOriginalOrdinal(), getOriginalStatement(), newExecutableNode);
        }

        return this;
    }

    @Override
    public void traverse(TreeTraverser treeTraverser) {
        // The parent's traversal runs first, then the wrapped node is visited.
        super.traverse(treeTraverser);

        executableNode.accept(treeTraverser);
    }

    @Override
    @NotNull
    public Node getExecutableCommand() {
        // A command is searched in full for ParameterNodes whose resolved concrete node is null;
        // if any are found, all of them are listed in the exception message.
        if (executableNode instanceof CommandNode) {
            // Make sure the command has no unbound parameters
            List<ParameterNode> unboundParameters = TreeSearch.findAllOfType(executableNode,
                ParameterNode.class,
                n -> n.getResolvedConcreteNode() == null);

            if (!unboundParameters.isEmpty()) {
                throw new IllegalStateException("Statement cannot be executed due to unbound parameters: " + unboundParameters);
            }

            return executableNode;
        } else if (executableNode instanceof ParameterNode) {
            if (((ParameterNode) executableNode).getResolvedConcreteNode() instanceof CommandNode) {
                return ((ParameterNode) executableNode).getResolvedConcreteNode();
            } else {
                throw new IllegalStateException("Statement cannot be executed due to unbound parameters: " + executableNode);
            }
        } else {
            // Any other node kind is returned as it is, with no search for unbound parameters.
            return executableNode;
        }
    }
}
