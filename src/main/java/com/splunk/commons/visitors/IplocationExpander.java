/*
 * Replaces each lookup against geo.iplocation with an iplocation command that writes
 * iploc_-prefixed fields. The prefixed fields are then mapped onto the lookup's output names: an
 * eval is used in OUTPUTNEW mode so existing non-null values win, and a rename is used otherwise.
 * Leftover prefixed fields are removed unless an output name itself starts with the prefix.
 * Lookups on other datasets go through the normal rewrite, and any other reference to this dataset
 * throws.
 */
package com.splunk.commons.visitors;

import com.splunk.commons.ast.Function;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.Expression;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.LookupCommand;
import com.splunk.commons.ast.nodes.commands.RenameNode;
import com.splunk.commons.ast.nodes.expressions.AssignmentNode;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.JoinNode;
import com.splunk.commons.datasets.DatasetReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/**
 * Replaces lookups that use the <code>geo.iplocation</code> dataset with the <code>iplocation</code> command.
 */
public class IplocationExpander extends TreeRewriter {
    private static final String DATASET = "geo.iplocation";
    private static final String PREFIX = "iploc_";
    private static final String KEY = "ip";

    private static final List<String> AVAILABLE_FIELDS =
            Arrays.asList("City", "Continent", "Country", "lat", "lon", "MetroCode", "Region", "Timezone");

    /**
     * Fields of the 'geo.iplocation' dataset that require 'allfields' to be specified.
     */
    private static final List<String> REQUIRE_ALL_FIELDS =
            Arrays.asList("Continent", "MetroCode", "Timezone");

    @Override
    @NotNull
    public Node visit(LookupCommand lookupCommand) {
        DatasetReference reference = lookupCommand.getDataset();
        if (!reference.getModuleQualifiedName().equals(DATASET)) {
            return super.visit(lookupCommand);
        }

        // The source is rewritten first, so a lookup nested further up the pipeline is also
        // expanded; the dataset reference itself is never visited here, so visit(DatasetReference)
        // does not throw for it.
        CommandNode source = (CommandNode)lookupCommand.getSource().accept(this);
        String ipField = getIpField(lookupCommand);
        List<JoinNode> requiredFields = getRequiredFields(lookupCommand);
        // allFields is true only when Continent, MetroCode or Timezone is requested.
        boolean allFields = getRequireAllFields(requiredFields);

        CommandNode rebuilt = source.iplocation(
                ipField,
                PREFIX,
                "en-US",
                allFields);

        rebuilt = project(
                rebuilt,
                requiredFields,
                lookupCommand.getMode() == LookupCommand.LookupMode.OUTPUTNEW);

        return removeUnnecessaryFields(rebuilt, requiredFields);
    }

    @Override
    public Node visit(DatasetReference datasetReference) {
        // The lookup branch above never passes this dataset's reference to the visitor, so
        // reaching here means the dataset appears somewhere other than a lookup.
        if (datasetReference.getModuleQualifiedName().equals(DATASET)) {
            throw new IllegalStateException("The " + DATASET + " dataset can't be used outside the lookup command.");
        }

        return datasetReference;
    }

    private static CommandNode removeUnnecessaryFields(CommandNode node, Collection<JoinNode> requiredFields) {
        // keep the prefixed fields when an output field itself uses the prefix
        if (requiredFields.stream().anyMatch(j -> j.getRightSide().getFieldName().startsWith(PREFIX))) {
            return node;
        }

        // Otherwise the iploc_* wildcard goes to a fields command with the flag set, which takes
        // away the prefixed outputs once they have been copied or renamed.
        return node.fields(Collections.singletonList(new FieldNode(PREFIX + "*")), true);
    }

    private static CommandNode projectWithEval(CommandNode node, Collection<JoinNode> requiredFields) {
        return node.eval(requiredFields.stream().map(IplocationExpander::getAssignment).collect(Collectors.toList()));
    }

    /**
     * Example: a selection of Country AS geo_country gives geo_country = if(isnull(geo_country),
     * iploc_Country, geo_country), so a value already on the row is preserved.
     */
    private static AssignmentNode getAssignment(JoinNode node) {
        return new AssignmentNode(node.getRightSide(),
                Function.if_(Function.isnull(node.getRightSide()),
                        Expression.field(PREFIX + node.getLeftSide().getFieldName()),
                        node.getRightSide()));
    }

    /**
     * Example: City AS src_city renames iploc_City to src_city, replacing any existing src_city.
     */
    private static CommandNode projectWithRename(CommandNode node, Collection<JoinNode> requiredFields) {
        return node.rename(requiredFields.stream()
                .map(j -> new RenameNode(PREFIX + j.getLeftSide().getFieldName(), j.getRightSide().getFieldName()))
                .collect(Collectors.toList()));
    }

    private static CommandNode project(CommandNode node, Collection<JoinNode> requiredFields, boolean preserveExisting) {
        return preserveExisting ? projectWithEval(node, requiredFields) : projectWithRename(node, requiredFields);
    }

    private static String getIpField(LookupCommand command) {
        // Exactly one join key is allowed, and its dataset side must be ip; otherwise the lookup
        // is rejected.
        if (command.getJoinKeys().size() != 1 || !command.getJoinKeys().get(0).getLeftSide().getFieldName().equals(KEY)) {
            throw new IllegalStateException("Lookup that uses '" + DATASET + "' dataset must reference the '" + KEY + "' field only.");
        }

        // The event-side field of the join key holds the IP address, e.g. ip AS clientip yields
        // clientip.
        return command.getJoinKeys().get(0).getRightSide().getFieldName();
    }

    private static List<JoinNode> getRequiredFields(LookupCommand command) {
        // In ALL mode every available field is output under its own name, e.g. City stays City,
        // and selections are ignored.
        if (command.getMode() == LookupCommand.LookupMode.ALL) {
            return AVAILABLE_FIELDS.stream().map(f -> new JoinNode(f, f)).collect(Collectors.toList());
        }

        List<JoinNode> fields = new ArrayList<>();
        for (JoinNode node : command.getSelections()) {
            String selectedField = node.getLeftSide().getFieldName();
            // Each selected dataset field must be one of the eight available fields; the first one
            // that is not stops the rewrite with an exception.
            if (!AVAILABLE_FIELDS.contains(selectedField)) {
                throw new IllegalStateException("The '" + DATASET + "' dataset does not contain the '" + selectedField + "' field.");
            }

            fields.add(node);
        }

        return fields;
    }

    private static boolean getRequireAllFields(Collection<JoinNode> requiredFields) {
        return requiredFields.stream().anyMatch(jn -> REQUIRE_ALL_FIELDS.contains(jn.getLeftSide().getFieldName()));
    }
}
