/*
 * Turns a parsed sort clause into a SortCommand attached to the given source node. visitSortParse
 * hands off to visitSortExpression, which visits each sort parameter in written order. Each
 * parameter visits its field to get an ascending SortNode, typed AUTO or typed by the name of a
 * wrapping function, and a leading minus rebuilds that node as DESC. An optional integer token is
 * passed to SortCommand as an extra argument, and a typed field that cannot be resolved cancels
 * parsing with ParseCancellationException.
 */
package com.splunk.commons.ast.antlr;

import com.splunk.commons.CompatibilityLevel;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.IOrdering;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.SortCommand;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.FieldType;
import com.splunk.commons.ast.nodes.expressions.FunctionNode;
import com.splunk.commons.ast.nodes.expressions.SortNode;
import com.splunk.commons.ast.nodes.expressions.SortOrder;
import com.splunk.commons.ast.nodes.expressions.TypeNode;
import com.splunk.spl.parser.SplunkCommandParser;

import java.util.List;
import java.util.stream.Collectors;

import org.antlr.v4.runtime.misc.ParseCancellationException;
import org.jetbrains.annotations.NotNull;

/**
 * Visits parse trees to produce SORT terms in SortCommand instances for the AST.
 *
 */
public class CommandSortVisitor extends SplParserVisitor
{
    /**
     * Command node that each SortCommand built here is attached to, passed on unchanged.
     */
    private final CommandNode source;

    public CommandSortVisitor(final CommandNode source, final CompatibilityLevel compatibilityLevel)
    {
        super(compatibilityLevel);
        this.source = source;
    }

    @Override
    @NotNull
    public SortCommand visitSortParse(final SplunkCommandParser.SortParseContext ctx)
    {
        return visitSortExpression(ctx.sortExpression());
    }

    @Override
    @NotNull
    public SortCommand visitSortExpression(final SplunkCommandParser.SortExpressionContext ctx)
    {
        final List<SplunkCommandParser.SortParamContext> sortParams = ctx.sortParam();
        // Each parameter goes back through this visitor (visitSortParam), and the cast relies on
        // those visits returning IOrdering nodes; list order matches the order written in the
        // query.
        final List<IOrdering> paramNodes = sortParams.stream()
            .map(sortParam -> (IOrdering) sortParam.accept(this))
            .collect(Collectors.toList());

        // Integer.parseInt throws NumberFormatException when the token is beyond int range, e.g.
        // "3000000000".
        if (ctx.INTEGER() != null)
        {
            return new SortCommand(source, paramNodes, Integer.parseInt(ctx.INTEGER().getText()));
        }
        return new SortCommand(source, paramNodes);
    }

    @Override
    @NotNull
    public Node visitSortParam(final SplunkCommandParser.SortParamContext ctx)
    {
        // Both sortField alternatives, typed and untyped, always yield an ascending SortNode, so
        // descending order is applied only here.
        final SortNode sortField = (SortNode) ctx.sortField().accept(this);

        // If a minus sign is present, set the order on the sort field to DESC
        if (ctx.MINUS() != null)
        {
            // A new node is built rather than changing the visited one; field and field type are
            // carried over, so "-x" yields field x, DESC, AUTO.
            return new SortNode(sortField.getField(), SortOrder.DESC, sortField.getFieldType());
        }
        return sortField;
    }

    @Override
    @NotNull
    public Node visitSortFieldNoType(final SplunkCommandParser.SortFieldNoTypeContext ctx)
    {
        final FieldNode field = (FieldNode) ctx.field().accept(this);
        // A field with no type function defaults to AUTO so that the type is left to be resolved
        // later.
        return new SortNode(field, SortOrder.ASC, FieldType.AUTO);
    }

    @Override
    @NotNull
    public Node visitSortFieldWithType(final SplunkCommandParser.SortFieldWithTypeContext ctx)
    {
        final FunctionNode functionNode = (FunctionNode) ctx.functionCall().accept(this);

        final FieldType fieldType;
        try
        {
            // The function name is upper-cased and matched against FieldType constant names, so
            // foo(x) is looked up as FOO; a name with no matching constant becomes a
            // ParseCancellationException quoting the name as written.
            fieldType = FieldType.valueOf(functionNode.getFunctionName().toUpperCase());
        }
        catch (final IllegalArgumentException e)
        {
            throw new ParseCancellationException(
                String.format("Unknown type conversion function '%s'", functionNode.getFunctionName()), e);
        }

        // Only the first argument is read and any extra ones are ignored. An empty argument list
        // cancels parsing.
        if (functionNode.getArguments().isEmpty())
        {
            throw new ParseCancellationException(
                String.format("Type conversion function '%s' requires a field argument", functionNode.getFunctionName()));
        }
        final TypeNode typeNode = functionNode.getArguments().get(0);
        // A literal or other non-field first argument cancels parsing, because a SortNode needs a
        // FieldNode.
        if (!(typeNode instanceof FieldNode))
        {
            throw new ParseCancellationException("Type conversion function argument must be a field");
        }
        final FieldNode field = (FieldNode) typeNode;

        return new SortNode(field, SortOrder.ASC, fieldType);
    }
}
