/*
 * Builds a RenameCommand from a parsed rename command. Each source and destination pair is visited
 * into a RenameNode, the full list is validated, and only then is the command created. Validation
 * rejects a repeated source name, a repeated destination name, and any name that is both a source
 * and a destination.
 */
package com.splunk.commons.ast.antlr;

import com.splunk.commons.CompatibilityLevel;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.RenameCommand;
import com.splunk.commons.ast.nodes.commands.RenameNode;
import com.splunk.spl.parser.SplunkCommandParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.antlr.v4.runtime.misc.ParseCancellationException;
import org.jetbrains.annotations.NotNull;

/**
 * This transforms parser trees into the appropriate type of Node class.
 */
public class CommandRenameVisitor extends SplParserVisitor {
    private final CommandNode source;

    public CommandRenameVisitor(CommandNode source, CompatibilityLevel compatibilityLevel) {
        super(compatibilityLevel);
        this.source = source;
    }

    @Override
    @NotNull
    public RenameCommand visitRenameParse(SplunkCommandParser.RenameParseContext ctx) {
        // Delegates by direct call instead of accept, so the result keeps the RenameCommand type.
        return visitRenameArgs(ctx.renameArgs());
    }

    @Override
    @NotNull
    public RenameCommand visitRenameArgs(SplunkCommandParser.RenameArgsContext ctx) {
        List<RenameNode> renameNodes = new ArrayList<>();
        for (SplunkCommandParser.RenameArgContext childCtx : ctx.renameArg()) {
            renameNodes.add((RenameNode) childCtx.accept(this));
        }

        validateRenames(renameNodes);
        return new RenameCommand(source, renameNodes);
    }

    @Override
    @NotNull
    public Node visitRenameArg(SplunkCommandParser.RenameArgContext ctx) {
        // Both names are the raw token text, with no further parsing.
        return new RenameNode(ctx.src.getText(), ctx.dest.getText());
    }

    private static void validateRenames(@NotNull List<RenameNode> renameNodes) {
        // Plain lists keep duplicates so the distinct counts below can expose them. For example,
        // pairs a→x and a→y give sources [a, a], whose distinct count of 1 differs from the size
        // of 2.
        Collection<String> oldFieldsList = renameNodes
                .stream()
                .map(RenameNode::getFieldName)
                .collect(Collectors.toList());
        Collection<String> newFieldsList = renameNodes
                .stream()
                .map(RenameNode::getNewFieldName)
                .collect(Collectors.toList());

        // check for duplicates
        if (oldFieldsList.stream().distinct().count() != renameNodes.size()) {
            throw new ParseCancellationException("Cannot rename one field with multiple names");
        }

        // Pairs a→x and b→x give destinations [x, x] and fail here.
        if (newFieldsList.stream().distinct().count() != renameNodes.size()) {
            throw new ParseCancellationException("Cannot merge multiple fields into one field");
        }

        // check for transitive
        oldFieldsList.retainAll(newFieldsList);

        // retainAll leaves only the sources that are also destinations. Pairs a→b and b→c leave
        // [b], and a self-rename a→a leaves [a], so both are rejected.
        if (!oldFieldsList.isEmpty()) {
            throw new ParseCancellationException("Cannot transitively rename a field");
        }
    }
}
