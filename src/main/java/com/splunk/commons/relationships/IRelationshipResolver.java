/*
 * Single-method lookup of a relationship by source dataset id and name, which may return null.
 */
package com.splunk.commons.relationships;

import org.bson.types.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@FunctionalInterface
public interface IRelationshipResolver {
    @Nullable IRelationshipInfo resolveRelationship(
            @NotNull ObjectId sourceDatasetId, @NotNull String name);
}
