/*
 * Checked downcasts between the two predicate kinds. Each method tests the reported
 * getPredicateType before casting and throws IllegalStateException when the kind does not match.
 */
package com.splunk.commons.ast.nodes;

import org.jetbrains.annotations.NotNull;

public final class Predicate {
    private Predicate() {
    }

    public static @NotNull ISearchPredicate search(@NotNull IPredicate predicate) {
        // The test is on the reported type, not instanceof, so the cast assumes any object
        // reporting SEARCH implements ISearchPredicate.
        if (predicate.getPredicateType() == PredicateType.SEARCH) {
            return (ISearchPredicate) predicate;
        } else {
            throw new IllegalStateException("Can't cast IWherePredicate to ISearchPredicate");
        }
    }

    public static @NotNull IWherePredicate where(@NotNull IPredicate predicate) {
        // The same rule applies for WHERE: the cast assumes any object reporting WHERE implements
        // IWherePredicate.
        if (predicate.getPredicateType() == PredicateType.WHERE) {
            return (IWherePredicate) predicate;
        } else {
            throw new IllegalStateException("Can't cast ISearchPredicate to IWherePredicate");
        }
    }
}
