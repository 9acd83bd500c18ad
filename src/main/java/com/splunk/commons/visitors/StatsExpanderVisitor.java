package com.splunk.commons.visitors;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.ISelection;
import com.splunk.commons.ast.nodes.commands.StatsCommand;
import com.splunk.commons.ast.nodes.expressions.AggregateFunction;
import com.splunk.commons.ast.nodes.expressions.FunctionNode;
import com.splunk.commons.ast.nodes.expressions.TypeNode;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Expands all() and default() aggregates of a stats command into every aggregate function
 * over the same arguments, leaving out functions that are already listed explicitly for those arguments.
 */
public class StatsExpanderVisitor extends CommandRebuilder {

    /**
     * Commands other than stats are returned unchanged.
     */
    @Override
    public CommandNode visit(CommandNode node) {
        return node;
    }

    @Override
    @NotNull
    public CommandNode visit(@NotNull final StatsCommand node) {
        int length = node.getAggregates().size();
        List<ISelection> aggregatesList = new LinkedList<>();
        // Keyed by the argument list's toString, so all() and default() calls whose arguments
        // print the same share one entry. LinkedHashMap keeps first-seen order, which fixes the
        // output order.
        Map<String, Map<String, FunctionNode>> aggMap = new LinkedHashMap<>();
        FunctionNode aggNode;
        // creating a map with key as the arguments and for every key value will be a map with key as agg function and value as FunctionNode
        for (int i = 0; i < length; i++) {
            // if any one of AST segment is not a function the we are throwing IllegalArgumentException
            if (!(node.getAggregates().get(i).getExpression() instanceof FunctionNode)) {
                // A single non-function aggregate rejects the whole command.
                throw new IllegalArgumentException("Stats command contains a non-aggregate function");
            }
            aggNode = (FunctionNode) node.getAggregates().get(i).getExpression();

            // If the function name is not ALL or DEFAULT then we are adding it to aggregatesList and not expanding.
            if (!aggNode.getFunctionName().equals(AggregateFunction.ALL.toString()) && !aggNode.getFunctionName().equals(AggregateFunction.DEFAULT.toString())) {
                // Explicit aggregates keep their original order and always come first in the
                // result.
                aggregatesList.add(node.getAggregates().get(i));
            } else {
                Map<String, FunctionNode> tempMap = new LinkedHashMap<>();
                for (int j = 0; j < AggregateFunction.ALL_AGGFUNCTIONS.size(); j++) {
                    // Each expanded function receives the same arguments as the all() or default()
                    // call.
                    FunctionNode newAggNode = new FunctionNode(AggregateFunction.ALL_AGGFUNCTIONS.get(j).toString(), aggNode.getArguments().toArray(new TypeNode[0]));
                    tempMap.put(AggregateFunction.ALL_AGGFUNCTIONS.get(j).toString(), newAggNode);
                }
                // A later all() or default() over the same arguments replaces the earlier entry.
                aggMap.put(aggNode.getArguments().toString(), tempMap);
            }
        }
        // removing from the map the functions which are already added to aggregatesList.
        for (int i = 0; i < length; i++) {
            // if any one of AST segment is not a function the we are throwing IllegalArgumentException
            if (!(node.getAggregates().get(i).getExpression() instanceof FunctionNode)) {
                throw new IllegalArgumentException("Stats command contains a non-aggregate function");
            }
            aggNode = (FunctionNode) node.getAggregates().get(i).getExpression();
            // functions other than ALL or DEFAULT are already in aggregatesList, so they shouldn't be added again from the map
            if (!aggNode.getFunctionName().equals(AggregateFunction.ALL.toString()) && !aggNode.getFunctionName().equals(AggregateFunction.DEFAULT.toString())) {
                // Matched by argument string and function name. For example, if ALL_AGGFUNCTIONS
                // holds avg, then avg(x) plus all(x) drops the expanded avg for x, so avg(x)
                // appears once.
                Map<String, FunctionNode> tempMap = aggMap.get(aggNode.getArguments().toString());
                if (tempMap != null) {
                    FunctionNode tempNode = tempMap.get(aggNode.getFunctionName());
                    if (tempNode != null) {
                        tempMap.remove(aggNode.getFunctionName());
                        // after removing, drop the arguments entry if no functions are left for it
                        if (tempMap.isEmpty()) {
                            // An arguments entry left with no functions is removed entirely.
                            aggMap.remove(aggNode.getArguments().toString());
                        }
                    }
                }
            }
        }
        // adding the remaining expanded functions
        for (Map.Entry<String, Map<String, FunctionNode>> entry: aggMap.entrySet()) {
            for (Map.Entry<String, FunctionNode> innerEntry: entry.getValue().entrySet()) {
                aggregatesList.add(innerEntry.getValue());
            }
        }
        ISelection[] aggregates = new ISelection[aggregatesList.size()];
        aggregates = aggregatesList.toArray(aggregates);
        return new StatsCommand(node.getSource(), Arrays.asList(aggregates), node.getByFields(),
                node.getPartitions(), node.getAllnum(), node.getDelim(), false);
    }

}
