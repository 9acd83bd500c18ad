/*
 * Assigns the result of an expression to a target that implements AssignmentTarget. rewrite and
 * traverse go through the target's type node and then the expression. The and, array and toList
 * helpers, together with the nested AssignmentNodeArray builder, collect several assignments in
 * order.
 */
package com.splunk.commons.ast.nodes.expressions;

import com.splunk.commons.ast.nodes.Expression;
import com.splunk.commons.ast.nodes.IExpression;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.TreeRewriter;
import com.splunk.commons.visitors.TreeTraverser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

@EqualsAndHashCode(callSuper = true)
@ToString
public class AssignmentNode extends TypeNode implements IExpression {
    private final AssignmentTarget field;
    private final TypeNode expression;

    public AssignmentNode(AssignmentTarget field, TypeNode expression) {
        super("assignment");
        this.field = field;
        this.expression = expression;
    }

    public AssignmentTarget getField() {
        return field;
    }

    public TypeNode getExpression() {
        return expression;
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public @NotNull Node rewrite(TreeRewriter treeRewriter) {
        // The rewritten target is cast back to AssignmentTarget, so a rewriter must return a node
        // that still implements it, or this throws ClassCastException.
        AssignmentTarget newField = (AssignmentTarget) field.getTypeNode().accept(treeRewriter);
        TypeNode newExpression = (TypeNode) expression.accept(treeRewriter);
        // Unchanged references on both parts return this same node.
        if (newExpression == expression && newField == field) {
            return this;
        }
        return new AssignmentNode(newField, newExpression);
    }

    public @NotNull AssignmentNodeArray and(String fieldName, TypeNode expression) {
        // This builds the new assignment from a field name through Expression.assignment.
        return and(Expression.assignment(fieldName, expression));
    }

    public @NotNull AssignmentNodeArray and(AssignmentNode assignment) {
        // A new builder holding this assignment followed by the given one.
        return new AssignmentNodeArray().and(this).and(assignment);
    }

    public @NotNull AssignmentNode[] array() {
        return new AssignmentNode[] {this};
    }

    public @NotNull List<AssignmentNode> toList() {
        return Collections.singletonList(this);
    }

    @Override
    public void traverse(TreeTraverser treeTraverser) {
        super.traverse(treeTraverser);
        field.getTypeNode().accept(treeTraverser);
        expression.accept(treeTraverser);
    }

    /**
     * Builder that appends assignments in call order. Its constructor is private, so it is only
     * created from AssignmentNode.and.
     */
    public static final class AssignmentNodeArray  {
        private final  ArrayList<AssignmentNode> assignments = new ArrayList<>();

        private AssignmentNodeArray() {

        }
        private @NotNull AssignmentNodeArray and(AssignmentNode assignment) {
            assignments.add(assignment);
            return this;
        }

        public @NotNull AssignmentNodeArray and(String fieldName, TypeNode expression) {
            return and(Expression.assignment(fieldName, expression));
        }

        public @NotNull AssignmentNode[] array() {
            // The builder's current assignments are copied into a new array.
            return assignments.toArray(new AssignmentNode[0]);
        }

        public @NotNull List<AssignmentNode> toList() {
            // This returns the builder's own mutable list, so later and calls on the same builder
            // also show up in it.
            return assignments;
        }
    }
}
