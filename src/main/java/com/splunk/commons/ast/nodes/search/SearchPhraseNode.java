/*
 * Phrase leaf of a search expression. SearchQuotableNode keeps the text, negation, quoting and
 * modifier; this class only fixes the kind "phrase" and sends visitors to their phrase overload.
 */
package com.splunk.commons.ast.nodes.search;

import com.splunk.commons.visitors.NodeVisitor;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

/**
 * A search phrase: several words matched together, such as "foo bar".
 */
@ToString(callSuper = true)
@EqualsAndHashCode(callSuper = true)
public class SearchPhraseNode extends SearchQuotableNode {

    public SearchPhraseNode(String value, boolean isNegated, boolean isQuoted, SearchModifier modifier) {
        super("phrase", value, isNegated, isQuoted, modifier);
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
