/*
 * Builds a ThruCommand from a thru clause by visiting its dataset and reading its mode from the
 * command options through parseThruMode.
 */
package com.splunk.commons.ast.antlr;

import com.splunk.commons.CompatibilityLevel;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.commands.ThruCommand;
import com.splunk.commons.datasets.AbstractDataset;
import com.splunk.commons.datasets.MemoryDataset;
import com.splunk.commons.datasets.TransientDataset;
import com.splunk.spl.parser.SplunkCommandParser;

import org.jetbrains.annotations.Nullable;

/**
 * Visits parse trees to produce a THRU term in ThruCommand instances for the AST.
 *
 */
public class CommandThruVisitor extends SplParserVisitor
{

    private final CommandNode source;

    public CommandThruVisitor(final CommandNode source, final CompatibilityLevel compatibilityLevel)
    {
        super(compatibilityLevel);
        this.source = source;
    }

    @Override
    @Nullable
    public ThruCommand visitThruParse(final SplunkCommandParser.ThruParseContext ctx)
    {
        // The cast relies on the dataset rule visiting to an AbstractDataset.
        final AbstractDataset dataset = (AbstractDataset) ctx.dataset().accept(this);

        // In-memory and transient datasets are refused with IllegalArgumentException instead of
        // the ParseCancellationException the other visitors throw.
        if (dataset instanceof MemoryDataset || dataset instanceof TransientDataset)
        {
            throw new IllegalArgumentException("Dataset must be a reference or function: " + dataset);
        }
        return new ThruCommand(source, dataset, parseThruMode("thru", ctx.commandOption()));
    }

}
