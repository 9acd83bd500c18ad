/*
 * Implementation of IRelationshipInfo with final fields, whose constructor requires all five
 * values to be non-null. It exposes the field pairings as a read-only list, so getFields never
 * returns null.
 */
package com.splunk.commons.relationships;

import com.splunk.commons.datasets.IDatasetInfo;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.bson.types.ObjectId;
import org.jetbrains.annotations.NotNull;

public final class RelationshipInfo implements IRelationshipInfo {
        private final ObjectId id;
        private final String name;
        private final IDatasetInfo source;
        private final IDatasetInfo target;
        @NotNull private final List<IRelationshipFieldInfo> fields;

    public RelationshipInfo(
                ObjectId id,
                String name,
                IDatasetInfo source,
                IDatasetInfo target,
                @NotNull List<IRelationshipFieldInfo> fields) {
            // Each check throws NullPointerException; an empty name is accepted, unlike the
            // non-empty name checks in the functions package.
            Objects.requireNonNull(id);
            Objects.requireNonNull(name);
            Objects.requireNonNull(source);
            Objects.requireNonNull(target);
            Objects.requireNonNull(fields);

            this.id = id;
            this.name = name;
            this.source = source;
            this.target = target;
            // Read-only view over the caller's list: callers of getFields cannot modify it, but
            // later changes made through the caller's own reference still show through.
            this.fields = Collections.unmodifiableList(fields);
        }

        @Override
        public ObjectId getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public IDatasetInfo getSource() {
            return source;
        }

        @Override
        public IDatasetInfo getTarget() {
            return target;
        }

        @NotNull
        @Override
        public List<IRelationshipFieldInfo> getFields() {
            return fields;
        }
    }
