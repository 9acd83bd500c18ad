/*
 * Builds a TimewrapCommand from the clause's time-amount token and an optional align option that
 * defaults to TimewrapCommand.DEFAULT_ALIGN. The series is always TimewrapCommand.DEFAULT_SERIES,
 * and the final constructor argument is always null.
 */
package com.splunk.commons.ast.antlr;

import com.splunk.commons.CompatibilityLevel;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.commands.TimewrapAlign;
import com.splunk.commons.ast.nodes.commands.TimewrapCommand;
import com.splunk.commons.ast.nodes.expressions.TimeSpanNode;
import com.splunk.spl.parser.SplunkCommandParser;

import org.jetbrains.annotations.NotNull;

/**
 * Visits parse trees to construct TimewrapCommand instances.
 *
 */
public class CommandTimewrapVisitor extends SplParserVisitor
{
    private final CommandNode source;

    public CommandTimewrapVisitor(final CommandNode source, final CompatibilityLevel compatibilityLevel)
    {
        super(compatibilityLevel);
        this.source = source;
    }

    @Override
    @NotNull
    public TimewrapCommand visitTimewrapParse(final SplunkCommandParser.TimewrapParseContext ctx)
    {
        @SuppressWarnings({ "rawtypes", "unchecked" }) final Object[] options =
            bindCommandOptions("timewrap", ctx.commandOption(), o -> new Object[] { o.bindEnum("align",
                TimewrapAlign.class, TimewrapCommand.DEFAULT_ALIGN) });

        // The raw text of the TIME_AMOUNT token goes to TimeSpanNode unchanged, and slot [0] holds
        // the bound align value or the default.
        return new TimewrapCommand(source, new TimeSpanNode(ctx.TIME_AMOUNT().getText()), (TimewrapAlign) options[0],
            TimewrapCommand.DEFAULT_SERIES, null);
    }
}
