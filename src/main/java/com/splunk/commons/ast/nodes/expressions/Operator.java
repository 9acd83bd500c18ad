/*
 * Lists the comparison operators by their source symbol. It parses a symbol back into a constant
 * and gives the operator that still holds when the two operands trade places.
 */
package com.splunk.commons.ast.nodes.expressions;

import org.jetbrains.annotations.NotNull;

public enum Operator {
	EQUAL("="),
	GREATER_THAN(">"),
	GREATER_THAN_OR_EQUAL(">="),
	LESS_THAN("<"),
	LESS_THAN_OR_EQUAL("<="),
	NOT_EQUAL("!=");

	private final String symbol;

	Operator(String symbol) {
		this.symbol = symbol;
	}

	@NotNull
	public static Operator load(@NotNull String operator) {
		for (Operator op : Operator.values()) {
			if (op.equals(operator)) {
				return op;
			}
		}

		if (operator.equals("==")) {
			return EQUAL;
		}

		throw new IllegalArgumentException("invalid operator: " + operator);
	}

	public boolean equals(String operator) {
		return symbol.equals(operator);
	}

	@Override
	public String toString() {
		return symbol;
	}

	public String toSplOperator() {
		return toString();
	}

	@NotNull
	public Operator reverse() {
		switch (this) {
			case EQUAL:
				return Operator.EQUAL;
			case NOT_EQUAL:
				return Operator.NOT_EQUAL;
			case GREATER_THAN:
				return Operator.LESS_THAN;
			case GREATER_THAN_OR_EQUAL:
				return Operator.LESS_THAN_OR_EQUAL;
			case LESS_THAN:
				return Operator.GREATER_THAN;
			case LESS_THAN_OR_EQUAL:
				return Operator.GREATER_THAN_OR_EQUAL;
			default:
				throw new IllegalArgumentException("invalid Operator: " + this.getClass().getName());
		}
	}
}
