/*
 * Lists the field data types, each tied to the one-letter code used when saving. fromString
 * accepts either the code or the constant name in any case, so 's', 'S' and 'string' all give
 * STRING.
 */
package com.splunk.commons.datasets;

import org.jetbrains.annotations.NotNull;

public enum DataType {
    BOOLEAN('B'),
    DATE('D'),
    NUMBER('N'),
    OBJECT_ID('O'),
    STRING('S'),
    UNKNOWN('U'),
    JSON('J'),
    STRING_ARRAY('X'),
    OBJECT_ARRAY('A'),
    PROPERTIES('P');

    private final char value;

    DataType(final char value) {
        this.value = value;
    }

    private char value() {
        return value;
    }

    @NotNull
    public String stringValue() {
        return new String(new char[]{value()});
    }

    public static DataType fromString(@NotNull final String s) {
        // Upper-casing first makes both the one-letter codes and the full names case-insensitive.
        final String str = s.toUpperCase();
        switch (str) {
            case "B":
                return BOOLEAN;
            case "D":
                return DATE;
            case "N":
                return NUMBER;
            case "O":
                return OBJECT_ID;
            case "S":
                return STRING;
            case "U":
                return UNKNOWN;
            case "J":
                return JSON;
            case "X":
                return STRING_ARRAY;
            case "A":
                return OBJECT_ARRAY;
            case "P":
                return PROPERTIES;
            default:
                try {
                    // Text that is not a code falls through to valueOf, so 'json' becomes JSON.
                    // Anything else is rethrown with the caller's original text.
                    return DataType.valueOf(str);
                }
                catch (IllegalArgumentException e) {
                    throw new IllegalArgumentException("String \"" + s + "\" can't be converted to DataType.");
                }
        }
    }
}
