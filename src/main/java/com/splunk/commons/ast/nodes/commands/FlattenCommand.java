/*
 * Represents a flatten step on one field above a source command, and declares that field's name as
 * its only field property. setSource and rewrite both return new nodes instead of changing this
 * one. rewrite lets a TreeRewriter transform the source and the field separately and keeps this
 * node when neither changes.
 */
package com.splunk.commons.ast.nodes.commands;

import com.google.common.base.Preconditions;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.TreeRewriter;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

/**
 * The flatten command applied to a single field.
 */
@Getter
@ToString
@EqualsAndHashCode(callSuper = true)
public class FlattenCommand extends CommandNode {
    @NotNull
    private final FieldNode field;

    public FlattenCommand(@NotNull final CommandNode source, @NotNull final FieldNode field) {
        super(source, "flatten", CommandType.SP_STATEFUL, new FieldsAndProperties().field(field.getFieldName()).toList());
        Preconditions.checkNotNull(source);
        Preconditions.checkNotNull(field);

        this.field = field;
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public CommandNode setSource(@NotNull CommandNode source) {
        return new FlattenCommand(source, field);
    }

    @NotNull
    @Override
    public CommandNode rewrite(TreeRewriter treeRewriter) {
        // The rewriter must return a CommandNode for the source and a FieldNode for the field,
        // otherwise these casts throw ClassCastException.
        final CommandNode newSource = (CommandNode) getSource().accept(treeRewriter);
        final FieldNode newFieldNode = (FieldNode) field.accept(treeRewriter);

        // keep this node when nothing was rewritten
        if (newSource == getSource() && newFieldNode == field) {
            return this;
        }

        // A change to either part alone is enough to build a new node, which runs the
        // constructor's checks again.
        return new FlattenCommand(newSource, newFieldNode);
    }
}
