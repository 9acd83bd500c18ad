/*
 * Models the mcatalog command as an index-backed node with no source. It holds aggregate
 * selections, an optional search predicate, optional group-by fields and prestats/append flags.
 * Every public constructor funnels into the private one, which records the aggregates, predicate
 * and groups in the parent's field properties and also keeps them as fields for the grouping and
 * filtering getters. Rewriting touches only the predicate, and the referenced field properties
 * feed the caller's required-field set.
 */
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.MorePreconditions;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.IFilteringCommand;
import com.splunk.commons.ast.nodes.IGroupingCommand;
import com.splunk.commons.ast.nodes.IPredicate;
import com.splunk.commons.ast.nodes.ISearchPredicate;
import com.splunk.commons.ast.nodes.ISelection;
import com.splunk.commons.ast.nodes.expressions.BooleanNode;
import com.splunk.commons.ast.nodes.search.IGroupBy;
import com.splunk.commons.datasets.IDatasetInfo;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.TreeRewriter;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@EqualsAndHashCode(callSuper = true)
@ToString
public class McatalogCommand extends IndexBackedCommand implements IGroupingCommand, IFilteringCommand {

    /**
     * Used for both flags by the one- and two-argument constructors.
     */
    public static final boolean DEFAULT_PRESTATS = false;
    public static final boolean DEFAULT_APPEND = false;

    @NotNull
    private final List<ISelection> aggregates;
    /**
     * Optional; null means no filtering, and getPredicate then returns null.
     */
    private final ISearchPredicate where;

    @NotNull
    private final List<IGroupBy> byFields;

    /**
     * Flags are kept as nodes; the boolean constructors wrap them with BooleanNode.load.
     */
    private final BooleanNode prestatsNode;
    private final BooleanNode appendNode;

    public McatalogCommand(@NotNull List<ISelection> aggregateNodes) {
        this(aggregateNodes, null);
    }

    public McatalogCommand(@NotNull List<ISelection> aggregateNodes, ISearchPredicate predicate) {
        this(aggregateNodes, predicate, null, DEFAULT_PRESTATS, DEFAULT_APPEND);
    }

    /**
     * The only public constructor that forwards dataset infos; the others pass null.
     */
    public McatalogCommand(
            @NotNull List<ISelection> aggregateNodes,
            ISearchPredicate predicate,
            List<IGroupBy> groupByNodes,
            boolean prestats,
            boolean append,
            Collection<IDatasetInfo> datasetInfos) {
            this(aggregateNodes, predicate, groupByNodes, BooleanNode.load(prestats), BooleanNode.load(append), datasetInfos);
    }

    public McatalogCommand(
            @NotNull List<ISelection> aggregateNodes,
            ISearchPredicate predicate,
            List<IGroupBy> groupByNodes,
            boolean prestats,
            boolean append) {
        this(aggregateNodes, predicate, groupByNodes, BooleanNode.load(prestats), BooleanNode.load(append), null);
    }

    public McatalogCommand(
            @NotNull List<ISelection> aggregateNodes,
            ISearchPredicate predicate,
            List<IGroupBy> groupByNodes,
            BooleanNode prestatsNode,
            BooleanNode appendNode) {
        this(aggregateNodes, predicate, groupByNodes, prestatsNode, appendNode, null);
    }

    /**
     * Aggregates pass through MorePreconditions.checkNotEmpty before reaching the field
     * properties, so that check runs before any field is set.
     */
    private McatalogCommand(
            @NotNull List<ISelection> aggregates,
            ISearchPredicate predicate,
            @Nullable List<IGroupBy> groupByNodes,
            BooleanNode prestatsNode,
            BooleanNode appendNode,
            Collection<IDatasetInfo> datasetInfos){
            super(
            "mcatalog",
            CommandType.SP_STREAM,
            new FieldsAndProperties()
                    .aggregate(MorePreconditions.checkNotEmpty(aggregates))
                    .search(predicate)
                    .by(groupByNodes)
                    .toList(),
            datasetInfos);
        this.aggregates = aggregates;
        where = predicate;
        // A null group list becomes an empty one, so getByFields never returns null; the result is
        // a read-only view over the given list.
        byFields = Collections.unmodifiableList(groupByNodes != null ? groupByNodes : Collections.emptyList());
        this.prestatsNode = prestatsNode;
        this.appendNode = appendNode;
    }

    public BooleanNode getPrestatsNode() {
        return prestatsNode;
    }

    public BooleanNode getAppendNode(){return appendNode;}

    @Override
    @NotNull
    public List<ISelection> getAggregates() {
        return aggregates;
    }

    @Override
    @NotNull
    public List<IGroupBy> getByFields() {
        return byFields;
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    @NotNull
    public CommandNode rewrite(TreeRewriter treeRewriter) {
        // Only the predicate's node is rewritten; aggregates, groups and flags are carried over as
        // they are. The result is cast back to ISearchPredicate, so a rewriter that turns it into
        // another node type throws ClassCastException.
        ISearchPredicate newWhere = where != null? (ISearchPredicate)where.getNode().accept(treeRewriter) : null;

        // Identity comparison: an unchanged predicate returns this node, while a new one yields a
        // copy that keeps the dataset infos.
        if(newWhere != where) {
            return new McatalogCommand(aggregates, newWhere, byFields, prestatsNode, appendNode, getDatasetInfos());
        }

        return this;
    }

    @Override
    public void setRequiredFields(Set<String> requiredFields) {
        // every referenced field is a required field
        for(FieldProperties fp: getFieldProperties()) {
            // Adds into the caller's set, so names already present stay and duplicates collapse.
            if(fp.getReferenced()) {
                requiredFields.add(fp.getName());
            }
        }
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
}
