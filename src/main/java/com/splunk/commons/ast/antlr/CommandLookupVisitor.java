/*
 * Builds a LookupCommand from a parsed lookup command. visitLookupParse reads the table name and
 * then visits the argument list, which stores the mode, the input join keys and the optional
 * output selections in instance fields. Only after that visit are the fields ready for the command
 * constructor. Each field mapping is visited into a JoinNode holding a lookup field name and, when
 * present, an event field name.
 */
package com.splunk.commons.ast.antlr;

import com.splunk.commons.CompatibilityLevel;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.LookupCommand;
import com.splunk.commons.ast.nodes.expressions.JoinNode;
import com.splunk.spl.parser.SplunkCommandParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.antlr.v4.runtime.misc.ParseCancellationException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CommandLookupVisitor extends SplParserVisitor {
    /**
     * Stays ALL unless an explicit mode keyword is present in the arguments.
     */
    @NotNull private LookupCommand.LookupMode mode = LookupCommand.LookupMode.ALL;
    private final CommandNode source;
    /**
     * Set by visitLookupArgs from the input field list.
     */
    private List<JoinNode> joinKeys;
    /**
     * Set by visitLookupArgs only when output fields are given, otherwise it stays null.
     */
    private List<JoinNode> selections;

    public CommandLookupVisitor(CommandNode source, CompatibilityLevel compatibilityLevel) {
        super(compatibilityLevel);
        this.source = source;
    }

    @Override
    @NotNull
    public LookupCommand visitLookupParse(SplunkCommandParser.LookupParseContext ctx) {
        String lookupTableName = ctx.lookupTableName().getText();
        // Visited only to fill the mode, joinKeys and selections fields; the visit's return value
        // is null.
        ctx.lookupArgs().accept(this);

        return new LookupCommand(source, lookupTableName, joinKeys, mode, selections);
    }

    private void parseAndSetMode(@NotNull String modeString) {
        // Matching is case-insensitive, so outputnew maps to OUTPUTNEW; any other word, including
        // all, is rejected.
        switch (modeString.toUpperCase()) {
            case "OUTPUT":
                mode = LookupCommand.LookupMode.OUTPUT;
                break;
            case "OUTPUTNEW":
                mode = LookupCommand.LookupMode.OUTPUTNEW;
                break;
            default:
                throw new ParseCancellationException("Unrecognized mode for LOOKUP command:'" + modeString + "' allowed modes OUTPUT/OUTPUTNEW");
        }
    }

    @Override
    @Nullable
    public Node visitLookupArgs(SplunkCommandParser.LookupArgsContext ctx) {
        if (ctx.lookupMode != null) {
            parseAndSetMode(ctx.lookupMode.getText());
        }

        // One scratch collection serves both lists. Copying it into a new ArrayList before the
        // later clear keeps joinKeys unaffected.
        Collection<JoinNode> joinNodeList = new ArrayList<>();
        for (SplunkCommandParser.LookupField2EventContext field2EventContext : ctx.lookupInputFields.lookupField2Event()) {
            joinNodeList.add((JoinNode) field2EventContext.accept(this));
        }
        joinKeys = new ArrayList<>(joinNodeList);

        if (ctx.lookupOutputFields == null) {
            return null;
        } else {
            joinNodeList.clear();
            for (SplunkCommandParser.LookupField2EventContext field2EventContext : ctx.lookupOutputFields.lookupField2Event()) {
                joinNodeList.add((JoinNode) field2EventContext.accept(this));
            }
            selections = new ArrayList<>(joinNodeList);
            return null;
        }
    }

    @Override
    @NotNull
    public Node visitLookupField2Event(SplunkCommandParser.LookupField2EventContext ctx) {
        String lhsField = ctx.lookupField.getText();
        // When the event field label is present, both names are kept; otherwise only the lookup
        // field name goes to the single-argument JoinNode constructor.
        if (ctx.eventField != null) {
            String rhsField = ctx.eventField.getText();
            return new JoinNode(lhsField, rhsField);
        }
        return new JoinNode(lhsField);
    }

}
