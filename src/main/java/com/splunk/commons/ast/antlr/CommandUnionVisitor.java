/*
 * Builds a UnionCommand whose inputs are the source node, when one is present, followed by the
 * from() node of each dataset in written order.
 */
package com.splunk.commons.ast.antlr;

import com.splunk.commons.CompatibilityLevel;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.commands.UnionCommand;
import com.splunk.commons.datasets.AbstractDataset;
import com.splunk.spl.parser.SplunkCommandParser;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.antlr.v4.runtime.misc.ParseCancellationException;
import org.jetbrains.annotations.NotNull;

/**
 * Visits parse trees to construct UnionCommand instances for the AST.
 *
 */
public class CommandUnionVisitor extends SplParserVisitor
{
    private final CommandNode source;

    public CommandUnionVisitor(final CommandNode source, final CompatibilityLevel compatibilityLevel)
    {
        super(compatibilityLevel);
        this.source = source;
    }

    @Override
    @NotNull
    public UnionCommand visitUnionParse(final SplunkCommandParser.UnionParseContext ctx)
    {
        // Under LATEST, n datasets need at least n-1 commas, so three datasets with a single comma
        // cancel parsing; other compatibility levels skip this check.
        if (getCompatibilityLevel() == CompatibilityLevel.LATEST
            && ctx.COMMA().size() < ctx.dataset().size() - 1)
        {
            throw new ParseCancellationException("Expected 'union' command arguments to be comma separated.");
        }

        final List<CommandNode> arguments = new ArrayList<>();

        // A null source is left out, so the union then holds only the listed datasets.
        if (source != null)
        {
            arguments.add(source);
        }
        // Each dataset is visited through this visitor, and the cast relies on the visit returning
        // an AbstractDataset, whose from() supplies the input node.
        arguments.addAll(ctx.dataset().stream()
            .map(d -> ((AbstractDataset)d.accept(this)).from())
            .collect(Collectors.toList()));

        return new UnionCommand(arguments);
    }
}
