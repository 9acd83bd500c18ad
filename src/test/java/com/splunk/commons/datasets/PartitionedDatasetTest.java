/*
 * Checks how a partitioned dataset expands into an SPL2 query and how a predicate drops
 * partitions. The load helper builds dataset JSON from partition and constant snippets and reads
 * it through DatasetFactory. The kept helper filters the partitions with a parsed predicate and
 * returns the names of those left, in partition order. Each partition expands to a FROM with one
 * eval per constant, and several partitions are joined by union.
 */
package com.splunk.commons.datasets;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.splunk.commons.ast.antlr.SplV2Parser;
import com.splunk.commons.ast.nodes.IPredicate;
import com.splunk.commons.visitors.SplV2Formatter;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Expanding a partitioned dataset and filtering its partitions. */
class PartitionedDatasetTest {
  private static final SplV2Parser PARSER = new SplV2Parser();

  private static PartitionedDataset load(String... partitions) {
    return (PartitionedDataset) DatasetFactory.loadDatasetInfo(new JSONObject(
        "{\"module\":\"\",\"name\":\"p\",\"kind\":\"partitioned\",\"owner\":\"a\",\"properties\":{\"partitions\":["
            + String.join(",", partitions) + "]}}"));
  }

  private static String partition(String name, String... constraints) {
    // The constraints key is left out entirely when no constraints are given, which is what makes
    // a partition unconstrained.
    return "{\"name\":\"" + name + "\",\"kind\":\"index\""
        + (constraints.length == 0 ? "" : ",\"constraints\":[" + String.join(",", constraints) + "]") + "}";
  }

  private static String constant(String name, String dataType, Object value) {
    // valueToString quotes strings and writes numbers bare, so the dataType and JSON value types
    // match.
    return "{\"name\":\"" + name + "\",\"dataType\":\"" + dataType + "\",\"value\":" + JSONObject.valueToString(value) + "}";
  }

  private static List<String> kept(PartitionedDataset dataset, SplV2Parser.ParseResult predicate) {
    // Assumes the parse result holds a node that is an IPredicate.
    return Arrays.stream(dataset.getPartitions().filter((IPredicate) predicate.getNode()).toArray())
        .map(p -> p.getDataset().getName()).collect(Collectors.toList());
  }

  @Test
  void expandsIntoItsSourceAndDropsPartitionsThePredicateCannotMatch() {
    PartitionedDataset dataset = load(partition("main", constant("region", "string", "eu")));
    // The partition's constant becomes an eval, so rows from main carry region="eu".
    assertEquals("FROM main | eval region=\"eu\"", dataset.expand().accept(new SplV2Formatter()));
    // region=us can never match a partition whose region is fixed at "eu", so it is dropped.
    assertEquals(List.of(), kept(dataset, PARSER.parseSearchPredicate("region=us")));
    assertEquals(List.of("main"), kept(dataset, PARSER.parseSearchPredicate("region=eu")));
  }

  @Test
  void expandsSeveralPartitionsIntoAUnion() {
    PartitionedDataset dataset = load(partition("main", constant("region", "string", "eu")),
        partition("web", constant("shard", "number", 2)));
    // A numeric constant is written without quotes in the eval.
    assertEquals("union [FROM main | eval region=\"eu\"], [FROM web | eval shard=2]",
        dataset.expand().accept(new SplV2Formatter()));
  }

  @Test
  void keepsPartitionsWhoseConstraintsAreUnknownOrAbsent() {
    PartitionedDataset dataset = load(partition("main", constant("region", "string", "eu")),
        partition("web", constant("region", "string", "us")),
        partition("any", constant("region", "string", "*")),
        partition("all"));
    // A constant of "*" and a missing constraint both leave the region unknown, so those
    // partitions are kept along with the one that matches.
    assertEquals(List.of("web", "any", "all"), kept(dataset, PARSER.parseSearchPredicate("region=us")));
    // The where form with != keeps every partition except the one fixed at "us".
    assertEquals(List.of("main", "any", "all"), kept(dataset, PARSER.parseWherePredicate("region != \"us\"")));
  }
}
