/*
 * AST node for a star in a selection. INSTANCE, with a null source, is the bare *; a node with a
 * navigation source is alias.* and expands the fields of that source.
 */
package com.splunk.commons.ast.nodes.expressions;

import com.splunk.commons.ast.nodes.ISelection;
import com.splunk.commons.visitors.NodeVisitor;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The * projection, or alias.* when it has a source.
 */
@EqualsAndHashCode(callSuper = true)
@ToString
public class StarNode extends TypeNode implements ISelection {

    /**
     * The unqualified *.
     */
    public static final StarNode INSTANCE = new StarNode(null);

    /**
     * Lombok includes this in equals and hashCode, so INSTANCE never equals a star that has a
     * source.
     */
    @Nullable
    private final NavigationNode source;

    public StarNode(@Nullable NavigationNode source) {
        super("star");
        this.source = source;
    }

    @Nullable
    public NavigationNode getSource() {
        return source;
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
