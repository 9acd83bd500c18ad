/*
 * Exposes a transient dataset's source command node; it can be implemented as a lambda.
 */
package com.splunk.commons.datasets;

import com.splunk.commons.ast.nodes.CommandNode;

import org.jetbrains.annotations.NotNull;

/**
 * Interface for TransientDatasets
 */
@FunctionalInterface
public interface ITransientDataset {
    @NotNull
    CommandNode getSource();
}
