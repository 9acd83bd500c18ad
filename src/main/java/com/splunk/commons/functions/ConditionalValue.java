package com.splunk.commons.functions;

/** Represents a single condition and value. */
@SplParameterSet
public class ConditionalValue {

  public final Boolean condition;
  public final Object value;

  /**
   * Creates a new instance of the {@link ConditionalValue} class.
   *
   * @param condition The condition.
   * @param value The value.
   */
  public ConditionalValue(Boolean condition, Object value) {
    this.condition = condition;
    this.value = value;
  }
}
