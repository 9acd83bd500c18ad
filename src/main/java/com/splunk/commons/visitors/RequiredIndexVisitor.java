/*
 * Derives which indexes a search predicate requires and returns their names, with negated ones
 * prefixed by '-'. OR nodes union their arguments' sets, AND nodes fold them with
 * TermSetUtils.intersect, and comparisons on the index field are the only leaves that add a name;
 * every other node gives an empty set. RequiredDatasetVisitor uses the result to decide which
 * index or metric datasets a generating command reads.
 */
package com.splunk.commons.visitors;

import com.splunk.commons.ast.matchers.TermSetUtils;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.expressions.Operator;
import com.splunk.commons.ast.nodes.expressions.StringNode;
import com.splunk.commons.ast.nodes.search.SearchAndNode;
import com.splunk.commons.ast.nodes.search.SearchComparisonNode;
import com.splunk.commons.ast.nodes.search.SearchNode;
import com.splunk.commons.ast.nodes.search.SearchOrNode;
import com.splunk.commons.ast.nodes.search.SearchQuotableNode;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class RequiredIndexVisitor extends NodeVisitor<Set<String>> {

    @Override
    public @NotNull Set<String> visit(com.splunk.commons.ast.nodes.Node node) {
        return new HashSet<>();
    }

    @Override
    public @NotNull Set<String> visit(SearchOrNode searchOrNode) {
        Set<String> merged = new HashSet<>();
        for (int i = 0; i < searchOrNode.getArguments().size(); i++) {
            // Any branch of an OR may match, so every index named in any branch is kept: index=a
            // OR index=b gives {a, b}.
            merged = TermSetUtils.union(merged, searchOrNode.getArguments().get(i).accept(this));
        }
        return merged;
    }

    @Override
    public @NotNull Set<String> visit(SearchAndNode node) {
        Set<String> merged = new HashSet<>();
        for (int i = 0; i < node.getArguments().size(); i++) {
            // Arguments are folded pairwise with TermSetUtils.intersect, beginning with an empty
            // set as the left operand.
            merged = TermSetUtils.intersect(merged, node.getArguments().get(i).accept(this));
        }
        return merged;
    }

    @Override
    public @NotNull Set<String> visit(SearchQuotableNode searchQuotableNode) {
        return new HashSet<>();
    }

    @Override
    public @NotNull Set<String> visit(SearchComparisonNode node) {
        Set<String> referenced = new HashSet<>();

        // Gotta be an index=<value> comparison
        if (node.getLhs().getFieldName().equalsIgnoreCase("index")) {
            // Any operator on the index field reaches this point, and the value must be a
            // StringNode or the walk stops with an exception.
            if (!(node.getRhs() instanceof StringNode)) {
                throw new IllegalStateException("Encountered index=<value> expression, but <value> was not a StringNode.");
            }
            StringNode rhs = (StringNode) node.getRhs();

            // negated indexes are recorded as -<value>
            if (node.getOperator() == Operator.NOT_EQUAL) {
                // Example: index!=main is stored as "-main" so exclusions stay distinct from
                // inclusions; every operator other than != stores the plain value.
                referenced.add('-' +rhs.getValue());
            } else {
                referenced.add(rhs.getValue());
            }
        }

        return referenced;
    }
}
