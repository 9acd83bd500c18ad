/*
 * Represents an eval command node, typed as streaming, that applies a non-empty list of
 * assignments to rows from a source command. Field properties are derived from the assignments at
 * construction. setSource and rewrite return new nodes, and rewrite reuses this one when neither
 * source nor assignments change. traverse covers the inherited data before the assignments.
 */
package com.splunk.commons.ast.nodes.commands;

import com.google.common.base.Preconditions;
import com.splunk.commons.MorePreconditions;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.expressions.AssignmentNode;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.TreeRewriter;
import com.splunk.commons.visitors.TreeTraverser;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

@EqualsAndHashCode(callSuper = true)
@ToString
public class EvalCommand extends CommandNode {

    @Getter
    @NotNull
    private final List<AssignmentNode> assignments;

    public EvalCommand(CommandNode source, @NotNull List<AssignmentNode> assignments) {
        super(source, "eval", CommandType.SP_STREAM, new FieldsAndProperties().eval(assignments).toList());

        // An empty assignment list is rejected here, after the base class has already derived
        // field properties from it.
        MorePreconditions.checkNotEmpty(assignments);
        this.assignments = Collections.unmodifiableList(assignments);
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @NotNull
    @Override
    public CommandNode setSource(@NotNull CommandNode source) {
        Preconditions.checkNotNull(source);
        return new EvalCommand(source, assignments);
    }

    @Override
    public void traverse(@NotNull TreeTraverser treeTraverser) {
        super.traverse(treeTraverser);
        treeTraverser.traverse(assignments);
    }

    /**
     * The empty body adds nothing to the set, so eval contributes no required fields through this
     * method.
     */
    @Override
    public void setRequiredFields(Set<String> requiredFields) {
    }

    @Override
    @NotNull
    public CommandNode rewrite(TreeRewriter treeRewriter) {
        CommandNode newSource = (CommandNode) getSource().accept(treeRewriter);
        List<AssignmentNode> newAssignments = treeRewriter.rewriteExpressions(assignments);
        // Identity checks let an unchanged subtree keep this exact node instead of a copy.
        if (newSource == getSource() && newAssignments == assignments) {
            return this;
        }
        return new EvalCommand(newSource, newAssignments);
    }
}
