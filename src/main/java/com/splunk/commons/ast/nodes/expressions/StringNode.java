/*
 * String literal node of the AST. The value is held without quotes, so toString and getValue give
 * the same bare text, and any quoting is left to whatever renders the node.
 */
package com.splunk.commons.ast.nodes.expressions;

import com.splunk.commons.visitors.NodeVisitor;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.jetbrains.annotations.NotNull;

/**
 * String literal.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class StringNode extends TypeNode implements ValueNode<String> {

	private final String value;

	public StringNode(String value) {
		super("string");
		this.value = value;
	}

	@Override
	public <T> T accept(@NotNull NodeVisitor<T> visitor) {
		return visitor.visit(this);
	}

	@Override
	public String getValue() {
		return value;
	}

	/**
	 * The raw value, without quotes.
	 */
	@Override
	public String toString() {
		return value;
	}
}
