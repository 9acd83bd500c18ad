/*
 * One branch of a branch command: a required pipeline plus an optional where-style filter.
 * Traversal and rewriting visit the pipeline first, then the filter's underlying node, and
 * rewriting returns this node when both come back identical.
 */
package com.splunk.commons.ast.nodes.commands;

import com.google.common.base.Preconditions;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.IWherePredicate;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.expressions.TypeNode;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.TreeRewriter;
import com.splunk.commons.visitors.TreeTraverser;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@EqualsAndHashCode(callSuper=true)
@ToString
public class Branch extends TypeNode {

    @Nullable
    private final IWherePredicate filter;

    @NotNull
    private final CommandNode pipeline;

    /**
     * Same as passing a null filter to the two-argument constructor.
     */
    public Branch(@NotNull CommandNode pipeline) {
        super("branch");
        Preconditions.checkNotNull(pipeline);
        this.filter = null;
        this.pipeline = pipeline;
    }

    public Branch(@Nullable IWherePredicate filter, @NotNull CommandNode pipeline) {
        super("branch");
        Preconditions.checkNotNull(pipeline);
        this.filter = filter;
        this.pipeline = pipeline;
    }

    @Nullable
    public IWherePredicate getFilter() {
        return filter;
    }

    @NotNull
    public CommandNode getPipeline() {
        return pipeline;
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public void traverse(TreeTraverser treeTraverser) {
        // Does not call super.traverse; only the pipeline and, when present, the filter node are
        // walked, in that order.
        pipeline.accept(treeTraverser);
        if (filter != null) {
            filter.getNode().accept(treeTraverser);
        }
    }

    @Override
    public @NotNull Node rewrite(TreeRewriter treeRewriter) {
        CommandNode newPipeline = (CommandNode) pipeline.accept(treeRewriter);
        // The filter's node is rewritten and the result is cast back to IWherePredicate, so here
        // the rewriter must return a node that implements that interface or a ClassCastException
        // follows.
        IWherePredicate newFilter = filter == null ? null : (IWherePredicate)filter.getNode().accept(treeRewriter);
        if (newPipeline == pipeline && newFilter == filter) {
            return this;
        } else {
            return new Branch(newFilter, newPipeline);
        }
    }
}
