/*
 * Represents a command that filters the rows coming from its source command with a predicate. The
 * constructor stores the predicate with a logical node always at its root: AND, OR and NOT roots
 * are kept, and any other predicate is wrapped in a one-argument AND. The predicate is also handed
 * to the superclass as the command's "where" property. Nodes are never changed in place: rewrite
 * and setSource build a new command, and rewrite returns this when nothing changed.
 */
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.IFilteringCommand;
import com.splunk.commons.ast.nodes.IPredicate;
import com.splunk.commons.ast.nodes.IWherePredicate;
import com.splunk.commons.ast.nodes.Predicate;
import com.splunk.commons.ast.nodes.expressions.AndNode;
import com.splunk.commons.ast.nodes.expressions.NotNode;
import com.splunk.commons.ast.nodes.expressions.OrNode;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.TreeRewriter;
import com.splunk.commons.visitors.TreeTraverser;

import java.util.Collections;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

@EqualsAndHashCode(callSuper = true)
@ToString
public class WhereCommand extends CommandNode implements IFilteringCommand {
    private final IWherePredicate where;

    public WhereCommand(CommandNode source, @NotNull IPredicate where) {
        super(source, "where", CommandType.SP_STREAM, new FieldsAndProperties()
                .where(Predicate.where(where)).toList());
        // Wrapping here means getPredicate always returns an AND, OR or NOT node, whatever shape
        // the caller passed in.
        this.where = wrapIfNeeded(Predicate.where(where));
    }

    @Override
    public IPredicate getPredicate() {
        return where;
    }

    @Override
    public @NotNull CommandNode getCommand() {
        return this;
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public @NotNull CommandNode rewrite(TreeRewriter treeRewriter) {
        CommandNode newSource = (CommandNode) getSource().accept(treeRewriter);
        IPredicate newWhere = (IPredicate) where.getNode().accept(treeRewriter);
        // These are reference comparisons, so a rewriter that hands back the same child instances
        // leaves this exact command in the tree.
        if (newSource == getSource() && newWhere == where) {
            return this;
        }
        return new WhereCommand(newSource, newWhere);
    }

    @Override
    public void traverse(TreeTraverser treeTraverser) {
        // The superclass traversal runs first, then the predicate's node is visited.
        super.traverse(treeTraverser);
        where.getTypeNode().accept(treeTraverser);
    }

    @Override
    public @NotNull CommandNode setSource(CommandNode source) {
        return new WhereCommand(source, where);
    }

    /**
     * Examples: OR(a, b) is returned unchanged, while a lone comparison x>1 becomes AND(x>1). A
     * null predicate yields an AND with no arguments.
     */
    private static IWherePredicate wrapIfNeeded(IWherePredicate node) {
        if (node instanceof AndNode || node instanceof OrNode || node instanceof NotNode) {
            return node;
        } else if (node != null) {
            return new AndNode(Collections.singleton(node));
        } else {
            // TODO err?
            return new AndNode(Collections.emptyList());
        }
    }
}
