/*
 * A SQL-kind dataset whose connection details live in its properties, plus a query string held in
 * a mutable field. Static default properties supply a connection URL and credential entries. The
 * accessors read the URL and table name back out of the properties.
 */
package com.splunk.commons.datasets;

import org.bson.types.ObjectId;
import org.jetbrains.annotations.NotNull;

public class MySqlDataset extends BaseDataset {
  private static final String KIND = "sql";

  /**
   * Not set by the constructor; null until setQuery is called.
   */
  private String query;

  public MySqlDataset(ObjectId id, String module, String name, String owner, Properties properties) {
    super(id, module, name, KIND, owner, properties);
  }

  @NotNull
  public static Properties getDefaultProperties() {
    Properties props = new Properties();
    props.add(new Property("database_url", "jdbc:mysql://localhost:3306/employees"));
    props.add(new Property("user", "root"));
    props.add(new Property("password", "<password>"));
    return props;
  }

  public String getQuery() {
    return query;
  }

  public void setQuery(String query) {
    this.query = query;
  }

  @NotNull
  public String getDatabaseURL() {
    return getProperties().getProperty("database_url").getString().get();
  }

  @NotNull
  public String getTableName() {
    // table_name is absent from the defaults, so it must be added to the properties before this
    // accessor is used.
    return getProperties().getProperty("table_name").getString().get();
  }
}
