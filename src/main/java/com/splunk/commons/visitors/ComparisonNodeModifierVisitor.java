/*
 * Rebuilds search and where predicate trees, offering each equality or inequality comparison to a
 * pair of hooks: shouldModify decides whether it changes, and modify returns its replacement, or
 * null to remove it. In this class shouldModify always answers false and modify returns its input,
 * so every comparison comes back as it was unless these are overridden. And and Or nodes are
 * rebuilt from the children that did not come back null. A Not node disappears when its child
 * does. An Or left with exactly one child is rebuilt as an And.
 */
package com.splunk.commons.visitors;

import com.splunk.commons.ast.nodes.IPredicate;
import com.splunk.commons.ast.nodes.ISearchPredicate;
import com.splunk.commons.ast.nodes.IWherePredicate;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.expressions.AndNode;
import com.splunk.commons.ast.nodes.expressions.ComparisonNode;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.NotNode;
import com.splunk.commons.ast.nodes.expressions.OrNode;
import com.splunk.commons.ast.nodes.expressions.TypeNode;
import com.splunk.commons.ast.nodes.search.SearchAndNode;
import com.splunk.commons.ast.nodes.search.SearchComparisonNode;
import com.splunk.commons.ast.nodes.search.SearchNotNode;
import com.splunk.commons.ast.nodes.search.SearchOrNode;
import com.splunk.commons.ast.nodes.search.SearchQuotableNode;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComparisonNodeModifierVisitor extends NodeVisitor<Node> {
    /**
     * Called only for EQUAL and NOT_EQUAL comparisons. Answering false here means modify is never
     * reached.
     */
    protected boolean shouldModify(FieldNode lhs, TypeNode rhs) {
        return false;
    }

    /**
     * A null result drops the comparison from its enclosing And or Or node, and drops any Not
     * wrapped around it.
     */
    @Nullable
    Node modify(SearchComparisonNode node) {
        return node;
    }

    @Nullable
    Node modify(ComparisonNode node) {
        return node;
    }

    /**
     * Fallback for node kinds with no more specific visit: the node is returned as is and its
     * children are not walked.
     */
    @Override
    public Node visit(Node node) {
        return node;
    }

    @NotNull
    @Override
    public Node visit(SearchOrNode searchOrNode) {
        // Children are visited in order and null results are skipped, so the rebuilt node can have
        // fewer arguments than the original, or none.
        List<ISearchPredicate> argsList = new ArrayList<>();
        for (int i = 0; i < searchOrNode.getArguments().size(); i++) {
            ISearchPredicate predicate = (ISearchPredicate) searchOrNode.getArguments().get(i).accept(this);
            if (predicate != null) {
                argsList.add(predicate);
            }
        }
        // For example, OR(a, b) where b is dropped becomes AND(a). If every child is dropped, an
        // empty SearchOrNode is returned.
        if (argsList.size() == 1) {
            return new SearchAndNode(argsList);
        } else {
            return new SearchOrNode(argsList);
        }
    }

    @NotNull
    @Override
    public Node visit(SearchAndNode node) {
        List<ISearchPredicate> argsList = new ArrayList<>();
        for (int i = 0; i < node.getArguments().size(); i++) {
            ISearchPredicate predicate = (ISearchPredicate) node.getArguments().get(i).accept(this);
            if (predicate != null) {
                argsList.add(predicate);
            }
        }

        // A new node is built even when no child changed.
        return new SearchAndNode(argsList);
    }

    @Override
    public Node visit(SearchQuotableNode searchQuotableNode) {
        return searchQuotableNode;
    }

    @Override
    @Nullable
    public Node visit(SearchComparisonNode node) {
        // Only EQUAL and NOT_EQUAL reach the hooks; every other operator returns the node
        // unchanged. The left side goes to shouldModify without the FieldNode check used for
        // ComparisonNode.
        switch (node.getOperator()) {
            case EQUAL:
            case NOT_EQUAL:
                if (shouldModify(node.getLhs(), node.getRhs())) {
                    return modify(node);
                }
                return node;
            default:
                break;
        }
        return node;
    }

    @NotNull
    @Override
    public Node visit(AndNode node) {
        List<IWherePredicate> newArguments = new ArrayList<>();
        for (TypeNode wherePredicate : node.getArguments()) {
            IWherePredicate predicate = (IWherePredicate) wherePredicate.accept(this);
            if (predicate != null) {
                newArguments.add(predicate);
            }
        }
        return new AndNode(newArguments);
    }

    @NotNull
    @Override
    public Node visit(OrNode node) {
        List<IWherePredicate> newArguments = new ArrayList<>();
        for (TypeNode wherePredicate : node.getArguments()) {
            IWherePredicate predicate = (IWherePredicate) wherePredicate.accept(this);
            if (predicate != null) {
                newArguments.add(predicate);
            }
        }
        // A single remaining argument is wrapped in an AndNode instead of an OrNode.
        if (newArguments.size() == 1) {
            return new AndNode(newArguments);
        } else {
            return new OrNode(newArguments);
        }
    }

    @Nullable
    @Override
    public Node visit(NotNode notNode) {
        // Only the first argument is visited. A null result removes the whole Not, and the
        // enclosing And or Or then skips it.
        IPredicate predicate = (IPredicate) notNode.getArguments().get(0).accept(this);
        if (predicate == null) {
            return null;
        }
        return new NotNode(predicate);
    }

    @Nullable
    @Override
    public Node visit(SearchNotNode searchNotNode) {
        IPredicate predicate = (IPredicate) searchNotNode.getArguments().get(0).accept(this);
        if (predicate == null) {
            return null;
        }
        return new SearchNotNode(predicate);
    }

    @Override
    @Nullable
    public Node visit(ComparisonNode node) {
        switch (node.getOperator()) {
            case EQUAL:
            case NOT_EQUAL:
                // A comparison whose left side is not a FieldNode is never offered to
                // shouldModify.
                if (node.getLhs() instanceof FieldNode) {
                    if (shouldModify((FieldNode) node.getLhs(), node.getRhs())) {
                        return modify(node);
                    }
                }
                break;
            default:
                break;
        }
        return node;
    }
}
