/*
 * Maps a three-way prevalence state (unknown, all, some) to and from a one-letter code, and
 * parsing accepts either that code or the constant's full name.
 */
package com.splunk.commons.datasets;

import org.jetbrains.annotations.NotNull;

public enum Prevalence {
    UNKNOWN('U'),
    ALL('A'),
    SOME('S');

    Prevalence(char value) {
        this.value = value;
    }

    public @NotNull String stringValue() {
        return new String(new char[] {value() });
    }

    /**
     * Upper-cases the input first, so "s" and "S" both give SOME. Any other text falls back to the
     * constant name, so "all" gives ALL. Anything else is rethrown with the caller's original
     * string.
     */
    public static Prevalence fromString(@NotNull String s) {
        String str = s.toUpperCase();
        switch (str) {
            case "U" : return Prevalence.UNKNOWN;
            case "A" : return Prevalence.ALL;
            case "S" : return Prevalence.SOME;
            default:
                try {
                    return Prevalence.valueOf(str);
                }
                catch (final IllegalArgumentException ex) {
                    throw new IllegalArgumentException("String \"" + s + "\" can't be converted to Prevalence.");
                }
        }
    }

//--------------------------------------------------------------------------------------
// details
//--------------------------------------------------------------------------------------
    private char value() { return value; }

    private final char value;
}
