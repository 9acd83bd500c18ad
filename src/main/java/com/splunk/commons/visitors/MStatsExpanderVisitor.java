/*
 * Expands an mstats command into a tstats command over the same dataset infos. Each aggregate that
 * contains a measure becomes the same function applied to the measure's field, and the where
 * clause gains a metric_name filter. When the aggregates reference more than one distinct metric,
 * tstats also groups by metric_name. An eval then nulls each aggregate column on rows of other
 * metrics, and a stats of first() per column rolls rows back up by the original group-by fields.
 * Every other command node is returned as is.
 */
package com.splunk.commons.visitors;

import com.splunk.commons.ast.Function;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.Expression;
import com.splunk.commons.ast.nodes.ISearchPredicate;
import com.splunk.commons.ast.nodes.ISelection;
import com.splunk.commons.ast.nodes.Search;
import com.splunk.commons.ast.nodes.commands.EvalCommand;
import com.splunk.commons.ast.nodes.commands.MStatsCommand;
import com.splunk.commons.ast.nodes.commands.StatsCommand;
import com.splunk.commons.ast.nodes.commands.TStatsCommand;
import com.splunk.commons.ast.nodes.expressions.AggregateFunction;
import com.splunk.commons.ast.nodes.expressions.AliasNode;
import com.splunk.commons.ast.nodes.expressions.AssignmentNode;
import com.splunk.commons.ast.nodes.expressions.FunctionNode;
import com.splunk.commons.ast.nodes.expressions.MeasureNode;
import com.splunk.commons.ast.nodes.expressions.NullNode;
import com.splunk.commons.ast.nodes.search.IGroupBy;
import com.splunk.commons.ast.nodes.search.SearchAndNode;
import com.splunk.commons.ast.nodes.search.SearchOrNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MStatsExpanderVisitor extends CommandRebuilder {
    @Override
    public CommandNode visit(CommandNode node) {
        // Non-mstats commands are returned without rebuilding their children.
        return node;
    }

    @NotNull
    @Override
    public CommandNode visit(MStatsCommand node) {
        ////////////////////////////////////////////////////////////////////////////////
        // 0) Extract metrics names and measures referenced in each mstats aggregate
        ////////////////////////////////////////////////////////////////////////////////

        List<ISelection> aggregates = new ArrayList<>();
        Collection<String> referencedMetrics = new HashSet<>();
        Map<String, String> asToMetricNameMap = new HashMap<>();

        for (int i = 0; i < node.getAggregates().size(); ++i) {
            ISelection aggregate = node.getAggregates().get(i);
            // Finds the first measure in the aggregate's type node; if there is none the result is
            // null, and the instanceof test below sends the aggregate down the unchanged branch.
            MeasureNode mapping = (MeasureNode) new TreeSearch(n -> n instanceof MeasureNode).findFirst(aggregate.getTypeNode());

            if (mapping instanceof MeasureNode) {
                // A set, so several aggregates on one metric count as a single metric when
                // deciding on compensation.
                referencedMetrics.add(mapping.getReference().getMetricName());
                if (!(aggregate.getExpression() instanceof FunctionNode)) {
                    throw new IllegalArgumentException("Mstats cannot contain a non-aggregate function");
                }
                FunctionNode aggNode = (FunctionNode) aggregate.getExpression();
                // Example: an avg over a measure whose measure name is v becomes avg(v).
                FunctionNode valueVersion = new FunctionNode(aggNode.getFunctionName(), Expression.field(mapping.getReference().getMeasureName()));

                // preserve the outputField for compensation
                aggregates.add(aggregate instanceof AliasNode ?
                    new AliasNode(valueVersion, aggregate.getOutputField()) :
                    valueVersion);

                // map aliases to metric ids
                asToMetricNameMap.put(aggregate.getOutputField().getFieldName(), mapping.getReference().getMetricName());
            } else {
                // Aggregates without a measure are copied verbatim and get no metric filter or
                // compensation entry.
                aggregates.add(aggregate);
            }
        }

        // With one metric, every tstats row already belongs to it; only two or more metrics mix
        // rows and need the eval and stats steps.
        boolean compensationRequired = referencedMetrics.size() > 1;
        // Under compensation, metric_name leads the group-by so tstats produces one row per metric
        // within each original group.
        List<IGroupBy> byFields = createByClause(node.getByFields(), compensationRequired);
        ISearchPredicate predicate = createWhereClause(node.getPredicate(), referencedMetrics);

        ////////////////////////////////////////////////////////////////////////////////
        // 1) Builds tstats command
        ////////////////////////////////////////////////////////////////////////////////
        CommandNode source = new TStatsCommand(aggregates, byFields, predicate, node.getDatasetInfos());

        if (compensationRequired) {
            ////////////////////////////////////////////////////////////////////////////////
            // 2) Inject eval command filtering by the metrics in the query
            ////////////////////////////////////////////////////////////////////////////////
            source = createCompensatingEval(source, asToMetricNameMap);
            ////////////////////////////////////////////////////////////////////////////////
            // 3) Inject stats command rolling up the filtered values
            ////////////////////////////////////////////////////////////////////////////////

            source = createCompensatingStats(source, aggregates, node.getByFields());
        }

        return source;
    }

    /**
     * Each aggregate becomes first(outputField), grouped by the original by-fields without
     * metric_name, so the per-metric rows of each group collapse into one. The caller passes the
     * rewritten aggregate list; any non-function expression throws IllegalArgumentException.
     */
    private static StatsCommand createCompensatingStats(@NotNull CommandNode source, @NotNull Iterable<ISelection> originalAggregates, List<IGroupBy> originalByFields) {
        List<ISelection> aggregates = new ArrayList<>();
        for (ISelection original : originalAggregates) {
            if (!(original.getExpression() instanceof FunctionNode)) {
                throw new IllegalArgumentException("Mstats cannot contain a non-aggregate function");
            }
            // c0 = first(c0)
            aggregates.add(new FunctionNode(AggregateFunction.FIRST, original.getOutputField()));
        }
        return source.stats(aggregates, originalByFields);
    }

    /**
     * Builds one assignment per alias in the map, in HashMap iteration order, all placed in a
     * single eval appended to the source.
     */
    private static EvalCommand createCompensatingEval(@NotNull CommandNode source, @NotNull Map<String, String> asToMetricNameMap) {
        List<AssignmentNode> assignments = new ArrayList<>();
        int i = 0;
        for (Map.Entry<String, String> entry : asToMetricNameMap.entrySet()) {

            // c0 = if(metric_name = "foo.bar.c0", c0, null())
            AssignmentNode assignment = Expression.assignment(entry.getKey(),
                Function.if_(
                    Expression.equal(Expression.field("metric_name"), Expression.string(entry.getValue())),
                    Expression.field(entry.getKey()),
                    NullNode.INSTANCE
                )
            );
            assignments.add(assignment);
            i++;
        }
        return source.eval(assignments);
    }

    /**
     * Creates extra search predicates for each mstats aggregate target metrics.
     *
     * @param where predicate
     * @param referencedMetrics metric names
     * @return new where command with metric IN clauses
     */
    @Nullable
    private static ISearchPredicate createWhereClause(@Nullable ISearchPredicate where, @NotNull Collection<String> referencedMetrics) {
        // A missing predicate becomes an empty AND node, so the result is never null and and() can
        // be applied.
        if (where == null) {
            where = new SearchAndNode();
        }
        // With no metrics, the result is the original predicate or the new empty AND node.
        if (referencedMetrics.isEmpty()) {
            // No metrics referenced.
            return where;
        }

        int size = referencedMetrics.size();
        ISearchPredicate[] orClauses = new ISearchPredicate[size];
        int i = 0;
        // Example: metrics {m1, m2} produce where AND (metric_name=m1 OR metric_name=m2).
        for (String metric : referencedMetrics) {
            orClauses[i++] = Search.equal("metric_name", metric);
        }
        return (ISearchPredicate) where.and(new SearchOrNode(orClauses));
    }

    /**
     * Without compensation the same list object is returned; otherwise a new list with metric_name
     * first, followed by the original fields.
     */
    private static List<IGroupBy> createByClause(@NotNull List<IGroupBy> byFields, boolean appendSource) {
        if (!appendSource) {
            return byFields;
        }
        List<IGroupBy> clone = new ArrayList<>();
        clone.add(Expression.field("metric_name"));
        clone.addAll(byFields);
        return clone;
    }
}
