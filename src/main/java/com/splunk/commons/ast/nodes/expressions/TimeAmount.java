/*
 * Immutable pair of a signed amount and a SplTimeUnit. It gives a signed text form and converts to
 * whole seconds for units of fixed length.
 */
package com.splunk.commons.ast.nodes.expressions;

import com.google.common.base.Preconditions;

import lombok.EqualsAndHashCode;

import org.jetbrains.annotations.NotNull;

@EqualsAndHashCode
public class TimeAmount {
  @NotNull private final SplTimeUnit timeUnit;
  private final long amount;

  public TimeAmount(long amount, @NotNull SplTimeUnit timeUnit) {
    Preconditions.checkNotNull(timeUnit);
    this.amount = amount;
    this.timeUnit = timeUnit;
  }

  public long getAmount() {
    return amount;
  }

  public @NotNull SplTimeUnit getTimeUnit() {
    return timeUnit;
  }

  @SuppressWarnings("UnnecessaryParentheses")
  @Override
  public @NotNull String toString() {
    // The sign is written out before the absolute value, e.g. an amount of -3 prints "-3" followed
    // by the unit's text.
    return (amount <= 0 ? "-" : "+") + Math.abs(amount) + this.timeUnit;
  }

  /**
   * Sub-second units are divided with truncation, e.g. 1500 MILLISECOND gives 1, while larger
   * units are multiplied, e.g. 2 DAY gives 172800. A long overflow wraps with no error. Any other
   * unit throws IllegalArgumentException.
   */
  public long toSeconds() {
    switch (timeUnit) {
      case MICROSECOND:
        return amount / 1000000L;
      case MILLISECOND:
        return amount / 1000L;
      case CENTISECOND:
        return amount / 100;
      case DECISECOND:
        return amount / 10;
      case SECOND:
        return amount;
      case MINUTE:
        return amount * 60;
      case HOUR:
        return amount * 60 * 60;
      case DAY:
        return amount * 60 * 60 * 24;
      default:
        // Units without a fixed length in seconds are not handled here
        throw new IllegalArgumentException("Invalid SplTimeUnit provided.");
    }

  }
}
