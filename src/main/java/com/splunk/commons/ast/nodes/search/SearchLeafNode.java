/*
 * Base class for leaf search terms. It holds a negation flag and a single search modifier, and
 * requires each subclass to supply an optional matcher. Because the modifier is one value, the
 * literal-term and case-sensitive checks can never both be true.
 */
package com.splunk.commons.ast.nodes.search;

import com.splunk.commons.ast.matchers.IMatcher;
import com.splunk.commons.visitors.NodeVisitor;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("WeakerAccess")
@EqualsAndHashCode(callSuper = true)
@ToString
public abstract class SearchLeafNode extends SearchNode {
    // Negation is encoded at the node level, rather than wrapping in a
    // NOT function.
    private final boolean negated;
    /**
     * Exactly one modifier applies: NONE, TERM or CASE, as used by the subclasses.
     */
    private final SearchModifier modifier;


    /**
     * Package-private, so only classes in this package can extend it.
     */
    SearchLeafNode(String type, boolean negated, SearchModifier modifier) {
        super(type);
        this.negated = negated;
        this.modifier = modifier;
    }

    public boolean isNegated() {
        return negated;
    }

    public boolean isLiteralTerm() {
        return modifier == SearchModifier.TERM;
    }

    public boolean isCaseSensitive() {
        return modifier == SearchModifier.CASE;
    }

    public SearchModifier getModifier() {
        return modifier;
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    /**
     * Returns null when no matcher applies, as it always does for IN nodes and for some
     * comparisons.
     */
    @Nullable
    public abstract IMatcher getMatcher();
}
