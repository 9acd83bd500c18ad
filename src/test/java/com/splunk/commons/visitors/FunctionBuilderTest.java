/*
 * Compiles parsed SPL2 expressions with FunctionBuilder into a function and invokes it on a row.
 * Each run parses, converts the node, compiles and calls dynamicInvoke, building a fresh function
 * for every expression.
 */
package com.splunk.commons.visitors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.splunk.commons.Row;
import com.splunk.commons.ast.antlr.SplV2Parser;
import com.splunk.commons.ast.nodes.expressions.Number;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Expressions compiled into functions over a row. */
class FunctionBuilderTest {
  private static final SplV2Parser PARSER = new SplV2Parser();
  private static final Row ROW = new Row(Map.of("a", "x", "n", 5));

  /**
   * Syntax errors throw here, before the builder sees the node, so the IllegalStateException below
   * comes from the builder.
   */
  private static Object run(String expression, Row row) {
    SplV2Parser.ParseResult parsed = PARSER.parseExpression(expression);
    parsed.throwIfError();
    return new FunctionBuilder().convertToFunction(parsed.getNode()).compile().dynamicInvoke(row);
  }

  @Test
  void compilesAComparisonAndBooleanExpressionIntoAFunctionOfARow() {
    assertEquals(true, run("n > 3 AND a == \"x\"", ROW));
    assertEquals(false, run("n > 3 AND a == \"x\"", new Row(Map.of("a", "y", "n", 5))));
    // round returns a Number node rather than a bare Java number; 2.7 rounds to the Long 3.
    assertEquals(3L, ((Number) run("round(2.7)", ROW)).getValue());
  }

  /**
   * Results are compared as text through String.valueOf, so booleans and strings share one column;
   * coalesce skips the missing field and yields a's x, and case picks the first condition that
   * holds, n >= 3.
   */
  @ParameterizedTest
  @CsvSource(delimiter = '|', value = {
      "n < 3 OR a != \"y\"                    | true",
      "NOT (a == \"x\")                       | false",
      // a comparison with a missing field holds, since the builder fills nulls with true
      "missing > 1                            | true",
      "if(n > 3, \"big\", \"small\")          | big",
      "case(n < 3, \"small\", n >= 3, \"big\") | big",
      "coalesce(missing, a)                   | x",
      "mvjoin(split(\"a.b\", \".\"), \"+\")      | a+b"})
  void compilesFunctionCallsAndLogic(String expression, String expected) {
    assertEquals(expected, String.valueOf(run(expression, ROW)));
  }

  @Test
  void rejectsAFunctionTheCatalogLacks() {
    // An unknown function makes run throw an IllegalStateException carrying this message.
    IllegalStateException e = assertThrows(IllegalStateException.class, () -> run("nosuch(a)", ROW));
    assertEquals("Function nosuch not supported.", e.getMessage());
  }
}
