/*
 * Represents an "into" step that sends a source command's output to a dataset, passing the name
 * "into" with source, target and mode to ThruCommand. The replacement methods build a new instance
 * instead of changing this one.
 */
package com.splunk.commons.ast.nodes.commands;

import com.google.common.base.Preconditions;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.datasets.AbstractDataset;
import com.splunk.commons.visitors.NodeVisitor;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

@EqualsAndHashCode(callSuper = true)
@ToString
public class IntoCommand extends ThruCommand {
    public IntoCommand(@NotNull CommandNode source, @NotNull AbstractDataset dataset, ThruMode mode) {
        super(source, "into", dataset, mode);
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public @NotNull CommandNode setSource(@NotNull CommandNode source) {
        Preconditions.checkNotNull(source);
        // The existing target and mode are kept; only the source changes.
        return new IntoCommand(source, getTarget(), getMode());
    }

    @Override
    public ThruCommand update(CommandNode newSource, AbstractDataset newTarget) {
        return new IntoCommand(newSource, newTarget, getMode());
    }
}
