/*
 * A deprecated dataset reference that only adds constructors delegating to DatasetReference and
 * sends visitors to the visit overload for this class.
 */
package com.splunk.commons.datasets;

import com.splunk.commons.visitors.NodeVisitor;

import org.jetbrains.annotations.NotNull;

/**
 * Represents a reference to a Dataset.
 */
@Deprecated
public final class Dataset extends DatasetReference {
    public Dataset(final String kind, @NotNull final String name) {
        super(kind, name);
    }
    public Dataset(final String kind, final String module, @NotNull final String name) {
        super(kind, module, name);
    }

    @Override
    public <T> T accept(@NotNull final NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
