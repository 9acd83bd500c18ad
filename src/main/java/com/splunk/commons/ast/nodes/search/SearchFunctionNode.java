/*
 * Base class for search nodes that apply a named function to a list of child search nodes. The
 * argument list is stored behind a read-only wrapper. Rewriting feeds the rewritten arguments to
 * the subclass's update, and traversal visits the arguments.
 */
package com.splunk.commons.ast.nodes.search;

import com.google.common.base.Preconditions;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.TreeRewriter;
import com.splunk.commons.visitors.TreeTraverser;

import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("WeakerAccess")
@EqualsAndHashCode(callSuper = true)
@ToString
public abstract class SearchFunctionNode extends SearchNode {
    @NotNull
    private final List<SearchNode> arguments;
    private final String function;

    /**
     * Every function node reports the node type "function", whatever its function name.
     */
    protected SearchFunctionNode(String function, @NotNull List<SearchNode> arguments) {
        super("function");

        // A null list throws NullPointerException; an empty list is allowed.
        Preconditions.checkNotNull(arguments);

        this.function = function;
        // Collections.unmodifiableList is a view, so later changes to the caller's list are still
        // visible through getArguments.
        this.arguments = Collections.unmodifiableList(arguments);
    }

    @NotNull
    public List<SearchNode> getArguments() {
        return arguments;
    }

    public String getFunction() {
        return function;
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Nullable
    @Override
    public Node rewrite(TreeRewriter treeRewriter) {
        // Identity checks in update compare against this wrapped list, so a rewriter that returns
        // the same list instance signals that nothing changed.
        return update(treeRewriter.rewriteNodes(arguments));
    }

    @Override
    public void traverse(TreeTraverser treeTraverser) {
        treeTraverser.traverse(arguments);
    }

    /**
     * Implementations may return this when given their own argument list, as SearchAndNode does.
     */
    @NotNull
    protected abstract SearchFunctionNode update(List<SearchNode> newArguments);

}
