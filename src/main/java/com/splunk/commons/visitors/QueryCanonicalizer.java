package com.splunk.commons.visitors;

import com.splunk.commons.ast.nodes.Command;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.ISelection;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.FromCommand;
import com.splunk.commons.ast.nodes.commands.SortCommand;
import com.splunk.commons.ast.nodes.commands.StatsCommand;
import com.splunk.commons.ast.nodes.expressions.BinNode;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.datasets.TransientDataset;

import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * QueryCanonicalizer is a TreeRewriter that canonicalizes certain commands
 */
public class QueryCanonicalizer extends TreeRewriter {

    /**
     * Replaces the sort command with a from command over its rewritten source, keeping the sort keys and count
     *
     * @param sortCommand SortCommand to inspect
     */
    @Override
    public Node visit(SortCommand sortCommand) {
        // The source is rewritten first, so sort and stats commands further down are replaced as
        // well.
        CommandNode newSource = (CommandNode) sortCommand.getSource().accept(this);
        return Command.from(new TransientDataset(newSource), sortCommand.getBy(), sortCommand.getCount());
    }

    /**
     * Rewrites the stats command to include the `by` fields in the output fields
     *
     * @param statsCommand StatsCommand to inspect
     */
    @Override
    public Node visit(StatsCommand statsCommand) {
        CommandNode newSource = (CommandNode) statsCommand.getSource().accept(this);
        // Stats with non-default options have no from equivalent and stay in the tree, which the
        // validator accepts.
        if (!canCanonicalize(statsCommand)) {
            return statsCommand;
        }

        // A true result is treated as the aggregates lacking any aggregate function.
        if (FromCommand.isProjectionGroupingReady(statsCommand.getAggregates())) {
            throw new IllegalStateException("The stats command must contain at least one aggregate function.");
        }

        // The by fields become the grouping, and the projection lists the by fields followed by
        // the aggregates. "stats count() by host, bin(_time)" projects host, _time, count().
        return Command.from(
                new TransientDataset(newSource),
                statsCommand.getByFields(),
                Stream.concat(
                        statsCommand.getByFields().stream()
                                .map(m -> {
                                    if (m instanceof FieldNode) { return ((ISelection) m); }
                                    // A bin contributes only the field it buckets to the
                                    // projection.
                                    if (m instanceof BinNode) { return ((BinNode) m).getField(); }
                                    // Only plain fields and bins are allowed as group keys.
                                    throw new UnsupportedOperationException(
                                            String.format("Unexpected node type '%s' found in byField '%s'",
                                                    m.getClass().getSimpleName(),
                                                    m.getTypeNode().accept(new SplV2Formatter())));
                                }),
                        statsCommand.getAggregates().stream())
                        .collect(Collectors.toList()));
    }

    /**
     * Helper method to identify if a stats command can be canonicalized
     * All stats commands can be canonicalized except for ones containing any non-default options
     *
     * @param statsCommmand the command to evaluate
     */
    public static boolean canCanonicalize(final StatsCommand statsCommmand) {
        // A stats can be canonicalized exactly when all its options are at their defaults.
        return statsCommmand.hasDefaultOptions();
    }
}
