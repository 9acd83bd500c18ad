/*
 * Builds a RexCommand from a parsed rex command. Options are bound first, and any mode other than
 * sed is rejected. Sed mode builds a substitution command from the string argument. Otherwise an
 * extraction command is built from the quoted string if present, or else from the regex literal.
 */
package com.splunk.commons.ast.antlr;

import com.splunk.commons.CompatibilityLevel;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.commands.RexCommand;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.spl.parser.SplunkCommandParser;

import org.antlr.v4.runtime.misc.ParseCancellationException;
import org.jetbrains.annotations.NotNull;

/**
 * This transforms parser trees into the appropriate type of Node class
 */
public class CommandRexVisitor extends SplParserVisitor {
    private final CommandNode source;

    public CommandRexVisitor(CommandNode source, CompatibilityLevel compatibilityLevel) {
        super(compatibilityLevel);
        this.source = source;
    }

    /*
     * Grammar
     * rex (field=<field>)? ((max_match=<int>) |(mode=sed))  (<string> | <regex>) (offset_field=<field>)?
     */
    @Override
    @NotNull
    public RexCommand visitRexParse(SplunkCommandParser.RexParseContext ctx) {
        boolean sedMode = false;

        // Index order for the casts below: 0 field, 1 mode, 2 max_match (default 1), 3
        // offset_field.
        Object[] options = bindCommandOptions("rex",
                ctx.commandOption(),
                b -> new Object[] {
                        b.bindFieldNode("field"),
                        b.bindScalar("mode"),
                        b.bindScalar("max_match", 1),
                        b.bindFieldNode("offset_field")
                });

        if (options[1] != null) {
            // This is an exact, case-sensitive equals against sed, so SED or any other value
            // throws.
            if (options[1].equals("sed")) {
                sedMode = true;
            } else {
                throw new ParseCancellationException("Invalid mode: '" + options[1] + "' specified for rex command.");
            }
        }

        // Sed mode forwards only the string and the field, so max_match and offset_field are not
        // used there. Outside sed mode the quoted string takes priority over the REGEX token.
        return sedMode
                ? RexCommand.sed(source, parseString(ctx.string()), (FieldNode)options[0])
                : ctx.string() != null
                ? RexCommand.rex(source, parseString(ctx.string()), (FieldNode)options[0], (FieldNode)options[3], (int)options[2])
                : RexCommand.rex(source, parseRegexLiteral(ctx.REGEX().getText()), (FieldNode)options[0], (FieldNode)options[3], (int)options[2]);
    }
}
