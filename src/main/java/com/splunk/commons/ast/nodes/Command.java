package com.splunk.commons.ast.nodes;

import com.splunk.commons.ast.antlr.SplV2Parser;
import com.splunk.commons.ast.nodes.commands.DatamodelCommand;
import com.splunk.commons.ast.nodes.commands.FieldProperties;
import com.splunk.commons.ast.nodes.commands.FromCommand;
import com.splunk.commons.ast.nodes.commands.GroupByCommand;
import com.splunk.commons.ast.nodes.commands.InputlookupCommand;
import com.splunk.commons.ast.nodes.commands.LoadJobCommand;
import com.splunk.commons.ast.nodes.commands.MStatsCommand;
import com.splunk.commons.ast.nodes.commands.McatalogCommand;
import com.splunk.commons.ast.nodes.commands.MvexpandCommand;
import com.splunk.commons.ast.nodes.commands.SavedsearchCommand;
import com.splunk.commons.ast.nodes.commands.SearchCommand;
import com.splunk.commons.ast.nodes.commands.TStatsCommand;
import com.splunk.commons.ast.nodes.commands.TStatsOptions;
import com.splunk.commons.ast.nodes.commands.UnionCommand;
import com.splunk.commons.ast.nodes.commands.UnknownCommand;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.search.IGroupBy;
import com.splunk.commons.datasets.AbstractDataset;
import com.splunk.commons.datasets.Dataset;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates common search command nodes.
 */
public final class Command
{
    /**
     * Holds only static factories, so it is never instantiated.
     */
    private Command()
    {
    }

    @NotNull
    public static DatamodelCommand datamodel(String datamodelName, String datasetName) {
        // Defaults to the SEARCH mode.
        return new DatamodelCommand(datamodelName, datasetName, DatamodelCommand.DatamodelSearchMode.SEARCH);
    }

    @NotNull
    public static DatamodelCommand datamodel(String datamodelName, String datasetName, DatamodelCommand.DatamodelSearchMode searchMode) {
        return new DatamodelCommand(datamodelName, datasetName, searchMode);
    }


    /**
     * Construct a from node for the given dataset.
     *
     * @param dataset dataset node
     * @return from node with the correct properties.
     */
    @NotNull
    public static FromCommand from(@NotNull AbstractDataset dataset)
    {
        // The from overloads differ between Dataset and AbstractDataset parameters. The overload
        // is picked at compile time from the static type of the arguments.
        return new FromCommand(dataset);
    }

    /**
     * Construct a from node with the specified where clause
     *
     * @param dataset dataset node
     * @return from node with the correct properties.
     */
    @NotNull
    public static FromCommand from(@NotNull Dataset dataset, IWherePredicate where)
    {
        return new FromCommand(dataset, where);
    }

    /**
     * Construct a from node with the specified limit and order by clause
     *
     * @param dataset dataset node
     * @return from node with the correct properties.
     */
    @NotNull
    public static FromCommand from(@NotNull AbstractDataset dataset, List<IOrdering> orderby, int limit)
    {
        return new FromCommand(dataset, orderby, limit);
    }

    /**
     * Construct a from node with the specified where clause and selections
     *
     * @param dataset dataset node
     * @return from node with the correct properties.
     */
    @NotNull
    public static FromCommand from(@NotNull AbstractDataset dataset, IWherePredicate where, List<ISelection> selections)
    {
        return new FromCommand(dataset, where, selections);
    }

    /**
     * Construct a from node with the specified selections
     *
     * @param dataset dataset node
     * @return from node with the correct properties.
     */
    @NotNull
    public static FromCommand from(@NotNull AbstractDataset dataset, List<ISelection> selections)
    {
        return new FromCommand(dataset, selections);
    }

    /**
     * Construct a from node with the specified where clause, group by and selections
     *
     * @param dataset dataset node
     * @return from node with the correct properties.
     */
    @NotNull
    public static FromCommand from(@NotNull Dataset dataset, IWherePredicate where, List<IGroupBy> groupBy, List<ISelection> selections)
    {
        // Delegates with no order-by.
        return from(dataset, where, groupBy, selections, null);
    }

    /**
     * Construct a from node with the specified where clause, group by, selections and order by clause
     *
     * @param dataset dataset node
     * @param where {@link IWherePredicate} instance
     * @param groupBy list of {@link IGroupBy} instances
     * @param selections list of {@link ISelection} instances
     * @param orderby list of {@link IOrdering} instances
     * @return from node with the correct properties.
     */
    @NotNull
    public static FromCommand from(@NotNull Dataset dataset, IWherePredicate where, List<IGroupBy> groupBy, List<ISelection> selections, List<IOrdering> orderby)
    {
        return new FromCommand(dataset, where, groupBy, selections, orderby);
    }

    /**
     * Construct a from node with the specified group by and selections
     *
     * @param dataset dataset node
     * @return from node with the correct properties.
     */
    @Nullable
    public static FromCommand from(@NotNull AbstractDataset dataset, List<IGroupBy> groupBy, List<ISelection> selections)
    {
        // The where clause and order-by are passed as null.
        return new FromCommand(dataset, null, groupBy, selections, null);
    }

    /**
     * Construct a from node with the specified limit and order by clause
     *
     * @param dataset dataset node
     * @return from node with the correct properties.
     */
    @Nullable
    public static FromCommand from(@NotNull AbstractDataset dataset, IWherePredicate where, List<IGroupBy> groupBy, List<ISelection> selections, List<IOrdering> orderby, int limit, int offset, boolean distinct)
    {
        // The two positions not exposed by this overload are passed as null.
        return new FromCommand(dataset, null, where, groupBy, selections, null, orderby, limit, offset, distinct);
    }

    /**
     * Construct an InputlookupCommand node with the provided nodes as children.
     *
     * @param lookupName name of the lookup
     * @return an InputlookupCommand node with the provided properties.
     */
    @NotNull
    public static InputlookupCommand inputlookup(@NotNull String lookupName)
    {
        return new InputlookupCommand(lookupName);
    }

    /**
     * Construct an InputlookupCommand node with the provided nodes as children.
     *
     * @param lookupName name of the lookup
     * @param where a {@link ISearchPredicate} instance
     * @return an InputlookupCommand node with the provided properties.
     */
    @NotNull
    public static InputlookupCommand inputlookup(@NotNull String lookupName, ISearchPredicate where)
    {
        return new InputlookupCommand(lookupName, where);
    }

    /**
     * Construct an {@link LoadJobCommand} node with the provided name (job id).
     *
     * @param jobName name of saved search job
     * @return an LoadJobCommand node with the provided properties.
     */
    @NotNull
    public static LoadJobCommand loadjob(@NotNull String jobName)
    {
        return new LoadJobCommand(jobName);
    }

    /**
     * Construct an {@link MStatsCommand} with the provided nodes as children.
     *
     * @param aggregates a list of {@link ISelection} instances
     * @param byFields a list of {@link IGroupBy} instances
     * @param where a {@link ISearchPredicate} instance
     * @return an {@link MStatsCommand} with the provided properties.
     */
    @Nullable
    public static MStatsCommand mstats(List<ISelection> aggregates, List<IGroupBy> byFields, ISearchPredicate where)
    {
        // The final constructor argument is always null here.
        return new MStatsCommand(aggregates, byFields, where, null);
    }

    /**
     * Construct a McatalogCommand node with the provided nodes as children.
     *
     * @param values a list of {@link ISelection} instances
     * @param predicate a {@link ISearchPredicate} instance
     * @param groupByNodes a list of {@link IGroupBy} instances
     * @param prestats true if the output is suitable for use with prestats or sistats commands
     * @param append true if the mcatalog result set should not replace the existing output
     * @return an {@link McatalogCommand} with the provided properties.
     */
    @NotNull
    public static McatalogCommand mcatalog(
            @NotNull List<ISelection> values,
                       ISearchPredicate predicate,
                       List<IGroupBy> groupByNodes,
                       Boolean prestats,
                       Boolean append)
    {
        // prestats and append are boxed, so null can be passed through to the command.
        return new McatalogCommand(values, predicate, groupByNodes, prestats, append);
    }

    /**
     * @param fieldName name of the multivalued field.
     * @param limit maximum number of mvexpanded values
     * @return a {@link MvexpandCommand} instance with the provided properties.
     */
    @NotNull
    public static MvexpandCommand mvexpand(@NotNull String fieldName, int limit)
    {
        // The limit is passed through unchecked.
        return new MvexpandCommand(fieldName, limit);
    }

    /**
     * @param fieldName name of the multivalued field.
     * @return a {@link MvexpandCommand} instance with the provided properties.
     */
    @NotNull
    public static MvexpandCommand mvexpand(@NotNull String fieldName)
    {
        return new MvexpandCommand(fieldName);
    }

    /**
     * Construct a SavedsearchCommand node with the given name.
     *
     * @param savedsearchName name of the saved search
     * @return a {@link SavedsearchCommand} with the provided properties.
     */
    @NotNull
    public static SavedsearchCommand savedsearch(@NotNull String savedsearchName)
    {
        return new SavedsearchCommand(savedsearchName);
    }

    /**
     * Search command wrapper, this entry point is identical
     * in behaviour to the `search` command but is used to mark the beginning
     * of a pipeline.
     *
     * @return a new search command node without a search expression
     */
    @NotNull
    public static SearchCommand search()
    {
        return new SearchCommand();
    }

    /**
     * Search command wrapper, this entry point is identical
     * in behaviour to the `search` command but is used to mark the beginning
     * of a pipeline, only it takes a pre-built expression as the predicate
     * instead of the string version.
     *
     * @return a new search command node with the provided predicate as the search expression
     */
    @NotNull
    public static SearchCommand search(@Nullable IPredicate predicate)
    {
        // A null predicate gives the same node as search(), a search command with no expression.
        if (predicate == null)
        {
            return search();
        }
        return new SearchCommand(predicate);
    }

    /**
     * Search command wrapper, this entry point is identical
     * in behaviour to the `search` command but is used to mark the beginning
     * of a pipeline.
     *
     * @param expression SPL expressions
     * @return a new search command node with the provided predicate as the search expression
     */
    @NotNull
    public static SearchCommand search(@NotNull String expression)
    {
        // A new parser is created per call. throwIfError stops before any node is built from input
        // that failed to parse.
        final SplV2Parser.ParseResult parseResult = new SplV2Parser().parseSearchPredicate(expression);
        parseResult.throwIfError();
        // The cast requires the parsed node to be an IPredicate.
        return new SearchCommand((IPredicate)parseResult.getNode());
    }

    /**
     * Construct an {@link TStatsCommand} with the provided nodes as children.
     *
     * @param aggregates a list of {@link ISelection} instances
     * @param byFields a list of {@link IGroupBy} instances
     * @param where a {@link ISearchPredicate} instance
     * @param namespace the namespace to read from
     * @param options the {@link TStatsOptions} to apply
     * @return an {@link TStatsCommand} with the provided properties.
     */
    @Nullable
    public static TStatsCommand tstats(List<ISelection> aggregates,
                                       List<IGroupBy> byFields,
                                       ISearchPredicate where,
                                       String namespace,
                                       TStatsOptions options)
    {
        // The final constructor argument is always null here.
        return new TStatsCommand(aggregates, byFields, where, namespace, options, null);
    }

    /**
     * Construct a UnionCommand node with a given source.
     *
     * @param lhs Input pipeline
     * @param rhs Dataset to union with
     * @return a {@link UnionCommand} with the provided properties.
     */
    @NotNull
    public static UnionCommand union(CommandNode lhs, CommandNode rhs)
    {
        return new UnionCommand(lhs, rhs);
    }

    /**
     * Construct a UnionCommand node with a given source.
     *
     * @param sources Multiple Input pipeline
     * @return a {@link UnionCommand} with the provided properties.
     */
    @NotNull
    public static UnionCommand union(@NotNull List<CommandNode> sources)
    {
        return new UnionCommand(sources);
    }

    /**
     * Construct a UnknownCommand node for a generating command.
     *
     * @param commandName, should map to a valid command
     * @param arguments the raw command arguments
     * @param type command type
     * @param metadata properties of the fields used by the command
     *
     * @return a {@link UnknownCommand} with the provided properties.
     */
    @NotNull
    public static UnknownCommand unknownGenerating(String commandName, String arguments, CommandType type,
                                                   @NotNull List<FieldProperties> metadata)
    {
        // Nothing here enforces that the command is generating; the type is whatever the caller
        // passes.
        return new UnknownCommand(commandName, arguments, type, metadata);
    }

    /**
     * Construct a GroupBy command that wraps the provided source and groups by on all the named
     * fields.
     *
     * @param source command to source data from
     * @param byFields field or fields to group by
     *
     * @return a {@link GroupByCommand} with the properties.
     */
    @NotNull
    public static GroupByCommand groupBy(CommandNode source, String...byFields) {
        // Each name becomes a FieldNode in the given order. No names gives an empty group-by list.
        // Example: groupBy(src, "host", "source") yields two FieldNodes.
        return new GroupByCommand(source,
                Stream
                    .of(byFields)
                    .map(FieldNode::new)
                    .collect(Collectors.toList()));
    }
}
