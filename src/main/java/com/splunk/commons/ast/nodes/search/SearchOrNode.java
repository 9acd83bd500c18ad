/*
 * Builds a search-language OR node from predicates given either as varargs or as an iterable. The
 * iterable passes through flatten with SearchOrNode.class before it reaches the "OR" logical
 * function node. update rebuilds the node only when a rewriter supplies a different argument list.
 */
package com.splunk.commons.ast.nodes.search;

import com.splunk.commons.ast.nodes.ISearchPredicate;
import com.splunk.commons.visitors.NodeVisitor;

import java.util.Arrays;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.jetbrains.annotations.NotNull;

@Data
@EqualsAndHashCode(callSuper = true)
public class SearchOrNode extends LogicalSearchFunctionNode {

    public SearchOrNode(ISearchPredicate... args) {
        this(Arrays.asList(args));
    }

    public SearchOrNode(@NotNull Iterable<ISearchPredicate> args) {
        this(flatten(args, SearchOrNode.class));
    }

    private SearchOrNode(@NotNull List<SearchNode> args) {
        super("OR", args);
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    @NotNull
    protected SearchOrNode update(List<SearchNode> newArguments) {
        // Reuse depends on reference identity, so an equal but distinct list still yields a new
        // node.
        return (newArguments == this.getArguments()) ? this : new SearchOrNode(newArguments);
    }
}
