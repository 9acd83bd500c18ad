/*
 * Checks SplV2Parser through each of its entry points, from whole queries and statement lists down
 * to expressions, predicates, dataset references and fit/apply commands. Throwing entry points
 * such as parse and parseStatements are compared with the ParseResult ones, which report errors as
 * text instead of throwing. A round-trip test parses many queries, prints each with SplV2Formatter
 * and requires the reparsed tree to equal the first, so the grammar and the formatter have to
 * change together. The error tests pin exact messages and positions.
 */
package com.splunk.commons.ast.antlr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.splunk.commons.CompatibilityLevel;
import com.splunk.commons.ast.Function;
import com.splunk.commons.ast.SplParseException;
import com.splunk.commons.ast.nodes.AssignmentStatement;
import com.splunk.commons.ast.nodes.ExecuteStatement;
import com.splunk.commons.ast.nodes.Expression;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.Search;
import com.splunk.commons.ast.nodes.Statement;
import com.splunk.commons.ast.nodes.StatementList;
import com.splunk.commons.ast.nodes.commands.ApplyCommand;
import com.splunk.commons.ast.nodes.commands.FitCommand;
import com.splunk.commons.ast.nodes.commands.FromCommand;
import com.splunk.commons.ast.nodes.commands.HeadCommand;
import com.splunk.commons.ast.nodes.commands.StatsCommand;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.FunctionNode;
import com.splunk.commons.ast.nodes.expressions.TypeNode;
import com.splunk.commons.datasets.DatasetReference;
import com.splunk.commons.visitors.SplV2Formatter;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class SplV2ParserTest {

  private final SplV2Parser parser = new SplV2Parser();

  /**
   * Builds the FieldNode that the parser is expected to produce for a bare field name.
   */
  private static FieldNode field(String name) {
    return Expression.field(name);
  }

  @Test
  void parseBuildsTheQueryAndSpanFunctionGroupsLikeSpanOption() {
    Node node = parser.parse("FROM main | stats count() by host, span(_time, 1h)");

    // The last command in the pipeline is the root node, and its source chain leads back to the
    // FROM.
    StatsCommand stats = assertInstanceOf(StatsCommand.class, node);
    // SSC supports the dataset, so the FROM is valid SPL though it is no V1 shorthand
    assertTrue(assertInstanceOf(FromCommand.class, stats.getSource()).isValidSpl());
    // span(...) builds the same BinNode as the formatter's "_time span=1h".
    assertEquals(parser.parse("FROM main | stats count() BY host, _time span=1h"), node);
    // parseQuery gives the same tree as parse but wraps it in a ParseResult instead of throwing on
    // errors.
    SplV2Parser.ParseResult result = parser.parseQuery("FROM main | stats count() by host, span(_time, 1h)", CompatibilityLevel.LATEST);
    assertFalse(result.isError());
    assertEquals(node, result.getNode());
  }

  @Test
  void parseStatementsBuildsAssignmentsAndExecutions() {
    String program = "$a = FROM main | where x>1;\nexecute FROM $a | head 10;";
    // Two statements separated by semicolons give a StatementList with one entry each, in source
    // order.
    StatementList statements = assertInstanceOf(StatementList.class, parser.parseStatements(program));

    List<Statement> list = statements.getStatements();
    assertEquals(2, list.size());
    AssignmentStatement assignment = assertInstanceOf(AssignmentStatement.class, list.get(0));
    // The parameter name is stored without its leading dollar sign.
    assertEquals("a", assignment.getParameter().getName());
    assertInstanceOf(FromCommand.class, assignment.getValue());
    // The executed pipeline's root is head, whose source is the FROM over $a.
    HeadCommand head = assertInstanceOf(HeadCommand.class, assertInstanceOf(ExecuteStatement.class, list.get(1)).getExecutableNode());
    assertInstanceOf(FromCommand.class, head.getSource());
    // parseStatementList is the ParseResult form of parseStatements and must build an equal list.
    assertEquals(statements, parser.parseStatementList(program, CompatibilityLevel.LATEST).getNode());
  }

  @Test
  void parseExpressionBuildsFunctionTree() {
    // ifnull is not looked up in the catalog here, so the expected node is built as an unresolved
    // function.
    TypeNode ifnull = Function.createUnresolved("ifnull", Arrays.asList(field("a"), Expression.string("default")));
    // * and / associate to the left, so the expression is (ifnull(...) * 3) / 6, with / at the
    // root.
    FunctionNode expected = new FunctionNode("/", new FunctionNode("*", ifnull, Expression.number(3)), Expression.number(6));

    assertEquals(expected, parser.parseExpression("ifnull(a, \"default\") * 3 / 6").getNode());
  }

  @Test
  void parseWherePredicateBuildsBooleanExpression() {
    // Comparisons bind tighter than AND, so each comparison is one operand of the AND.
    Node expected = Expression.and(
        Expression.equal(field("a"), Expression.number(6)),
        Expression.greaterThan(field("b"), Expression.number(1)));

    assertEquals(expected, parser.parseWherePredicate("a = 6 AND b > 1").getNode());
  }

  @Test
  void parseSearchPredicateLexesInSearchMode() {
    // *foo and the bare * only lex as search terms in search mode.
    Node expected = Search.or(
        Search.or(Search.equal("a", "6"),
            Search.in(field("b"), Arrays.asList(Search.term("*foo"), Search.term("*bar"), Search.term("*")))),
        Search.phrase("this is"));

    assertEquals(expected, parser.parseSearchPredicate("a=6 OR b IN (*foo, *bar, *) OR \"this is\"").getNode());
  }

  @Test
  void parseDatasetReferenceReadsKindModuleAndName() {
    DatasetReference index = assertInstanceOf(DatasetReference.class, parser.parseDatasetReference("index:main").getNode());
    // With a kind prefix and no dot, the module comes back as an empty string.
    assertEquals(Arrays.asList("index", "", "main"), Arrays.asList(index.getKind(), index.getModule(), index.getName()));

    // A dotted name without a kind prefix splits into module and name.
    DatasetReference qualified = assertInstanceOf(DatasetReference.class, parser.parseDatasetReference("m0.d1").getNode());
    assertEquals(Arrays.asList("m0", "d1"), Arrays.asList(qualified.getModule(), qualified.getName()));
  }

  @Test
  void parseFitAndApplyCommandsReadQuotedNames() {
    FitCommand fit = assertInstanceOf(FitCommand.class,
        parser.parseFitCommand("fit \"LinearRegression\" fit_intercept=true y from x1, x2 into \"model\" as out").getNode());
    // The quoted algorithm and model names are stored without their quotes.
    assertEquals("LinearRegression", fit.getAlgorithm().getValue());
    assertEquals(field("y"), fit.getTargetField());
    assertEquals(Arrays.asList(field("x1"), field("x2")), fit.getFeatureFields());
    assertEquals("model", fit.getModelName().getValue());
    assertEquals(field("out"), fit.getOutputField());

    ApplyCommand apply = assertInstanceOf(ApplyCommand.class, parser.parseApplyCommand("apply \"model\" as out").getNode());
    assertEquals("model", apply.getModelName().getValue());
    assertEquals(field("out"), apply.getOutputField());
  }

  @Test
  void debugModeParsesLikeNormalMode() {
    String query = "FROM main | where a = 6 AND b > 1 | eval c = a - 1";

    // Passing true to the constructor turns on debug mode, which must not change the tree that is
    // built.
    assertEquals(parser.parse(query), new SplV2Parser(true).parse(query));
  }

  @ParameterizedTest
  @ValueSource(strings = {
      "FROM 'my data' WHERE x>1 GROUP BY host SELECT count(), host HAVING count()>5 ORDER BY host DESC LIMIT 10 OFFSET 5",
      "FROM main AS m LEFT JOIN users AS u ON m.uid = u.id WHERE m.x IS NOT NULL SELECT m.*, count() AS c",
      "search earliest=-1d@d a=6 OR b IN (*foo, *bar, *) NOT (x OR y) CASE(Foo Bar) TERM(\"a b\") \"this is\"",
      "FROM main | where x NOT IN (1, 2, 3) AND y LIKE \"a%\" AND match(x, /ab+c/i)",
      "FROM main | eval x=a+(b*c), y='a b'.c, 'my field'=-(a), d=-1d@d, s=\"id-${x+1}\"",
      "FROM main | stats allnum=true count() AS c, avg(x) BY host, _time span=1h",
      "FROM main | eventstats count() AS c BY host",
      "FROM main | streamstats count() by host reset before x>1 after y<2 onchange",
      "FROM main | fields - a, b",
      "FROM main | sort 100 -num(size), a, -b",
      "FROM main | head keeplast=true while (x>1) 10",
      "FROM main | dedup 3 consecutive=true keepempty=true a, b",
      "FROM main | rename a AS b, c AS d",
      "FROM main | rex field=x offset_field=o max_match=2 /(?<a>\\w+)\\/x/i",
      "FROM main | lookup users uid AS id, name OUTPUT email, output",
      "FROM main | join type=left max=2 left=L right=R where L.a = R.b AND L.c = R.d [search foo]",
      "union [search a], [search b], main",
      "FROM main | branch [ | stats count() | into a], [ WHERE x>1 | into b]",
      "FROM main | into mode=append foo",
      "FROM main | thru mode=append other",
      "FROM main | timechart span=1h limit=10 agg=max count() BY host usenull=true",
      "FROM main | timewrap align=now 1d",
      "FROM main | bin span=1h bins=10 _time AS t",
      "FROM main | mvexpand limit=5 x",
      "FROM main | expand x",
      "FROM main | flatten x",
      "FROM main | histperc perc=0.5 buckets_dim=x target BY a, b",
      "FROM main | fit \"LinearRegression\" fit_intercept=true y from x1, x2 into \"model\" as out",
      "FROM main | apply \"model\" as out",
      "FROM main | mycmd a=1, b",
  })
  void formattedQueryParsesToAnEqualAst(String query) {
    // Each query exercises options and syntax of one command; formatting it and parsing again must
    // give an equal AST.
    Node node = parser.parse(query);

    assertEquals(node, parser.parse(node.accept(new SplV2Formatter())));
  }

  @Test
  void syntaxErrorsGiveAnErrorResultWithLineAndPosition() {
    // parseQuery reports a syntax error as text and a null node instead of throwing.
    SplV2Parser.ParseResult result = parser.parseQuery("FROM main\n| head (", CompatibilityLevel.LATEST);

    assertTrue(result.isError());
    assertNull(result.getNode());
    // Lines count from 1 and positions from 0, so position 7 points at the '(' on the second line.
    assertTrue(result.getError().contains("line: 2, position: 7"), result.getError());
    assertThrows(SplParseException.class, () -> parser.parse("FROM main\n| head ("));
    // An assignment with no value is a syntax error in statement parsing as well.
    assertThrows(SplParseException.class, () -> parser.parseStatements("$a = ;"));
    // The algorithm name must be quoted, as the formatter writes it.
    assertTrue(parser.parseFitCommand("fit LinearRegression a from b").isError());
  }

  @Test
  void nonBooleanPredicatesAndGroupByFunctionsAreErrorResults() {
    // An arithmetic expression parses but is rejected after parsing because a where clause needs a
    // boolean.
    assertTrue(parser.parseWherePredicate("a + 1").getError().startsWith("Where predicates need to be of boolean type"));
    // A bare field is not boolean, so AND rejects it before the where check.
    assertEquals("Both left and right side of AND need to be of boolean types", parser.parseWherePredicate("a = 6 AND b").getError());
    // Only span(...) makes a group-by bin; bin(...) is an ordinary function.
    assertEquals("Unsupported group by function: bin",
        parser.parseQuery("FROM main | stats count() by bin(_time, 1h)", CompatibilityLevel.LATEST).getError());
  }
}
