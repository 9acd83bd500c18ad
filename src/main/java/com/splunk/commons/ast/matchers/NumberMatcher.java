/*
 * Matches values against a fixed numeric operand: the constructor rejects operands that
 * Number.isNumeric refuses, and match dispatches on the stored operator to the corresponding
 * Number comparison, with the compared value as the left operand.
 */
package com.splunk.commons.ast.matchers;

import com.splunk.commons.ast.nodes.expressions.Number;
import com.splunk.commons.ast.nodes.expressions.Operator;

/**
 * Compares values against a fixed number using the given operator.
 */
public class NumberMatcher implements IMatcher {
	private final Object number;
	private final Operator operator;

	public NumberMatcher(Object number, Operator operator) {
		if (! Number.isNumeric(number)) {
			throw new IllegalArgumentException("NumberMatche got an invalid number: " + number);
		}

		this.number = number;
		this.operator = operator;
	}

	@Override
	public Boolean match(Object comparison) {
		switch (operator) {
			case EQUAL:
				return Number.equal(comparison, number);
			case NOT_EQUAL:
				return Number.notEqual(comparison, number);
			case GREATER_THAN:
				return Number.greaterThan(comparison, number);
			case GREATER_THAN_OR_EQUAL:
				return Number.greaterThanEqual(comparison, number);
			case LESS_THAN:
				return Number.lessThan(comparison, number);
			case LESS_THAN_OR_EQUAL:
				return Number.lessThanEqual(comparison, number);
			// Operators other than the six comparisons make every match return false instead of
			// throwing.
			default:
				return false;
		}
	}
}
