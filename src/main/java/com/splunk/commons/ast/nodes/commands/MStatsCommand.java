/*
 * Models an mstats command over index-backed data, made of aggregates, optional group-by fields
 * and an optional search predicate. The constructor rejects predicates that use terms or phrases
 * outside comparisons. It also enforces the group-by shape: plain FieldNodes, optionally followed
 * by a single trailing BinNode on _time. That BinNode's span must be a TimeSpanNode or absent, and
 * an absent span is replaced with an auto span. from() converts the command into a FromCommand by
 * collecting the required datasets, joining several of them in a union, and turning the search
 * predicate into a where predicate. rewrite builds a new node only when a child changed.
 */
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.MorePreconditions;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.IFilteringCommand;
import com.splunk.commons.ast.nodes.IGroupingCommand;
import com.splunk.commons.ast.nodes.ISearchPredicate;
import com.splunk.commons.ast.nodes.ISelection;
import com.splunk.commons.ast.nodes.IWherePredicate;
import com.splunk.commons.ast.nodes.expressions.AutoSpanNode;
import com.splunk.commons.ast.nodes.expressions.BinNode;
import com.splunk.commons.ast.nodes.expressions.BinOptionsNode;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.TimeSpanNode;
import com.splunk.commons.ast.nodes.search.IGroupBy;
import com.splunk.commons.datasets.AbstractDataset;
import com.splunk.commons.datasets.Dataset;
import com.splunk.commons.datasets.DatasetReference;
import com.splunk.commons.datasets.IDatasetInfo;
import com.splunk.commons.datasets.TransientDataset;
import com.splunk.commons.visitors.AssertingVisitor;
import com.splunk.commons.visitors.IndexEliminatingVisitor;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.RequiredDatasetVisitor;
import com.splunk.commons.visitors.SearchToWhereConverter;
import com.splunk.commons.visitors.TreeRewriter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@EqualsAndHashCode(callSuper = true)
@ToString
public final class MStatsCommand extends IndexBackedCommand
    implements IGroupingCommand, IFilteringCommand {
  /**
   * Unmodifiable; a null argument becomes an empty list.
   */
  @NotNull private final List<ISelection> aggregates;

  @NotNull private final List<IGroupBy> byFields;
  
  /**
   * May be null; from() and rewrite both check for null before using it.
   */
  private final ISearchPredicate where;

  /**
   * No group-by fields and null dataset infos.
   */
  public MStatsCommand(List<ISelection> aggregates, ISearchPredicate where) {
    this(aggregates, Collections.emptyList(), where, null);
  }

  public MStatsCommand(
      @Nullable List<ISelection> aggregates,
      @Nullable List<IGroupBy> byFields,
      ISearchPredicate where,
      Collection<IDatasetInfo> datasetInfos) {
    super(
        "mstats",
        CommandType.SP_STREAMREPORT,
        new FieldsAndProperties().mstats(aggregates, byFields, where).toList(),
        datasetInfos);
    MorePreconditions.checkCollectionItemsNotNull(aggregates);

    AssertingVisitor.assertOnlySearchComparisonsAndGroups(
        where,
        "MStats only supports comparisons, using TERMS and PHRASES outside comparisons is NOT supported.\"");

    this.aggregates =
        Collections.unmodifiableList(aggregates != null ? aggregates : Collections.<ISelection>emptyList());

    if (byFields != null) {
      BinNode newBinNode = null;
      // Scans from the end so that any BinNode found before the last position fails at once. For
      // example, [host, _time bin] passes, but with [_time bin, host] the check at i=0 sees 0 < 1
      // and throws.
      for (int i = byFields.size() - 1; i >= 0; i--) {
        if (byFields.get(i) instanceof BinNode) {
          BinNode bn = (BinNode) byFields.get(i);
          if (i < byFields.size() - 1) {
            throw new IllegalArgumentException(
                "When grouping by time-span, it shouldn't be followed by any other "
                    + "group-by fields. That is time-span should appear in the end of "
                    + "the group-by list");
          }
          if (!bn.getField().getFieldName().equals("_time")) {
            throw new IllegalArgumentException("When grouping by time-span, only _time field is allowed");
          }
          // A _time bin without a span is rebuilt with an auto span that keeps its other bin
          // options. A span of any non-time kind is rejected.
          if (bn.getSpan() == null) {
            BinOptionsNode binOptions = bn.getBinOptions();
            newBinNode = new BinNode(bn.getField(), getBinOptionsWithAutoSpan(binOptions), bn.getFunctionInfo());
          } else if (!(bn.getSpan() instanceof TimeSpanNode)) {
              throw new IllegalArgumentException("When grouping by _time, a time span is required.");
          }
        } else if(!(byFields.get(i) instanceof FieldNode)){
          throw new IllegalArgumentException("Invalid group-by field provided for Mstats command");
        }
      }
      if (newBinNode != null) {
        // Builds a new list of all entries except the last and appends the auto-span bin, so the
        // caller's list is not modified.
        byFields = byFields.stream().limit(byFields.size() - 1).collect(Collectors.toList());
        byFields.add(newBinNode);
      }
    }
    this.byFields = Collections.unmodifiableList(byFields != null ? byFields : Collections.<IGroupBy>emptyList());
    this.where = where;
  }

  @NotNull
  @Override
  public List<ISelection> getAggregates() {
    return aggregates;
  }

  @NotNull
  @Override
  public List<IGroupBy> getByFields() {
    return byFields;
  }

  @Override
  public <T> T accept(@NotNull NodeVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Nullable
  public CommandNode from() {
    // The visitor gathers every dataset reference the command needs, and the source is chosen from
    // how many there are.
    final Set<DatasetReference> datasets = this.accept(new RequiredDatasetVisitor());

    AbstractDataset sourceDataset = null;
    if (!datasets.isEmpty()) {
      // Zero datasets leave the source null. One dataset is cast to Dataset and used directly. Two
      // or more are each converted with from() and combined under a UnionCommand inside a
      // TransientDataset.
      if (datasets.size() == 1) {
        sourceDataset = (Dataset) datasets.toArray()[0];
      } else {
        final List<CommandNode> nodes = new ArrayList<>();
        for (final DatasetReference dataset : datasets) {
          nodes.add(dataset.from());
        }
        sourceDataset = new TransientDataset(new UnionCommand(nodes));
      }
    }

    IWherePredicate predicate = null;
    if (this.where != null) {
      ISearchPredicate searchPredicate = null;
      // Index elimination runs only when datasets were found. With no datasets, or when
      // elimination yields null, the resulting predicate stays null even if where is set.
      if (!datasets.isEmpty()) {
        searchPredicate = (ISearchPredicate) this.where.getSearchNode().accept(new IndexEliminatingVisitor());
      }
      if (searchPredicate != null) {
        predicate = searchPredicate.getSearchNode().accept(new SearchToWhereConverter());
      }
    }
    // Aggregates are passed as a fresh ArrayList copy of the unmodifiable field.
    return new FromCommand(sourceDataset, predicate, byFields, new ArrayList(aggregates), null);
  }

    @Override
    public ISearchPredicate getPredicate() {
        return where;
    }


    @Override
  @NotNull
  public CommandNode getCommand() {
    return this;
  }

  @Nullable
  @Override
  public CommandNode rewrite(TreeRewriter treeRewriter) {
    final List<ISelection> newAggregates = treeRewriter.rewriteExpressions(aggregates);
    final List<IGroupBy> newByFields = treeRewriter.rewriteExpressions(byFields);
    // The predicate is rewritten through its underlying node, and the result is cast back to
    // ISearchPredicate.
    final ISearchPredicate newWhere = where == null ? null : (ISearchPredicate) where.getNode().accept(treeRewriter);

    // Identity checks only. Dataset infos are carried over unchanged and never rewritten.
    if (newAggregates == aggregates && newByFields == byFields && newWhere == where) {
      return this;
    }
    return new MStatsCommand(newAggregates, newByFields, newWhere, getDatasetInfos());
  }

    /**
     * With null options this yields options that hold only the auto span. Otherwise it keeps
     * minspan, bins, start, end, aligntime, slide and grace period, and replaces just the span.
     */
    private static BinOptionsNode getBinOptionsWithAutoSpan(BinOptionsNode binOptions) {
        return binOptions == null ? new BinOptionsNode(new AutoSpanNode()) :
          new BinOptionsNode(new AutoSpanNode(), binOptions.getMinspan(), binOptions.getBins(), binOptions.getStart(),
            binOptions.getEnd(), binOptions.getAligntime(), binOptions.getSlide(), binOptions.getGracePeriod());
    }
}
