/*
 * Lists command names from the generating command up to the visited one. Recursion follows each
 * command's first source only, and a name is appended after its recursive call returns, so a chain
 * A feeding B feeding C yields [A, B, C].
 */
package com.splunk.commons.visitors;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.Node;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class EvalCommandsVisitor extends NodeVisitor<List<String>> {
    @NotNull
    @Override
    public List<String> visit(Node node) {
        throw new IllegalStateException("EvalCommandsVisitor can only visit CommandNodes");
    }

    @Override
    public List<String> visit(CommandNode commandNode) {
        List<String> commands;
        if (commandNode.isGenerating()) {
            commands = new ArrayList<>();
        } else {
            commands = commandNode.getSources().get(0).accept(this);
        }
        commands.add(commandNode.getCommandName());
        return commands;
    }
}
