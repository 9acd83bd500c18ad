/*
 * Represents the null literal as one shared instance whose value is always null and whose text
 * form is "null".
 */
package com.splunk.commons.ast.nodes.expressions;

import com.splunk.commons.ast.nodes.Expression;
import com.splunk.commons.visitors.NodeVisitor;

import lombok.EqualsAndHashCode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@EqualsAndHashCode(callSuper = true)
public final class NullNode extends TypeNode implements ValueNode {

  /**
   * The private constructor makes this the only instance, so load always hands back this same
   * object.
   */
  public static final NullNode INSTANCE = new NullNode("null");

  private final String value;

  private NullNode(final String value) {
    super("null");
    this.value = value;
  }

  @Nullable
  @Override
  public Object getValue() {
    return null;
  }

  @Override
  public FieldNode createField() {
    return Expression.field("null");
  }

  @NotNull
  public static NullNode load(final String value) {
    // Accepts "null" in any letter case, such as "NULL", and rejects every other string, including
    // a null argument, with IllegalArgumentException.
    if (INSTANCE.value.equalsIgnoreCase(value)) {
      return INSTANCE;
    }

    throw new IllegalArgumentException("Invalid NULL value: " + value);
  }

  @Override
  public <T> T accept(@NotNull final NodeVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Override
  public String toString() {
    return this.value;
  }
}
