/*
 * Three field categories, each with a one-letter code. fromString accepts either the code or the
 * constant name in any case, and rejects anything else.
 */
package com.splunk.commons.datasets;

import org.jetbrains.annotations.NotNull;

public enum FieldType {
    UNKNOWN('U'),
    DIMENSION('D'),
    MEASURE('M');

    private final char value;

    FieldType(char value) {
        this.value = value;
    }

    private char value() {
        return value;
    }

    @NotNull
    public String stringValue() {
        return new String(new char[]{value()});
    }

    public static FieldType fromString(@NotNull String fieldTypeStr) {
        // Uppercasing first lets "d", "D" and "dimension" all map to DIMENSION. The switch handles
        // single letters and valueOf handles full names.
        final String ft = fieldTypeStr.toUpperCase();
        switch (ft) {
            case "U":
                return UNKNOWN;
            case "D":
                return DIMENSION;
            case "M":
                return MEASURE;
        }
        try {
            return valueOf(ft);
        } catch (IllegalArgumentException e) {
            // The message quotes the caller's original string, not the uppercased one.
            throw new IllegalArgumentException("String \"" + fieldTypeStr + "\" can't be converted to FieldType.");
        }
    }
}
