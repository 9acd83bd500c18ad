/*
 * Models a tstats command node made of aggregates, optional group-by fields, an optional search
 * predicate limited to comparisons and groups, a namespace and TStatsOptions. The constructors
 * without a source set append to false. The constructors that take a source set append to true.
 * Every path ends in validate, which ties append to prestats mode and to having sources. The
 * prestats flag picks the command type during the super call. convertToRemoteCommand and rewrite
 * rebuild a node through the constructor family that matches its source, carrying over the
 * namespace, the dataset infos and, in rewrite, the options.
 */
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.IFilteringCommand;
import com.splunk.commons.ast.nodes.IPredicate;
import com.splunk.commons.ast.nodes.ISearchPredicate;
import com.splunk.commons.ast.nodes.ISelection;
import com.splunk.commons.ast.nodes.expressions.BinNode;
import com.splunk.commons.ast.nodes.search.IGroupBy;
import com.splunk.commons.datasets.IDatasetInfo;
import com.splunk.commons.visitors.AssertingVisitor;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.TreeRewriter;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@EqualsAndHashCode(callSuper = true, doNotUseGetters = true)
@ToString(doNotUseGetters = true)
public class TStatsCommand extends IndexBackedCommand implements IFilteringCommand {

    @NotNull
    private final List<ISelection> aggregates;
    @NotNull
    private final List<IGroupBy> byFields;
    /**
     * Can be null: rewrite treats a null predicate as absent and skips rewriting it.
     */
    private final ISearchPredicate where;
    private final String namespace;
    /**
     * True only for nodes built with a source; validate then requires prestats mode.
     */
    private final boolean append;
    @NotNull
    private final TStatsOptions options;

    public TStatsCommand(List<ISelection> aggregates, List<IGroupBy> byFields, ISearchPredicate where,
            Collection<IDatasetInfo> datasetInfos) {
        this(aggregates, byFields, where, null, null, datasetInfos);
    }

    public TStatsCommand(@Nullable List<ISelection> aggregates, @Nullable List<IGroupBy> byFields, ISearchPredicate where,
            String namespace, @Nullable TStatsOptions options, @Nullable Collection<IDatasetInfo> datasetInfos) {
        // The type is chosen before the null default is applied. Prestats options give SP_STREAM;
        // null or non-prestats options give SP_STREAMREPORT.
        super("tstats", options != null && options.isPrestats() ? CommandType.SP_STREAM : CommandType.SP_STREAMREPORT,
                new FieldsAndProperties().tstats(aggregates, byFields, where).toList(), datasetInfos);
        // A null or empty aggregate list is rejected, because a node needs at least one aggregate.
        if (aggregates == null || aggregates.isEmpty()) {
            throw new IllegalArgumentException("Must specify at least one aggregate");
        }
        // Rejects predicates that use bare terms or phrases outside comparisons. The source-taking
        // constructor makes the same check through isPredicateTStatsCompatible.
        AssertingVisitor.assertOnlySearchComparisonsAndGroups(where,
                "TStats only supports comparisons, using TERMS and PHRASES outside comparisons is NOT supported.");
        this.aggregates = Collections.unmodifiableList(aggregates);
        // A null by-field list becomes an empty read-only list, so getByFields never returns null.
        this.byFields = Collections.unmodifiableList(byFields != null ? byFields : Collections.emptyList());
        this.where = where;
        this.namespace = namespace;
        // A node with no source never appends, so validate then rejects it if the base node still
        // reports any sources.
        this.append = false;
        this.options = options == null ? new TStatsOptions() : options;
        validate();
    }

    public TStatsCommand(@NotNull CommandNode source, List<ISelection> aggregates, List<IGroupBy> byFields,
            ISearchPredicate where) {
        this(source, aggregates, byFields, where, null, null);
    }

    public TStatsCommand(@NotNull CommandNode source, @Nullable List<ISelection> aggregates,
            @Nullable List<IGroupBy> byFields, ISearchPredicate where, String namespace, @Nullable TStatsOptions options) {
        this(source, aggregates, byFields, where, namespace, options, null);
    }

    public TStatsCommand(@NotNull CommandNode source, @Nullable List<ISelection> aggregates,
            @Nullable List<IGroupBy> byFields, ISearchPredicate where, String namespace, @Nullable TStatsOptions options,
            @Nullable Collection<IDatasetInfo> datasetInfos) {
        super(source, "tstats", options != null && options.isPrestats() ? CommandType.SP_STREAM : CommandType.SP_STREAMREPORT,
                new FieldsAndProperties().tstats(aggregates, byFields, where).toList(), datasetInfos);
        if (aggregates == null || aggregates.isEmpty()) {
            throw new IllegalArgumentException("Must specify at least one aggregate");
        }
        // Same rule as in the constructor without a source, but a failure here throws
        // IllegalStateException.
        if (!isPredicateTStatsCompatible(where)) {
            throw new IllegalStateException("TStats only supports comparisons, using TERMS and PHRASES outside comparisons is NOT supported.");
        }
        this.aggregates = Collections.unmodifiableList(aggregates);
        this.byFields = Collections.unmodifiableList(byFields != null ? byFields : Collections.emptyList());
        this.where = where;
        this.namespace = namespace;
        // A node with an upstream source appends to it. validate allows this only in prestats
        // mode, so a source-taking node built with null or non-prestats options throws
        // IllegalArgumentException.
        this.append = true;
        this.options = options == null ? new TStatsOptions() : options;
        validate();
    }

    /**
     * Lets callers test a predicate before building a node; true only when it holds nothing but
     * search comparisons and groups.
     */
    public static boolean isPredicateTStatsCompatible(IPredicate predicate) {
        return AssertingVisitor.containsOnlySearchComparisonsAndGroups(predicate);
    }

    /**
     * Example: with a source and prestats false, the first check throws. With no source, append is
     * false, so the second check passes only when getSources() is empty.
     */
    private void validate() {
        if (append && !options.isPrestats()) {
            throw new IllegalArgumentException("Append is only valid for prestats mode.");
        }
        if (!append && getSources().size() > 0) {
            throw new IllegalArgumentException("Append needs to be set for non-empty sources.");
        }
    }

    /**
     * Replaces each BinNode with the field it bins, keeps every other entry and preserves the
     * order in a new list. A null list throws NullPointerException when stream() is called.
     */
    public static List<IGroupBy> normalizeByFields(List<IGroupBy> byFields) {
        return byFields.stream()
                .map(byField -> byField instanceof BinNode ? ((BinNode) byField).getField() : byField)
                .collect(Collectors.toList());
    }

    @NotNull
    public List<ISelection> getAggregates() {
        return aggregates;
    }

    @NotNull
    public List<IGroupBy> getByFields() {
        return byFields;
    }

    public String getNamespace() {
        return namespace;
    }

    public boolean isAppend() {
        return append;
    }

    @NotNull
    public TStatsOptions getOptions() {
        return options;
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public IPredicate getPredicate() {
        return where;
    }

    @Override
    @NotNull
    public CommandNode getCommand() {
        return this;
    }

    @Override
    public void setRequiredFields(Set<String> requiredFields) {
        // Adds the name of each field property marked as referenced to the caller's set. The set
        // is changed in place and nothing is removed from it.
        for (FieldProperties fp : getFieldProperties()) {
            if (fp.getReferenced()) {
                requiredFields.add(fp.getName());
            }
        }
    }

    /**
     * Converts a TStats command into an equivalent command running in prestats mode.
     * @param node Command to be converted
     * @return Converted cmd
     */
    public static TStatsCommand convertToRemoteCommand(TStatsCommand node) {
        // Copies every option except prestats, which is forced to true, so the rebuilt node passes
        // validate whether or not it has a source.
        final TStatsOptions newOptions = new TStatsOptions(true, node.getOptions().isLocal(), node.getOptions().isSummariesonly(),
                node.getOptions().isAllowOldSummaries(), node.getOptions().getChunksize(), node.getOptions().getFillNullValue());
        // Exactly one source selects the source-taking constructor; zero or several sources fall
        // through to the constructor without a source.
        if (node.getSources().size() == 1) {
            return new TStatsCommand(node.getSources().get(0), node.getAggregates(), node.getByFields(),
                    (ISearchPredicate) node.getPredicate(), node.getNamespace(), newOptions, node.getDatasetInfos());
        }
        return new TStatsCommand(node.getAggregates(), node.getByFields(), (ISearchPredicate) node.getPredicate(),
                node.getNamespace(), newOptions, node.getDatasetInfos());
    }

    @Override
    @Nullable
    public CommandNode rewrite(TreeRewriter treeRewriter) {
        // A generating node has no upstream to rewrite, so source stays null.
        CommandNode source = isGenerating() ? null : getSource();
        CommandNode newSource = null;
        if (source != null) {
            newSource = (CommandNode) source.accept(treeRewriter);
        }

        List<ISelection> newAggregates = treeRewriter.rewriteExpressions(aggregates);
        List<IGroupBy> newByFields = treeRewriter.rewriteExpressions(byFields);
        // The predicate is rewritten through its underlying node and then cast back to
        // ISearchPredicate.
        ISearchPredicate newWhere = (where == null) ? null : (ISearchPredicate) where.getNode().accept(treeRewriter);

        // Identity comparisons: the rewriter returns the same instances when nothing changed, so
        // an untouched tree keeps this node.
        if (newSource != source || newAggregates != aggregates || newByFields != byFields
                || newWhere != where) {
            // The options are reused unchanged, so a node that already had a source still has
            // prestats set and passes validation again.
            return (newSource != null) ? new TStatsCommand(newSource, newAggregates, newByFields, newWhere,
                    namespace, options, getDatasetInfos()) : new TStatsCommand(newAggregates,
                    newByFields, newWhere, namespace, options, getDatasetInfos());
        } else {
            return this;
        }
    }

}
