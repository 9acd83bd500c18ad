/*
 * Describes one function parameter: its name, expression type, optional Java parameter type and
 * parameter set class, and whether a wildcard argument is accepted. Identity rests on the name
 * alone, which is what lets FunctionInfo detect duplicate parameter names.
 */
package com.splunk.commons.functions;

import com.google.common.base.Preconditions;
import com.splunk.commons.MorePreconditions;
import com.splunk.commons.ast.nodes.expressions.ExpressionType;

import java.io.Serializable;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class FunctionParameterInfo implements Serializable {
  @NotNull private final String name;
  private final ExpressionType type;
  private final Class<?> parameterType;

  // Indicates whether a wildcard can be provided for this parameter when invoking the function.
  private final boolean wildcardAllowed;
   private final Class<?> parameterSet;

  /**
   * The boxed wildcardAllowed is unboxed when delegating, so passing null throws
   * NullPointerException; parameterSet is left null.
   */
  public FunctionParameterInfo(ExpressionType type,
                               @NotNull String name,
                               Class<?> parameterType,
                               Boolean wildcardAllowed) {
    this(type, name, parameterType, null, wildcardAllowed);
  }

  public FunctionParameterInfo(ExpressionType type,
                               @NotNull String name,
                               Class<?> parameterType,
                               Class<?> parameterSet,
                               boolean wildcardAllowed) {
    // Only name (non-empty) and type (non-null) are validated; parameterType and parameterSet may
    // be null.
    MorePreconditions.checkNotEmpty(name);
    Preconditions.checkNotNull(type);

    this.name = name;
    this.type = type;
    this.parameterType = parameterType;
    this.parameterSet = parameterSet;
    this.wildcardAllowed = wildcardAllowed;
  }

  @NotNull
  public String getName() {
    return name;
  }

  @NotNull
  public ExpressionType getType() {
    return type;
  }

  @NotNull
  public boolean isWildcardAllowed() {
    return wildcardAllowed;
  }

  public Class<?> getParameterType() {
    return parameterType;
  }

  public Class<?> getParameterSet() {
    return parameterSet;
  }

  /**
   * Equality ignores type, parameterType, parameterSet and wildcardAllowed, so two parameters with
   * the same name are equal; hashCode stays consistent by hashing only the name.
   */
  @Override
  public boolean equals(@Nullable Object obj) {
    if (this == obj)
      return true;

    if (obj == null || getClass() != obj.getClass())
      return false;

    FunctionParameterInfo other = (FunctionParameterInfo) obj;

    return this.name.equals(other.name);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name);
  }
}
