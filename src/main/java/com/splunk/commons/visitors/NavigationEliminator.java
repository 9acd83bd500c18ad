/*
 * Replaces single-hop, non-MANY navigation into lookup datasets with lookup commands on a FROM.
 * For a FROM over one bound dataset, an inner rewriter rewrites the where predicate and select
 * list, recording for each relationship which target fields are needed and renaming each to
 * "navigation.field". If anything changed, the FROM is rebuilt without the rewritten parts,
 * followed by the recorded lookups, the rewritten where and one eval for rewritten selections.
 * Transient sources are processed recursively with a fresh eliminator; memory, function and
 * multi-dataset FROMs are left unchanged.
 */
package com.splunk.commons.visitors;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.Expression;
import com.splunk.commons.ast.nodes.IPredicate;
import com.splunk.commons.ast.nodes.ISelection;
import com.splunk.commons.ast.nodes.commands.FromCommand;
import com.splunk.commons.ast.nodes.commands.LookupCommand;
import com.splunk.commons.ast.nodes.expressions.AssignmentNode;
import com.splunk.commons.ast.nodes.expressions.Cardinality;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.JoinNode;
import com.splunk.commons.ast.nodes.expressions.NavigationNode;
import com.splunk.commons.ast.nodes.expressions.TypeNode;
import com.splunk.commons.datasets.DatasetReference;
import com.splunk.commons.datasets.IDatasetInfo;
import com.splunk.commons.datasets.IDatasetReference;
import com.splunk.commons.datasets.ITransientDataset;
import com.splunk.commons.datasets.TransientDataset;
import com.splunk.commons.relationships.IRelationshipInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class NavigationEliminator extends TreeRewriter {
    /**
     * Numbers the generated _nav_expr_ field names; it lives on the instance, so names stay
     * distinct across every FROM this eliminator visits.
     */
    private int fieldAliasCounter;

    @Override
    public CommandNode visit(FromCommand node) {
        CommandNode newCommandNode = node;

        if (node.getDataset().getKind().equals("transient")) {
            ITransientDataset transientDataset = (ITransientDataset) node.getDataset();
            // A new eliminator is used for the inner source, so its own alias counter starts at
            // zero.
            CommandNode newSubCommandNode = (CommandNode) transientDataset.getSource().accept(new NavigationEliminator());
            // Identity comparison; the FROM is rebuilt around a new transient dataset only when
            // the inner rewrite produced a new node. Both branches return, so this FROM's own
            // where and select are not rewritten here.
            if (newSubCommandNode != transientDataset.getSource()) {
                return new FromCommand(
                        new TransientDataset(newSubCommandNode),
                        node.getWhere(),
                        node.getGroupBy(),
                        node.getSelect(),
                        node.getOrderBy());
            } else {
                // Ignore all navigation-eliminations if there was no change in the from source
                return node;
            }
        } else if (node.getDataset().getKind().equals("memory") || node.getDataset()
                .getKind()
                .equals("function")) {
            // Ignore all navigation-eliminations if this is a memory dataset (e.g., ITEMS)
            return node;
        }

        // Datasets of other kinds reach this cast, so they must be dataset references.
        IDatasetReference datasetReference = (IDatasetReference) node.getDataset();
        if (datasetReference.getDatasetInfos().size() > 1) {
            // Leave references to multiple datasets untouched
            return node;
        }

        IDatasetInfo sourceDatasetInfo = datasetReference.getDatasetInfo();
        if (sourceDatasetInfo == null) {
            // The dataset reference is unbound.
            throw new UnsupportedOperationException(String.format("Unable to resolve dataset '%s'", datasetReference));
        }

        // One inner rewriter serves both where and select, so all their navigations collect into a
        // single lookup map.
        ExpressionNavigationEliminator expressionNavigationEliminator = new ExpressionNavigationEliminator();
        IPredicate requiredWherePredicate = null;
        List<ISelection> requiredEvals = null;
        List<ISelection> newSelections = null;

        if (node.getWhere() != null) {
            IPredicate newWhere = (IPredicate) node.getWhere().getNode().accept(expressionNavigationEliminator);
            if (newWhere != node.getWhere()) { // pointer inequality is ok (quick check)
                requiredWherePredicate = newWhere;
            }
        }

        if (node.getSelect() != null) {
            newSelections = expressionNavigationEliminator.rewriteExpressions(node.getSelect());
            if (newSelections != node.getSelect()) { // pointer inequality is ok (quick check)
                // Keep unchanged selections; rewritten ones become evals
                Map<Boolean, List<ISelection>> partitionedSelections = newSelections
                        .stream()
                        .collect(Collectors.partitioningBy(selection -> node.getSelect().contains(selection)));

                // Selections equal to an original are kept in the FROM's select list; every other
                // selection is a rewrite candidate for the eval.
                newSelections = partitionedSelections.get(true);
                // Bare rewritten fields are dropped because the lookup already outputs them under
                // the aliased name; only computed expressions need an eval.
                requiredEvals = partitionedSelections.get(false)
                        .stream()
                        .filter(selection -> !(selection instanceof FieldNode))
                        .collect(Collectors.toList());
            }
        }

        // Need to add more stage?
        if (requiredWherePredicate != null || requiredEvals != null) {
            // Add minimal FROM for stages
            newCommandNode = new FromCommand(
                    node.getDataset(),
                    requiredWherePredicate != null ? null : node.getWhere(),
                    node.getGroupBy(),
                    newSelections != null ? newSelections : node.getSelect(),
                    node.getOrderBy());

            // Inject lookups
            newCommandNode = expressionNavigationEliminator.addLookups(newCommandNode);

            // Add the rewritten where predicate
            if (requiredWherePredicate != null) {
                // The rebuilt FROM carries no where when it was rewritten; it is applied after the
                // lookups so it can use the looked-up fields.
                newCommandNode = newCommandNode.where(requiredWherePredicate);
            }

            // Add a single eval for the rewritten selections
            if (requiredEvals != null && !requiredEvals.isEmpty()) {
                // Assignments keep their own names; other expressions get generated ones, for
                // example _nav_expr_0 for the first.
                newCommandNode = newCommandNode.eval(requiredEvals
                        .stream()
                        .map(selection -> selection instanceof AssignmentNode ?
                                (AssignmentNode) selection :
                                Expression.assignment("_nav_expr_" + (fieldAliasCounter++), selection.getTypeNode()))
                        .collect(Collectors.toList()));
            }
        }

        return newCommandNode;
    }

    /**
     * The LinkedHashMap keeps relationships in the order they were first met, which is the order
     * their lookups are appended.
     */
    private final class ExpressionNavigationEliminator extends TreeRewriter {
        private final Map<IRelationshipInfo, Set<JoinNode>> lookups = new LinkedHashMap<>();

        /**
         * Appends one OUTPUT lookup per recorded relationship, keyed on its field pairs with the
         * target field first. Example: source field host related to target field name gives
         * JoinNode("name", "host").
         */
        private CommandNode addLookups(CommandNode commandNode) {
            for (Map.Entry<IRelationshipInfo, Set<JoinNode>> mapEntry : lookups.entrySet()) {
                IRelationshipInfo relationshipInfo = mapEntry.getKey();
                Set<JoinNode> selections = mapEntry.getValue();

                List<JoinNode> joinKeys = relationshipInfo.getFields()
                        .stream()
                        .map(rf -> new JoinNode(rf.getTarget().getName(), rf.getSource().getName()))
                        .collect(Collectors.toList());

                IDatasetInfo datasetInfo = relationshipInfo.getTarget();
                // One lookup per relationship, joined on the relationship's field pairs (lookup
                // field first, as in the outputs) and outputting only the referenced fields.
                commandNode = commandNode.lookup(
                        new DatasetReference(
                                datasetInfo.getKind(),
                                datasetInfo.getModule(),
                                datasetInfo.getName(),
                                Collections.singletonList(datasetInfo)),
                        joinKeys,
                        LookupCommand.LookupMode.OUTPUT,
                        new ArrayList<>(selections));
                // Each output set is emptied after its lookup is built, while the relationship
                // entries stay in the map.
                selections.clear();
            }
            return commandNode;
        }

        @NotNull
        @Override
        public TypeNode visit(FieldNode node) {
            // Only a field reached through a navigation with no source of its own, not MANY
            // cardinality, a bound relationship and a lookup-kind target is rewritten; all others
            // are returned unchanged.
            if (node.getSource() != null && node.getSource() instanceof NavigationNode) {
                NavigationNode navigationNode = (NavigationNode) node.getSource();
                if (navigationNode.getSource() == null && navigationNode.getCardinality() != Cardinality.MANY) {
                    IRelationshipInfo relationshipInfo = navigationNode.getRelationshipInfo();
                    if (relationshipInfo != null && relationshipInfo.getTarget().getKind().equals("lookup")) {
                        String targetField = node.getFieldName();
                        // Example: navigation "owner" and field "email" record JoinNode("email",
                        // "owner.email") and rewrite the field to owner.email.
                        String aliasedField = navigationNode.getName() + '.' + targetField;
                        lookups.computeIfAbsent(relationshipInfo, k -> new HashSet<>())
                                .add(new JoinNode(targetField, aliasedField));
                        return new FieldNode(aliasedField);
                    }
                }
            }
            return node;
        }
    }
}
