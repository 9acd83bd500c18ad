package com.splunk.commons.compiler;

import com.google.common.base.Preconditions;
import com.google.common.collect.MoreCollectors;
import com.splunk.commons.SplParseContext;
import com.splunk.commons.ast.Function;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.Expression;
import com.splunk.commons.ast.nodes.IOrdering;
import com.splunk.commons.ast.nodes.ISearchPredicate;
import com.splunk.commons.ast.nodes.ISelection;
import com.splunk.commons.ast.nodes.IWherePredicate;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.BinCommand;
import com.splunk.commons.ast.nodes.commands.Branch;
import com.splunk.commons.ast.nodes.commands.BranchCommand;
import com.splunk.commons.ast.nodes.commands.EvalCommand;
import com.splunk.commons.ast.nodes.commands.ExpandCommand;
import com.splunk.commons.ast.nodes.commands.FlattenCommand;
import com.splunk.commons.ast.nodes.commands.FromCommand;
import com.splunk.commons.ast.nodes.commands.GroupByCommand;
import com.splunk.commons.ast.nodes.commands.HistpercCommand;
import com.splunk.commons.ast.nodes.commands.IntoCommand;
import com.splunk.commons.ast.nodes.commands.JoinClause;
import com.splunk.commons.ast.nodes.commands.JoinCommand;
import com.splunk.commons.ast.nodes.commands.JoinCondition;
import com.splunk.commons.ast.nodes.commands.LookupCommand;
import com.splunk.commons.ast.nodes.commands.MStatsCommand;
import com.splunk.commons.ast.nodes.commands.McatalogCommand;
import com.splunk.commons.ast.nodes.commands.MultiReportCommand;
import com.splunk.commons.ast.nodes.commands.RenameCommand;
import com.splunk.commons.ast.nodes.commands.RenameNode;
import com.splunk.commons.ast.nodes.commands.SearchCommand;
import com.splunk.commons.ast.nodes.commands.SortCommand;
import com.splunk.commons.ast.nodes.commands.StatsCommand;
import com.splunk.commons.ast.nodes.commands.StreamStatsCommand;
import com.splunk.commons.ast.nodes.commands.TStatsCommand;
import com.splunk.commons.ast.nodes.commands.ThruCommand;
import com.splunk.commons.ast.nodes.commands.TimechartCommand;
import com.splunk.commons.ast.nodes.commands.UnionCommand;
import com.splunk.commons.ast.nodes.expressions.AggregateFunction;
import com.splunk.commons.ast.nodes.expressions.AliasNode;
import com.splunk.commons.ast.nodes.expressions.ArrayNode;
import com.splunk.commons.ast.nodes.expressions.AssignmentNode;
import com.splunk.commons.ast.nodes.expressions.BinNode;
import com.splunk.commons.ast.nodes.expressions.BinOptionsNode;
import com.splunk.commons.ast.nodes.expressions.BooleanFunctionNode;
import com.splunk.commons.ast.nodes.expressions.BooleanNode;
import com.splunk.commons.ast.nodes.expressions.ComparisonNode;
import com.splunk.commons.ast.nodes.expressions.ExistsNode;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.FunctionNode;
import com.splunk.commons.ast.nodes.expressions.MapNode;
import com.splunk.commons.ast.nodes.expressions.NullNode;
import com.splunk.commons.ast.nodes.expressions.Operator;
import com.splunk.commons.ast.nodes.expressions.RegexNode;
import com.splunk.commons.ast.nodes.expressions.StarNode;
import com.splunk.commons.ast.nodes.expressions.StringNode;
import com.splunk.commons.ast.nodes.expressions.TypeNode;
import com.splunk.commons.ast.nodes.expressions.ValueNode;
import com.splunk.commons.ast.nodes.search.IGroupBy;
import com.splunk.commons.ast.nodes.search.SearchOrNode;
import com.splunk.commons.datasets.AbstractDataset;
import com.splunk.commons.datasets.DatasetReference;
import com.splunk.commons.datasets.IDatasetInfo;
import com.splunk.commons.datasets.IDatasetReference;
import com.splunk.commons.datasets.TransientDataset;
import com.splunk.commons.datasets.ViewDatasetReference;
import com.splunk.commons.functions.FunctionType;
import com.splunk.commons.visitors.FromCommandAnalyzer;
import com.splunk.commons.visitors.HistpercSplV1Generator;
import com.splunk.commons.visitors.SplV1Formatter;
import com.splunk.commons.visitors.SplV2Formatter;
import com.splunk.commons.visitors.TreeRewriter;
import com.splunk.commons.visitors.TreeSearch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Compiler implementation for converting SPL2 queries to SPL1.
 */
public class SplunkdCompiler extends TreeRewriter {
  private final SplParseContext splParseContext;

  /**
   * Order by fields outside of the select clause that are projected temporarily and removed after sorting.
   */
  private Collection<FieldNode> unprojectedOrderByFields = Collections.emptyList();

  /**
   * Renames of qualified fields, applied by the enclosing from command.
   */
  private Collection<RenameNode> qualifiedFieldRenames = Collections.emptyList();

  /**
   * Names of the scopes that are projected with a wildcard, e.g., a join without explicitly projected fields.
   */
  private Collection<String> wildcardProjections = Collections.emptyList();

  /**
   * Names of the scopes of the current from command.
   */
  private List<String> datasetScopes = Collections.emptyList();

  /**
   * Creates a new SplunkdCompiler using the provided SplParseContext.
   *
   * @param splParseContext current SplParseContext
   */
  public SplunkdCompiler(@NotNull SplParseContext splParseContext) {
    Preconditions.checkNotNull(splParseContext);
    this.splParseContext = splParseContext;
  }

  /**
   * Gets the appropriate FROM compiler depending on the dataset kind.
   *
   * @param datasetKind AbstractDataset.kind, e.g., 'index'
   * @return compiler if supported, otherwise null
   */
  private FromCommandCompiler getFromCommandCompiler(String datasetKind) {
    switch (datasetKind) {
      case "index":
        return new IndexFromCommandCompiler(splParseContext.getCompatibilityLevel());
      case "catalog":
        return new CatalogFromCommandCompiler(splParseContext.getCompatibilityLevel());
      case "job":
        return new JobFromCommandCompiler(splParseContext.getCompatibilityLevel());
      case "memory":
        return new MemoryFromCommandCompiler(splParseContext.getCompatibilityLevel());
      case "metric":
        return new MetricFromCommandCompiler(splParseContext.getCompatibilityLevel());
      case "lookup":
        return new LookupFromCommandCompiler(splParseContext.getCompatibilityLevel());
      case "savedsearch":
        return new SavedSearchFromCommandCompiler(splParseContext.getCompatibilityLevel());
      case "metricrollup":
        // Unlike the other kinds, metric rollup gets the whole parse context rather than only the
        // compatibility level.
        return new MetricRollupFromCommandCompiler(splParseContext);
      // Null means no kind-specific compiler, and visit(FromCommand) falls back to the generic
      // compilation.
      default:
        return null;
    }
  }

  /**
   * Gets the appropriate Thru compiler depending on the dataset kind.
   *
   * @param datasetKind AbstractDataset.kind, e.g., 'lookup'
   * @return compiler for the dataset kind
   * @throws IllegalStateException if the dataset kind is not supported
   */
  private ThruCommandCompiler getThruCommandCompiler(String datasetKind) {
    switch (datasetKind) {
      case "lookup":
        return new LookupThruCommandCompiler(splParseContext.getCompatibilityLevel());
      case "splv1sink":
        return new SplV1SinkThruCommandCompiler(splParseContext.getCompatibilityLevel());
      // Unlike FROM, an unknown dataset kind for THRU is an error.
      default:
        throw new IllegalStateException("Unsupported dataset kind '" + datasetKind + '\'');
    }
  }

  @Override
  public Node visit(TransientDataset transientDataset) {
    // check for known union-all queries that can be optimized to reference a multi-index query
    if (transientDataset.getSource() instanceof UnionCommand) {
      // The first source's dataset kind is the kind every source must share. A source of another
      // kind is skipped, so the info count below comes out short and no rewrite happens.
      final UnionCommand unionCommand = (UnionCommand) transientDataset.getSource();
      final String kind = unionCommand.getSources().get(0).getDataset().getKind();

      // check each source to see the referenced dataset
      List<IDatasetInfo> datasetInfos = new ArrayList<>(); // information for all the multi-index datasets
      for (CommandNode commandNode : unionCommand.getSources()) {

        // check to see if the source query could be converted into a FROM
        if (commandNode instanceof FromCommand
            && ((FromCommand) commandNode).supportsShorthand()
            && commandNode.getDataset() instanceof IDatasetReference) {
          IDatasetReference datasetReference = (IDatasetReference) commandNode.getDataset();

          // check to see if the referenced dataset type matches the assumed kind
          // optimize only if all datasets are of the same kind
          if (datasetReference.getDatasetInfo().getKind().equals(kind)) {
            datasetInfos.addAll(datasetReference.getDatasetInfos());
          }
        }
      }

      // if all the dataset info entries were collected, then generate the optimized multi-source reference
      if (datasetInfos.size() == unionCommand.getSources().size()) {
        return new DatasetReference(kind, datasetInfos.get(0).getModule(), datasetInfos.toString(), datasetInfos);
      }
    }

    return super.visit(transientDataset);
  }

  @Override
  public Node visit(ViewDatasetReference viewDatasetReference) {
    // A view is compiled through its body as a transient dataset, so the union shortcut above also
    // applies to views.
    return new TransientDataset(viewDatasetReference.getBody()).accept(this);
  }

  @Override
  public Node visit(ExistsNode existsNode) {
    throw new IllegalStateException("The EXISTS expression is not supported when compiling to splunkd.");
  }

  @Override
  public Node visit(LookupCommand lookupCommand) {
    // convert geo.hex to geo_hex for splv1 compatibility
    if ("geo.hex".equals(lookupCommand.getLookupName())) {
      lookupCommand = new LookupCommand(lookupCommand.getSource(), "geo_hex", lookupCommand.getJoinKeys(),
          lookupCommand.getMode(), lookupCommand.getSelections(), lookupCommand.isUpdate(), lookupCommand.isLocal(),
          lookupCommand.isRequired(), lookupCommand.isForceIndexed());
    }
    return super.visit(lookupCommand);
  }

  @Override
  public Node visit(UnionCommand unionCommand) {
    unionCommand = (UnionCommand) super.visit(unionCommand);

    // check for conversion to multi-index search node
    List<ISearchPredicate> searchPredicates = new ArrayList<>();
    List<IDatasetInfo> searchInfos = new ArrayList<>();
    for (CommandNode commandNode : unionCommand.getSources()) {
      // The first source that is not a generating search ends the scan, so the OR rewrite happens
      // only when every source qualified.
      if (!(commandNode instanceof SearchCommand) || !commandNode.isGenerating()) {
        break;
      }
      SearchCommand sc = (SearchCommand) commandNode;
      searchPredicates.add(sc.getPredicate());
      searchInfos.addAll(sc.getDatasetInfos());
    }
    // if all search predicates were found then optimize to a single search using 'OR'
    if (searchPredicates.size() == unionCommand.getSources().size()) {
      // The merged search is visited again so that its predicate goes through this compiler's
      // rewrites.
      return new SearchCommand(new SearchOrNode(searchPredicates), searchInfos).accept(this);
    }

    return unionCommand;
  }

  @Override
  public CommandNode visit(FromCommand fromCommand) {
    // set the scope for the recursive visit and restore it afterwards
    List<String> oldDatasetScopes = datasetScopes;
    datasetScopes = fromCommand.getScopes();
    fromCommand = (FromCommand) super.visit(fromCommand);
    datasetScopes = oldDatasetScopes;

    // Delegate compilation based on dataset kind.
    FromCommandCompiler fromCommandCompiler = getFromCommandCompiler(fromCommand.getDataset().getKind());
    if (fromCommandCompiler != null) {
      // The result of a kind-specific compiler is compiled again. Anything other than a
      // FromCommand is final. A FromCommand continues through the generic join, where and select
      // steps below.
      CommandNode commandNode =
          (CommandNode) fromCommandCompiler.compile(fromCommand).accept(this);

      // if result is not a FromCommand, then compilation is complete
      if (!(commandNode instanceof FromCommand)) {
        return commandNode;
      }

      fromCommand = (FromCommand) commandNode;
    }

    CommandNode compiledCommand = fromCommand.getDataset().getSource();

    // Start with any joins, apply filters, aggregates, etc to the result of the join
    for (int i = 0; i < fromCommand.getJoins().size(); i++) {
      compiledCommand = appendJoin(compiledCommand, fromCommand, i);
    }

    // Apply any WHERE conditions to joined dataset.
    if (fromCommand.getWhere() != null) {
      // Check for ambiguous where conditions, e.g., FROM ... JOIN(s) WHERE field IN [ ... ]
      compiledCommand = resolveAmbiguousFields(compiledCommand,
          Collections.singleton(fromCommand.getWhere().getTypeNode()), fromCommand);
      compiledCommand = compiledCommand.where(fromCommand.getWhere());
    }

    // Save the state of the enclosing from command.
    Collection<FieldNode> oldUnprojectedOrderByFields = unprojectedOrderByFields;
    Collection<RenameNode> oldQualifiedFieldRenames = qualifiedFieldRenames;
    Collection<String> oldWildcardProjections = wildcardProjections;

    unprojectedOrderByFields = new LinkedHashSet<>();
    qualifiedFieldRenames = new LinkedHashSet<>();
    wildcardProjections = new LinkedHashSet<>();

    // Apply requested field projection.
    if (!fromCommand.getSelect().isEmpty()) {
      compiledCommand = appendSelect(compiledCommand, fromCommand);
    }

    // Apply distinct filter.
    if (fromCommand.getDistinct()) {
      compiledCommand = appendDistinct(compiledCommand, fromCommand.getSelect());
    }

    if (fromCommand.getHaving() != null) {
      compiledCommand = compiledCommand.where(fromCommand.getHaving());
    }

    // Apply any secondary sort order after all previous processing.
    if (!fromCommand.getOrderBy().isEmpty()) {
      // With an explicit SELECT the select step already resolves fields. Without one, ORDER BY
      // fields are resolved against the join scopes here.
      if (fromCommand.getSelect().isEmpty()) { // Resolve fields in context of joins.
        compiledCommand = resolveAmbiguousFields(compiledCommand,
            fromCommand.getOrderBy().stream().map(IOrdering::getField).collect(Collectors.toList()),
            fromCommand);
      }

      // Number of rows the sort keeps: limit + offset, or 0 when there is no limit. For example,
      // limit 10 and offset 5 give 15, because the offset filter drops the first 5 sorted rows
      // afterwards.
      int sortCount = fromCommand.getLimit() == 0 ? 0 : fromCommand.getLimit() + fromCommand.getOffset();
      compiledCommand = appendOrderBy(compiledCommand, fromCommand.getOrderBy(),
          sortCount != SortCommand.DEFAULT_COUNT ? sortCount : SortCommand.DEFAULT_COUNT);

      // Remove any internal sort fields from the output.
      if (!unprojectedOrderByFields.isEmpty()) {
        // ORDER BY fields that were projected only to sort by are removed once the sort is done.
        compiledCommand = compiledCommand.fields(unprojectedOrderByFields, true);
      }
    }

    // Apply any qualified field renames.
    if (!qualifiedFieldRenames.isEmpty()) {
      compiledCommand = compiledCommand.rename(qualifiedFieldRenames);
    }

    // Remove the scope prefix from wildcard projected fields.
    if (!fromCommand.getJoins().isEmpty()) {
      // Generate projections if implicit, e.g., no explicit select statement.
      if (fromCommand.getSelect().isEmpty()) {
        // A join with no SELECT projects every scope, so each scope's prefix is stripped.
        wildcardProjections = fromCommand.getScopes();
      }

      for (String scope : wildcardProjections) {
        // Turns each scope.* field back into its bare name.
        compiledCommand = compiledCommand.rename(scope + ".*", "*");
      }
    }

    // Add row number filter for an offset.
    if (fromCommand.getOffset() != 0) {
      compiledCommand = appendOffset(compiledCommand, fromCommand.getOffset());
    }

    if (fromCommand.getLimit() != 0) {
      // Without an offset the sort count already limits an ordered result.
      if (fromCommand.getLimit() != fromCommand.getLimit() + fromCommand.getOffset() ||
          fromCommand.getOrderBy().isEmpty()) {
        compiledCommand = compiledCommand.head(fromCommand.getLimit());
      }
    }

    // Restore previous state.
    unprojectedOrderByFields = oldUnprojectedOrderByFields;
    qualifiedFieldRenames = oldQualifiedFieldRenames;
    wildcardProjections = oldWildcardProjections;

    return compiledCommand;
  }

  /**
   * Validates that fields located within the given expressions are not ambiguous due to the specification of joins
   * outside of formal projection. Situations in which this occurs include WHERE predicates and order by clauses. Simple
   * fields are mapped with preference for the most-recently declared dataset alias.
   *
   * @param compiledCommand commandNode to append the assignment expressions
   * @param expressions     expressions containing fields to validate
   * @param fromCommand     from command containing current joins and scopes
   * @param <T>             generic type of expression
   * @return command containing assignment of fields
   */
  private static <T extends Node> CommandNode resolveAmbiguousFields(CommandNode compiledCommand,
      Iterable<T> expressions, FromCommand fromCommand) {
    // Only joins make an unqualified field ambiguous. With a single dataset the command is
    // returned unchanged.
    if (!fromCommand.getJoins().isEmpty()) {
      // Reverse the scope, preference the right-most dataset (the last scope).
      final List<String> scopes = fromCommand.getScopes();
      Collections.reverse(scopes);

      List<FieldNode> ambiguousFields = TreeSearch.findAllOfType(
          expressions, FieldNode.class, f -> f.getSource() == null);

      Collection<AssignmentNode> joinFieldEvals = new LinkedHashSet<>();

      // Each unqualified field becomes a coalesce over its qualified forms, right-most dataset
      // first. For example, with scopes [a, b], field x gets x = coalesce(b.x, a.x), so the later
      // dataset wins when both have a value.
      for (FieldNode fieldNode : ambiguousFields) {
        Collection<FieldNode> candidateFields = new ArrayList<>();
        for(String scope : scopes) {
          candidateFields.add(Expression.field(scope + '.' + fieldNode.getFieldName()));
        }
        joinFieldEvals.add(new AssignmentNode(fieldNode, Function.coalesce(candidateFields)));
      }

      if (!joinFieldEvals.isEmpty()) {
        compiledCommand = compiledCommand.eval(joinFieldEvals);
      }
    }

    return compiledCommand;
  }

  @Override
  public Node visit(FieldNode fieldNode) {
    List<String> navigationPath = fieldNode.getNavigationPath();
    // Qualified fields are checked only inside a FROM, where scopes are set. Elsewhere the field
    // passes through unchanged.
    if (!navigationPath.isEmpty() && !datasetScopes.isEmpty()) {
      String segment = navigationPath.get(0);
      // The first path segment must name a scope of the current FROM.
      if (!datasetScopes.contains(segment)) {
        throw new IllegalStateException(String.format("Unable to resolve field alias '%s'", segment));
      }
      // A field whose name equals a scope name is rejected, because it cannot be told apart from
      // the dataset alias.
      if (datasetScopes.contains(fieldNode.getFieldName())) {
        throw new IllegalStateException(String.format("Unable to select field '%1$s' matching aliased dataset '%1$s'.", segment));
      }

      // With a single dataset the qualifier is redundant and is dropped, keeping the indexed flag.
      if (datasetScopes.size() == 1) {
        return new FieldNode(fieldNode.getFieldName(), fieldNode.isIndexed());
      }
    }
    return fieldNode;
  }

  @Override
  public Node visit(StarNode starNode) {
    if (starNode.getSource() == null) {
      return starNode;
    }

    String segment = starNode.getSource().getName();
    // A qualified star such as a.* has no meaning outside a FROM with scopes.
    if (datasetScopes.isEmpty()) {
      throw new IllegalStateException(String.format("Unable to resolve alias '%1$s' in expression '%1$s.*'.", segment));
    }

    if (!datasetScopes.contains(segment)) {
      throw new IllegalStateException(String.format("Unable to resolve field alias '%s'", segment));
    }

    // With one dataset, a.* is the same as a plain star.
    if (datasetScopes.size() == 1) {
      return StarNode.INSTANCE;
    }

    return starNode;
  }

  @Override
  public CommandNode visit(StatsCommand statsCommand) {
    StatsCommand newStatsCommand = (StatsCommand) super.visit(statsCommand);

    // ensure aggregates are valid function types
    throwIfNonTrivialAggregates(statsCommand.getAggregates());
    throwIfInvalidMetricsAggregations(
        "stats",
        newStatsCommand.getAggregates(),
        AggregateFunction::isStatsFunction,
        Collections.emptyList());

    CommandNode newSource = null;
    IGroupBy[] byFields = newStatsCommand.getByFields().toArray(new IGroupBy[0]);

    boolean createdBinNode = false;

    // if there are by fields check to see if any are BinNodes
    if (byFields.length > 0) {
      // iterate backwards; only the last BinNode creates the BinCommand
      for (int i = byFields.length - 1; i >= 0; i--) {
        if (byFields[i] instanceof BinNode) {
          BinNode timeSpanNode = (BinNode) byFields[i];

          if (!createdBinNode) {
            createdBinNode = true;

            // create the binned field with a BinCommand
            newSource = new BinCommand(newStatsCommand.getSource(), timeSpanNode);
          }

          // replace BinNode with BinNode's field for StatsCommand
          byFields[i] = timeSpanNode.getField();
        }
      }
    }

    // if we didn't create a new source or new byFields then this stats can just be passed through
    if (newSource == null) {
      if (createdBinNode) {
        // ensure that we include any changes made to the arguments
        return new StatsCommand(null, statsCommand.getAggregates(), Arrays.asList(byFields), statsCommand.getPartitions(),
            statsCommand.getAllnum(), statsCommand.getDelim(), statsCommand.isPrestatsMode());
      }
      // otherwise just return the node because we haven't changed it at all
      return newStatsCommand;
    }

    // create a new StatsCommand with the source being the BinCommand
    return new StatsCommand(newSource, newStatsCommand.getAggregates(), Arrays.asList(byFields),
        statsCommand.getPartitions(), statsCommand.getAllnum(), statsCommand.getDelim(), statsCommand.isPrestatsMode());
  }

  @Override
  @NotNull
  public CommandNode visit(StreamStatsCommand streamStatsCommand) {
    throwIfNonTrivialAggregates(streamStatsCommand.getAggregates());
    throwIfInvalidMetricsAggregations(
        "streamstats",
        streamStatsCommand.getAggregates(),
        AggregateFunction::isStreamStatsFunction,
        Collections.emptyList());
    return (CommandNode) super.visit(streamStatsCommand);
  }

  @Override
  @NotNull
  public CommandNode visit(TStatsCommand tstatsCommand) {
    throwIfNonTrivialAggregates(tstatsCommand.getAggregates());
    throwIfInvalidMetricsAggregations(
        "stats",
        tstatsCommand.getAggregates(),
        AggregateFunction::isStatsFunction,
        Collections.emptyList());
    return (CommandNode) super.visit(tstatsCommand);
  }

  @Override
  @NotNull
  public CommandNode visit(MStatsCommand mstatsCommand) {
    throwIfNonTrivialAggregates(mstatsCommand.getAggregates());
    throwIfInvalidMetricsAggregations(
        "metrics",
        mstatsCommand.getAggregates(),
        AggregateFunction::isMStatsFunction,
        Arrays.asList("index", "splunk_server", "splunk_server_group"));
    return (CommandNode) super.visit(mstatsCommand);
  }

  @Override
  @NotNull
  public CommandNode visit(McatalogCommand mcatalogCommand) {
    throwIfNonTrivialAggregates(mcatalogCommand.getAggregates());
    throwIfInvalidMetricsAggregations(
        "metric catalog",
        mcatalogCommand.getAggregates(), AggregateFunction::isMCatalogFunction,
        Arrays.asList("index", "splunk_server", "splunk_server_group"));
    return (CommandNode) super.visit(mcatalogCommand);
  }

  /**
   * Ensures that the aggregate functions are supported for the query type and do not use disallowed field names.
   *
   * @param queryType             query type used in error messages, e.g, 'metrics'
   * @param aggregates            list of aggregates to validate
   * @param isSupportedPredicate  predicate that takes a function name and returns true if it's supported
   * @param disallowedFields      list of field names that are not supported as aggregation arguments
   */
  private static void throwIfInvalidMetricsAggregations(
      String queryType,
      Iterable<ISelection> aggregates,
      java.util.function.Function<String, Boolean> isSupportedPredicate,
      Collection<String> disallowedFields) {

    // ensure aggregates are valid function types
    for (ISelection selection : aggregates) {
      // Selections that are not function calls are not checked here. A function must be an
      // aggregate accepted by the predicate, and no field anywhere inside it may have a disallowed
      // name.
      if (selection.getExpression() instanceof FunctionNode) {
        FunctionNode functionNode = (FunctionNode) selection.getExpression();
        if (functionNode.isAggregate() && isSupportedPredicate.apply(functionNode.getFunctionName())) {
          // The search covers the whole function subtree, so a disallowed field nested inside an
          // argument expression is also found.
          TreeSearch disallowedFieldSearch = new TreeSearch(n -> n instanceof FieldNode
              && disallowedFields.contains(((FieldNode) n).getFieldName()));
          FieldNode invalidNode = (FieldNode) disallowedFieldSearch.findFirst(functionNode);
          if (invalidNode != null) {
            throw new IllegalStateException(String.format("Aggregate not supported for field '%s' for %s query.", invalidNode.getFieldName(), queryType));
          }
        } else {
          throw new IllegalStateException(String.format("Invalid AggregateFunction '%s' provided for %s query.",
              functionNode.getFunctionName(), queryType));
        }
      }
    }
  }

  private static void throwIfNonTrivialAggregates(Iterable<ISelection> aggregates) {
    // ensure every aggregate is a resolved aggregate function
    for (ISelection aggregate : aggregates) {
      if (!(aggregate.getExpression() instanceof FunctionNode)) {
        throw new IllegalStateException("Aggregation command function not of aggregate type: " + aggregate);
      }
      FunctionNode node = (FunctionNode) aggregate.getExpression();
      if (node.getFunctionInfo() == null) {
        if (node instanceof BooleanFunctionNode) {
          // a boolean condition ends the validation here
          return;
        }

        // we don't have function information so this is invalid and we will fail now
        throw new IllegalStateException("Cannot expand with unresolved functions: " + node);
      }
      if (!node.isAggregate()) {
        throw new IllegalStateException("Aggregation command function not of aggregate type: " + aggregate);
      }
    }
  }

  @Override
  public CommandNode visit(ThruCommand thruCommand) {
    thruCommand = (ThruCommand) super.visit(thruCommand);
    AbstractDataset dataset = thruCommand.getDataset();

    // Delegate compilation based on dataset kind.
    ThruCommandCompiler thruCommandCompiler = getThruCommandCompiler(dataset.getKind());

    // continue compilation
    return (CommandNode) thruCommandCompiler.compile(thruCommand).accept(this);
  }

  @Override
  public CommandNode visit(IntoCommand intoCommand) {
    // An INTO compiles to a sink command after its children are compiled.
    return ((CommandNode) super.visit(intoCommand)).toSinkCommand();
  }

  @Override
  public CommandNode visit(BranchCommand branchCommand) {
    // compile to a single multi-report command
    List<CommandNode> branchNodes = new ArrayList<>();
    for (Branch branch: branchCommand.getBranches()) {
      // Each branch pipeline is compiled on its own, and the branches become one multi-report sink
      // fed by the compiled shared source.
      branchNodes.add((CommandNode) branch.getPipeline().accept(this));
    }
    return new MultiReportCommand(
        (CommandNode) branchCommand.getSource().accept(this),
        branchNodes
    ).toSinkCommand();
  }

  /**
   * Appends a join to the source command.
   *
   * @param compiledCommand source command
   * @param fromCommand from command containing the join expression
   * @param index join index
   * @return compiled source command
   */
  private CommandNode appendJoin(CommandNode compiledCommand, FromCommand fromCommand, int index) {
    final JoinClause joinClause = fromCommand.getJoins().get(index);
    final AbstractDataset rhsDataset = joinClause.getDataset().getDataset();
    // A transient right side is passed as its raw source pipeline. Any other dataset is turned
    // into a FROM and compiled first.
    final CommandNode compiledRhsCommand = (rhsDataset instanceof TransientDataset
        ? joinClause.getDataset().getSource()
        : (CommandNode) rhsDataset.from().accept(this));

    final List<String> scopes = fromCommand.getScopes();
    // Only the first join prefixes its left side. Later joins take a left side whose fields
    // already carry their scope prefix from earlier joins, so an empty left alias leaves them
    // unchanged. The right alias for join i is always scope i + 1.
    final String lhsAlias = index == 0 ? scopes.get(0) : "";
    final String rhsAlias = scopes.get(index + 1);
    compiledCommand = new JoinCommand(compiledCommand, compiledRhsCommand,
        joinClause.getConditions(), joinClause.getJoinType(), true, true, true,
        isProjectedScope(fromCommand, lhsAlias), isProjectedScope(fromCommand, rhsAlias),
        1, lhsAlias, rhsAlias);
    // Visiting the new aliased JoinCommand at once applies the prefixing and key evaluation in
    // visit(JoinCommand).
    return (CommandNode) compiledCommand.accept(this);
  }

  /**
   * True when the select lists a bare field whose name equals the scope, for example SELECT a. The
   * join then uses this to treat that side as projected.
   */
  private static boolean isProjectedScope(FromCommand fromCommand, String scope) {
    return new TreeSearch(n -> {
      ISelection selection = (ISelection) n;
      if (selection.getExpression() instanceof FieldNode) {
        FieldNode fieldNode = (FieldNode) selection.getExpression();
        return scope.equals(fieldNode.getFieldName());
      }
      return false;
    }).any(fromCommand.getSelect());
  }

  @Override
  public CommandNode visit(JoinCommand joinCommand) {
    // The plain JoinCommand built below uses no aliasing, so revisiting an already compiled join
    // stops here.
    if (!joinCommand.usesAliasing()) {
      // if no aliasing then this node has already been compiled
      return joinCommand;
    }

    // First pass child command rewrites, which will convert inner join commands to splv1.
    List<CommandNode> newSources = new ArrayList<>();
    for (CommandNode source : joinCommand.getSources()) {
      newSources.add((CommandNode) source.accept(this));
    }
    joinCommand = (JoinCommand) joinCommand.setSources(newSources);

    // Qualify the fields of both sides with their aliases.
    CommandNode lhs = joinCommand.getSources().get(0);
    CommandNode rhs = joinCommand.getSources().get(1);
    final String lhsAlias = joinCommand.getLhsAlias();
    final String rhsAlias = joinCommand.getRhsAlias();

    // prefix all fields unless this is the leaf from command hence an empty lhsAlias
    if (!lhsAlias.isEmpty()) {
      lhs = new RenameCommand(lhs, Collections.singletonList(new RenameNode("*", lhsAlias + ".*")));
    }

    // always prefix the rhs fields
    rhs = new RenameCommand(rhs, Collections.singletonList(new RenameNode("*", rhsAlias + ".*")));

    // setup join fields for equi-join
    List<String> joinFields = new ArrayList<>();
    List<AssignmentNode> lhsAssignments = new ArrayList<>();
    List<AssignmentNode> rhsAssignments = new ArrayList<>();
    // Each equi-join condition gets a shared key field on both sides: _jn0, _jn1 and so on. For
    // example, a.id = b.uid becomes _jn0 = a.id on the left and _jn0 = b.uid on the right, and the
    // join runs on _jn0.
    for (int i = 0; i < joinCommand.getConditions().size(); i++) {
      final String joinField = "_jn" + i;
      joinFields.add(joinField);
      final JoinCondition joinCondition = joinCommand.getConditions().get(i);
      lhsAssignments.add(Expression.assignment(joinField, joinCondition.getLhs().toSimpleField()));
      rhsAssignments.add(Expression.assignment(joinField, joinCondition.getRhs().toSimpleField()));
    }

    lhs = new EvalCommand(lhs, lhsAssignments);
    rhs = new EvalCommand(rhs, rhsAssignments);

    // remove the prefix for internal fields to mirror SPL2 join behavior
    if (!joinCommand.qualifyLhsInternalFields() && !lhsAlias.isEmpty()) {
      lhs = new RenameCommand(lhs, Collections.singletonList(new RenameNode(lhsAlias + "._*", "_*")));
    }

    if (!joinCommand.qualifyRhsInternalFields()) {
      rhs = new RenameCommand(rhs, Collections.singletonList(new RenameNode(rhsAlias + "._*", "_*")));
    }

    // create the command
    joinCommand = new JoinCommand(lhs, rhs, joinFields, joinCommand.getJoinType(), joinCommand.isUsetime(),
        joinCommand.isEarlier(), joinCommand.isOverwrite(), joinCommand.getMax());

    // remove join fields, since they are generated
    return joinCommand.fields(joinFields.stream().map(FieldNode::new).collect(Collectors.toList()), true);
  }

  /**
   * Instruct the underlying splunk search processor to return a limited set of fields as declared in the select statement.
   *
   * @param compiledCommand command to append field selection expressions.
   * @param fromCommand from command containing the select statement
   * @return compiled preceding command along with any field selection commands compiled from the select statement.
   */
  private CommandNode appendSelect(CommandNode compiledCommand, FromCommand fromCommand) {
    Collection<String> scopes = fromCommand.getScopes();
    FromCommandAnalyzer fromCommandAnalyzer = new FromCommandAnalyzer(fromCommand);

    // Get referenced fields for project command.
    Collection<FieldNode> referencedFields = fromCommandAnalyzer.getReferencedFields();

    // Get complex fields for materialization.
    Collection<FieldNode> complexFields = fromCommandAnalyzer.getReferencedComplexFields();

    // Get aliased selections.
    Collection<AliasNode> aliasNodes = fromCommandAnalyzer.getAliasNodes();

    // Get aggregate functions in projection results to support explicit grouping.
    Collection<AliasNode> aggregateFunctions = fromCommandAnalyzer.getAggregateFunctions();

    // Collect the scopes of wildcard projections in joins.
    if (!fromCommand.getJoins().isEmpty()) {
      fromCommandAnalyzer.getWildcardProjections().forEach(sn -> {
        if (sn.getSource() != null) {
          wildcardProjections.add(sn.getSource().getName());
        } else {
          wildcardProjections = scopes;
        }
      });
    }

    // Get unprojected simple fields in order by clause.
    unprojectedOrderByFields = fromCommandAnalyzer.getUnprojectedOrderByFields();

    // single json object return
    if (fromCommand.getJoins().isEmpty() && !complexFields.isEmpty()) {
      // onlyElement throws if more than one complex field is referenced without joins. In that
      // case there is only one alias to rename into.
      String alias = complexFields.stream().collect(MoreCollectors.onlyElement()).getFieldName();

      // rename all fields to alias.* so that subsequent processing uses fully qualified names
      compiledCommand = compiledCommand.rename("*", alias + ".*");

      // evaluate the simple fields
      Collection<AssignmentNode> simpleFieldEvals = new LinkedHashSet<>();
      for(FieldNode simpleField : fromCommandAnalyzer.getReferencedSimpleFields()) {
        simpleFieldEvals.add(new AssignmentNode(simpleField,
            Expression.field(alias + '.' + simpleField.getFieldName())));
      }

      if (!simpleFieldEvals.isEmpty()) {
        compiledCommand = compiledCommand.eval(simpleFieldEvals);
      }
    }

    // Check outer scope field references
    compiledCommand = resolveAmbiguousFields(compiledCommand, fromCommandAnalyzer.getAllSimpleFields(), fromCommand);

    // Convert the fields of each complex field into a json object.
    for(FieldNode complexField : complexFields) {
      String alias = complexField.getFieldName();
      String aliasWildcard = alias + ".*";

      // Packs the alias.* fields into one JSON object field named by the alias.
      compiledCommand = compiledCommand.eventToJsonObject(alias, aliasWildcard, false);
    }

    // append stats command for a list of aggregations and position fields after the stats
    if (!aggregateFunctions.isEmpty()) {
      compiledCommand = (CommandNode) compiledCommand.stats(
          new ArrayList<>(aggregateFunctions),
          fromCommand.getGroupBy()).accept(this);
    } else if (!referencedFields.isEmpty() || !wildcardProjections.isEmpty()) {

      // Add the wildcard projections to the referenced fields.
      Collection<FieldNode> projectedFields = referencedFields;
      if (!wildcardProjections.isEmpty()) {
        projectedFields = new ArrayList<>(projectedFields);
        projectedFields.addAll(wildcardProjections.stream()
            .map(wc -> Expression.field(wc + ".*"))
            .collect(Collectors.toList()));
      }

      // append the fields
      compiledCommand = compiledCommand.fields(projectedFields);

      // Remove internal fields that were not referenced.
      if (!referencedFields.isEmpty() && (complexFields.isEmpty() || complexFields.size() < scopes.size())) {
        compiledCommand = removeInternalFields(compiledCommand, referencedFields);
      }
    }

    // If any aliased fields, then append expressions, e.g., 'evt.path AS src_path'
    if (!aliasNodes.isEmpty()) {
      compiledCommand = compiledCommand.eval(aliasNodes.stream()
          .map(rn -> Expression.assignment(rn.getAlias().getFieldName(), rn.getExpression()))
          .collect(Collectors.toList()));

      // Project only the aliases when nothing else is projected.
      if (aggregateFunctions.isEmpty() && referencedFields.isEmpty()) {
        Collection<FieldNode> projectedExpressions = aliasNodes.stream().map(AliasNode::getAlias).collect(Collectors.toList());
        compiledCommand = compiledCommand.fields(projectedExpressions);
        compiledCommand = removeInternalFields(compiledCommand, projectedExpressions);
      }
    }

    // Add any required qualified field renames.
    for (FieldNode field : referencedFields) {
      // A qualified field is queued for a rename back from its simple form to its full name. This
      // happens only when the select projects nothing, or projects a field with the same name. The
      // renames are applied after the sort.
      if (field.getSource() != null
          && (fromCommandAnalyzer.getProjectedFields().isEmpty()
          || fromCommandAnalyzer.getProjectedFields().stream().anyMatch(f -> f.getFieldName().equals(field.getFieldName())))) {
        qualifiedFieldRenames.add(new RenameNode(field.toSimpleField().getFieldName(), field.getFieldName()));
      }
    }

    // Without stats prune the unneeded fields, otherwise project the selected fields.
    return aggregateFunctions.isEmpty()
        ? pruneProjectionFields(compiledCommand, fromCommand.getSelect(), referencedFields, aliasNodes)
        : compiledCommand.fields(fromCommandAnalyzer.getProjectedFields());
  }

  /**
   * Compiled pipelines can contain fields that are not explicitly declared in the select statement or inferred implicitly,
   * such as unprojected fields in order by statements or combinations of aggregate field dependencies. Generate a set of
   * fields for removal if any.
   *
   * @param commandNode command to append required fields if any
   * @param selections select statements from the from command
   * @param requiredFields referenced fields from the select statements
   * @param aliasedFields referenced aliased fields from the select statements
   * @return pruned commandNode if fields require removal, otherwise the original command
   */
  private CommandNode pruneProjectionFields(CommandNode commandNode, Collection<ISelection> selections, Iterable<FieldNode> requiredFields,
      Collection<AliasNode> aliasedFields) {
    Collection<FieldNode> pruneFields = new LinkedHashSet<>();

    for(FieldNode fieldNode : requiredFields) {
      // A referenced field is pruned unless it is an alias target, a selection itself, or an
      // unprojected ORDER BY field. The caller removes ORDER BY fields only after sorting.
      if (aliasedFields.stream().noneMatch(rn -> rn.getAlias().equals(fieldNode)) // Check for outer alias references.
          && selections.stream().noneMatch(s -> s.equals(fieldNode)) // Check for inner field references.
          && !unprojectedOrderByFields.contains(fieldNode)) { // Declared in select statements and order by predicates.
        pruneFields.add(fieldNode);
      }
    }

    // Remove the pruned fields if any.
    if (!pruneFields.isEmpty()) {
      commandNode = commandNode.fields(pruneFields, true);
    }

    return commandNode;
  }

  /**
   * Hide internally prefixed fields that are not explicitly projected.
   *
   * @param commandNode command to append required fields if any
   * @param requiredFields required field memo
   * @return command with the internal fields removed except the required ones
   */
  private static CommandNode removeInternalFields(CommandNode commandNode, Iterable<FieldNode> requiredFields) {
    Collection<RenameNode> renameNodes = new ArrayList<>();

    // Temporarily rename required internal fields, prefixed with '_', so that they are not removed.
    for (FieldNode fieldNode : requiredFields) {
      if (fieldNode.isInternal()) {
        FieldNode tempField = new FieldNode("tmp__" + fieldNode.getFieldName());
        renameNodes.add(new RenameNode(fieldNode, tempField));
      }
    }

    if (!renameNodes.isEmpty()) {
      commandNode = commandNode.rename(renameNodes);
    }

    commandNode = commandNode.removeInternalFields();

    // Reverse any field renames.
    if (!renameNodes.isEmpty()) {
      commandNode = commandNode.rename(renameNodes.stream().map(RenameNode::reverse).collect(Collectors.toList()));
    }

    return commandNode;
  }

  /**
   * Apply dedup distinct filter expressions.
   *
   * @param source pipeline command
   * @param selections select statements
   * @return compiled dedup command
   */
  private static CommandNode appendDistinct(CommandNode source, Collection<ISelection> selections) {
    List<FieldNode> fields =  selections.stream().map(ISelection::getOutputField).collect(Collectors.toList());
    // Keeps the first row for each combination of the selected output fields.
    return source.dedup(1, fields);
  }

  /**
   * Generates a sort command for the ordering expressions.
   *
   * @param source pipeline source command
   * @param orderings ordering expressions
   * @param count maximum number of items to sort
   * @return compiled sort command
   */
  @SuppressWarnings("SameParameterValue")
  private static CommandNode appendOrderBy(CommandNode source, List<IOrdering> orderings, int count) {
    // A sort cannot directly follow a grouping command. The select step must run first.
    if (source instanceof GroupByCommand) {
      throw new IllegalStateException("Following a GROUP BY you must SELECT before you ORDER BY.");
    }

    // sort command using field ordering
    return new SortCommand(source, orderings, count);
  }

  /**
   * Generate offset filter.
   *
   * @param source pipeline command
   * @param offset offset threshold
   * @return offset filter expression
   */
  private static CommandNode appendOffset(CommandNode source, int offset) {
    String arg = "_count";
    String filter = arg + " > " + offset;

    // number the rows, keep the rows past the offset, then drop the row number
    return source.streamStats(new AliasNode(Function.count(), arg))
        .where(filter)
        .fields(new String[] { arg }, true);
  }

  @Override
  public Node visit(AssignmentNode assignmentNode) {
    assignmentNode = (AssignmentNode) super.visit(assignmentNode);

    // assign boolean values as strings
    TypeNode expression = assignmentNode.getExpression();
    // Boolean literals are stored as strings, so x = true becomes x = "true".
    if (expression instanceof BooleanNode) {
      assignmentNode = Expression.assignment(assignmentNode.getField(),
          Expression.string(((ValueNode) expression).getValue().toString()));
    }

    return assignmentNode;
  }

  @Override
  public CommandNode visit(EvalCommand evalCommand) {
    evalCommand = (EvalCommand)super.visit(evalCommand);

    // ensure evals are non-boolean scalar expressions
    for (AssignmentNode assignment : evalCommand.getAssignments()) {
      // Predicates and aggregate functions cannot be eval values. Unresolved functions are
      // rejected, and a BooleanFunctionNode gets the non-boolean message.
      if (assignment.getExpression() instanceof IWherePredicate) {
        throw new IllegalStateException("Eval expression needs to be non-boolean scalar: " + assignment.getExpression());
      }

      if (assignment.getExpression() instanceof FunctionNode) {
        FunctionNode functionNode = (FunctionNode)assignment.getExpression();
        if (functionNode.getFunctionInfo() == null) {
          if (functionNode instanceof BooleanFunctionNode) {
            throw new IllegalStateException("Eval expression needs to be non-boolean scalar: " + functionNode);
          }

          // we don't have function information so this is invalid and we will fail now
          throw new IllegalStateException("Cannot expand with unresolved functions: " + functionNode);
        }

        if (functionNode.getFunctionInfo().getFunctionType() == FunctionType.AGGREGATE) {
          throw new IllegalStateException("Eval expression needs to be non-boolean scalar: " + functionNode);
        }
      }
    }

    return evalCommand;
  }

  private static void throwIfInvalidTimechartAggregates(Iterable<ISelection> aggregates) {
    // ensure aggregates are resolved functions without wildcard fields
    for (ISelection aggregate : aggregates) {
      if (!(aggregate.getExpression() instanceof FunctionNode)) {
        throw new IllegalStateException("Aggregation command function not of aggregate type: " + aggregate);
      }

      FunctionNode node = (FunctionNode) aggregate.getExpression();
      if (node.getFunctionInfo() == null) {
        if (node instanceof BooleanFunctionNode) {
          // a boolean condition ends the validation here
          return;
        }

        // we don't have function information so this is invalid and we will fail now
        throw new IllegalStateException("Cannot expand with unresolved functions: " + node);
      }

      // Timechart aggregates may not use wildcard fields.
      TreeSearch finder = new TreeSearch(n -> n instanceof FieldNode && ((FieldNode) n).isWildcard());
      if (finder.any(aggregate.getTypeNode())) {
        throw new IllegalStateException("\"A wildcard field containing '*' cannot be used: " + aggregate);
      }
    }
  }

  @Override
  @NotNull
  public CommandNode visit(TimechartCommand timechartCommand) {
    TimechartCommand newNode = (TimechartCommand) super.visit(timechartCommand);

    // validate the aggregations before any processing
    throwIfInvalidTimechartAggregates(timechartCommand.getAggregates());

    // without a split-by, non-aggregate expressions must be aliased
    if (newNode.getSplitBy() == null) {
      for (ISelection aggregate : newNode.getAggregates()) {
        if (!(aggregate instanceof AliasNode)
          && aggregate instanceof FunctionNode
          && ((FunctionNode) aggregate).getFunctionInfo() != null
          && ((FunctionNode) aggregate).getFunctionInfo().getFunctionType() != FunctionType.AGGREGATE) {
          throw new IllegalArgumentException("eval expression '" + aggregate + "' must be renamed with the AS field.");
        }
      }
    }

    // Wrap scalar functions into eval aggregates.
    List<ISelection> evalAggregates = new ArrayList<>();

    boolean isAggregateRewritten = false;
    for (ISelection selection : newNode.getAggregates()) {
      selection = (ISelection) visit(selection.getTypeNode());
      if (selection.getExpression() instanceof FunctionNode) {
        FunctionNode function = (FunctionNode) selection.getExpression();

        // Scalar functions in timechart are wrapped in an eval aggregate, keeping any alias as the
        // output field.
        if (function.getFunctionInfo().getFunctionType() == FunctionType.SCALAR) {
          isAggregateRewritten = true;

          FunctionNode functionAggregate = Function.eval(function);
          if (selection instanceof AliasNode) {
            selection = new AliasNode(functionAggregate, selection.getOutputField());
          } else {
            selection = functionAggregate;
          }
        }
      }

      // add it to the new list of aggregates
      evalAggregates.add(selection);
    }

    // return the original node since there are no aggregates to change
    if (!isAggregateRewritten) {
      return newNode;
    }

    // return the new timechart node with the new aggregates in place
    return new TimechartCommand(
        newNode.getSource(),
        newNode.getSep(),
        newNode.getFormat(),
        newNode.getPartial(),
        newNode.getCont(),
        newNode.getFixedRange(),
        newNode.getLimit(),
        newNode.getAgg(),
        newNode.getBinOptions(),
        newNode.getSplitBy(),
        evalAggregates);
  }

  @Override
  @NotNull
  public Node visit(FunctionNode functionNode) {
    // BinNode and BooleanFunctionNode have no function info of their own. Any other function must
    // be resolved before compilation.
    if (!(functionNode instanceof BinNode)
        && (functionNode.getFunctionInfo() == null)
        && !(functionNode instanceof BooleanFunctionNode /* also no function info */)) {
      throw new IllegalStateException("Cannot expand with unresolved functions: " + functionNode);
    }

    // Semantic rule: An aliased expression is not a valid function argument.
    if (functionNode.getArguments().stream().anyMatch(a -> a instanceof AliasNode)) {
      throw new IllegalStateException("An aliased expression is not a valid function argument.");
    }

    FunctionNode newNode = (FunctionNode) super.visit(functionNode);

    // only sparkline needs further checks
    if (!newNode.getFunctionName().equals(AggregateFunction.SPARKLINE.toString())) {
      return newNode;
    }

    // check the aggregate argument of sparkline
    if (!functionNode.getArguments().isEmpty()) {

      // check sparkline is given an aggregate function for argument
      TypeNode arg0 = functionNode.getArguments().get(0);
      if (!(arg0 instanceof FunctionNode)) {
        throw new IllegalStateException("Sparkline requires an aggregate function: " + functionNode);
      }

      FunctionNode sparklineFunctionNode = (FunctionNode)arg0;
      switch (sparklineFunctionNode.getFunctionInfo().getFunctionType()) {
        case SCALAR:
          throw new IllegalStateException("Sparkline only supports simple aggregates currently: " + functionNode);

        case AGGREGATE:
          // check if it's an aggregate allowed for sparkline
          if (!AggregateFunction.isSparklineFunction(sparklineFunctionNode.getFunctionName())) {
            throw new IllegalStateException("Unsupported aggregate function for sparkline: " + sparklineFunctionNode.getFunctionName());
          }

          // only support field names for now
          if (!sparklineFunctionNode.getArguments().isEmpty()) {
            TypeNode expression = sparklineFunctionNode.getArguments().get(0);
            if (expression != null && !(expression instanceof FieldNode)) {
              throw new IllegalStateException("Sparkline only supports field based aggregates currently: " + functionNode);
            }
          }

          // otherwise pass it through
          break;

        default:
          throw new IllegalStateException("Invalid function type: " + functionNode);
      }
    }

    return newNode;
  }

  @Override
  @NotNull
  public Node visit(BinNode binNode) {
    // sliding window and grace period options are not supported by splunkd
    BinOptionsNode binOptions = binNode.getBinOptions();
    // A sliding window or a grace period in bin options makes compilation fail, and the message
    // shows the bin in SPL1 form.
    if (binOptions.getSlide() != null
        || binOptions.getGracePeriod() != null) {
      throw new IllegalStateException(
          "Splunkd does not support sliding window arguments for binning: "
          + binNode.accept(new SplV1Formatter()));
    }

    return super.visit(binNode);
  }

  @Override
  public CommandNode visit(HistpercCommand histpercCommand) {
    // The source is compiled first, then handed to the SPL1 generator for histperc.
    CommandNode command = (CommandNode) histpercCommand.getSource().accept(this);
    return (new HistpercSplV1Generator(command)).generateCommand(histpercCommand);
  }

  @Override
  public Node visit(ArrayNode arrayNode) {
    // Arrays compile to json_array over the compiled elements, in order.
    return Function.json_array(arrayNode.getElements().stream()
        .map(e -> {
          // Semantic rule: An aliased expression is not a valid array element.
          if (e instanceof AliasNode) {
            throw new IllegalStateException("An aliased expression is not a valid array element.");
          }
          return (TypeNode) e.accept(this);
        }).collect(Collectors.toList()));
  }

  @Override
  public Node visit(MapNode mapNode) {
    // Maps compile to json_object with keys and values laid out flat, for example {k1: v1, k2: v2}
    // becomes json_object(k1, v1, k2, v2).
    return Function.json_object(mapNode.getKeyValuePairs().stream()
        .map(kv -> {
          if (kv.getValue() instanceof AliasNode) {
            throw new IllegalStateException("An aliased expression is not a valid object member value.");
          }
          return Arrays.asList(new TypeNode[] { (TypeNode) kv.getKey().accept(this), (TypeNode) kv.getValue().accept(this) });
        })
        .flatMap(Collection::stream)
        .collect(Collectors.toList()));
  }

  @Nullable
  @Override
  public Node visit(ComparisonNode comparisonNode) {
    comparisonNode = (ComparisonNode) super.visit(comparisonNode);

    // Semantic rule: Both side of equality comparison need to be of the same type, e.g., not boolean <> string.
    boolean isEqualityCompare = comparisonNode.getOperator() == Operator.EQUAL
        || comparisonNode.getOperator() == Operator.NOT_EQUAL;

    // The XOR fails an equality when exactly one side is boolean.
    if (isEqualityCompare && comparisonNode.getLhs().isBooleanType() ^ comparisonNode.getRhs().isBooleanType()) {
      throw new IllegalStateException("Both left and right side of equality comparison need to be of the same type: "
          + comparisonNode.accept(new SplV2Formatter()));
    }

    // Translate null comparison, e.g., IS NULL, to function call.
    TypeNode rewrittenComparison = rewriteIfNullComparison(comparisonNode.getRhs(), comparisonNode.getLhs(), comparisonNode.getOperator());
    if (rewrittenComparison != null) {
      return rewrittenComparison;
    }

    // Swap operands if valid.
    rewrittenComparison = rewriteIfNullComparison(comparisonNode.getLhs(), comparisonNode.getRhs(), comparisonNode.getOperator());
    if (rewrittenComparison != null) {
      return rewrittenComparison;
    }

    return comparisonNode;
  }

  @Override
  public Node visit(ExpandCommand expandCommand) {
    final ExpandCommand newExpandCommand = (ExpandCommand) super.visit(expandCommand);
    final FieldNode fieldToExpand = newExpandCommand.getField();
    // spath with "{}" reads the array elements of the field. When it yields nothing, coalesce
    // keeps the original value, and mvexpand then makes one row per value.
    return newExpandCommand.getSource()
        .eval(fieldToExpand, Function.coalesce(Function.spath(fieldToExpand.getFieldName(), "{}"), fieldToExpand))
        .mvexpand(fieldToExpand);
  }

  @Override
  public Node visit(FlattenCommand flattenCommand) {
    final FlattenCommand newFlattenCommand = (FlattenCommand) super.visit(flattenCommand);
    final FieldNode fieldToFlatten = newFlattenCommand.getField();
    // Flattening is done by extracting the field's JSON with spath.
    return newFlattenCommand.getSource().spath(fieldToFlatten);
  }

  @Nullable private static TypeNode rewriteIfNullComparison(
      @NotNull TypeNode maybeNullNode, @NotNull TypeNode operand, Operator operator) {
    // Only EQUAL and NOT_EQUAL against a NullNode are rewritten. Every other case returns null,
    // which means no rewrite.
    if (maybeNullNode instanceof NullNode) {
      if (operator == Operator.EQUAL) {
        return Function.isnull(operand);
      } else if (operator == Operator.NOT_EQUAL) {
        return Function.isnotnull(operand);
      }
    }
    return null;
  }

  @Override
  public Node visit(RegexNode regexNode) {
    String modifiers = regexNode.getModifiers();
    // Modifiers become an inline flag group, for example modifiers "i" with regex abc gives
    // "(?i)abc".
    String regexLiteral = modifiers.isEmpty() ? regexNode.getRegex() : "(?" + modifiers + ')' + regexNode.getRegex();
    return new StringNode(regexLiteral);
  }
}
