/*
 * Represents a foreach step that applies one assignment to the fields matched by a pattern, above
 * a source command. It passes an empty list of field properties to the superclass. setSource
 * rebuilds the node with the same pattern and assignment.
 */
package com.splunk.commons.ast.nodes.commands;

import com.google.common.base.Preconditions;
import com.splunk.commons.MorePreconditions;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.expressions.AssignmentNode;
import com.splunk.commons.visitors.NodeVisitor;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

/**
 * The foreach command: a field pattern and the assignment it applies.
 */
@Getter
@ToString
@EqualsAndHashCode(callSuper = true)
public class ForeachCommand extends CommandNode {
    @NotNull
    private final String fieldPattern;
    @NotNull
    private final AssignmentNode assignmentNode;

    public ForeachCommand(@NotNull final CommandNode source,
                          @NotNull final String fieldPattern,
                          @NotNull final AssignmentNode assignmentNode) {
        super(source, "foreach", CommandType.SP_EVENTS, new FieldsAndProperties().toList());
        Preconditions.checkNotNull(source);
        MorePreconditions.checkNotEmpty(fieldPattern);
        Preconditions.checkNotNull(assignmentNode);

        // The pattern is kept as a plain string rather than as a field node, and the assignment is
        // stored as given.
        this.fieldPattern = fieldPattern;
        this.assignmentNode = assignmentNode;
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public CommandNode setSource(final CommandNode source) {
        // Because a new node is built, the constructor's checks run again, including the non-null
        // check on the new source.
        return new ForeachCommand(source, fieldPattern, assignmentNode);
    }
}
