/*
 * Predicate contract: reports its kind, search or where, and can be combined with another
 * predicate through and/or.
 */
package com.splunk.commons.ast.nodes;

import org.jetbrains.annotations.NotNull;

public interface IPredicate extends INode {
    @NotNull PredicateType getPredicateType();

    IPredicate and(IPredicate predicate);

    IPredicate or(IPredicate predicate);
}
