/*
 * Describes a relative time offset, an amount of some SplTimeUnit plus an optional unit to snap
 * to, and applies it to an Instant. applyTo moves the instant into a zone, adds the amount first
 * and only then snaps down to the start of the snap unit, so the order of these two steps decides
 * the result. Instances are immutable.
 */
package com.splunk.commons.relativetime;

import com.google.common.base.Preconditions;
import com.splunk.commons.ast.nodes.expressions.SplTimeUnit;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.Month;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;

import org.jetbrains.annotations.NotNull;

/**
 * Represents an SPL time reference.
 *
 * @see SplTimeUnit
 */
public class RelativeTime {
	/**
	 * Unit of the time modification.
	 */
	@NotNull
	private final SplTimeUnit units;

	/**
	 * Amount of the time modification.
	 */
	private final long amount;

	/**
	 * If present, snap to the start of the latest time unit.
	 */
	private final SplTimeUnit snapUnits;

	/**
	 * Builds a pure snap with zero amount, e.g. HOUR turns 10:37:15 into 10:00:00 in the chosen
	 * zone.
	 */
	@NotNull
	public static RelativeTime snapToTimeUnit(@NotNull SplTimeUnit units) {
		return new RelativeTime(units, 0, units);
	}

	public RelativeTime(@NotNull SplTimeUnit units, long amount) {
		this(units, amount, null);
	}

	/**
	 * Only units must be non-null; a null snapUnits means no snapping, and any amount, including a
	 * negative one, is accepted.
	 */
	public RelativeTime(@NotNull SplTimeUnit units, long amount, SplTimeUnit snapUnits) {
		Preconditions.checkNotNull(units);

		this.units = units;
		this.amount = amount;
		this.snapUnits = snapUnits;
	}

	@NotNull
	public SplTimeUnit getUnits() {
		return units;
	}

	public long getAmount() {
		return amount;
	}

	public SplTimeUnit getSnapUnits() {
		return snapUnits;
	}

	/**
	 * Uses UTC, so day, week, month, quarter and year snaps fall on UTC boundaries.
	 */
	public Instant applyTo(@NotNull Instant time) {
		return applyTo(time, ZoneId.of("Etc/UTC"));
	}

	public Instant applyTo(@NotNull Instant time, @NotNull ZoneId zone) {
		Preconditions.checkNotNull(time);
		Preconditions.checkNotNull(zone);

		// Calendar arithmetic and snapping follow this zone's local clock, e.g. a DAY snap lands
		// on local midnight.
		ZonedDateTime result = time.atZone(zone);

		// Example: amount -1, HOUR, snap HOUR at 10:37:15 first gives 09:37:15, then 09:00:00.
		if (amount != 0) {
			result = addTime(result, amount, units);
		}

		if (snapUnits != null) {
			result = snapTime(result, snapUnits);
		}

		return result.toInstant();
	}

	/**
	 * Sub-second units are converted to nanoseconds, e.g. 5 CENTISECOND adds 5 * 10,000,000 =
	 * 50,000,000 ns; WEEK is seven days and QUARTER three months. Any other unit throws
	 * IllegalArgumentException.
	 */
	private static ZonedDateTime addTime(@NotNull ZonedDateTime time, long amount, @NotNull SplTimeUnit units) {
		switch (units) {
			case MICROSECOND: 		return time.plusNanos(amount * 1000);
			case MILLISECOND: 		return time.plusNanos(amount * 1000000);
			case CENTISECOND: 		return time.plusNanos(amount * 10000000);
			case DECISECOND: 		return time.plusNanos(amount * 100000000);
			case SECOND: 			return time.plusSeconds(amount);
			case MINUTE: 			return time.plusMinutes(amount);
			case HOUR:				return time.plusHours(amount);
			case DAY:				return time.plusDays(amount);
			case WEEK:				return time.plusDays(amount * 7);
			case MONTH:				return time.plusMonths(amount);
			case QUARTER:			return time.plusMonths(amount * 3);
			case YEAR:				return time.plusYears(amount);
			default:				throw new IllegalArgumentException("Invalid SplTimeUnit provided.");
		}
	}

	/**
	 * Returns the start of the unit containing time; WEEK steps back to the previous or same
	 * Sunday, and calendar units also truncate to midnight.
	 */
	private static ZonedDateTime snapTime(@NotNull ZonedDateTime time, @NotNull SplTimeUnit units) {
		switch (units) {
			case MICROSECOND:	return time.truncatedTo(ChronoUnit.MICROS);
			case MILLISECOND:	return time.truncatedTo(ChronoUnit.MILLIS);
			case CENTISECOND:	return truncate(time, 10000000);
			case DECISECOND:	return truncate(time, 100000000);
			case SECOND:		return time.truncatedTo(ChronoUnit.SECONDS);
			case MINUTE:		return time.truncatedTo(ChronoUnit.MINUTES);
			case HOUR:			return time.truncatedTo(ChronoUnit.HOURS);
			case DAY:			return time.truncatedTo(ChronoUnit.DAYS);
			case WEEK:			return time.with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY)).truncatedTo(ChronoUnit.DAYS);
			case MONTH:			return time.with(TemporalAdjusters.firstDayOfMonth()).truncatedTo(ChronoUnit.DAYS);
			case QUARTER:
			{
				// For example May maps to April, giving April 1 at 00:00.
				Month firstMonthOfQuarter = time.getMonth().firstMonthOfQuarter();
				return time.withMonth(firstMonthOfQuarter.getValue()).with(TemporalAdjusters.firstDayOfMonth()).truncatedTo(ChronoUnit.DAYS);
			}
			case YEAR:			return time.with(TemporalAdjusters.firstDayOfYear()).truncatedTo(ChronoUnit.DAYS);
			default:			throw new IllegalArgumentException("Invalid SplTimeUnit provided.");
		}
	}

	/**
	 * Clears the nanoseconds below nanosMod and keeps every other field, e.g. nano 123,456,789
	 * with nanosMod 10,000,000 drops 3,456,789 to give 120,000,000.
	 */
	private static ZonedDateTime truncate(@NotNull ZonedDateTime time, int nanosMod) {
		return ZonedDateTime.of(
				time.getYear(),
				time.getMonthValue(),
				time.getDayOfMonth(),
				time.getHour(),
				time.getMinute(),
				time.getSecond(),
				time.getNano() - (time.getNano() % nanosMod),
				time.getZone());
	}
}
