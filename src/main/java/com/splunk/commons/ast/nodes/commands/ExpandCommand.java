/*
 * Represents an expand command node, typed as stateful, that acts on one field of rows from a
 * source command. Field properties are built from that field's name. setSource and rewrite return
 * new nodes, and rewrite reuses this one when neither the source nor the field changes.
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

@EqualsAndHashCode(callSuper = true)
@ToString
public class ExpandCommand extends CommandNode {
    @Getter @NotNull private final FieldNode field;

    public ExpandCommand(@NotNull CommandNode source, @NotNull FieldNode field) {
        super(source, "expand", CommandType.SP_STATEFUL,
                new FieldsAndProperties().field(field.getFieldName()).toList());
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
        return new ExpandCommand(source, this.field);
    }

    @Override
    @NotNull
    public CommandNode rewrite(TreeRewriter treeRewriter) {
        CommandNode newSource = (CommandNode) getSource().accept(treeRewriter);
        // The rewritten field is cast back to FieldNode. A rewriter must map this field to a
        // FieldNode, or a ClassCastException is thrown here.
        FieldNode newFieldNode = (FieldNode) field.accept(treeRewriter);
        if (newSource == getSource() && newFieldNode == field) {
            return this;
        }
        return new ExpandCommand(newSource, newFieldNode);
    }
}
