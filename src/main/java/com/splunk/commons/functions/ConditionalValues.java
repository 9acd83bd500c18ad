package com.splunk.commons.functions;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

/** Runtime helper methods for case and coalesce. */
public class ConditionalValues {

  /**
   * Kept in insertion order, so getConditions returns conditions in the order they were appended.
   */
  private final ArrayList<ConditionalValue> values = new ArrayList<>();

  /**
   * Creates a new instance of the {@link ConditionalValues} class.
   *
   * @return The conditional values instance.
   */
  @SplScalarFunction(isHelper = true, alias = "_newConditions")
  public static @NotNull ConditionalValues newInstance() {
    // Helper aliases start with an underscore. FunctionCatalog registers these methods by explicit
    // lookup, which is how the instance methods below get in despite the static-only rule.
    return new ConditionalValues();
  }

  /**
   * Appends a condition and its value.
   *
   * @param condition The condition.
   * @param value The value when the condition holds true.
   * @return This conditional values instance.
   */
  @SplScalarFunction(isHelper = true, alias = "_appendCondition")
  public @NotNull ConditionalValues append(Boolean condition, Object value) {
    // Null condition or value is stored as given.
    values.add(new ConditionalValue(condition, value));
    // Returns this so appends can be chained.
    return this;
  }

  /**
   * Gets the appended conditions.
   *
   * @return The conditions.
   */
  @SplScalarFunction(isHelper = true, alias = "_getConditions")
  public @NotNull ConditionalValue[] getConditions() {
    // The result is a new array, so later appends do not change it. With no appends it is empty.
    return values.toArray(new ConditionalValue[0]);
  }
}
