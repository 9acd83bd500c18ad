/*
 * Represents a field matched against a non-empty list of candidate values, i.e. an IN term.
 * Negation can only be set through the private constructor used by rewrite, and the modifier is
 * always NONE. It never supplies a matcher.
 */
package com.splunk.commons.ast.nodes.search;

import com.google.common.base.Preconditions;
import com.splunk.commons.ast.matchers.IMatcher;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.TypeNode;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.TreeRewriter;

import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@EqualsAndHashCode(callSuper = true)
@ToString
public class SearchInNode extends SearchLeafNode {
    private final FieldNode lhs;
    @NotNull
    private final List<TypeNode> rhs;

    /**
     * Nodes built publicly are never negated.
     */
    public SearchInNode(FieldNode lhs, List<TypeNode> rhs) {
        this(lhs, rhs, false);
    }

    private SearchInNode(FieldNode lhs, List<TypeNode> rhs, boolean isNegated) {
        super("function", isNegated, SearchModifier.NONE);
        Preconditions.checkNotNull(lhs);
        // A null or empty value list throws IllegalArgumentException, and this check runs again on
        // every rewrite that builds a new node.
        Preconditions.checkArgument(rhs != null && !rhs.isEmpty());
        this.lhs = lhs;
        this.rhs = Collections.unmodifiableList(rhs);
    }

    public FieldNode getLhs() {
        return lhs;
    }

    @NotNull
    public List<TypeNode> getRhs() {
        return rhs;
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @NotNull
    @Override
    public Node rewrite(TreeRewriter treeRewriter) {
        FieldNode newLhs = (FieldNode) lhs.accept(treeRewriter);
        // The whole value list is rewritten through rewriteNodes. Returning the same instance
        // keeps this node, while a changed list builds a new node that keeps the negation.
        List<TypeNode> newRhs = treeRewriter.rewriteNodes(rhs);

        return (newLhs == lhs && newRhs == rhs) ? this :
            new SearchInNode(newLhs, newRhs, isNegated());
    }

    @Nullable
    @Override
    public IMatcher getMatcher() {
        // No matcher is built for IN terms, so callers have to evaluate them some other way.
        return null;
    }
}
