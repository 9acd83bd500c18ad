package com.splunk.commons.ast.nodes.search;

/**
 * Modifier of a search term: CASE matches case-sensitively and TERM matches a literal term.
 */
public enum SearchModifier {
    NONE,
    CASE,
    TERM
}
