/*
 * Immutable AST node holding a list of string nodes as a multivalue literal, typed "multivalue"
 * and dispatched to visitors through accept.
 */
package com.splunk.commons.ast.nodes.expressions;

import com.splunk.commons.visitors.NodeVisitor;

import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Getter
@ToString
@EqualsAndHashCode(callSuper = true)
public class MultiValueNode extends TypeNode {
  private static final long serialVersionUID = 1;

  private final List<StringNode> value;

  public MultiValueNode(@Nullable final List<StringNode> value) {
    super("multivalue");
    // A null list is stored as an empty list, and the stored list is wrapped so callers of the
    // generated getter cannot modify it.
    this.value = Collections.unmodifiableList(value != null ? value : Collections.emptyList());
  }

  @Override
  public <T> T accept(@NotNull final NodeVisitor<T> visitor) {
    return visitor.visit(this);
  }

}
