/*
 * Wraps a raw string as a command node in the tree, typed as a streaming command with default
 * field properties. It hands itself to visitors and is rebuilt around the same string when its
 * source changes.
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
public class SplV1Fragment extends CommandNode {

    private final String splv1;

    public SplV1Fragment(CommandNode source, String splv1) {
        super(source, "splv1Fragment", CommandType.SP_STREAM, FieldsAndProperties.DEFAULT);
        this.splv1 = splv1;
    }

    public String getSplV1() {
        return this.splv1;
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    @NotNull
    public CommandNode setSource(CommandNode source) {
        // Nodes are not changed in place, so a new fragment carrying the same string is returned
        // over the new source.
        return new SplV1Fragment(source, this.splv1);
    }


}
