/*
 * Provides a single shared, source-less streaming node with no field properties, named
 * nullcommand.
 */
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.visitors.NodeVisitor;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

@EqualsAndHashCode(callSuper = true)
@ToString
public final class NullCommand extends CommandNode {

    /**
     * The only instance, since the constructor is private and the class final; with no fields of
     * its own, equality comes from the parent.
     */
    public static final NullCommand INSTANCE = new NullCommand();

    private NullCommand() {
        super(
                "nullcommand",
                CommandType.SP_STREAM,
                new FieldsAndProperties()
                        .toList());
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

}
