/*
 * Builds a TimechartCommand from a timechart clause: it binds options first, then visits the
 * aggregations in order, then visits the optional split-by. visitTableColumnSplitBy returns a bare
 * field, or wraps the field in a BinNode when per-column options follow it.
 * parseTableColumnOptions gathers bin options and the null/other settings into a
 * TableColumnOptionsNode, or returns null when none of them is set.
 */
package com.splunk.commons.ast.antlr;

import com.splunk.commons.CompatibilityLevel;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.ISelection;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.TimechartCommand;
import com.splunk.commons.ast.nodes.expressions.BinNode;
import com.splunk.commons.ast.nodes.expressions.BinOptionsNode;
import com.splunk.commons.ast.nodes.expressions.BooleanNode;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.NumberNode;
import com.splunk.commons.ast.nodes.expressions.StringNode;
import com.splunk.commons.ast.nodes.expressions.TableColumnOptionsNode;
import com.splunk.commons.ast.nodes.search.IGroupBy;
import com.splunk.spl.parser.SplunkCommandParser;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Visits parse trees to produce a TIMECHART term in TimechartCommand instances for the AST.
 *
 */
public class CommandTimechartVisitor extends SplParserVisitor
{
    private final CommandNode source;

    public CommandTimechartVisitor(final CommandNode source, final CompatibilityLevel compatibilityLevel)
    {
        super(compatibilityLevel);
        this.source = source;
    }

    @Override
    @NotNull
    public TimechartCommand visitTimechartParse(final SplunkCommandParser.TimechartParseContext ctx)
    {
        // Slots are [0] bin options from parseBinOptions, [1] sep, [2] format, [3] partial, [4]
        // cont, [5] fixedrange, [6] limit, [7] agg; the constructor call below takes them in a
        // different order, with bin options after agg.
        @SuppressWarnings({ "rawtypes", "unchecked" }) final Object[] options =
            bindCommandOptions("timechart", ctx.commandOption(), b -> new Object[] { parseBinOptions(b),
                b.bindStringNode("sep"), b.bindStringNode("format"), b.bindBooleanNode("partial"),
                b.bindBooleanNode("cont"), b.bindBooleanNode("fixedrange"), b.bindNumberNode("limit"),
                b.bindFieldNode("agg") });

        final List<ISelection> aggregates = new ArrayList<>();
        for (final SplunkCommandParser.AliasedExpressionContext aggr : ctx.aliasedExpression())
        {
            final Node aggregation = aggr.accept(this);
            // There is no null check here, so a null visit result is added to the list as it is.
            aggregates.add((ISelection) aggregation);
        }

        // An absent split-by clause leaves splitBy null; otherwise the cast relies on the visit
        // returning an IGroupBy.
        final IGroupBy splitBy = ctx.timechartSplitBy() == null ? null : (IGroupBy) ctx.timechartSplitBy().accept(this);

        return new TimechartCommand(source, (StringNode) options[1], (StringNode) options[2],
            (BooleanNode) options[3], (BooleanNode) options[4], (BooleanNode) options[5], (NumberNode) options[6],
            (FieldNode) options[7], (BinOptionsNode) options[0], splitBy, aggregates);
    }

    @Override
    @Nullable
    public Node visitTableColumnSplitBy(final SplunkCommandParser.TableColumnSplitByContext ctx)
    {
        final FieldNode field = (FieldNode) ctx.field().accept(this);

        // With no options, the plain FieldNode itself is the group-by, with no BinNode around it.
        if (ctx.commandOption().isEmpty())
        {
            return field;
        }

        final TableColumnOptionsNode tcOptions = parseTableColumnOptions(ctx.commandOption());

        // tcOptions is null when options were written but none of the recognized ones ended up
        // set, and the BinNode then receives null.
        return new BinNode(field, tcOptions);
    }

    @Nullable
    private TableColumnOptionsNode parseTableColumnOptions(
        @NotNull final Iterable<SplunkCommandParser.CommandOptionContext> commandOptionContexts)
    {
        // Slots are [0] bin options, [1] nullstr, [2] otherstr, [3] usenull, [4] useother.
        @SuppressWarnings({ "rawtypes", "unchecked" }) final Object[] options =
            bindCommandOptions("fieldSplitBy", commandOptionContexts, b -> new Object[] { parseBinOptions(b),
                b.bindStringNode("nullstr"), b.bindStringNode("otherstr"), b.bindBooleanNode("usenull"),
                b.bindBooleanNode("useother") });

        final BinOptionsNode binOptionsNode = (BinOptionsNode) options[0];
        // Any single setting is enough to build a node; for example, only usenull=true takes the
        // branch below with empty bins.
        if (!binOptionsNode.isEmpty() || options[1] != null || options[2] != null || options[3] != null
            || options[4] != null)
        {
            // With empty bin options, the constructor without a BinOptionsNode is used, so empty
            // bins are never stored.
            if (binOptionsNode.isEmpty())
            {
                return new TableColumnOptionsNode((BooleanNode) options[3], (BooleanNode) options[4],
                    (StringNode) options[1], (StringNode) options[2]);
            }
            return new TableColumnOptionsNode(binOptionsNode, (BooleanNode) options[3], (BooleanNode) options[4],
                (StringNode) options[1], (StringNode) options[2]);
        }
        // Null means that no bin, null or other setting was given.
        return null;
    }
}
