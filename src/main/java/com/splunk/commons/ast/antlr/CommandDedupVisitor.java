/*
 * Builds a DedupCommand from the dedup field list, an optional count, and the keepempty and
 * consecutive options, chaining it onto the preceding command in source.
 */
package com.splunk.commons.ast.antlr;

import com.splunk.commons.CompatibilityLevel;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.commands.DedupCommand;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.spl.parser.SplunkCommandParser;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.misc.ParseCancellationException;
import org.jetbrains.annotations.Nullable;

public class CommandDedupVisitor extends SplParserVisitor{

	private final CommandNode source;

	public CommandDedupVisitor(CommandNode source, CompatibilityLevel compatibilityLevel) {
		super(compatibilityLevel);
		this.source = source;
	}

	@Override
	@Nullable
	public DedupCommand visitDedupParse(SplunkCommandParser.DedupParseContext ctx) {
		List<FieldNode> fieldNodeArray = new ArrayList<>();
		for(SplunkCommandParser.FieldContext aFieldCtx: ctx.dedupFieldList().field()){
			fieldNodeArray.add((FieldNode) aFieldCtx.accept(this));
		}

		// Defaults to 1 when no count is given. "dedup 3 host" gives 3 and "dedup 0 host" is
		// rejected, while a count too large for an int makes parseInt throw NumberFormatException.
		int limit = 1;
		if(ctx.INTEGER() != null){
			limit = Integer.parseInt(ctx.INTEGER().getText());
			if(limit < 1) {
				throw new ParseCancellationException("Integer argument N must be greater than 0");
			}
		}
		// The array order fixes the mapping: options[0] is keepempty and options[1] is
		// consecutive, each FALSE when not given.
		Boolean[] options = bindCommandOptions("dedup", ctx.commandOption(),
				b -> new Boolean[] {
						b.bindScalar("keepempty", Boolean.FALSE),
						b.bindScalar("consecutive", Boolean.FALSE)
				}
		);
		return new DedupCommand(source, limit, fieldNodeArray, false, options[0], options[1],
				null, false);
	}
}
