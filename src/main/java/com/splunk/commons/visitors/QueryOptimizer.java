package com.splunk.commons.visitors;

import com.splunk.commons.ast.matchers.TermMatcher;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.Expression;
import com.splunk.commons.ast.nodes.IFilteringCommand;
import com.splunk.commons.ast.nodes.IPredicate;
import com.splunk.commons.ast.nodes.ISearchPredicate;
import com.splunk.commons.ast.nodes.IWherePredicate;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.Search;
import com.splunk.commons.ast.nodes.commands.BinCommand;
import com.splunk.commons.ast.nodes.commands.FieldsCommand;
import com.splunk.commons.ast.nodes.commands.McatalogCommand;
import com.splunk.commons.ast.nodes.commands.SearchCommand;
import com.splunk.commons.ast.nodes.commands.StatsCommand;
import com.splunk.commons.ast.nodes.commands.TStatsCommand;
import com.splunk.commons.ast.nodes.commands.WhereCommand;
import com.splunk.commons.ast.nodes.expressions.BinNode;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.Operator;
import com.splunk.commons.ast.nodes.expressions.StringNode;
import com.splunk.commons.ast.nodes.search.IGroupBy;
import com.splunk.commons.ast.nodes.search.LogicalSearchFunctionNode;
import com.splunk.commons.ast.nodes.search.SearchAndNode;
import com.splunk.commons.ast.nodes.search.SearchComparisonNode;
import com.splunk.commons.ast.nodes.search.SearchInNode;
import com.splunk.commons.ast.nodes.search.SearchModifier;
import com.splunk.commons.ast.nodes.search.SearchQuotableNode;
import com.splunk.commons.ast.nodes.search.SearchTermNode;
import com.splunk.commons.datasets.IDatasetInfo;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Rewrites a query tree bottom-up. Each visit rewrites the children first through super.visit,
 * then applies local rewrites to the node it gets back.
 */
public class QueryOptimizer extends TreeRewriter {

    @Override
    @Nullable
    public CommandNode visit(final CommandNode commandNode) {
        // Sources are already optimized before the passes below run. Each pass returns its input
        // unchanged when it does not apply, so the order only matters when two passes could match
        // the same node. "| search *" is removed before any index merge is attempted.
        CommandNode newCommandNode = (CommandNode) super.visit(commandNode);
        newCommandNode = eliminateNonGeneratingIdentitySearchCommand(newCommandNode);
        newCommandNode = eliminateNonGeneratingIndexFilteringSearchCommand(newCommandNode);
        newCommandNode = eliminateRedundantIndexFilteringFromMCatalogCommand(newCommandNode);
        return newCommandNode;
    }

    @Override
    public CommandNode visit(WhereCommand whereCommand) {
        whereCommand = (WhereCommand) super.visit(whereCommand);
        return pushWherePredicateIntoSearch(whereCommand);
    }

    /**
     * Merges two consecutive fields commands that have the same mode. A keep followed by a remove
     * (or the reverse) is left alone.
     */
    @Override
    public Node visit(FieldsCommand fieldsCommand) {
        fieldsCommand = (FieldsCommand) super.visit(fieldsCommand);
        if (fieldsCommand.getSource() instanceof FieldsCommand) {
            FieldsCommand sourceFieldsCommand = (FieldsCommand) fieldsCommand.getSource();
            // Membership relies on FieldNode equality, not identity.
            HashSet<FieldNode> sourceFields = new HashSet<>(sourceFieldsCommand.getFields());
            if (fieldsCommand.isRemoveFields() != sourceFieldsCommand.isRemoveFields()) {
                return fieldsCommand;
            } else if (!fieldsCommand.isRemoveFields() && fieldsCommand.getFields().stream().allMatch(f -> sourceFields.contains(f))) {
                return sourceFieldsCommand.getSource().fields(fieldsCommand.getFields(), fieldsCommand.isRemoveFields(), fieldsCommand.isKeepColumnOrder());
            } else if (fieldsCommand.isRemoveFields()) {
                // Remove after remove becomes one removal: the inner fields, then any outer fields
                // not already listed. For example, "fields - a,b | fields - b,c" becomes "fields -
                // a,b,c". Column-order handling follows the outer command.
                return sourceFieldsCommand.getSource().fields(Stream.concat(sourceFieldsCommand.getFields().stream(), fieldsCommand.getFields().stream().filter(f -> !sourceFields.contains(f))).collect(Collectors.toList()), fieldsCommand.isRemoveFields(), fieldsCommand.isKeepColumnOrder());
            }
        }
        return fieldsCommand;
    }

    /**
     * Given a where command whose source is a search command, pushes the part of the where predicate that can be
     * expressed as a search predicate into that search command
     *
     * @param whereCommand Where command to optimize
     * @return Optimized query tree
     */
    private static CommandNode pushWherePredicateIntoSearch(WhereCommand whereCommand) {
        CommandNode sourceCommandNode = whereCommand.getSource();

        if (sourceCommandNode instanceof SearchCommand) {
            SearchCommand searchCommand = (SearchCommand) sourceCommandNode;

            IWherePredicate wherePredicate = (IWherePredicate) whereCommand.getPredicate();

            WhereToSearchRewriter whereToSearchRewriter = new WhereToSearchRewriter(SearchModifier.NONE);
            Node whereToSearchNode = wherePredicate.getNode().accept(whereToSearchRewriter);
            if (whereToSearchNode != wherePredicate) {
                // A null result means the whole where predicate was expressed as search, so the
                // where command is dropped below.
                wherePredicate = whereToSearchRewriter.eliminateRedundantNodes(wherePredicate);
                if (wherePredicate != null) {
                    wherePredicate = (IWherePredicate) wherePredicate.getNode().accept(new SearchTimeModifierFieldsEliminator());
                }

                // The pushed-down part is ANDed with the existing search predicate, so results can
                // only narrow.
                SearchAndNode combinedSearchPredicate = Search.and(searchCommand.getPredicate(), (ISearchPredicate) whereToSearchNode);
                // A generating search has no source, so the merged command must keep the
                // generating form.
                searchCommand = searchCommand.isGenerating() ?
                        new SearchCommand(combinedSearchPredicate) : new SearchCommand(searchCommand.getSource(), combinedSearchPredicate);

                return wherePredicate == null ? searchCommand : new WhereCommand(searchCommand, wherePredicate);
            }
        }

        return whereCommand;
    }

    @Override
    public Node visit(StatsCommand statsCommand) {
        statsCommand = (StatsCommand) super.visit(statsCommand);
        return tryPromoteStatsToTstats(statsCommand);
    }

    private static Node tryPromoteStatsToTstats(StatsCommand statsCommand) {
        // Promotion needs at least one referenced field other than "index", and every such field
        // must be indexed. A stats command that references only "index" is never promoted.
        List<FieldNode> fields = TreeSearch.findAllOfType(statsCommand, FieldNode.class).stream()
                .filter(fn -> !fn.getFieldName().equals("index"))
                .collect(Collectors.toList());
        if (fields.isEmpty() || fields.stream().anyMatch(fn -> !fn.isIndexed())) {
            return statsCommand;
        }

        CommandNode sourceCommandNode = statsCommand.getSource();
        List<IGroupBy> byFields = statsCommand.getByFields();

        // group by the bin node in place of its field when the stats is fed by a bin command
        if (sourceCommandNode instanceof BinCommand) {
            BinCommand binCommand = (BinCommand) sourceCommandNode;
            BinNode binNode = binCommand.getBinNode();
            // The match is by equality with the bin command's own field node. Only matching
            // group-by entries are replaced by the bin node, and the bin command itself is then
            // skipped.
            byFields = byFields.stream().map(gb -> gb.equals(binNode.getField()) ? binNode : gb).collect(Collectors.toList());
            sourceCommandNode = sourceCommandNode.getSource();
        }

        // a remaining where command could not be pushed into search, and tstats cannot apply it
        if (sourceCommandNode instanceof WhereCommand) {
            return statsCommand;
        }

        if (sourceCommandNode instanceof SearchCommand) {
            SearchCommand searchCommand = (SearchCommand) sourceCommandNode;

            // If the search predicate cannot be expressed in tstats, the stats command is kept as
            // is.
            if (!TStatsCommand.isPredicateTStatsCompatible(searchCommand.getPredicate())) {
                return statsCommand;
            }

            ISearchPredicate newSearchPredicate = (ISearchPredicate) searchCommand.getPredicate()
                    .getNode()
                    .accept(new SearchPredicateToTstatsPredicateRewriter());

            // The tstats command replaces the stats command and everything down to the search it
            // read. The datasets are taken from that search.
            return new TStatsCommand(statsCommand.getAggregates(),
                    byFields,
                    newSearchPredicate,
                    searchCommand.getDatasetInfos());
        }

        return statsCommand;
    }

    /**
     * convert search comparison predicate such that it can be used with tstats.
     *
     * Specifically, 'case' modifier is added to comparisons of non-index fields against string values.
     *
     */
    private static class SearchPredicateToTstatsPredicateRewriter extends TreeRewriter {
        @Override
        public Node visit(SearchComparisonNode searchComparisonNode) {
            searchComparisonNode = (SearchComparisonNode) super.visit(searchComparisonNode);
            // always case sensitive for tstats for non-index fields
            if (!searchComparisonNode.getLhs().getFieldName().equals("index") && searchComparisonNode.getRhs() instanceof StringNode) {
                return searchComparisonNode.with(SearchModifier.CASE);
            }
            return searchComparisonNode;
        }
    }


    /**
     * Searches TOS for redundant search commands.  That is "| search *".  Note:  By definition this must be a
     * non-generating search command.
     *
     * @param commandNode Command node to optimize
     * @return Optimized command node
     */
    private static CommandNode eliminateNonGeneratingIdentitySearchCommand(CommandNode commandNode) {
        if (commandNode instanceof SearchCommand && !commandNode.isGenerating()) {
            final IPredicate predicate = ((IFilteringCommand) commandNode).getPredicate();
            // Only an AND predicate can be recognized as an identity search here. Any other
            // predicate keeps the command.
            if (!(predicate instanceof SearchAndNode)) {
                return commandNode;
            }

            final SearchAndNode searchAndNode = (SearchAndNode) predicate;
            // An empty AND matches everything, so the command is replaced by its source.
            if (searchAndNode.getArguments().isEmpty()) {
                return commandNode.getSource();
            } else if (searchAndNode.getArguments().size() == 1 && searchAndNode.getArguments().get(0) instanceof SearchTermNode) {
                SearchTermNode searchTermNode = (SearchTermNode) searchAndNode.getArguments().get(0);
                if (searchTermNode.getValue().equals("*")) {
                    return commandNode.getSource();
                }
                return commandNode;
            }
            return commandNode;
        }

        return commandNode;
    }

    /**
     * Checks to see if a search command is a non-generating search command that filters the index further than its
     * predecessors.  If so, it is merged with the source search command into a single search over the matching
     * datasets.
     *
     * This is based on the assumption that previous datasets have already been resolved to physical datasets to
     * search against.
     *
     * @param commandNode Command node to optimize
     * @return Optimized command node
     */
    private static CommandNode eliminateNonGeneratingIndexFilteringSearchCommand(CommandNode commandNode) {
        if (commandNode instanceof SearchCommand && !commandNode.isGenerating() && commandNode.getSource() instanceof SearchCommand) {
            IFilteringCommand searchCommand = (IFilteringCommand) commandNode;
            IPredicate predicate = searchCommand.getPredicate();

            // With no predicate, there are no index comparisons to rewrite.
            if (predicate == null) {
                return commandNode;
            }

            // Index names in this predicate are resolved against the datasets of the immediately
            // preceding search.
            final SearchIndexPredicateRewriter searchIndexPredicateRewriter = new SearchIndexPredicateRewriter((SearchCommand) commandNode.getSource());
            ISearchPredicate newSearchPredicate = (ISearchPredicate) predicate.getNode().accept(searchIndexPredicateRewriter);
            // The collected set is empty when no index comparison matched, or when an OR made the
            // rewrite unsafe. In either case the command is kept.
            if (!searchIndexPredicateRewriter.getDatasetInfos().isEmpty()) {
                // The new search is generating and covers only the matched datasets. It replaces
                // both this command and its source.
                return new SearchCommand(newSearchPredicate, searchIndexPredicateRewriter.getDatasetInfos());
            }
        }

        return commandNode;
    }

    /**
     * TreeRewriter that walks a predicate and rewrites 'index' comparisons matching the source search's logical
     * dataset names to their physical names, collecting the matched datasets
     */
    private final static class SearchIndexPredicateRewriter extends TreeRewriter {
        private final Map<String, IDatasetInfo> datasetInfosByLogicalName;
        private final Collection<IDatasetInfo> datasetInfos = new HashSet<>();
        /**
         * Once this flag is cleared it stays cleared, because it is only ever ANDed.
         */
        private boolean safeToOptimize = true;

        private SearchIndexPredicateRewriter(@NotNull SearchCommand sourceSearchCommand) {
            // Collectors.toMap throws IllegalStateException if two datasets share a logical name.
            this.datasetInfosByLogicalName = sourceSearchCommand.getDatasetInfos()
                    .stream()
                    .collect(Collectors.toMap(IDatasetInfo::getLogicalName, di -> di));
        }

        @NotNull
        public Collection<IDatasetInfo> getDatasetInfos() {
            return datasetInfos;
        }

        @Override
        @Nullable
        public Node visit(Node node) {
            if (node instanceof LogicalSearchFunctionNode) {
                safeToOptimize &= node instanceof SearchAndNode; // or'd dataset names are not safe to optimize
                return super.visit(node);
            }

            // Any node reaching this method after an OR has been seen discards everything
            // collected so far.
            if (!safeToOptimize) {
                // unsafe to optimize, so drop the collected datasets
                datasetInfos.clear();
            }

            return node;
        }

        @Override
        @Nullable
        public Node visit(SearchInNode searchInNode) {
            if (searchInNode.getLhs().getFieldName().equals("index")) {
                // "index IN (a b)" is expanded to "index=a OR index=b" and then rewritten again as
                // equalities. Quotable terms become string nodes so the comparison visitor below
                // accepts them. An empty IN list falls through unchanged.
                Optional<ISearchPredicate> searchPredicates = searchInNode.getRhs().stream()
                        .<ISearchPredicate>map(tn -> Search.equal(searchInNode.getLhs(), tn instanceof SearchQuotableNode ? new StringNode(((SearchQuotableNode) tn).getValue()) : tn))
                        .reduce(Search::or);
                if (searchPredicates.isPresent()) {
                    return searchPredicates.get().getNode().accept(this);
                }
            }

            return super.visit(searchInNode);
        }

        @Override
        @Nullable
        public Node visit(SearchComparisonNode searchComparisonNode) {
            // Only "index = <string>" is rewritten. Other operators, and non-string values, are
            // left as written.
            if (searchComparisonNode.getOperator() == Operator.EQUAL
                    && searchComparisonNode.getLhs().getFieldName().equals("index")
                    && searchComparisonNode.getRhs() instanceof StringNode) {
                String logicalIndexName = ((StringNode) searchComparisonNode.getRhs()).getValue();
                TermMatcher termMatcher = TermMatcher.matcher(logicalIndexName, false);

                // The value is matched against every logical name of the source datasets, so it
                // can select several datasets.
                List<IDatasetInfo> matchingDatasetInfos = this.datasetInfosByLogicalName.entrySet().stream()
                        .filter(e -> termMatcher.match(e.getKey()))
                        .map(Map.Entry::getValue)
                        .collect(Collectors.toList());
                if (!matchingDatasetInfos.isEmpty()) {
                    datasetInfos.addAll(matchingDatasetInfos);
                    // One match becomes an equality on its physical name. Several matches become
                    // an IN, for example index=web matching two datasets becomes "index IN (p1
                    // p2)". With no match, the comparison is kept and nothing is collected.
                    return matchingDatasetInfos.size() == 1 ? Search.equal(searchComparisonNode.getLhs(), Expression.string(matchingDatasetInfos.get(0).getPhysicalName())) :
                            Search.in(searchComparisonNode.getLhs(), matchingDatasetInfos.stream().map(di -> new StringNode(di.getPhysicalName())).collect(Collectors.toList()));
                }
            }

            return super.visit(searchComparisonNode);
        }
    }

    /**
     * Checks to see if a mcatalog command contains any redundant index predicates and if so eliminates them from the search predicate
     *
     * @param commandNode - Command node to optimize.  Only a mcatalog command is rewritten.
     * @return Node with any redundant index= predicates in a mcatalog command removed
     */
    @Nullable
    private static CommandNode eliminateRedundantIndexFilteringFromMCatalogCommand(CommandNode commandNode) {
        if (commandNode instanceof McatalogCommand) {
            return (CommandNode) commandNode.accept(new McatalogIndexPredicateRewriter());
        }

        return commandNode;
    }

    /**
     * TreeRewriter that walks a predicate and optimizes any predicates of the form (index IN (x y z) AND index = (y))
     * to just (index = "y")
     */
    private final static class McatalogIndexPredicateRewriter extends TreeRewriter {

        @Override
        public Node visit(SearchAndNode searchAndNode) {
            SearchAndNode newNode = (SearchAndNode) super.visit(searchAndNode);

            // Only an AND of exactly two arguments is simplified, with the IN first and the
            // equality second. "index=y AND index IN (x y z)" is left unchanged, and so is an
            // equality whose value is not in the list.
            if (newNode.getArguments().size() == 2 && newNode.getArguments().get(1) instanceof SearchComparisonNode) {
                SearchComparisonNode searchComparisonNode = (SearchComparisonNode) newNode.getArguments().get(1);
                if (searchComparisonNode.getOperator() == Operator.EQUAL) {
                    FieldNode fieldNode = searchComparisonNode.getLhs();
                    if (fieldNode.getFieldName().equals("index")) {
                        if (newNode.getArguments().get(0) instanceof SearchInNode) {
                            SearchInNode searchInNode = (SearchInNode) newNode.getArguments().get(0);
                            if (searchInNode.getLhs().getFieldName().equals("index")) {
                                if (searchInNode.getRhs().contains(searchComparisonNode.getRhs())) {
                                    return searchComparisonNode;
                                }
                            }
                        }
                    }
                }
            }
            return newNode;
        }
    }
}
