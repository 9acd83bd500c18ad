/*
 * Builds a BranchCommand by visiting each branch term in order and collecting each result as a
 * Branch over the preceding command in source. Simple terms are handled here by visiting their
 * branched subsearch with this same visitor.
 */
package com.splunk.commons.ast.antlr;

import com.splunk.commons.CompatibilityLevel;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.Branch;
import com.splunk.commons.ast.nodes.commands.BranchCommand;
import com.splunk.spl.parser.SplunkCommandParser;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CommandBranchVisitor extends SplParserVisitor {

	private final CommandNode source;

	public CommandBranchVisitor(CommandNode source, CompatibilityLevel compatibilityLevel) {
		super(compatibilityLevel);
		this.source = source;
	}

	@Override
	@NotNull
	public Node visitBranchParse(SplunkCommandParser.BranchParseContext ctx) {
		List<Branch> branchNodes = new ArrayList<>();
		for(SplunkCommandParser.BranchTermContext btContext : ctx.branchTerm()){
			// Each term's visit result is cast to Branch, so every term kind the grammar allows
			// needs a visit method that returns one.
			branchNodes.add((Branch) btContext.accept(this));
		}
		return new BranchCommand(source, branchNodes);
	}

	@Override
	@Nullable
	public Node visitSimpleBranchTerm(SplunkCommandParser.SimpleBranchTermContext ctx) {
		// The branched subsearch is visited with this visitor and its result cast to CommandNode;
		// the Branch gets null as its first argument for a simple term.
		CommandNode branchedNode = (CommandNode) ctx.branchedSubsearchParse().accept(this);
		return new Branch(null, branchedNode);
	}
}
