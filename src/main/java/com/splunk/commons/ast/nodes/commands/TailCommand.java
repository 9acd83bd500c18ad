/*
 * Represents a tail command that holds a row limit and an empty field-property list. setSource
 * returns a new node with the same limit.
 */
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.visitors.NodeVisitor;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

@EqualsAndHashCode(callSuper = true, doNotUseGetters = true)
@ToString(doNotUseGetters = true)
public class TailCommand extends CommandNode {

    /**
     * predefined constants for tail.
     */
    public static final int DEFAULT_LIMIT = 10;
    /**
     * Stored exactly as passed in. DEFAULT_LIMIT is only a constant for callers to supply; the
     * constructor never applies it on its own.
     */
    private final int limit;

    public TailCommand(CommandNode source, int limit) {
        super(source, "tail", CommandType.SP_EVENTS, new FieldsAndProperties().toList());
        this.limit = limit;
    }

    public int getLimit() {
        return limit;
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    @NotNull
    public CommandNode setSource(CommandNode source) {
        // Builds a fresh node rather than mutating this one, so existing references keep their old
        // source.
        return new TailCommand(source, limit);
    }
}
