package com.splunk.commons;

import com.google.common.base.Preconditions;
import com.splunk.commons.ast.nodes.expressions.RelativeTimeModifier;
import com.splunk.commons.ast.nodes.expressions.SplTimeUnit;
import com.splunk.commons.ast.nodes.expressions.TimeAmount;
import com.splunk.commons.ast.nodes.expressions.TimeSnap;
import com.splunk.commons.relativetime.RelativeTime;

import java.time.Instant;
import java.time.ZoneId;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Resolves relative times in relation to an anchor point.
 */
public class RelativeTimeResolver {
  /**
   * Both values are fixed at construction, so every resolve call starts from the same anchor and
   * zone.
   */
  @NotNull private final Instant relativeTimeAnchor;
  @NotNull private final ZoneId timezone;

  public RelativeTimeResolver(@NotNull Instant relativeTimeAnchor, @NotNull ZoneId timezone) {
    Preconditions.checkNotNull(relativeTimeAnchor);
    Preconditions.checkNotNull(timezone);
    this.relativeTimeAnchor = relativeTimeAnchor;
    this.timezone = timezone;
  }

  /**
   * Resolves relative times from an ordered list of relative time modifiers.
   *
   * @param relativeTimeModifiers ordered list of relative time modifiers to apply to the anchor
   */
  public Instant resolve(@NotNull List<RelativeTimeModifier> relativeTimeModifiers) {
    Preconditions.checkNotNull(relativeTimeModifiers);

    // Modifiers apply left to right, each to the previous result. Order therefore matters:
    // snapping and then shifting can give a different instant than shifting and then snapping. An
    // empty list returns the anchor unchanged.
    Instant resolved = relativeTimeAnchor;

    for (RelativeTimeModifier rt : relativeTimeModifiers) {
      resolved = applyRelativeTimeModifier(rt, resolved, timezone);
    }

    return resolved;
  }

  private static Instant applyRelativeTimeModifier(
      @NotNull RelativeTimeModifier relativeTimeModifier,
      @NotNull Instant anchor,
      @NotNull ZoneId timezone) {
    TimeAmount timeAmount = relativeTimeModifier.getTimeAmount();
    TimeSnap timeSnap = relativeTimeModifier.getTimeSnap();

    // A modifier with both an amount and a snap is combined into one RelativeTime, using the
    // amount's unit and the snap's unit.
    if (timeAmount != null && timeSnap != null) {
      return new RelativeTime(
              timeAmount.getTimeUnit(), timeAmount.getAmount(), timeSnap.getTimeUnit())
          .applyTo(anchor, timezone);
    }

    if (timeAmount != null) {
      return new RelativeTime(timeAmount.getTimeUnit(), timeAmount.getAmount())
          .applyTo(anchor, timezone);
    }

    if (timeSnap != null) {
      return applyRelativeTimeSnap(timeSnap, anchor, timezone);
    }

    // A modifier with neither an amount nor a snap cannot be applied.
    throw new IllegalArgumentException(
        "Could not parse relative time from relative time modifier: " + relativeTimeModifier);
  }

  private static Instant applyRelativeTimeSnap(
      @NotNull TimeSnap timeSnap, @NotNull Instant anchor, @NotNull ZoneId timezone) {

    // Day-of-week snap: snap to the current week, then add the day-of-week value as days snapped
    // to the day; if that lies after the anchor, go back one week. All in the configured time
    // zone.
    if (timeSnap.getDayOfWeek() != null) {
      Instant weekAnchor = RelativeTime.snapToTimeUnit(SplTimeUnit.WEEK).applyTo(anchor, timezone);
      Instant snapped =
          new RelativeTime(SplTimeUnit.DAY, timeSnap.getDayOfWeek(), SplTimeUnit.DAY)
              .applyTo(weekAnchor, timezone);
      return snapped.isAfter(anchor)
          ? new RelativeTime(SplTimeUnit.WEEK, -1L).applyTo(snapped, timezone)
          : snapped;
    }

    // Plain snap to the start of the given unit, evaluated in the configured time zone.
    return RelativeTime.snapToTimeUnit(timeSnap.getTimeUnit()).applyTo(anchor, timezone);
  }
}
