/*
 * Turns a parsed head command into a HeadCommand node. It reads an optional integer limit and an
 * optional while-clause with its keeplast option from the parse context, then passes them to the
 * constructor along with the command node given at construction.
 */
package com.splunk.commons.ast.antlr;

import com.splunk.commons.CompatibilityLevel;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.IWherePredicate;
import com.splunk.commons.ast.nodes.commands.HeadCommand;
import com.splunk.commons.ast.nodes.expressions.BooleanNode;
import com.splunk.commons.ast.nodes.expressions.NumberNode;
import com.splunk.spl.parser.SplunkCommandParser;

import org.jetbrains.annotations.NotNull;

public class CommandHeadVisitor extends SplParserVisitor {
    /**
     * Handed unchanged to the HeadCommand as its source node.
     */
    private final CommandNode source;

    public CommandHeadVisitor(CommandNode source, CompatibilityLevel compatibilityLevel) {
        super(compatibilityLevel);
        this.source = source;
    }

    @Override
    @NotNull
    public HeadCommand visitHeadParse(SplunkCommandParser.HeadParseContext ctx) {
        Integer limit = null;
        if (ctx.INTEGER() != null) {
            // Integer.parseInt throws NumberFormatException when the token text is outside the int
            // range, for example 3000000000.
            limit = Integer.parseInt(ctx.INTEGER().getText());
        }

        IWherePredicate wherePredicate = null;
        BooleanNode[] whereOptions = null;
        if (ctx.headWhileClause() != null) {
            // The clause expression is visited with this same visitor and cast to IWherePredicate;
            // a node of any other type fails the cast with ClassCastException.
            wherePredicate = (IWherePredicate) ctx.headWhileClause().expression().accept(this);
            whereOptions = bindCommandOptions("head", ctx.headWhileClause().commandOption(),
                    b -> new BooleanNode[] {
                        b.bindBooleanNode("keeplast")
                    });
        }


        // A missing limit and a missing clause both become null arguments, and the last two
        // arguments are always null and false for commands built here.
        return new HeadCommand(source,
                limit != null ? new NumberNode(limit) : null,
                wherePredicate,
                whereOptions != null ? whereOptions[0] : null,
                null,
                false);
    }
}
