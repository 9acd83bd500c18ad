/*
 * Parses SPL text into AST nodes: full queries, statement lists, single commands, expressions,
 * predicates and dataset references. Each public entry checks that the input is non-empty and
 * gives parseCore a function that picks a grammar rule and the visitor that converts it. parseCore
 * builds a fresh lexer and parser for each call and installs error listeners. It captures any
 * ParseCancellationException into a ParseResult instead of throwing it. Lexer and parser syntax
 * errors and the rejections raised by the visitors all arrive as that exception, so they surface
 * the same way. The Node-returning parse methods turn an error result into SplParseException.
 */
package com.splunk.commons.ast.antlr;

import com.google.common.base.Preconditions;
import com.splunk.commons.CompatibilityLevel;
import com.splunk.commons.MorePreconditions;
import com.splunk.commons.ast.NodeParser;
import com.splunk.commons.ast.SplParseException;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.SearchCommand;
import com.splunk.commons.ast.nodes.expressions.TypeNode;
import com.splunk.spl.parser.SplunkCommandLexer;
import com.splunk.spl.parser.SplunkCommandParser;

import java.util.function.BiFunction;

import org.antlr.v4.runtime.ANTLRErrorListener;
import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.DiagnosticErrorListener;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.atn.ATNSimulator;
import org.antlr.v4.runtime.atn.ParserATNSimulator;
import org.antlr.v4.runtime.atn.PredictionMode;
import org.antlr.v4.runtime.misc.ParseCancellationException;
import org.jetbrains.annotations.NotNull;

public class SplV2Parser extends NodeParser<String> {
    /**
     * Fixed at construction. When true, parseCore also switches on exact ambiguity detection and
     * diagnostic reporting.
     */
    private final boolean debugMode;

    public SplV2Parser() {
        this(false);
    }

    public SplV2Parser(boolean debugMode) {
        this.debugMode = debugMode;
    }

    /**
     * Ends the parse at the first lexer or parser error by throwing, instead of letting ANTLR
     * recover and continue. ANTLR's line number starts at 1 and its column at 0, so an error on
     * the first line at the eighth character reads "SPL syntax error at line: 1, position: 7 - "
     * followed by ANTLR's text.
     */
    private static final class ThrowingErrorListener extends BaseErrorListener {
        public static final ThrowingErrorListener INSTANCE = new ThrowingErrorListener();

        @Override
        public void syntaxError(@NotNull Recognizer<?,?> recognizer, Object offendingSymbol, int line, int charPositionInLine, @NotNull String msg, RecognitionException e) {
            Preconditions.checkNotNull(recognizer);
            MorePreconditions.checkNotEmpty(msg);
            // ANTLR's recognition exception, which can be null for some errors, is kept as the
            // cause.
            throw new ParseCancellationException("SPL syntax error at line: " + line + ", position: " + charPositionInLine + " - " + msg, e);
        }
    }

    @NotNull
    public ParseResult parseApplyCommand(@NotNull String command) {
        MorePreconditions.checkNotEmpty(command);

        return parseCore(command, (l, p) -> {
            final SplunkCommandParser.ApplyParseContext tree = p.applyParse();
            // The apply command is parsed on its own, so a new SearchCommand is given as the
            // preceding stage; the level is always LATEST.
            return tree.accept(new CommandApplyVisitor(new SearchCommand(), CompatibilityLevel.LATEST));
        });
    }

    /** @param fitCommand e.g.: {@code fit "LinearRegression" a from b} */
    @NotNull
    public ParseResult parseFitCommand(@NotNull String fitCommand) {
        MorePreconditions.checkNotEmpty(fitCommand);

        return parseCore(fitCommand, (l, p) -> {
            final SplunkCommandParser.FitParseContext tree = p.fitParse();
            // Same arrangement as parseApplyCommand, using the fit rule and visitor.
            return tree.accept(new CommandFitVisitor(new SearchCommand(), CompatibilityLevel.LATEST));
        });
    }

    /**
     * @param source SPL query to parse
     * @return parsed query as an AST
     */
    @Override
    public Node parse(String source) {
        return parse(source, CompatibilityLevel.LATEST);
    }

    /**
     * @param source SPL query statements to parse
     * @return parsed statements (assignments and executions) as an AST
     */
    public Node parseStatements(@NotNull String source) {
        return parseStatements(source, CompatibilityLevel.LATEST);
    }

    /**
     * @param source SPL query to parse
     * @param compatibilityLevel the {@link CompatibilityLevel} to use for this parsing operation
     * @return parsed query as an AST
     * @throws SplParseException if parsing fails
     */
    public Node parse(@NotNull String source, CompatibilityLevel compatibilityLevel) {
        MorePreconditions.checkNotEmpty(source);
        final ParseResult result = parseQuery(source, compatibilityLevel);
        // The result is checked right away, so callers get either the node or a SplParseException
        // whose cause is the captured error.
        result.throwIfError();
        return result.getNode();
    }

    /**
     * @param source SPL query statements to parse
     * @param compatibilityLevel the {@link CompatibilityLevel} to use for this parsing operation
     * @return parsed statements (assignments and executions) as an AST
     * @throws SplParseException if parsing fails
     */
    public Node parseStatements(@NotNull String source, CompatibilityLevel compatibilityLevel) {
        MorePreconditions.checkNotEmpty(source);
        final ParseResult result = parseStatementList(source, compatibilityLevel);
        result.throwIfError();
        return result.getNode();
    }

    @NotNull
    public ParseResult parseQuery(@NotNull String command, CompatibilityLevel compatibilityLevel) {
        MorePreconditions.checkNotEmpty(command);

        return parseCore(command, (l, p) -> {
            final SplunkCommandParser.QueryContext query = p.query();
            // A new query visitor per parse keeps chain state from carrying over between calls. A
            // query with no command node fails inside buildQuery and is captured as an error
            // result.
            return new SplQueryParserVisitor(compatibilityLevel).buildQuery(query);
        });
    }

    @NotNull
    public ParseResult parseStatementList(@NotNull String command, CompatibilityLevel compatibilityLevel) {
        MorePreconditions.checkNotEmpty(command);

        return parseCore(command, (l, p) -> {
            final SplunkCommandParser.StatementListContext tree = p.statementList();
            return new SplQueryParserVisitor(compatibilityLevel).buildStatementList(tree);
        });
    }

    /** @param expression e.g.: {@code ifnull(a, "default") * 3 / 6} */
    @NotNull
    public ParseResult parseExpression(@NotNull String expression) {
        MorePreconditions.checkNotEmpty(expression);
        // This overload always uses LATEST.
        return parseExpression(expression, CompatibilityLevel.LATEST);
    }

    /** @param expression e.g.: {@code ifnull(a, "default") * 3 / 6} */
    @NotNull
    public ParseResult parseExpression(@NotNull String expression, CompatibilityLevel compatibilityLevel) {
        MorePreconditions.checkNotEmpty(expression);

        return parseCore(expression, (l, p) -> {
            final SplunkCommandParser.ExpressionOnlyContext ctx = p.expressionOnly();
            return new SplParserVisitor(compatibilityLevel).visitExpressionOnly(ctx);
        });
    }

    /** @param wherePredicate e.g.: {@code a = 6 AND b > 1} */
    @NotNull
    public ParseResult parseWherePredicate(@NotNull String wherePredicate) {
        MorePreconditions.checkNotEmpty(wherePredicate);

        return parseCore(wherePredicate, (l, p) -> {
            final SplunkCommandParser.ExpressionOnlyContext ctx = p.expressionOnly();
            final Node node = new SplParserVisitor(CompatibilityLevel.LATEST).visitExpressionOnly(ctx);

            // Only a TypeNode reporting a boolean type is accepted. Any other node raises the
            // exception below, which parseCore turns into an error result that quotes the
            // predicate.
            if (node instanceof TypeNode && TypeNode.class.cast(node).isBooleanType()) {
                return node;
            }

            throw new ParseCancellationException("Where predicates need to be of boolean type: " + wherePredicate);
        });
    }

    /** @param searchPredicate e.g.: {@code a=6 OR b IN (*foo, *bar, *) OR "this is"}*/
    @NotNull
    public ParseResult parseSearchPredicate(@NotNull String searchPredicate) {
        MorePreconditions.checkNotEmpty(searchPredicate);

        return parseCore(searchPredicate, (l, p) -> {
            // lexer mode for search expressions
            l.mode(3);
            // A bare predicate has no preceding command, so the search visitor is given null.
            return new CommandSearchVisitor(null, CompatibilityLevel.LATEST).visitSearchExpressionParseOnly(p.searchExpressionParseOnly());
        });
    }

    @NotNull
    public ParseResult parseDatasetReference(@NotNull String datasetReference) {
        MorePreconditions.checkNotEmpty(datasetReference);
        // Parsed with the namedDatasetOnly rule and converted at level LATEST.
        return parseCore(datasetReference, (l, p) -> new SplParserVisitor(CompatibilityLevel.LATEST).visitNamedDatasetOnly(p.namedDatasetOnly()));
    }

    @NotNull
    private ParseResult parseCore(@NotNull String expression, @NotNull BiFunction<SplunkCommandLexer, SplunkCommandParser, Node> nodeFactory) {
        // A new lexer and parser for every call, so no parser state survives between parses.
        final SplunkCommandLexer lexer = new SplunkCommandLexer(CharStreams.fromString(expression));
        final SplunkCommandParser parser = new SplunkCommandParser(new CommonTokenStream(lexer));

        // Drops ANTLR's default console listener so errors are not printed to standard error and
        // reach only the listeners added below.
        lexer.removeErrorListeners();
        parser.removeErrorListeners();

        if (debugMode) {
            // report exact ambiguities while debugging
            final ATNSimulator interpreter = parser.getInterpreter();
            // The cast relies on generated parsers using ParserATNSimulator. Exact ambiguity
            // detection does more prediction work than the default mode.
            ParserATNSimulator.class.cast(interpreter).setPredictionMode(PredictionMode.LL_EXACT_AMBIG_DETECTION);

            final ANTLRErrorListener errorListener = new DiagnosticErrorListener();

            lexer.addErrorListener(errorListener);
            parser.addErrorListener(errorListener);
        }

        // ANTLR calls listeners in the order they were added, so in debug mode the diagnostic
        // listener sees each error before this one cancels the parse.
        lexer.addErrorListener(ThrowingErrorListener.INSTANCE);
        parser.addErrorListener(ThrowingErrorListener.INSTANCE);

        ParseResult result;
        try {
            // Only ParseCancellationException is caught; precondition failures and other runtime
            // exceptions from the visitors propagate to the caller.
            final Node node = nodeFactory.apply(lexer, parser);
            result = new ParseResult(node, null);
        } catch (ParseCancellationException e) {
            result = new ParseResult(null, e);
        }
        return result;
    }

    public boolean isDebugMode() {
        return debugMode;
    }

    /**
     * Outcome of one parseCore call. error is set only when a ParseCancellationException was
     * caught; otherwise node holds whatever the factory returned.
     */
    public static final class ParseResult {

        private final Node node;
        private final Throwable error;

        private ParseResult(Node node, Throwable error) {
            this.node = node;
            this.error = error;
        }

        public Node getNode() {
            return node;
        }

        public boolean isError() {
            return error != null;
        }

        public String getError() {
            // Reads the stored error's message, so it presumes isError() is true.
            return error.getMessage();
        }

        public void throwIfError() {
            if (isError()) {
                // Reuses the captured message and keeps the original exception as the cause.
                throw new SplParseException(error.getMessage(), error);
            }
        }
    }
}
