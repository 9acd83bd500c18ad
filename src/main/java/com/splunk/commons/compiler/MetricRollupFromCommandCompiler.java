/*
 * Rewrites a FROM command over a metric rollup dataset so that it reads either a raw dataset or
 * one of the rollup's pre-aggregated datasets. compile reads the rollup's properties and looks up
 * its raw and aggregation datasets in the metadata catalog. It then checks each selected
 * aggregate, where-clause dimension and group-by dimension against the rollup's metric list,
 * dimension list and aggregation functions. If every check passes and the query bins by a span,
 * findAggregationDataset filters the aggregation datasets by window and retention, stores a
 * resolved span and retention on each survivor, sorts them and picks one that fits the query's
 * span and time range. In every other case the first raw dataset is used.
 */
package com.splunk.commons.compiler;

import com.google.common.base.Preconditions;
import com.splunk.commons.SplParseContext;
import com.splunk.commons.TimeSpecifierResolver;
import com.splunk.commons.ast.nodes.Expression;
import com.splunk.commons.ast.nodes.IPredicate;
import com.splunk.commons.ast.nodes.ISelection;
import com.splunk.commons.ast.nodes.IWherePredicate;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.FromCommand;
import com.splunk.commons.ast.nodes.expressions.AliasNode;
import com.splunk.commons.ast.nodes.expressions.BinNode;
import com.splunk.commons.ast.nodes.expressions.BinOptionsNode;
import com.splunk.commons.ast.nodes.expressions.ComparisonNode;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.FunctionNode;
import com.splunk.commons.ast.nodes.expressions.SplTimeUnit;
import com.splunk.commons.ast.nodes.expressions.TimeSpanNode;
import com.splunk.commons.ast.nodes.search.IGroupBy;
import com.splunk.commons.datasets.BaseDataset;
import com.splunk.commons.datasets.DatasetReference;
import com.splunk.commons.datasets.IDatasetInfo;
import com.splunk.commons.datasets.IDatasetReference;
import com.splunk.commons.datasets.Properties;
import com.splunk.commons.datasets.Property;
import com.splunk.commons.datasets.PropertyValue;
import com.splunk.commons.visitors.TreeSearch;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

public class MetricRollupFromCommandCompiler extends AbstractFromCommandCompiler {

    /**
     * Property keys read from the rollup dataset's properties (raw list, metric and dimension
     * lists, aggregation functions, summaries) and from each aggregation dataset (window,
     * retention, grace period).
     */
    private static final String RAW_INDEX = "raw";
    private static final String DEFAULT_AGGREGATION = "defaultAggregation";
    private static final String AGGREGATIONS = "aggregations";
    private static final String METRICS = "metricList";
    private static final String IS_METRIC_WHITELIST = "isMetricListWhitelist";
    private static final String AGGREGATION_INDEXES = "summaries";
    private static final String DIMENSIONS = "dimensionList";
    private static final String IS_DIMENSION_WHITELIST = "isDimensionListWhitelist";
    private static final String RETENTION = "retention";
    private static final String AGGREGATION_WINDOW = "aggregationWindow";
    private static final String GRACEPERIOD = "graceperiod";
    /**
     * Keys written onto valid aggregation datasets by findAggregationDataset and read back by the
     * comparators and the selection loop; they hold resolved span and retention in seconds.
     */
    private static final String AGGREGATION_DATASET_SPAN_RESOLVED = "aggregationDatasetSpanResolved";
    private static final String AGGREGATION_DATASET_RETENTION_RESOLVED = "aggregationDatasetRetentionResolved";
    /**
     * Threshold in seconds above which a span is treated as day-scale and the range ends must fall
     * on UTC midnight.
     */
    private static final long DAY_IN_SEC = 86400;

    /**
     * Supplies the metadata catalog, the resolved query time range and the clock used when
     * choosing a dataset.
     */
    private final SplParseContext splParseContext;

    public MetricRollupFromCommandCompiler(@NotNull SplParseContext splParseContext) {
        super(splParseContext.getCompatibilityLevel());
        Preconditions.checkNotNull(splParseContext);
        this.splParseContext = splParseContext;
    }

    @Override
    public FromCommand compile(FromCommand fromCommand) {
        // The FROM dataset must be an IDatasetReference, or the cast throws ClassCastException.
        IDatasetReference datasetReference = (IDatasetReference) fromCommand.getDataset();
        IDatasetInfo datasetInfo = datasetReference.getDatasetInfo();
        Properties properties = datasetInfo.getProperties();

        // Metric dataset properties
        String defaultAggregation = properties.getProperty(DEFAULT_AGGREGATION).getString()
            .orElseThrow(() -> new IllegalStateException(
                String.format("%s is missing for dataset '%s'", DEFAULT_AGGREGATION, datasetInfo.getLogicalName())));
        // Optional properties fall back to empty or false, so with no metricList the default
        // blacklist excludes no metric, and with no aggregations map every metric must use
        // defaultAggregation.
        Properties aggregations = properties.getProperty(AGGREGATIONS).getProperties().orElse(new Properties());
        List<String> metrics = properties.getProperty(METRICS).getStringList().orElse(new ArrayList<>());
        boolean isMetricWhitelist = properties.getProperty(IS_METRIC_WHITELIST).getBoolean().orElse(false);
        List<String> dimensions = properties.getProperty(DIMENSIONS).getStringList().orElse(new ArrayList<>());
        boolean isDimensionWhitelist = properties.getProperty(IS_DIMENSION_WHITELIST).getBoolean().orElse(false);

        // Raw dataset in metric dataset
        List<String> rawIndexes = properties.getProperty(RAW_INDEX).getStringList().orElseThrow(
            () -> new IllegalStateException(
                String.format("rawDatasets are missing for dataset '%s'", datasetInfo.getLogicalName())));
        // Each raw entry is constrained by its module and name, joined with OR.
        IWherePredicate rawIndexesWherePredicate = rawIndexesWherePredicate(rawIndexes);
        // Catalog order decides which raw dataset is the default, because only the first result is
        // used later.
        List<IDatasetInfo> rawDatasets = splParseContext.getMetadataCatalog().query(rawIndexesWherePredicate)
            .collect(Collectors.toList());

        // Aggregation datasets in metric dataset
        List<Properties> aggregationIndexes = properties.getProperty(AGGREGATION_INDEXES).getObjectList().orElseThrow(
            () -> new IllegalStateException(String.format("aggregationDatasets are missing for dataset '%s'",
                datasetInfo.getLogicalName())));
        // Aggregation datasets are looked up in the rollup's own module by each summary's
        // resourceName.
        IWherePredicate aggregationIndexesWherePredicate = aggregationIndexesWherePredicate(datasetInfo.getModule(),
            aggregationIndexes);
        List<IDatasetInfo> aggregationDatasets = splParseContext.getMetadataCatalog()
            .query(aggregationIndexesWherePredicate).collect(Collectors.toList());
        // An aggregation dataset with no string grace period gets "0s" added to its properties
        // before any selection runs.
        for (IDatasetInfo aggregationDataset : aggregationDatasets) {
            if (!aggregationDataset.getProperties().getProperty(GRACEPERIOD).getString().isPresent()) {
                aggregationDataset.getProperties().add(new Property(GRACEPERIOD, "0s"));
            }
        }

        // Only selections whose expression is a function call count as aggregates; plain field
        // selections take no part in the rollup checks.
        List<ISelection> selectedAggregates =
            fromCommand.getSelect().stream().filter((selection) -> (selection.getExpression() instanceof FunctionNode))
                .collect(Collectors.toList());
        if (selectedAggregates.isEmpty()) {
            throw new IllegalArgumentException("Aggregates must not be null.");
        }

        // Starts true and is only ever cleared; the metric loop stops at the first mismatch, while
        // the dimension checks below run regardless and can only clear it further.
        boolean useAggregationDataset = true;
        UserQuery userQuery = new UserQuery(fromCommand);

        // Check if user metric and aggregation function match metric dataset property
        for (ISelection selection : selectedAggregates) {
            // For avg(_value), the metric is taken from a metric_name comparison in the where
            // clause, if there is one.
            String queryMetric = userQuery.getMetric(selection);
            String queryAggregationFunction = UserQuery.getAggregationFunction(selection);

            if (isMetricWhitelist) {
                // If there is a whitelist and query metric is not present in whitelist
                if (!metrics.contains(queryMetric)) {
                    useAggregationDataset = false;
                    break;
                }
            } else {
                // If there is a blacklist and query metric is present in blacklist
                if (metrics.contains(queryMetric)) {
                    useAggregationDataset = false;
                    break;
                }
            }

            // A per-metric entry in aggregations overrides defaultAggregation, and the check
            // compares string forms. For example, with aggregations {cpu: max}, avg(cpu) fails and
            // forces the raw dataset.
            if (aggregations.containsKey(queryMetric)) {
                if (!aggregations.get(queryMetric).toString().equals(queryAggregationFunction)) {
                    useAggregationDataset = false;
                    break;
                }
            } else if (!defaultAggregation.equals(queryAggregationFunction)) {
                useAggregationDataset = false;
                break;
            }
        }

        // Example: where host="a" AND metric_name="cpu" yields ["host"], which must lie inside a
        // whitelist or outside a blacklist.
        List<String> queryWhereDimensions = userQuery.getWhereDimensions();
        if (isDimensionWhitelist) {
            // If there is a whitelist and query where dimension is not present in whitelist
            if (!dimensions.containsAll(queryWhereDimensions) || dimensions.isEmpty()) {
                useAggregationDataset = false;
            }
        } else {
            // If there is a blacklist and query where dimension is present in blacklist
            if (!Collections.disjoint(dimensions, queryWhereDimensions)) {
                useAggregationDataset = false;
            }
        }

        // Group-by fields go through the same whitelist and blacklist rules as where dimensions;
        // bin group-bys are not counted as dimensions.
        List<String> queryGroupByDimensions = userQuery.getGroupByDimensions();
        if (isDimensionWhitelist) {
            // If there is a whitelist and query groupBy dimension is not present in whitelist
            if (!dimensions.containsAll(queryGroupByDimensions) || dimensions.isEmpty()) {
                useAggregationDataset = false;
            }
        } else {
            // If there is a blacklist and query groupBy dimension is present in blacklist
            if (!Collections.disjoint(dimensions, queryGroupByDimensions)) {
                useAggregationDataset = false;
            }
        }

        // An empty raw-dataset query result makes get(0) throw IndexOutOfBoundsException.
        IDatasetInfo newDataset = rawDatasets.get(0); // We always use the raw dataset as default

        if (useAggregationDataset) {
            // The resolved earliest and latest are treated as epoch seconds by
            // findAggregationDataset.
            TimeSpecifierResolver timeSpecifierResolver = new TimeSpecifierResolver(splParseContext);
            long earliestTime = timeSpecifierResolver.getResolvedEarliest();
            long latestTime = timeSpecifierResolver.getResolvedLatest();

            // If no span specified in the user query, raw dataset is used by default
            String querySpan = userQuery.getSpan();

            // A query with no binned span never reads an aggregation dataset, even if every other
            // check passed.
            if (querySpan != null) {
                newDataset =
                    findAggregationDataset(rawDatasets, aggregationDatasets, earliestTime, latestTime, querySpan,
                        splParseContext.getClock().instant());
            }
        }

        // The rebuilt reference names the chosen dataset by kind, module and name and carries its
        // info as the only resolved dataset.
        return fromCommand.with(new DatasetReference(newDataset.getKind(), newDataset.getModule(), newDataset.getName(),
            Collections.singleton(newDataset)));
    }

    /**
     * Each entry is split on dots: "metrics.cpu" becomes module=metrics AND name=cpu, a dotless
     * "cpu" becomes module="" AND name=cpu, and only the first two segments of "a.b.c" are used.
     * An empty list throws on get(0).
     */
    public static IWherePredicate rawIndexesWherePredicate(List<String> rawIndexes) {
        IPredicate predicate;
        if (rawIndexes.get(0).contains(".")) {
            predicate = Expression.equal("module", rawIndexes.get(0).split("\\.")[0])
                .and(Expression.equal("name", rawIndexes.get(0).split("\\.")[1]));
        } else {
            predicate = Expression.equal("module", "").and(Expression.equal("name", rawIndexes.get(0)));
        }
        for (int i = 1; i < rawIndexes.size(); i++) {
            if (rawIndexes.get(i).contains(".")) {
                predicate = predicate.or(Expression.equal("module", rawIndexes.get(i).split("\\.")[0])
                    .and(Expression.equal("name", rawIndexes.get(i).split("\\.")[1])));
            } else {
                predicate = predicate.or(Expression.equal("module", "").and(Expression.equal("name", rawIndexes.get(i))));
            }
        }
        return (IWherePredicate) predicate;
    }

    /**
     * Every entry must carry a string resourceName, or Optional.get throws NoSuchElementException.
     * The module is required in every term.
     */
    public static IWherePredicate aggregationIndexesWherePredicate(String rollupModule,
                                                                   List<Properties> aggregationIndexes) {
        // The first summary seeds the predicate and each later one is ORed in, so summaries
        // "s1","s2" in module m give (module=m AND name=s1) OR (module=m AND name=s2). An empty
        // list throws on get(0).
        IPredicate predicate = Expression.equal("module", rollupModule).and(
            Expression.equal("name", aggregationIndexes.get(0).getProperty("resourceName").getString().get()));
        for (int i = 1; i < aggregationIndexes.size(); i++) {
            predicate = predicate
                .or(Expression.equal("module", rollupModule).and(
                    Expression.equal("name", aggregationIndexes.get(i).getProperty("resourceName").getString().get())));
        }
        return (IWherePredicate) predicate;
    }

    /**
     * Adapter providing convenience methods for querying Splunk specific artifacts.
     */
    private static final class UserQuery {
        /**
         * The FROM command whose where clause and group-by list are read.
         */
        private FromCommand node;
        /**
         * Overwritten by every getMetric call.
         */
        private String metric;
        /**
         * Rebuilt from scratch on each getWhereDimensions call.
         */
        private List<String> whereDimensions;

        private UserQuery(FromCommand node) {
            this.node = node;
        }

        /**
         * The metric is the text of the first argument of the aggregate, whether the selection is
         * the function itself or an alias around it.
         */
        public String getMetric(ISelection selection) {
            if (selection instanceof FunctionNode) {
                metric = ((FunctionNode) selection).getArguments().get(0).toString();
            } else if (selection instanceof AliasNode) {
                metric = ((FunctionNode) selection.getExpression()).getArguments().get(0).toString();
            }
            // avg(_value) with where metric_name="cpu" resolves to the right-hand side text of
            // that comparison; without such a comparison the metric stays "_value".
            if (metric.equals("_value")) {
                if (node.getWhere() != null) {
                    // Searches the whole where tree and uses the first comparison whose left side
                    // reads metric_name.
                    TreeSearch finder = new TreeSearch(n -> n instanceof ComparisonNode
                        && ((ComparisonNode) n).getLhs().toString().equals("metric_name"));

                    if (finder.any((Node) node.getWhere())) {
                        metric = ((ComparisonNode) finder.findFirst((Node) node.getWhere())).getRhs().toString();
                    }
                }
            }
            return metric;
        }

        /**
         * Static because it needs only the selection; any selection other than a function or an
         * alias of one throws.
         */
        public static String getAggregationFunction(ISelection selection) {
            if (selection instanceof FunctionNode) {
                return ((FunctionNode) selection).getFunctionName();
            } else if (selection instanceof AliasNode) {
                return ((FunctionNode) selection.getExpression()).getFunctionName();
            }
            throw new IllegalArgumentException("Selection is not valid.");
        }

        /**
         * Collects the left side of every comparison in the where tree except metric_name, so a
         * field compared twice appears twice. A missing where clause gives an empty list.
         */
        public List<String> getWhereDimensions() {
            whereDimensions = new ArrayList<>();
            if (node.getWhere() != null) {
                TreeSearch finder = new TreeSearch(
                    n -> n instanceof ComparisonNode && !((ComparisonNode) n).getLhs().toString()
                        .equals("metric_name"));
                if (finder.any((Node) node.getWhere())) {
                    for (Node dimensionNode : finder.findAll((Node) node.getWhere())) {
                        whereDimensions.add(((ComparisonNode) dimensionNode).getLhs().toString());
                    }
                }
            }
            return whereDimensions;
        }

        /**
         * Only plain field group-bys count as dimensions; bins and other group-by kinds are
         * skipped.
         */
        public List<String> getGroupByDimensions() {
            List<String> groupByDimensions = new ArrayList<>();
            for (IGroupBy groupBy : node.getGroupBy()) {
                if (groupBy instanceof FieldNode) {
                    groupByDimensions.add(((FieldNode) groupBy).getFieldName());
                }
            }
            return groupByDimensions;
        }

        /**
         * Returns the span text of the first bin group-by that has one, such as "30m", or null
         * when no bin carries a span.
         */
        public String getSpan() {
            for (IGroupBy groupBy : node.getGroupBy()) {
                if (groupBy instanceof BinNode) {
                    BinOptionsNode binOpts = ((BinNode) groupBy).getBinOptions();
                    if (binOpts != null && binOpts.getSpan() != null) {
                        return binOpts.getSpan().getValue();
                    }
                }
            }
            return null;
        }
    }

    /**
     * Validate aggregation datasets and find the best aggregation dataset that matches the user query. Stores the
     * resolved span and retention as properties on each valid aggregation dataset.
     *
     * @param rawDatasets         raw datasets
     * @param aggregationDatasets aggregation datasets
     * @param earliestTime        user query resolved earliest time
     * @param latestTime          user query resolved latest time
     * @param querySpan           user query span
     * @param currentTime         current time
     *
     * @return best aggregation dataset
     */
    public static IDatasetInfo findAggregationDataset(List<IDatasetInfo> rawDatasets,
                                                      List<IDatasetInfo> aggregationDatasets,
                                                      long earliestTime,
                                                      long latestTime,
                                                      @NotNull String querySpan,
                                                      Instant currentTime) {
        // Throws NullPointerException at once for a null span rather than later in TimeSpanNode.
        Preconditions.checkNotNull(querySpan);

        // Check aggregationDataset 'retention' property.
        // If the value is larger, then it is out of timeRange --> not valid.
        List<IDatasetInfo> validAggregationDatasets = new ArrayList<>();

        for (IDatasetInfo aggregationDataset : aggregationDatasets) {
            // aggregationWindow and retention must be present as strings, or Optional.get throws.
            // A window that does not divide an hour or a day evenly resolves to 0, and such
            // datasets are never valid.
            long aggregationDatasetSpan = resolveAggregationDatasetSpan(
                aggregationDataset.getProperties().getProperty(AGGREGATION_WINDOW).getString().get());
            TimeSpanNode aggregationDatasetRetentionTimeComponents = new TimeSpanNode(
                aggregationDataset.getProperties().getProperty(RETENTION).getString().get());
            long aggregationDatasetRetentionResolved =
                aggregationDatasetRetentionTimeComponents.getTimeAmount().toSeconds();
            long aggregationDatasetRetentionTimeAmount =
                aggregationDatasetRetentionTimeComponents.getTimeAmount().getAmount();
            SplTimeUnit aggregationDatasetRetentionTimeUnit =
                aggregationDatasetRetentionTimeComponents.getTimeAmount().getTimeUnit();

            // A retention given in days is subtracted from now as whole days. For example, with a
            // 7d retention and now at day 10 00:00, the cutoff is day 3, so an earliest time of
            // day 5 is within retention.
            if (aggregationDatasetRetentionTimeUnit.equals(SplTimeUnit.DAY)) {
                // A dataset is valid only when the query's earliest time is no older than now
                // minus retention.
                if (aggregationDatasetSpan != 0 && !currentTime
                    .minus(aggregationDatasetRetentionTimeAmount, ChronoUnit.DAYS)
                    .isAfter(Instant.ofEpochSecond(earliestTime))) {

                    // Track aggregationDatasetSpanResolved and aggregationDatasetRetentionResolved for extra filter
                    // appending and sorting
                    ((BaseDataset) aggregationDataset).updateDatasetProperties(
                        new Property(AGGREGATION_DATASET_SPAN_RESOLVED,
                            new PropertyValue(aggregationDatasetSpan)));
                    ((BaseDataset) aggregationDataset).updateDatasetProperties(
                        new Property(AGGREGATION_DATASET_RETENTION_RESOLVED,
                            new PropertyValue(aggregationDatasetRetentionResolved)));

                    // Both properties must be stored before the sort, because the comparators read
                    // them back from the dataset JSON.
                    validAggregationDatasets.add(aggregationDataset);
                }
            } else {
                // Other retention units use resolved seconds. For example, with a 24h retention
                // (86400) and now = 100000, the cutoff is 13600, so earliest = 20000 is valid and
                // earliest = 10000 is not.
                if (aggregationDatasetSpan != 0
                    && (currentTime.getEpochSecond() - aggregationDatasetRetentionResolved) <= earliestTime) {
                    ((BaseDataset) aggregationDataset).updateDatasetProperties(
                        new Property(AGGREGATION_DATASET_SPAN_RESOLVED,
                            new PropertyValue(aggregationDatasetSpan)));
                    ((BaseDataset) aggregationDataset).updateDatasetProperties(
                        new Property(AGGREGATION_DATASET_RETENTION_RESOLVED,
                            new PropertyValue(aggregationDatasetRetentionResolved)));

                    validAggregationDatasets.add(aggregationDataset);
                }
            }
        }

        // We need the smallest span dataset but if there are multiple with the same
        // smallest span, then we need to longest retention of those.
        Collections.sort(validAggregationDatasets,
            getSpanComparator().thenComparing(getRetentionComparator().reversed()));

        // Choose the dataset that is with the smallest span but longest retention period.
        // For example: validAggregationDatasets sorted: {10min, 2h7d, 2h30d, 1d90d, 1d180d}
        // 1.querySpan = 30min, latestTime = 10:30, earliestTime = 10:00 --> 10min match
        // 2.querySpan = 2h, latestTime = 10:00, earliestTime = 8:00 --> 2h7d match
        // 3.querySpan = 1d, latestTime = startOfTheDay(xx-xx-xx 00:00:00), earliestTime = 90d ago --> 1d90d match
        IDatasetInfo bestDataset = rawDatasets.get(0);
        // For example, "30m" resolves to 1800 seconds; every valid dataset's span is nonzero, so
        // the modulo tests below never divide by zero.
        TimeSpanNode querySpanTimeComponents = new TimeSpanNode(querySpan);
        long querySpanResolved = querySpanTimeComponents.getTimeAmount().toSeconds();

        // Datasets are visited from smallest span upward. An exact span match stops the search,
        // while a divisible match is kept and may be replaced by a later, larger one. For example,
        // a 1d query with 1h and 1d datasets first takes 1h through the divisible branch, then
        // switches to 1d and stops.
        for (IDatasetInfo aggregationDataset : validAggregationDatasets) {
            // Reads back the span stored during validation, in seconds.
            long aggregationDatasetSpan = Properties
                .fromJsonObject((JSONObject) aggregationDataset.getJSON().get("properties"))
                .getProperty(AGGREGATION_DATASET_SPAN_RESOLVED).getNumber().get();

            // For day-scale spans the resolved seconds are compared: "7d" over "1d" gives
            // 604800 % 86400 == 0. Both range ends must also fall on UTC midnight.
            if (querySpanResolved >= DAY_IN_SEC && aggregationDatasetSpan >= DAY_IN_SEC) {
                // If querySpan in days and querySpan is divisible by aggregationDatasetSpan
                if (querySpanResolved % aggregationDatasetSpan == 0) {
                    // If the time of earliestTime and latestTime in UTC is 12 am.
                    if (checkQueryTimeRangeAlignmentForDay(earliestTime, latestTime)) {
                        // Will retain this result as bestDataset only if no better result found in future
                        bestDataset = aggregationDataset;

                        // If querySpan = aggregationDatasetSpan and the time of earliestTime and latestTime in UTC is
                        // 12am
                        if (querySpanResolved == aggregationDatasetSpan &&
                            checkQueryTimeRangeAlignmentForDay(earliestTime, latestTime)) {
                            break;
                        }
                    }
                }
            } else if (querySpanResolved == aggregationDatasetSpan &&
                checkQueryTimeRangeAlignment(earliestTime, latestTime, aggregationDatasetSpan)) {
                // Example: a 30m query with earliest 1800 and latest 3600 matches a 30m dataset,
                // since both ends are multiples of 1800.
                bestDataset = aggregationDataset;
                break;
            } else if (querySpanResolved % aggregationDatasetSpan == 0 &&
                checkQueryTimeRangeAlignment(earliestTime, latestTime, aggregationDatasetSpan)) {
                // Example: a 30m query over a 10m dataset passes with 1800 % 600 == 0 when both
                // ends are multiples of 600.
                bestDataset = aggregationDataset;
            }
        }

        return bestDataset;
    }

    /**
     * Minute windows must divide 60 and hour windows must divide 24: "15m" gives 900, "2d" gives
     * 172800 and "5h" gives 0 because 24 % 5 is 4. A zero minute or hour amount throws
     * ArithmeticException from the modulo, and units other than minute, hour or day throw
     * IllegalArgumentException.
     */
    private static long resolveAggregationDatasetSpan(String span) {
        TimeSpanNode aggregationDatasetSpanTimeComponents = new TimeSpanNode(span);
        long timeAmount = aggregationDatasetSpanTimeComponents.getTimeAmount().getAmount();
        SplTimeUnit timeUnit = aggregationDatasetSpanTimeComponents.getTimeAmount().getTimeUnit();

        if (timeUnit.equals(SplTimeUnit.MINUTE) && 60 % timeAmount != 0) {
            return 0;
        } else if (timeUnit.equals(SplTimeUnit.HOUR) && 24 % timeAmount != 0) {
            return 0;
        } else {
            switch (timeUnit) {
                case MINUTE:
                    return timeAmount * 60;
                case HOUR:
                    return timeAmount * 3600;
                case DAY:
                    return timeAmount * 3600 * 24;
                default:
                    throw new IllegalArgumentException("Invalid SplTimeUnit provided.");
            }
        }
    }

    /**
     * Parses the stored span from the dataset JSON on every comparison; a dataset without it makes
     * Optional.get throw.
     */
    private static Comparator<IDatasetInfo> getSpanComparator() {
        return Comparator.comparingLong((o) -> {
            return Properties.fromJsonObject((JSONObject) o.getJSON().get("properties"))
                .getProperty(AGGREGATION_DATASET_SPAN_RESOLVED).getNumber().get();
        });
    }

    /**
     * Same as the span comparator but for retention, which the caller reverses so that longer
     * retention sorts first.
     */
    private static Comparator<IDatasetInfo> getRetentionComparator() {
        return Comparator.comparingLong((o) -> {
            return Properties.fromJsonObject((JSONObject) o.getJSON().get("properties"))
                .getProperty(AGGREGATION_DATASET_RETENTION_RESOLVED).getNumber().get();
        });
    }

    /**
     * Both ends must be exactly 00:00:00 UTC: 86400 passes, while 90000 (01:00) fails.
     */
    private static boolean checkQueryTimeRangeAlignmentForDay(long earliestTime, long latestTime) {
        ZonedDateTime earliestTimeDate = Instant.ofEpochSecond(earliestTime).atZone(ZoneOffset.UTC);
        ZonedDateTime latestTimeDate = Instant.ofEpochSecond(latestTime).atZone(ZoneOffset.UTC);
        return earliestTimeDate.getHour() == 0 && earliestTimeDate.getMinute() == 0 &&
            earliestTimeDate.getSecond() == 0 && latestTimeDate.getHour() == 0 && latestTimeDate.getMinute() == 0 &&
            latestTimeDate.getSecond() == 0;
    }

    /**
     * Both ends must be multiples of the dataset span; an earliest of exactly 1 is also accepted.
     * For example, with span 600, 1200..3000 passes and 1300..3000 fails.
     */
    private static boolean checkQueryTimeRangeAlignment(long earliestTime,
                                                        long latestTime,
                                                        long aggregationDatasetSpan) {

        return (earliestTime % aggregationDatasetSpan == 0 || earliestTime == 1) &&
            latestTime % aggregationDatasetSpan == 0;
    }
}
