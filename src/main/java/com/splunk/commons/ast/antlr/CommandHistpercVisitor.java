/*
 * Builds a HistpercCommand from a parsed histperc command. The perc and buckets_dim options are
 * bound first and the target field is visited. Then perc is range-checked, and each BY field is
 * visited and collected into a list held by the visitor instance. Invalid input ends the parse
 * with a ParseCancellationException.
 */
package com.splunk.commons.ast.antlr;

import com.splunk.commons.CompatibilityLevel;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.commands.HistpercCommand;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.NumberNode;
import com.splunk.commons.ast.nodes.search.IGroupBy;
import com.splunk.spl.parser.SplunkCommandParser;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.misc.ParseCancellationException;
import org.jetbrains.annotations.NotNull;

public class CommandHistpercVisitor extends SplParserVisitor {
    private static final String ID = "HISTPERC";

    private final CommandNode source;

    /**
     * Filled during visitHistpercParse and passed directly to the HistpercCommand constructor, so
     * the command and this visitor refer to the same list.
     */
    private final List<IGroupBy> byFields = new ArrayList<>();

    public CommandHistpercVisitor(CommandNode source, CompatibilityLevel compatibilityLevel) {
        super(compatibilityLevel);
        this.source = source;
    }

    @Override
    @NotNull
    public HistpercCommand visitHistpercParse(SplunkCommandParser.HistpercParseContext ctx) {

        SplunkCommandParser.HistpercByContext histpercBy = ctx.histpercBy();
        Object[] options = bindCommandOptions("histperc", ctx.histpercOptions().commandOption(),
                b -> new Object[] {
                    b.bindNumberNode("perc"),
                    b.bindFieldNode("buckets_dim")
                });
        // Bound options come back in declaration order: index 0 is perc and index 1 is
        // buckets_dim.
        NumberNode percentage = (NumberNode) options[0];
        FieldNode buckets = (FieldNode) options[1];

        FieldNode targetField = (FieldNode) ctx.field().accept(this);

        double percDoubleValue = percentage.getValue().doubleValue();
        // Both bounds are inclusive, so 0 and 1 pass, while 1.5 or -0.1 is rejected.
        if (percDoubleValue < 0 || percDoubleValue > 1) {
            throw new ParseCancellationException("HISTPERC has invalid perc argument: should to be a floating point between 0 and 1");
        }

        if (histpercBy != null) {
            for (SplunkCommandParser.FieldContext byFieldContext : histpercBy.field()) {
                // Null entries in the BY list are skipped, but a field that visits to null aborts
                // the parse with the field's raw text in the message.
                if (byFieldContext != null) {
                    FieldNode node = (FieldNode) byFieldContext.accept(this);
                    if (node == null) {
                        throw new ParseCancellationException(
                                String.format("%s has an invalid BY field: %s", ID, byFieldContext.getText())
                        );
                    }
                    byFields.add(node);
                }
            }
        }

        return new HistpercCommand(source, percentage, buckets, targetField, byFields);
    }
}
