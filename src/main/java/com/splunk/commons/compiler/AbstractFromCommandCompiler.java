/*
 * Shared helpers for FROM-command compilers. They hold the compatibility level and build the
 * search predicate that selects dataset indexes. They also move the convertible part of a WHERE
 * predicate into the search predicate, and pull aggregate calls out of a metrics SELECT
 * projection. convertWhereToSearchPredicate returns both predicates as a pair, so callers take the
 * updated search and the reduced where together.
 */
package com.splunk.commons.compiler;

import com.splunk.commons.CompatibilityLevel;
import com.splunk.commons.ast.nodes.Expression;
import com.splunk.commons.ast.nodes.ISearchPredicate;
import com.splunk.commons.ast.nodes.IWherePredicate;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.Search;
import com.splunk.commons.ast.nodes.commands.FromCommand;
import com.splunk.commons.ast.nodes.expressions.FunctionNode;
import com.splunk.commons.ast.nodes.expressions.StringNode;
import com.splunk.commons.ast.nodes.search.SearchModifier;
import com.splunk.commons.ast.nodes.search.SearchNode;
import com.splunk.commons.datasets.IDatasetInfo;
import com.splunk.commons.visitors.IndexFieldReferenceRewriter;
import com.splunk.commons.visitors.TreeRewriter;
import com.splunk.commons.visitors.WhereToSearchRewriter;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

public abstract class AbstractFromCommandCompiler implements FromCommandCompiler {

    private final CompatibilityLevel compatibilityLevel;

    protected AbstractFromCommandCompiler(CompatibilityLevel compatibilityLevel) {
        this.compatibilityLevel = compatibilityLevel;
    }

    protected CompatibilityLevel getCompatibilityLevel() {
        return compatibilityLevel;
    }

    /**
     * One dataset gives an equality test of index against its physical name. More datasets give an
     * IN test of the index field against every physical name; for example, datasets a and b give
     * index IN a, b. An empty list also takes the IN branch, with no values.
     */
    protected static SearchNode buildIndexesSearchPredicate(List<IDatasetInfo> datasetInfos) {
        if (datasetInfos.size() == 1) {
            return Search.equal("index", datasetInfos.get(0).getPhysicalName());
        } else {
            return Search.in(Expression.field("index"),
                             datasetInfos.stream().map(di -> new StringNode(di.getPhysicalName()))
                                 .collect(Collectors.toList()));
        }
    }

    protected static Pair<ISearchPredicate, IWherePredicate> convertWhereToSearchPredicate(IWherePredicate wherePredicate, ISearchPredicate searchPredicate, SearchModifier searchModifier, List<IDatasetInfo> datasetInfos) {
        // A null where predicate returns both inputs unchanged in the pair.
        if (wherePredicate != null) {
            WhereToSearchRewriter whereToSearchRewriter = new WhereToSearchRewriter(searchModifier);
            Node maybeSearchPredicate = wherePredicate.getNode().accept(whereToSearchRewriter);
            // This applies when the rewriter's result differs by reference from wherePredicate.
            // The result then has its index field references rewritten for the datasets and is
            // ANDed onto the search predicate. The where predicate is replaced by what
            // eliminateRedundantNodes returns for it.
            if (maybeSearchPredicate != wherePredicate) {
                ISearchPredicate converted = (ISearchPredicate) maybeSearchPredicate.accept(new IndexFieldReferenceRewriter(datasetInfos));
                searchPredicate = Search.and(searchPredicate, converted);
                wherePredicate = whereToSearchRewriter.eliminateRedundantNodes(wherePredicate);
            }
        }
        return Pair.of(searchPredicate, wherePredicate);
    }

    /**
     * Rewrites a metrics SELECT projection by replacing each aggregate function call with its
     * output field. Each call is recorded in first-seen order, and the LinkedHashSet collapses
     * equal calls.
     */
    protected static final class MetricsProjectionRewriter extends TreeRewriter {

        private final FromCommand fromCommand;
        private final Predicate<? super FunctionNode> isValidAggregate;
        private final Collection<FunctionNode> aggregateFunctions = new LinkedHashSet<>();

        MetricsProjectionRewriter(FromCommand fromCommand) {
            // Accepts every aggregate.
            this(fromCommand, fn -> true);
        }

        MetricsProjectionRewriter(FromCommand fromCommand, Predicate<? super FunctionNode> isValidAggregate) {
            this.fromCommand = fromCommand;
            this.isValidAggregate = isValidAggregate;
        }

        public Collection<FunctionNode> getAggregateFunctions() {
            return aggregateFunctions;
        }

        @Override
        public Node visit(FunctionNode functionNode) {
            // Non-aggregate calls are rewritten normally. An aggregate that fails the predicate
            // stops the rewrite with an IllegalArgumentException naming the call and the dataset.
            if (functionNode.isAggregate()) {
                if (!isValidAggregate.test(functionNode)) {
                    throw new IllegalArgumentException(String.format("Invalid aggregate function '%s' specified in SELECT clause of query from metric dataset '%s'.", functionNode, fromCommand.getDataset()));
                }
                aggregateFunctions.add(functionNode);
                return functionNode.getOutputField();
            }
            return super.visit(functionNode);
        }
    }
}
