/*
 * Boolean literal node with exactly two instances, the shared TRUE and FALSE singletons. The
 * private constructor prevents any others, so load maps text or a primitive onto one of them and
 * toString gives back the literal text.
 */
package com.splunk.commons.ast.nodes.expressions;

import com.splunk.commons.ast.nodes.IWherePredicate;
import com.splunk.commons.visitors.NodeVisitor;

import lombok.EqualsAndHashCode;

import org.jetbrains.annotations.NotNull;

@EqualsAndHashCode(callSuper = true)
public final class BooleanNode extends TypeNode implements IWherePredicate, ValueNode {

    private BooleanNode(String id, Boolean value) {
        super("bool");
        this.id = id;
        this.value = value;
    }

    @Override
    @NotNull
    public Boolean getValue() {
        return value;
    }

    public static final BooleanNode TRUE = new BooleanNode("true", true);
    public static final BooleanNode FALSE = new BooleanNode("false", false);

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @NotNull
    public static BooleanNode load(String id) {
        // Matching ignores case, so "TRUE" or "False" map to the singletons; a null id matches
        // neither, because equalsIgnoreCase returns false on null, and so ends in the exception.
        if (TRUE.id.equalsIgnoreCase(id)) {
            return TRUE;
        }
        if (FALSE.id.equalsIgnoreCase(id)) {
            return FALSE;
        }
        throw new IllegalArgumentException("Invalid boolean value: " + id);
    }

    @NotNull
    public static BooleanNode load(boolean value) {
        return value ? TRUE : FALSE;
    }

    @Override
    public String toString() {
        return id;
    }

    private final String id;

    private final Boolean value; 
}
