/*
 * Models a fit step in a command tree: an algorithm, one or more feature fields and an optional
 * target, options, model name and output field, sitting above a source command. The constructor
 * hands the target and feature fields to the superclass as field properties. setRequiredFields
 * later reads those properties back and collects the referenced names into a caller's set.
 * setSource never changes this node and builds a new one instead.
 */
package com.splunk.commons.ast.nodes.commands;

import com.google.common.base.Preconditions;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandOption;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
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
 * The fit command: an algorithm applied to feature fields, with an optional target field, options, model name and
 * output field.
 */
@Getter
@ToString
@EqualsAndHashCode(callSuper = true)
public class FitCommand extends CommandNode {

    @NotNull
    private final StringNode algorithm;
    private final FieldNode targetField;
    @NotNull
    private final List<FieldNode> featureFields;
    private final List<CommandOption> options;
    private final StringNode modelName;
    private final FieldNode outputField;

    public FitCommand(@NotNull final CommandNode source,
                      @NotNull final StringNode algorithm,
                      final FieldNode targetField,
                      @NotNull final List<FieldNode> featureFields,
                      final List<CommandOption> options,
                      final StringNode modelName,
                      final FieldNode outputField) {
        // The target and feature fields are referenced, so the fields they are read from are kept upstream.
        super(source, "fit", CommandType.SP_REPORT, new FieldsAndProperties()
                .fields(targetField != null ? Collections.singletonList(targetField) : null, false, true, false, false)
                .fields(featureFields, false, true, false, false).toList());
        Preconditions.checkNotNull(algorithm);
        Preconditions.checkNotNull(featureFields);
        // A null feature list fails the check above with NullPointerException, and an empty one
        // fails here with IllegalArgumentException, so a fit always names at least one feature.
        Preconditions.checkArgument(!featureFields.isEmpty(), "At least one feature field required");

        this.algorithm = algorithm;
        this.targetField = targetField;
        // Stored as a read-only view, so nothing can add or remove features through the getter,
        // though changes to the passed list still show through.
        this.featureFields = Collections.unmodifiableList(featureFields);
        // A missing option list becomes an empty one, so getOptions never returns null, while
        // targetField, modelName and outputField stay null when absent.
        this.options = options != null ? Collections.unmodifiableList(options) : Collections.emptyList();
        this.modelName = modelName;
        this.outputField = outputField;
    }

    @Override
    public void setRequiredFields(final Set<String> requiredFields) {
        // Adds to the given set without clearing it, and a name already present stays single. With
        // target y and features x1 and x2 marked referenced by the constructor, the set gains y,
        // x1 and x2.
        for (final FieldProperties fp : getFieldProperties()) {
            if (fp.getReferenced()) {
                requiredFields.add(fp.getName());
            }
        }
    }

    @NotNull
    @Override
    public CommandNode setSource(final CommandNode source) {
        // Carries every other part over unchanged, so the constructor's checks and field
        // properties are recomputed for the new node and this one is left as it was.
        return new FitCommand(source, algorithm, targetField, featureFields, options, modelName, outputField);
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
