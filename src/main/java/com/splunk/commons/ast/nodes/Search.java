/*
 * Static factories for search-language nodes: terms, phrases, field comparisons, IN lists,
 * subsearches and and/or combinations. The methods build Search* nodes rather than expression
 * nodes, and each one only constructs and returns a node. The overloads that take IPredicate
 * convert each side through Predicate.search and throw IllegalStateException on where predicates.
 * The list form of or collapses a one-element list to that element instead of wrapping it.
 */
package com.splunk.commons.ast.nodes;

import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.Operator;
import com.splunk.commons.ast.nodes.expressions.StringNode;
import com.splunk.commons.ast.nodes.expressions.TypeNode;
import com.splunk.commons.ast.nodes.search.SearchAndNode;
import com.splunk.commons.ast.nodes.search.SearchComparisonNode;
import com.splunk.commons.ast.nodes.search.SearchInNode;
import com.splunk.commons.ast.nodes.search.SearchModifier;
import com.splunk.commons.ast.nodes.search.SearchNode;
import com.splunk.commons.ast.nodes.search.SearchOrNode;
import com.splunk.commons.ast.nodes.search.SearchPhraseNode;
import com.splunk.commons.ast.nodes.search.SearchSubSearchPredicateNode;
import com.splunk.commons.ast.nodes.search.SearchTermNode;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class Search {
    private Search() {

    }

    public static @NotNull
    SearchTermNode term(String value) {
        // Terms and phrases differ only in the second boolean, which is false here and true for
        // phrase; both use SearchModifier.NONE.
        return new SearchTermNode(value, false, false, SearchModifier.NONE);
    }

    public static @NotNull
    SearchPhraseNode phrase(String value) {
        return new SearchPhraseNode(value, false, true, SearchModifier.NONE);
    }

    public static @NotNull
    SearchComparisonNode equal(String fieldName, @NotNull String value) {
        // The value is always a StringNode literal; use the FieldNode/TypeNode overload to compare
        // against another literal kind.
        return new SearchComparisonNode(Operator.EQUAL, Expression.field(fieldName), Expression.string(value));
    }

    public static @NotNull
    SearchComparisonNode equal(FieldNode field, TypeNode value) {
        return new SearchComparisonNode(Operator.EQUAL, field, value);
    }

    public static @NotNull
    SearchComparisonNode notEqual(String fieldName, @NotNull String value) {
        return new SearchComparisonNode(Operator.NOT_EQUAL, new FieldNode(fieldName), new StringNode(value));
    }

    public static @NotNull
    SearchComparisonNode notEqual(FieldNode field, TypeNode value) {
        return new SearchComparisonNode(Operator.NOT_EQUAL, field, value);
    }

    public static @NotNull
    SearchComparisonNode greaterThan(String fieldName, @NotNull String value) {
        return new SearchComparisonNode(Operator.GREATER_THAN, new FieldNode(fieldName), new StringNode(value));
    }

    public static @NotNull
    SearchComparisonNode greaterThanOrEqual(String fieldName, @NotNull String value) {
        return new SearchComparisonNode(Operator.GREATER_THAN_OR_EQUAL, new FieldNode(fieldName), new StringNode(value));
    }

    public static @NotNull
    SearchComparisonNode lessThan(String fieldName, @NotNull String value) {
        return new SearchComparisonNode(Operator.LESS_THAN, new FieldNode(fieldName), new StringNode(value));
    }

    public static @NotNull
    SearchComparisonNode lessThanNumeric(String fieldName, Number value) {
        // This is the only factory here that takes a Number, and it wraps the value in a
        // NumberNode instead of a StringNode.
        return new SearchComparisonNode(Operator.LESS_THAN, Expression.field(fieldName), Expression.number(value));
    }

    public static @NotNull
    SearchComparisonNode lessThanOrEqual(String fieldName, @NotNull String value) {
        return new SearchComparisonNode(Operator.LESS_THAN_OR_EQUAL, new FieldNode(fieldName), new StringNode(value));
    }

    public static @NotNull
    SearchAndNode and(SearchNode lhs) {
        // Builds an AND node from a single operand; the one-operand case is left to SearchAndNode.
        return new SearchAndNode(lhs);
    }

    public static @NotNull
    SearchAndNode and(SearchNode lhs, SearchNode rhs) {
        return new SearchAndNode(lhs, rhs);
    }

    public static @NotNull
    SearchAndNode and(@NotNull List<ISearchPredicate> args) {
        return new SearchAndNode(args);
    }

    public static @NotNull
    SearchAndNode and(ISearchPredicate lhs, ISearchPredicate rhs) {
        return new SearchAndNode(lhs, rhs);
    }

    public static @NotNull
    SearchAndNode and(@NotNull IPredicate lhs, @NotNull IPredicate rhs) {
        // The left side is converted first; a where predicate on either side throws
        // IllegalStateException before the node is built.
        return and(Predicate.search(lhs), Predicate.search(rhs));
    }

    public static @NotNull
    SearchOrNode or(SearchNode lhs, SearchNode rhs) {
        return new SearchOrNode(lhs, rhs);
    }

    public static ISearchPredicate or(@NotNull List<ISearchPredicate> args) {
        // A single predicate is returned unwrapped, which is why the return type is
        // ISearchPredicate; for example, [a] gives a, while [a, b] gives SearchOrNode(a, b), and
        // an empty list is wrapped as well.
        if (args.size() == 1) {
            return args.get(0);
        } else {
            return new SearchOrNode(args);
        }
    }

    public static @NotNull
    SearchOrNode or(ISearchPredicate lhs, ISearchPredicate rhs) {
        return new SearchOrNode(lhs, rhs);
    }

    public static @NotNull
    SearchOrNode or(@NotNull IPredicate lhs, @NotNull IPredicate rhs) {
        // Same conversion rule as the IPredicate form of and: the left side is checked first, and
        // either side being a where predicate throws.
        return or(Predicate.search(lhs), Predicate.search(rhs));
    }

    public static @NotNull
    SearchSubSearchPredicateNode subsearch(@NotNull CommandNode search) {
        // The whole CommandNode is wrapped as a subsearch predicate.
        return new SearchSubSearchPredicateNode(search);
    }

    public static @NotNull
    SearchInNode in(FieldNode field, List<TypeNode> rhs) {
        // The field and the list of candidate values are handed to SearchInNode as given.
        return new SearchInNode(field, rhs);
    }
}
