/*
 * Rewrites a THRU command whose target is the actions() function into a THRU to the
 * splv1sink:actions dataset. Children are rewritten first. The first two arguments then become
 * triggername and triggeronce assignments. Up to two optional arguments add either a where filter,
 * preceded by an eventstats count when the filter uses count(), or a metadata assignment. Finally
 * the source is extended with a FROM over the dataset function and an eval of the assignments, and
 * the whole command is bound again through the metadata binder.
 */
package com.splunk.commons.compiler;

import com.google.common.base.Preconditions;
import com.splunk.commons.ast.Function;
import com.splunk.commons.ast.nodes.Expression;
import com.splunk.commons.ast.nodes.IPredicate;
import com.splunk.commons.ast.nodes.IWherePredicate;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.ThruCommand;
import com.splunk.commons.ast.nodes.expressions.AggregateFunction;
import com.splunk.commons.ast.nodes.expressions.AssignmentNode;
import com.splunk.commons.ast.nodes.expressions.FunctionNode;
import com.splunk.commons.ast.nodes.expressions.MapNode;
import com.splunk.commons.ast.nodes.expressions.TypeNode;
import com.splunk.commons.datasets.DatasetReference;
import com.splunk.commons.datasets.FunctionDataset;
import com.splunk.commons.visitors.MetadataBinder;
import com.splunk.commons.visitors.SplV2Formatter;
import com.splunk.commons.visitors.TreeRewriter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ActionsFunctionCompiler extends TreeRewriter {

    private final MetadataBinder metadataBinder;

    public ActionsFunctionCompiler(@NotNull MetadataBinder metadataBinder) {
        Preconditions.checkNotNull(metadataBinder);
        this.metadataBinder = metadataBinder;
    }

    @Override
    public Node visit(ThruCommand thruCommand) {
        // Nested nodes are rewritten first, so the target and source inspected below are already
        // in rewritten form.
        ThruCommand newThruCommand = (ThruCommand) super.visit(thruCommand);
        if (newThruCommand.getTarget() instanceof FunctionDataset) {
            FunctionDataset functionDataset = (FunctionDataset) newThruCommand.getTarget();
            FunctionNode functionNode = functionDataset.getFunction();
            if (functionNode.getFunctionName().equals("actions")) {
                List<TypeNode> arguments = functionNode.getArguments();
                // Only a Java assert guards the two required arguments. With assertions disabled,
                // a call with fewer arguments fails at get with an IndexOutOfBoundsException.
                assert (arguments.size() >= 2);
                // The list is mutable because a map argument appends a metadata assignment to it.
                Collection<AssignmentNode> assignments = new ArrayList<>(Arrays.asList(
                    Expression.assignment("triggername", arguments.get(0)),
                    Expression.assignment("triggeronce", arguments.get(1))
                ));
                // The third and fourth arguments are handled independently, so a where predicate
                // and a map may come in either order. Two where predicates each add their own
                // where stage.
                if (arguments.size() > 2) {
                    newThruCommand = processOptionalArgument(newThruCommand, assignments, arguments.get(2));
                }
                if (arguments.size() > 3) {
                    newThruCommand = processOptionalArgument(newThruCommand, assignments, arguments.get(3));
                }
                // Replace the source with a dummy "FROM dataset(DATASET)" query that evaluates the action fields,
                // and send its output to splv1sink:actions instead of the actions() function.
                newThruCommand = (ThruCommand) newThruCommand.update(
                    newThruCommand.getSource()
                        .from(Collections.singletonList(Function.create(AggregateFunction.DATASET)))
                        .eval(assignments),
                    new DatasetReference("splv1sink", "actions")
                ).accept(metadataBinder);
            }
        }
        return newThruCommand;
    }

    private static ThruCommand processOptionalArgument(ThruCommand thruCommand, Collection<AssignmentNode> assignments, TypeNode argument) {
        if (argument instanceof IWherePredicate) {
            ThresholdRewriter thresholdRewriter = new ThresholdRewriter();
            Node newPredicate = argument.accept(thresholdRewriter);
            // When the threshold used a bound count(), eventstats computing that call is placed
            // before the where stage, so the output field that replaced count() exists when
            // filtering. For example, count() > 5 becomes a filter on count()'s output field after
            // eventstats count().
            if (thresholdRewriter.countFunction != null) {
                thruCommand = thruCommand.update(
                    thruCommand.getSource()
                        .eventstats(Collections.singletonList(thresholdRewriter.countFunction), Collections.emptyList()),
                    thruCommand.getTarget());
            }
            thruCommand = thruCommand.update(
                thruCommand.getSource().where((IPredicate) newPredicate),
                thruCommand.getTarget());
        } else if (argument instanceof MapNode) {
            assignments.add(Expression.assignment("metadata", argument));
        } else {
            throw new IllegalStateException(
                String.format("Unsupported argument '%s' supplied to function 'actions'.",
                    argument.accept(new SplV2Formatter())));
        }
        return thruCommand;
    }

    /**
     * Replaces every bound, argument-less aggregate count() with its output field and remembers
     * the call. If a predicate holds several, only the last one visited is kept.
     */
    private static class ThresholdRewriter extends TreeRewriter {

        public FunctionNode countFunction;

        @Override
        public Node visit(FunctionNode functionNode) {
            if (functionNode.isBound() && functionNode.isAggregate() &&
                functionNode.getFunctionName().equals("count") && functionNode.getArguments().isEmpty()) {
                countFunction = functionNode;
                return functionNode.getOutputField();
            } else {
                return super.visit(functionNode);
            }
        }
    }
}
