/*
 * Represents an append command that joins exactly two source pipelines, held in the base class's
 * source list as left then right, and rejects construction when either side is null.
 */
package com.splunk.commons.ast.nodes.commands;

import com.google.common.base.Preconditions;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.visitors.NodeVisitor;

import java.util.Arrays;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An append command.
 */
@ToString
@EqualsAndHashCode(callSuper=true)
public class AppendCommand extends CommandNode {

    public AppendCommand(@Nullable CommandNode leftSource, @Nullable CommandNode rightSource) {
        super(Arrays.asList(leftSource, rightSource), "append", CommandType.SP_EVENTS,
              FieldsAndProperties.DEFAULT);
        if (leftSource == null || rightSource == null) {
            throw new IllegalArgumentException("Left and right sources must both be not null.");
        }
    }

    public CommandNode getLeftSource() {
        // Index 0 is the left source because the constructor passes the list in left, right order.
        return getSources().get(0);
    }

    public CommandNode getRightSource() {
        return getSources().get(1);
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @NotNull
    @Override
    public CommandNode setSources(List<CommandNode> sources) {
        // Rebuilding needs exactly two sources; a list of size 1 or 3 fails with
        // IllegalArgumentException before any node is created.
        Preconditions.checkArgument(sources.size() == 2);
        return new AppendCommand(sources.get(0), sources.get(1));
    }
}
