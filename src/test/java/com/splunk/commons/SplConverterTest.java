/*
 * Tests SplConverter end to end against an in-memory catalog with one dataset of each kind it
 * compiles, checking the SPL1 text, the side-effect flag and the resolved time range. Most tests
 * build their context through one helper that fixes the relative-time anchor and the earliest and
 * latest parameters, so every expected epoch number follows from the anchor. Tests that need other
 * parameters, a clock or extra catalog entries build these themselves.
 */
package com.splunk.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.splunk.commons.ast.SplParseErrorType;
import com.splunk.commons.ast.SplParseException;
import com.splunk.commons.ast.SplParseResult;
import com.splunk.commons.datasets.BaseDataset;
import com.splunk.commons.datasets.BaseField;
import com.splunk.commons.datasets.IDatasetInfo;
import com.splunk.commons.relationships.RelationshipFieldInfo;
import com.splunk.commons.relationships.RelationshipInfo;

import java.sql.Timestamp;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.bson.types.ObjectId;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class SplConverterTest {

  /** 2020-01-01T12:34:56Z */
  private static final long ANCHOR = 1577882096L;
  /** 2019-12-31T00:00:00Z */
  private static final long ANCHOR_MINUS_1D_AT_D = 1577750400L;

  /**
   * The two job rows differ in deleteTime, one far ahead and one long past. The expected output
   * compiles the first to loadjob and the second to its stored spl, bounded by its resolved times.
   * The rollup row points at the raw metric cpu and at the summary cpu_1h, whose 1h window and 30d
   * retention the rollup test relies on.
   */
  private static final String CATALOG_JSON =
      "[{\"module\":\"\",\"name\":\"main\",\"kind\":\"index\",\"owner\":\"admin\"},"
          + "{\"module\":\"\",\"name\":\"users\",\"kind\":\"lookup\",\"owner\":\"admin\"},"
          + "{\"module\":\"\",\"name\":\"ss1\",\"kind\":\"savedsearch\",\"owner\":\"admin\","
          + "\"properties\":{\"search\":\"search foo\"}},"
          + "{\"module\":\"\",\"name\":\"cpu\",\"kind\":\"metric\",\"owner\":\"admin\"},"
          + "{\"module\":\"\",\"name\":\"imp\",\"kind\":\"import\",\"owner\":\"admin\","
          + "\"properties\":{\"sourceModule\":\"\",\"sourceName\":\"main\"}},"
          + "{\"module\":\"\",\"name\":\"livejob\",\"kind\":\"job\",\"owner\":\"admin\","
          + "\"properties\":{\"sid\":\"sid1\",\"deleteTime\":\"2999-01-01T00:00:00Z\","
          + "\"query\":\"FROM main | stats count()\"}},"
          + "{\"module\":\"\",\"name\":\"oldjob\",\"kind\":\"job\",\"owner\":\"admin\","
          + "\"properties\":{\"sid\":\"sid2\",\"deleteTime\":\"2000-01-01T00:00:00Z\","
          + "\"spl\":\"search index=main\",\"resolvedEarliest\":\"2020-01-01T00:00:00Z\","
          + "\"resolvedLatest\":\"2020-01-02T00:00:00Z\"}},"
          + "{\"module\":\"\",\"name\":\"v1\",\"kind\":\"view\",\"owner\":\"admin\","
          + "\"properties\":{\"search\":\"FROM main | where x=1\"}},"
          + "{\"module\":\"\",\"name\":\"rollup\",\"kind\":\"metricrollup\",\"owner\":\"admin\","
          + "\"properties\":{\"defaultAggregation\":\"avg\",\"raw\":[\"cpu\"],"
          + "\"summaries\":[{\"resourceName\":\"cpu_1h\"}]}},"
          + "{\"module\":\"\",\"name\":\"cpu_1h\",\"kind\":\"metric\",\"owner\":\"admin\","
          + "\"created\":0,\"modified\":0,"
          + "\"properties\":{\"aggregationWindow\":\"1h\",\"retention\":\"30d\"}}]";

  private InMemoryMetadataCatalog catalog;

  @BeforeEach
  void setUp() {
    catalog = new InMemoryMetadataCatalog();
    // Each test gets a new catalog, since some tests register relationships or datasets in it.
    catalog.getDatasetResolver().loadDatasets(CATALOG_JSON);
  }

  private SplParseContext context(String spl) {
    // earliest -1d@d goes back a day from the anchor 2020-01-01T12:34:56Z to 2019-12-31T12:34:56Z
    // and snaps to the day, giving 1577750400; latest now is the anchor itself, 1577882096.
    return new SplParseContext(
        spl,
        catalog,
        CompatibilityLevel.LATEST,
        Arrays.asList(
            new SplQueryParameter("relativeTimeAnchor", "2020-01-01T12:34:56Z"),
            new SplQueryParameter("earliest", "-1d@d"),
            new SplQueryParameter("latest", "now")));
  }

  /** One query per dataset kind that has a FROM (or THRU) compiler. */
  @ParameterizedTest
  @CsvSource(
      delimiter = '#',
      value = {
        "FROM main | where host=\"a\" | head 10"
            + "#search index=main host=\"a\" | eval module=\"\" | where host=\"a\" | head limit=10#false",
        "FROM users | head 5#inputlookup users | head limit=5#false",
        "FROM main | thru users"
            + "#search index=main | eval module=\"\" | outputlookup append=true users#true",
        "FROM ss1#| savedsearch ss1#false",
        "FROM imp | head 1#search index=main | eval module=\"\" | head limit=1#false",
        "FROM livejob#loadjob sid1#false",
        "FROM oldjob#search index=main | where _time>=1577836800 AND _time<1577923200#false",
        "FROM cpu SELECT count()"
            + "#| mstats count WHERE index=cpu | eval module=\"\" | fields count | fields - \"_*\"#false",
        "FROM rollup SELECT avg(cpu)#| mstats avg(cpu) WHERE index=cpu | eval module=\"\""
            + " | fields \"avg(cpu)\" | fields - \"_*\"#false",
        "FROM [{a: 1}] | head 1#| makeresults count=1 | eval temp_multival=\"{\\\"a\\\":1}\""
            + " | mvexpand temp_multival | rename temp_multival AS _raw | spath input=_raw | head limit=1#false",
        "FROM v1 | head 1#search index=main x=1 | eval module=\"\" | where x=1 | head limit=1#false",
        "FROM main | where earliest=-1h@h#search index=main _time>=1577876400 | eval module=\"\"#false",
        "search index=main | stats count() by host#search index=main | eval module=\"\""
            + " | search index=main | stats count BY host | fields host, count#false",
      })
  void toSPLV1CompilesEachDatasetKind(String splv2, String expectedV1, boolean sideEffects) {
    SplParseResult result = SplConverter.toSPLV1(context(splv2));
    SplParseResult.Execution execution = result.getOnlyExecution();

    assertEquals(expectedV1, execution.getCompiledV1Spl());
    // Only the thru users row expects true; it is the only row that compiles to outputlookup.
    assertEquals(sideEffects, execution.isHasSideEffects());
    // The where earliest=-1h@h row filters on 1577876400, 11:00 on the anchor day, yet the
    // resolved earliest stays at the context's 1577750400 for every row.
    assertEquals(ANCHOR_MINUS_1D_AT_D, result.getResolvedEarliest());
    assertEquals(ANCHOR, result.getResolvedLatest());
  }

  /** A rollup picks its aggregation dataset when span, time range and retention fit. */
  @Test
  void metricRollupUsesAggregationDatasetForMatchingSpan() {
    // latest @h snaps the anchor down to 12:00:00, so the range runs 36 hours from
    // 2019-12-31T00:00:00Z. That is within the summary's 30d retention, and the 1h span equals its
    // aggregation window, hence index=cpu_1h, while the rollup row without a span above reads
    // index=cpu. Clock.fixed pins the current instant to the anchor, so the result does not change
    // with the real date.
    SplParseContext context =
        new SplParseContext(
            "FROM rollup GROUP BY span(_time, 1h) SELECT avg(cpu)",
            catalog,
            CompatibilityLevel.LATEST,
            Arrays.asList(
                new SplQueryParameter("relativeTimeAnchor", "2020-01-01T12:34:56Z"),
                new SplQueryParameter("earliest", "-1d@d"),
                new SplQueryParameter("latest", "@h")),
            Clock.fixed(Instant.parse("2020-01-01T12:34:56Z"), ZoneOffset.UTC));

    assertEquals(
        "| mstats avg(cpu) WHERE index=cpu_1h span=1h | eval module=\"\" | fields \"avg(cpu)\""
            + " | fields - \"_*\"",
        SplConverter.toSPLV1(context).getOnlyExecution().getCompiledV1Spl());
  }

  /** catalog.datasets lists the datasets of the current module as a dataset literal. */
  @Test
  void catalogDatasetsListsModuleDatasets() {
    InMemoryMetadataCatalog datasets = new InMemoryMetadataCatalog();
    // The catalog dataset lives in module catalog, which FROM catalog.datasets names, and its
    // properties are null.
    datasets.addOrUpdateDataset(
        new BaseDataset(new ObjectId(), "catalog", "datasets", "catalog", "admin", null));
    // created is Timestamp(0), the epoch, which the literal renders as 1970-01-01T00:00Z.
    datasets.addOrUpdateDataset(
        new BaseDataset(new ObjectId(), "", "main", "index", "admin", new Timestamp(0), null));

    String v1 =
        SplConverter.toSPLV1("FROM catalog.datasets", datasets).getOnlyExecution().getCompiledV1Spl();

    // Only the prefix, the suffix and some fragments are checked. They follow the same makeresults
    // and spath shape as the FROM [{a: 1}] row, with quotes escaped inside the literal.
    assertTrue(v1.startsWith("| makeresults count=1 | eval temp_multival=\"{"), v1);
    assertTrue(v1.contains("\\\"name\\\":\\\"main\\\""), v1);
    assertTrue(v1.contains("\\\"created\\\":\\\"1970-01-01T00:00Z\\\""), v1);
    assertTrue(v1.endsWith("| mvexpand temp_multival | rename temp_multival AS _raw | spath input=_raw"), v1);
  }

  /** The two-argument entry point, checking the JSON and V2 views of the result. */
  @Test
  void toSPLV1WithCatalogGivesJsonAndV2() {
    SplParseResult result = SplConverter.toSPLV1("FROM users | head 5", catalog);
    SplParseResult.Execution execution = result.getOnlyExecution();

    JSONObject json = execution.getSplV1Json();
    assertEquals(execution.getCompiledV1Spl(), json.getString("spl"));
    assertNotNull(json.getJSONObject("ast"));
    assertEquals("FROM users | head 5", execution.getCompiledV2Spl());
    // A single query has ordinal 0; in a program, the ordinal is the statement's position counted
    // from 0.
    assertEquals(0, execution.getOriginalOrdinal());
  }

  @Test
  void unknownDatasetFailsWithParseError() {
    SplParseException e =
        assertThrows(
            SplParseException.class, () -> SplConverter.toSPLV1(context("FROM nosuch | head 1")));
    // An unknown name is reported as a structured error, not as a null result.
    assertEquals(SplParseErrorType.ERROR_FORMAT_SPL, e.getError().getType());
    assertEquals("Unable to resolve dataset: 'nosuch'", e.getError().getReason());
  }

  @Test
  void badTimeSpecifierFailsBeforeCompiling() {
    SplParseContext context =
        new SplParseContext(
            "FROM main | head 1",
            catalog,
            CompatibilityLevel.LATEST,
            Collections.singletonList(new SplQueryParameter("earliest", "yesterday")));
    // yesterday is not a relative-time specifier, and the thrown SplParseException carries an
    // IllegalArgumentException as its cause.
    SplParseException e =
        assertThrows(SplParseException.class, () -> SplConverter.toSPLV1(context));
    assertTrue(e.getCause() instanceof IllegalArgumentException);
  }

  @Test
  void programGivesOneExecutionPerExecuteStatement() {
    // The first statement only assigns $a; the two execute statements produce the executions, and
    // the pipeline of $a is inlined into the first.
    SplParseResult result =
        SplConverter.programToSPLV1(
            context("$a = FROM main | where x>1;\nexecute FROM $a | head 10;\nexecute FROM users;"));
    List<SplParseResult.Execution> executions = result.getExecutions();

    assertEquals(2, executions.size());
    // Ordinals count every statement, the assignment included, so the executes are 1 and 2.
    assertEquals(1, executions.get(0).getOriginalOrdinal());
    assertEquals("FROM $a | head 10", executions.get(0).getOriginalStatement());
    assertEquals(
        "search index=main x>1 | eval module=\"\" | where x>1 | head limit=10",
        executions.get(0).getCompiledV1Spl());
    assertEquals(2, executions.get(1).getOriginalOrdinal());
    assertEquals("FROM users", executions.get(1).getOriginalStatement());
    assertEquals("inputlookup users", executions.get(1).getCompiledV1Spl());
  }

  @Test
  void createDeleteCommandWritesIntoDeleteSink() {
    // The context's spl is empty; the index, module and predicate come from the arguments and
    // build the query.
    SplParseResult result =
        SplConverter.createDeleteCommand("main", "", "host=\"a\"", context(""));
    SplParseResult.Execution execution = result.getOnlyExecution();

    // The into step writes to the delete sink and then yields no rows (search NOT ()).
    assertEquals(
        "search index=main host=\"a\" | eval module=\"\" | where host=\"a\" | delete | search NOT ()",
        execution.getCompiledV1Spl());
    // createDeleteCommand marks the execution as having side effects.
    assertTrue(execution.isHasSideEffects());
  }

  @Test
  void createDeleteCommandRejectsWildcardIndex() {
    // A wildcard index name is rejected with IllegalStateException, not with a parse exception.
    assertThrows(
        IllegalStateException.class,
        () -> SplConverter.createDeleteCommand("ma*", "", "host=\"a\"", context("")));
  }

  /** A lookup relationship turns a navigation into a lookup. */
  @Test
  void relationshipNavigationBecomesLookup() {
    IDatasetInfo main = catalog.resolveDataset("main");
    IDatasetInfo users = catalog.resolveDataset("users");
    // The relationship named owner links main to users, pairing owner_id of main with id of users.
    catalog
        .getRelationshipResolver()
        .registerOrUpdateRelationship(
            main.getId(),
            new RelationshipInfo(
                new ObjectId(),
                "owner",
                main,
                users,
                Collections.singletonList(
                    new RelationshipFieldInfo(new BaseField("owner_id"), new BaseField("id")))));

    SplParseResult result = SplConverter.toSPLV1(context("FROM main SELECT owner.email"));

    // The navigation owner.email compiles to a lookup on users that matches id to owner_id and
    // outputs email under the quoted dotted name.
    assertEquals(
        "search index=main | eval module=\"\" | lookup users id AS owner_id OUTPUT email AS 'owner.email'",
        result.getOnlyExecution().getCompiledV1Spl());
  }
}
