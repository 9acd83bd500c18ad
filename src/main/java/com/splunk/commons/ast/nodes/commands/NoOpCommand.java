/*
 * Represents noop, a streaming node that wraps its source and contributes no field properties;
 * replacing the source creates a new NoOpCommand around it.
 */
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.visitors.NodeVisitor;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

@EqualsAndHashCode(callSuper = true)
@ToString
public class NoOpCommand extends CommandNode {

    /**
     * Keeps no state of its own, so equality and setSource depend only on what the parent holds.
     */
    public NoOpCommand(CommandNode source) {
        super(source,
                "noop",
                CommandType.SP_STREAM,
                new FieldsAndProperties().toList());
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    @NotNull
    public CommandNode setSource(CommandNode source) {
        return new NoOpCommand(source);
    }

}
