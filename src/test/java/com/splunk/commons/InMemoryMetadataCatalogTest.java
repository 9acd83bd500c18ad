/*
 * Tests InMemoryMetadataCatalog against one fixed set of datasets: kind queries, qualified and
 * plain resolution, module scoping, replacement by module and name, and per-user visibility. setUp
 * gives each test a new catalog. Later steps within a test depend on setModule or setUser calls
 * made earlier in that test.
 */
package com.splunk.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.splunk.commons.datasets.BaseDataset;
import com.splunk.commons.datasets.IDatasetInfo;
import com.splunk.commons.datasets.Properties;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bson.types.ObjectId;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class InMemoryMetadataCatalogTest {

  private InMemoryMetadataCatalog catalog;

  @BeforeEach
  void setUp() {
    catalog = new InMemoryMetadataCatalog();
    // Two datasets are named main, one in module "" and one in module m, so each lookup below
    // shows which module is in effect.
    catalog
        .getDatasetResolver()
        .loadDatasets(
            "[{\"module\":\"\",\"name\":\"main\",\"kind\":\"index\",\"owner\":\"admin\"},"
                + "{\"module\":\"\",\"name\":\"users\",\"kind\":\"lookup\",\"owner\":\"admin\"},"
                + "{\"module\":\"\",\"name\":\"ss1\",\"kind\":\"savedsearch\",\"owner\":\"admin\","
                + "\"properties\":{\"search\":\"search foo\"}},"
                + "{\"module\":\"\",\"name\":\"cpu\",\"kind\":\"metric\",\"owner\":\"admin\"},"
                + "{\"module\":\"m\",\"name\":\"main\",\"kind\":\"index\",\"owner\":\"admin\"}]");
  }

  /**
   * Sorting makes the assertions independent of the order in which the catalog returns datasets.
   */
  private static List<String> names(Stream<IDatasetInfo> datasets) {
    return datasets.map(IDatasetInfo::getQualifiedName).sorted().collect(Collectors.toList());
  }

  /** Loading, querying and resolving, within the current module. */
  @Test
  void queriesAndResolvesWithinModule() {
    assertEquals(Arrays.asList("index:main"), names(catalog.query("kind=\"index\"")));
    assertEquals(Arrays.asList("lookup:users"), names(catalog.getDatasets("lookup")));
    // The list overload leaves out the listed kinds: of the four datasets in module "", only the
    // savedsearch remains.
    assertEquals(
        Arrays.asList("savedsearch:ss1"),
        names(catalog.getDatasets(Arrays.asList("index", "lookup", "metric"))));
    assertEquals("main", catalog.resolveDataset("index:main").getName());
    assertEquals("users", catalog.resolveDataset("users").getName());
    // A kind prefix must match the dataset's kind; main is an index, so lookup:main resolves to
    // nothing.
    assertNull(catalog.resolveDataset("lookup:main"));

    catalog.setModule("m");
    // After setModule, qualified names carry the module, as in index:m.main, and the datasets of
    // module "" drop out.
    assertEquals(Arrays.asList("index:m.main"), names(catalog.getDatasets("index")));
    // an OR predicate stays within the module
    assertEquals(Arrays.asList("index:m.main"), names(catalog.query("kind=\"index\" OR kind=\"lookup\"")));
    assertEquals("m", catalog.resolveDataset("main").getModule());
  }

  /** addOrUpdateDataset replaces by module and name. */
  @Test
  void addOrUpdateReplacesSameModuleAndName() {
    catalog.addOrUpdateDataset(
        new BaseDataset(new ObjectId(), "", "main", "lookup", "bob", new Properties()));

    // The new lookup replaced the module "" index of the same name, and m.main lies outside the
    // current module, so no index is left.
    assertEquals(Collections.emptyList(), names(catalog.getDatasets("index")));
    assertEquals("bob", catalog.resolveDataset("main").getOwner());
  }

  /** A user sees only datasets whose permittedUsers list them, or that set no list. */
  @Test
  void userFilterUsesPermittedUsers() {
    catalog
        .getDatasetResolver()
        .loadDatasets(
            "[{\"module\":\"\",\"name\":\"secret\",\"kind\":\"index\",\"owner\":\"admin\","
                + "\"properties\":{\"permittedUsers\":[\"bob\"]}}]");

    assertEquals(
        Arrays.asList("index:main", "index:secret"), names(catalog.getDatasets("index")));
    catalog.setUser("alice");
    assertEquals("alice", catalog.getUser());
    // alice is not in the permittedUsers of secret, so only main is listed.
    assertEquals(Arrays.asList("index:main"), names(catalog.getDatasets("index")));
    assertNull(catalog.resolveDataset("secret"));
    catalog.setUser("bob");
    assertEquals(
        Arrays.asList("index:main", "index:secret"), names(catalog.getDatasets("index")));
  }
}
