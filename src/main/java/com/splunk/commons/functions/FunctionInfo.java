/*
 * Describes one callable function: its kind, result expression type, name, ordered parameters, how
 * those parameters may repeat, and an optional backing reflective Method. The main constructor
 * validates its inputs and stores the parameters as a read-only list. It also derives the
 * allowedInSpl1 and allowedInSpl2 flags from the Method's SplScalarFunction or
 * SplAggregateFunction annotation. Arity is computed on demand from the parameter count and style
 * rather than stored.
 */
package com.splunk.commons.functions;

import com.google.common.base.Preconditions;
import com.splunk.commons.MorePreconditions;
import com.splunk.commons.ast.nodes.expressions.ExpressionType;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class FunctionInfo implements Serializable {
  @NotNull private final String name;
  @NotNull private final FunctionType functionType;
  @NotNull private final ExpressionType expressionType;
  @NotNull private final List<FunctionParameterInfo> parameters;
  @NotNull private final FunctionParameterStyle parameterStyle;
  /**
   * Transient, so a deserialized instance has a null method, while the two allowed flags are
   * serialized and keep the values derived from it.
   */
  @Nullable private final transient Method method;
  private final boolean allowedInSpl2;
  private final boolean allowedInSpl1;

  /**
   * Convenience form with no backing method, which leaves both allowed flags true.
   */
  public FunctionInfo(
          @NotNull FunctionType functionType,
          @NotNull ExpressionType expressionType,
          @NotNull String name,
          @NotNull List<FunctionParameterInfo> parameters,
          @NotNull FunctionParameterStyle parameterStyle) {
    this(functionType, expressionType, name, parameters, parameterStyle, null);
  }

  public FunctionInfo(
      @NotNull FunctionType functionType,
      @NotNull ExpressionType expressionType,
      @NotNull String name,
      @NotNull List<FunctionParameterInfo> parameters,
      @NotNull FunctionParameterStyle parameterStyle,
      @Nullable Method method) {
    Preconditions.checkNotNull(functionType);
    Preconditions.checkNotNull(expressionType);
    MorePreconditions.checkNotEmpty(name);
    Preconditions.checkNotNull(parameters);
    // Parameters compare equal by name alone, so a list with two parameters of the same name is
    // rejected with IllegalArgumentException even if their types differ.
    Preconditions.checkArgument(parameters.stream().distinct().count() == parameters.size());
    Preconditions.checkNotNull(parameterStyle);

    this.functionType = functionType;
    this.expressionType = expressionType;
    this.name = name;
    this.parameters = Collections.unmodifiableList(parameters);
    this.parameterStyle = parameterStyle;
    this.method = method;

    // Without a method, or with a method carrying neither annotation, both flags default to true.
    if (method == null) {
      this.allowedInSpl1 = true;
      this.allowedInSpl2 = true;
    } else {
      SplScalarFunction scalarFunction = method.getAnnotation(SplScalarFunction.class);
      SplAggregateFunction aggregateFunction = method.getAnnotation(SplAggregateFunction.class);

      // The scalar annotation is checked first, so on a method carrying both, the aggregate
      // annotation's flags are ignored.
      if (scalarFunction != null) {
        this.allowedInSpl1 = scalarFunction.allowedInSpl1();
        this.allowedInSpl2 = scalarFunction.allowedInSpl2();
      } else if (aggregateFunction != null) {
        this.allowedInSpl1 = aggregateFunction.allowedInSpl1();
        this.allowedInSpl2 = aggregateFunction.allowedInSpl2();
      } else {
        this.allowedInSpl1 = true;
        this.allowedInSpl2 = true;
      }
    }
  }

  @NotNull
  public String getName() {
    return name;
  }

  @NotNull
  public List<FunctionParameterInfo> getParameters() {
    return parameters;
  }

  @NotNull
  public FunctionParameterStyle getParameterStyle() {
    return parameterStyle;
  }

  @NotNull
  public ExpressionType getExpressionType() {
    return expressionType;
  }

  @NotNull
  public FunctionType getFunctionType() {
    return functionType;
  }

  @Nullable
  public Method getMethod() {
    return method;
  }


  public boolean isAllowedInSpl2() {
    return this.allowedInSpl2;
  }

  public boolean isAllowedInSpl1() {
    return this.allowedInSpl1;
  }


  /**
   * Every declared parameter counts toward the minimum, whatever the style.
   */
  public int getArityMin() {
    return parameters.size();
  }

  /**
   * Example: two parameters with VARIABLE_LAST give min 2 and max Integer.MAX_VALUE; with DEFAULT
   * both are 2.
   */
  public int getArityMax() {
    return parameterStyle == FunctionParameterStyle.DEFAULT ? parameters.size() : Integer.MAX_VALUE;
  }

  /**
   * True for the DEFAULT style, false for either variable style.
   */
  public boolean isFixedArity() {
    return getArityMin() == getArityMax();
  }

  public boolean isAggregate() {
    return functionType == FunctionType.AGGREGATE;
  }
}
