/*
 * Models the search step in two shapes: a filter over a source command, or, with no source, a
 * generating search bound to optional dataset infos. Every constructor passes the predicate
 * through Predicate.search and then wrapIfNecessary. As a result the stored predicate's top node
 * is always an AND, OR or IN node. bind and rewrite build new nodes instead of mutating this one,
 * reusing the field properties computed at construction. traverse visits the base node before the
 * predicate node, and rewrite handles the source before the predicate.
 */
package com.splunk.commons.ast.nodes.commands;

import com.google.common.base.Preconditions;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.IFilteringCommand;
import com.splunk.commons.ast.nodes.IPredicate;
import com.splunk.commons.ast.nodes.ISearchPredicate;
import com.splunk.commons.ast.nodes.Predicate;
import com.splunk.commons.ast.nodes.search.SearchAndNode;
import com.splunk.commons.ast.nodes.search.SearchInNode;
import com.splunk.commons.ast.nodes.search.SearchOrNode;
import com.splunk.commons.datasets.IDatasetInfo;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.TreeRewriter;
import com.splunk.commons.visitors.TreeTraverser;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

/**
 * Filter tabular
 * input results.
 */
@Getter
@ToString
@EqualsAndHashCode(callSuper = true)
public class SearchCommand extends IndexBackedCommand implements IFilteringCommand {
    private static final long serialVersionUID = 1L;

    private final ISearchPredicate predicate;

    @SuppressWarnings("unused")
    public SearchCommand() {
        // The default constructor builds a generating search with an empty AND predicate and no
        // dataset infos.
        this(new SearchAndNode(), new FieldsAndProperties().generatingSearch().toList(), null);
    }

    /**
     * Filter the output of the source command.
     */
    public SearchCommand(@NotNull CommandNode source,
                         @NotNull IPredicate predicate) {
        // Field properties here come from the search predicate only, without the generating-search
        // entries that the source-less constructors add.
        super(source, "search",
                CommandType.SP_STREAM,
                new FieldsAndProperties()
                        .search(Predicate.search(predicate))
                        .toList());
        this.predicate = wrapIfNecessary(Predicate.search(predicate));
    }

    /**
     * Search expression
     *
     * @param predicate search expression
     * @see com.splunk.commons.ast.nodes.commands.SearchCommand#SearchCommand(IPredicate, Collection)
     */
    public SearchCommand(@NotNull IPredicate predicate) {
        this(predicate, null);
    }

    /**
     * Search expression
     *
     * @param predicate       search expression
     * @param datasetInfos    list of {@link IDatasetInfo} which are used when rewriting the tree. Can be
     *                        <code>null</code>.
     */
    public SearchCommand(@NotNull IPredicate predicate, Collection<IDatasetInfo> datasetInfos) {
        // Generating searches combine the generating-search properties with those derived from the
        // predicate.
        this(predicate, new FieldsAndProperties()
                .generatingSearch()
                .search(Predicate.search(predicate))
                .toList(), datasetInfos);
    }

    private SearchCommand(@NotNull IPredicate predicate,
                          @NotNull List<FieldProperties> fieldProperties,
                          Collection<IDatasetInfo> datasetInfos) {
        super("search", CommandType.SP_STREAM, fieldProperties, datasetInfos);
        // Applies the same wrapping as the filtering constructor, so both shapes store an AND, OR
        // or IN root.
        this.predicate = wrapIfNecessary(Predicate.search(predicate));
    }

    private static ISearchPredicate wrapIfNecessary(@NotNull ISearchPredicate predicate) {
        // Anything that is not already an AND, OR or IN node gets wrapped in an AND node.
        if (!(predicate.getNode() instanceof SearchAndNode) &&
                !(predicate.getNode() instanceof SearchOrNode) &&
                !(predicate.getNode() instanceof SearchInNode)) {
            // For example, a lone term predicate becomes an AND node with that single child, while
            // an OR of two terms is kept as it is.
            return new SearchAndNode(predicate);
        }
        return predicate;
    }

    /**
     * @return Search {@link IPredicate} expression.
     */
    @Override
    public ISearchPredicate getPredicate() {
        return predicate;
    }

    @NotNull
    @Override
    public CommandNode getCommand() {
        // The search acts as its own filtering command.
        return this;
    }

    @NotNull
    public SearchCommand bind(@NotNull Set<IDatasetInfo> datasetInfos) {
        Preconditions.checkNotNull(datasetInfos);
        // An empty set is rejected with IllegalArgumentException, so a bound search always carries
        // at least one dataset info.
        Preconditions.checkArgument(!datasetInfos.isEmpty());
        // Builds a new generating search that keeps the predicate and field properties; no source
        // is carried over.
        return new SearchCommand(predicate, getFieldProperties(), datasetInfos);
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @NotNull
    @Override
    public CommandNode setSource(CommandNode source) {
        // The stored predicate goes back through the filtering constructor, which converts and
        // wraps it again.
        return new SearchCommand(source, predicate);
    }

    @Override
    public void setRequiredFields(Set<String> requiredFields) {
        // Adds the name of each referenced field property to the caller's set; existing entries
        // stay and nothing is removed.
        for (FieldProperties fp : getFieldProperties()) {
            if (fp.getReferenced()) {
                requiredFields.add(fp.getName());
            }
        }
    }

    @NotNull
    @Override
    public CommandNode rewrite(TreeRewriter treeRewriter) {
        // A generating search has no source to rewrite, so only its predicate is visited.
        CommandNode source = isGenerating() ? null : getSource();
        CommandNode newSource = null;
        if (source != null) {
            newSource = (CommandNode) source.accept(treeRewriter);
        }
        ISearchPredicate newSearchPredicate = (ISearchPredicate) predicate.getNode().accept(treeRewriter);
        // Returning this when neither part changed keeps untouched subtrees identical by
        // reference.
        if (newSource == source && newSearchPredicate == predicate) {
            return this;
        }
        // With a rewritten source the filtering constructor is used; otherwise the generating form
        // keeps the existing field properties and dataset infos.
        return (newSource != null)
                ? new SearchCommand(newSource, newSearchPredicate)
                : new SearchCommand(newSearchPredicate, getFieldProperties(), getDatasetInfos());
    }

    @Override
    public void traverse(@NotNull TreeTraverser treeTraverser) {
        super.traverse(treeTraverser);
        // Runs after the base traversal, so the predicate node is visited last.
        predicate.getNode().accept(treeTraverser);
    }
}
