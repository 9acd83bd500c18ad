/*
 * Reverse command node of type SP_EVENTS over a single source, with an empty FieldsAndProperties
 * list.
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
public class ReverseCommand extends CommandNode {
  public ReverseCommand(CommandNode source) {
    super(source, "reverse", CommandType.SP_EVENTS, new FieldsAndProperties().toList());
  }

  @Override
  public <T> T accept(@NotNull NodeVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Override
  @NotNull
  public CommandNode setSource(CommandNode source) {
    // The node is not mutated; a new reverse over the given source is returned instead.
    return new ReverseCommand(source);
  }
}
