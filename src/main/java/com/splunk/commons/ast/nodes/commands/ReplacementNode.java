/*
 * Holds a placeholder string and the text that replaces it as an AST node, and passes itself to a
 * visitor's visit overload.
 */
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.MorePreconditions;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.visitors.NodeVisitor;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.jetbrains.annotations.NotNull;

@EqualsAndHashCode(callSuper = true)
@Data
public class ReplacementNode extends Node {
  private final String placeholder;
  private final String replacement;

  public ReplacementNode(String placeholder, String replacement) {
    // Both values go through checkNotEmpty before being stored, so each node is built only from
    // values that check accepts.
    MorePreconditions.checkNotEmpty(placeholder);
    MorePreconditions.checkNotEmpty(replacement);
    this.placeholder = placeholder;
    this.replacement = replacement;
  }

  @Override
  public <T> T accept(@NotNull NodeVisitor<T> visitor) {
    return visitor.visit(this);
  }

  public String getPlaceholder() {
    return placeholder;
  }

  public String getReplacement() {
    return replacement;
  }
}
