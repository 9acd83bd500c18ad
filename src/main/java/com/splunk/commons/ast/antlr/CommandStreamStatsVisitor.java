/*
 * Builds a streamstats command by collecting aggregations, BY fields and optional reset
 * conditions, then leaving construction to source.streamStats. As in the stats visitor,
 * visitStreamstatsParse relies on visitStatsBy to fill the byFields list, but this override
 * rejects time-span entries. Reset-before and reset-after expressions both pass through
 * handleResetBoolExpression, which rejects navigation nodes and typed nodes that are not boolean.
 * Error messages quote the exact slice of input text through formatParserRuleContextText,
 * whitespace included.
 */
package com.splunk.commons.ast.antlr;

import com.splunk.commons.CompatibilityLevel;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.ISelection;
import com.splunk.commons.ast.nodes.IWherePredicate;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.StreamStatsCommand;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.NavigationNode;
import com.splunk.commons.ast.nodes.expressions.TypeNode;
import com.splunk.commons.ast.nodes.search.IGroupBy;
import com.splunk.spl.parser.SplunkCommandParser;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.misc.Interval;
import org.antlr.v4.runtime.misc.ParseCancellationException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Visits parse trees to produce STREAMSTATS terms in AST nodes.
 *
 * The command is built from the source node via {@link CommandNode#streamStats}.
 *
 */
public class CommandStreamStatsVisitor extends SplParserVisitor
{
    private static final String ID = "STREAMSTATS";

    /**
     * Instance state filled during the visit, so one visitor instance serves one command; byFields
     * is filled by visitStatsBy.
     */
    private final List<IGroupBy> byFields = new ArrayList<>();
    private final List<ISelection> aggregates = new ArrayList<>();
    private final CommandNode source;

    public CommandStreamStatsVisitor(final CommandNode source, final CompatibilityLevel compatibilityLevel)
    {
        super(compatibilityLevel);
        this.source = source;
    }

    @Override
    @Nullable
    public StreamStatsCommand visitStreamstatsParse(final SplunkCommandParser.StreamstatsParseContext ctx)
    {
        for (final SplunkCommandParser.AliasedExpressionContext exprContext : ctx.aliasedExpression())
        {
            // The cast comes before the null check, which is allowed because casting null
            // succeeds; the null then triggers the error.
            final ISelection node = (ISelection) exprContext.accept(this);
            if (node == null)
            {
                throw new ParseCancellationException("STREAMSTATS has an invalid expression: "
                    + formatParserRuleContextText(exprContext));
            }

            aggregates.add(node);
        }

        final SplunkCommandParser.StatsByContext byContext = ctx.statsBy();
        if (byContext != null)
        {
            // Only the null check uses the result; the fields themselves arrive through byFields.
            final Node node = byContext.accept(this);
            if (node == null)
            {
                throw new ParseCancellationException("STREAMSTATS has an invalid BY clause: "
                    + formatParserRuleContextText(byContext));
            }
        }

        // Stays null when the clause is absent and is passed to streamStats as null; the cast
        // relies on the reset visit returning an IWherePredicate.
        IWherePredicate resetBefore = null;
        if (ctx.resetBefore() != null)
        {
            resetBefore = (IWherePredicate) ctx.resetBefore().accept(this);
        }

        IWherePredicate resetAfter = null;
        if (ctx.resetAfter() != null)
        {
            resetAfter = (IWherePredicate) ctx.resetAfter().accept(this);
        }

        // The ONCHANGE flag is true only when that token is present in the clause.
        return source.streamStats(aggregates, byFields, ctx.ONCHANGE() != null, resetBefore, resetAfter);
    }

    @Override
    @Nullable
    public Node visitStatsBy(final SplunkCommandParser.StatsByContext ctx)
    {
        FieldNode node = null;
        for (final SplunkCommandParser.StatsByFieldContext byFieldContext : ctx.statsByField())
        {
            final SplunkCommandParser.TimeSpanContext timeSpanCtx = byFieldContext.timeSpan();
            // Spans are rejected before the field is looked at, so any entry containing a span
            // fails regardless of its other parts.
            if (timeSpanCtx != null)
            {
                throw new ParseCancellationException("STREAMSTATS does not support spans in BY: "
                    + formatParserRuleContextText(timeSpanCtx));
            }

            final SplunkCommandParser.FieldContext fieldContext = byFieldContext.field();
            if (fieldContext != null)
            {
                // Reassigned for each entry, so the value returned is the last BY field visited.
                node = (FieldNode) fieldContext.accept(this);
                byFields.add(node);
            }

            if (node == null)
            {
                throw new ParseCancellationException("STREAMSTATS has an invalid BY field: "
                    + formatParserRuleContextText(fieldContext));
            }
        }
        return node;
    }

    @Override
    public Node visitResetBefore(final SplunkCommandParser.ResetBeforeContext ctx)
    {
        return handleResetBoolExpression(ctx.expression());
    }

    @Override
    public Node visitResetAfter(final SplunkCommandParser.ResetAfterContext ctx)
    {
        return handleResetBoolExpression(ctx.expression());
    }

    private Node handleResetBoolExpression(@NotNull final SplunkCommandParser.ExpressionContext ctx)
    {
        // Visited with this visitor, so the expression handling inherited from SplParserVisitor
        // builds the node.
        final Node node = ctx.accept(this);
        if (node instanceof NavigationNode)
        {
            throw new ParseCancellationException("STREAMSTATS does not support Navigation field in RESET expressions: "
                + formatParserRuleContextText(ctx));
        }

        // Only TypeNode results are type-checked; a node of any other class passes through
        // unchecked, and so does a null result.
        if (node instanceof TypeNode)
        {
            if (!((TypeNode) node).isBooleanType())
            {
                throw new ParseCancellationException("Reset expression must be of boolean type: " + ctx.getText());
            }
        }

        return node;
    }

    /**
     * Extract the portion of the original input text covered by a parser rule context,
     * from its start token to its stop token, including whitespace.
     */
    private static String formatParserRuleContextText(@NotNull final ParserRuleContext ctx)
    {
        // Takes the characters between the first token's start index and the last token's stop
        // index, so spacing is kept as typed, whereas getText joins token texts without
        // whitespace; the context must have a stop token.
        return ctx.getStart().getInputStream().getText(
            new Interval(ctx.getStart().getStartIndex(), ctx.getStop().getStopIndex()));
    }
}
