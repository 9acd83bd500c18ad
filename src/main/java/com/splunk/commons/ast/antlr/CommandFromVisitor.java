/*
 * Translates a parsed from command, with its SQL-like clauses, into a FromCommand. visitFromParse
 * first resolves the dataset into the source field, wrapping it in an AliasedDataset when an alias
 * is given, and only then calls buildFromCommand, which reads source. The clauses come either from
 * the nested composed form or from the context itself. buildFromCommand visits joins, where, group
 * by, select, having, order by, limit and offset, and the remaining visit methods shape each
 * clause's nodes and reject expressions of the wrong kind.
 */
package com.splunk.commons.ast.antlr;

import com.splunk.commons.CompatibilityLevel;
import com.splunk.commons.ast.Function;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.Expression;
import com.splunk.commons.ast.nodes.IOrdering;
import com.splunk.commons.ast.nodes.ISelection;
import com.splunk.commons.ast.nodes.IWherePredicate;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.FromCommand;
import com.splunk.commons.ast.nodes.commands.JoinClause;
import com.splunk.commons.ast.nodes.commands.JoinCondition;
import com.splunk.commons.ast.nodes.expressions.AliasNode;
import com.splunk.commons.ast.nodes.expressions.BooleanNode;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.JoinType;
import com.splunk.commons.ast.nodes.expressions.SortNode;
import com.splunk.commons.ast.nodes.expressions.SortOrder;
import com.splunk.commons.ast.nodes.expressions.StarNode;
import com.splunk.commons.ast.nodes.expressions.TypeNode;
import com.splunk.commons.ast.nodes.search.IGroupBy;
import com.splunk.commons.datasets.AbstractDataset;
import com.splunk.commons.datasets.AliasedDataset;
import com.splunk.commons.datasets.TransientDataset;
import com.splunk.spl.parser.SplunkCommandParser;

import java.util.List;
import java.util.stream.Collectors;

import org.antlr.v4.runtime.misc.ParseCancellationException;
import org.jetbrains.annotations.NotNull;

public class CommandFromVisitor extends SplParserVisitor {

	/**
	 * Mutable. The one-argument constructor leaves it null and the two-argument one wraps the
	 * preceding command in a TransientDataset, but visitFromParse overwrites it in both cases.
	 */
	private AbstractDataset source;

	public CommandFromVisitor(CompatibilityLevel compatibilityLevel){
		super(compatibilityLevel);
	}

	public CommandFromVisitor(CommandNode source, CompatibilityLevel compatibilityLevel){
		super(compatibilityLevel);
		this.source = new TransientDataset(source);
	}

	@Override
	public FromCommand visitFromParse(SplunkCommandParser.FromParseContext ctx) {
		SplunkCommandParser.FromClauseContext fromClauseContext = ctx.fromClause();
		// Has to be set before buildFromCommand runs, since FromCommand is built from this field.
		source = (AbstractDataset) fromClauseContext.dataset().accept(this);

		if (fromClauseContext.alias != null) {
			source = new AliasedDataset(source, parseIdentifier(fromClauseContext.alias));
		}
		// When a composed form is present its clauses are used, and this path never reads the
		// outer context's select and clause lists.
		return ctx.composedFromParse() != null ?
				(FromCommand) ctx.composedFromParse().accept(this) :
				buildFromCommand(ctx.selectClause(), ctx.preSelectClauses(), ctx.postSelectClauses());
	}

	@Override
	public FromCommand visitComposedFromParse(SplunkCommandParser.ComposedFromParseContext ctx) {
		return buildFromCommand(ctx.selectClause(), ctx.preSelectClauses(), ctx.postSelectClauses());
	}

	private FromCommand buildFromCommand(SplunkCommandParser.SelectClauseContext selectCtx,
			SplunkCommandParser.PreSelectClausesContext preSelectClauses,
			SplunkCommandParser.PostSelectClausesContext postSelectClauses) {

		// Joins come back as an empty list when there are none, whereas an absent where clause
		// gives null.
		List<JoinClause> joins = preSelectClauses.joinClause().stream().map(jc -> (JoinClause) jc.accept(this)).collect(Collectors.toList());
		IWherePredicate where = preSelectClauses.whereClause() != null ? (IWherePredicate) preSelectClauses.whereClause().accept(this) : null;

		List<IGroupBy> groupBy = null;
		if (preSelectClauses.groupByClause() != null) {

			groupBy = preSelectClauses.groupByClause().expression().stream().map(e -> {
				Node node = e.accept(this);

				// the grammar accepts any expression here, so only IGroupBy nodes are let through
				if (!(node instanceof IGroupBy)) {
					throw new ParseCancellationException(String.format("The expression '%s' is not a supported GROUP BY expression.", e.getText()));
				}
				return (IGroupBy) node;
			}).collect(Collectors.toList());
		}

		List<ISelection> select = null;
		boolean distinct = false;

		if (selectCtx != null) {
			select = selectCtx.selection().stream().map(s -> (ISelection)s.accept(this)).collect(Collectors.toList());
			distinct = selectCtx.DISTINCT() != null;
		}

		IWherePredicate having = postSelectClauses.havingClause() != null ? (IWherePredicate) postSelectClauses.havingClause().accept(this) : null;

		List<IOrdering> orderBy = null;
		if (postSelectClauses.orderByClause() != null) {
			orderBy = postSelectClauses.orderByClause().ordering().stream().map(e -> {
				Node node = e.accept(this);
				if (!(node instanceof IOrdering)) {
					throw new ParseCancellationException(String.format("The expression '%s' is not a supported ORDER BY expression.", e.getText()));
				}
				return (IOrdering) node;
			}).collect(Collectors.toList());
		}

		// Absent clauses give 0. "limit 10 offset 20" gives limit 10 and offset 20, and a value
		// beyond the int range makes parseInt throw NumberFormatException.
		int limit = postSelectClauses.limitClause() == null ? 0 : Integer.parseInt(postSelectClauses.limitClause().INTEGER().getText());
		int offset = postSelectClauses.offsetClause() == null ? 0 : Integer.parseInt(postSelectClauses.offsetClause().INTEGER().getText());

		return new FromCommand(source, joins, where, groupBy, select, having, orderBy, limit, offset, distinct);
	}

	/**
	 * "t.*" yields a StarNode navigating into t, while a bare "*" reuses the shared
	 * StarNode.INSTANCE.
	 */
	@Override
	public Node visitSelectionStar(SplunkCommandParser.SelectionStarContext ctx) {
		if(ctx.identifier() != null){
			return new StarNode(Expression.navigation(parseIdentifier(ctx.identifier())));
		}
		return StarNode.INSTANCE;
	}

	/**
	 * Only count(*) in any letter case passes. Another name such as sum(*) throws
	 * IllegalStateException rather than ParseCancellationException, and an AS clause wraps the
	 * count function in an AliasNode.
	 */
	@Override
	public Node visitSelectionCountStar(SplunkCommandParser.SelectionCountStarContext ctx) {
		if(!ctx.IDENTIFIER().getText().equalsIgnoreCase("count")){
			throw new IllegalStateException(String.format("Invalid SELECT clause expression '%s'.", ctx.getText()));
		}

		if(ctx.asClause() != null){
			return new AliasNode(Function.count(), (FieldNode) ctx.asClause().accept(this));
		}

		return Function.count();
	}

	/**
	 * The joined dataset is resolved through visitDataset directly and always wrapped with its
	 * alias, which is read without a null check. A LEFT keyword selects a left join and anything
	 * else an inner join.
	 */
	@Override
	public Node visitJoinClause(SplunkCommandParser.JoinClauseContext ctx) {
		AbstractDataset dataset = visitDataset(ctx.dataset());
		List<JoinCondition> conditions = ctx.joinCondition().stream().map(jc -> (JoinCondition) jc.accept(this)).collect(Collectors.toList());
		return new JoinClause(new AliasedDataset(dataset, parseIdentifier(ctx.alias)),
				conditions, ctx.LEFT() != null ? JoinType.LEFT : JoinType.INNER);
	}

	/**
	 * Unlike WHERE, a HAVING expression that is not a predicate is rejected instead of wrapped.
	 */
	@Override
	public Node visitHavingClause(SplunkCommandParser.HavingClauseContext ctx) {
		Node havingNode = ctx.expression().accept(this);

		if (!(havingNode instanceof IWherePredicate)) {
			throw new ParseCancellationException(String.format("The expression '%s' is not a valid HAVING predicate expression.", ctx.expression().getText()));
		}
		return havingNode;
	}

	@Override
	public Node visitWhereClause(SplunkCommandParser.WhereClauseContext ctx) {
		TypeNode whereNode = (TypeNode) ctx.expression().accept(this);
		// A non-predicate expression becomes a comparison with true, so "where active" becomes
		// active = true.
		if (!(whereNode instanceof IWherePredicate)) {
			whereNode = Expression.equal(whereNode, BooleanNode.TRUE);
		}
		return whereNode;
	}

	@Override
	@NotNull
	public Node visitOrdering(SplunkCommandParser.OrderingContext ctx) {
		FieldNode orderByNode = (FieldNode) ctx.field().accept(this);
		// The ordering keyword is upper-cased to match a SortOrder constant, so "desc" maps to
		// DESC. No keyword means ASC, and text matching no constant makes valueOf throw
		// IllegalArgumentException.
		SortOrder sortOrder = ctx.orderingType() != null ? SortOrder.valueOf(ctx.orderingType().getText().toUpperCase()) : SortOrder.ASC;
		return new SortNode(orderByNode, sortOrder, SortNode.DEFAULT_FIELD_TYPE);
	}
}
