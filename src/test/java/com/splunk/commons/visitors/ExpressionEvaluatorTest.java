/*
 * Evaluates parsed SPL2 expressions and search predicates on rows with ExpressionEvaluator, and
 * where or search predicates with PredicateEvaluator. Expressions pass through prepare first and
 * the prepared node is then evaluated per row, while search predicates are evaluated as parsed. A
 * shared row of strings, an Integer, Longs and a Float feeds the table of expressions, and search
 * predicates run on a row with a _raw text. RepresentativeRow tests pin down how constant and
 * unknown fields match.
 */
package com.splunk.commons.visitors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.splunk.commons.RepresentativeRow;
import com.splunk.commons.Row;
import com.splunk.commons.ast.antlr.SplV2Parser;
import com.splunk.commons.ast.nodes.IPredicate;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.Search;
import com.splunk.commons.datasets.BaseField;
import com.splunk.commons.datasets.ConstantField;
import com.splunk.commons.datasets.DataType;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.MethodSource;

/** Parsed expressions and search predicates evaluated on rows. */
class ExpressionEvaluatorTest {
  private static final SplV2Parser PARSER = new SplV2Parser();

  /**
   * throwIfError makes a malformed test string fail at parse time instead of surfacing as a wrong
   * result.
   */
  private static Node parsed(SplV2Parser.ParseResult result) {
    result.throwIfError();
    return result.getNode();
  }

  /**
   * Expressions go through prepare and then evaluate on the same evaluator.
   */
  private static Object evaluate(String expression, Row row) {
    ExpressionEvaluator evaluator = new ExpressionEvaluator();
    return evaluator.evaluate(evaluator.prepare(parsed(PARSER.parseExpression(expression))), row);
  }

  /**
   * Search predicates are evaluated directly, without prepare.
   */
  private static Object search(String predicate, Row row) {
    return new ExpressionEvaluator().evaluate(parsed(PARSER.parseSearchPredicate(predicate)), row);
  }

  @Test
  void evaluatesExpressionsAndSearchPredicatesOnARow() {
    Row row = new Row(Map.of("a", "x", "n", 5));
    assertEquals(true, evaluate("a == \"x\"", row));
    assertEquals(6, evaluate("n + 1", row));
    // A search node built by Search.equal, not parsed, still treats x* as a wildcard that matches
    // xyz.
    assertEquals(true, new ExpressionEvaluator().evaluate(Search.equal("a", "x*"), new Row(Map.of("a", "xyz"))));
  }

  private static Row row() {
    Row row = new Row();
    row.put("a", "x");
    row.put("n", 5);
    row.put("s", "  hi  ");
    row.put("ip", "10.1.2.3");
    row.put("json", "{\"k\": {\"v\": 7}}");
    // strptime of 2020-01-01 must give 1577836800, the midnight of this day, and relative_time
    // with -1d@d must give 1577836800 - 86400 = 1577750400, the midnight before, so the expected
    // times assume UTC.
    row.put("t", 1577882096L); // 2020-01-01T12:34:56Z
    // 2^24 + 1, one more than a float holds exactly, so l + f comes out as 16777218 only if
    // neither operand is narrowed to float.
    row.put("l", 16777217L);
    row.put("f", 1.0f);
    return row;
  }

  /**
   * Each pair is an expression and its exact expected value, so the result's type counts too: 8 is
   * an Integer, 2.5 a Double and 3L a Long.
   */
  static Stream<Arguments> expressions() {
    // With n = 5, n * 2 - 4 / 2 gives 10 - 2 = 8, and n / 2 gives 2.5, so division does not
    // truncate. mvindex counts from zero and includes its end, giving b and c. match finds b
    // anywhere in xbx, and like treats $ literally and % as the wildcard. tostring with commas
    // groups thousands and keeps two decimals.
    return Stream.of(
        Arguments.of("n > 3 AND NOT (a == \"y\")", true),
        Arguments.of("n < 3 OR a != \"x\"", false),
        Arguments.of("a IN (\"y\", \"x\")", true),
        Arguments.of("a NOT IN (\"x\")", false),
        Arguments.of("n * 2 - 4 / 2", 8),
        Arguments.of("n / 2", 2.5),
        Arguments.of("a + n", "x5"),
        // a Long and a Float widen to Double in either order
        Arguments.of("l + f", 1.6777218E7),
        Arguments.of("f + l", 1.6777218E7),
        Arguments.of("trim(s)", "hi"),
        Arguments.of("rtrim(s)", "  hi"),
        Arguments.of("ltrim(\"xxhix\", \"x\")", "hix"),
        Arguments.of("replace(a + \"yx\", \"x\", \"-\")", "-y-"),
        Arguments.of("printf(\"%d-%s\", n, a)", "5-x"),
        Arguments.of("printf(\"%.3d %a\", 0 - 5, 0.5)", "-005 0x1.0p-1"),
        Arguments.of("mvcount(split(\"a,b,c\", \",\"))", 3L),
        Arguments.of("mvjoin(mvsort(mvdedup(split(\"b,a,b\", \",\"))), \"-\")", "a-b"),
        Arguments.of("mvjoin(mvindex(split(\"a,b,c\", \",\"), 1, 2), \"+\")", "b+c"),
        Arguments.of("mvjoin(mvzip(split(\"a,b\", \",\"), split(\"1,2\", \",\")), \";\")", "a,1;b,2"),
        Arguments.of("mvjoin(mvappend(a, split(\"b,c\", \",\")), \"\")", "xbc"),
        Arguments.of("spath(json, \"k.v\")", "7"),
        Arguments.of("strftime(t, \"%Y-%m-%d %H:%M:%S\")", "2020-01-01 12:34:56"),
        Arguments.of("strptime(\"2020-01-01\", \"%Y-%m-%d\")", 1577836800L),
        Arguments.of("relative_time(t, \"-1d@d\")", 1577750400.0),
        Arguments.of("cidrmatch(\"10.0.0.0/8\", ip)", true),
        Arguments.of("cidrmatch(\"10.0.0.0/8\", \"11.0.0.1\")", false),
        Arguments.of("match(\"xbx\", \"a|b|c\")", true),
        Arguments.of("like(\"US$5\", \"US$%\")", true),
        Arguments.of("tostring(0 - 1234.5, \"commas\")", "-1,234.50"),
        Arguments.of("md5(a)", "9dd4e461268c8034f5c8564e155c67a6"),
        Arguments.of("sha1(a)", "11f6ad8ec52a2984abaafd7c3b516503785c2072"),
        Arguments.of("sha256(a)", "2d711642b726b04401627ca9fbac32f5c8530fb1903cc4db02258717921a4881"));
  }

  @ParameterizedTest
  @MethodSource("expressions")
  void evaluatesPreparedExpressions(String expression, Object expected) {
    // Each case gets a fresh row from row().
    assertEquals(expected, evaluate(expression, row()));
  }

  @ParameterizedTest
  @CsvSource(delimiter = '|', value = {
      "a=x*                      | true",
      "a=X*                      | true",
      "a!=x*                     | false",
      "a=CASE(x*)                | true",
      "a=CASE(X*)                | false",
      "n=5                       | true",
      "hello                     | true",
      "CASE(hello)               | false",
      "TERM(World)               | true",
      "\"lo Wo\"                 | true",
      "ip=10.0.0.0/8             | true",
      "ip=11.0.0.0/8             | false",
      "a=nope OR hello           | true",
      "a=x* hello ip!=10.0.0.0/8 | false",
      "missing=x                 | false",
      "path=\"C:\\\\te*\"          | true"})
  void evaluatesSearchPredicates(String predicate, boolean expected) {
    Row row = new Row(Map.of("a", "xyz", "n", 5, "ip", "10.1.2.3", "_raw", "Hello World", "path", "C:\\temp"));
    assertEquals(expected, search(predicate, row));
  }

  @Test
  void aPreparedLiteralFormatGivesEachRowItsOwnResult() {
    // The width of %0*d comes from w in each row, so the prepared node must not keep the first
    // row's result.
    ExpressionEvaluator evaluator = new ExpressionEvaluator();
    Node printf = evaluator.prepare(parsed(PARSER.parseExpression("printf(\"%0*d %#g\", w, 7, 2.5)")));
    // w = -3 pads 7 on the right to three places, while w = 3 pads it with zeros to 007; %#g
    // writes 2.5 with six significant digits either way.
    assertEquals("7   2.50000", evaluator.evaluate(printf, new Row(Map.of("w", -3))));
    assertEquals("007 2.50000", evaluator.evaluate(printf, new Row(Map.of("w", 3))));
  }

  @Test
  void representativeRowMatchesItsConstantsAndAnythingForUnknownFields() {
    // region is a constant eu, and host a field of unknown value.
    Row row = new RepresentativeRow(List.of(new ConstantField("region", DataType.STRING, "eu"), new BaseField("host")));
    // region=eu holds by the constant and host matches any value, but region=us contradicts the
    // constant and the bare term hello fails on this row.
    assertEquals(true, search("region=eu host=anything", row));
    assertEquals(false, search("region=us", row));
    assertEquals(false, search("hello", row));
    // Expressions follow the same rule: host == "a" holds for the unknown host, and region != "us"
    // holds by the constant.
    assertEquals(true, evaluate("host == \"a\" AND region != \"us\"", row));

    // With an empty field list, any field test and any bare term match.
    Row wildcard = new RepresentativeRow(Collections.emptyList());
    assertEquals(true, search("anything=x hello", wildcard));
  }

  @Test
  void predicateEvaluatorRejectsOnlyPredicatesARepresentativeRowCannotMatch() {
    // Both search and where predicates are accepted, and only those the constants contradict are
    // rejected.
    Row row = new RepresentativeRow(List.of(new ConstantField("region", DataType.STRING, "eu"), new BaseField("host")));
    assertTrue(predicateHolds(PARSER.parseSearchPredicate("region=eu host=a"), row));
    assertFalse(predicateHolds(PARSER.parseSearchPredicate("region=us"), row));
    assertTrue(predicateHolds(PARSER.parseWherePredicate("host == \"a\""), row));
    assertFalse(predicateHolds(PARSER.parseWherePredicate("region == \"us\""), row));
  }

  /**
   * The parsed node is cast to IPredicate and set on a fresh evaluator before evaluate returns the
   * boolean.
   */
  private static boolean predicateHolds(SplV2Parser.ParseResult result, Row row) {
    PredicateEvaluator evaluator = new PredicateEvaluator();
    evaluator.setPredicate((IPredicate) parsed(result));
    return evaluator.evaluate(row);
  }
}
