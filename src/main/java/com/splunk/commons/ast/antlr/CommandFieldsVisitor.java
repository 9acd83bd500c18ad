/*
 * Builds a FieldsCommand from the generic command form. The leading operator token decides whether
 * the listed fields are removed or kept. Each argument goes through getFieldNodeOrThrow under the
 * command name fields.
 */
package com.splunk.commons.ast.antlr;

import com.splunk.commons.CompatibilityLevel;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.commands.FieldsCommand;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.spl.parser.SplunkCommandParser;

import java.util.List;
import java.util.stream.Collectors;

import org.antlr.v4.runtime.misc.ParseCancellationException;
import org.jetbrains.annotations.NotNull;

public class CommandFieldsVisitor extends SplParserVisitor {
	private final CommandNode source;

	public CommandFieldsVisitor(CommandNode source, CompatibilityLevel compatibilityLevel) {
		super(compatibilityLevel);
		this.source = source;
	}

	@Override
	@NotNull
	public FieldsCommand visitGenericCommand(SplunkCommandParser.GenericCommandContext ctx) {
		// Without a leading operator, or with any operator other than token type 79, the fields
		// are kept.
		boolean removeFields = false;
		// token type 79 is the '-' operator in front of the field list
		if (ctx.op != null && ctx.op.getType() == 79) {
			removeFields = true;
		}
		// An empty list is rejected, so FieldsCommand always receives at least one field.
		if (ctx.genericCommandArgument().isEmpty()) {
			throw new ParseCancellationException("'fields' needs at least one field argument.");
		}
		List<FieldNode> fields = ctx.genericCommandArgument()
				.stream()
				.map(argument -> getFieldNodeOrThrow(argument, "fields", true))
				.collect(Collectors.toList());
		return new FieldsCommand(source, fields, removeFields);
	}
}
