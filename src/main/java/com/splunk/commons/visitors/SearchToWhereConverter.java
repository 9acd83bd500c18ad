/*
 * Translates a search-syntax predicate tree into the matching where-syntax tree, node by node.
 * AND, OR and NOT become AndNode, OrNode and NotNode over their converted children, comparisons
 * become ComparisonNode, and search functions become BooleanFunctionNode. The walk recurses
 * through accept(this) and builds new nodes without changing the input tree. A node kind without
 * an overload converts to null.
 */
package com.splunk.commons.visitors;

import com.splunk.commons.ast.nodes.ISearchPredicate;
import com.splunk.commons.ast.nodes.IWherePredicate;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.expressions.AndNode;
import com.splunk.commons.ast.nodes.expressions.BooleanFunctionNode;
import com.splunk.commons.ast.nodes.expressions.ComparisonNode;
import com.splunk.commons.ast.nodes.expressions.NotNode;
import com.splunk.commons.ast.nodes.expressions.OrNode;
import com.splunk.commons.ast.nodes.expressions.TypeNode;
import com.splunk.commons.ast.nodes.search.SearchAndNode;
import com.splunk.commons.ast.nodes.search.SearchComparisonNode;
import com.splunk.commons.ast.nodes.search.SearchFunctionNode;
import com.splunk.commons.ast.nodes.search.SearchNode;
import com.splunk.commons.ast.nodes.search.SearchNotNode;
import com.splunk.commons.ast.nodes.search.SearchOrNode;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This visitor traverses a search tree to convert it to a where tree.
 */
public class SearchToWhereConverter extends NodeVisitor<IWherePredicate> {

    @Override
    public @Nullable IWherePredicate visit(Node noop) {
        // Unsupported node kinds convert to null, and the AND and OR overloads add such a result
        // to their argument lists as it is.
        return null;
    }

    @Override
    public @NotNull IWherePredicate visit(SearchAndNode node) {
        List<IWherePredicate> newArguments = new ArrayList<>();
        for (TypeNode searchPredicate: node.getArguments()) {
            newArguments.add(searchPredicate.accept(this));
        }
        return new AndNode(newArguments);
    }

    @Override
    public @NotNull IWherePredicate visit(SearchNotNode searchNotNode) {
        // A NOT must wrap exactly one predicate; zero or several arguments are rejected before any
        // child is converted.
        if (searchNotNode.getArguments().size() != 1) {
            throw new IllegalArgumentException("Malformed NOT search predicate");
        }

        IWherePredicate predicate = searchNotNode.getArguments().get(0).accept(this);
        return new NotNode(predicate);
    }

    @Override
    public @NotNull IWherePredicate visit(SearchOrNode searchOrNode) {
        List<IWherePredicate> newArguments = new ArrayList<>();
        for (TypeNode searchPredicate: searchOrNode.getArguments()) {
            newArguments.add(searchPredicate.accept(this));
        }
        return new OrNode(newArguments);
    }

    @Override
    public @NotNull IWherePredicate visit(SearchComparisonNode node) {
        if (node.getRhs() instanceof ISearchPredicate) {
            // When the right side is itself a search predicate, its search node is converted too
            // and must yield a TypeNode; the left side is reused as it is.
            return new ComparisonNode(node.getOperator(), node.getLhs(), (TypeNode) ((ISearchPredicate) node.getRhs()).getSearchNode().accept(this));
        }
        // Plain values keep the same left and right nodes, so only the kind of the comparison node
        // changes.
        return new ComparisonNode(node.getOperator(), node.getLhs(), node.getRhs());
    }

    @Override
    public @NotNull IWherePredicate visit(SearchFunctionNode searchFunctionNode) {
        // Each argument is converted and unwrapped with getTypeNode, so the function receives type
        // nodes.
        return new BooleanFunctionNode(
                searchFunctionNode.getFunction(),
                searchFunctionNode.getArguments().stream()
                        .map(n -> n.accept(this).getTypeNode())
                        .collect(Collectors.toList())
        );
    }
}
