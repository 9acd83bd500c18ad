/*
 * Rewrites a FROM over a catalog dataset into a FROM over a transient dataset built from a
 * generated command, and the dataset's name picks the command. "datasets" becomes an in-memory
 * table of catalog entries. "metrics" becomes an McatalogCommand, with the WHERE folded into its
 * search predicate where possible. "sourcetypes", "sources" and "hosts" become a MetadataCommand.
 * For these three, IndexConstraintExtractor moves index="..." equality tests from the WHERE into
 * the command, and its unsupported flag decides whether that extraction is kept or the original
 * WHERE is restored.
 */
package com.splunk.commons.compiler;

import com.splunk.commons.CompatibilityLevel;
import com.splunk.commons.ast.nodes.Command;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.Expression;
import com.splunk.commons.ast.nodes.ISearchPredicate;
import com.splunk.commons.ast.nodes.ISelection;
import com.splunk.commons.ast.nodes.IWherePredicate;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.FromCommand;
import com.splunk.commons.ast.nodes.commands.McatalogCommand;
import com.splunk.commons.ast.nodes.commands.MetadataCommand;
import com.splunk.commons.ast.nodes.expressions.AggregateFunction;
import com.splunk.commons.ast.nodes.expressions.AndNode;
import com.splunk.commons.ast.nodes.expressions.ArrayNode;
import com.splunk.commons.ast.nodes.expressions.ComparisonNode;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.FunctionNode;
import com.splunk.commons.ast.nodes.expressions.MapNode;
import com.splunk.commons.ast.nodes.expressions.Operator;
import com.splunk.commons.ast.nodes.expressions.OrNode;
import com.splunk.commons.ast.nodes.expressions.StringNode;
import com.splunk.commons.ast.nodes.expressions.TypeNode;
import com.splunk.commons.ast.nodes.search.SearchModifier;
import com.splunk.commons.datasets.IDatasetInfo;
import com.splunk.commons.datasets.IDatasetReference;
import com.splunk.commons.datasets.MemoryDataset;
import com.splunk.commons.visitors.TreeRewriter;

import java.sql.Timestamp;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;

public class CatalogFromCommandCompiler extends AbstractFromCommandCompiler {
    protected CatalogFromCommandCompiler(CompatibilityLevel compatibilityLevel) {
        super(compatibilityLevel);
    }

    @Override
    public FromCommand compile(FromCommand fromCommand) {
        // The cast expects the FROM to name a dataset reference; any other dataset type throws
        // ClassCastException here.
        IDatasetReference datasetReference = (IDatasetReference) fromCommand.getDataset();
        switch (datasetReference.getName()) {
            case "datasets":
                return compileDatasets(datasetReference, fromCommand);
            case "metrics":
                return compileMetrics(datasetReference, fromCommand);
            case "sourcetypes":
            case "sources":
            case "hosts":
                return compileMetadata(datasetReference, fromCommand);
            default:
                // Any name other than the five listed fails the compile.
                throw new IllegalStateException("Unsupported catalog dataset '" + datasetReference.getName() + '\'');
        }
    }

    private FromCommand compileMetadata(IDatasetReference datasetReference, FromCommand fromCommand) {
        MetadataCommand.Type type;
        switch (datasetReference.getName()) {
            case "sourcetypes":
                type = MetadataCommand.Type.Sourcetypes;
                break;
            case "sources":
                type = MetadataCommand.Type.Sources;
                break;
            case "hosts":
                type = MetadataCommand.Type.Hosts;
                break;
            default:
                throw new IllegalStateException("Dataset Not Supported.");
        }
        // newWhere keeps the original WHERE when there is none or when extraction turns out to be
        // unsupported.
        IWherePredicate newWhere = fromCommand.getWhere();
        final CommandNode commandNode;
        if (fromCommand.getWhere() != null) {
            IndexConstraintExtractor extractor = new IndexConstraintExtractor();
            // The extractor returns the WHERE with each absorbed index equality removed, or null
            // when nothing else is left. For example, WHERE index="a" AND x=1 comes back as an AND
            // holding only x=1, and {a} is collected.
            newWhere = (IWherePredicate) fromCommand.getWhere().getNode().accept(extractor);
            // An unsupported shape throws away the partial rewrite: the command gets no index list
            // and the full original WHERE is kept, so filtering still happens afterwards.
            if (extractor.isUnsupported()) {
                commandNode = new MetadataCommand(type);
                newWhere = fromCommand.getWhere();
            } else {
                commandNode = new MetadataCommand(type, extractor.getIndexConstraints());
            }
        } else {
            commandNode = new MetadataCommand(type);
        }
        // The WHERE passed here is null when every predicate was an absorbed index constraint.
        return fromCommand.with(fromCommand.getDataset().toTransient(commandNode), newWhere);
    }

    /**
     * Visitor that removes index constraints from a WHERE tree by returning null for each one it
     * absorbs; parent AND and OR nodes rebuild themselves without the nulls, or vanish when
     * nothing is left. unsupported is set for shapes it does not handle, and the caller then
     * ignores the rewritten tree and the collected indexes.
     */
    private static class IndexConstraintExtractor extends TreeRewriter {
        private boolean unsupported;
        /**
         * Index names from every absorbed comparison; being a set, repeated names collapse into
         * one.
         */
        private final Set<String> indexConstraints = new HashSet<>();

        public boolean isUnsupported() {
            return unsupported;
        }

        @NotNull
        public Set<String> getIndexConstraints() {
            return indexConstraints;
        }

        @Override
        public Node visit(AndNode andNode) {
            List<TypeNode> args = new ArrayList<>();
            for (TypeNode typeNode : andNode.getArguments()) {
                args.add((TypeNode) typeNode.accept(this));
            }
            // If no argument was removed, the original node is returned.
            if (args.stream().noneMatch(Objects::isNull)) {
                return andNode;
            }
            List<IWherePredicate> newArgs = new ArrayList<>();
            // Counts arguments that were either removed or replaced by a different node.
            int noChanges = 0;
            for (int i = 0; i < args.size(); i++) {
                TypeNode newArg = args.get(i);
                if (newArg != null) {
                    newArgs.add((IWherePredicate) newArg);
                }
                if (newArg == null || newArg != andNode.getArguments().get(i)) {
                    noChanges++;
                }

            }
            // More than one such argument is rejected. index="a" AND index="b" removes two and
            // sets unsupported, while index="a" AND x=1 removes one and is accepted.
            if (noChanges > 1) {
                unsupported = true;
            }
            // An AND whose arguments were all absorbed returns null, so its parent sees it as
            // removed too.
            if (newArgs.isEmpty()) {
                return null;
            }
            return new AndNode(newArgs);
        }

        @Override
        public Node visit(OrNode orNode) {
            // When rewriteNodes hands back the very same list, nothing was absorbed and the OR is
            // kept as is.
            List<TypeNode> args = rewriteNodes(orNode.getArguments());
            if (args == orNode.getArguments()) {
                return orNode;
            }
            List<IWherePredicate> newArgs = new ArrayList<>();
            for (int i = 0; i < args.size(); i++) {
                TypeNode newArg = args.get(i);
                TypeNode orgArg = orNode.getArguments().get(i);
                if (newArg != null) {
                    newArgs.add((IWherePredicate) newArg);
                }
                // An AND under an OR that was changed or removed is rejected.
                if (orgArg instanceof AndNode && orgArg != newArg) {
                    unsupported = true;
                }
            }
            // An OR is absorbed only whole. index="a" OR index="b" drops out and collects {a, b},
            // whereas index="a" OR x=1 keeps one of two arguments and sets unsupported.
            if (newArgs.size() != orNode.getArguments().size() && !newArgs.isEmpty()) {
                unsupported = true;
            }
            if (newArgs.isEmpty()) {
                return null;
            }
            return new OrNode(newArgs);
        }

        @Override
        public Node visit(ComparisonNode comparisonNode) {
            // Only comparisons whose left side is the field named index are inspected; everything
            // else goes to the default rewrite.
            if (comparisonNode.getLhs() instanceof FieldNode && ((FieldNode) comparisonNode.getLhs()).getFieldName().equals("index")) {
                // Only index = "string" is absorbed. Any other operator or right-hand side on
                // index, such as index!="a" or a field on the right, marks the whole WHERE
                // unsupported.
                if (comparisonNode.getOperator() == Operator.EQUAL && comparisonNode.getRhs() instanceof StringNode) {
                    indexConstraints.add(((StringNode) comparisonNode.getRhs()).getValue());
                    return null;
                }
                unsupported = true;
            }
            return super.visit(comparisonNode);
        }
    }

    /**
     * Builds an McatalogCommand whose search predicate starts from the indexes of the dataset
     * infos.
     */
    private static FromCommand compileMetrics(IDatasetReference datasetReference, FromCommand fromCommand) {
        List<IDatasetInfo> datasetInfos = datasetReference.getDatasetInfos();
        ISearchPredicate searchPredicate = buildIndexesSearchPredicate(datasetInfos);

        IWherePredicate wherePredicate = fromCommand.getWhere();
        final Pair<ISearchPredicate, IWherePredicate> newSearchPredicate =
            convertWhereToSearchPredicate(wherePredicate, searchPredicate, SearchModifier.NONE, datasetInfos);
        // A search predicate that comes back as a different object is taken to mean the WHERE was
        // absorbed, so the WHERE is removed from the FROM.
        if (newSearchPredicate.getLeft() != searchPredicate) {
            wherePredicate = null;
        }

        // The rewriter gathers aggregate functions from the selections for the command and is
        // given a predicate that matches functions named like AggregateFunction.VALUES.
        MetricsProjectionRewriter metricsProjectionRewriter = new MetricsProjectionRewriter(
                fromCommand,
                fn -> fn.getFunctionName().equals(AggregateFunction.VALUES.toString())
        );
        List<ISelection> newSelections = new ArrayList<>();
        fromCommand.getSelect().forEach(s -> newSelections.add((ISelection) s.getTypeNode().accept(metricsProjectionRewriter)));

        // If the rewriter gathered no aggregate function, the query is rejected.
        if (metricsProjectionRewriter.getAggregateFunctions().isEmpty()) {
            throw new IllegalStateException("Query from Metric dataset '" +
                    fromCommand.getDataset() +
                    "' must select at least one aggregate function.");
        }

        // The FROM's group-by goes into the McatalogCommand, and the FROM keeps the possibly
        // dropped WHERE and the rewritten selections.
        return fromCommand.with(
                fromCommand.getDataset().toTransient(new McatalogCommand(
                        new ArrayList<>(metricsProjectionRewriter.getAggregateFunctions()),
                        newSearchPredicate.getLeft(),
                        fromCommand.getGroupBy(),
                        false,
                        false, datasetInfos)),
                wherePredicate,
                null,
                newSelections);
    }

    /**
     * Lists catalog datasets as an in-memory table, queried with the single-element list "job".
     * Each dataset becomes one map row with eight string columns, and rows are sorted by name. The
     * stream is consumed once, by the collector.
     */
    private static FromCommand compileDatasets(IDatasetReference datasetReference, FromCommand fromCommand) {
        Stream<IDatasetInfo> datasetInfos =
            datasetReference.getDatasetInfo().getMetadataCatalog().getDatasets(Collections.singletonList("job"));
        MemoryDataset memoryDataset = new MemoryDataset(
            new ArrayNode(
                datasetInfos.
                    sorted(new DatasetInfoComparator()).
                    map(di -> new MapNode(Arrays.asList(
                        makeField("name", di.getName()),
                        makeField("kind", di.getKind()),
                        makeField("module", di.getModule()),
                        makeField("owner", di.getOwner()),
                        makeField("created-by", di.getCreatedBy()),
                        makeField("created", toUtcString(di.getCreated())),
                        makeField("modified-by", di.getModifiedBy()),
                        makeField("modified", toUtcString(di.getModified()))
                    ))).
                    collect(Collectors.toList())));
        return fromCommand.with(fromCommand.getDataset().toTransient(Command.from(memoryDataset)));
    }

    /**
     * ZonedDateTime.toString gives ISO-8601 text with a Z offset; a null timestamp throws
     * NullPointerException, so created and modified must be set.
     */
    private static String toUtcString(Timestamp timestamp) {
        return ZonedDateTime.ofInstant(timestamp.toInstant(), ZoneOffset.UTC).toString();
    }

    /**
     * Each column pairs a field-name key with a string literal value.
     */
    private static MapNode.KeyValuePair makeField(String name, String value) {
        return new MapNode.KeyValuePair(Expression.field(name), Expression.string(value));
    }

    /**
     * Orders by String.compareTo, which compares UTF-16 code units, so uppercase names sort before
     * lowercase ones; a null name throws.
     */
    private static class DatasetInfoComparator implements Comparator<IDatasetInfo> {
        @Override
        public int compare(IDatasetInfo o1, IDatasetInfo o2) {
            return o1.getName().compareTo(o2.getName());
        }
    }
}
