/*
 * Binds an expression to the field its result is output under. getOutputField reports the alias,
 * not the expression. Both parts are required at construction. rewrite and traverse handle the
 * alias first and then the expression. The and, toList and array helpers turn a single alias into
 * a selection list.
 */
package com.splunk.commons.ast.nodes.expressions;

import com.google.common.base.Preconditions;
import com.splunk.commons.ast.nodes.Expression;
import com.splunk.commons.ast.nodes.ISelection;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.TreeRewriter;
import com.splunk.commons.visitors.TreeTraverser;

import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

@EqualsAndHashCode(callSuper = true)
@ToString
public class AliasNode extends TypeNode implements ISelection {
    private final TypeNode expression;
    private final FieldNode alias;

    /**
     * The alias is null-checked before the expression, so a null alias is reported first.
     */
    public AliasNode(@NotNull TypeNode expression, @NotNull FieldNode alias) {
        super("alias");
        Preconditions.checkNotNull(alias);
        Preconditions.checkNotNull(expression);
        this.alias = alias;
        this.expression = expression;
    }

    public AliasNode(@NotNull TypeNode expression, @NotNull String field) {
        // The string is turned into a FieldNode through Expression.field.
        this(expression, Expression.field(field));
    }

    public String getAliasFieldName() {
        return alias.getFieldName();
    }

    /**
     * The caller picks T, so asking for the wrong subtype fails with ClassCastException where the
     * result is used, not here.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T extends TypeNode> T getExpression() {
        return (T) expression;
    }

    public FieldNode getAlias() {
        return alias;
    }

    @Override
    public @NotNull FieldNode getOutputField() {
        return alias;
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public Node rewrite(TreeRewriter treeRewriter) {
        FieldNode newField = (FieldNode) alias.accept(treeRewriter);
        TypeNode newExpression = (TypeNode) expression.accept(treeRewriter);
        // Reference checks on both parts mean an untouched alias returns this same node.
        if (newExpression == expression && newField == alias) {
            return this;
        }
        return new AliasNode(newExpression, newField);
    }

    @Override
    public void traverse(TreeTraverser treeTraverser) {
        super.traverse(treeTraverser);
        alias.accept(treeTraverser);
        expression.accept(treeTraverser);
    }

    public @NotNull FunctionNode.FunctionNodeArray and(ISelection selection) {
        // This starts a new FunctionNodeArray holding this alias followed by the given selection.
        return new FunctionNode.FunctionNodeArray().and(this).and(selection);
    }

    public @NotNull List<ISelection> toList() {
        return Collections.<ISelection>singletonList(this);
    }

    public @NotNull ISelection[] array() {
        return new ISelection[] {this};
    }

    public boolean isIdentity() {
        // True when the expression equals the alias field, for example a field aliased to itself.
        return this.expression.equals(this.alias);
    }
}
