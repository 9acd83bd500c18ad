/*
 * Computes the set of datasets a command pipeline depends on by walking each command back through
 * its sources. Generating filtering commands turn the indexes their predicate requires, found with
 * RequiredIndexVisitor, into index or metric datasets. Commands that name a dataset directly
 * (datamodel, from, inputlookup, lookup, into, savedsearch, tstats) add that dataset, and those
 * that also take input merge in what their source requires. Non-generating commands without a
 * dedicated overload just collect from their single source or from each of their sources.
 */
package com.splunk.commons.visitors;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.IFilteringCommand;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.Branch;
import com.splunk.commons.ast.nodes.commands.BranchCommand;
import com.splunk.commons.ast.nodes.commands.DatamodelCommand;
import com.splunk.commons.ast.nodes.commands.FromCommand;
import com.splunk.commons.ast.nodes.commands.InputlookupCommand;
import com.splunk.commons.ast.nodes.commands.IntoCommand;
import com.splunk.commons.ast.nodes.commands.LookupCommand;
import com.splunk.commons.ast.nodes.commands.MStatsCommand;
import com.splunk.commons.ast.nodes.commands.McatalogCommand;
import com.splunk.commons.ast.nodes.commands.SavedsearchCommand;
import com.splunk.commons.ast.nodes.commands.TStatsCommand;
import com.splunk.commons.datasets.Dataset;
import com.splunk.commons.datasets.DatasetReference;
import com.splunk.commons.datasets.TransientDataset;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RequiredDatasetVisitor extends NodeVisitor<Set<DatasetReference>> {

    @Override
    public @Nullable Set<DatasetReference> visit(com.splunk.commons.ast.nodes.Node node) {
        // Nodes that are neither commands nor handled by an overload here produce null rather than
        // an empty set.
        return null;
    }

    @Override
    public @NotNull Set<DatasetReference> visit(CommandNode node) {
        Set<DatasetReference> retVal = new HashSet<>();
        // A generating command that is not an IFilteringCommand adds nothing and returns an empty
        // set.
        if (node.isGenerating()) {
            if (node instanceof IFilteringCommand) {
                // The dataset kind is "index" unless the command is mstats or mcatalog, which read
                // metric datasets.
                String kindDataset = "index";
                if (node instanceof MStatsCommand || node instanceof McatalogCommand) {
                    kindDataset = "metric";
                }

                RequiredIndexVisitor visitor = new RequiredIndexVisitor();
                // if _no_ index is specified, and the command generates
                // data without a source, then we add a wildcard index.
                Set<String> referencedIndexes = new HashSet<>();
                if (((IFilteringCommand) node).getPredicate() != null) {
                    // The required-index set can hold negated names prefixed with '-', and those
                    // strings become dataset names as they are.
                    referencedIndexes = ((IFilteringCommand) node).getPredicate().getNode().accept(visitor);
                }
                if (referencedIndexes.isEmpty() && node.isGenerating()) {
                    // With no predicate, or one that names no index, the command is treated as
                    // reading every dataset of its kind, recorded as a single dataset named "*".
                    retVal.add(new Dataset(kindDataset, "*"));
                } else if (!referencedIndexes.isEmpty()) {
                    for (String referencedIndex : referencedIndexes) {
                        // Example: a search whose predicate is index=main yields one
                        // Dataset("index", "main").
                        retVal.add(new Dataset(kindDataset, referencedIndex));
                    }
                }
            }
        } else if (node.isSingleSourced()) {
            // A non-generating command requires exactly what its single source requires.
            retVal.addAll(node.getSource().accept(this));
        } else {
            for(int i = 0; i < node.getSources().size(); i++) {
                retVal.addAll(node.getSources().get(i).accept(this));
            }
        }

        return retVal;
    }

    @Override
    public @NotNull Set<DatasetReference> visit(DatamodelCommand datamodelCommand) {
        Set<DatasetReference> retVal = new HashSet<>();
        // A datamodel reference ends the walk here; no source of this command is visited.
        retVal.add(datamodelCommand.getDataset());
        return retVal;
    }

    @Override
    public Set<DatasetReference> visit(FromCommand node) {
        Set<DatasetReference> retVal = new HashSet<>();
        if (node.getDataset() instanceof TransientDataset) {
            // A transient dataset is resolved through the pipeline it wraps, and that pipeline's
            // datasets are returned in place of the dataset itself.
            return ((TransientDataset)node.getDataset()).getSource().accept(this);
        } else {
            retVal.add((Dataset)node.getDataset());
        }
        return retVal;
    }

    @Override
    public Set<DatasetReference> visit(InputlookupCommand inputlookupCommand) {
        Set<DatasetReference> retVal = new HashSet<>();
        if(inputlookupCommand.isAppend()) {
            // Only in append mode does the command's source contribute; otherwise the lookup table
            // is the only dataset returned.
            retVal = inputlookupCommand.getSource().accept(this);
        }

        retVal.add(inputlookupCommand.getDataset());
        return retVal;
    }

    @Override
    public Set<DatasetReference> visit(BranchCommand node) {
        // The source's set is extended in place with the datasets of every branch pipeline.
        Set<DatasetReference> retVal = node.getSource().accept(this);
        for (Branch branch : node.getBranches()) {
            retVal.addAll(branch.getPipeline().accept(this));
        }
        return retVal;
    }

    @Override
    public Set<DatasetReference> visit(IntoCommand node) {
        Set<DatasetReference> retVal = node.getSource().accept(this);
        // The write target counts as a required dataset alongside everything the source requires.
        retVal.add((DatasetReference) node.getTarget());
        return retVal;
    }

    @Override
    public Set<DatasetReference> visit(LookupCommand lookupCommand) {
        Set<DatasetReference> retVal = lookupCommand.getSource().accept(this);
        retVal.add(lookupCommand.getDataset());
        return retVal;
    }

    @Override
    public @NotNull Set<DatasetReference> visit(SavedsearchCommand savedsearchCommand) {
        Set<DatasetReference> retVal = new HashSet<>();
        retVal.add(savedsearchCommand.getDataset());
        return retVal;
    }

    @Override
    public Set<DatasetReference> visit(TStatsCommand tstatsCommand) {
        Set<DatasetReference> retVal = new HashSet<>();
        if (tstatsCommand.isAppend()) {
            retVal = tstatsCommand.getSource().accept(this);
        }

        // Only a datamodel namespace is recorded: "datamodel=Web" becomes Dataset("datamodel",
        // "Web"), and any other namespace adds nothing beyond an appended source.
        if (tstatsCommand.getNamespace().startsWith("datamodel=")) {
            String datamodel = tstatsCommand.getNamespace().replace("datamodel=", "");
            retVal.add(new Dataset("datamodel", datamodel));
        }
        return retVal;
    }
}
