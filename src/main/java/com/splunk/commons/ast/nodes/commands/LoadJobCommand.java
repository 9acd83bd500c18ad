/*
 * Represents a loadjob command as an AST node built without a source list, holding a sid that must
 * be non-empty at construction; visitors reach it through accept.
 */
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.MorePreconditions;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.visitors.NodeVisitor;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

@ToString
@EqualsAndHashCode(callSuper = true)
public class LoadJobCommand extends CommandNode {
  @NotNull private final String sid;

  public LoadJobCommand(@NotNull String sid) {
    super("loadjob", CommandType.SP_REPORT, FieldsAndProperties.DEFAULT);
    MorePreconditions.checkNotEmpty(sid);
    this.sid = sid;
  }

  @NotNull
  public String getSid() {
    return sid;
  }

  @Override
  public <T> T accept(@NotNull NodeVisitor<T> visitor) {
    return visitor.visit(this);
  }
}
