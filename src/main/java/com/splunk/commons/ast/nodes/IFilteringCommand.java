/*
 * Contract for a command that filters by a predicate and exposes its CommandNode.
 */
package com.splunk.commons.ast.nodes;

import org.jetbrains.annotations.NotNull;

public interface IFilteringCommand {
    IPredicate getPredicate();

    @NotNull CommandNode getCommand();
}
