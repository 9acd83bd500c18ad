package com.splunk.commons.ast.nodes.expressions;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Time units of time spans and relative-time modifiers. The first spelling of each unit is the
 * one toString gives back.
 */
public enum SplTimeUnit {
    MICROSECOND("us"),
    MILLISECOND("ms"),
    CENTISECOND("cs"),
    DECISECOND("ds"),
    SECOND("s", "sec", "secs", "second", "seconds"),
    MINUTE("m", "min", "mins", "minute", "minutes"),
    HOUR("h", "hr", "hrs", "hour", "hours"),
    DAY("d", "day", "days"),
    WEEK("w", "week", "weeks"),
    MONTH("mon", "month", "months"),
    QUARTER("q", "qtr", "qtrs", "quarter", "quarters"),
    YEAR("y", "yr", "yrs", "year", "years");

    private final List<String> spellings;

    SplTimeUnit(String... spellings) {
        this.spellings = Arrays.asList(spellings);
    }

    /**
     * Parses a unit as written in a time span or a relative-time amount, e.g. "m" or "minutes".
     * Matching is exact, so "M" is rejected.
     */
    @NotNull
    public static SplTimeUnit parse(String unitText) {
        for (SplTimeUnit unit : values()) {
            if (unit.spellings.contains(unitText)) {
                return unit;
            }
        }
        throw new IllegalArgumentException("Invalid time unit '" + unitText + "'.");
    }

    /**
     * Parses the unit of a snap such as "@mon". The day-of-week digit of "@w1" is not part of the
     * unit text, so the same spellings apply as for an amount.
     */
    @NotNull
    public static SplTimeUnit parseSnapTime(String unitText) {
        return parse(unitText);
    }

    @Override
    public String toString() {
        return spellings.get(0);
    }
}
