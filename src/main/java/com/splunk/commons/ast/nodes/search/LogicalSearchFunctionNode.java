package com.splunk.commons.ast.nodes.search;

import com.splunk.commons.ast.nodes.ISearchPredicate;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.visitors.TreeRewriter;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@EqualsAndHashCode(callSuper = true)
@ToString
public abstract class LogicalSearchFunctionNode extends SearchFunctionNode {
    LogicalSearchFunctionNode(String functionName, @NotNull List<SearchNode> args) {
        super(functionName, args);
    }

    @Override
    @Nullable
    public Node rewrite(@NotNull TreeRewriter treeRewriter) {
        List<SearchNode> newArguments = treeRewriter.rewriteNodes(getArguments());

        // The rewriter returns the same list when nothing changed, so this identity check keeps
        // the node as is without rebuilding it.
        if (newArguments == getArguments()) {
            return this;
        }

        // Degenerate results collapse. With no arguments left, the node is dropped by returning
        // null. With a single argument, that argument replaces the node itself.
        switch (newArguments.size()) {
            case 0:
                return null;

            case 1:
                return newArguments.get(0);

            default:
                return update(newArguments);
        }
    }

    /**
     * Narrows the return type of SearchFunctionNode.update, so rewrite always gets a logical node
     * back.
     */
    @Override

    // Proper classes extending this abstract one will define the method.
    @NotNull
    protected abstract LogicalSearchFunctionNode update(List<SearchNode> newArguments);

    /**
     * Takes in an Iterable of ISearchPredicates and a flattenableClass class and returns the arguments of each one
     * which matches flattenableClass class, and the search node of every other one.
     *
     * @param args             Iterable of ISearchPredicate
     * @param flattenableClass a class that is a subclass of {@link LogicalSearchFunctionNode}
     * @param <T>              the flattenableClass class type
     *
     * @return a flattened list.
     */
    @NotNull
    static <T extends LogicalSearchFunctionNode> List<SearchNode> flatten(@NotNull Iterable<ISearchPredicate> args, Class<T> flattenableClass) {
        List<SearchNode> flattened = new ArrayList<>();
        for (ISearchPredicate node : args) {
            // flatten if it's instance of flattenableClass
            if (node.getClass() == flattenableClass) {
                // This tests the exact class, not instanceof, so subclasses stay nested. Only one
                // level is lifted: [AND(a,b), c] gives [a, b, c].
                flattened.addAll(((SearchFunctionNode) node).getArguments());
            } else {
                // Any other predicate contributes its search node unchanged.
                flattened.add(node.getSearchNode());
            }
        }
        return flattened;
    }
}
