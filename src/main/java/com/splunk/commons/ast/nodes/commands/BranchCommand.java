/*
 * Represents a branch command that feeds one source into several Branch sub-pipelines. The branch
 * list is stored unmodifiable, traversal walks the base node and then every branch, and rewrite
 * rebuilds the command only when the source or the branch list comes back as a different object.
 */
package com.splunk.commons.ast.nodes.commands;

import com.google.common.base.Preconditions;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.TreeRewriter;
import com.splunk.commons.visitors.TreeTraverser;

import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

@EqualsAndHashCode(callSuper=true)
@ToString
public class BranchCommand extends CommandNode {

    @NotNull
    private final List<Branch> branches;

    public BranchCommand(@NotNull CommandNode source, @NotNull List<Branch> branches) {
        super(source, "branch", CommandType.SP_STREAM, new FieldsAndProperties().toList());
        Preconditions.checkNotNull(source);
        Preconditions.checkNotNull(branches);
        // Collections.unmodifiableList is a view, not a copy, so later changes to the caller's
        // list still show through getBranches.
        this.branches = Collections.unmodifiableList(branches);
    }

    @NotNull
    public List<Branch> getBranches() {
        return this.branches;
    }


    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @NotNull
    @Override
    public CommandNode setSource(CommandNode source) {
        // Passes the same branch list to the new command, so both commands share one view of it.
        return new BranchCommand(source, branches);
    }


    @Override
    public void traverse(@NotNull TreeTraverser treeTraverser) {
        super.traverse(treeTraverser);
        treeTraverser.traverse(branches);
    }

    @Override
    public @NotNull CommandNode rewrite(TreeRewriter treeRewriter) {
        CommandNode newSource = (CommandNode) getSource().accept(treeRewriter);
        List<Branch> newBranches = treeRewriter.rewriteNodes(branches);
        if (newSource == getSource() && newBranches == branches) {
            return this;
        } else {
            return new BranchCommand(newSource, newBranches);
        }
    }


}
