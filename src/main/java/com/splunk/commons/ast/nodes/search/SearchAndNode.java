/*
 * Builds a logical AND over search nodes. Both public constructors run their predicates through
 * the inherited flatten before reaching the private list constructor, so nesting AND(AND(a, b), c)
 * yields arguments a, b and c. Rewriting uses the inherited logical rule, which drops an empty
 * result and collapses a single argument.
 */
package com.splunk.commons.ast.nodes.search;

import com.splunk.commons.ast.nodes.IPredicate;
import com.splunk.commons.ast.nodes.ISearchPredicate;
import com.splunk.commons.visitors.NodeVisitor;

import java.util.Arrays;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

@EqualsAndHashCode(callSuper = true)
@ToString
public class SearchAndNode extends LogicalSearchFunctionNode {
    public SearchAndNode(ISearchPredicate... args) {
        this(Arrays.asList(args));
    }

    /**
     * Only predicates whose exact class is SearchAndNode are unpacked; every other predicate
     * contributes its getSearchNode().
     */
    public SearchAndNode(@NotNull Iterable<ISearchPredicate> args) {
        this(flatten(args, SearchAndNode.class));
    }

    /**
     * Private so that lists which are already flattened, as passed by update, skip flattening.
     */
    private SearchAndNode(@NotNull List<SearchNode> args) {
        super("AND", args);
    }

    @Override
    public IPredicate and(IPredicate predicate) {
        // An AND with no arguments adds nothing, so joining it with an OR yields the OR unchanged.
        if (this.getArguments().isEmpty() && predicate instanceof SearchOrNode) {
            return predicate;
        }
        return super.and(predicate);
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    @NotNull
    protected SearchAndNode update(List<SearchNode> newArguments) {
        return newArguments == getArguments() ? this : new SearchAndNode(newArguments);
    }
}
