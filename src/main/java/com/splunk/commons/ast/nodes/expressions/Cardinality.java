package com.splunk.commons.ast.nodes.expressions;

/**
 * Cardinality of a navigation path. The constant names are the serialized form.
 */
public enum Cardinality {
    /** At most one target per source. */
    ONE,

    /** Any number of targets per source. */
    MANY,

    /** Not known; the default of a navigation. */
    UNKNOWN
}
