/*
 * Represents the metadata command, a source-less node reporting on sourcetypes, sources or hosts
 * as picked by its Type. It carries a set of index constraints and optional server and
 * server-group names. It keeps the constraints read-only and exposes every field through generated
 * getters.
 */
package com.splunk.commons.ast.nodes.commands;

import com.google.common.base.Preconditions;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.visitors.NodeVisitor;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

@Getter
@EqualsAndHashCode(callSuper = true)
@ToString
public class MetadataCommand extends CommandNode {

    public enum Type {
        Sourcetypes,
        Sources,
        Hosts
    }

    @NotNull
    private final Type type;

    @NotNull
    private final Set<String> indexConstraints;

    private final String server;
    private final String serverGroup;

    public MetadataCommand(@NotNull Type type) {
        // Uses a fresh empty set, so getIndexConstraints returns an empty set rather than null.
        this(type, new HashSet<String>());
    }

    public MetadataCommand(@NotNull Type type, @NotNull Set<String> indexConstraints) {
        this(type, indexConstraints, null, null);
    }

    public MetadataCommand(@NotNull Type type, @NotNull Set<String> indexConstraints, String server, String serverGroup) {
        super(
                "metadata",
                CommandType.SP_STREAMREPORT,
                new FieldsAndProperties()
                        .metadata(type)
                        .toList());
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(indexConstraints);
        this.type = type;
        // An unmodifiable view: callers cannot change it through this node, but changes to the
        // passed set still show through.
        this.indexConstraints = Collections.unmodifiableSet(indexConstraints);

        // Both may be null; they are stored without checks.
        this.server = server;
        this.serverGroup = serverGroup;
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

}
