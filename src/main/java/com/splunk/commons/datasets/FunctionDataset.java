/*
 * Wraps a function-call expression as a dataset node whose kind is always "unknown". accept
 * dispatches visitors to this node. rewrite builds a new node only when the rewriter returns a
 * different function object, and traverse visits the inherited dataset parts before the function.
 */
package com.splunk.commons.datasets;

import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.expressions.FunctionNode;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.TreeRewriter;
import com.splunk.commons.visitors.TreeTraverser;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Data
@EqualsAndHashCode(callSuper = true)
public class FunctionDataset extends AbstractDataset {

    public FunctionDataset(@NotNull FunctionNode function) {
        super(DatasetConstants.KIND_UNKNOWN);
        this.function = function;
    }

    @NotNull
    private final FunctionNode function;

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> nodeVisitor) {
        return nodeVisitor.visit(this);
    }
    
    @Override
    @Nullable
    public Node rewrite(TreeRewriter treeRewriter) {
        // The cast fails with ClassCastException if the rewriter replaces the function with a node
        // of another type.
        FunctionNode newFunction = (FunctionNode)function.accept(treeRewriter);
        // This is an identity comparison: when the rewriter returns the same function object, this
        // same instance is returned.
        return newFunction != function ? new FunctionDataset(newFunction) : this;
    }

    public void traverse(TreeTraverser treeTraverser) {
        super.traverse(treeTraverser);
        function.accept(treeTraverser);
    }
}
