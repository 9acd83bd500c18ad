/*
 * Turns each statement of a parsed statement list into a numbered Statement. Assignments and
 * command executions are built by running a new SplQueryParserVisitor on their terminating command
 * chain, while parameter executions only refer to a name. Statements are numbered from a
 * per-instance counter in the order they are visited.
 */
package com.splunk.commons.ast.antlr;

import com.splunk.commons.CompatibilityLevel;
import com.splunk.commons.ast.nodes.AssignmentStatement;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.ExecuteStatement;
import com.splunk.commons.ast.nodes.Statement;
import com.splunk.commons.ast.nodes.StatementList;
import com.splunk.commons.ast.nodes.expressions.ParameterNode;
import com.splunk.spl.parser.SplunkCommandParser;

import java.util.List;
import java.util.stream.Collectors;

import org.antlr.v4.runtime.misc.Interval;

/**
 * Builds new {@link StatementList} based on AST visits. Statement list consists of ordered list of assignments and
 * dataset executions that may be referred to by the final dataset executions.
 */
public class StatementsVisitor extends SplParserVisitor {
    /**
     * Next ordinal to hand out, incremented after each statement is created; a list of three
     * statements gets ordinals 0, 1 and 2 in source order.
     */
    private int ordinalCounter = 0;

    public StatementsVisitor(CompatibilityLevel compatibilityLevel) {
        super(compatibilityLevel);
    }

    @Override
    public StatementList visitStatementList(SplunkCommandParser.StatementListContext ctx) {
        // A sequential stream keeps list order, so ordinals match statement positions. Each child
        // dispatches back to one of the visit methods below, and their results are cast to
        // Statement.
        List<Statement> statements = ctx.statement()
                .stream()
                .map(statementCtx -> (Statement) statementCtx.accept(this))
                .collect(Collectors.toList());
        return new StatementList(statements);
    }

    @Override
    public Statement visitStatementAssignment(SplunkCommandParser.StatementAssignmentContext ctx) {
        CommandNode commandNode = new SplQueryParserVisitor(getCompatibilityLevel())
                .buildTerminatingCommandChain(ctx.terminatingCommandChain());
        // substring(1) drops the first character of the PARAMETER token, and the resulting name is
        // passed for both name arguments.
        return new AssignmentStatement(ordinalCounter++,
                ctx.PARAMETER().getText().substring(1),
                ctx.PARAMETER().getText().substring(1),
                commandNode);
    }

    @Override
    public Statement visitStatementCommandExecute(SplunkCommandParser.StatementCommandExecuteContext ctx) {
        CommandNode commandNode = new SplQueryParserVisitor(getCompatibilityLevel())
                .buildTerminatingCommandChain(ctx.terminatingCommandChain());

        // Generate dataset name based on the input text (e.g. [ search foo | where bar ] => search foo | where bar)
        Interval commandInterval = new Interval(ctx.terminatingCommandChain().start.getStartIndex(),
                                                ctx.terminatingCommandChain().stop.getStopIndex());
        // getText takes an inclusive character range, so spacing inside the chain is kept exactly
        // as written.
        String commandString = ctx.start.getInputStream().getText(commandInterval);

        return new ExecuteStatement(ordinalCounter++, commandString, commandNode);
    }

    @Override
    public Statement visitStatementParameterExecute(SplunkCommandParser.StatementParameterExecuteContext ctx) {
        // No command chain is parsed here; the ParameterNode only carries the name, with the
        // token's first character dropped as in assignments.
        String parameterName = ctx.PARAMETER().getText().substring(1);
        return new ExecuteStatement(ordinalCounter++, parameterName, new ParameterNode(parameterName));
    }
}
