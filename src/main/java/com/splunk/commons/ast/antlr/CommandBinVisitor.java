/*
 * Builds a BinCommand on top of the preceding command. It combines the original field and any bin
 * options into a BinNode and attaches an optional new field name beside it.
 */
package com.splunk.commons.ast.antlr;

import com.splunk.commons.CompatibilityLevel;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.commands.BinCommand;
import com.splunk.commons.ast.nodes.expressions.BinNode;
import com.splunk.commons.ast.nodes.expressions.BinOptionsNode;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.spl.parser.SplunkCommandParser;

import org.jetbrains.annotations.NotNull;

public class CommandBinVisitor extends SplParserVisitor {

	private final CommandNode source;

	public CommandBinVisitor(CommandNode source, CompatibilityLevel compatibilityLevel) {
		super(compatibilityLevel);
		this.source = source;
	}

	@Override
	@NotNull
	public BinCommand visitBinParse(SplunkCommandParser.BinParseContext ctx) {
		BinOptionsNode binOptions = null;
		if(ctx.commandOption() != null) {
			// Options are bound through parseBinOptions under the command name bin. When no option
			// context was matched, binOptions stays null and the BinNode carries that null.
			binOptions = bindCommandOptions("bin", ctx.commandOption(), SplParserVisitor::parseBinOptions);
		}
		// originalField is read without a null check, so the grammar has to supply it for every
		// bin command reaching here.
		FieldNode field = (FieldNode) ctx.originalField.accept(this);
		BinNode binNode = new BinNode(field, binOptions);
		FieldNode newField = null;
		if(ctx.newField != null){
			newField = (FieldNode) ctx.newField.accept(this);
		}
		return new BinCommand(source, binNode, newField);
	}
}
