/*
 * Reports whether a command pipeline reaches a ThruCommand or IntoCommand anywhere upstream. The
 * walk goes through each command's sources, the producing pipeline of a transient dataset, the
 * subsearches inside search predicates, and every branch of a BranchCommand. Each method returns
 * true as soon as one path finds such a command, so later paths are not visited. Node types
 * without their own overload throw, so a new command kind needs its own method here.
 */
package com.splunk.commons.visitors;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.Branch;
import com.splunk.commons.ast.nodes.commands.BranchCommand;
import com.splunk.commons.ast.nodes.commands.FromCommand;
import com.splunk.commons.ast.nodes.commands.IntoCommand;
import com.splunk.commons.ast.nodes.commands.NullCommand;
import com.splunk.commons.ast.nodes.commands.SearchCommand;
import com.splunk.commons.ast.nodes.commands.ThruCommand;
import com.splunk.commons.ast.nodes.search.SearchFunctionNode;
import com.splunk.commons.ast.nodes.search.SearchNode;
import com.splunk.commons.ast.nodes.search.SearchSubSearchPredicateNode;
import com.splunk.commons.datasets.TransientDataset;

import org.jetbrains.annotations.NotNull;

public class SideEffectCommandChecker extends NodeVisitor<Boolean> {

    @Override
    @NotNull
    public Boolean visit(Node node) {
        // This is the fallback for any node without a more specific overload, so reaching it means
        // the walk met an unhandled node type.
        throw new UnsupportedOperationException(String.format("Node of type %1$s not supported in SideEffectCommandChecker", node.getClass().toString()));
    }

    @Override
    @NotNull
    public Boolean visit(CommandNode node) {
        // Sources are checked depth-first in list order, stopping at the first one that reports
        // true; a command with no sources gives false.
        for (CommandNode source : node.getSources()) {
            boolean hasSideEffects = source.accept(this);
            if (hasSideEffects) return true;
        }

        return false;
    }

    @Override
    @NotNull
    public Boolean visit(NullCommand nullCommand) {
        // A NullCommand ends a chain without anything found.
        return false;
    }

    @Override
    @NotNull
    public Boolean visit(ThruCommand node) {
        // Returns true without visiting this command's sources, since the answer is already known.
        return true;
    }

    @Override
    @NotNull
    public Boolean visit(IntoCommand node) {
        return true;
    }

    @Override
    public Boolean visit(FromCommand node) {
        // Only a transient dataset is followed into the pipeline that produces it; any other
        // dataset counts as false.
        if (node.getDataset() instanceof TransientDataset) {
            return ((TransientDataset) node.getDataset()).getSource().accept(this);
        }

        return false;
    }

    @Override
    public Boolean visit(SearchCommand node) {
        // The predicate is checked before the source, so a subsearch inside the predicate is found
        // even for a generating search.
        Node predicateNode = node.getPredicate().getNode();
        boolean hasSideEffects = predicateNode.accept(this);

        if (hasSideEffects) return true;

        // A generating search has no upstream to inspect, so only its predicate can make it true.
        if (!node.isGenerating()) {
            return node.getSource().accept(this);
        } else {
            return false;
        }
    }

    @Override
    @NotNull
    public Boolean visit(SearchNode searchNode) {
        // A plain search node, such as a single comparison, holds no subsearch.
        return false;
    }

    @Override
    public Boolean visit(SearchFunctionNode searchFunctionNode) {
        // For AND/OR-style function nodes, each argument is either a subsearch, whose whole
        // pipeline is visited, or another search node, which recurses so nested groups are
        // reached.
        boolean hasSideEffects = false;
        for (SearchNode searchNode : searchFunctionNode.getArguments()) {
            if (searchNode instanceof SearchSubSearchPredicateNode) {
                SearchSubSearchPredicateNode subSearchPredicate = (SearchSubSearchPredicateNode) searchNode;
                hasSideEffects = subSearchPredicate.getSubsearch().accept(this);
            } else {
                hasSideEffects = searchNode.accept(this);
            }

            if (hasSideEffects) return true;
        }

        // Only reached when no argument found anything, so this is false, including when there are
        // no arguments.
        return hasSideEffects;
    }

    @Override
    public Boolean visit(BranchCommand branchCommand) {
        // Every branch pipeline is checked before the shared source the branches read from.
        for (Branch branch : branchCommand.getBranches()) {
            boolean hasSideEffects = branch.getPipeline().accept(this);

            if (hasSideEffects) return true;
        }

        return branchCommand.getSource().accept(this);
    }
}
