/*
 * Gathers every index name that a predicate tree mentions in an index=<value> or index!=<value>
 * comparison, for both search-syntax nodes and where-syntax expression nodes. Boolean nodes
 * recurse into their arguments through accept(this) and merge the child sets with
 * TermSetUtils.union, so a value is reported whether it sits under AND, OR or NOT. Comparisons are
 * the only leaves that add anything, and every other node yields a fresh empty set. The visitor
 * holds no state, so one instance can be reused across trees.
 */
package com.splunk.commons.visitors;

import com.splunk.commons.ast.matchers.TermSetUtils;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.expressions.AndNode;
import com.splunk.commons.ast.nodes.expressions.ComparisonNode;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.NotNode;
import com.splunk.commons.ast.nodes.expressions.OrNode;
import com.splunk.commons.ast.nodes.expressions.StringNode;
import com.splunk.commons.ast.nodes.expressions.TypeNode;
import com.splunk.commons.ast.nodes.search.SearchAndNode;
import com.splunk.commons.ast.nodes.search.SearchComparisonNode;
import com.splunk.commons.ast.nodes.search.SearchNode;
import com.splunk.commons.ast.nodes.search.SearchNotNode;
import com.splunk.commons.ast.nodes.search.SearchOrNode;
import com.splunk.commons.ast.nodes.search.SearchQuotableNode;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * A visitor that collects the index names referenced by index=<value> and
 * index!=<value> comparisons in the AST. AND, OR and NOT nodes return the union
 * of what their arguments reference; any other expression yields an empty set.
 */
public class ReferencedIndexVisitor extends NodeVisitor<Set<String>> {

    @Override
    public @NotNull Set<String> visit(com.splunk.commons.ast.nodes.Node node) {
        // Fallback for nodes with no dedicated overload: it adds nothing and returns a new mutable
        // set rather than a shared one.
        return new HashSet<>();
    }

    @Override
    public @NotNull Set<String> visit(SearchOrNode searchOrNode) {
        Set<String> merged = new HashSet<>();
        for(int i = 0; i < searchOrNode.getArguments().size(); i++) {
            // Each argument's set is unioned into the running result, so index=a OR index=b gives
            // {a, b}; an OR with no arguments gives an empty set.
            merged = TermSetUtils.union(merged, searchOrNode.getArguments().get(i).accept(this));
        }
        return merged;
    }

    @Override
    public @NotNull Set<String> visit(SearchAndNode node) {
        Set<String> merged = new HashSet<>();
        for(int i = 0; i < node.getArguments().size(); i++) {
            // Same union as for OR, so an AND does not narrow the result: index=a index=b still
            // reports both a and b.
            merged = TermSetUtils.union(merged, node.getArguments().get(i).accept(this));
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
        if(node.getLhs().getFieldName().equalsIgnoreCase("index")) {
            // Only = and != record a value; other operators on the index field, such as <, fall to
            // the default and leave the set empty.
            switch (node.getOperator()) {
                case EQUAL:
                case NOT_EQUAL:
                    StringNode rhs = (StringNode) node.getRhs();
                    if(rhs == null) {
                        throw new IllegalStateException("Encountered index=<value> expression, but <value> was not a StringNode.");
                    }

                    // The bare value is stored for != as well, so index!=main and index=main both
                    // report main.
                    referenced.add(rhs.getValue());
                    break;
                default:
                    // noop
            }
        }

        return referenced;
    }

    @Override
    public @NotNull Set<String> visit(AndNode node) {
        Set<String> merged = new HashSet<>();
        for(int i = 0; i < node.getArguments().size(); i++) {
            merged = TermSetUtils.union(merged, node.getArguments().get(i).accept(this));
        }
        return merged;
    }

    @Override
    public @NotNull Set<String> visit(OrNode node) {
        Set<String> merged = new HashSet<>();
        for(int i = 0; i < node.getArguments().size(); i++) {
            merged = TermSetUtils.union(merged, node.getArguments().get(i).accept(this));
        }
        return merged;
    }

    @Override
    public Set<String> visit(NotNode notNode) {
        // Only the first argument is visited, and its set is returned unchanged, so names under
        // NOT count just as if they were not negated.
        return notNode.getArguments().get(0).accept(this);
    }

    @Override
    public Set<String> visit(SearchNotNode searchNotNode) {
        return searchNotNode.getArguments().get(0).accept(this);
    }

    @Override
    public @NotNull Set<String> visit(ComparisonNode node) {
        Set<String> referenced = new HashSet<>();

        // Unlike the search-syntax overload, the left side must be a FieldNode and its name must
        // match "index" in exact case; anything else reports nothing.
        if(node.getLhs() instanceof FieldNode && ((FieldNode) node.getLhs()).getFieldName().equals("index")) {
            switch (node.getOperator()) {
                case EQUAL:
                case NOT_EQUAL:
                    // A right side of any other type becomes null and raises the
                    // IllegalStateException below, for both = and !=.
                    StringNode rhs = node.getRhs() instanceof StringNode ? (StringNode) node.getRhs() : null;
                    if(rhs == null) {
                        throw new IllegalStateException("Encountered index=<value> expression, but <value> was not a StringNode.");
                    }

                    referenced.add(rhs.getValue());
                    break;
                default:
                    // noop
            }
        }

        return referenced;
    }
}
