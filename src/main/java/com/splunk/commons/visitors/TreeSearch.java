/*
 * Finds nodes in AST trees that match a predicate. It does this by running small visitors through
 * TreeTraverser. The visitor used by findFirst returns true on a match, which makes the traverser
 * stop. The visitors used by findAll always return false, so every node is seen and matches are
 * collected in visiting order. The static findAllOfType helpers combine a class check with a typed
 * predicate and cast the results.
 */
package com.splunk.commons.visitors;

import com.splunk.commons.ast.nodes.IExpression;
import com.splunk.commons.ast.nodes.Node;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class TreeSearch {
    /**
     * Tested once for each node visited; it is shared by every search run on this instance.
     */
    private final Predicate<? super Node> predicate;

    public static <T extends Node> List<T> findAllOfType(Node tree, Class<T> type) {
        // With no predicate given, every node of the requested type matches.
        return findAllOfType(tree, type, n -> true);
    }

    public static <T extends Node> List<T> findAllOfType(Node tree, Class<T> type, Predicate<T> predicate) {
        // A single tree is wrapped in a one-element list so that all overloads end in the same
        // search.
        return findAllOfType(Collections.singletonList(tree), type, predicate);
    }

    public static <T extends Node, S extends Node> List<T> findAllOfType(Iterable<S> nodes, Class<T> type) {
        return findAllOfType(nodes, type, n -> true);
    }

    public static <T extends Node, S extends Node> List<T> findAllOfType(Iterable<S> nodes, Class<T> type, Predicate<T> predicate) {
        // The type check runs first, so the cast inside the predicate call only ever sees
        // instances of the requested type.
        return new TreeSearch(n -> type.isInstance(n) && predicate.test((T)n))
                .findAll(nodes)
                .stream()
                .map(type::cast).collect(Collectors.toList());
    }

    public TreeSearch(Predicate<? super Node> predicate) {
        this.predicate = predicate;
    }

    public Node findFirst(@NotNull Node tree) {
        // The match is kept in a field, because the visitor's Boolean return value is used to stop
        // the traversal.
        final class FindFirstVisitor extends NodeVisitor<Boolean> {
            Node result;

            @Override
            public @NotNull Boolean visit(Node node) {
                if (predicate.test(node)) {
                    result = node;
                    // Returning true makes the TreeTraverser skip this node's children and every
                    // node after it.
                    return true;
                }

                return false;
            }
        }

        FindFirstVisitor visitor = new FindFirstVisitor();
        tree.accept(new TreeTraverser(visitor));
        // Stays null when no node matched.
        return visitor.result;
    }

    public <T extends Node> List<Node> findAll(@NotNull Iterable<T> nodes) {
        final class FindAllVisitor extends NodeVisitor<Boolean> {
            final List<Node> results = new ArrayList<>();

            @Override
            public @NotNull Boolean visit(Node node) {
                if (predicate.test(node)) {
                    results.add(node);
                }

                // Returning false lets the traversal continue into children and siblings, so all
                // matches are found.
                return false;
            }
        }

        FindAllVisitor visitor = new FindAllVisitor();
        for (Node node : nodes) {
            // Each tree gets a new traverser, but all of them share one visitor, so the results of
            // all trees end up in a single list in input order.
            node.accept(new TreeTraverser(visitor));
        }

        return visitor.results;
    }

    /**
     * Does the same as the Iterable overload, but for a single tree.
     */
    public List<Node> findAll(@NotNull Node tree) {
        final class FindAllVisitor extends NodeVisitor<Boolean> {
            final List<Node> results = new ArrayList<>();

            @Override
            public @NotNull Boolean visit(Node node) {
                if (predicate.test(node)) {
                    results.add(node);
                }

                return false;
            }
        }

        FindAllVisitor visitor = new FindAllVisitor();
        tree.accept(new TreeTraverser(visitor));
        return visitor.results;
    }

    public boolean any(@NotNull Node tree) {
        // A match is a visited node and so is never null, which means null here can only mean
        // nothing matched.
        return findFirst(tree) != null;
    }

    public <T extends IExpression> boolean any(@NotNull Iterable<T> expressions) {
        for (IExpression expression : expressions) {
            // Searches the type node of each expression and stops at the first match; an empty
            // iterable gives false.
            if (any(expression.getTypeNode()))  {
                return true;
            }
        }

        return false;
    }
}
