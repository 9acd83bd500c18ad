/*
 * Checks a search predicate tree and returns OK or FAILED. Any node kind without its own override
 * below falls to the catch-all and fails. A search function node passes only when every argument
 * passes, through the shared helper in AssertingVisitor. Comparison and IN nodes pass without
 * their contents being inspected.
 */
package com.splunk.commons.visitors;

import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.search.SearchComparisonNode;
import com.splunk.commons.ast.nodes.search.SearchFunctionNode;
import com.splunk.commons.ast.nodes.search.SearchInNode;

import org.jetbrains.annotations.NotNull;

/**
 * A visitor for searches that allows only comparison statements, and groups of comparisons.
 */
public class AllowOnlySearchComparisonsAndGroups extends AssertingVisitor {
    @Override
    @NotNull
    public AssertionStatus visit(Node node) {
        return AssertionStatus.FAILED;
    }

    @Override
    @NotNull
    public AssertionStatus visit(SearchFunctionNode searchFunctionNode) {
        return AssertingVisitor.visit(this, searchFunctionNode);
    }

    @Override
    @NotNull
    public AssertionStatus visit(SearchComparisonNode node) {
        return AssertionStatus.OK;
    }

    @Override
    public AssertionStatus visit(SearchInNode searchInNode) {
        return AssertionStatus.OK;
    }
}
