/*
 * Leaf command node that carries only a row count, with no field metadata. The count must be zero
 * or more. Lombok generates the getter, and equality also includes superclass state.
 */
package com.splunk.commons.ast.nodes.commands;

import com.google.common.base.Preconditions;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.visitors.NodeVisitor;

import java.util.Collections;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.jetbrains.annotations.NotNull;

@Data
@EqualsAndHashCode(callSuper = true)
public class MakeResultsCommand extends CommandNode {
  private final int count;

  public MakeResultsCommand(int count) {
    super("makeresults", CommandType.SP_STREAM, Collections.emptyList());
    // Zero is allowed; a negative count throws IllegalArgumentException.
    Preconditions.checkArgument(count >= 0);
    this.count = count;
  }

  @Override
  public <T> T accept(@NotNull NodeVisitor<T> visitor) {
    return visitor.visit(this);
  }
}
