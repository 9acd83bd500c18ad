/*
 * Checks the finer rules behind the AST visitors that AstToolsTest runs once each, reusing its
 * shared parser and its parse and spl2 helpers. Each test parses SPL2 text or a search predicate,
 * runs a visitor over the node with accept, and compares the returned set, flag, node or
 * re-formatted SPL2 text. The pushdown visitor is reused across several calls, and the executor's
 * results are read after the run.
 */
package com.splunk.commons.visitors;

import static com.splunk.commons.visitors.AstToolsTest.PARSER;
import static com.splunk.commons.visitors.AstToolsTest.parse;
import static com.splunk.commons.visitors.AstToolsTest.spl2;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.search.SearchSubSearchPredicateNode;
import com.splunk.commons.datasets.Dataset;
import com.splunk.commons.functions.BuiltInFunctions;
import com.splunk.commons.functions.FunctionCatalog;

import java.util.Set;

import org.junit.jupiter.api.Test;

/** The rules and branches the AST tool jobs rest on. */
class AstToolsRulesTest {

  @Test
  void referencedIndexesUniteWhileRequiredOnesIntersectAndMarkNegation() {
    // The two index terms are joined by an implicit AND. The referenced set is their union, {a*,
    // abc}, while the required set keeps only abc, the one index both terms admit because a* also
    // covers abc.
    Node and = PARSER.parseSearchPredicate("index=a* index=abc").getNode();
    assertEquals(Set.of("a*", "abc"), and.accept(new ReferencedIndexVisitor()));
    assertEquals(Set.of("abc"), and.accept(new RequiredIndexVisitor()));
    // A negated index is still referenced under its plain name, but the required set marks it with
    // a leading minus, giving -main.
    Node negated = PARSER.parseSearchPredicate("index!=main").getNode();
    assertEquals(Set.of("main"), negated.accept(new ReferencedIndexVisitor()));
    assertEquals(Set.of("-main"), negated.accept(new RequiredIndexVisitor()));
  }

  @Test
  void datasetVisitorsFallBackToEveryIndexAndLookThroughAWhere() {
    // A search that names no index reads every index, shown as the index dataset *; both visitors
    // fall back to it.
    Set<Object> everyIndex = Set.of(new Dataset("index", "*"));
    assertEquals(everyIndex, parse("search error").accept(new ReferencedDatasetsVisitor()));
    assertEquals(everyIndex, parse("search error").accept(new RequiredDatasetVisitor()));
    // The minus marking of a negated index carries over into the required dataset name.
    assertEquals(Set.of(new Dataset("index", "-main")), parse("search index!=main").accept(new RequiredDatasetVisitor()));
    // "| where" reads its input as a transient FROM dataset
    Node where = parse("search index=main | where x > 1");
    // Both visitors must look through that transient source to the index the search reads.
    assertEquals(Set.of(new Dataset("index", "main")), where.accept(new ReferencedDatasetsVisitor()));
    assertEquals(Set.of(new Dataset("index", "main")), where.accept(new RequiredDatasetVisitor()));
  }

  @Test
  void sideEffectsAreFoundInSubsearchesTransientSourcesAndBranches() {
    // A subsearch with only head has no side effect, so the whole pipeline reports false.
    assertFalse(parse("search a [FROM users | head 1] | head 1").accept(new SideEffectCommandChecker()));
    // One side of an OR is enough: the thru in the second subsearch makes the pipeline report
    // true.
    assertTrue(parse("search [FROM users | head 1] OR [FROM users | thru main]").accept(new SideEffectCommandChecker()));
    // The thru sits inside the source that the where reads, so the checker must descend into it.
    assertTrue(parse("FROM main | thru users | where x > 1").accept(new SideEffectCommandChecker()));
    assertTrue(parse("FROM main | branch [thru users]").accept(new SideEffectCommandChecker()));
  }

  @Test
  void aRewrittenSubsearchKeepsItsNegation() {
    // FunctionBinder rebuilds the node while binding the functions inside it, and the rebuilt node
    // must still report isNegated.
    Node negated = new SearchSubSearchPredicateNode((CommandNode) parse("FROM users | stats count()"), true);
    assertTrue(((SearchSubSearchPredicateNode) negated.accept(new FunctionBinder(new FunctionCatalog()))).isNegated());
  }

  @Test
  void commandNamesNeedAParsableCommand() {
    Node expression = PARSER.parseExpression("x + 1").getNode();
    // An expression holds no command, so the command-name visitor throws IllegalStateException
    // instead of returning an empty list.
    assertThrows(IllegalStateException.class, () -> expression.accept(new EvalCommandsVisitor()));
    // Text ending in a bare pipe does not parse as a pipeline, and commands returns null rather
    // than throwing.
    assertNull(BuiltInFunctions.commands("FROM main |"));
  }

  @Test
  void aStatsPlanLineIsFollowedByTheNextCommand() {
    CommandExecutor executor = new CommandExecutor();
    // The executor returns true and records a rdin line that runs the search with a prestats, then
    // a stats line, then a line for the command after stats.
    assertTrue(parse("search index=main error | stats count() by host | eval z = 1").accept(executor));
    assertEquals("DFS:    | rdin [search index=main error | prestats count() BY host]\n"
        + "DFS:    | stats count() BY host\n"
        + "DFS:    | eval \n", executor.results());
  }

  @Test
  void pushdownMergesFiltersAndEvalsAndSplitsAroundModifiedFields() {
    PredicatePushdownVisitor pushdown = new PredicatePushdownVisitor();
    // x=2 moves ahead of the eval because it reads no field the eval sets, while y=1 must stay
    // after the eval that assigns y.
    assertEquals("FROM main | search x=2 | eval y=1 | search y=1",
        spl2(parse("FROM main | eval y = 1 | search y=1 x=2").accept(pushdown)));
    assertEquals("FROM main | eval a=1, b=2", spl2(parse("FROM main | eval a=1 | eval b=2").accept(pushdown)));
    CommandNode search = (CommandNode) parse("search index=main");
    // Two chained wheres merge into one joined by AND; comparisons such as x>1 are not turned into
    // search terms, so they stay in a where after the search.
    assertEquals("search index=main | where x>1 AND y<2", spl2(search.where("x > 1").where("y < 2").accept(pushdown)));
    // only the conjunct that converts to a search term moves into the search
    assertEquals("search index=main host=CASE(\"a\") | where len(x)>1",
        spl2(search.where("host = \"a\" AND len(x) > 1").accept(pushdown)));
  }

  @Test
  void projectionKeepsWhatIsReadAndDropsAStatsNobodyReads() {
    // All three assignments stay: b reads the first a, and fields reads the final a and b.
    assertEquals("FROM main | eval a=1, b=a+1, a=2 | fields a, b",
        spl2(parse("FROM main | eval a = 1, b = a + 1, a = 2 | fields a, b").accept(new ProjectionEliminatingVisitor())));
    // fields minus a makes the assignment of a dead, so only b=2 is kept.
    assertEquals("FROM main | eval b=2 | fields - a",
        spl2(parse("FROM main | eval a = 1, b = 2 | fields - a").accept(new ProjectionEliminatingVisitor())));
    // every group key is read from the source, also one the consumer does not read
    assertEquals("FROM main | eval src=1 | stats count(_raw) BY host, src | fields host",
        spl2(parse("FROM main | eval src = 1 | stats count() by host, src | fields host").accept(new ProjectionEliminatingVisitor())));
    // fit reads its target and feature fields
    assertEquals("FROM main | eval f=1 | fit \"LinearRegression\" t from f | fields t",
        spl2(parse("FROM main | eval f = 1 | fit \"LinearRegression\" t from f | fields t").accept(new ProjectionEliminatingVisitor())));
    // The stats yields only count and host, and fields x reads neither, so everything before
    // fields becomes a noop.
    assertEquals("| noop | fields x",
        spl2(parse("FROM main | stats count() by host | fields x").accept(new ProjectionEliminatingVisitor())));
  }

  @Test
  void statsExpansionKeepsExplicitAggregatesFirstAndOnce() {
    // The explicit max(y) and avg(x) come first, and the expansion of all(x) does not repeat
    // avg(x).
    assertEquals("FROM main | stats max(y), avg(x), count(x), dc(x), min(x), max(x), median(x), mode(x), rate(x),"
            + " sum(x), sumsq(x), stdev(x), var(x)",
        spl2(parse("FROM main | stats max(y), all(x), avg(x)").accept(new StatsExpanderVisitor())));
  }

  @Test
  void anonymizingKeepsWhitelistedFieldsAndTypesReplacedValues() {
    // host keeps its name while its value web1 becomes s0; _time, not in the given set, becomes
    // f0, and the number 1 becomes n1.
    assertEquals("search host=s0 f0>n1",
        spl2(parse("search host=web1 _time>1").accept(new AnonymizingVisitor(Set.of("host")))));
  }
}
