/*
 * Builds a FitCommand over the preceding command from the algorithm name, the command options, an
 * optional model name, and an optional target field. It also takes an optional output field and
 * the feature field list. Field subtrees are visited with this same visitor.
 */
package com.splunk.commons.ast.antlr;

import com.splunk.commons.CompatibilityLevel;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandOption;
import com.splunk.commons.ast.nodes.commands.FitCommand;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.StringNode;
import com.splunk.spl.parser.SplunkCommandParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class CommandFitVisitor extends SplParserVisitor{

	private final CommandNode source;

	public CommandFitVisitor(CommandNode source, CompatibilityLevel compatibilityLevel) {
		super(compatibilityLevel);
		this.source = source;
	}

	@Override
	@NotNull
	public FitCommand visitFitParse(SplunkCommandParser.FitParseContext ctx) {
		StringNode algorithm = parseString(ctx.algorithm.getText());
		// This overload takes no binding function and yields a collection of CommandOption, which
		// is later copied into a new ArrayList for FitCommand.
		Collection<CommandOption> options = bindCommandOptions("fit", ctx.commandOption());

		StringNode modelName = null;
		if(ctx.modelName != null) {
			modelName = parseString(ctx.modelName.getText());
		}

		FieldNode targetField = null;
		// fitTrainingField itself is read without a null check, but its target field is optional
		// and leaves targetField null.
		if(ctx.fitTrainingField().field() != null){
			targetField = (FieldNode) ctx.fitTrainingField().field().accept(this);
		}

		FieldNode outputField = null;
		if(ctx.outputField != null){
			outputField = (FieldNode) ctx.outputField.accept(this);
		}

		List<FieldNode> featureFields = new ArrayList<>();
		// Feature fields keep their source order and are cast to FieldNode one by one.
		for(SplunkCommandParser.FieldContext aFieldCtx: ctx.fitTrainingField().fitFeatureFields().field()){
			featureFields.add((FieldNode) aFieldCtx.accept(this));
		}

		return new FitCommand(source, algorithm, targetField, featureFields, new ArrayList<>(options), modelName, outputField);
	}
}
