/*
 * Compiles a from-command over metric dataset references into an mstats command. A
 * MetricsProjectionRewriter rewrites each selection and collects the aggregate functions along the
 * way. Those aggregates, the group-by and a search predicate built from the dataset infos become
 * the MStatsCommand. The where clause is folded into that search predicate when conversion changes
 * it, and otherwise stays on the returned command as a filter. An exception is thrown when no
 * aggregate is selected, or when an aggregate reads _value while the where clause has no
 * metric_name comparison.
 */
package com.splunk.commons.compiler;

import com.splunk.commons.CompatibilityLevel;
import com.splunk.commons.ast.nodes.IPredicate;
import com.splunk.commons.ast.nodes.ISearchPredicate;
import com.splunk.commons.ast.nodes.ISelection;
import com.splunk.commons.ast.nodes.IWherePredicate;
import com.splunk.commons.ast.nodes.commands.FromCommand;
import com.splunk.commons.ast.nodes.commands.MStatsCommand;
import com.splunk.commons.ast.nodes.expressions.ComparisonNode;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.FunctionNode;
import com.splunk.commons.ast.nodes.search.SearchModifier;
import com.splunk.commons.datasets.IDatasetInfo;
import com.splunk.commons.datasets.IDatasetReference;
import com.splunk.commons.visitors.TreeSearch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public class MetricFromCommandCompiler extends AbstractFromCommandCompiler {

    public MetricFromCommandCompiler(CompatibilityLevel compatibilityLevel) {
        super(compatibilityLevel);
    }

    @Override
    public FromCommand compile(FromCommand fromCommand) {
        IDatasetReference datasetReference = (IDatasetReference) fromCommand.getDataset();
        List<IDatasetInfo> datasetInfos = datasetReference.getDatasetInfos();
        ISearchPredicate searchPredicate = buildIndexesSearchPredicate(datasetInfos);
        IWherePredicate wherePredicate = fromCommand.getWhere();

        MetricsProjectionRewriter metricsProjectionRewriter = new MetricsProjectionRewriter(fromCommand);
        List<ISelection> newSelections = new ArrayList<>();
        // The rewriter collects aggregates as a side effect of visiting, so getAggregateFunctions
        // is only complete after this loop has run.
        fromCommand.getSelect().forEach(s -> newSelections.add((ISelection) s.getTypeNode().accept(metricsProjectionRewriter)));

        // With no aggregates this check returns at once, leaving the empty case to the exception
        // just below.
        validateMetricNameFilterUsage(wherePredicate, metricsProjectionRewriter.getAggregateFunctions());

        if (metricsProjectionRewriter.getAggregateFunctions().isEmpty()) {
            throw new IllegalStateException("Query from Metric dataset '" + fromCommand.getDataset() + "' must select at least one aggregate function.");
        }

        // The right element of the returned pair is not used here; only the converted search
        // predicate is read.
        Pair<ISearchPredicate, IWherePredicate> newSearchPredicate = convertWhereToSearchPredicate(wherePredicate, searchPredicate, SearchModifier.CASE, datasetInfos);
        // This compares object identity: a different predicate object means the where clause was
        // absorbed into the search, so it is dropped rather than applied twice, while the same
        // object means the where clause is kept and passed to with alongside a null argument and
        // the rewritten selections.
        if (newSearchPredicate.getLeft() != searchPredicate) {
            wherePredicate = null;
        }
        // we can always compile to an mstats command
        return fromCommand.with(
                fromCommand.getDataset().toTransient(new MStatsCommand(new ArrayList<>(metricsProjectionRewriter.getAggregateFunctions()), fromCommand.getGroupBy(), newSearchPredicate.getLeft(), datasetInfos)),
                wherePredicate,
                null,
                newSelections
        );
    }

    /**
     * When using a denormalized aggregation at least one "metric_name" filter must be specified.
     */
    private static void validateMetricNameFilterUsage(IPredicate wherePredicate, Collection<FunctionNode> aggregates) {
        // A null where clause skips the check entirely, even for aggregates over _value.
        if (aggregates.isEmpty() || wherePredicate == null) {
            return;
        }
        // Any comparison whose left side is the metric_name field counts, whatever its operator or
        // position in the predicate tree.
        TreeSearch metricNameSpecified = new TreeSearch(node ->
                node instanceof ComparisonNode
                        && (((ComparisonNode) node).getLhs() instanceof FieldNode)
                        && ((FieldNode) ((ComparisonNode) node).getLhs()).getFieldName().equals("metric_name")
        );
        boolean hasMetricNameFilter = metricNameSpecified.any(wherePredicate.getNode());
        if (!hasMetricNameFilter) {
            // The subtree of each aggregate is searched for _value; for example, avg(_value) with
            // only host="a" in the where clause throws, while adding metric_name="cpu" lets it
            // pass.
            TreeSearch valueFieldRef = new TreeSearch(node -> node instanceof FieldNode && ((FieldNode) node).getFieldName().equals("_value"));
            for (FunctionNode aggregate : aggregates) {
                if (valueFieldRef.any(aggregate)) {
                    throw new IllegalStateException("At least one metric_name filter must be specified when using a denormalized aggregation.");
                }
            }
        }
    }
}
