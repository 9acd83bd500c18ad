package com.splunk.spl.parser;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * This interface defines a complete generic visitor for a parse tree produced
 * by {@link SplunkCommandParser}.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 * operations with no return type.
 */
public interface SplunkCommandParserVisitor<T> extends ParseTreeVisitor<T> {
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#statementList}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStatementList(SplunkCommandParser.StatementListContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#statementAssignment}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStatementAssignment(SplunkCommandParser.StatementAssignmentContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#statementCommandExecute}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStatementCommandExecute(SplunkCommandParser.StatementCommandExecuteContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#statementParameterExecute}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStatementParameterExecute(SplunkCommandParser.StatementParameterExecuteContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#query}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitQuery(SplunkCommandParser.QueryContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#terminatingCommandChain}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTerminatingCommandChain(SplunkCommandParser.TerminatingCommandChainContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#commandChain}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCommandChain(SplunkCommandParser.CommandChainContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#generatingCommand}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGeneratingCommand(SplunkCommandParser.GeneratingCommandContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#terminatingCommand}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTerminatingCommand(SplunkCommandParser.TerminatingCommandContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#processingCommand}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitProcessingCommand(SplunkCommandParser.ProcessingCommandContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#applyParse}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitApplyParse(SplunkCommandParser.ApplyParseContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#binParse}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitBinParse(SplunkCommandParser.BinParseContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#branchParse}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitBranchParse(SplunkCommandParser.BranchParseContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#simpleBranchTerm}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSimpleBranchTerm(SplunkCommandParser.SimpleBranchTermContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#branchedSubsearchParse}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitBranchedSubsearchParse(SplunkCommandParser.BranchedSubsearchParseContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#branchedCommandChain}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitBranchedCommandChain(SplunkCommandParser.BranchedCommandChainContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#dedupParse}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDedupParse(SplunkCommandParser.DedupParseContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#dedupFieldList}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDedupFieldList(SplunkCommandParser.DedupFieldListContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#evalParse}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitEvalParse(SplunkCommandParser.EvalParseContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#assignment}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAssignment(SplunkCommandParser.AssignmentContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#eventstatsParse}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitEventstatsParse(SplunkCommandParser.EventstatsParseContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#eventstatsBy}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitEventstatsBy(SplunkCommandParser.EventstatsByContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#genericCommand}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGenericCommand(SplunkCommandParser.GenericCommandContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#genericCommandArgument}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGenericCommandArgument(SplunkCommandParser.GenericCommandArgumentContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#fitParse}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFitParse(SplunkCommandParser.FitParseContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#fitTrainingField}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFitTrainingField(SplunkCommandParser.FitTrainingFieldContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#fitFeatureFields}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFitFeatureFields(SplunkCommandParser.FitFeatureFieldsContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#fromParse}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFromParse(SplunkCommandParser.FromParseContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#composedFromParse}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitComposedFromParse(SplunkCommandParser.ComposedFromParseContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#preSelectClauses}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPreSelectClauses(SplunkCommandParser.PreSelectClausesContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#postSelectClauses}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitPostSelectClauses(SplunkCommandParser.PostSelectClausesContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#fromClause}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFromClause(SplunkCommandParser.FromClauseContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#joinClause}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitJoinClause(SplunkCommandParser.JoinClauseContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#joinCondition}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitJoinCondition(SplunkCommandParser.JoinConditionContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#selectClause}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSelectClause(SplunkCommandParser.SelectClauseContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#selectionExpression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSelectionExpression(SplunkCommandParser.SelectionExpressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#selectionStar}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSelectionStar(SplunkCommandParser.SelectionStarContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#selectionCountStar}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSelectionCountStar(SplunkCommandParser.SelectionCountStarContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#whereClause}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitWhereClause(SplunkCommandParser.WhereClauseContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#groupByClause}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitGroupByClause(SplunkCommandParser.GroupByClauseContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#havingClause}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitHavingClause(SplunkCommandParser.HavingClauseContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#orderByClause}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitOrderByClause(SplunkCommandParser.OrderByClauseContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#limitClause}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLimitClause(SplunkCommandParser.LimitClauseContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#offsetClause}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitOffsetClause(SplunkCommandParser.OffsetClauseContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#ordering}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitOrdering(SplunkCommandParser.OrderingContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#orderingType}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitOrderingType(SplunkCommandParser.OrderingTypeContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#headParse}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitHeadParse(SplunkCommandParser.HeadParseContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#headWhileClause}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitHeadWhileClause(SplunkCommandParser.HeadWhileClauseContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#histpercParse}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitHistpercParse(SplunkCommandParser.HistpercParseContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#histpercOptions}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitHistpercOptions(SplunkCommandParser.HistpercOptionsContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#histpercBy}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitHistpercBy(SplunkCommandParser.HistpercByContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#joinParse}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitJoinParse(SplunkCommandParser.JoinParseContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#joinWherePredicate}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitJoinWherePredicate(SplunkCommandParser.JoinWherePredicateContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#intoParse}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitIntoParse(SplunkCommandParser.IntoParseContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#lookupParse}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLookupParse(SplunkCommandParser.LookupParseContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#lookupTableName}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLookupTableName(SplunkCommandParser.LookupTableNameContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#lookupArgs}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLookupArgs(SplunkCommandParser.LookupArgsContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#lookupFields}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLookupFields(SplunkCommandParser.LookupFieldsContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#lookupField2Event}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitLookupField2Event(SplunkCommandParser.LookupField2EventContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#renameParse}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRenameParse(SplunkCommandParser.RenameParseContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#renameArgs}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRenameArgs(SplunkCommandParser.RenameArgsContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#renameArg}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRenameArg(SplunkCommandParser.RenameArgContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#reverseParse}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitReverseParse(SplunkCommandParser.ReverseParseContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#rexParse}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitRexParse(SplunkCommandParser.RexParseContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#searchParse}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSearchParse(SplunkCommandParser.SearchParseContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#searchExpressionParseOnly}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSearchExpressionParseOnly(SplunkCommandParser.SearchExpressionParseOnlyContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#searchCaseTermExpression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSearchCaseTermExpression(SplunkCommandParser.SearchCaseTermExpressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#searchInExpression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSearchInExpression(SplunkCommandParser.SearchInExpressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#searchTermExpression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSearchTermExpression(SplunkCommandParser.SearchTermExpressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#searchSubsearchExpression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSearchSubsearchExpression(SplunkCommandParser.SearchSubsearchExpressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#searchNotExpression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSearchNotExpression(SplunkCommandParser.SearchNotExpressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#searchAndExpression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSearchAndExpression(SplunkCommandParser.SearchAndExpressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#searchOrExpression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSearchOrExpression(SplunkCommandParser.SearchOrExpressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#searchComparisonExpression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSearchComparisonExpression(SplunkCommandParser.SearchComparisonExpressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#searchParensExpression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSearchParensExpression(SplunkCommandParser.SearchParensExpressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#searchField}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSearchField(SplunkCommandParser.SearchFieldContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#searchTerm}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSearchTerm(SplunkCommandParser.SearchTermContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#searchFunction}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSearchFunction(SplunkCommandParser.SearchFunctionContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#sortParse}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSortParse(SplunkCommandParser.SortParseContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#sortExpression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSortExpression(SplunkCommandParser.SortExpressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#sortParam}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSortParam(SplunkCommandParser.SortParamContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#sortFieldNoType}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSortFieldNoType(SplunkCommandParser.SortFieldNoTypeContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#sortFieldWithType}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSortFieldWithType(SplunkCommandParser.SortFieldWithTypeContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#statsParse}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStatsParse(SplunkCommandParser.StatsParseContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#statsBy}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStatsBy(SplunkCommandParser.StatsByContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#statsByField}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStatsByField(SplunkCommandParser.StatsByFieldContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#streamstatsParse}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStreamstatsParse(SplunkCommandParser.StreamstatsParseContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#resetBefore}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitResetBefore(SplunkCommandParser.ResetBeforeContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#resetAfter}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitResetAfter(SplunkCommandParser.ResetAfterContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#timechartParse}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTimechartParse(SplunkCommandParser.TimechartParseContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#timechartSplitBy}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTimechartSplitBy(SplunkCommandParser.TimechartSplitByContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#tableColumnSplitBy}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTableColumnSplitBy(SplunkCommandParser.TableColumnSplitByContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#timewrapParse}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTimewrapParse(SplunkCommandParser.TimewrapParseContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#thruParse}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitThruParse(SplunkCommandParser.ThruParseContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#unionParse}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitUnionParse(SplunkCommandParser.UnionParseContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#commandOption}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCommandOption(SplunkCommandParser.CommandOptionContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#commandOptionValue}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitCommandOptionValue(SplunkCommandParser.CommandOptionValueContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#windowFunc}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitWindowFunc(SplunkCommandParser.WindowFuncContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#timeSpanField}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTimeSpanField(SplunkCommandParser.TimeSpanFieldContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#asClause}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAsClause(SplunkCommandParser.AsClauseContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#dataset}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDataset(SplunkCommandParser.DatasetContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#subquery}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSubquery(SplunkCommandParser.SubqueryContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#subsearch}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSubsearch(SplunkCommandParser.SubsearchContext ctx);
	/**
	 * Visit a parse tree produced by the {@code namedDatasetOnly}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNamedDatasetOnly(SplunkCommandParser.NamedDatasetOnlyContext ctx);
	/**
	 * Visit a parse tree produced by the {@code namedDataset}
	 * labeled alternative.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNamedDataset(SplunkCommandParser.NamedDatasetContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#moduleQualifiedName}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitModuleQualifiedName(SplunkCommandParser.ModuleQualifiedNameContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#expressionOnly}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpressionOnly(SplunkCommandParser.ExpressionOnlyContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#expressionNavigation}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpressionNavigation(SplunkCommandParser.ExpressionNavigationContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#expressionBooleanLiteral}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpressionBooleanLiteral(SplunkCommandParser.ExpressionBooleanLiteralContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#expressionParameter}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpressionParameter(SplunkCommandParser.ExpressionParameterContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#expressionUnary}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpressionUnary(SplunkCommandParser.ExpressionUnaryContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#expressionTimeAmount}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpressionTimeAmount(SplunkCommandParser.ExpressionTimeAmountContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#expressionRegex}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpressionRegex(SplunkCommandParser.ExpressionRegexContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#expressionIsNull}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpressionIsNull(SplunkCommandParser.ExpressionIsNullContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#expressionFieldTemplate}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpressionFieldTemplate(SplunkCommandParser.ExpressionFieldTemplateContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#expressionStringTemplate}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpressionStringTemplate(SplunkCommandParser.ExpressionStringTemplateContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#expressionAnd}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpressionAnd(SplunkCommandParser.ExpressionAndContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#expressionField}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpressionField(SplunkCommandParser.ExpressionFieldContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#expressionNull}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpressionNull(SplunkCommandParser.ExpressionNullContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#expressionRelativeTime}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpressionRelativeTime(SplunkCommandParser.ExpressionRelativeTimeContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#expressionAdd}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpressionAdd(SplunkCommandParser.ExpressionAddContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#expressionMultiply}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpressionMultiply(SplunkCommandParser.ExpressionMultiplyContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#expressionNotOperator}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpressionNotOperator(SplunkCommandParser.ExpressionNotOperatorContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#expressionCompare}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpressionCompare(SplunkCommandParser.ExpressionCompareContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#expressionSearchLiteral}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpressionSearchLiteral(SplunkCommandParser.ExpressionSearchLiteralContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#expressionFunctionCall}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpressionFunctionCall(SplunkCommandParser.ExpressionFunctionCallContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#expressionExistsOperator}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpressionExistsOperator(SplunkCommandParser.ExpressionExistsOperatorContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#expressionXor}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpressionXor(SplunkCommandParser.ExpressionXorContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#expressionLike}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpressionLike(SplunkCommandParser.ExpressionLikeContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#expressionMap}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpressionMap(SplunkCommandParser.ExpressionMapContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#expressionBetween}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpressionBetween(SplunkCommandParser.ExpressionBetweenContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#expressionNumber}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpressionNumber(SplunkCommandParser.ExpressionNumberContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#expressionNested}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpressionNested(SplunkCommandParser.ExpressionNestedContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#expressionArray}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpressionArray(SplunkCommandParser.ExpressionArrayContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#expressionString}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpressionString(SplunkCommandParser.ExpressionStringContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#expressionOr}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpressionOr(SplunkCommandParser.ExpressionOrContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#expressionIn}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExpressionIn(SplunkCommandParser.ExpressionInContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#aliasedExpression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAliasedExpression(SplunkCommandParser.AliasedExpressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#functionName}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFunctionName(SplunkCommandParser.FunctionNameContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#functionCall}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFunctionCall(SplunkCommandParser.FunctionCallContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#functionArguments}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFunctionArguments(SplunkCommandParser.FunctionArgumentsContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#string}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitString(SplunkCommandParser.StringContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#field}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitField(SplunkCommandParser.FieldContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#simpleField}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitSimpleField(SplunkCommandParser.SimpleFieldContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#navigation}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNavigation(SplunkCommandParser.NavigationContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#navigationField}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNavigationField(SplunkCommandParser.NavigationFieldContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#navigationPath}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNavigationPath(SplunkCommandParser.NavigationPathContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#array}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitArray(SplunkCommandParser.ArrayContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#map}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitMap(SplunkCommandParser.MapContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#mapKeyValue}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitMapKeyValue(SplunkCommandParser.MapKeyValueContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#mapKey}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitMapKey(SplunkCommandParser.MapKeyContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#identifier}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitIdentifier(SplunkCommandParser.IdentifierContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#fieldTemplate}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFieldTemplate(SplunkCommandParser.FieldTemplateContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#fieldTemplatePart}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFieldTemplatePart(SplunkCommandParser.FieldTemplatePartContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#stringTemplate}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStringTemplate(SplunkCommandParser.StringTemplateContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#stringTemplatePart}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStringTemplatePart(SplunkCommandParser.StringTemplatePartContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#number}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNumber(SplunkCommandParser.NumberContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#comparator}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitComparator(SplunkCommandParser.ComparatorContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#bool}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitBool(SplunkCommandParser.BoolContext ctx);
	/**
	 * Visit a parse tree produced by {@link SplunkCommandParser#as}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitAs(SplunkCommandParser.AsContext ctx);
}
