/*
 * Base for search leaf terms that carry a text value and a quoted flag. A TermMatcher is built
 * once, at construction, from the value wrapped in leading and trailing * wildcards. Its flag is
 * true only for the CASE modifier.
 */
package com.splunk.commons.ast.nodes.search;

import com.splunk.commons.ast.matchers.IMatcher;
import com.splunk.commons.ast.matchers.TermMatcher;
import com.splunk.commons.visitors.NodeVisitor;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@ToString
@EqualsAndHashCode(callSuper = true)
public abstract class SearchQuotableNode extends SearchLeafNode {

    /**
     * The field is marked nullable, but the constructor throws on null before assigning it, so a
     * built node always holds a value.
     */
    @Nullable
    private final String value;
    private final boolean isQuoted;
    /**
     * Excluded from equality and hash code because it is derived entirely from value and modifier.
     */
    @NotNull
    @EqualsAndHashCode.Exclude
    private final TermMatcher matcher;

    protected SearchQuotableNode(String type, @Nullable String value, boolean isNegated, boolean isQuoted, SearchModifier modifier) {
        super(type, isNegated, modifier);
        if (value == null) {
            throw new IllegalArgumentException("value must not be null.");
        }
        this.value = value;
        this.isQuoted = isQuoted;
        matcher = TermMatcher.matcher(wrapInWildcards(value), modifier == SearchModifier.CASE);
    }

    @Nullable
    public String getValue() {
        return value;
    }

    public boolean is_quoted() {
        return isQuoted;
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    @NotNull
    public IMatcher getMatcher() {
        return matcher;
    }

    /**
     * A * is added only to an end that lacks one: "foo" becomes "*foo*", "foo*" becomes "*foo*",
     * and "*" stays "*".
     */
    private static String wrapInWildcards(@NotNull String value) {
        if (!value.startsWith("*")) {
            value = '*' + value;
        }
        if (!value.endsWith("*")) {
            value = value + '*';
        }

        return value;
    }
}
