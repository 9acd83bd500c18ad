/*
 * Builds an IntoCommand from a parsed into command. The dataset is visited, memory and transient
 * datasets are rejected, and the thru mode parsed from the command options is attached.
 */
package com.splunk.commons.ast.antlr;

import com.splunk.commons.CompatibilityLevel;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.commands.IntoCommand;
import com.splunk.commons.datasets.AbstractDataset;
import com.splunk.commons.datasets.MemoryDataset;
import com.splunk.commons.datasets.TransientDataset;
import com.splunk.spl.parser.SplunkCommandParser;

import org.jetbrains.annotations.Nullable;

public class CommandIntoVisitor extends SplParserVisitor {
    private final CommandNode source;

    public CommandIntoVisitor(CommandNode source, CompatibilityLevel compatibilityLevel) {
        super(compatibilityLevel);
        this.source = source;
    }

    @Override
    @Nullable
    public IntoCommand visitIntoParse(SplunkCommandParser.IntoParseContext ctx) {
        AbstractDataset dataset = (AbstractDataset) ctx.dataset().accept(this);
        // Only these two subtypes are refused, and any other AbstractDataset passes. Rejection
        // uses IllegalArgumentException rather than the ParseCancellationException used by the
        // other command visitors.
        if (dataset instanceof MemoryDataset || dataset instanceof TransientDataset) {
            throw new IllegalArgumentException("Dataset must be a reference or function: " + dataset);
        }
        // The command name is passed to parseThruMode along with the option list.
        return new IntoCommand(source, dataset, parseThruMode("into", ctx.commandOption()));
    }
}
