/*
 * Represents multireport, a node with one source and a list of branch commands that are stored
 * read-only. Traversal and rewriting cover both the source and every branch, and replacing the
 * source keeps the branches.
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
import lombok.Getter;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

@Getter
@EqualsAndHashCode(callSuper = true)
@ToString
public class MultiReportCommand extends CommandNode {

    @NotNull
    private final List<CommandNode> branches;

    public MultiReportCommand(@NotNull CommandNode source, @NotNull List<CommandNode> branches) {
        // The field properties are the shared default rather than built per instance.
        super(source, "multireport", CommandType.SP_STREAMREPORT, FieldsAndProperties.DEFAULT);
        Preconditions.checkNotNull(source);
        Preconditions.checkNotNull(branches);
        this.branches = Collections.unmodifiableList(branches);
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    @NotNull
    public CommandNode setSource(@NotNull CommandNode source) {
        return new MultiReportCommand(source, branches);
    }

    @Override
    public void traverse(@NotNull TreeTraverser treeTraverser) {
        // Source first via the parent, then each branch in list order.
        super.traverse(treeTraverser);
        treeTraverser.traverse(branches);
    }

    @Override
    @NotNull
    public CommandNode rewrite(TreeRewriter treeRewriter) {
        CommandNode newSource = (CommandNode)getSource().accept(treeRewriter);
        List<CommandNode> newBranches = treeRewriter.rewriteNodes(branches);
        // Relies on rewriteNodes returning the same list instance when no branch changed;
        // otherwise a new node is built even for equal content.
        if(newSource == getSource() && newBranches == branches) {
            return this;
        }
        return new MultiReportCommand(newSource, newBranches);
    }

}
