/*
 * Builds a GenericCommand chained onto the preceding command. It keeps the command name as written
 * and visits each argument, in order, into a TypeNode with this same visitor.
 */
package com.splunk.commons.ast.antlr;

import com.splunk.commons.CompatibilityLevel;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.commands.GenericCommand;
import com.splunk.commons.ast.nodes.expressions.TypeNode;
import com.splunk.spl.parser.SplunkCommandParser;

import java.util.List;
import java.util.stream.Collectors;

public class CommandGenericVisitor extends SplParserVisitor {

	private final CommandNode source;

	public CommandGenericVisitor(CommandNode source, CompatibilityLevel compatibilityLevel) {
		super(compatibilityLevel);
		this.source = source;
	}

	@Override
	public GenericCommand visitGenericCommand(SplunkCommandParser.GenericCommandContext ctx) {
		String name = ctx.IDENTIFIER().getText();
		// Argument results are cast to TypeNode, so an argument whose visit yields another node
		// type raises ClassCastException.
		List<TypeNode> arguments = ctx.genericCommandArgument()
				.stream()
				.map(co -> (TypeNode) co.accept(this))
				.collect(Collectors.toList());
		return new GenericCommand(source, name, arguments);
	}
}
