/*
 * Lists the aggregation function names and classifies name strings into the subsets that different
 * commands accept. fromString upper-cases a name and maps it to a constant. Any name starting with
 * a percentile prefix collapses to one *_X constant, so the numeric part is not kept. Each
 * is*Function check except isPercentileFunction catches the IllegalArgumentException from an
 * unknown name and returns false. toString turns a constant back into its lower-case name without
 * the _x suffix.
 */
package com.splunk.commons.ast.nodes.expressions;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public enum AggregateFunction {
    ALL,
    DEFAULT,
    AVG,
    COUNT,
    DC,
    DISTINCT_COUNT,
    EARLIEST,
    ESTDC,
    ESTDC_ERROR,
    EXACTPERC_X,
    FIRST,
    LATEST,
    LAST,
    LIST,
    MAX,
    MEAN,
    MEDIAN,
    MIN,
    MODE,
    PER_DAY,
    PER_HOUR,
    PER_MINUTE,
    PER_SECOND,
    PERC_X,
    RANGE,
    RATE,
    SPARKLINE,
    STDEV,
    STDEVP,
    SUM,
    SUMSQ,
    UPPERPERC_X,
    VALUES,
    VAR,
    VARP,
    EVAL,
    EARLIEST_TIME,
    LATEST_TIME,
    DATASET;

    /**
     * This is a fixed, unmodifiable subset of 12 constants, separate from the classification
     * methods below.
     */
    public static final List<AggregateFunction> ALL_AGGFUNCTIONS = Collections.unmodifiableList(Arrays.asList(
            AVG, COUNT, DC, MIN, MAX, MEDIAN, MODE, RATE, SUM, SUMSQ, STDEV, VAR));

    /**
     * Every known name is accepted except ALL, DEFAULT and the four PER_* rates. For example "avg"
     * gives true, "per_day" gives false, and "foo" fails in valueOf and gives false.
     */
    public static boolean isStatsFunction(@NotNull final String name) {
        try {
            AggregateFunction f = fromString(name);
            switch (f) {
            case ALL:
            case DEFAULT:
            case PER_DAY:
            case PER_HOUR:
            case PER_MINUTE:
            case PER_SECOND:
                return false;
            }
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Any name that parses is accepted, including ALL, DEFAULT, EVAL and the PER_* constants.
     */
    public static boolean isMStatsFunction(@NotNull final String name) {
        try {
            fromString(name);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * True only for "values" in any letter case.
     */
    public static boolean isMCatalogFunction(final @NotNull String name) {
        try {
            return fromString(name) == VALUES;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * This is an explicit allow-list. It leaves out ALL, DEFAULT, the PER_* rates, EVAL,
     * EARLIEST_TIME and LATEST_TIME, so a new constant is rejected until it is added here.
     */
    public static boolean isStreamStatsFunction(@NotNull final String name) {
        try {
            AggregateFunction f = fromString(name);
            switch (f) {
            case AVG:
            case COUNT:
            case DATASET:
            case DC:
            case DISTINCT_COUNT:
            case EARLIEST:
            case ESTDC:
            case ESTDC_ERROR:
            case EXACTPERC_X:
            case FIRST:
            case LATEST:
            case LAST:
            case LIST:
            case MAX:
            case MEAN:
            case MEDIAN:
            case MIN:
            case MODE:
            case PERC_X:
            case RANGE:
            case RATE:
            case SPARKLINE:
            case STDEV:
            case STDEVP:
            case SUM:
            case SUMSQ:
            case UPPERPERC_X:
            case VALUES:
            case VAR:
            case VARP:
                return true;
            }
            return false;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static boolean isSparklineFunction(@NotNull final String name) {
        // Sparkline only supports a subset of statslike functions
        try {
            AggregateFunction f = fromString(name);
            switch (f) {
            case AVG:
            case COUNT:
            case DC:
            case ESTDC:
            case RATE:
            case STDEV:
            case STDEVP:
            case SUM:
                return true;
            }
            return false;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static AggregateFunction fromString(@NotNull final String name) {
        // A fixed English locale keeps upper-casing independent of the default locale, for example
        // the dotless-i rules of Turkish.
        String uppercase = name.toUpperCase(Locale.ENGLISH);
        // The three prefixes do not overlap, so the order of these checks does not change the
        // result. For example "perc95" gives PERC_X, "exactperc99" gives EXACTPERC_X and
        // "upperperc90" gives UPPERPERC_X.
        if (uppercase.startsWith("EXACTPERC")) {
            return EXACTPERC_X;
        } else if (uppercase.startsWith("PERC")) {
            return PERC_X;
        } else if (uppercase.startsWith("UPPERPERC")) {
            return UPPERPERC_X;
        }
        // A name with no matching constant makes valueOf throw IllegalArgumentException.
        return AggregateFunction.valueOf(uppercase);
    }

    @Override
    public @NotNull String toString() {
        switch (this) { // removes postfix from percentile functions internal representation
        case EXACTPERC_X:
        case PERC_X:
        case UPPERPERC_X:
            // For example PERC_X becomes "perc", and UPPERPERC_X becomes "upperperc".
            return super.toString().toLowerCase(Locale.ENGLISH).replace("_x", "");
        default:
            return super.toString().toLowerCase(Locale.ENGLISH);
        }
    }

    /**
     * Unlike the other checks, this one does not catch errors, so an unknown name throws
     * IllegalArgumentException.
     */
    public static boolean isPercentileFunction(@NotNull final String name) {
        AggregateFunction func = fromString(name);
        return func == EXACTPERC_X || func == PERC_X || func == UPPERPERC_X;
    }
    
}
