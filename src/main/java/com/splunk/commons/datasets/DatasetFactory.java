/*
 * Builds an IDatasetInfo from its JSON form, choosing the loader by the "kind" value. The
 * partitioned and savedsearch kinds have their own loaders, and every other kind falls back to
 * BaseDataset.load.
 */
package com.splunk.commons.datasets;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

public final class DatasetFactory {

    private DatasetFactory() {}

    public static IDatasetInfo loadDatasetInfo(@NotNull final JSONObject jsonObject) {
        IDatasetInfo datasetInfo;
        // getString throws JSONException when the "kind" key is missing, so every input must carry
        // a kind.
        switch(jsonObject.getString(DatasetConstants.KIND)) {
            case DatasetConstants.KIND_PARTITIONED:
                datasetInfo = PartitionedDataset.load(jsonObject);
                break;
            case DatasetConstants.KIND_SAVEDSEARCH:
                datasetInfo = SavedSearchDataset.load(jsonObject);
                break;
            default:
                datasetInfo = BaseDataset.load(jsonObject);
        }
        return datasetInfo;
    }
}
