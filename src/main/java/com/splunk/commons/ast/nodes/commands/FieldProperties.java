/*
 * Immutable AST node holding one field's name and five flags: modified, referenced, removed,
 * filterable and indexed. FieldsAndProperties.toList creates these nodes, and the
 * FieldsAndProperties constructor turns a list of them back into its sets. accept hands the node
 * to the visitor's overload for this type.
 */
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.visitors.NodeVisitor;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

@ToString
@EqualsAndHashCode(callSuper = true)
public class FieldProperties extends Node {

    /**
     * Indexed value used by the five-argument constructor, so callers that leave out the flag get
     * a non-indexed field.
     */
    public static final boolean DEFAULT_INDEXED = false;

    private final String name;
    private final boolean modified;
    private final boolean referenced;
    private final boolean removed;
    private final boolean filterable;
    private final boolean isIndexed;

    public FieldProperties(String name, boolean modified, boolean referenced, boolean removed, boolean filterable) {
        this(name, modified, referenced, removed, filterable, DEFAULT_INDEXED);
    }

    public FieldProperties(String name, boolean modified, boolean referenced, boolean removed, boolean filterable, boolean isIndexed) {
        this.name = name;
        this.modified = modified;
        this.referenced = referenced;
        this.removed = removed;
        this.filterable = filterable;
        this.isIndexed = isIndexed;
    }

    public String getName() {
        return name;
    }

    public boolean getModified() {
        return modified;
    }

    public boolean getReferenced() {
        return referenced;
    }

    public boolean getRemoved() {
        return removed;
    }

    public boolean getFilterable() {
        return filterable;
    }

    /**
     * Returns the indexed flag passed to the constructor, or DEFAULT_INDEXED when the
     * five-argument constructor was used.
     */
    public boolean isIndexed() {
        return isIndexed;
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
