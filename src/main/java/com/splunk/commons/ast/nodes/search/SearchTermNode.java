/*
 * Single-term leaf of a search expression. It keeps the same state as a phrase but has the kind
 * "term", and accept sends visitors to their SearchTermNode overload.
 */
package com.splunk.commons.ast.nodes.search;

import com.splunk.commons.visitors.NodeVisitor;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

/**
 * A search term, such as foo or TERM(foo).
 */
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class SearchTermNode extends SearchQuotableNode {

    public SearchTermNode(String value, boolean isNegated, boolean isQuoted, SearchModifier modifier) {
        super("term", value, isNegated, isQuoted, modifier);
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
