/*
 * Converts the parse tree of a search expression into search predicate nodes. Each grammar
 * alternative has a visit method that visits its children with this same visitor and wraps the
 * results. AND, OR and NOT combine predicates, comparisons pair a field with a value, and IN
 * attaches a value list to a field. Bare terms or quoted strings become term or phrase nodes.
 * visitSearchParse wraps the top predicate in a SearchCommand and attaches the source command when
 * one was given.
 */
package com.splunk.commons.ast.antlr;

import com.splunk.commons.CompatibilityLevel;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.IPredicate;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.Search;
import com.splunk.commons.ast.nodes.commands.SearchCommand;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.Operator;
import com.splunk.commons.ast.nodes.expressions.ParameterNode;
import com.splunk.commons.ast.nodes.expressions.RelativeTimeModifierNode;
import com.splunk.commons.ast.nodes.expressions.StringNode;
import com.splunk.commons.ast.nodes.expressions.TypeNode;
import com.splunk.commons.ast.nodes.search.SearchComparisonNode;
import com.splunk.commons.ast.nodes.search.SearchInNode;
import com.splunk.commons.ast.nodes.search.SearchModifier;
import com.splunk.commons.ast.nodes.search.SearchNotNode;
import com.splunk.commons.ast.nodes.search.SearchPhraseNode;
import com.splunk.commons.ast.nodes.search.SearchQuotableNode;
import com.splunk.commons.ast.nodes.search.SearchSubSearchPredicateNode;
import com.splunk.commons.ast.nodes.search.SearchTermNode;
import com.splunk.spl.parser.SplunkCommandParser;

import java.util.List;
import java.util.stream.Collectors;

import org.antlr.v4.runtime.RuleContext;
import org.antlr.v4.runtime.misc.ParseCancellationException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This transforms parser trees into the appropriate type of Node class.
 */
public class CommandSearchVisitor extends SplParserVisitor {
    private final CommandNode source;

    public CommandSearchVisitor(CommandNode source, CompatibilityLevel compatibilityLevel) {
        super(compatibilityLevel);
        this.source = source;
    }

    @Override
    @NotNull
    public SearchCommand visitSearchParse(SplunkCommandParser.SearchParseContext ctx) {
        IPredicate predicate = (IPredicate) ctx.searchExpression().accept(this);
        // A null source selects the single-argument SearchCommand constructor.
        return source == null ? new SearchCommand(predicate) : new SearchCommand(source, predicate);
    }

    @Override
    public Node visitSearchExpressionParseOnly(SplunkCommandParser.SearchExpressionParseOnlyContext ctx) {
        // Returns the bare predicate without wrapping it in a SearchCommand.
        return ctx.searchExpression().accept(this);
    }

    /*
     * CASE(...) or TERM(...) turns its argument into a phrase carrying the matching search modifier.
     */
    @Override
    @NotNull
    public Node visitSearchCaseTermExpression(SplunkCommandParser.SearchCaseTermExpressionContext ctx) {
        SearchModifier searchModifier = null;
        // If neither keyword is present, the modifier stays null rather than SearchModifier.NONE.
        if (ctx.CASE() != null) {
            searchModifier = SearchModifier.CASE;
        } else if (ctx.TERM() != null) {
            searchModifier = SearchModifier.TERM;
        }

        // A quoted argument becomes a quoted phrase holding the value from parseString. Otherwise
        // the term texts are joined with single spaces, so terms foo and bar give the unquoted
        // phrase foo bar.
        if (ctx.S_STRING() != null) {
            String val = parseString(ctx.S_STRING()).getValue();
            return new SearchPhraseNode(val, false, true, searchModifier);
        } else {
            List<SplunkCommandParser.SearchTermContext> values = ctx.searchTerm();
            return new SearchPhraseNode(
                    values.stream().map(RuleContext::getText).collect(Collectors.joining(" ")),
                    false,
                    false,
                    searchModifier);
        }
    }

    @Override
    @NotNull
    public Node visitSearchInExpression(SplunkCommandParser.SearchInExpressionContext ctx) {
        // Each listed value is visited and cast to TypeNode, and the field is cast to FieldNode; a
        // node of another type fails the cast.
        return new SearchInNode(
                (FieldNode) ctx.searchField().accept(this),
                ctx.values.stream().map(vc -> (TypeNode) vc.accept(this)).collect(Collectors.toList())
        );
    }

    @Override
    @NotNull
    public Node visitSearchSubsearchExpression(SplunkCommandParser.SearchSubsearchExpressionContext ctx) {
        // The subsearch is visited with this visitor and must yield a CommandNode.
        return new SearchSubSearchPredicateNode(
                (CommandNode) ctx.subsearch().accept(this)
        );
    }

    @Override
    @NotNull
    public Node visitSearchNotExpression(SplunkCommandParser.SearchNotExpressionContext ctx) {
        Node predicate = ctx.searchExpression().accept(this);
        return new SearchNotNode((IPredicate) predicate);
    }

    @Override
    @NotNull
    public Node visitSearchComparisonExpression(SplunkCommandParser.SearchComparisonExpressionContext ctx) {
        // Both sides are visited before the type of the right side selects the node shape. The
        // left side is cast to FieldNode in either branch.
        Operator op = Operator.load(ctx.op.getText());
        Node left = ctx.left.accept(this);
        Node right = ctx.right.accept(this);

        // A quotable right side becomes a StringNode, keeping its negation, quoting and modifier.
        // Relative time and parameter values pass through as typed values, and any other right
        // side is rejected.
        if (right instanceof SearchQuotableNode) {
            SearchQuotableNode searchQuotableNode = (SearchQuotableNode) right;
            return new SearchComparisonNode(
                    op,
                    (FieldNode) left,
                    new StringNode(searchQuotableNode.getValue()),
                    searchQuotableNode.isNegated(),
                    false,
                    searchQuotableNode.is_quoted(),
                    false,
                    searchQuotableNode.getModifier());
        } else if (right instanceof RelativeTimeModifierNode || right instanceof ParameterNode) {
            return new SearchComparisonNode(
                    op,
                    (FieldNode) left,
                    (TypeNode) right);
        } else {
            throw new ParseCancellationException("Comparisons must be between field and strings");
        }
    }

    @Override
    public Node visitSearchParensExpression(SplunkCommandParser.SearchParensExpressionContext ctx) {
        // Parentheses only group, so no node is created for them.
        return ctx.searchExpression().accept(this);
    }

    @Override
    @Nullable
    public Node visitSearchTerm(SplunkCommandParser.SearchTermContext ctx) {
        if (ctx.S_STRING() != null) {
            // A quoted string becomes a phrase
            String val = parseString(ctx.S_STRING()).getValue();
            return new SearchPhraseNode(val, false, true, SearchModifier.NONE);
        } else if(ctx.RELATIVE_TIME() != null) {
            // The relative-time token text is handed to parseRelativeTime from the base visitor.
            return parseRelativeTime(ctx.RELATIVE_TIME().getText());
        } else if (ctx.PARAMETER() != null) {
            // The first character of the token text is dropped, and the rest becomes the parameter
            // name.
            return new ParameterNode(ctx.getText().substring(1));
        } else {
            // Create a search term without a modifier
            return new SearchTermNode(ctx.getText(), false, false, SearchModifier.NONE);
        }
    }

    @Override
    @NotNull
    public Node visitSearchAndExpression(SplunkCommandParser.SearchAndExpressionContext ctx) {
        // Both sides are visited, left before right, and must be predicates for the casts to
        // succeed.
        return Search.and(
                (IPredicate) ctx.left.accept(this),
                (IPredicate) ctx.right.accept(this)
        );
    }

    @Override
    @NotNull
    public Node visitSearchOrExpression(SplunkCommandParser.SearchOrExpressionContext ctx) {
        // Same shape as the AND case, combined through Search.or instead.
        return Search.or(
                (IPredicate) ctx.left.accept(this),
                (IPredicate) ctx.right.accept(this)
        );
    }

    @Override
    @NotNull
    public Node visitSearchField(SplunkCommandParser.SearchFieldContext ctx) {
        // The field name is the text exactly as written, with no handling of wildcards or quotes
        // here.
        return new FieldNode(ctx.getText());
    }

}
