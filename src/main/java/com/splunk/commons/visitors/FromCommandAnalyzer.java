/*
 * Works out, in a single constructor pass, which fields a from command reads, projects and sorts
 * on, and exposes the resulting collections through getters. Each select item that is not already
 * a field, alias, star or bound aggregate call is wrapped in an alias to a generated output field.
 * It is then walked by an inner rewriter that fills the shared collections, with the current item
 * held in selection so the rewriter can reject dataset-scope names used inside larger expressions.
 * Order-by fields are then classified and added to the projection where needed, and group-by
 * fields are added to the referenced set last. Every collection keeps insertion order.
 */
package com.splunk.commons.visitors;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.splunk.commons.ast.nodes.IOrdering;
import com.splunk.commons.ast.nodes.ISelection;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.FromCommand;
import com.splunk.commons.ast.nodes.expressions.AliasNode;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.FunctionNode;
import com.splunk.commons.ast.nodes.expressions.StarNode;
import com.splunk.commons.ast.nodes.expressions.TypeNode;
import com.splunk.commons.ast.nodes.search.IGroupBy;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class FromCommandAnalyzer {
    /**
     * Fields read outside aggregate arguments, plus every order-by and group-by field.
     */
    private final Set<FieldNode> referencedFields = new LinkedHashSet<>();
    /**
     * Referenced fields whose name is one of the scopes.
     */
    private final Set<FieldNode> referencedComplexFields = new LinkedHashSet<>();
    /**
     * Sets.difference gives a live view, so fields added to referencedFields later, from order-by
     * and group-by, show up here too.
     */
    private final Set<FieldNode> referencedSimpleFields;
    /**
     * Output fields of every non-star select item, followed by the unprojected order-by fields.
     */
    private final Collection<FieldNode> projectedFields = new LinkedHashSet<>();
    private final Collection<AliasNode> aliasNodes = new LinkedHashSet<>();
    /**
     * Each bound aggregate call paired with its output field.
     */
    private final Collection<AliasNode> aggregateFunctions = new LinkedHashSet<>();
    /**
     * For aliased aggregates this holds the alias; for aggregates nested in expressions it holds
     * the output field.
     */
    private final Collection<FieldNode> aggregateFields = new LinkedHashSet<>();
    /**
     * Non-scope fields that select items read outside aggregate arguments.
     */
    private final Collection<FieldNode> simpleFields = new LinkedHashSet<>();
    /**
     * Non-scope fields seen anywhere in the selection, inside aggregates too, plus order-by fields
     * that were newly referenced.
     */
    private final Collection<FieldNode> allSimpleFields = new LinkedHashSet<>();
    private final Collection<StarNode> wildcardProjections = new LinkedHashSet<>();
    private final Collection<FieldNode> unprojectedOrderByFields = new LinkedHashSet<>();
    private final List<String> scopes;
    /**
     * Select item currently being walked, read by ProjectionVisitor for its scope-field check and
     * its error message.
     */
    private ISelection selection;

    /**
     * <p>Analyzes the fields used in a from command. This includes all the fields used in select(), group-by(), and
     * order-by() fields. This analyzer makes the following determinations:</p>
     * <ul>
     * <li>listed all of the fields referenced in the from command (including aliases)</li>
     * <li>listed all of the "simple" fields referenced in the from command</li>
     * <li>listed all of the wildcard expansions in the select fields</li>
     * <li>listed all alias definitions in the select fields</li>
     * <li>determined which order-by fields are unprojected. They'll have to be added for sorting.</li>
     * </ul>
     * @param fromCommand the from command to analyze
     */
    public FromCommandAnalyzer(@NotNull FromCommand fromCommand) {
        Preconditions.checkNotNull(fromCommand);

        scopes = fromCommand.getScopes();

        ProjectionVisitor projectionVisitor = new ProjectionVisitor();

        fromCommand.getSelect().forEach(s -> {
            selection = s;
            // For example, a + 1 becomes an alias from a + 1 to a generated field. A function that
            // is unbound or not an aggregate is also wrapped, while a bound aggregate is left for
            // visit(FunctionNode).
            if (!(selection instanceof FieldNode) &&
                    !(selection instanceof AliasNode) &&
                    !(selection instanceof StarNode) &&
                    (!(selection instanceof FunctionNode) || !((FunctionNode) selection).isBound() || !((FunctionNode) selection).isAggregate())) {

                FieldNode outputField = selection.createField();
                selection = new AliasNode((TypeNode) s, outputField);
            }

            // The rewritten result is thrown away; only what the walk records in the collections
            // is kept.
            selection.getTypeNode().accept(projectionVisitor);

            // A star has no single output field; it is recorded in wildcardProjections instead.
            if (!(selection instanceof StarNode)) {
                projectedFields.add(selection.getOutputField());
            }
        });

        referencedSimpleFields = Sets.difference(referencedFields, referencedComplexFields);

        /*
         * An order-by field is unprojected when it is neither an alias nor an aggregate output field, and it was either
         * not referenced before or is not one of the simple fields seen in the selection. Unprojected order-by fields
         * are added to the projected fields.
         */

        for (IOrdering ordering : fromCommand.getOrderBy()) {
            List<FieldNode> fieldsInOrdering = TreeSearch.findAllOfType(ordering.getTypeNode(), FieldNode.class);
            for (FieldNode fieldNode : fieldsInOrdering) {
                // Because && binds tighter than ||, the two adds run only for fields that are not
                // alias names or aggregate fields, and allSimpleFields.add runs only when the
                // field was new to referencedFields. For example, order by y with y never selected
                // adds y to both sets and marks it unprojected. Order by x with x selected as a
                // plain field fails the first add, finds x in simpleFields, and is not marked.
                if ((aliasNodes.stream().noneMatch(an -> an.getAlias().equals(fieldNode))) &&
                        !aggregateFields.contains(fieldNode) &&
                        (referencedFields.add(fieldNode) && allSimpleFields.add(fieldNode) || !simpleFields.contains(fieldNode))) {
                    unprojectedOrderByFields.add(fieldNode);
                }
            }
        }
        projectedFields.addAll(unprojectedOrderByFields);
        // Group-by fields are added only after the order-by pass, so they play no part in choosing
        // unprojected fields.
        for (IGroupBy groupBy : fromCommand.getGroupBy()) {
            List<FieldNode> fieldsInGroupBy = TreeSearch.findAllOfType(groupBy.getTypeNode(), FieldNode.class);
            referencedFields.addAll(fieldsInGroupBy);
        }
    }

    public Collection<FieldNode> getProjectedFields() {
        return projectedFields;
    }

    public Collection<FieldNode> getReferencedFields() {
        return referencedFields;
    }

    public Collection<FieldNode> getReferencedSimpleFields() {
        return referencedSimpleFields;
    }

    public Collection<FieldNode> getAllSimpleFields() {
        return allSimpleFields;
    }

    public Collection<FieldNode> getReferencedComplexFields() {
        return referencedComplexFields;
    }

    public Collection<AliasNode> getAliasNodes() {
        return aliasNodes;
    }

    public Collection<AliasNode> getAggregateFunctions() {
        return aggregateFunctions;
    }

    public Collection<StarNode> getWildcardProjections() {
        return wildcardProjections;
    }

    public Collection<FieldNode> getUnprojectedOrderByFields() {
        return unprojectedOrderByFields;
    }

    /**
     * This class is used to visit projections inside the from command (usually within aliases).
     */
    private final class ProjectionVisitor extends TreeRewriter {
        /**
         * True while the arguments of a bound aggregate are being walked. It is saved and restored
         * around each walk so nested calls leave the outer value intact.
         */
        private boolean inAggregate;

        @Override
        public Node visit(FieldNode fieldNode) {
            // Names defined as aliases by earlier select items are not counted as fields. Only
            // aliases recorded so far count, so select order matters.
            if (aliasNodes.stream().noneMatch(an -> an.getAlias().equals(fieldNode))) {
                if (!inAggregate) {
                    referencedFields.add(fieldNode);
                    if (scopes.contains(fieldNode.getFieldName())) {
                        // A scope field is accepted only when it is the select item object itself.
                        // Used inside a larger expression, for example f(scope), it throws with
                        // the formatted expression.
                        if (fieldNode != selection) {
                            throw new IllegalStateException(String.format(
                                    "Aliased dataset field '%s' is not valid in expression '%s'.",
                                    fieldNode, selection.getTypeNode().accept(new SplV2Formatter())));
                        }
                        referencedComplexFields.add(fieldNode);
                    } else {
                        simpleFields.add(fieldNode);
                    }
                }
                // Recorded whether or not it sits inside an aggregate.
                if (!scopes.contains(fieldNode.getFieldName())) {
                    allSimpleFields.add(fieldNode);
                }
            }

            return fieldNode;
        }

        @Override
        public Node visit(AliasNode aliasNode) {

            // Aliases for which isIdentity is true are neither recorded nor walked.
            if (!aliasNode.isIdentity()) {

                TypeNode expression = aliasNode.getExpression();

                // The field is recorded here directly instead of through visit(FieldNode), so a
                // scope field as an alias source skips the scope-field error.
                if (expression instanceof FieldNode) {
                    FieldNode fieldNode = (FieldNode) expression;

                    if (aliasNodes.stream().noneMatch(an -> an.getAlias().equals(fieldNode))) {
                        if (!inAggregate) {
                            referencedFields.add(fieldNode);
                            if (scopes.contains(fieldNode.getFieldName())) {
                                referencedComplexFields.add(fieldNode);
                            }
                        }
                        if (!scopes.contains(fieldNode.getFieldName())) {
                            allSimpleFields.add(fieldNode);
                        }
                    }
                } else {
                    if (expression instanceof FunctionNode) {
                        FunctionNode functionNode = (FunctionNode) expression;
                        // An aggregate under an alias records the alias as the aggregate field and
                        // maps its output field to that alias. It then returns early, so the alias
                        // itself is not added to aliasNodes.
                        if (functionNode.isBound() && functionNode.isAggregate()) {
                            FieldNode outputField = functionNode.getOutputField();
                            aggregateFunctions.add(new AliasNode(functionNode, outputField));
                            aggregateFields.add(aliasNode.getAlias());
                            aliasNodes.add(new AliasNode(outputField, aliasNode.getAlias()));

                            boolean oldInAggregate = inAggregate;
                            inAggregate = true;
                            // The arguments are walked only for their side effects, with
                            // inAggregate set so they are not counted as referenced fields.
                            super.visit(functionNode);
                            inAggregate = oldInAggregate;
                            return aliasNode;
                        }
                    }

                    // If the walk rewrote the expression, for example by replacing a nested
                    // aggregate with its output field, a new alias with the same name is recorded
                    // in place of the original.
                    expression = (TypeNode) expression.accept(this);
                    if (expression != aliasNode.getExpression()) {
                        aliasNode = new AliasNode(expression, aliasNode.getAlias());
                    }
                }

                aliasNodes.add(aliasNode);
            }

            return aliasNode;
        }

        @Override
        public Node visit(FunctionNode functionNode) {
            if (functionNode.isBound() && functionNode.isAggregate()) {
                // Bound aggregates are recorded and replaced by their output field.
                FieldNode outputField = functionNode.getOutputField();
                aggregateFunctions.add(new AliasNode(functionNode, outputField));
                aggregateFields.add(outputField);
                boolean oldInAggregate = inAggregate;
                inAggregate = true;
                super.visit(functionNode);
                inAggregate = oldInAggregate;
                return functionNode.getOutputField();
            }

            return super.visit(functionNode);
        }

        @Override
        public Node visit(StarNode starNode) {
            // Stars contribute no field references, only this record.
            wildcardProjections.add(starNode);
            return starNode;
        }
    }
}
