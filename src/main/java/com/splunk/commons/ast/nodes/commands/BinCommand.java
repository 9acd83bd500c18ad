/*
 * Represents a bin command over one source that buckets the field named by its BinNode, optionally
 * storing the result in a new field. The field properties given to the base class are derived from
 * the bin field and the new field, and both setSource and rewrite build new instances instead of
 * changing this one.
 */
package com.splunk.commons.ast.nodes.commands;

import com.google.common.base.Preconditions;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.expressions.BinNode;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.TreeRewriter;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

@ToString
@EqualsAndHashCode(callSuper = true)
public class BinCommand extends CommandNode {

    @NotNull
    private final BinNode binNode;

    /**
     * Optional target for the binned value; null is passed on to the field-properties builder and
     * skipped by rewrite.
     */
    private final FieldNode newField;

    public BinCommand(CommandNode source, @NotNull BinNode binNode) {
        // Delegates with a null new field, meaning no separate output field is named.
        this(source, binNode, null);
    }

    public BinCommand(CommandNode source, @NotNull BinNode binNode, FieldNode newField) {
        super(source, "bin", CommandType.SP_STREAM,
                new FieldsAndProperties().bin(binNode.getField(), newField).toList());
        if (binNode == null || binNode.getField() == null) {
            throw new IllegalArgumentException("A binNode with a field is required.");
        }
        this.binNode = binNode;
        this.newField = newField;
    }

    @NotNull
    public BinNode getBinNode() {
        return binNode;
    }

    public FieldNode getNewField() {
        return newField;
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @NotNull
    @Override
    public CommandNode setSource(CommandNode source) {
        // Fails fast with NullPointerException on a null source before building the copy.
        Preconditions.checkNotNull(source);
        return new BinCommand(source, binNode, newField);
    }

    @Override
    public @NotNull CommandNode rewrite(TreeRewriter treeRewriter) {
        CommandNode newSource = (CommandNode) getSource().accept(treeRewriter);
        BinNode newBinNode = binNode == null ? null : (BinNode) binNode.accept(treeRewriter);
        FieldNode newNewField = newField == null ? null : (FieldNode) newField.accept(treeRewriter);
        // Any child the rewriter replaced, compared by identity, yields a new BinCommand;
        // otherwise this node is returned unchanged.
        if (newSource == getSource() && newNewField == newField && newBinNode == binNode) {
            return this;
        } else {
            return new BinCommand(newSource, newBinNode, newNewField);
        }
    }
}
