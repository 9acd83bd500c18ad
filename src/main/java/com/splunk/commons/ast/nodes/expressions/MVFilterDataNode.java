/*
 * Holds a field reference plus a mutable slot for the value currently being filtered, which
 * MVFilterFunctionNode sets before each filter evaluation; toString shows only the field.
 */
package com.splunk.commons.ast.nodes.expressions;

import com.splunk.commons.visitors.NodeVisitor;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode(callSuper = true)
public class MVFilterDataNode extends TypeNode {
    private final FieldNode fieldNode;
    /**
     * Being transient, the slot is left out of the Lombok equals and hashCode, so nodes on the
     * same field compare equal whatever value they hold.
     */
    private transient Object value;

    public MVFilterDataNode(FieldNode fieldNode) {
        super("mvfilterdata");
        this.fieldNode = fieldNode;
    }

    public FieldNode getFieldNode() {
        return fieldNode;
    }

    @Override
    public <T> T accept(NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    public Object getValue() {
        return value;
    }

    public void putValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return fieldNode.toString();
    }
}
