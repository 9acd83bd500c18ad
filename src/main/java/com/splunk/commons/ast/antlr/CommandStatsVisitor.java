/*
 * Builds a StatsCommand from a parsed stats clause. visitStatsParse visits each aliased
 * aggregation expression, then the optional BY clause, whose visitStatsBy override fills the
 * byFields list as a side effect rather than through its return value. It then binds the
 * partitions, allnum and delim options and passes everything to the StatsCommand constructor. Both
 * lists are instance state filled during the visit, so a second call on the same instance would
 * append to the lists from the first.
 */
package com.splunk.commons.ast.antlr;

import com.splunk.commons.CompatibilityLevel;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.ISelection;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.StatsCommand;
import com.splunk.commons.ast.nodes.expressions.BooleanNode;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.NumberNode;
import com.splunk.commons.ast.nodes.expressions.StringNode;
import com.splunk.commons.ast.nodes.expressions.TypeNode;
import com.splunk.commons.ast.nodes.search.IGroupBy;
import com.splunk.spl.parser.SplunkCommandParser;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.misc.ParseCancellationException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Visits parse trees to produce STATS terms in StatsCommand instances for the AST.
 *
 */
public class CommandStatsVisitor extends SplParserVisitor
{
    /**
     * Filled by visitStatsBy in the order the BY entries are written; the constructed command
     * receives this list itself.
     */
    private final List<IGroupBy> byFields = new ArrayList<>();
    private final List<ISelection> aggregates = new ArrayList<>();
    private final CommandNode source;

    public CommandStatsVisitor(final CommandNode source, final CompatibilityLevel compatibilityLevel)
    {
        super(compatibilityLevel);
        this.source = source;
    }

    @Override
    @NotNull
    public StatsCommand visitStatsParse(final SplunkCommandParser.StatsParseContext ctx)
    {
        for (final SplunkCommandParser.AliasedExpressionContext statsAggregationContext : ctx.aliasedExpression())
        {
            final Node node = statsAggregationContext.accept(this);
            if (node == null)
            {
                throw new ParseCancellationException(
                    "'stats' command has an invalid expression: " + statsAggregationContext.getText());
            }

            // The cast relies on aliased expressions visiting to ISelection nodes; a null result
            // has already been turned into an error above.
            aggregates.add((ISelection) node);
        }

        final SplunkCommandParser.StatsByContext byContext = ctx.statsBy();
        if (byContext != null)
        {
            // The returned node is only checked for null; the BY fields reach the command through
            // byFields, which visitStatsBy fills.
            final Node node = byContext.accept(this);
            if (node == null)
            {
                throw new ParseCancellationException("'stats' command has an invalid BY clause: " + byContext.getText());
            }
        }

        // Array slots follow the order in the binder lambda, [0] partitions, [1] allnum, [2]
        // delim, and the casts in the constructor call depend on that order.
        @SuppressWarnings({ "rawtypes", "unchecked" }) final Object[] options =
            bindCommandOptions("stats", ctx.commandOption(), b -> new TypeNode[] { b.bindNumberNode("partitions"),
                b.bindBooleanNode("allnum"), b.bindStringNode("delim") });

        return new StatsCommand(source, aggregates, byFields, (NumberNode) options[0], (BooleanNode) options[1],
            (StringNode) options[2], false);
    }

    @Override
    @Nullable
    public Node visitStatsBy(final SplunkCommandParser.StatsByContext ctx)
    {
        // Holds the node of the latest entry and is returned, so the caller gets null only when
        // the BY clause has no entries.
        Node node = null;
        for (final SplunkCommandParser.StatsByFieldContext byFieldContext : ctx.statsByField())
        {
            final SplunkCommandParser.FieldContext fieldContext = byFieldContext.field();
            final SplunkCommandParser.TimeSpanContext timeSpanContext = byFieldContext.timeSpan();
            if (fieldContext != null)
            {
                // A field entry must visit to a FieldNode, while a time-span entry only needs to
                // be an IGroupBy.
                node = fieldContext.accept(this);
                byFields.add((FieldNode) node);
            }
            else if (timeSpanContext != null)
            {
                node = timeSpanContext.accept(this);
                byFields.add((IGroupBy) node);
            }

            if (node == null)
            {
                throw new ParseCancellationException("'stats' command has an invalid BY field: "
                    + fieldContext.getText());
            }
        }
        return node;
    }

}
