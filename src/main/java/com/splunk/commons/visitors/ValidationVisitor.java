/*
 * Checks a command chain from its first command to its last and collects the results in state read
 * after the walk. External commands add a debug message, and a command that needs a streaming
 * predecessor is rejected unless the run is remote. A source-less command can set the
 * short-circuit flag, and any command can set the start-paused flag. Both flags are only ever set
 * to true, so one instance covers a single walk.
 */
package com.splunk.commons.visitors;

import com.splunk.commons.ast.nodes.CommandNode;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ValidationVisitor extends CommandRebuilder {

    private final boolean isRemote;
    @NotNull
    private final StringBuilder sb;
    private boolean shouldShortCircuit;
    private boolean startPaused;

    public ValidationVisitor(boolean isRemote) {
        this.isRemote = isRemote;
        this.sb = new StringBuilder();
        this.shouldShortCircuit = false;
    }

    @NotNull
    public String getMessageForSRI() {
        return sb.toString();
    }

    public boolean getShouldShortCircuit() {
        return shouldShortCircuit;
    }

    public boolean isStartPaused() { return startPaused; }

    @Override
    @NotNull
    public CommandNode visit(@NotNull CommandNode node) {
        List<CommandNode> currentNode = node.getSources();
        if (!node.getSources().isEmpty()) {
            for (int i = 0; i < currentNode.size(); i++) {
                // The sources are visited through this same method before the node itself, so the
                // commands furthest upstream are validated first.
                visit(currentNode.get(i));
            }
        }

        return validateNode(node);
    }

    @NotNull
    private CommandNode validateNode(@NotNull CommandNode node) {
        if (node.isCommandExternal()) {
            // Messages are appended right after any earlier message in the buffer.
            sb.append("DEBUG:").append(node.getCommandName()).append(" is an external transformer and it be run in a soft container.");
        }

        if (!isRemote) {
            if (node.requiresPrevStreaming()) {
                // Outside remote runs, this exception stops the whole validation at the first such
                // command.
                throw new UnsupportedOperationException(node.getCommandName() + " cannot be invoked after the non-streaming command");
            }
        }

        // Only a command with no sources, at the start of a chain, can request short-circuiting.
        if (node.getSources().isEmpty() && node.shouldShortCircuit()) {
            shouldShortCircuit = true;
        }

        if (node.startPaused()) {
            startPaused = true;
        }

        return node;
    }
}
