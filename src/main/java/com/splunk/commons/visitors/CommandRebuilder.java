/*
 * Rebuilds a command pipeline bottom-up: each command's sources are visited first and the results
 * are reattached, while any non-command node throws. Subclasses override the visits for particular
 * commands to change them during the rebuild.
 */
package com.splunk.commons.visitors;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.Node;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A base class for convenient rebuilding a command during an AST traversal.
 */
public abstract class CommandRebuilder extends NodeVisitor<CommandNode> {
    @Override
    @NotNull
    public CommandNode visit(Node node) {
        throw new IllegalStateException("Can only construct Commands from Commands.");
    }

    @Override
    @Nullable
    public CommandNode visit(CommandNode node) {
        List<CommandNode> visitedSources = new ArrayList<>();
        for (CommandNode source : node.getSources()) {
            visitedSources.add(source.accept(this));
        }

        // A command with no sources is returned as is; exactly one source goes through setSource,
        // and two or more go through setSources.
        if (visitedSources.isEmpty()) {
            return node;
        } else if (visitedSources.size() == 1) {
            return node.setSource(visitedSources.get(0));
        } else {
            return node.setSources(visitedSources);
        }
    }
}
