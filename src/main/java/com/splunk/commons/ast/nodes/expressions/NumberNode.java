/*
 * Represents a number literal in the expression tree. It holds one java.lang.Number under the type
 * name "number", dispatches itself to a NodeVisitor, and prints as its raw value.
 */
package com.splunk.commons.ast.nodes.expressions;

import com.google.common.base.Preconditions;
import com.splunk.commons.visitors.NodeVisitor;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.jetbrains.annotations.NotNull;

/**
 * Number literal.
 */
@Data
@EqualsAndHashCode(callSuper=true)
public class NumberNode extends TypeNode implements ValueNode {

	@NotNull
	private final java.lang.Number value;

	/**
	 * Only this boxed constructor needs the null check; the primitive overloads autobox, so their
	 * value can never be null.
	 */
	public NumberNode(@NotNull java.lang.Number value) {
		super("number");
		Preconditions.checkNotNull(value);
		this.value = value;
	}

	public NumberNode(double value) {
		super("number");
		this.value = value;
	}

	public NumberNode(float value) {
		super("number");
		this.value = value;
	}

	public NumberNode(int value) {
		super("number");
		this.value = value;
	}

	public NumberNode(long value) {
		super("number");
		this.value = value;
	}

	@Override
	public <T> T accept(@NotNull NodeVisitor<T> visitor) {
		return visitor.visit(this);
	}

	@Override
	@NotNull
	public java.lang.Number getValue() {
		return value;
	}

	@Override
	public String toString() {
		// Prints the boxed value's own text, e.g. 3 as "3" and 2.5 as "2.5", with no type suffix.
		return value.toString();
	}
}
