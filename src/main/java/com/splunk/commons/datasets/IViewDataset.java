/*
 * A dataset reference that also exposes its body as a command node.
 */
package com.splunk.commons.datasets;

import com.splunk.commons.ast.nodes.CommandNode;

import org.jetbrains.annotations.NotNull;

/**
 * Interface for ViewDatasets
 */
public interface IViewDataset extends IDatasetReference {
    @NotNull CommandNode getBody();
}
