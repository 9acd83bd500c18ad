/*
 * Declares the aggregate functions as static method signatures that FunctionCatalog discovers by
 * reflection. The class carries @SplExtension and every method carries @SplAggregateFunction, so
 * registerExtension registers each of them. The catalog drops the leading Aggregate parameter when
 * it builds the parameter list, so only the remaining parameters are what a query supplies.
 * Methods sharing a name, such as the two max forms or the three sparkline forms, become overloads
 * in one per-name set, and resolve picks among them by argument count or by argument types.
 */
package com.splunk.commons.functions;

import org.jetbrains.annotations.NotNull;

/** Built-in aggregated functions. */
@SplExtension
public final class BuiltInAggregateFunctions {
  /**
   * Private so the class is never instantiated; the catalog only reads its static methods, and
   * registerExtension skips any that are not static.
   */
  private BuiltInAggregateFunctions() {}

  /**
   * Registered under the name all with one query parameter taken from value; allowedInSpl2 is set
   * to false here, while every other aggregate keeps the annotation's default.
   */
  @SuppressWarnings("squid:S1172") // S1172: Unused method parameters
  @SplAggregateFunction(allowedInSpl2 = false)
  public static @NotNull Aggregate all(Aggregate aggregate, Number value) {
    throw new IllegalStateException("The all aggregate is not yet implemented.");
  }

  /**
   * Two Java parameters, so the catalog registers one overload named avg whose single parameter
   * and whose return type both come from getExpressionType of the value's class.
   */
  @SuppressWarnings("squid:S1172") // S1172: Unused method parameters
  @SplAggregateFunction
  public static @NotNull Aggregate avg(Aggregate aggregate, Number value) {
    throw new IllegalStateException("The avg aggregate is not yet implemented.");
  }

  /**
   * With only the Aggregate parameter this has no query parameters; the catalog special-cases the
   * name count to return NUMBER, while any other one-parameter aggregate returns ANY.
   */
  @SplAggregateFunction
  public static @NotNull Aggregate count(Aggregate aggregate) {
    throw new IllegalStateException("The count() aggregate is not yet implemented.");
  }

  /**
   * Shares the name count with the zero-argument form. With zero arguments, resolve matches
   * count() at once, because its empty list has the same size and no positions to compare; this
   * form fails the size check. With one argument, count() fails both branches because its list is
   * empty, so only this form is compared.
   */
  @SuppressWarnings("squid:S1172") // S1172: Unused method parameters
  @SplAggregateFunction
  public static @NotNull Aggregate count(Aggregate aggregate, Object value) {
    throw new IllegalStateException("The count(value) aggregate is not yet implemented.");
  }

  /**
   * Registered under its full method name, separately from dc; the inner underscore stays because
   * getName strips only a trailing one.
   */
  @SuppressWarnings("squid:S1172") // S1172: Unused method parameters
  @SplAggregateFunction
  public static @NotNull Aggregate distinct_count(Aggregate aggregate,
      Object value) {
    throw new IllegalStateException("The count(value) aggregate is not yet implemented.");
  }

  /**
   * A registration of its own named dc. Its value is Number rather than Object as in
   * distinct_count, so its parameter and return types follow getExpressionType for Number.
   */
  @SuppressWarnings("squid:S1172") // S1172: Unused method parameters
  @SplAggregateFunction
  public static @NotNull Aggregate dc(Aggregate aggregate, Number value) {
    throw new IllegalStateException("The count(value) aggregate is not yet implemented.");
  }

  /**
   * The value is typed Object, so the overload's parameter type and its return type both come from
   * getExpressionType(Object.class).
   */
  @SuppressWarnings("squid:S1172") // S1172: Unused method parameters
  @SplAggregateFunction
  public static @NotNull Aggregate estdc(Aggregate aggregate, Object value) {
    throw new IllegalStateException("The estdc(value) aggregate is not yet implemented.");
  }

  @SuppressWarnings("squid:S1172") // S1172: Unused method parameters
  @SplAggregateFunction
  public static @NotNull Aggregate estdc_error(Aggregate aggregate, Object value) {
    throw new IllegalStateException("The estdc_error(value) aggregate is not yet implemented.");
  }

  /**
   * First of two max overloads, each with one query parameter. Resolve by types compares the
   * argument's expression type with each, while resolve by count returns whichever the set yields
   * first.
   */
  @SuppressWarnings("squid:S1172") // S1172: Unused method parameters
  @SplAggregateFunction
  public static @NotNull Aggregate max(Aggregate aggregate, Number value) {
    throw new IllegalStateException("The max(number) aggregate is not yet implemented.");
  }

  /**
   * Same shape as max(Number); only the value class differs, and with it the registered parameter
   * and return types.
   */
  @SplAggregateFunction
  public static @NotNull Aggregate max(Aggregate aggregate, String value) {
    throw new IllegalStateException("The max(string) aggregate is not yet implemented.");
  }

  /**
   * Registered independently of avg even though both take a Number; each name gets its own
   * overload set in the catalog.
   */
  @SuppressWarnings("squid:S1172") // S1172: Unused method parameters
  @SplAggregateFunction
  public static @NotNull Aggregate mean(Aggregate aggregate, Number value) {
    throw new IllegalStateException("The mean(value) aggregate is not yet implemented.");
  }

  @SuppressWarnings("squid:S1172") // S1172: Unused method parameters
  @SplAggregateFunction
  public static @NotNull Aggregate median(Aggregate aggregate, Number value) {
    throw new IllegalStateException("The median(value) aggregate is not yet implemented.");
  }

  /**
   * First of two min overloads; they are chosen between exactly as the max overloads are.
   */
  @SuppressWarnings("squid:S1172") // S1172: Unused method parameters
  @SplAggregateFunction
  public static @NotNull Aggregate min(Aggregate aggregate, Number value) {
    throw new IllegalStateException("The min(number) aggregate is not yet implemented.");
  }

  /**
   * String form of min; it differs from min(Number) only in the registered parameter and return
   * types.
   */
  @SplAggregateFunction
  public static @NotNull Aggregate min(Aggregate aggregate, String value) {
    throw new IllegalStateException("The min(string) aggregate is not yet implemented.");
  }

  @SuppressWarnings("squid:S1172") // S1172: Unused method parameters
  @SplAggregateFunction
  public static @NotNull Aggregate mode(Aggregate aggregate, Number value) {
    throw new IllegalStateException("The mode(value) aggregate is not yet implemented.");
  }

  @SuppressWarnings("squid:S1172") // S1172: Unused method parameters
  @SplAggregateFunction
  public static @NotNull Aggregate range(Aggregate aggregate, Number value) {
    throw new IllegalStateException("The range(value) aggregate is not yet implemented.");
  }

  /**
   * One of three sparkline overloads, taking zero, one and two query parameters; this
   * zero-parameter one returns ANY because the NUMBER special case applies only to count.
   */
  @SplAggregateFunction
  public static @NotNull Aggregate sparkline(Aggregate aggregate) {
    throw new IllegalStateException("The sparkline aggregate is not yet implemented.");
  }

  /**
   * Two-parameter form; its return type follows the expression type of the Number value.
   */
  @SuppressWarnings("squid:S1172") // S1172: Unused method parameters
  @SplAggregateFunction
  public static @NotNull Aggregate sparkline(Aggregate aggregate, Number value) {
    throw new IllegalStateException("The sparkline aggregate is not yet implemented.");
  }

  /**
   * With three Java parameters the catalog registers value and spanLength as two query parameters
   * with return type ANY; param2AppliedByNameSuffix is not set, so no numbered names are added.
   */
  @SplAggregateFunction
  public static @NotNull Aggregate sparkline(Aggregate aggregate, Number value, String spanLength) {
    throw new IllegalStateException("The sparkline aggregate is not yet implemented.");
  }

  /**
   * Takes Object whereas stdevp takes Number, so the two names register different parameter types.
   */
  @SuppressWarnings("squid:S1172") // S1172: Unused method parameters
  @SplAggregateFunction
  public static @NotNull Aggregate stdev(Aggregate aggregate, Object value) {
    throw new IllegalStateException("The stdev(value) aggregate is not yet implemented.");
  }

  @SuppressWarnings("squid:S1172") // S1172: Unused method parameters
  @SplAggregateFunction
  public static @NotNull Aggregate stdevp(Aggregate aggregate, Number value) {
    throw new IllegalStateException("The stdevp(value) aggregate is not yet implemented.");
  }

  @SuppressWarnings("squid:S1172") // S1172: Unused method parameters
  @SplAggregateFunction
  public static @NotNull Aggregate sum(Aggregate aggregate, Number value) {
    throw new IllegalStateException("The sum(value) aggregate is not yet implemented.");
  }

  @SuppressWarnings("squid:S1172") // S1172: Unused method parameters
  @SplAggregateFunction
  public static @NotNull Aggregate sumsq(Aggregate aggregate, Number value) {
    throw new IllegalStateException("The sumsq(value) aggregate is not yet implemented.");
  }

  /**
   * var and varp are separate names with identical Number signatures, each in its own
   * single-element overload set.
   */
  @SuppressWarnings("squid:S1172") // S1172: Unused method parameters
  @SplAggregateFunction
  public static @NotNull Aggregate var(Aggregate aggregate, Number value) {
    throw new IllegalStateException("The var(value) aggregate is not yet implemented.");
  }

  @SuppressWarnings("squid:S1172") // S1172: Unused method parameters
  @SplAggregateFunction
  public static @NotNull Aggregate varp(Aggregate aggregate, Number value) {
    throw new IllegalStateException("The varp(value) aggregate is not yet implemented.");
  }

  /**
   * first, last, list, values and the time-based pickers below all take Object, so they register
   * the expression type of Object for both parameter and result.
   */
  @SuppressWarnings("squid:S1172") // S1172: Unused method parameters
  @SplAggregateFunction
  public static @NotNull Aggregate first(Aggregate aggregate, Object value) {
    throw new IllegalStateException("The first(value) aggregate is not yet implemented.");
  }

  @SuppressWarnings("squid:S1172") // S1172: Unused method parameters
  @SplAggregateFunction
  public static @NotNull Aggregate last(Aggregate aggregate, Object value) {
    throw new IllegalStateException("The last(value) aggregate is not yet implemented.");
  }

  @SuppressWarnings("squid:S1172") // S1172: Unused method parameters
  @SplAggregateFunction
  public static @NotNull Aggregate list(Aggregate aggregate, Object value) {
    throw new IllegalStateException("The list(value) aggregate is not yet implemented.");
  }

  @SuppressWarnings("squid:S1172") // S1172: Unused method parameters
  @SplAggregateFunction
  public static @NotNull Aggregate values(Aggregate aggregate, Object value) {
    throw new IllegalStateException("The values(value) aggregate is not yet implemented.");
  }

  @SuppressWarnings("squid:S1172") // S1172: Unused method parameters
  @SplAggregateFunction
  public static @NotNull Aggregate earliest(Aggregate aggregate, Object value) {
    throw new IllegalStateException("The earliest(value) aggregate is not yet implemented.");
  }

  @SuppressWarnings("squid:S1172") // S1172: Unused method parameters
  @SplAggregateFunction
  public static @NotNull Aggregate earliest_time(Aggregate aggregate, Object value) {
    throw new IllegalStateException("The earliest_time(value) aggregate is not yet implemented.");
  }

  @SuppressWarnings("squid:S1172") // S1172: Unused method parameters
  @SplAggregateFunction
  public static @NotNull Aggregate latest(Aggregate aggregate, Object value) {
    throw new IllegalStateException("The latest(value) aggregate is not yet implemented.");
  }

  @SuppressWarnings("squid:S1172") // S1172: Unused method parameters
  @SplAggregateFunction
  public static @NotNull Aggregate latest_time(Aggregate aggregate, Object value) {
    throw new IllegalStateException("The latest_time(value) aggregate is not yet implemented.");
  }

  /**
   * The per_ rate family and rate take a Number value and register one query parameter each.
   */
  @SuppressWarnings("squid:S1172") // S1172: Unused method parameters
  @SplAggregateFunction
  public static @NotNull Aggregate per_day(Aggregate aggregate, Number value) {
    throw new IllegalStateException("The per_day(value) aggregate is not yet implemented.");
  }

  @SuppressWarnings("squid:S1172") // S1172: Unused method parameters
  @SplAggregateFunction
  public static @NotNull Aggregate per_hour(Aggregate aggregate, Number value) {
    throw new IllegalStateException("The per_hour(value) aggregate is not yet implemented.");
  }

  @SuppressWarnings("squid:S1172") // S1172: Unused method parameters
  @SplAggregateFunction
  public static @NotNull Aggregate per_minute(Aggregate aggregate, Number value) {
    throw new IllegalStateException("The per_minute(value) aggregate is not yet implemented.");
  }

  @SuppressWarnings("squid:S1172") // S1172: Unused method parameters
  @SplAggregateFunction
  public static @NotNull Aggregate per_second(Aggregate aggregate, Number value) {
    throw new IllegalStateException("The per_second(value) aggregate is not yet implemented.");
  }

  @SuppressWarnings("squid:S1172") // S1172: Unused method parameters
  @SplAggregateFunction
  public static @NotNull Aggregate rate(Aggregate aggregate, Number value) {
    throw new IllegalStateException("The rate(value) aggregate is not yet implemented.");
  }

  /**
   * Because param2AppliedByNameSuffix is true, the catalog registers perc with the two query
   * parameters percValue and value and return type ANY. It also registers perc0 through perc99,
   * which take only value. For example, perc95(x) resolves by name to the one-parameter overload
   * perc95.
   */
  @SuppressWarnings("squid:S1172") // S1172: Unused method parameters
  @SplAggregateFunction(param2AppliedByNameSuffix = true)
  public static @NotNull Aggregate perc(Aggregate aggregate, int percValue, Number value) {
    throw new IllegalStateException("The perc(percValue, value) aggregate is not yet implemented.");
  }

  /**
   * Same suffix scheme, giving percentile alongside percentile0 through percentile99.
   */
  @SuppressWarnings("squid:S1172") // S1172: Unused method parameters
  @SplAggregateFunction(param2AppliedByNameSuffix = true)
  public static @NotNull Aggregate percentile(Aggregate aggregate, int percValue, Number value) {
    throw new IllegalStateException("The percentile(percValue, value) aggregate is not yet implemented.");
  }

  /**
   * Same suffix scheme, giving exactperc and exactperc0 through exactperc99.
   */
  @SuppressWarnings("squid:S1172") // S1172: Unused method parameters
  @SplAggregateFunction(param2AppliedByNameSuffix = true)
  public static @NotNull Aggregate exactperc(Aggregate aggregate, int percValue, Number value) {
    throw new IllegalStateException("The exactperc(percValue, value) aggregate is not yet implemented.");
  }

  /**
   * Same suffix scheme, giving upperperc and upperperc0 through upperperc99.
   */
  @SuppressWarnings("squid:S1172") // S1172: Unused method parameters
  @SplAggregateFunction(param2AppliedByNameSuffix = true)
  public static @NotNull Aggregate upperperc(Aggregate aggregate, int percValue, Number value) {
    throw new IllegalStateException("The upperperc(percValue, value) aggregate is not yet implemented.");
  }
}
