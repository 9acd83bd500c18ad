/*
 * Holds one named query parameter with an untyped value and turns it into an AST node, choosing
 * the node kind from the value's runtime type. Two parameters are equal when their names match,
 * whatever their values are.
 */
package com.splunk.commons;

import com.splunk.commons.ast.nodes.Expression;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.expressions.NullNode;
import com.splunk.commons.ast.nodes.expressions.RelativeTimeModifierNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SplQueryParameter {

  @NotNull private final String name;
  private final Object value;

  public SplQueryParameter(@NotNull String name, Object value) {
    MorePreconditions.checkNotEmpty(name);
    this.name = name;
    this.value = value;
  }

  @NotNull
  public String getName() {
    return name;
  }

  public Object getValue() {
    return value;
  }

  @NotNull
  public Node toNode() {
    // The checks run in the order null, Number, String, Boolean. Any other type, such as a
    // Character or a List, ends in an IllegalStateException that names the parameter and the
    // value's class.
    if (value == null) {
      return NullNode.INSTANCE;
    } else if (Number.class.isAssignableFrom(value.getClass())) {
      return Expression.number((Number) value);
    } else if (String.class.isAssignableFrom(value.getClass())) {
      // first, try to parse the string as a relative time expr
      RelativeTimeModifierNode relativeTimeModifierNode =
          RelativeTimeModifierNode.tryParse((CharSequence) value);
      if (relativeTimeModifierNode != null) {
        return relativeTimeModifierNode;
      }

      // next, attempt to parse it as a number
      try {
        // Reached only when the string is not a relative time. "42" becomes the number 42, while
        // "4.2" or "abc" fail Long.parseLong and become string nodes.
        Long longValue = Long.parseLong((String) value);
        return Expression.number(longValue);
      } catch (NumberFormatException e) {
        return Expression.string((String) value);
      }
    } else if (Boolean.class.isAssignableFrom(value.getClass())) {
      return Expression.bool((Boolean) value);
    } else {
      throw new IllegalStateException(
          "Unable to create node for parameter '@"
              + name
              + "': value='"
              + value
              + "', type='"
              + value.getClass().getName()
              + '\'');
    }
  }

  @Override
  public boolean equals(@Nullable Object obj) {
    if (this == obj) return true;
    if (obj == null || getClass() != obj.getClass()) return false;

    SplQueryParameter other = (SplQueryParameter) obj;
    // The value is ignored here and in hashCode, which is what lets a set of parameters keep one
    // entry per name.
    return name.equals(other.name);
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }
}
