package com.splunk.commons.ast.nodes;

/**
 * Tells search predicates from where predicates.
 */
public enum PredicateType {
    SEARCH,
    WHERE
}
