/*
 * Maps three sub-search option names to constants. getEnum matches a name against each constant's
 * text without regard to case, and toString returns that text, so a parsed option prints back in
 * lower case.
 */
package com.splunk.commons.ast.nodes.commands;

import org.jetbrains.annotations.NotNull;

/**
 * An enum for partial support of sub-search options.
 */
public enum SubsearchOption {

    MAXTIME("maxtime"),
    MAXOUT("maxout"),
    TIMEOUT("timeout");

    private final String value;

    SubsearchOption(String name) {
        this.value = name;
    }

    String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }

    @NotNull
    public static SubsearchOption getEnum(String value) {
        for (SubsearchOption v : values()) {
            if (v.value.equalsIgnoreCase(value)) {
                return v;
            }
        }
        // Reached for any unmatched name, including null, because equalsIgnoreCase returns false
        // for a null argument.
        throw new IllegalArgumentException("sub-search doesn't support any option named: " + value);
    }

}
