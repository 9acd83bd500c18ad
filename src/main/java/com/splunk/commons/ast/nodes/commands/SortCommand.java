/*
 * Represents the sort step, which orders the rows of a source command by a list of field
 * orderings. A non-negative count limits the step and defaults to DEFAULT_COUNT. The orderings
 * feed the field properties at construction. Through setOrderInfo, the first ordering also
 * supplies the order field and direction. Nodes are immutable: setSource and rewrite build new
 * ones, and rewrite returns the same node when nothing changed.
 */
package com.splunk.commons.ast.nodes.commands;

import com.google.common.base.Preconditions;
import com.splunk.commons.MorePreconditions;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandOrderInfo;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.IOrdering;
import com.splunk.commons.ast.nodes.expressions.SortOrder;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.TreeRewriter;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This command sorts search results by the specified fields or value.
 */
@Getter
@ToString
@EqualsAndHashCode(callSuper = true)
public class SortCommand extends CommandNode {
    private static final long serialVersionUID = 1L;

    public static final int DEFAULT_COUNT = 10000;

    @NotNull
    private final List<IOrdering> by;
    private final int count;

    public SortCommand(CommandNode source,
                       List<IOrdering> by) {
        this(source, by, DEFAULT_COUNT);
    }

    public SortCommand(CommandNode source,
                       @Nullable List<IOrdering> by,
                       int count) {

        // The raw by list, possibly null, goes into the field properties before the null default
        // below is applied.
        super(source,
                "sort",
                CommandType.SP_EVENTS,
                new FieldsAndProperties()
                        .orderby(by)
                        .toList());
        MorePreconditions.checkCollectionItemsNotNull(by);
        // A negative count such as -1 throws IllegalArgumentException, while 0 is accepted.
        Preconditions.checkArgument(count >= 0, "The count must be a non-negative number.");
        // A null list becomes an empty one, and the stored list is always a read-only view.
        this.by = Collections.unmodifiableList((by != null) ? by : Collections.emptyList());
        this.count = count;
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @NotNull
    @Override
    public CommandNode setSource(CommandNode source) {
        return new SortCommand(source, by, count);
    }

    @Override
    public void setRequiredFields(Set<String> requiredFields) {
        for (FieldProperties fp : getFieldProperties()) {
            if (fp.getReferenced()) {
                requiredFields.add(fp.getName());
            }
        }
    }

    @Override
    public void setOrderInfo(CommandOrderInfo commandOrderInfo) {
        // Only the first ordering counts, and with no orderings the order info is left untouched.
        // For example, a first ordering on "time" with any order other than ASC sets the field to
        // "time" and ascending to false.
        if (!by.isEmpty()) {
            commandOrderInfo.setOrderField(by.get(0).getField().getFieldName());
            commandOrderInfo.setAscending(by.get(0).getSortOrder() == SortOrder.ASC);
        }
    }

    @NotNull
    @Override
    public CommandNode rewrite(TreeRewriter treeRewriter) {
        CommandNode newSource = (CommandNode) getSource().accept(treeRewriter);

        List<IOrdering> newBy = treeRewriter.rewriteExpressions(by);

        // The node is reused only when both the source and the orderings come back as the same
        // instances.
        if (newSource == getSource() && newBy == by) {
            return this;
        }

        // The count carries over unchanged into the rebuilt node.
        return new SortCommand(newSource, newBy, count);
    }
}
