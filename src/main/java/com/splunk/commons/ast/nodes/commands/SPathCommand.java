/*
 * Represents the spath step in a command tree: it wraps a source command and names the field whose
 * structured content is read. The node declares no field properties of its own. It is immutable,
 * so setSource builds a fresh node with the same input.
 */
package com.splunk.commons.ast.nodes.commands;

import com.google.common.base.Preconditions;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.visitors.NodeVisitor;

import java.util.Collections;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

/**
 * A command to extract field values from the structure of data.
 */
@Getter
@ToString
@EqualsAndHashCode(callSuper = true)
public class SPathCommand extends CommandNode {
    @NotNull
    private final FieldNode input;

    public SPathCommand(@NotNull CommandNode source, @NotNull FieldNode input) {
        // The source is null-checked before it reaches the base constructor, so a null source
        // throws NullPointerException at this point.
        super(Preconditions.checkNotNull(source),
                "spath",
                CommandType.SP_STREAM,
                Collections.emptyList());
        Preconditions.checkNotNull(input);
        this.input = input;
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @NotNull
    @Override
    public CommandNode setSource(CommandNode source) {
        // The input field is carried over unchanged, and only the source is replaced.
        return new SPathCommand(source, input);
    }
}
