/*
 * Builds an EvalCommand by visiting each assignment with this same visitor. It passes the
 * resulting assignment nodes, in source order, together with the preceding command.
 */
package com.splunk.commons.ast.antlr;

import com.splunk.commons.CompatibilityLevel;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.commands.EvalCommand;
import com.splunk.commons.ast.nodes.expressions.AssignmentNode;
import com.splunk.spl.parser.SplunkCommandParser;

import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class CommandEvalVisitor extends SplParserVisitor {

	private final CommandNode source;

	public CommandEvalVisitor(CommandNode source, CompatibilityLevel compatibilityLevel) {
		super(compatibilityLevel);
		this.source = source;
	}

	@Override
	@NotNull
	public EvalCommand visitEvalParse(SplunkCommandParser.EvalParseContext ctx) {
		// Every assignment's visit result is cast to AssignmentNode, so a visit yielding another
		// node type raises ClassCastException.
		return new EvalCommand(source, ctx.assignment()
				.stream()
				.map(a -> (AssignmentNode) a.accept(this))
				.collect(Collectors.toList())
		);
	}
}
