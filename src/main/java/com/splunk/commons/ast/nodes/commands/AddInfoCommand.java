/*
 * Represents an internal addinfo step placed after one source command, carrying two fixed
 * assignments (type set to count, label set to prereport_events) and adding no required fields.
 */
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.Expression;
import com.splunk.commons.ast.nodes.expressions.AssignmentNode;
import com.splunk.commons.ast.nodes.expressions.StringNode;
import com.splunk.commons.visitors.NodeVisitor;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

/**
 * An addinfo command.
 */
@ToString
@EqualsAndHashCode(callSuper=true)
public class AddInfoCommand extends CommandNode {

    /**
     * Built for each instance and wrapped unmodifiable, so callers of getInfoNodes cannot change
     * it; no constructor argument affects these values.
     */
    private final List<AssignmentNode> infoNodes = Collections.unmodifiableList(
            Arrays.asList(
                    Expression.assignment("type", new StringNode("count")),
                    Expression.assignment("label", new StringNode("prereport_events"))
                             )
    );

    public AddInfoCommand(CommandNode source) {
        super(source, "addinfo", CommandType.INTERNAL, FieldsAndProperties.DEFAULT);
    }

    @NotNull
    public List<AssignmentNode> getInfoNodes() {
        return infoNodes;
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    @NotNull
    public AddInfoCommand setSource(CommandNode source) {
        // Returns a new command instead of changing this one; the field initializer rebuilds the
        // same two info nodes.
        return new AddInfoCommand(source);
    }

    /**
     * Leaves the passed set untouched, so this command adds nothing to the required fields being
     * collected.
     */
    @Override
    public void setRequiredFields(Set<String> requiredFields) {
        // no required fields.
    }

}
