/*
 * Wraps one numeric value as a union-type alternative and supplies the arithmetic and comparison
 * used on expression operands. Each binary operation takes the same path: targetNumericType picks
 * a common result class for the two operands, getParsedArgs converts both operands to that class,
 * and one branch per class computes the result. Integral add, subtract and multiply widen on
 * overflow instead of wrapping around. Integral division yields a whole number when the quotient
 * is exact and a double otherwise. The comparison predicates share one private compare, which
 * checks a compareTo result against two accepted values.
 */
package com.splunk.commons.ast.nodes.expressions;

import com.splunk.commons.functions.UnionType;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Union type for working with primitive types.
 */
public class Number extends UnionType {
	/**
	 * These are the alternatives the union accepts, and also the allow-list for isNumericType. The
	 * primitive classes let a declared int, long, float or double type count as numeric.
	 * getAlternatives returns this same array instance.
	 */
	private static final Class<?>[] _types = new Class<?>[] {
			Integer.class, Long.class,
			Float.class, Double.class,
			BigDecimal.class,
			int.class, long.class, float.class, double.class };

	public Number(@NotNull Object value) {
		super(value);
	}

	public Number(@NotNull Integer value) {
		super(value);
	}

	public Number(@NotNull Long value) {
		super(value);
	}

	public Number(@NotNull Float value) {
		super(value);
	}

	public Number(@NotNull Double value) {
		super(value);
	}

	public Number(@NotNull BigDecimal value) {
		super(value);
	}

	@Override
	@NotNull
	public Class<?>[] getAlternatives() {
		return _types;
	}

	/**
	 * This and the three accessors below convert boxed numbers through java.lang.Number and parse
	 * any other value from its string form. The long and int forms truncate a boxed 2.9 to 2, but
	 * parsing the text "2.9" as a long or int throws NumberFormatException.
	 */
	public double doubleValue() {
		if (getValue() instanceof java.lang.Number) {
			return ((java.lang.Number)getValue()).doubleValue();
		}

		return Double.parseDouble(getValue().toString());
	}

	public float floatValue() {
		if (getValue() instanceof java.lang.Number) {
			return ((java.lang.Number)getValue()).floatValue();
		}

		return Float.parseFloat(getValue().toString());
	}

	public long longValue() {
		if (getValue() instanceof java.lang.Number) {
			return ((java.lang.Number)getValue()).longValue();
		}

		return Long.parseLong(getValue().toString());
	}

	public int intValue() {
		if (getValue() instanceof java.lang.Number) {
			return ((java.lang.Number)getValue()).intValue();
		}

		return Integer.parseInt(getValue().toString());
	}

	@NotNull
	public Number getAbsoluteValue() {
		// Dispatches on the concrete boxed type so the absolute value keeps that type, e.g. Long
		// -5 gives Long 5. Any other concrete type falls through to the exception.
		if (getConcreteType() == BigDecimal.class) {
			return new Number(((BigDecimal)getValue()).abs());
		} else if (getConcreteType() == Double.class) {
			return new Number(Math.abs((Double) getValue()));
		} else if (getConcreteType() == Float.class) {
			return new Number(Math.abs((Float) getValue()));
		} else if (getConcreteType() == Long.class) {
			return new Number(Math.abs((Long) getValue()));
		} else if (getConcreteType() == Integer.class) {
			return new Number(Math.abs((Integer) getValue()));
		}

		throw new IllegalStateException("Unexpected state.");
	}

	/**
	 * Only Integer and Long count, so a BigDecimal or Double holding 3 is not integral here.
	 */
	public boolean isIntegralValue() {
		return getConcreteType() == Integer.class || getConcreteType() == Long.class;
	}

	/**
	 * Matches by exact class identity against this class and the alternatives list. A null type
	 * gives false.
	 */
	public static boolean isNumericType(@Nullable Class<?> type) {
		if (type == null) {
			return false;
		}

		if (type == Number.class) {
			return true;
		}

		for (Class<?> allowed : _types) {
			if (type == allowed) {
				return true;
			}
		}

		return false;
	}

	/**
	 * A Number wrapper counts as numeric without checking the value it holds. Anything else is
	 * judged by its runtime class.
	 */
	public static boolean isNumeric(@Nullable Object value) {
		if (value == null) return false;
		if (value instanceof Number) {
			return true;
		}

		return isNumericType(value.getClass());
	}

	@Nullable
	public static Type targetNumericType(@Nullable Object lhs, @Nullable Object rhs) {
		// A null operand returns null, and the arithmetic callers pass that null straight back.
		if (lhs == null || rhs == null) {
			return null;
		}

		// If either operand's class is not numeric, both string forms must parse as BigDecimal:
		// "2.5" with 3 gives BigDecimal, while "abc" throws IllegalArgumentException.
		if (!isNumeric(lhs) || !isNumeric(rhs)) {
			try {
				new BigDecimal(lhs.toString());
				new BigDecimal(rhs.toString());
				return BigDecimal.class;
			} catch(Exception e) {
				throw new IllegalArgumentException("One or both of the arguments is not a supported Numeric type");
			}
		}

		Class<?> lhsClass = lhs.getClass();
		Class<?> rhsClass = rhs.getClass();
		// Widening order: a shared class wins, then any BigDecimal, then Double. Float paired with
		// Long also gives Double rather than Float. After that, any Float gives Float and any Long
		// gives Long. For example, Integer with Long gives Long, and Float with Integer gives
		// Float.
		if (lhsClass == rhsClass) {
			return lhsClass;
		}

		if (lhsClass == BigDecimal.class || rhsClass == BigDecimal.class) {
			return BigDecimal.class;
		}

		if (lhsClass == Double.class || rhsClass == Double.class
				|| (lhsClass == Float.class && rhsClass == Long.class) ||
				(lhsClass == Long.class && rhsClass == Float.class)) {
			return Double.class;
		}

		if (lhsClass == Float.class || rhsClass == Float.class) {
			return Float.class;
		}

		if (lhsClass == Long.class || rhsClass == Long.class) {
			return Long.class;
		}

		return Integer.class;
	}

	/**
	 * Reuses an operand that is already of the target class and parses the string form of any
	 * other, e.g. Integer 3 under target Long becomes 3L through Long.parseLong("3"). Any parse
	 * failure becomes IllegalArgumentException. At most one branch matches.
	 */
	private static Object[] getParsedArgs(Object lhs, Object rhs, Type targetClass) {
		Object[] args = new Object[2];
		try {
			if (targetClass == BigDecimal.class) {
				args[0] = lhs instanceof BigDecimal ? ((BigDecimal)lhs) : new BigDecimal(lhs.toString());
				args[1] = rhs instanceof BigDecimal ? (BigDecimal)rhs : new BigDecimal(rhs.toString());
			}

			if (targetClass == Double.class) {
				args[0] = lhs instanceof Double ? ((Double) lhs) : Double.parseDouble(lhs.toString());
				args[1] = rhs instanceof Double ? ((Double) rhs).doubleValue() : Double.parseDouble(rhs.toString());
			}

			if (targetClass == Float.class) {
				args[0] = lhs instanceof Float ? ((Float) lhs).floatValue() : Float.parseFloat(lhs.toString());
				args[1] = rhs instanceof Float ? ((Float) rhs).floatValue() : Float.parseFloat(rhs.toString());
			}

			if (targetClass == Long.class) {
				args[0] = lhs instanceof Long ? ((Long) lhs).longValue() : Long.parseLong(lhs.toString());
				args[1] = rhs instanceof Long ? ((Long) rhs).longValue() : Long.parseLong(rhs.toString());
			}

			if (targetClass == Integer.class) {
				args[0] = lhs instanceof Integer ? ((Integer) lhs).intValue() : Integer.parseInt(lhs.toString());
				args[1] = rhs instanceof Integer ? ((Integer) rhs).intValue() : Integer.parseInt(rhs.toString());
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("Exception detected while parsing arguments.");
		}

		return args;
	}

	/**
	 * The instance forms delegate to the static Object operations and wrap the raw result in a new
	 * Number. A null operand gives null instead of throwing.
	 */
	@Nullable
	public Number add(@Nullable Number number) {
		return number == null ? null : new Number(add(getValue(), number.getValue()));
	}

	@Nullable
	public Number subtract(@Nullable Number number) {
		return number == null ? null : new Number(subtract(getValue(), number.getValue()));
	}

	@Nullable
	public Number multiply(@Nullable Number number) {
		return number == null ? null : new Number(multiply(getValue(), number.getValue()));
	}

	@Nullable
	public Number divide(@Nullable Number number) {
		return number == null ? null : new Number(divide(getValue(), number.getValue()));
	}

	/**
	 * The static Number forms return null if either side is null; otherwise they wrap the
	 * Object-level result.
	 */
	@Nullable
	public static Number add(@Nullable Number left, @Nullable Number right) {
		return left == null || right == null ? null : new Number(add(left.getValue(), right.getValue()));
	}

	@Nullable
	public static Number subtract(@Nullable Number left, @Nullable Number right) {
		return left == null || right == null ? null : new Number(subtract(left.getValue(), right.getValue()));
	}

	@Nullable
	public static Number multiply(@Nullable Number left, @Nullable Number right) {
		return left == null || right == null ? null : new Number(multiply(left.getValue(), right.getValue()));
	}

	@Nullable
	public static Number divide(@Nullable Number left, @Nullable Number right) {
		return left == null || right == null ? null : new Number(divide(left.getValue(), right.getValue()));
	}

	@Nullable
	public static Object add(@NotNull Object lhs, @NotNull Object rhs) {
		Type targetClass = targetNumericType(lhs, rhs);

		if (targetClass == null) {
			return null;
		}

		Object[] args = getParsedArgs(lhs, rhs, targetClass);

		if (targetClass == BigDecimal.class) {
			return ((BigDecimal)args[0]).add((BigDecimal)args[1]);
		} else if (targetClass == Double.class) {
			return (Double)args[0] + (Double)args[1];
		} else if (targetClass == Float.class) {
			return (Float)args[0] + (Float)args[1];
		} else if (targetClass == Long.class) {
			try {
				// On long overflow the exact sum comes back as a BigInteger, e.g. Long.MAX_VALUE +
				// 1 gives 9223372036854775808.
				return Math.addExact((Long) args[0], (Long) args[1]);
			} catch (ArithmeticException e) {
				return BigInteger.valueOf((Long)args[0]).add(BigInteger.valueOf((Long) args[1]));
			}
		} else {
			try {
				// On int overflow the sum widens to a long: 2147483647 + 1 gives 2147483648L.
				return Math.addExact((Integer) args[0], (Integer) args[1]);
			} catch (ArithmeticException e) {
				return Long.valueOf((Integer) args[0]) + Long.valueOf((Integer) args[1]);
			}
		}
	}

	@Nullable
	public static Object subtract(@NotNull Object lhs, @NotNull Object rhs) {
		Type targetClass = targetNumericType(lhs, rhs);

		if (targetClass == null) {
			return null;
		}

		Object[] args = getParsedArgs(lhs, rhs, targetClass);

		if (targetClass == BigDecimal.class) {
			return ((BigDecimal)args[0]).subtract((BigDecimal)args[1]);
		} else if (targetClass == Double.class) {
			return (Double)args[0] - (Double)args[1];
		} else if (targetClass == Float.class) {
			return (Float)args[0] - (Float)args[1];
		} else if (targetClass == Long.class) {
			try {
				// Subtraction widens the same way as add: Long.MIN_VALUE - 1 becomes a BigInteger,
				// and int overflow becomes a long.
				return Math.subtractExact((Long) args[0], (Long) args[1]);
			} catch(ArithmeticException e) {
				return BigInteger.valueOf((Long)args[0]).subtract(BigInteger.valueOf((Long) args[1]));
			}
		} else {
			try {
				return Math.subtractExact((Integer) args[0], (Integer) args[1]);
			} catch(ArithmeticException e) {
				return Long.valueOf((Integer) args[0]) - Long.valueOf((Integer) args[1]);
			}
		}
	}

	@Nullable
	public static Object multiply(@NotNull Object lhs, @NotNull Object rhs) {
		Type targetClass = targetNumericType(lhs, rhs);

		if (targetClass == null) {
			return null;
		}

		Object[] args = getParsedArgs(lhs, rhs, targetClass);

		if (targetClass == BigDecimal.class) {
			return ((BigDecimal)args[0]).doubleValue() * ((BigDecimal)args[1]).doubleValue();
		} else if (targetClass == Double.class) {
			return (Double)args[0] * (Double)args[1];
		} else if (targetClass == Float.class) {
			return (Float)args[0] * (Float)args[1];
		} else if (targetClass == Long.class) {
			try {
				// Multiplication widens on overflow too: an int product such as 65536 * 65536
				// gives 4294967296L, and a long overflow gives a BigInteger.
				return Math.multiplyExact((Long) args[0], (Long) args[1]);
			} catch (ArithmeticException e) {
				return BigInteger.valueOf((Long)args[0]).multiply(BigInteger.valueOf((Long) args[1]));
			}
		} else {
			try {
				return Math.multiplyExact((Integer) args[0], (Integer) args[1]);
			} catch (ArithmeticException e) {
				return Long.valueOf((Integer) args[0]) * Long.valueOf((Integer) args[1]);
			}
		}
	}

	@Nullable
	public static Object divide(@NotNull Object lhs, @NotNull Object rhs) {
		Type targetClass = targetNumericType(lhs, rhs);

		if (targetClass == null) {
			return null;
		}

		Object[] args = getParsedArgs(lhs, rhs, targetClass);

		if (targetClass == BigDecimal.class) {
			// BigDecimal operands are divided as doubles, and tryLong returns a long when the
			// quotient is whole.
			double result = ((BigDecimal)args[0]).doubleValue() / ((BigDecimal)args[1]).doubleValue();
			return tryLong(result);
		} else if (targetClass == Double.class) {
			return (Double)args[0] / (Double)args[1];
		} else if (targetClass == Float.class) {
			return (Float)args[0] / (Float)args[1];
		} else if (targetClass == Long.class) {
			// Long division is done in double, so 7 / 2 gives 3.5 while 8 / 2 gives 4L through
			// tryLong.
			double result = ((Long)args[0]).longValue() * 1.0 / ((Long)args[1]).longValue();
			return tryLong(result);
		} else {
			// Integer division also goes through double: 9 / 3 gives Integer 3 and 1 / 2 gives
			// 0.5. A zero divisor yields Infinity or NaN as a double instead of throwing.
			double result = ((Integer)args[0]).intValue() * 1.0 / ((Integer)args[1]).intValue();
			if (result == ((int)result)) {
				return (int)result;
			} else {
				return result;
			}
		}
	}

	/**
	 * Unlike the other operations, integral remainders do not widen. Java's % keeps the dividend's
	 * sign, so -7 % 3 gives -1. A zero integral divisor throws ArithmeticException.
	 */
	public static Object modulo(Object lhs, Object rhs) {
		Type targetClass = targetNumericType(lhs, rhs);

		if (targetClass == null) {
			return null;
		}

		Object[] args = getParsedArgs(lhs, rhs, targetClass);

		if (targetClass == BigDecimal.class) {
			return ((BigDecimal)args[0]).remainder((BigDecimal)args[1]);
		} else if (targetClass == Double.class) {
			return (Double)args[0] % (Double)args[1];
		} else if (targetClass == Float.class) {
			return (Float)args[0] % (Float)args[1];
		} else if (targetClass == Long.class) {
			return (Long)args[0] % (Long)args[1];
		} else {
			return (Integer)args[0] % (Integer)args[1];
		}
	}

	/**
	 * Each predicate passes the compareTo outcomes it accepts as the two bounds: equal accepts
	 * only 0, greaterThanEqual accepts 0 or 1, and lessThan accepts only -1.
	 */
	public static Boolean equal(Object lhs, Object rhs) {
		return compare(lhs, rhs, 0, 0);
	}

	public static Boolean notEqual(Object lhs, Object rhs) {
		Boolean equal = equal(lhs, rhs);
		// A null from equal marks a failed comparison; it is passed through, not negated.
		return equal == null ? null : !equal;
	}

	public static Boolean greaterThan(Object lhs, Object rhs) {
		return compare(lhs, rhs, 1, 1);
	}

	public static Boolean greaterThanEqual(Object lhs, Object rhs) {
		return compare(lhs, rhs, 0, 1);
	}

	public static Boolean lessThan(Object lhs, Object rhs) {
		return compare(lhs, rhs, -1, -1);
	}

	public static Boolean lessThanEqual(Object lhs, Object rhs) {
		return compare(lhs, rhs, -1, 0);
	}

	/**
	 * A null operand gives false. An operand that cannot be parsed makes targetNumericType or
	 * getParsedArgs throw, and that case gives null, so callers can tell the two results apart.
	 */
	private static Boolean compare(Object lhs, Object rhs, int lowerBound, int upperBound) {
		try {
			Type targetClass = targetNumericType(lhs, rhs);

			if (targetClass == null) {
				return false;
			}

			Object[] args = getParsedArgs(lhs, rhs, targetClass);
			if (targetClass == BigDecimal.class) {
				// BigDecimal pairs are compared through their double values.
				return compare(asBigDecimal(args[0]).doubleValue(),
						asBigDecimal(args[1]).doubleValue(),
						lowerBound,
						upperBound);
			} else if (targetClass == Double.class) {
				return compare(asDouble(args[0]), asDouble(args[1]), lowerBound, upperBound);
			} else if (targetClass == Float.class) {
				return compare(asFloat(args[0]), asFloat(args[1]), lowerBound, upperBound);
			} else if (targetClass == Long.class) {
				return compare(asLong(args[0]), asLong(args[1]), lowerBound, upperBound);
			} else {
				return compare(asInteger(args[0]), asInteger(args[1]), lowerBound, upperBound);
			}
		} catch (Exception nfe) {
			return null;
		}
	}

	/**
	 * The equality test works because the boxed Integer, Long, Float and Double compareTo methods
	 * return exactly -1, 0 or 1.
	 */
	private static <T extends Comparable<T>> boolean compare(@NotNull T t1, @NotNull T t2, int lowerBound, int upperBound) {
		int result = t1.compareTo(t2);
		return result == lowerBound || result == upperBound;
	}

	/**
	 * The conversion helpers accept either a boxed number or a parseable string. asLong and
	 * asInteger truncate fractional boxed values.
	 */
	private static Double asDouble(Object object) {
		return object instanceof java.lang.Number ? ((java.lang.Number)object).doubleValue() : Double.parseDouble(object.toString());
	}

	private static Float asFloat(Object object) {
		return object instanceof java.lang.Number ? ((java.lang.Number)object).floatValue() : Float.parseFloat(object.toString());
	}

	private static Long asLong(Object object) {
		return object instanceof java.lang.Number ? ((java.lang.Number)object).longValue() : Long.parseLong(object.toString());
	}

	private static Integer asInteger(Object object) {
		return object instanceof java.lang.Number ? ((java.lang.Number)object).intValue() : Integer.parseInt(object.toString());
	}

	private static BigDecimal asBigDecimal(Object object) {
		return object instanceof BigDecimal ? ((BigDecimal)object) : new BigDecimal(object.toString());
	}

	/**
	 * 4.0 gives 4L and 3.5 stays 3.5. NaN never equals its cast, so it stays a double.
	 */
	private static Object tryLong(double result) {
		if (result == ((long)result)) {
			return (long)result;
		} else {
			return result;
		}
	}
}
