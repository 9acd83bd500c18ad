/*
 * Root type of the search tree. Each search node is both a TypeNode and an ISearchPredicate. It
 * returns itself as its search node, and it delegates and/or combination to the Search helpers.
 */
package com.splunk.commons.ast.nodes.search;

import com.splunk.commons.ast.nodes.IPredicate;
import com.splunk.commons.ast.nodes.ISearchPredicate;
import com.splunk.commons.ast.nodes.Search;
import com.splunk.commons.ast.nodes.expressions.TypeNode;
import com.splunk.commons.visitors.NodeVisitor;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

@EqualsAndHashCode(callSuper = true)
@ToString
public abstract class SearchNode extends TypeNode implements ISearchPredicate {
    protected SearchNode(String type) {
        super(type);
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    @NotNull
    public SearchNode getSearchNode() {
        return this;
    }

    @Override
    public IPredicate and(IPredicate predicate) {
        // SearchAndNode overrides this for the case of an empty AND combined with an OR.
        return Search.and(this, predicate);
    }

    @Override
    @NotNull
    public SearchOrNode or(IPredicate predicate) {
        return Search.or(this, predicate);
    }
}
