package com.splunk.commons.functions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.jetbrains.annotations.NotNull;

/**
 * Retained at runtime because FunctionInfo reads it by reflection and copies both allowed flags.
 * These flags apply only when SplScalarFunction is absent from the method.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SplAggregateFunction {
  /**
   * Aliases for this function, separated by '|' (pipe).
   */
  @NotNull
  String alias() default "";

  boolean allowedInSpl1() default true;
  boolean allowedInSpl2() default true;

  /**
   * If true and this function is called through an alias (see {@link #alias()}), the suffix of
   * the alias name is applied as the second parameter of the call.
   */
  boolean param2AppliedByNameSuffix() default false;
}
