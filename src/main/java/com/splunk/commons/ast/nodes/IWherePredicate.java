/*
 * Where-kind predicate that is also an expression: getPredicateType defaults to WHERE, and
 * and/or/xor combine this predicate with another through Expression's factories.
 */
package com.splunk.commons.ast.nodes;

import com.splunk.commons.ast.nodes.expressions.AndNode;
import com.splunk.commons.ast.nodes.expressions.OrNode;
import com.splunk.commons.ast.nodes.expressions.XorNode;

import org.jetbrains.annotations.NotNull;

public interface IWherePredicate extends IExpression, IPredicate {
    @Override
    default AndNode and(IPredicate predicate) {
        // The argument is typed IPredicate, so the IPredicate overload is chosen; it runs through
        // Predicate.where, and a search-kind argument throws IllegalStateException.
        return Expression.and(this, predicate);
    }

    @Override
    default OrNode or(IPredicate predicate) {
        return Expression.or(this, predicate);
    }

    default XorNode xor(IPredicate predicate) {
        return Expression.xor(this, predicate);
    }

    @Override
    default @NotNull PredicateType getPredicateType() {
        return PredicateType.WHERE;
    }
}
