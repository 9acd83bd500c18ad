/*
 * Walks a command chain from its source end and writes one line per command into a text log, each
 * line prefixed by the current mode tag. Each visit first visits its source and appends its own
 * line only if that visit returned true. Lines therefore come out in pipeline order, and any
 * command that reaches the catch-all stops every later line. Read the log with results() after
 * accept.
 */
package com.splunk.commons.visitors;

import com.splunk.commons.ast.nodes.CommandSourceKind;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.EvalCommand;
import com.splunk.commons.ast.nodes.commands.SearchCommand;
import com.splunk.commons.ast.nodes.commands.StatsCommand;
import com.splunk.commons.ast.nodes.commands.UnknownCommand;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class CommandExecutor extends NodeVisitor<Boolean> {
    @NotNull
    private String mode = "DFS:    "; //other possible value: "REMOTE: "
    private final StringBuilder builder = new StringBuilder();
    private final SplV1Formatter formatter = new SplV1Formatter();

    @Override
    @NotNull
    public Boolean visit(Node node) {
        return false;
    }

    @Override
    public Boolean visit(StatsCommand node) {
        String spl = node.accept(formatter);
        // With an rdin source, only the text from the last | stats onward is logged, and it comes
        // after the source's lines.
        if (Objects.equals(node.getSource().getCommandName(), "rdin")) {
            node.getSource().accept(this);
            builder.append(mode).append(spl.substring(spl.lastIndexOf("| stats"))).append('\n');
            return true;
        }
        //prestats unknown command, rewrite stats, append rdin to complete rewrite
        String prestatsArgs = spl.substring(spl.lastIndexOf("| stats")).replace("| stats", "");
        UnknownCommand prestats = new UnknownCommand(node.getSource(), "prestats", prestatsArgs, CommandType.SP_STREAMREPORT, node.getFieldProperties());
        String remoteSpl = prestats.accept(formatter);
        UnknownCommand rdin = new UnknownCommand("rdin", " [" + remoteSpl + ']', CommandType.SP_STREAM, node.getFieldProperties());
        // The stats node now has rdin as its source, so this second visit takes the first branch.
        return node.setSource(rdin).accept(this);
    }

    @Override
    @NotNull
    public Boolean visit(UnknownCommand unknownCommand) {
        if (Objects.equals(unknownCommand.getCommandName(), "rdout")) {
            // Set before the source is visited, so lines from upstream of rdout and rdout's own
            // line carry the remote tag; the tag is reset only after a successful append.
            mode = "REMOTE: ";
        }
        if (unknownCommand.getCommandSourceKind() != CommandSourceKind.SINGLE || unknownCommand.getSource().accept(this)) {
            builder.append(mode).append("| ").append(unknownCommand.getCommandName()).append(unknownCommand.getArguments()).append('\n');
            if (Objects.equals(unknownCommand.getCommandName(), "rdout")) {
                mode = "DFS:    ";
            }
            return true;
        }
        return false;
    }

    @Override
    @NotNull
    public Boolean visit(EvalCommand node) {
        if (node.getSource().accept(this)) {
            builder.append(mode).append("| eval ").append('\n');
            return true;
        }
        return false;
    }

    @Override
    @NotNull
    public Boolean visit(SearchCommand node) {
        if (node.getCommandSourceKind() == CommandSourceKind.SINGLE && !node.getSource().accept(this)) {
            return false;
        }
        builder.append(mode).append("| search ").append(node.getPredicate().getNode().accept(formatter)).append('\n');
        return true;
    }

    @NotNull
    public String results() {
        return builder.toString();
    }
}
