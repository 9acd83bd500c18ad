/*
 * Flattens a parsed program into an ordered list of statement executions. A statement list
 * concatenates the results of visiting each statement's node, in order. Assignments contribute
 * nothing. An execute statement contributes one entry, and a bare command contributes one entry
 * with ordinal 0 and no statement. Any other node kind throws.
 */
package com.splunk.commons.visitors;

import com.splunk.commons.ast.StatementExecution;
import com.splunk.commons.ast.nodes.AssignmentStatement;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.ExecuteStatement;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.Statement;
import com.splunk.commons.ast.nodes.StatementList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Transforms statement nodes into a list of StatementExecutions. For an ExecuteStatement the original ordinal and
 * original statement are copied, so executions are tracked against the source statement even when the AST has been
 * modified.
 */
public class ExecutionGraphBuilder extends NodeVisitor<List<StatementExecution>> {
    @Override
    @Nullable
    public List<StatementExecution> visit(Node node) {
        // Reached for every node kind without its own visit method, so a new kind of statement
        // node needs an override here or the build fails.
        throw new UnsupportedOperationException("Unsupported node: " + node);
    }

    @Override
    public List<StatementExecution> visit(CommandNode commandNode) {
        // A lone command has no source statement, hence ordinal 0 and a null statement.
        return Collections.singletonList(new StatementExecution(0, null, commandNode));
    }

    @Override
    public List<StatementExecution> visit(StatementList statementList) {
        List<StatementExecution> executions = new ArrayList<>();
        for (Statement statement : statementList.getStatements()) {
            // Each statement's executions are appended in statement order, so the list order
            // follows the source order.
            List<StatementExecution> statementExecutions = statement.getNode().accept(this);
            executions.addAll(statementExecutions);
        }
        return executions;
    }

    @Override
    public List<StatementExecution> visit(AssignmentStatement assignmentStatement) {
        // Assignments produce no execution and leave no entry in the list.
        return Collections.emptyList();
    }

    @Override
    public List<StatementExecution> visit(ExecuteStatement executeStatement) {
        return Collections.singletonList(
                new StatementExecution(
                        executeStatement.getOriginalOrdinal(),
                        executeStatement.getOriginalStatement(),
                        executeStatement.getExecutableCommand()));
    }
}
