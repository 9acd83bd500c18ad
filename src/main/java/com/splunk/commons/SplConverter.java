/*
 * Converts SPL v2 text, or a prebuilt delete command, into SPL v1 executions. Each entry point
 * hands a parser function to compileWithParser. That method resolves the earliest and latest times
 * from the context, parses and compiles the tree through a fixed chain of visitors, splits the
 * tree into statement executions, and compiles each execution further for splunkd. The results are
 * wrapped in an SplParseResult, and any RuntimeException along the way is logged and rethrown as
 * an SplParseException carrying an SplParseError.
 */
package com.splunk.commons;

import com.splunk.commons.ast.SplParseError;
import com.splunk.commons.ast.SplParseErrorType;
import com.splunk.commons.ast.SplParseException;
import com.splunk.commons.ast.SplParseResult;
import com.splunk.commons.ast.StatementExecution;
import com.splunk.commons.ast.antlr.SplV2Parser;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.compiler.ActionsFunctionCompiler;
import com.splunk.commons.compiler.DatasetFunctionCompiler;
import com.splunk.commons.compiler.FieldReferenceCompiler;
import com.splunk.commons.compiler.IndexesFunctionCompiler;
import com.splunk.commons.compiler.InliningProgramCompiler;
import com.splunk.commons.compiler.RepeatFunctionCompiler;
import com.splunk.commons.compiler.SearchLiteralCompiler;
import com.splunk.commons.compiler.SplunkdCompiler;
import com.splunk.commons.visitors.ExecutionGraphBuilder;
import com.splunk.commons.visitors.FromCommandOptimizer;
import com.splunk.commons.visitors.FunctionBinder;
import com.splunk.commons.visitors.IndexMetaFieldsProducer;
import com.splunk.commons.visitors.IplocationExpander;
import com.splunk.commons.visitors.JoinToLookupConverter;
import com.splunk.commons.visitors.MetadataBinder;
import com.splunk.commons.visitors.NavigationEliminator;
import com.splunk.commons.visitors.ParameterBindingVisitor;
import com.splunk.commons.visitors.QueryCanonicalizationValidator;
import com.splunk.commons.visitors.QueryCanonicalizer;
import com.splunk.commons.visitors.QueryOptimizer;
import com.splunk.commons.visitors.SearchIndexScoper;
import com.splunk.commons.visitors.SideEffectCommandChecker;
import com.splunk.commons.visitors.SplV2Formatter;
import com.splunk.commons.visitors.TimeSpecifierModifier;

import java.util.List;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SplConverter {

  private static final Logger logger = LoggerFactory.getLogger(SplConverter.class);

  private SplConverter() {}

  @NotNull
  public static SplParseResult toSPLV1(
      @NotNull String splv2, @NotNull MetadataCatalog metadataCatalog) {
    // Uses the LATEST compatibility level and wraps the text and catalog in a new parse context.
    return toSPLV1(new SplParseContext(splv2, metadataCatalog, CompatibilityLevel.LATEST));
  }

  @NotNull
  public static SplParseResult toSPLV1(@NotNull SplParseContext splParseContext) {
    // Uses SplV2Parser.parse, whereas programToSPLV1 uses parseStatements; both then go through
    // the same compile steps.
    return compileWithParser(
        splParseContext,
        (spl, compatibilityLevel) -> new SplV2Parser().parse(spl, compatibilityLevel));
  }

  @NotNull
  public static SplParseResult createDeleteCommand(
      @NotNull String index,
      @NotNull String module,
      @NotNull String predicate,
      @NotNull SplParseContext parseContext) {
    // A wildcard index name throws IllegalStateException here, before the try block in
    // compileWithParser, so it is not wrapped in SplParseException.
    CommandNode deleteCommand = DeleteCommandBuilder.buildCommand(index, module, predicate);
    // The context's SPL text is replaced by the formatted command, so the result and the logs show
    // that command, while the parser function ignores its arguments and returns the node already
    // built.
    return compileWithParser(
        parseContext.withSpl(deleteCommand.accept(new SplV2Formatter())),
        (spl, compatibilityLevel) -> deleteCommand);
  }

  @NotNull
  public static SplParseResult programToSPLV1(@NotNull SplParseContext splParseContext) {
    return compileWithParser(
        splParseContext,
        (spl, compatibilityLevel) -> new SplV2Parser().parseStatements(spl, compatibilityLevel));
  }

  @NotNull
  private static SplParseResult compileWithParser(
      @NotNull SplParseContext splParseContext,
      @NotNull BiFunction<String, CompatibilityLevel, Node> parser) {

    // Every RuntimeException thrown below, including those from time resolution and from each
    // visitor, becomes an SplParseException in the catch.
    try {

      // Times are resolved once, and this same resolver is handed to the TimeSpecifierModifier of
      // every execution.
      TimeSpecifierResolver timeSpecifierResolver = new TimeSpecifierResolver(splParseContext);
      long resolvedEarliest = timeSpecifierResolver.getResolvedEarliest();
      long resolvedLatest = timeSpecifierResolver.getResolvedLatest();

      Node compiledNode = compile(splParseContext, parser);
      // Splits the compiled tree into per-statement executions, each of which keeps its original
      // ordinal and statement text.
      List<StatementExecution> executionGraph = compiledNode.accept(new ExecutionGraphBuilder());

      List<SplParseResult.Execution> splunkdResults =
          executionGraph.stream()
              .map(
                  pe ->
                      compileToSplunkd(
                          pe.getExecutionCommand(),
                          pe.getOriginalOrdinal(),
                          pe.getOriginalStatement(),
                          splParseContext,
                          timeSpecifierResolver))
              .collect(Collectors.toList());

      SplParseResult splParseResult =
          new SplParseResult(
              splParseContext.getSpl(),
              splParseContext.getQueryParameters(),
              compiledNode,
              resolvedEarliest,
              resolvedLatest,
              splunkdResults);
      logger.info(
          "Successfully converted to SPL v1: splv2={}, compilation result={}",
          splParseContext.getSpl(),
          splParseResult);
      return splParseResult;
    } catch (RuntimeException e) {
      // The error has no position data: both offsets are zero, the other fields are null, and the
      // message comes from the caught exception.
      SplParseError parseError =
          new SplParseError(
              splParseContext.getSpl(),
              SplParseErrorType.ERROR_FORMAT_SPL,
              e.getMessage(),
              null,
              0,
              0,
              null);
      SplParseException splParseException = new SplParseException("SPL compilation error", e);
      splParseException.setCommand("SPL format");
      splParseException.setError(parseError);
      logger.error(
          "Failed to generate SPL v1: splv2={}, parseError={}",
          splParseContext.getSpl(),
          parseError);
      throw splParseException;
    }
  }

  private static Node compile(
      @NotNull SplParseContext splParseContext,
      @NotNull BiFunction<String, CompatibilityLevel, Node> parser) {
    // The parser receives the raw text and the compatibility level taken from the context.
    final Node node = parser.apply(splParseContext.getSpl(), splParseContext.getCompatibilityLevel());
    return compileNode(node, splParseContext);
  }

  private static Node compileNode(Node node, @NotNull SplParseContext splParseContext) {
    // One binder instance is also passed to the actions and indexes function compilers below.
    final MetadataBinder metadataBinder = new MetadataBinder(splParseContext.getMetadataCatalog());
    // Visitors run in the listed order, and each one receives the node returned by the one before
    // it.
    final Node compiledNode =
        node.accept(new InliningProgramCompiler())
            .accept(metadataBinder)
            .accept(new FunctionBinder(splParseContext.getFunctionCatalog()))
            .accept(new ParameterBindingVisitor(splParseContext))
            .accept(new QueryCanonicalizer())
            .accept(new ActionsFunctionCompiler(metadataBinder))
            .accept(new IndexesFunctionCompiler(metadataBinder))
            .accept(new SearchLiteralCompiler())
            .accept(new RepeatFunctionCompiler())
            .accept(new FromCommandOptimizer());
    // Validation runs once, on the final tree after every visitor, and a failure thrown here is
    // caught in compileWithParser.
    QueryCanonicalizationValidator.validate(compiledNode);
    return compiledNode;
  }

  private static SplParseResult.Execution compileToSplunkd(
      Node unresolvedTimeV2Node,
      int ordinal,
      String originalSpl,
      @NotNull SplParseContext splParseContext,
      TimeSpecifierResolver timeSpecifierResolver) {

    // One modifier is applied to both the v2 and v1 trees, so both take their times from the same
    // resolver.
    final TimeSpecifierModifier timeSpecifierModifier =
        new TimeSpecifierModifier(timeSpecifierResolver);

    // Lowers the v2 tree to splunkd SPL v1 through a second ordered visitor chain, which ends by
    // producing index meta fields for the catalog's current module.
    Node unresolvedTimeV1Node =
        unresolvedTimeV2Node
            .accept(new NavigationEliminator())
            .accept(new JoinToLookupConverter())
            .accept(new IplocationExpander())
            .accept(new SearchIndexScoper())
            .accept(new SplunkdCompiler(splParseContext))
            .accept(new FieldReferenceCompiler())
            .accept(new DatasetFunctionCompiler())
            .accept(new QueryOptimizer())
            .accept(new IndexMetaFieldsProducer(splParseContext.getMetadataCatalog().getModule()));
    // The execution keeps four trees, the v2 and v1 trees each in unresolved and time-resolved
    // form, plus the side-effect check computed on the unresolved v2 tree.
    return new SplParseResult.Execution(
        ordinal,
        originalSpl,
        unresolvedTimeV2Node,
        unresolvedTimeV2Node.accept(timeSpecifierModifier),
        unresolvedTimeV1Node,
        unresolvedTimeV1Node.accept(timeSpecifierModifier),
        unresolvedTimeV2Node.accept(new SideEffectCommandChecker()));
  }
}
