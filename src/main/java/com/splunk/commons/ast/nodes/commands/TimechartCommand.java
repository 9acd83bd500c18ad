/*
 * Represents a timechart command node in the query tree. It holds optional formatting and range
 * settings, a required non-empty list of aggregations, a time bin derived from the bin options and
 * an optional split-by grouping. The time bin and the split-by make up the grouping keys: they are
 * passed to the field metadata at construction, returned by getByFields and written first into the
 * column order. Every field is final, so setSource and rewrite build new nodes instead of changing
 * this one.
 */
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.IGroupingCommand;
import com.splunk.commons.ast.nodes.ISelection;
import com.splunk.commons.ast.nodes.expressions.BinNode;
import com.splunk.commons.ast.nodes.expressions.BinOptionsNode;
import com.splunk.commons.ast.nodes.expressions.BooleanNode;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.NumberNode;
import com.splunk.commons.ast.nodes.expressions.StringNode;
import com.splunk.commons.ast.nodes.search.IGroupBy;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.TreeRewriter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@ToString
@EqualsAndHashCode(callSuper = true)
public class TimechartCommand extends CommandNode implements IGroupingCommand {
    @NotNull private final List<ISelection> aggregates;
    private final StringNode sep;
    private final StringNode format;
    private final BooleanNode partial;
    private final BooleanNode cont;
    private final BooleanNode fixedRange;
    private final NumberNode limit;
    private final FieldNode agg;

    @NotNull private final BinNode defaultTimeBinNode;
    private final IGroupBy splitBy;

    public TimechartCommand(CommandNode source,
                            StringNode sep,
                            StringNode format,
                            BooleanNode partial,
                            BooleanNode cont,
                            BooleanNode fixedRange,
                            NumberNode limit,
                            FieldNode agg,
                            BinOptionsNode binOptions,
                            IGroupBy splitBy,
                            @NotNull List<ISelection> aggregates) {
        // The field metadata is computed in the super call, which runs before the aggregates check
        // below. The grouping list passed to it holds the time bin and a split-by that may be
        // null.
        super(source,
                "timechart",
                CommandType.SP_STREAMREPORT,
                new FieldsAndProperties()
                   .timechart(sep, format, Arrays.<IGroupBy>asList(BinNode.getDefaultTimeBin(binOptions), splitBy), aggregates)
                   .toList());
        // Rejects a null or empty aggregate list, because a timechart needs at least one
        // aggregation function.
        if (aggregates == null || aggregates.isEmpty()) {
            throw new IllegalArgumentException("timechart requires at least one aggregation function. No aggregation is found!");
        }
        this.sep = sep;
        this.format = format;
        this.partial = partial;
        this.cont = cont;
        this.fixedRange = fixedRange;
        this.limit = limit;
        this.agg = agg;
        // Derives the time bin from binOptions a second time. getBinOptions reads the options back
        // from it, and setSource and rewrite use those options to rebuild the node.
        this.defaultTimeBinNode = BinNode.getDefaultTimeBin(binOptions);
        this.splitBy = splitBy;
        // This is a read-only view over the caller's list, not a copy, so later changes the caller
        // makes to that list remain visible.
        this.aggregates = Collections.unmodifiableList(aggregates);
    }

    public StringNode getSep() {
        return sep;
    }

    public StringNode getFormat() {
        return format;
    }

    public BooleanNode getPartial() {
        return partial;
    }

    public BooleanNode getCont() {
        return cont;
    }

    public BooleanNode getFixedRange() {
        return fixedRange;
    }

    public NumberNode getLimit() {
        return limit;
    }

    public FieldNode getAgg() {
        return agg;
    }

    @Override @NotNull public List<ISelection> getAggregates() {
        return aggregates;
    }

    public BinOptionsNode getBinOptions() {
        return defaultTimeBinNode.getBinOptions();
    }

    @Nullable public IGroupBy getSplitBy() {
        return splitBy;
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    /**
     * With no split-by the result has one element, the time bin. Otherwise it is [time bin,
     * split-by], in that order.
     */
    @Override @NotNull public List<IGroupBy> getByFields() {
        return splitBy == null
                ? Collections.<IGroupBy>singletonList(defaultTimeBinNode)
                : Arrays.<IGroupBy>asList(defaultTimeBinNode, splitBy);
    }

    /**
     * Removes the "*" wildcard and then adds the name of each field property marked as referenced.
     * The result is the set of fields this command reads.
     */
    @Override public void setRequiredFields(Set<String> requiredFields) {
        requiredFields.remove("*");
        for (FieldProperties fp : getFieldProperties()) {
            if (fp.getReferenced()) {
                requiredFields.add(fp.getName());
            }
        }
    }

    /**
     * A "," entry follows each grouping key, but aggregate names are appended without separators.
     * For example, a time bin named _time, a split-by host and one aggregate output count give
     * [_time, ",", host, ",", count].
     */
    @Override public void setColumnOrder(List<String> columnOrder) {
        columnOrder.add(defaultTimeBinNode.getByName());
        columnOrder.add(",");
        if (splitBy != null) {
            columnOrder.add(splitBy.getByName());
            columnOrder.add(",");
        }
        for (ISelection ag : aggregates) {
            columnOrder.add(ag.getOutputField().getFieldName());
        }
    }

    @NotNull
    @Override public CommandNode setSource(CommandNode source) {
        // Always creates a new node, even when source is unchanged. It passes the current bin
        // options so that the constructor derives an equivalent time bin.
        return new TimechartCommand(
              source,
              sep,
              format,
              partial,
              cont,
              fixedRange,
              limit,
              agg,
              defaultTimeBinNode.getBinOptions(),
              splitBy,
              aggregates
        );
    }

    @NotNull
    @Override public CommandNode rewrite(TreeRewriter treeRewriter) {
        // Rewrites the source, the aggregates, the time bin and the split-by. The identity checks
        // below then detect whether the rewriter returned anything different.
        CommandNode newSource = (CommandNode) getSource().accept(treeRewriter);
        List<ISelection> newAggregates = treeRewriter.rewriteExpressions(aggregates);
        BinNode newDefaultTimeBinNode = (BinNode) defaultTimeBinNode.accept(treeRewriter);
        // The split-by is rewritten through its type node and the result is cast back to IGroupBy,
        // so the rewriter must return an IGroupBy here.
        IGroupBy newSplitBy = splitBy == null ? null : (IGroupBy) splitBy.getTypeNode().accept(treeRewriter);

        // Compares by identity, not equality. sep, format, the three flags, limit and agg are
        // never rewritten and are carried over as they are.
        if ((newSource != getSource()) || (newAggregates != aggregates)
                || (newDefaultTimeBinNode != defaultTimeBinNode)
                || (newSplitBy != splitBy)) {
            return new TimechartCommand(
                  newSource,
                  sep,
                  format,
                  partial,
                  cont,
                  fixedRange,
                  limit,
                  agg,
                  newDefaultTimeBinNode.getBinOptions(),
                  newSplitBy,
                  newAggregates);
        } else {
            return this;
        }
    }
}
