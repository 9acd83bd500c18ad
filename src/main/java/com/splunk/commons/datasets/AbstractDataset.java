/*
 * A dataset node in the syntax tree, identified by a non-empty kind string. Whether that kind
 * appears in the DatasetConstants sets decides v1 and SSC support. Subclasses override the default
 * alias, source, composability and transient conversion, and from() wraps the dataset in a
 * FromCommand.
 */
package com.splunk.commons.datasets;

import com.splunk.commons.MorePreconditions;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.commands.FromCommand;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.jetbrains.annotations.NotNull;

@Data
@EqualsAndHashCode(callSuper = true)
public class AbstractDataset extends Node {
    @NotNull
    private final String kind;

    public AbstractDataset(@NotNull final String kind) {
        // An empty kind is rejected before it is stored, so the support checks below look up a
        // real kind.
        MorePreconditions.checkNotEmpty(kind);
        this.kind = kind;
    }

    public boolean isSupportedByV1() {
        return DatasetConstants.SUPPORTED_BY_V1.contains(kind);
    }

    public boolean isSupportedBySSC() {
        return DatasetConstants.SUPPORTED_BY_SSC.contains(kind);
    }

    @NotNull
    public FromCommand from() {
        return new FromCommand(this);
    }

    public String getAlias() {
        return null;
    }

    public boolean isComposable() {
        return true;
    }

    public CommandNode getSource() {
        return null;
    }

    /**
     * The default discards this dataset and wraps the command in a new TransientDataset.
     * AliasedDataset overrides this so that its alias is kept.
     */
    public AbstractDataset toTransient(final CommandNode commandNode) {
        return new TransientDataset(commandNode);
    }
}
