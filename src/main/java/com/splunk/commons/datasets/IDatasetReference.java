package com.splunk.commons.datasets;

import com.google.common.collect.Iterables;

import java.util.List;

public interface IDatasetReference {

    /**
     * @return the get the keys to retrieve all DatasetInfo objects for a DatasetReference
     */
    List<IDatasetInfo> getDatasetInfos();

    /**
     * @return fully qualified name, i.e,. module + "." + datasetName
     */
    String getModuleQualifiedName();

    /**
     * @return name of the referenced dataset
     */
    String getName();

    /**
     * Get the IDatasetInfo object for this Dataset, if it has been previously resolved.
     *
     * @return the IDatasetInfo object for this Dataset, if it has been previously resolved.
     */
    default IDatasetInfo getDatasetInfo() {
        // Guava throws NoSuchElementException for an empty list and IllegalArgumentException for
        // more than one element.
        return Iterables.getOnlyElement(getDatasetInfos());
    }

    /**
     * True once the reference holds at least one resolved IDatasetInfo.
     */
    boolean isBound();
}
