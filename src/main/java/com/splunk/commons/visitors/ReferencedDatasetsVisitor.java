/*
 * Collects the datasets a query tree refers to: explicit DatasetReference nodes found anywhere in
 * the tree, plus index or metric names written as literals in filtering commands' predicates. The
 * outer visitor merges a tree search with a second visitor. That visitor walks command sources
 * upstream and maps each filtering command's predicate to names through ReferencedIndexVisitor. It
 * adds a wildcard reference for a generating command whose predicate names none.
 */
package com.splunk.commons.visitors;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.IFilteringCommand;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.FromCommand;
import com.splunk.commons.ast.nodes.commands.MStatsCommand;
import com.splunk.commons.ast.nodes.commands.McatalogCommand;
import com.splunk.commons.datasets.DatasetReference;
import com.splunk.commons.datasets.TransientDataset;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This collects all references to datasets, which are:
 *
 * - DatasetReferences and
 * - Indexes referenced in predicates (just literals)
 */
public class ReferencedDatasetsVisitor extends NodeVisitor<Set<DatasetReference>> {

    /**
     * The predicate visitor has no fields, so one instance can serve every visit.
     */
    private DatasetInPredicateVisitor datasetInPredicateVisitor = new DatasetInPredicateVisitor();

    @Nullable
    @Override
    public Set<DatasetReference> visit(Node node) {
        List<DatasetReference> datasetReferences = TreeSearch.findAllOfType(node, DatasetReference.class);
        Set<DatasetReference> retVal = new HashSet<>(datasetReferences);
        // Nodes that are not commands yield an empty set here, so only commands and their upstream
        // pipelines add predicate-derived references.
        retVal.addAll(node.accept(datasetInPredicateVisitor));
        return retVal;
    }

    private static class DatasetInPredicateVisitor extends NodeVisitor<Set<DatasetReference>> {
        @Nullable
        @Override
        public Set<DatasetReference> visit(Node node) {
            return Collections.emptySet();
        }

        @Override
        public Set<DatasetReference> visit(FromCommand fromCommand) {
            // A transient dataset carries its own pipeline, which is upstream of this command.
            if (fromCommand.getDataset() instanceof TransientDataset) {
                // Walks the transient dataset's own pipeline instead of treating this from command
                // as an ordinary command with sources.
                return ((TransientDataset) fromCommand.getDataset()).getSource().accept(this);
            }
            return visit((CommandNode) fromCommand);
        }

        @NotNull
        @Override
        public Set<DatasetReference> visit(CommandNode commandNode) {
            Set<DatasetReference> retVal = new HashSet<>();
            // Sources are visited before this command's predicate, so references from the whole
            // upstream pipeline are gathered into the same set.
            for (int i = 0; i < commandNode.getSources().size(); i++) {
                retVal.addAll(commandNode.getSources().get(i).accept(this));
            }
            if (commandNode instanceof IFilteringCommand) {
                String kindDataset = "index";
                // Metric commands tag the names they find as metric datasets, and every other
                // filtering command tags them as index.
                if (commandNode instanceof MStatsCommand || commandNode instanceof McatalogCommand) {
                    kindDataset = "metric";
                }

                ReferencedIndexVisitor visitor = new ReferencedIndexVisitor();
                Set<String> referencedIndexes = new HashSet<>();
                // A null predicate leaves the set empty, which then counts the same as a predicate
                // that names no index.
                if (((IFilteringCommand) commandNode).getPredicate() != null) {
                    referencedIndexes = ((IFilteringCommand) commandNode).getPredicate().getNode().accept(visitor);
                }

                // For example, a generating search whose predicate names no index adds the
                // reference index *, while a non-generating search with the same predicate adds
                // nothing.
                if (referencedIndexes.isEmpty() && commandNode.isGenerating()) {
                    // only generating command has an implicit wildcard dataset in spl1
                    retVal.add(new DatasetReference(kindDataset, "*"));
                } else if (!referencedIndexes.isEmpty()) {
                    for (String referencedIndex : referencedIndexes) {
                        retVal.add(new DatasetReference(kindDataset, referencedIndex));
                    }
                }
            }
            return retVal;
        }
    }
}
