/*
 * Immutable bundle of tstats settings with Lombok getters and a constructor that takes every field
 * in declaration order. The no-argument constructor fills every field from the DEFAULT_ constants,
 * which leaves prestats off and fillNullValue null.
 */
package com.splunk.commons.ast.nodes.commands;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.jetbrains.annotations.Nullable;

@Getter
@AllArgsConstructor
public class TStatsOptions {

    /**
     * Ten million, the chunk size used when no options are given.
     */
    public static final int DEFAULT_CHUNK_SIZE = 10000000;
    public static final boolean DEFAULT_ALLOW_OLD_SUMMARIES = false;
    public static final boolean DEFAULT_PRESTATS = false;
    public static final boolean DEFAULT_LOCAL = false;
    public static final boolean DEFAULT_SUMMARIESONLY = false;
    public static final String DEFAULT_FILLNULL_VALUE = null;

    /**
     * TStatsCommand reads this flag to choose its command type and to permit appending to a
     * source.
     */
    private final boolean prestats;
    private final boolean local;
    private final boolean summariesonly;
    private final boolean allowOldSummaries;
    private final int chunksize;
    @Nullable
    private final String fillNullValue;

    public TStatsOptions() {
        this(DEFAULT_PRESTATS, DEFAULT_LOCAL, DEFAULT_SUMMARIESONLY, DEFAULT_ALLOW_OLD_SUMMARIES,
                DEFAULT_CHUNK_SIZE, DEFAULT_FILLNULL_VALUE);
    }
}
