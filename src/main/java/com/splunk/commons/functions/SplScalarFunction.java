package com.splunk.commons.functions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.jetbrains.annotations.NotNull;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SplScalarFunction {
  /**
   * Aliases for this function, separated by '|' (pipe).
   */
  @NotNull
  String alias() default "";

  /**
   * A helper function is never directly called by the users. The purpose of these functions is to
   * help implement the behavior of another function call.
   */
  boolean isHelper() default false;

  /**
   * Copied into FunctionInfo. When a method also has SplAggregateFunction, these values take
   * precedence.
   */
  boolean allowedInSpl1() default true;
  boolean allowedInSpl2() default true;
}
