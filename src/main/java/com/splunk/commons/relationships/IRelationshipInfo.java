/*
 * A named relationship with an ObjectId, going from a source dataset to a target dataset, with the
 * field pairs that link them.
 */
package com.splunk.commons.relationships;

import com.splunk.commons.datasets.IDatasetInfo;

import java.util.List;

import org.bson.types.ObjectId;
import org.jetbrains.annotations.NotNull;

public interface IRelationshipInfo {
        ObjectId getId();
        String getName();
        IDatasetInfo getSource();
        IDatasetInfo getTarget();
        @NotNull List<IRelationshipFieldInfo> getFields();
}
