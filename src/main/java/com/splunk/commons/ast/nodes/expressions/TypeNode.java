/*
 * Base for typed expression nodes. It stores a type label supplied by subclasses and treats a node
 * as boolean exactly when it also implements IPredicate.
 */
package com.splunk.commons.ast.nodes.expressions;

import com.splunk.commons.ast.nodes.IPredicate;
import com.splunk.commons.ast.nodes.Node;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

@EqualsAndHashCode(callSuper = true)
@ToString
public abstract class TypeNode extends Node {
    @Getter
    private final String type;

    protected TypeNode(final String type) {
        super();
        this.type = type;
    }

    public boolean isBooleanType() {
        // Decided by the runtime class, not by the stored type string.
        return this instanceof IPredicate;
    }

    @NotNull
    public TypeNode getTypeNode() {
        return this;
    }
}
