/*
 * Immutable snap target made of a SplTimeUnit and an optional day of week, which is allowed only
 * with WEEK. toString renders "@", the unit, then the day if one is set.
 */
package com.splunk.commons.ast.nodes.expressions;

import com.google.common.base.Preconditions;

import lombok.EqualsAndHashCode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@EqualsAndHashCode
public class TimeSnap {

  @NotNull private final SplTimeUnit timeUnit;
  @Nullable private final Integer dayOfWeek;

  public TimeSnap(@NotNull SplTimeUnit timeUnit, @Nullable final Integer dayOfWeek) {
    Preconditions.checkNotNull(timeUnit);
    // A day outside 0 to 7 inclusive, or any day with a unit other than WEEK, throws
    // IllegalArgumentException.
    Preconditions.checkArgument((dayOfWeek == null) ||
        (timeUnit == SplTimeUnit.WEEK && dayOfWeek >= 0 && dayOfWeek <= 7),
        "Invalid argument for time span.");
    this.timeUnit = timeUnit;
    this.dayOfWeek = dayOfWeek;
  }

  public @NotNull SplTimeUnit getTimeUnit() {
    return timeUnit;
  }

  public @Nullable Integer getDayOfWeek() {
    return dayOfWeek;
  }

  @Override
  @NotNull public String toString() {
    return "@" + this.timeUnit + (dayOfWeek != null ? dayOfWeek : "");
  }
}
