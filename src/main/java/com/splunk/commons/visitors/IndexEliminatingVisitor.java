package com.splunk.commons.visitors;

import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.expressions.ComparisonNode;
import com.splunk.commons.ast.nodes.search.SearchComparisonNode;

import org.jetbrains.annotations.Nullable;

/**
 * Rewrites the AST so that comparisons on `index` are eliminated.
 */
public class IndexEliminatingVisitor extends IndexModifierVisitor {
    /**
     * Returning null removes the comparison. Only comparisons of index against a string reach this
     * method, as selected by IndexModifierVisitor.
     */
    @Override
    @Nullable
    protected Node modify(ComparisonNode node) {
        return null;  // drops the comparison because `index` is eliminated.
    }

    @Override
    @Nullable
    protected Node modify(SearchComparisonNode node) {
        return null;  // drops the comparison because `index` is eliminated.
    }
}
