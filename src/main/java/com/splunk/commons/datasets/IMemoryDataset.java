/*
 * Supplies a dataset's in-memory events; as a functional interface it can be a lambda.
 */
package com.splunk.commons.datasets;

import java.util.List;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface IMemoryDataset {
    @NotNull
    List<MemoryDataset.Event> getEvents();
}
