/*
 * Builds an ApplyCommand that attaches a model-application step to the preceding command held in
 * source. The model name token becomes a string node. The optional output field is visited with
 * this same visitor, so the inherited field handling builds it.
 */
package com.splunk.commons.ast.antlr;

import com.splunk.commons.CompatibilityLevel;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.commands.ApplyCommand;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.StringNode;
import com.splunk.spl.parser.SplunkCommandParser;

import org.jetbrains.annotations.NotNull;

public class CommandApplyVisitor extends SplParserVisitor {

	private final CommandNode source;

	public CommandApplyVisitor(CommandNode source, CompatibilityLevel compatibilityLevel) {
		super(compatibilityLevel);
		this.source = source;
	}

	@Override
	@NotNull
	public ApplyCommand visitApplyParse(SplunkCommandParser.ApplyParseContext ctx) {
		StringNode model = parseString(ctx.modelName.getText());
		// Stays null when the grammar matched no output field, and ApplyCommand receives that null
		// as is.
		FieldNode outputField = null;
		if(ctx.outputField != null){
			outputField = (FieldNode) ctx.outputField.accept(this);
		}
		return new ApplyCommand(source, model, outputField);
	}
}
