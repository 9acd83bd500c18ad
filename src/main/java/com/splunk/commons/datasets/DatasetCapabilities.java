/*
 * Reads a dataset provider's capabilities from a flag string or array of at least 16 positions,
 * with a named accessor for each position and a toString that puts the separators back. The
 * provider constants use this layout. Their separator positions parse as false, because only '1'
 * counts as set.
 */
package com.splunk.commons.datasets;

import org.jetbrains.annotations.NotNull;

public class DatasetCapabilities extends CapabilitySet {

    /**
     * Each constant is exactly 16 characters. For example, SPL_PROVIDER reads, reads historical
     * data and supports all five read variants, but it has no continuous stream, partitioning or
     * write capability.
     */
    public final static String SPL_PROVIDER   = "1100" + SEP + "11111:00000";
    public final static String RDOUT_PROVIDER = "1101" + SEP + "11111:00000";
    public final static String MSSQL_PROVIDER = "1101" + SEP + "11111:11111";
    public final static String KAFKA_PROVIDER = "1011" + SEP + "00000:11010";


    /**
     * The superclass already rejects null. This constructor adds a minimum of 16 flags, since the
     * highest index read below is 15.
     */
    public DatasetCapabilities (@NotNull final boolean[] caps) {
        super(caps);

        if (caps.length < 16) {
            throw new IllegalArgumentException("Invalid CapabilitySet");
        }
    }

    public DatasetCapabilities(@NotNull String caps) {
        super(caps);
        // The superclass has already parsed the string, so a short string fails only at this
        // length check.
        if (caps.length() < 16) {
            throw new IllegalArgumentException("Invalid CapabilitySet");
        }
    }

    /**
     * The index map is 0 read, 1 historical, 2 continuous stream, 3 partitioned, 5 to 9 read
     * variants and 11 to 15 write variants. For example, KAFKA_PROVIDER reads continuous streams
     * and partitions but not historical data.
     */
    public boolean canRead() {
        return hasCapability(0);
    }

    public boolean canReadFiltered() {
        return hasCapability(5);
    }

    public boolean canReadProjection() {
        return hasCapability(6);
    }

    public boolean canReadOrdered() {
        return hasCapability(7);
    }

    public boolean canReadAggregated() {
        return hasCapability(8);
    }

    public boolean canReadAggregatedAndPostFiltered() {
        return hasCapability(9);
    }

    public boolean canReadPartitioned() {
        return hasCapability(3);
    }

    public boolean canReadContinuousStream() {
        return hasCapability(2);
    }

    public boolean canReadHistorical() {
        return hasCapability(1);
    }

    public boolean canWrite() {
        return hasCapability(11);
    }

    public boolean canWriteNew() {
        return hasCapability(12);
    }

    public boolean canWriteReplacement() {
        return hasCapability(13);
    }

    public boolean canWriteMore() {
        return hasCapability(14);
    }

    public boolean canWriteDelta() {
        return hasCapability(15);
    }

    @Override
    public char getToStringChar(int index) {
        // Positions 4 and 10 print as '-' and ':' whatever their flags, so toString on a parsed
        // provider constant gives back the constant; for example, MSSQL_PROVIDER prints as
        // '1101-11111:11111'.
        if (index == 4) {
            return SEP;
        } if (index == 10) {
            return ':';
        }
        return super.getToStringChar(index);
    }

}
