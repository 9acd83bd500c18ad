/*
 * Builds an MvexpandCommand from a generic command parse. A single argument is taken as the field;
 * two arguments are taken as a limit option followed by the field. The limit argument is visited
 * and must be an assignment to a plain field named limit with a number value. Otherwise parsing
 * stops with a ParseCancellationException that quotes the argument text.
 */
package com.splunk.commons.ast.antlr;

import com.splunk.commons.CompatibilityLevel;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.MvexpandCommand;
import com.splunk.commons.ast.nodes.expressions.AssignmentNode;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.NumberNode;
import com.splunk.spl.parser.SplunkCommandParser;

import org.antlr.v4.runtime.misc.ParseCancellationException;
import org.antlr.v4.runtime.tree.ParseTree;
import org.jetbrains.annotations.NotNull;

/**
 * This transforms parser trees into the appropriate type of Node class.
 */
public class CommandMvexpandVisitor extends SplParserVisitor {
    private final CommandNode source;

    public CommandMvexpandVisitor(CommandNode source, CompatibilityLevel compatibilityLevel) {
        super(compatibilityLevel);
        this.source = source;
    }

    /*
     * MVEXPAND is parsed as a generic command: either a single field argument, or a "limit=<number>"
     * assignment followed by the field.
     */
    @Override
    @NotNull
    public MvexpandCommand visitGenericCommand(SplunkCommandParser.GenericCommandContext ctx) {
        // Zero arguments, or more than two, are rejected before any argument is visited.
        if (ctx.genericCommandArgument().isEmpty() || ctx.genericCommandArgument().size() > 2) {
            throw new ParseCancellationException("Invalid number of arguments passed to 'mvexpand'.");
        }

        NumberNode limit = null;
        int fieldIndex = 0;
        // For example, limit=5 foo has two arguments: index 0 gives the limit and fieldIndex
        // becomes 1, so foo is the field. A lone foo leaves limit null and fieldIndex 0.
        if (ctx.genericCommandArgument().size() == 2) {
            limit = getLimitOptionOrThrow(ctx.genericCommandArgument().get(0));
            fieldIndex = 1;
        }

        // getFieldNodeOrThrow comes from the base visitor and receives the command name along with
        // the argument.
        FieldNode fieldNode = getFieldNodeOrThrow(ctx.genericCommandArgument().get(fieldIndex), "mvexpand");

        return new MvexpandCommand(source, fieldNode, limit);
    }

    private NumberNode getLimitOptionOrThrow(SplunkCommandParser.GenericCommandArgumentContext ctx) {
        Node node = ctx.accept(this);

        // throwBadLimitOption always throws, so each failed check ends the method before the cast
        // that follows it.
        if (!(node instanceof AssignmentNode)) {
            throwBadLimitOption(ctx);
        }

        AssignmentNode assignmentNode = (AssignmentNode) node;

        if (!(assignmentNode.getField() instanceof FieldNode)) {
            throwBadLimitOption(ctx);
        }

        FieldNode fieldNode = (FieldNode) assignmentNode.getField();

        // The name check is exact and case-sensitive, so LIMIT=5 is rejected, as is any wildcard
        // field.
        if (fieldNode.isWildcard() || !fieldNode.getFieldName().equals("limit")) {
            throwBadLimitOption(ctx);
        }

        if (!(assignmentNode.getExpression() instanceof NumberNode)) {
            throwBadLimitOption(ctx);
        }

        return (NumberNode) assignmentNode.getExpression();
    }

    /**
     * Declared void but never returns normally; the checks above rely on this to skip their casts.
     */
    private static void throwBadLimitOption(ParseTree ctx) {
        throw new ParseCancellationException(String.format("Invalid 'mvexpand' option expression: '%s'.", ctx.getText()));
    }
}
