/*
 * Wraps a search predicate so it can stand as a where predicate inside an expression tree.
 * Visiting, rewriting and traversal all pass through to the predicate's node.
 */
package com.splunk.commons.ast.nodes.expressions;

import com.google.common.base.Preconditions;
import com.splunk.commons.ast.nodes.ISearchPredicate;
import com.splunk.commons.ast.nodes.IWherePredicate;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.TreeRewriter;
import com.splunk.commons.visitors.TreeTraverser;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Data
@EqualsAndHashCode(callSuper = true)
public class SearchLiteralNode extends TypeNode implements IWherePredicate {
    private final ISearchPredicate searchPredicate;

    public SearchLiteralNode(ISearchPredicate searchPredicate) {
        super("search_literal");
        // A null predicate is rejected with NullPointerException, so rewrite and traverse can
        // dereference it.
        Preconditions.checkNotNull(searchPredicate);
        this.searchPredicate = searchPredicate;
    }


    public ISearchPredicate getSearchPredicate() {
        return searchPredicate;
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Nullable
    @Override
    public Node rewrite(TreeRewriter treeRewriter) {
        // The rewritten node is cast back to ISearchPredicate. A new wrapper is made only when the
        // rewriter returned a different instance, so unchanged subtrees keep their identity.
        ISearchPredicate newSearchPredicate = (ISearchPredicate)searchPredicate.getNode().accept(treeRewriter);
        return newSearchPredicate != searchPredicate ? new SearchLiteralNode(newSearchPredicate) : this;
    }


    @Override
    public void traverse(TreeTraverser treeTraverser) {
        // Runs the inherited traversal for this node first, then descends into the wrapped
        // predicate.
        super.traverse(treeTraverser);
        searchPredicate.getNode().accept(treeTraverser);
    }
}
