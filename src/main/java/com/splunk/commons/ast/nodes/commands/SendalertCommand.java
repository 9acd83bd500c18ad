/*
 * Represents the sendalert step over a source command, holding the alert name, results link,
 * results path and a list of parameter nodes. The two constructors differ only in params. The
 * four-argument one uses an empty list, and the other wraps the given list as read-only. setSource
 * rebuilds the node with the same values, and setRequiredFields reports each referenced field
 * property.
 */
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.expressions.ParamNode;
import com.splunk.commons.ast.nodes.expressions.StringNode;
import com.splunk.commons.visitors.NodeVisitor;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

/**
 * A command that invokes an alerting script on search results.
 */
@ToString
@Getter
@EqualsAndHashCode(callSuper = true)
public class SendalertCommand extends CommandNode {
    /**
     * The name, resultsLink and resultsPath fields are not null-checked, so any of them may be
     * null.
     */
    private final StringNode name;
    private final StringNode resultsLink;
    private final StringNode resultsPath;
    @NotNull
    private final List<ParamNode> params;

    public SendalertCommand(CommandNode source,
                            StringNode name,
                            StringNode resultsLink,
                            StringNode resultsPath) {
        super(source,
                "sendalert",
                CommandType.SP_REPORT,
                new FieldsAndProperties()
                        .toList());
        this.name = name;
        this.resultsLink = resultsLink;
        this.resultsPath = resultsPath;
        // Gives the short constructor an empty, read-only parameter list.
        this.params = Collections.unmodifiableList(Collections.emptyList());
    }

    public SendalertCommand(CommandNode source,
                            StringNode name,
                            StringNode resultsLink,
                            StringNode resultsPath,
                            @NotNull List<ParamNode> paramNodes) {
        super(source,
                "sendalert",
                CommandType.SP_REPORT,
                new FieldsAndProperties()
                        .toList());
        this.name = name;
        this.resultsLink = resultsLink;
        this.resultsPath = resultsPath;
        // The wrapper is a read-only view, so later changes to the caller's list still show
        // through params.
        this.params = Collections.unmodifiableList(paramNodes);
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @NotNull
    @Override
    public CommandNode setSource(CommandNode source) {
        // Passing params here wraps the existing read-only view once more; the elements are shared
        // with this node.
        return new SendalertCommand(source, name, resultsLink, resultsPath, params);
    }

    @Override
    public void setRequiredFields(Set<String> requiredFields) {
        // Adds each referenced field name into the caller's set, leaving existing entries in
        // place.
        for (FieldProperties fp : getFieldProperties()) {
            if (fp.getReferenced()) {
                requiredFields.add(fp.getName());
            }
        }
    }
}
