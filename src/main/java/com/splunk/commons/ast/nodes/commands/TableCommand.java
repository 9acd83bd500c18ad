/*
 * Represents a table command that keeps a non-empty list of fields from its source. The same list
 * also produces the field properties handed to the base node, and setSource builds a new node
 * instead of changing this one.
 */
package com.splunk.commons.ast.nodes.commands;

import com.google.common.base.Preconditions;
import com.splunk.commons.MorePreconditions;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.visitors.NodeVisitor;

import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

/**
 * A class to represent the table command.
 */

@EqualsAndHashCode(callSuper = true, doNotUseGetters = true)
@ToString(doNotUseGetters = true)
@Getter
public class TableCommand extends CommandNode {
    @NotNull
    private final List<FieldNode> fields;

    public TableCommand(CommandNode source, @NotNull List<FieldNode> fields) {
        super(source, "table", CommandType.SP_REPORT, new FieldsAndProperties().table(fields).toList());
        // Every entry must be non-null and at least one field is required. Either failure throws
        // before the field is assigned.
        MorePreconditions.checkCollectionItemsNotNull(fields);
        Preconditions.checkArgument(!fields.isEmpty(), "There must be a least one field selected.");
        // Exposed through the Lombok getter as a read-only view, so callers cannot change the
        // stored list through it.
        this.fields = Collections.unmodifiableList(fields);
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    @NotNull
    public CommandNode setSource(CommandNode source) {
        // Rebuilding reruns the constructor checks on the same fields.
        return new TableCommand(source, fields);
    }
}
