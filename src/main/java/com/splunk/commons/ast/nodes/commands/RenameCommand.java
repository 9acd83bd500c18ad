/*
 * Models a rename stream command that holds an ordered list of field renames. The constructor
 * removes renames that are no-ops or are overridden by a later rename of the same field. The
 * filtered list is used both for the declared field changes and for the stored list. rewrite
 * passes the source and the renames through a TreeRewriter and keeps this node when neither
 * changes.
 */
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.MorePreconditions;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.TreeRewriter;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

@EqualsAndHashCode(callSuper = true)
@ToString
public class RenameCommand extends CommandNode {
    @NotNull
    private final List<RenameNode> renames;

    public RenameCommand(final CommandNode source, @NotNull final List<RenameNode> renames) {
        // The declared field changes come from the filtered renames, the same list that is stored
        // below.
        super(source, "rename", CommandType.SP_STREAM, new FieldsAndProperties().rename(removeRedundantRenames(renames)).toList());
        MorePreconditions.checkCollectionItemsNotNull(renames);
        final List<RenameNode> filteredRenames = removeRedundantRenames(renames);
        this.renames = Collections.unmodifiableList(filteredRenames);
    }

    private static List<RenameNode> removeRedundantRenames(@NotNull final List<RenameNode> renames) {
        final LinkedList<RenameNode> filteredRenames = new LinkedList<>();
        final Set<String> seenNames = new HashSet<>();
        // Walks the list from the end so that, for each source field, only its last rename
        // survives.
        final ListIterator<RenameNode> renamesIterator = renames.listIterator(renames.size());

        while (renamesIterator.hasPrevious()) {
            final RenameNode rename = renamesIterator.previous();
            // Example: [a->b, c->c, a->d] keeps only a->d. Walking backwards, a->d is seen first,
            // c->c is a no-op, and a->b is skipped because a was already seen. addFirst restores
            // the original order of the survivors.
            if (!rename.getFieldName().equals(rename.getNewFieldName()) && !seenNames.contains(rename.getFieldName())) {
                filteredRenames.addFirst(rename);
                seenNames.add(rename.getFieldName());
            }
        }
        return filteredRenames;
    }

    @NotNull
    @Override
    public CommandNode setSource(final CommandNode source) {
        return new RenameCommand(source, renames);
    }

    @NotNull
    public List<RenameNode> getRenames() {
        return renames;
    }

    @Override
    public <T> T accept(@NotNull final NodeVisitor<T> nodeVisitor) {
        return nodeVisitor.visit(this);
    }

    @NotNull
    @Override
    public CommandNode rewrite(TreeRewriter treeRewriter) {
        CommandNode newSource = (CommandNode) this.getSource().accept(treeRewriter);
        List<RenameNode> newRenames = treeRewriter.rewriteNodes(renames);
        // Compares by identity: the node is returned unchanged only when the rewriter hands back
        // the same source object and the same list. Otherwise a new node is built, which runs the
        // filtering again.
        return (newSource == getSource() && newRenames == renames) ? this : new RenameCommand(newSource, newRenames);
    }
}
