/*
 * Builds an eventstats command from the preceding command through source.eventstats.
 * visitEventstatsParse visits each aliased aggregate expression into the aggregates list. It then
 * triggers visitEventstatsBy, which appends the by-fields to byFields as a side effect, and
 * finally binds the allnum option. Both lists are instance fields that are never cleared, so each
 * instance should handle a single parse.
 */
package com.splunk.commons.ast.antlr;

import com.splunk.commons.CompatibilityLevel;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.ISelection;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.EventStatsCommand;
import com.splunk.commons.ast.nodes.expressions.BooleanNode;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.TypeNode;
import com.splunk.commons.ast.nodes.search.IGroupBy;
import com.splunk.spl.parser.SplunkCommandParser;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.misc.ParseCancellationException;
import org.jetbrains.annotations.Nullable;

public class CommandEventStatsVisitor extends SplParserVisitor {
	private static final String ID = "EVENTSTATS";

	private final List<IGroupBy> byFields = new ArrayList<>();
	private final List<ISelection> aggregates = new ArrayList<>();

	private final CommandNode source;

	public CommandEventStatsVisitor(CommandNode source, CompatibilityLevel compatibilityLevel) {
		super(compatibilityLevel);
		this.source = source;
	}

	@Override
	public EventStatsCommand visitEventstatsParse(SplunkCommandParser.EventstatsParseContext ctx) {
		boolean allnum = false;

		for(SplunkCommandParser.AliasedExpressionContext exprContext : ctx.aliasedExpression()){
			ISelection node = (ISelection) exprContext.accept(this);
			// A null visit result means the expression produced no selection node, so parsing
			// stops with the offending text in the message.
			if(node == null){
				throw new ParseCancellationException(ID + " has an invalid expression: " + exprContext.getText());
			}
			aggregates.add(node);
		}
		if(ctx.eventstatsBy() != null) {
			// The return value is ignored; only the byFields entries this visit adds matter.
			ctx.eventstatsBy().accept(this);
		}

		Object[] options = bindCommandOptions(ID.toLowerCase(), ctx.commandOption(),
				b -> new TypeNode[] {
						b.bindBooleanNode("allnum")
				});

		// allnum stays false unless the option was given.
		if(options[0] != null){
			allnum = ((BooleanNode) options[0]).getValue();
		}

		return source.eventstats(aggregates, byFields, allnum);
	}

	@Override
	@Nullable
	public Node visitEventstatsBy(SplunkCommandParser.EventstatsByContext ctx) {
		Node node = null;
		// Returns the last field node added, or null when the context holds no fields.
		for(SplunkCommandParser.FieldContext byFieldContext : ctx.field()){
			node = byFieldContext.accept(this);
			byFields.add((FieldNode) node);
		}
		return node;
	}
}
