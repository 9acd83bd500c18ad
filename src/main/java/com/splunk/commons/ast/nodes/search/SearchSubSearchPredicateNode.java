/*
 * Wraps a nested command pipeline as a leaf search predicate, optionally negated, with modifier
 * NONE. Rewriting and traversal descend into the subsearch with the same visitor. rewrite returns
 * a new node only when the subsearch comes back as a different object. Matching is refused because
 * the subsearch has to be resolved into individual predicates first.
 */
package com.splunk.commons.ast.nodes.search;

import com.google.common.base.Preconditions;
import com.splunk.commons.ast.matchers.IMatcher;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.TreeRewriter;
import com.splunk.commons.visitors.TreeTraverser;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.jetbrains.annotations.NotNull;

@Data
@EqualsAndHashCode(callSuper = true)
public class SearchSubSearchPredicateNode extends SearchLeafNode {

    @NotNull
    private final CommandNode subsearch;

    public SearchSubSearchPredicateNode(@NotNull CommandNode subsearch) {
        this(subsearch, false);
    }

    public SearchSubSearchPredicateNode(@NotNull CommandNode subsearch, boolean negated) {
        super("subsearch", negated, SearchModifier.NONE);
        // Rejects null with a NullPointerException before the field is set.
        Preconditions.checkNotNull(subsearch);
        this.subsearch = subsearch;
    }

    @NotNull
    public CommandNode getSubsearch() {
        return subsearch;
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    @NotNull
    public Node rewrite(TreeRewriter treeRewriter) {
        // The cast expects the rewriter to return a CommandNode for a CommandNode input; any other
        // node type makes it throw ClassCastException.
        CommandNode newSubsearch = (CommandNode) subsearch.accept(treeRewriter);
        if (newSubsearch != subsearch) {
            // Only the negation is carried over, since this constructor always uses the NONE
            // modifier.
            return new SearchSubSearchPredicateNode(newSubsearch, isNegated());
        }
        return this;
    }

    @Override
    @NotNull
    public IMatcher getMatcher() {
        throw new UnsupportedOperationException("Subsearches must be resolved into individual predicates before matching is possible.");
    }

    @Override
    public void traverse(TreeTraverser treeTraverser) {
        super.traverse(treeTraverser);
        subsearch.accept(treeTraverser);
    }
}
