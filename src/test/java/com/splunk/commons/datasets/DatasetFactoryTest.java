/*
 * Checks that DatasetFactory.loadDatasetInfo picks the dataset class from the JSON kind and that
 * getJSON writes output that loads back to equal data. Partitioned, saved-search and base index
 * datasets each make a full round trip, a saved search with no search property is rejected, and
 * the Kafka and SQL datasets are checked for the properties their JSON carries.
 */
package com.splunk.commons.datasets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bson.types.ObjectId;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class DatasetFactoryTest {

  /**
   * One partition over the index main with a single string constraint; created and modified are
   * epoch milliseconds.
   */
  private static final String PARTITIONED =
      "{\"module\":\"\",\"name\":\"p\",\"kind\":\"partitioned\",\"owner\":\"a\","
          + "\"created\":1577836800000,\"modified\":1577836800000,"
          + "\"properties\":{\"partitions\":[{\"name\":\"main\",\"kind\":\"index\","
          + "\"constraints\":[{\"name\":\"region\",\"dataType\":\"string\",\"value\":\"eu\"}]}]}}";

  /** The kind picks the class, and getJSON writes what load reads back. */
  @Test
  void loadsEachKindAndWritesItBack() {
    IDatasetInfo partitioned = DatasetFactory.loadDatasetInfo(new JSONObject(PARTITIONED));
    assertTrue(partitioned instanceof PartitionedDataset);
    JSONObject partition =
        partitioned.getJSON().getJSONObject("properties").getJSONArray("partitions").getJSONObject(0);
    assertEquals("main", partition.getString("name"));
    assertEquals("index", partition.getString("kind"));
    assertEquals(
        "region", partition.getJSONArray("constraints").getJSONObject(0).getString("name"));
    // Loading the written JSON again must keep the single partition.
    PartitionedDataset reloaded =
        (PartitionedDataset) DatasetFactory.loadDatasetInfo(partitioned.getJSON());
    assertEquals(1, reloaded.getPartitions().toArray().length);

    Properties search = new Properties();
    search.add(new Property("search", "search foo"));
    IDatasetInfo savedSearch =
        DatasetFactory.loadDatasetInfo(
            new SavedSearchDataset(new ObjectId(), "", "ss1", "admin", search).getJSON());
    assertTrue(savedSearch instanceof SavedSearchDataset);
    assertEquals("search foo", savedSearch.getProperties().getProperty("search").getString().get());

    // The kind "index" has no subclass of its own in these checks, so it loads as a plain
    // BaseDataset.
    BaseDataset index = new BaseDataset(new ObjectId(), "m", "main", "index", "admin", search);
    JSONObject indexJson = index.getJSON();
    IDatasetInfo reloadedIndex = DatasetFactory.loadDatasetInfo(indexJson);
    assertEquals(BaseDataset.class, reloadedIndex.getClass());
    assertEquals(index.getId(), reloadedIndex.getId());
    // The qualified name joins kind, module and name as kind:module.name.
    assertEquals("index:m.main", reloadedIndex.getQualifiedName());
    // The physical name joins module and name with five underscores.
    assertEquals("m_____main", reloadedIndex.getPhysicalName());
    assertEquals(index.getCreated().getTime(), reloadedIndex.getCreated().getTime());
    // A freshly written dataset loads back at version 1.
    assertEquals(1, (int) reloadedIndex.getVersion());
  }

  @Test
  void savedSearchWithoutSearchIsRejected() {
    // The kind is savedsearch but properties has no search entry, so loading fails.
    assertThrows(
        IllegalArgumentException.class,
        () ->
            DatasetFactory.loadDatasetInfo(
                new JSONObject(
                    "{\"module\":\"\",\"name\":\"s\",\"kind\":\"savedsearch\",\"owner\":\"a\","
                        + "\"properties\":{}}")));
  }

  /** The JSON of the Kafka and SQL datasets carries their properties. */
  @Test
  void kafkaAndSqlDatasetsWriteTheirProperties() {
    // Null properties still give a properties object that includes bootstrap.servers.
    JSONObject kafka = new KafkaDataset(new ObjectId(), "", "events", "admin", null).getJSON();
    assertEquals("kafka", kafka.getString("kind"));
    assertEquals("localhost:9092", kafka.getJSONObject("properties").getString("bootstrap.servers"));

    MySqlDataset sql =
        new MySqlDataset(
            new ObjectId(), "", "emp", "admin", MySqlDataset.getDefaultProperties());
    // The SQL dataset writes its kind as "sql", and the database URL comes from its default
    // properties.
    assertEquals("sql", sql.getJSON().getString("kind"));
    assertEquals("jdbc:mysql://localhost:3306/employees", sql.getDatabaseURL());
  }
}
