/*
 * Represents one join condition that pairs a field on the left with a field on the right, each
 * built from a non-empty name. A single key means the same field on both sides, and requiresV2Join
 * reports when the sides differ. The and methods start a JoinNodeArray with this node first, then
 * the added condition, read out with array or toList. Rewriting rewrites each side and keeps this
 * instance when neither changes.
 */
package com.splunk.commons.ast.nodes.expressions;

import com.splunk.commons.MorePreconditions;
import com.splunk.commons.ast.nodes.Expression;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.TreeRewriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.jetbrains.annotations.NotNull;

@Data
@EqualsAndHashCode(callSuper = true)
public class JoinNode extends Node {
    private final FieldNode leftSide;
    private final FieldNode rightSide;

    /**
     * Same name on both sides, so requiresV2Join returns false for the result.
     */
    public JoinNode(String key) {
        this(key, key);
    }

    public JoinNode(@NotNull String leftSide, @NotNull String rightSide) {
        MorePreconditions.checkNotEmpty(leftSide);
        MorePreconditions.checkNotEmpty(rightSide);
        this.leftSide = Expression.field(leftSide);
        this.rightSide = Expression.field(rightSide);
    }

    /**
     * Meant for equal sides only; with assertions enabled a differing pair fails here, otherwise
     * the left name is returned.
     */
    public String getCommonFieldName() {
        assert leftSide.equals(rightSide);
        return leftSide.getFieldName();
    }


    public boolean requiresV2Join(){
        // For example ("host","host") gives false while ("host","src") gives true.
        return !leftSide.equals(rightSide);
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @NotNull
    public JoinNodeArray and(String key) {
        return new JoinNodeArray().and(this).and(key);
    }

    @NotNull
    public JoinNodeArray and(String lhs, String rhs) {
        return new JoinNodeArray().and(this).and(lhs, rhs);
    }

    @NotNull
    public JoinNodeArray and(JoinNode join) {
        return new JoinNodeArray().and(this).and(join);
    }

    @NotNull
    public JoinNode[] array() {
        return new JoinNode[]{this};
    }

    @NotNull
    public List<JoinNode> toList() {
        return Collections.singletonList(this);
    }

    @Override
    @NotNull
    public Node rewrite(TreeRewriter treeRewriter) {
        FieldNode newLeftSide = (FieldNode)leftSide.accept(treeRewriter);
        FieldNode newRightSide = (FieldNode)rightSide.accept(treeRewriter);
        // Identity comparison: returning this keeps unchanged subtrees shared, so callers can
        // detect no change by reference.
        if (newLeftSide == leftSide && newRightSide == rightSide) return this;
        // Rebuilding from names runs the non-empty checks again on the rewritten fields.
        return new JoinNode(newLeftSide.getFieldName(), newRightSide.getFieldName());
    }

    public static final class JoinNodeArray {
        private final ArrayList<JoinNode> joins = new ArrayList<>();

        private JoinNodeArray() {}

        @NotNull
        private JoinNodeArray and(String key) {
            joins.add(new JoinNode(key));
            return this;
        }

        @NotNull
        private JoinNodeArray and(String lhs, String rhs) {
            joins.add(new JoinNode(lhs, rhs));
            return this;
        }

        @NotNull
        private JoinNodeArray and(JoinNode join) {
            joins.add(join);
            return this;
        }

        @NotNull
        public JoinNode[] array() {
            return joins.toArray(new JoinNode[0]);
        }

        @NotNull
        public List<JoinNode> toList() {
            // A copy, so later additions to the array do not show in lists already handed out.
            return new ArrayList<>(joins);
        }
    }
}
