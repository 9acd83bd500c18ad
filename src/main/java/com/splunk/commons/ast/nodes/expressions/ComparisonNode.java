/*
 * Binary comparison predicate built from an operator and two operand expressions, using the
 * operator's string form as its type name. The constructor rejects wildcard fields on either side.
 * rewrite and traverse both visit the left operand before the right, and rewrite builds a new node
 * only when an operand actually changed.
 */
package com.splunk.commons.ast.nodes.expressions;

import com.google.common.base.Preconditions;
import com.splunk.commons.ast.nodes.IWherePredicate;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.TreeRewriter;
import com.splunk.commons.visitors.TreeTraverser;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

@EqualsAndHashCode(callSuper = true)
@ToString
public class ComparisonNode extends TypeNode implements IWherePredicate {

    public ComparisonNode(@NotNull Operator operator, @NotNull TypeNode lhs, @NotNull TypeNode rhs) {
        // operator.toString() runs before the null check, so a null operator throws a
        // NullPointerException from this call rather than from checkNotNull.
        super(operator.toString());
        Preconditions.checkNotNull(operator);
        Preconditions.checkNotNull(lhs);
        Preconditions.checkNotNull(rhs);

        // Disallowed case: comparing wildcard fields directly.
        if (lhs instanceof FieldNode && ((FieldNode) lhs).isWildcard()) {
            throw new IllegalArgumentException("Cannot compare wildcard fields: " + lhs.toString());
        }
        if (rhs instanceof FieldNode && ((FieldNode) rhs).isWildcard()) {
            throw new IllegalArgumentException("Cannot compare wildcard fields: " + rhs.toString());
        }

        this.operator = operator;
        this.lhs = lhs;
        this.rhs = rhs;
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public Node rewrite(TreeRewriter treeRewriter) {

        Node newLhs = this.getLhs().accept(treeRewriter);
        Node newRhs = this.getRhs().accept(treeRewriter);

        // if one side was removed by the rewriter, only the other side is kept
        if (newLhs == null) {
            return newRhs;
        }
        if (newRhs == null) {
            return newLhs;
        }
        // Reference equality on both operands makes an unchanged subtree return this same node;
        // the casts throw ClassCastException if the rewriter turns an operand into a non-TypeNode.
        return (newLhs == lhs && newRhs == rhs) ? this : new ComparisonNode(operator, (TypeNode) newLhs, (TypeNode) newRhs);
    }

    @Override
    public void traverse(TreeTraverser treeTraverser) {
        this.getLhs().accept(treeTraverser);
        this.getRhs().accept(treeTraverser);
        // Both operands are traversed before this node itself is passed to the base traversal.
        super.traverse(treeTraverser);
    }

    @NotNull public Operator getOperator() { return operator; }
    @NotNull public TypeNode getLhs() { return lhs; }
    @NotNull public TypeNode getRhs() { return rhs; }

    @NotNull private final Operator operator;
    @NotNull private final TypeNode lhs;
    @NotNull private final TypeNode rhs;
}
