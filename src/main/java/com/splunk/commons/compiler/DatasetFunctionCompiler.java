/*
 * Rewrites grouping commands so that each dataset() aggregate yields a JSON array of per-event
 * objects. For stats, each dataset() selection becomes list() over a temporary field that the
 * source command fills with one JSON object per event. An eval after the stats joins each list
 * into "[...]" under the selection's output name, and a fields command drops the temporaries. An
 * argument-less dataset() captures every field, which needs all source fields renamed with a
 * prefix and matching prefixes in the other aggregates and group-bys. Timechart, eventstats and
 * streamstats throw only when they contain dataset().
 */
package com.splunk.commons.compiler;

import com.splunk.commons.ast.Function;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.Expression;
import com.splunk.commons.ast.nodes.IGroupingCommand;
import com.splunk.commons.ast.nodes.ISelection;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.EventStatsCommand;
import com.splunk.commons.ast.nodes.commands.StatsCommand;
import com.splunk.commons.ast.nodes.commands.StreamStatsCommand;
import com.splunk.commons.ast.nodes.commands.TimechartCommand;
import com.splunk.commons.ast.nodes.expressions.AliasNode;
import com.splunk.commons.ast.nodes.expressions.AssignmentNode;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.FunctionNode;
import com.splunk.commons.ast.nodes.expressions.TypeNode;
import com.splunk.commons.ast.nodes.search.IGroupBy;
import com.splunk.commons.visitors.SplV2Formatter;
import com.splunk.commons.visitors.TreeRewriter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

/**
 * Modifies the plan to use the dataset() aggregate function output in downstream commands.
 */
public class DatasetFunctionCompiler extends TreeRewriter {
    /**
     * Builds the replacement command from the rewritten source, aggregates and by-fields: stats
     * supplies a real constructor, while the other commands supply a factory that throws.
     */
    @FunctionalInterface
    private interface CommandFactory {
        CommandNode create(
                CommandNode source, List<ISelection> aggregates, List<IGroupBy> byFields, String commandName);
    }

    @Override
    public Node visit(StatsCommand statsCommand) {
        // Copies every other setting of the original stats, so only the source, aggregates and
        // by-fields differ.
        return compileCore(
                statsCommand,
                (source, aggregates, byFields, commandName) -> new StatsCommand(
                        source,
                        aggregates,
                        byFields,
                        statsCommand.getPartitions(),
                        statsCommand.getAllnum(),
                        statsCommand.getDelim(),
                        statsCommand.isPrestatsMode(),
                        statsCommand.getFieldProperties(),
                        statsCommand.isPreComputed()));
    }

    @Override
    public Node visit(TimechartCommand timechartCommand) {
        // The throwing factory is reached only after compileCore finds a dataset() aggregate, so a
        // timechart without one passes through normally.
        return compileCore(timechartCommand, DatasetFunctionCompiler::throwNotSupported);
    }

    @Override
    public Node visit(EventStatsCommand eventStatsCommand) {
        return compileCore(eventStatsCommand, DatasetFunctionCompiler::throwNotSupported);
    }

    @Override
    public Node visit(StreamStatsCommand streamStatsCommand) {
        return compileCore(streamStatsCommand, DatasetFunctionCompiler::throwNotSupported);
    }

    private static CommandNode throwNotSupported(
            CommandNode source, List<ISelection> aggregates, List<IGroupBy> byFields, String commandName) {
        throw new IllegalStateException(String.format(
                "The 'dataset' aggregate function is not currently supported with the '%s' command.", commandName));
    }

    private <T extends CommandNode & IGroupingCommand> CommandNode compileCore(
            T groupingCommand, CommandFactory commandFactory) {
        // The LinkedHashSet drops duplicate selections but keeps their order. The index-based loop
        // further down depends on newAggregates following this same order.
        Collection<ISelection> aggregates = new LinkedHashSet<>(groupingCommand.getAggregates());
        List<ISelection> datasetAggregates = new ArrayList<>();
        List<ISelection> newAggregates = new ArrayList<>();
        List<IGroupBy> newByFields = new ArrayList<>(groupingCommand.getByFields());

        // Position in datasetAggregates of the first argument-less dataset(), or -1. Only that one
        // builds the all-fields JSON; later argument-less ones copy it.
        int noArgsDatasetAggregateIndex = -1;
        for (ISelection selection : aggregates) {
            ISelection newSelection = selection;
            if (selection.getExpression() instanceof FunctionNode) {
                FunctionNode functionNode = (FunctionNode) selection.getExpression();
                if (functionNode.getFunctionName().equals("dataset")) {
                    if (noArgsDatasetAggregateIndex == -1 && functionNode.getArguments().isEmpty()) {
                        noArgsDatasetAggregateIndex = datasetAggregates.size();
                    }
                    // Temporary names follow the dataset() position: the second dataset() becomes
                    // list(tmp__json1) aliased tmp__json1, which the final eval reads back.
                    String tempJsonField = "tmp__json" + datasetAggregates.size();
                    newSelection = new AliasNode(Function.list(tempJsonField), tempJsonField);
                    datasetAggregates.add(selection);
                }
            }
            newAggregates.add(newSelection);
        }

        // When no dataset() was found, the visited command is returned with no further change.
        CommandNode newCommand = (CommandNode) visit(groupingCommand);
        if (datasetAggregates.isEmpty()) {
            return newCommand;
        }

        CommandNode newSourceCommand = newCommand.getSource();
        // renamePrefix stays empty unless every field gets renamed; it is later passed to
        // eventToJsonObject for dataset() calls with arguments.
        String renamePrefix = "";
        if (noArgsDatasetAggregateIndex != -1) {
            renamePrefix = "tmp__ds_";
            String fieldPattern = renamePrefix + "*";
            // Rename all fields with the prefix, then copy them into the json object
            newSourceCommand = newSourceCommand
                    .rename("*", fieldPattern)
                    .eventToJsonObject("tmp__json" + noArgsDatasetAggregateIndex, fieldPattern, false);

            FieldPrefixer fieldPrefixer = new FieldPrefixer();
            // Also rename field references to the prefixed name, skipping the replaced dataset aggregates.
            int i = 0;
            for (ISelection selection : aggregates) {
                // Identity picks out the selections that were not dataset() calls, since those
                // were swapped for new AliasNode objects; i steps through aggregates and
                // newAggregates together.
                if (newAggregates.get(i) == selection) {
                    newAggregates.set(i, (ISelection) selection.getTypeNode().accept(fieldPrefixer));
                }
                i++;
            }
            for (int j = 0; j < newByFields.size(); j++) {
                IGroupBy groupBy = newByFields.get(j);
                // Group-bys are wrapped rather than rewritten, so the by-name stays unprefixed
                // while the expression reads the prefixed field, such as tmp__ds_host for host.
                newByFields.set(j, new GroupBy(groupBy, fieldPrefixer));
            }
        }

        for (int j = 0; j < datasetAggregates.size(); j++) {
            // The first argument-less dataset() was already filled by the rename step. Later
            // argument-less ones copy its field, and those with arguments get a JSON object of
            // just the named fields.
            if (j != noArgsDatasetAggregateIndex) {
                FunctionNode functionNode = (FunctionNode) datasetAggregates.get(j).getExpression();
                newSourceCommand = functionNode.getArguments().isEmpty()
                        ? newSourceCommand.eval(
                                "tmp__json" + j, Expression.field("tmp__json" + noArgsDatasetAggregateIndex))
                        : newSourceCommand.eventToJsonObject(
                                "tmp__json" + j, getTargetFields(functionNode.getArguments()), renamePrefix);
            }
        }

        // For timechart, eventstats and streamstats, this call throws.
        newCommand = commandFactory.create(newSourceCommand, newAggregates, newByFields, groupingCommand.getCommandName());
        Collection<AssignmentNode> assignments = new ArrayList<>();
        for (int j = 0; j < datasetAggregates.size(); j++) {
            ISelection selection = datasetAggregates.get(j);
            // The output is "[" + mvjoin(list, ",") + "]", so list values {"a":1} and {"a":2} give
            // [{"a":1},{"a":2}].
            assignments.add(Expression.assignment(
                    selection.getOutputField().getFieldName(),
                    Function.add(
                            Function.add(
                                    Expression.string("["),
                                    Function.mvjoin(Expression.field("tmp__json" + j), ",")),
                            Expression.string("]"))));
        }
        // Each group-by name is assigned back from its prefixed expression, such as host =
        // tmp__ds_host, so the output keeps the original names.
        if (noArgsDatasetAggregateIndex != -1) {
            for (IGroupBy groupBy : newByFields) {
                assignments.add(Expression.assignment(groupBy.getByName(), groupBy.getTypeNode()));
            }
        }
        newCommand = newCommand.eval(assignments);
        // Limit the output to the aggregate and group-by fields.
        List<FieldNode> fields = Stream.concat(
                        aggregates.stream().map(ISelection::getOutputField),
                        newByFields.stream().map(gb -> Expression.field(gb.getByName())))
                .collect(Collectors.toList());
        newCommand = newCommand.fields(fields);
        return newCommand;
    }

    /**
     * Accepts only plain, non-wildcard field references, as in dataset(host, source). A wildcard
     * such as h*, or any other expression, throws with the argument printed in SPL form.
     * Duplicates collapse, keeping argument order.
     */
    private static Set<FieldNode> getTargetFields(Iterable<TypeNode> arguments) {
        Set<FieldNode> fields = new LinkedHashSet<>();
        for (TypeNode typeNode : arguments) {
            if (typeNode instanceof FieldNode) {
                FieldNode fieldNode = (FieldNode) typeNode;
                if (fieldNode.isWildcard()) {
                    throwBadFieldArgument(typeNode);
                }
                fields.add(fieldNode);
            } else {
                throwBadFieldArgument(typeNode);
            }
        }
        return fields;
    }

    private static void throwBadFieldArgument(Node node) {
        throw new IllegalStateException(
                String.format("Argument '%s' is not valid for dataset() aggregate function.",
                        node.accept(new SplV2Formatter())));
    }

    private static class FieldPrefixer extends TreeRewriter {
        @Override
        public Node visit(FieldNode fieldNode) {
            // Keeps the source and the indexed flag and changes only the name, so bytes becomes
            // tmp__ds_bytes.
            return new FieldNode(fieldNode.getSource(), "tmp__ds_" + fieldNode.getFieldName(), fieldNode.isIndexed());
        }

        @Override
        public Node visit(FunctionNode functionNode) {
            // When any argument got prefixed, the call is aliased to its original output field, so
            // the aggregate keeps its unprefixed column name; avg(bytes) becomes
            // avg(tmp__ds_bytes) under the old name.
            FunctionNode newFunctionNode = (FunctionNode) super.visit(functionNode);
            return newFunctionNode == functionNode
                    ? newFunctionNode
                    : new AliasNode(newFunctionNode, functionNode.getOutputField());
        }

        @Override
        public Node visit(AliasNode aliasNode) {
            // A function inside an alias comes back already aliased; unwrapping it avoids an alias
            // inside an alias and keeps the outer name.
            TypeNode newExpression = (TypeNode) aliasNode.getExpression().accept(this);
            if (newExpression instanceof AliasNode) {
                newExpression = ((ISelection) newExpression).getExpression();
            }
            return new AliasNode(newExpression, aliasNode.getAlias());
        }
    }

    /**
     * IGroupBy view that reports the original by-name but prefixes the grouping expression,
     * running the rewriter again on every call to getTypeNode.
     */
    private static final class GroupBy implements IGroupBy {
        private final IGroupBy groupBy;
        private final FieldPrefixer fieldPrefixer;

        private GroupBy(IGroupBy groupBy, FieldPrefixer fieldPrefixer) {
            this.groupBy = groupBy;
            this.fieldPrefixer = fieldPrefixer;
        }

        @NotNull
        @Override
        public String getByName() {
            return groupBy.getByName();
        }

        @NotNull
        @Override
        public TypeNode getTypeNode() {
            return (TypeNode) groupBy.getTypeNode().accept(fieldPrefixer);
        }
    }
}
