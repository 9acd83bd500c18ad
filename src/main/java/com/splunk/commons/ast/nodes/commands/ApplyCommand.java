/*
 * Represents an apply command that runs a named model over the output of one source command,
 * optionally writing into an explicit output field. It is typed as a report command, adds every
 * referenced field to the required set, and rewrites its source, model name and output field
 * together, reusing itself when none of them change.
 */
package com.splunk.commons.ast.nodes.commands;

import com.google.common.base.Preconditions;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.StringNode;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.TreeRewriter;

import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

/**
 * Represents an apply command.
 */
@ToString
@EqualsAndHashCode(callSuper=true)
public class ApplyCommand extends CommandNode {

    @NotNull
    private final StringNode modelName;

    /**
     * Null when no explicit output field was given; rewrite skips visiting it in that case.
     */
    private final FieldNode outputField;

    public ApplyCommand(@NotNull CommandNode source, @NotNull StringNode modelName, FieldNode outputField) {
        super(source, "apply", CommandType.SP_REPORT, new FieldsAndProperties().toList());
        // Runs after the super call, so a null model name throws NullPointerException before the
        // field is assigned.
        Preconditions.checkNotNull(modelName);
        this.modelName = modelName;
        this.outputField = outputField;
    }

    @NotNull
    public StringNode getModelName() {
        return this.modelName;
    }

    /**
     * Gets the explicit field specified for the output of the apply command, or null
     *
     * @return the output field, or null
     */
    public FieldNode getOutputField() {
        return this.outputField;
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this) ;
    }

    @NotNull
    @Override
    public CommandNode setSource(CommandNode source) {
        return new ApplyCommand(source, modelName, outputField);
    }

    @Override
    public void setRequiredFields(Set<String> requiredFields) {
        // requires all referenced fields
        for (FieldProperties fp: getFieldProperties()) {
            if (fp.getReferenced()) {
                requiredFields.add(fp.getName());
            }
        }
    }

    @Override
    public @NotNull CommandNode rewrite(TreeRewriter treeRewriter) {
        CommandNode newSource = (CommandNode) getSource().accept(treeRewriter);
        StringNode newModelName = (StringNode) modelName.accept(treeRewriter);
        FieldNode newOutputField = outputField == null ? null : (FieldNode) outputField.accept(treeRewriter);
        // Identity checks, not equals: any child the rewriter replaced with a new object leads to
        // a new ApplyCommand.
        if (newSource == getSource() && newModelName == modelName && newOutputField == outputField) {
            return this;
        } else {
            return new ApplyCommand(newSource, newModelName, newOutputField);
        }
    }
}
