/*
 * Inlines named statements: each assignment's value is rewritten, then stored by name, and later
 * variable datasets and parameters with that name are replaced by the stored value. The value is
 * stored only after it is visited, so a name can be used only by statements visited after its
 * assignment. The result keeps only execute statements.
 */
package com.splunk.commons.compiler;

import com.splunk.commons.ast.nodes.AssignmentStatement;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.ExecuteStatement;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.Statement;
import com.splunk.commons.ast.nodes.StatementList;
import com.splunk.commons.ast.nodes.expressions.ParameterNode;
import com.splunk.commons.datasets.TransientDataset;
import com.splunk.commons.datasets.VariableDataset;
import com.splunk.commons.visitors.TreeRewriter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class InliningProgramCompiler extends TreeRewriter {
    /**
     * Maps each name to its rewritten value; filled as assignments are visited and never cleared.
     */
    private Map<String, Node> assignments = new HashMap<>();

    @Override
    public Node visit(StatementList statementList) {
        // Children are rewritten first, which fills the map; assignments are then dropped because
        // their values are already inlined.
        StatementList newNode = (StatementList) super.visit(statementList);
        List<Statement> filteredStatements = newNode.getStatements().stream()
                .filter(statement -> statement instanceof ExecuteStatement)
                .collect(Collectors.toList());
        return new StatementList(filteredStatements);
    }

    @Override
    public Node visit(AssignmentStatement assignmentStatement) {
        // The value is visited before its name is recorded, so it cannot refer to itself.
        Node newValue = assignmentStatement.getValue().accept(this);
        String assignmentName = assignmentStatement.getParameter().getName();
        // A second assignment to the same name fails.
        if (assignments.containsKey(assignmentName)) {
            throw new IllegalStateException(String.format("Statement assignment '%s' cannot be reassigned.", assignmentName));
        }

        assignments.put(assignmentName, newValue);
        return new AssignmentStatement(assignmentStatement.getOriginalOrdinal(),
                assignmentStatement.getOriginalStatement(),
                assignmentName,
                newValue);
    }

    @Override
    public Node visit(@NotNull VariableDataset variableDataset) {
        // When we're in a dataset, we can only possibly get a CommandNode, because any other internal type should be
        // wrapped in a dataset. To ensure we don't get an unexpected node, explicitly cast to the expected type.
        String datasetName = variableDataset.getParameter().getName();
        if (!assignments.containsKey(datasetName)) {
            throw new IllegalStateException(String.format("Dataset '%s' does not exist.", datasetName));
        }
        // The stored value must be a command; anything else fails with ClassCastException.
        return new TransientDataset((CommandNode) assignments.get(datasetName));
    }

    @Override
    public Node visit(@NotNull ParameterNode parameterNode) {
        // Names with no assignment are left as parameters.
        return assignments.getOrDefault(parameterNode.getName(), parameterNode);
    }
}
