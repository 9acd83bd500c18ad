package com.splunk.commons.datasets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A base for capability lists that can describe the expressiveness of any number of things.
 * As it happens we need this to describe the capabilities of Datasets and of their
 * providers.
 */
public class CapabilitySet {
    private static final char YES = '1';
    private static final char NO = '0';
    public static final char SEP = '-';

    @Nullable
    private final boolean[] capabilities;

    /**
     * Keeps the given array itself, so later changes to that array show through.
     */
    CapabilitySet (@Nullable final boolean[] caps) {
        if (caps == null) {
            throw new IllegalArgumentException("Invalid CapabilitySet");
        }
        capabilities = caps;
    }

    /**
     * Only '1' parses as true. Any other character, separators included, parses as false. The flag
     * count equals the string length, e.g. "1100-11111:00000" gives 16 flags.
     */
    CapabilitySet (@Nullable final String caps) {
        if (caps == null) {
            throw new IllegalArgumentException("Invalid CapabilitySet");
        }
        char[] chars = caps.toCharArray();
        capabilities = new boolean[chars.length];

        for (int i = 0; i < chars.length; ++i) {
            this.capabilities[i] = chars[i] == YES;
        }
    }

    /**
     * determines whether the capabilities expressed by the instance are a subset of another CapabilitySet
     *
     * @param set the possible superset
     * @return true if this set is a subset of another CapabilitySet
     */
    public boolean isSubsetOf(@NotNull final CapabilitySet set) {
        if (capabilities.length > set.capabilities.length) {
            return false;
        }
        for (int i = 0; i < capabilities.length; ++i) {
            if (capabilities[i] && !set.capabilities[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Indexes outside the array read as false rather than throwing.
     */
    boolean hasCapability(final int capabilityId) {
        if (capabilityId < 0 || capabilityId >= capabilities.length) {
            return false;
        }
        return capabilities[capabilityId];
    }

    /**
     * Emits one character per flag, so the output length always equals the flag count.
     */
    @Override @NotNull
    public String toString() {
        char[] pieces = new char[capabilities.length];
        for (int i = 0; i < capabilities.length; ++i) {
            pieces[i] = getToStringChar(i);
        }
        return new String(pieces);
    }


    /**
     * this can be overridden by subclasses if they want the position of the separator to match
     * their positional semantics.
     */
    char getToStringChar(int index) {
        return capabilities[index] ? YES : NO;
    }

}
