/*
 * Represents a search-language NOT as a function node named "NOT". The public constructor gives it
 * a single argument: the search form of the given predicate. Visitors dispatch to it through
 * accept, and rewriters rebuild it through update.
 */
package com.splunk.commons.ast.nodes.search;

import com.splunk.commons.ast.nodes.IPredicate;
import com.splunk.commons.ast.nodes.Predicate;
import com.splunk.commons.visitors.NodeVisitor;

import java.util.Collections;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.jetbrains.annotations.NotNull;

@Data
@EqualsAndHashCode(callSuper = true)
public class SearchNotNode extends SearchFunctionNode {

    public SearchNotNode(@NotNull IPredicate predicate) {
        this(Collections.singletonList(Predicate.search(predicate).getSearchNode()));
    }

    private SearchNotNode(@NotNull List<SearchNode> arguments) {
        super("NOT", arguments);
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    @NotNull
    protected SearchFunctionNode update(List<SearchNode> newArguments) {
        // Arguments are compared by reference. An unchanged argument list returns this node, so a
        // rewriter can tell that nothing changed.
        if (newArguments != getArguments()) {
            return new SearchNotNode(newArguments);
        }
        return this;
    }
}
