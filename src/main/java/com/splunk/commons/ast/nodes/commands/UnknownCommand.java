/*
 * Represents a command with no dedicated node type. It keeps the command's name, raw argument
 * string, command type and field metadata as given, with zero, one or several sources. setSource
 * and setSources build a new node that carries over the same name, arguments, type and metadata.
 */
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.visitors.NodeVisitor;

import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

@ToString
@EqualsAndHashCode(callSuper = true)
public class UnknownCommand extends CommandNode
{
    private final String arguments;

    public UnknownCommand(
          String commandName,
          String arguments,
          CommandType type,
          @NotNull List<FieldProperties> metadata)
    {
        // Passes an empty source list, which gives a node with no inputs.
        this(Collections.<CommandNode>emptyList(), commandName, arguments, type, metadata);
    }

    public UnknownCommand(
          CommandNode source,
          String commandName,
          String arguments,
          CommandType type,
          @NotNull List<FieldProperties> metadata)
    {
        // Wraps the single source in a one-element list.
        this(Collections.singletonList(source), commandName, arguments, type, metadata);
    }

    public UnknownCommand(
          List<CommandNode> sources,
          String commandName,
          String arguments,
          CommandType type,
          @NotNull List<FieldProperties> metadata)
    {
        // The field metadata is handed to the base class unchanged. The copy methods read it back
        // through getFieldProperties.
        super(sources, commandName, type, metadata);
        this.arguments = arguments;
    }

    public String getArguments()
    {
        return arguments;
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor)
    {
        return visitor.visit(this);
    }

    @NotNull
    @Override
    public CommandNode setSource(CommandNode source)
    {
        // Builds a new node even when the same source is passed, replacing whatever sources this
        // node had with that one source.
        return new UnknownCommand(source, getCommandName(), arguments, getCommandType(), getFieldProperties());
    }

    @NotNull
    @Override
    public CommandNode setSources(List<CommandNode> sources)
    {
        return new UnknownCommand(sources, getCommandName(), arguments, getCommandType(), getFieldProperties());
    }
}
