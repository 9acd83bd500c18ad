/*
 * Keeps relationships in nested hash maps, keyed first by source dataset id and then by
 * relationship name. Registration fills the maps and resolution reads them.
 */
package com.splunk.commons.relationships;

import com.google.common.base.Preconditions;
import com.splunk.commons.MorePreconditions;

import java.util.HashMap;
import java.util.Map;

import org.bson.types.ObjectId;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InMemoryRelationshipResolver implements IRelationshipResolver {
        private final Map<ObjectId, Map<String, IRelationshipInfo>> datasetRelationships =
                new HashMap<>();

        @Nullable
        @Override
        public IRelationshipInfo resolveRelationship(
                @NotNull ObjectId sourceDatasetId, @NotNull String name) {
            Preconditions.checkNotNull(sourceDatasetId);
            MorePreconditions.checkNotEmpty(name);

            // An unknown dataset id and an unknown name both yield null.
            Map<String, IRelationshipInfo> relationships = datasetRelationships.get(sourceDatasetId);
            return relationships != null ? relationships.get(name) : null;
        }

        public void registerOrUpdateRelationship(
                @NotNull ObjectId sourceDatasetId, @NotNull IRelationshipInfo relationshipInfo) {
            Preconditions.checkNotNull(sourceDatasetId);
            Preconditions.checkNotNull(relationshipInfo);

            // The outer key is the given id, not relationshipInfo.getSource(); registering another
            // relationship with the same name under that id replaces the earlier one.
            datasetRelationships
                    .computeIfAbsent(sourceDatasetId, key -> new HashMap<>())
                    .put(relationshipInfo.getName(), relationshipInfo);
        }
    }
