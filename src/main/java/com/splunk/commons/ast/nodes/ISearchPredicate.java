/*
 * Marks a predicate as search kind: getPredicateType defaults to SEARCH, and each implementer
 * exposes its SearchNode.
 */
package com.splunk.commons.ast.nodes;

import com.splunk.commons.ast.nodes.search.SearchNode;

import org.jetbrains.annotations.NotNull;

public interface ISearchPredicate extends IPredicate {
    @Override
    default @NotNull PredicateType getPredicateType() {
        return PredicateType.SEARCH;
    }

    @NotNull SearchNode getSearchNode();
}
