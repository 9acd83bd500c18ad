/*
 * Holds a regex string and its modifiers string as a node of type "regex". Guava checkNotNull
 * makes the constructor throw NullPointerException for either null, and accept dispatches to the
 * visitor.
 */
package com.splunk.commons.ast.nodes.expressions;

import com.google.common.base.Preconditions;
import com.splunk.commons.visitors.NodeVisitor;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

/**
 * Equality covers the superclass state and both strings, so the same regex with different
 * modifiers is not equal.
 */
@EqualsAndHashCode(callSuper = true)
@ToString
public class RegexNode extends TypeNode {
    @NotNull
    @Getter
    private final String regex;

    @NotNull
    @Getter
    private final String modifiers;

    public RegexNode(@NotNull final String regex, @NotNull final String modifiers) {
        super("regex");
        Preconditions.checkNotNull(regex);
        Preconditions.checkNotNull(modifiers);

        this.regex = regex;
        this.modifiers = modifiers;
    }

    @Override
    public <T> T accept(@NotNull final NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
