/*
 * Serves catalog lookups from memory. Dataset queries, module and user go to one in-memory dataset
 * resolver, and relationship lookups go to one in-memory relationship resolver. Both resolvers are
 * created with the catalog and exposed through getters, so callers can register data on them
 * directly or add datasets through addOrUpdateDataset.
 */
package com.splunk.commons;

import com.splunk.commons.ast.nodes.IWherePredicate;
import com.splunk.commons.datasets.IDatasetInfo;
import com.splunk.commons.datasets.InMemoryDatasetResolver;
import com.splunk.commons.relationships.IRelationshipInfo;
import com.splunk.commons.relationships.InMemoryRelationshipResolver;

import java.util.stream.Stream;

import org.bson.types.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InMemoryMetadataCatalog implements MetadataCatalog {

  /**
   * Holds the module and user state that getModule, getUser and query read.
   */
  private final InMemoryDatasetResolver datasetResolver = new InMemoryDatasetResolver();
  private final InMemoryRelationshipResolver relationshipResolver =
      new InMemoryRelationshipResolver();

  @NotNull
  public InMemoryDatasetResolver getDatasetResolver() {
    return this.datasetResolver;
  }

  @NotNull
  public InMemoryRelationshipResolver getRelationshipResolver() {
    return this.relationshipResolver;
  }

  @Override
  @NotNull
  public Stream<IDatasetInfo> query(@NotNull IWherePredicate predicate) {
    return datasetResolver.query(predicate);
  }

  @Nullable
  @Override
  public IRelationshipInfo resolveRelationship(
      @NotNull ObjectId sourceDatasetId, @NotNull String name) {
    // May return null, as the Nullable annotation on this method allows.
    return relationshipResolver.resolveRelationship(sourceDatasetId, name);
  }

  @Override
  public String getModule() {
    return datasetResolver.getModule();
  }

  @Override
  public void setModule(@NotNull String module) {
    datasetResolver.setModule(module);
  }

  public void addOrUpdateDataset(@NotNull IDatasetInfo datasetInfo) {
    datasetResolver.registerOrUpdateDataset(datasetInfo);
  }

  @NotNull
  @Override
  public String getUser() {
    return datasetResolver.getUser();
  }

  @Override
  public void setUser(@NotNull String user) {
    // Null, empty or whitespace-only user names are rejected here, while setModule passes its
    // value on without this check.
    MorePreconditions.checkNotEmpty(user);
    datasetResolver.setUser(user);
  }
}
