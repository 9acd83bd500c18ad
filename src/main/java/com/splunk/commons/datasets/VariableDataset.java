/*
 * Represents a dataset given by a parameter node, passing "unknown" to the base class. The String
 * constructor wraps the name in a new ParameterNode. Rewriting and traversal both reach the
 * parameter, and rewriting allocates a new instance only when the parameter changes.
 */
package com.splunk.commons.datasets;

import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.expressions.ParameterNode;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.TreeRewriter;
import com.splunk.commons.visitors.TreeTraverser;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Data
@EqualsAndHashCode(callSuper = true)
public class VariableDataset extends AbstractDataset {

    public VariableDataset(@NotNull final String variable) {
        this(new ParameterNode(variable));
    }

    public VariableDataset(@NotNull final ParameterNode parameter) {
        super("unknown");
        this.parameter = parameter;
    }

    public @NotNull ParameterNode getParameter() { return this.parameter; }

    @Override
    public <T> T accept(@NotNull final NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    @Nullable
    public Node rewrite(final TreeRewriter treeRewriter) {
        // The rewriter's result is cast to ParameterNode, so a rewriter that replaces the
        // parameter with another node type causes ClassCastException. An identical instance keeps
        // this dataset.
        final ParameterNode newParameter = (ParameterNode)parameter.accept(treeRewriter);
        if (newParameter != parameter) {
            return new VariableDataset(newParameter);
        } else {
            return this;
        }
    }

    @Override
    public void traverse(final TreeTraverser treeTraverser) {
        // Base-class traversal runs before the parameter is visited.
        super.traverse(treeTraverser);
        parameter.accept(treeTraverser);
    }


//--------------------------------------------------------------------------------------------------------------------
// details
//--------------------------------------------------------------------------------------------------------------------
    private final ParameterNode parameter;
}
