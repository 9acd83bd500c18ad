/*
 * Builds an ExpandCommand over the preceding command from the generic command form. It accepts
 * exactly one argument, which getFieldNodeOrThrow turns into a field node under the command name
 * expand.
 */
package com.splunk.commons.ast.antlr;

import com.splunk.commons.CompatibilityLevel;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.commands.ExpandCommand;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.spl.parser.SplunkCommandParser;

import org.antlr.v4.runtime.misc.ParseCancellationException;
import org.jetbrains.annotations.NotNull;

public class CommandExpandVisitor extends SplParserVisitor {

	private final CommandNode source;

	public CommandExpandVisitor(CommandNode source, CompatibilityLevel compatibilityLevel) {
		super(compatibilityLevel);
		this.source = source;
	}

	@Override
	@NotNull
	public ExpandCommand visitGenericCommand(SplunkCommandParser.GenericCommandContext ctx) {
		// Zero arguments and two or more both fail here, so "expand a b" is rejected before any
		// argument is converted.
		if (ctx.genericCommandArgument().size() != 1) {
			throw new ParseCancellationException("The 'expand' command accepts a single field argument.");
		}
		FieldNode fieldNode = getFieldNodeOrThrow(ctx.genericCommandArgument(0), "expand");
		return new ExpandCommand(source, fieldNode);
	}
}
