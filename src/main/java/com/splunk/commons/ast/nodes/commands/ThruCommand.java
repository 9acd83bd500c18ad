/*
 * A streaming command node that pairs a required source with a target dataset and a write mode.
 * The dataset serves as both getTarget and getDataset, and it is treated as a child node. traverse
 * visits it after the base traversal, and rewrite rewrites both the source and the dataset,
 * rebuilding through update only if either changed. ThruMode maps each mode to the OpenMode used
 * for the target.
 */
package com.splunk.commons.ast.nodes.commands;

import com.google.common.base.Preconditions;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.datasets.AbstractDataset;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.TreeRewriter;
import com.splunk.commons.visitors.TreeTraverser;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

/**
 * Node to represent a thru command writing to a dataset.
 */

@EqualsAndHashCode(callSuper = true, doNotUseGetters = true)
@ToString(doNotUseGetters = true)
public class ThruCommand extends CommandNode {
    private final AbstractDataset dataset;
    private final ThruMode mode;

    public ThruCommand(@NotNull CommandNode source, @NotNull AbstractDataset dataset, ThruMode mode) {
        super(source,
                "thru",
                CommandType.SP_STREAM,
                FieldsAndProperties.DEFAULT);
        // Source and dataset are required and throw NullPointerException when null. Mode is not
        // checked.
        Preconditions.checkNotNull(source);
        Preconditions.checkNotNull(dataset);
        this.dataset = dataset;
        this.mode = mode;
    }

    /**
     * Lets subclasses reuse this state under another command name. Unless they override setSource
     * and update, rebuilding yields a plain ThruCommand named thru.
     */
    protected ThruCommand(@NotNull CommandNode source, @NotNull String commandName, AbstractDataset dataset,
            ThruMode mode) {
        super(source,
                commandName,
                CommandType.SP_STREAM,
                FieldsAndProperties.DEFAULT);
        Preconditions.checkNotNull(source);
        Preconditions.checkNotNull(dataset);
        this.dataset = dataset;
        this.mode = mode;
    }

    public AbstractDataset getTarget() {
        return dataset;
    }

    public ThruMode getMode() {
        return mode;
    }

    @Override
    public AbstractDataset getDataset() {
        return dataset;
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    @NotNull
    public CommandNode setSource(@NotNull CommandNode source) {
        Preconditions.checkNotNull(source);
        return new ThruCommand(source, dataset, mode);
    }

    @Override
    @NotNull
    public CommandNode rewrite(TreeRewriter treeRewriter) {
        // The source is required, so it is always rewritten. The dataset is rewritten as a node
        // too, and the result is cast back.
        CommandNode newSource = (CommandNode) getSource().accept(treeRewriter);
        AbstractDataset newTarget = (AbstractDataset) dataset.accept(treeRewriter);
        // Identity checks: when neither child changed, this same instance is returned.
        if (newSource == getSource() && (newTarget == dataset)) {
            return this;
        } else {
            return update(newSource, newTarget);
        }
    }

    @Override
    public void traverse(TreeTraverser treeTraverser) {
        // The target dataset is visited after the base traversal has finished.
        super.traverse(treeTraverser);
        dataset.accept(treeTraverser);
    }

    public ThruCommand update(CommandNode newSource, AbstractDataset newTarget) {
        // Keeps the current mode; only the source and the target are replaced.
        return new ThruCommand(newSource, newTarget, mode);
    }

    public enum ThruMode {
        replace, append, delta;

        @NotNull
        public OpenMode asOpenMode() {
            // Each mode maps to exactly one update open mode. The default branch is reached by
            // none of the three constants and only gives the switch a final outcome.
            switch (this) {
                case replace:
                    return OpenMode.UPDATE_AND_REPLACE;
                case append:
                    return OpenMode.UPDATE_AND_APPEND;
                case delta:
                    return OpenMode.UPDATE_AND_APPLY_DELTA;
                default:
                    throw new IllegalStateException("Unexpected ThruMode detected.");
            }
        }
    }
}
