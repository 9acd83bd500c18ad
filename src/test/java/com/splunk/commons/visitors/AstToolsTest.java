/*
 * Runs each AST tool once on a parsed query, and shares the parser and the parse, spl2 and
 * compiledV1 helpers with AstToolsRulesTest. Parsed SPL2 trees feed the formatters, optimizers and
 * the dataset, field and side-effect visitors directly. The distributed plan, the validator and
 * the metric expansion instead work on the SPL1 tree that SplConverter compiles against an
 * in-memory catalog. Results are compared as SPL1 or SPL2 text, as sets, or, for JSON, as an equal
 * AST read back by JsonParser.
 */
package com.splunk.commons.visitors;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.splunk.commons.InMemoryMetadataCatalog;
import com.splunk.commons.SplConverter;
import com.splunk.commons.ast.Function;
import com.splunk.commons.ast.JsonParser;
import com.splunk.commons.ast.antlr.SplV2Parser;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.MStatsCommand;
import com.splunk.commons.ast.nodes.commands.StatsCommand;
import com.splunk.commons.ast.nodes.commands.TStatsCommand;
import com.splunk.commons.ast.nodes.expressions.MeasureNode;
import com.splunk.commons.datasets.Dataset;
import com.splunk.commons.datasets.DatasetReference;
import com.splunk.commons.functions.BuiltInFunctions;
import com.splunk.commons.functions.FunctionCatalog;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** One test per AST tool, each on a parsed query. */
class AstToolsTest {
  /**
   * One parser serves every test here and, through static imports, in AstToolsRulesTest.
   */
  static final SplV2Parser PARSER = new SplV2Parser();

  static Node parse(String spl) {
    return PARSER.parse(spl);
  }

  /**
   * Formats a node back to SPL2 text, so rewritten trees can be compared as strings.
   */
  static String spl2(Node node) {
    return node.accept(new SplV2Formatter());
  }

  /** The compiled SPL1 tree of the only execution, against a catalog of main, users and cpu. */
  static Node compiledV1(String spl) {
    // main is an index, users a lookup and cpu a metric; the metric kind is what makes FROM cpu
    // compile to an mstats below.
    InMemoryMetadataCatalog catalog = new InMemoryMetadataCatalog();
    catalog.getDatasetResolver().loadDatasets(
        "[{\"module\":\"\",\"name\":\"main\",\"kind\":\"index\",\"owner\":\"admin\"},"
            + " {\"module\":\"\",\"name\":\"users\",\"kind\":\"lookup\",\"owner\":\"admin\"},"
            + " {\"module\":\"\",\"name\":\"cpu\",\"kind\":\"metric\",\"owner\":\"admin\"}]");
    return SplConverter.toSPLV1(spl, catalog).getOnlyExecution().getCompiledV1Node();
  }

  @Test
  void formatsAParsedPipelineAsSpl1() {
    // SPL1 drops the spaces inside eval, writes BY in upper case, joins sort's minus to its field
    // and writes head's count as limit=10.
    Node query = parse("search index=main error \"a b\" | eval y = x + 1 | stats count() by host | sort - count | head 10");
    assertEquals(
        "search index=main error \"a b\" | eval y=x+1 | stats count() BY host | sort -count | head limit=10",
        query.accept(new SplV1Formatter()));
  }

  @Test
  void jsonOfAParsedQueryReadsBackToAnEqualAst() {
    // JsonFormatter needs resolved functions, as the compiler binds them
    Node query = parse("search index=main error \"a b\" | where x > 1 AND NOT y < 2"
        + " | eval y = x + 1, z = lower(host) | stats count(), avg(x) AS ax by host, span(_time, 1h)"
        + " | sort - count | head 10")
        .accept(new FunctionBinder(new FunctionCatalog()));
    // The JSON text is reparsed into a JSONObject and then into an AST, which must equal the bound
    // tree.
    String json = query.accept(new JsonFormatter()).toString();
    assertEquals(query, new JsonParser().parse(new JSONObject(json)));
    // An SPL1 fragment attached to a FROM must survive the same round trip, here without passing
    // through text.
    Node fragment = ((CommandNode) parse("FROM main")).splV1Fragment("outputlookup users");
    assertEquals(fragment, new JsonParser().parse(fragment.accept(new JsonFormatter())));
  }

  @Test
  void formatsASearchPredicateAsSqlTextAndRejectsOtherNodes() {
    SqlFormatter formatter = new SqlFormatter();
    // Every value is written as a quoted string whatever its type, and the implicit AND between
    // terms becomes an explicit AND.
    assertEquals("a=\"1\" AND b=\"x y\" AND c>=\"2\"",
        PARSER.parseSearchPredicate("a=1 b=\"x y\" c>=2").getNode().accept(formatter));
    // A parenthesised OR group keeps its parentheses inside the AND.
    assertEquals("a=\"1\" AND (b=\"2\" OR c=\"3\")",
        PARSER.parseSearchPredicate("a=1 (b=2 OR c=3)").getNode().accept(formatter));
    // A bare term such as error has no SQL form, so the formatter throws with this fixed message.
    Node term = PARSER.parseSearchPredicate("a=1 error").getNode();
    RuntimeException e = assertThrows(RuntimeException.class, () -> term.accept(formatter));
    assertEquals("Unexpected Node Encountered.", e.getMessage());
  }

  @Test
  void laysOutTheDistributedPlanOfACompiledStats() {
    // Only the first StatsCommand of the compiled tree is run; the executor returns true and
    // records one line per stage.
    Node compiled = compiledV1("search index=main error | stats count() by host");
    CommandExecutor executor = new CommandExecutor();
    assertTrue(TreeSearch.findAllOfType(compiled, StatsCommand.class).get(0).accept(executor));
    // The compiled search gains an eval of module before the prestats, and SPL1 writes count
    // without parentheses.
    assertEquals("DFS:    | rdin [search index=main error | eval module=\"\" | prestats count BY host]\n"
        + "DFS:    | stats count BY host\n", executor.results());
  }

  @Test
  void validatesACompiledPipeline() {
    Node compiled = compiledV1("search index=main error | stats count() by host");
    // A pipeline without problems comes back as the same instance, with no message, no short
    // circuit and no paused start.
    ValidationVisitor validation = new ValidationVisitor(false);
    assertSame(compiled, compiled.accept(validation));
    assertEquals("", validation.getMessageForSRI());
    assertFalse(validation.getShouldShortCircuit());
    assertFalse(validation.isStartPaused());
  }

  @Test
  void anonymizesAQueryThatStillFormatsAndParses() {
    Node query = parse("FROM m1.t1 | where host=\"10.0.0.1\" AND bytes > 1024 AND _time < 1024 | search index=main error");
    String anonymized = spl2(query.accept(new AnonymizingVisitor()));
    // Fields become f0 and f1 in order of appearance, the address value a label of its kind,
    // numbers 0 and the bare term t0, while _time and index keep their names; the where is also
    // folded into the FROM.
    assertEquals("FROM [FROM m0.d0] WHERE f0=\"ipv4_0\" AND f1>0 AND _time<0 | search index=d0 t0", anonymized);
    // Formatting a reparse of the output gives the same text, so the anonymized query is itself
    // valid SPL2.
    assertEquals(anonymized, spl2(parse(anonymized)));
  }

  @Test
  void listsTheDatasetsAndIndexesAQueryReads() {
    Node search = parse("search index=main");
    // An index search yields a dataset of kind index that is both referenced and required.
    Set<DatasetReference> index = Set.of(new Dataset("index", "main"));
    assertEquals(index, search.accept(new ReferencedDatasetsVisitor()));
    assertEquals(index, search.accept(new RequiredDatasetVisitor()));
    // an unbound FROM
    Set<DatasetReference> from = Set.of(new Dataset(null, "main"), new Dataset(null, "users"));
    // An unbound FROM and an into target yield datasets with a null kind, and the into target
    // counts as required too.
    assertEquals(from, parse("FROM main | into users").accept(new ReferencedDatasetsVisitor()));
    assertEquals(from, parse("FROM main | into users").accept(new RequiredDatasetVisitor()));

    // Under OR, unlike the implicit AND in AstToolsRulesTest, the required set is the union of
    // both indexes.
    Node predicate = PARSER.parseSearchPredicate("index=a OR index=b").getNode();
    assertEquals(Set.of("a", "b"), predicate.accept(new ReferencedIndexVisitor()));
    assertEquals(Set.of("a", "b"), predicate.accept(new RequiredIndexVisitor()));
  }

  @Test
  void listsTheFieldsAQueryReferences() {
    // Only fields the where reads are listed; main names a dataset, not a field.
    assertEquals(Set.of("x", "y"), parse("FROM main | where x > 1 AND y = \"a\"").accept(new ReferencedFieldsVisitor()));
    // a bare term reads _raw
    assertEquals(Set.of("host", "_raw"),
        PARSER.parseSearchPredicate("host=a error").getNode().accept(new ReferencedFieldsVisitor()));
  }

  @Test
  void tellsSideEffectsAndListsCommandNames() {
    // thru counts as a side effect even when a head follows, and so does into.
    assertTrue(parse("FROM main | thru users | head 1").accept(new SideEffectCommandChecker()));
    assertTrue(parse("FROM main | into users").accept(new SideEffectCommandChecker()));
    assertFalse(parse("FROM main | head 1").accept(new SideEffectCommandChecker()));
    // The visitor lists command names in pipeline order, and commands gives the same names as an
    // array straight from text.
    assertEquals(Arrays.asList("search", "eval", "stats"),
        parse("search a | eval x = 1 | stats count()").accept(new EvalCommandsVisitor()));
    assertArrayEquals(new String[] {"search", "eval", "stats"}, BuiltInFunctions.commands("search a | eval x = 1 | stats count()"));
  }

  @Test
  void optimizersRewriteAPipeline() {
    CommandNode from = (CommandNode) parse("FROM main");
    // A where after a FROM folds into the FROM's WHERE clause.
    assertEquals("FROM main WHERE x>1", spl2(from.where("x > 1").accept(new PredicatePushdownVisitor())));
    CommandNode search = (CommandNode) parse("search index=main");
    // After a search the string equality becomes a search term wrapped in CASE, since search terms
    // match regardless of case while == does not, as ExpressionEvaluatorTest shows.
    assertEquals("search index=main host=CASE(\"a\")",
        spl2(search.where("host = \"a\"").accept(new PredicatePushdownVisitor())));

    // The eval of y is dropped because the stats reads only host.
    assertEquals("FROM main | stats count() BY host",
        spl2(parse("FROM main | eval y = 1 | stats count() by host").accept(new ProjectionEliminatingVisitor())));

    // all(x) expands to twelve aggregates over x, and the BY clause is kept.
    assertEquals("FROM main | stats avg(x), count(x), dc(x), min(x), max(x), median(x), mode(x), rate(x), sum(x),"
            + " sumsq(x), stdev(x), var(x) BY host",
        spl2(parse("FROM main | stats all(x) by host").accept(new StatsExpanderVisitor())));

    // cpu is a metric in the catalog, so the compiled tree holds an MStatsCommand; the expander
    // turns it into a tstats filtered on that index.
    MStatsCommand mstats = TreeSearch.findAllOfType(compiledV1("FROM cpu SELECT max(x)"), MStatsCommand.class).get(0);
    CommandNode tstats = mstats.accept(new MStatsExpanderVisitor());
    assertTrue(tstats instanceof TStatsCommand);
    assertEquals("| tstats max(x) WHERE index=cpu", tstats.accept(new SplV1Formatter()));
    // a measure names the metric that the tstats filters on and the field it aggregates
    MStatsCommand measured = new MStatsCommand(List.of(Function.create("max", new MeasureNode("m1:x"))), null);
    // m1 and x come from splitting m1:x at the colon, and no index filter appears.
    assertEquals("| tstats max(x) WHERE metric_name=m1", measured.accept(new MStatsExpanderVisitor()).accept(new SplV1Formatter()));
  }
}
