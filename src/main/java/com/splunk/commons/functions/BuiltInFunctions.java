package com.splunk.commons.functions;

import com.splunk.commons.CompatibilityLevel;
import com.splunk.commons.Unknown;
import com.splunk.commons.ast.antlr.SplV2Parser;
import com.splunk.commons.ast.nodes.IPredicate;
import com.splunk.commons.ast.nodes.ISearchPredicate;
import com.splunk.commons.ast.nodes.expressions.Number;
import com.splunk.commons.ast.nodes.expressions.Operator;
import com.splunk.commons.ast.nodes.expressions.TimeSpanNode;
import com.splunk.commons.relativetime.RelativeTime;
import com.splunk.commons.visitors.EvalCommandsVisitor;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A set of functions that are "built in" to the language. That is, they either
 * back language keywords and symbols or are called by the AST when simplifying
 * an expression.
 */
@SplExtension
public final class BuiltInFunctions {
    /**
     * Without UNICODE_CHARACTER_CLASS, \s matches only ASCII whitespace (space, \t, \n, \x0B, \f,
     * \r). Both patterns are compiled once and shared; Pattern instances are immutable, so
     * concurrent callers need no locking.
     */
    private static final Pattern LTRIM = Pattern.compile("^\\s+");
    /**
     * Without MULTILINE, $ matches at the end of input or before a final line terminator. \s+
     * consumes that terminator too, so a trailing "\n" is removed.
     */
    private static final Pattern RTRIM = Pattern.compile("\\s+$");

    /**
     * The private constructor exists because all members are static and the class is never
     * instantiated.
     */
    private BuiltInFunctions() {}

    /**
     * Helper function to convert an object to a {@link Number}.
     * @param value The value to convert to a Number.
     * @return The converted Number.
     */
    @SplScalarFunction(
            isHelper = true,
            alias = "_newNumber"
    )
    @NotNull
    public static Number newNumber(@NotNull final Object value) {
        // This wraps any non-null value, including one that is already a Number.
        return new Number(value);
    }

    @SplScalarFunction(
            isHelper = true,
            alias = "_newConditionalValue"
    )
    @NotNull
    public static ConditionalValue newConditionalValue(final Boolean condition, final Object value) {
        // These pairs feed case_ and validate, which scan them in argument order.
        return new ConditionalValue(condition, value);
    }

    /**
     * Helper function to compare two objects using the given operator.
     * @param operator The operator.
     * @param lhs The left-hand side of the comparison.
     * @param rhs The right-hand side of the comparison.
     * @param fillNull If {@code true}, return {@code true} if either {@code lhs}
     *                 or {@code rhs} are {@code null}.
     * @return {@code true} if the comparison is true; otherwise, {@code false}.
     */
    @SplScalarFunction(
            isHelper = true,
            alias = "_compare"
    )
    public static Boolean compare(
            @NotNull final Operator operator,
            @Nullable final Object lhs,
            @Nullable final Object rhs,
            final boolean fillNull
    ) {
        // Null is checked before anything else, so a null operand yields fillNull for every
        // operator, and even Unknown.VALUE on the other side does not change that. Moving this
        // test below the Unknown check would make a null compared with Unknown.VALUE return true.
        if (lhs == null || rhs == null) {
            return fillNull;
        }

        // This is an identity check against the single Unknown.VALUE instance. Any comparison with
        // it counts as satisfied, whatever the operator, so both EQUAL and NOT_EQUAL return true.
        if (lhs == Unknown.VALUE || rhs == Unknown.VALUE) {
            return true;
        }

        // If either side is numeric, the whole comparison is numeric, even when the other side is
        // a String. A string paired with a number therefore never reaches the lexicographic branch
        // below, so this test must stay ahead of the String test.
        if (Number.isNumeric(lhs) || Number.isNumeric(rhs)) {
            return compareNumbers(operator, lhs, rhs);
        }

        // The Boolean branch is taken only when both sides are Boolean. It supports only EQUAL and
        // NOT_EQUAL, so an ordering operator on two Booleans throws UnsupportedOperationException
        // instead of returning false.
        if (lhs instanceof Boolean && rhs instanceof Boolean) {
            return compare(operator, (Boolean)lhs, (Boolean)rhs);
        }

        // Only one side needs to be a String. The other side is compared through its toString, so
        // Boolean true against "true" is EQUAL. Ordering here is lexicographic, so "10" is less
        // than "9".
        if (lhs instanceof String || rhs instanceof String) {
            return compare(operator, lhs.toString(), rhs.toString());
        }

        // Operand pairs that match no rule above compare as false for every operator, NOT_EQUAL
        // included. An example is a Boolean against an object that is neither numeric nor a
        // String.
        return false;
    }

    @SplScalarFunction(
            isHelper = true,
            alias = "_not"
    )
    @NotNull
    public static Boolean not(@Nullable final Boolean value) {
        // A null value counts as false, so not(null) is true and the result is never null.
        return value == null || !value;
    }

    /**
     * Helper function to convert an array of Objects to an array of Numbers.
     * @param array The array to convert.
     * @return The converted array.
     */
    @SplScalarFunction(
            isHelper = true,
            alias = "_newNumberArray"
    )
    @NotNull
    public static Number[] newNumberArray(@NotNull final Object[] array) {
        final Number[] narray = new Number[array.length];
        for (int i = 0; i < narray.length; i++) {
            // Only the exact Number class is reused as is; any other element is wrapped in a new
            // Number. Elements must be non-null, because getClass on a null element throws
            // NullPointerException.
            narray[i] = (array[i].getClass() == Number.class) ? (Number)array[i] : new Number(array[i]);
        }
        return narray;
    }

    /**
     * Helper function to convert an array of Objects to an array of Strings.
     * @param array The array to convert.
     * @return The converted array.
     */
    @SplScalarFunction(
            isHelper = true,
            alias = "_newStringArray"
    )
    @NotNull
    public static String[] newStringArray(@NotNull final Object[] array) {
        final String[] sarray = new String[array.length];
        for (int i = 0; i < sarray.length; i++) {
            // Exact String elements are reused; others become their toString. Elements must be
            // non-null, because a null element throws NullPointerException.
            sarray[i] = (array[i].getClass() == String.class) ? (String)array[i] : array[i].toString();
        }
        return sarray;
    }

    /**
     * The overloads for one to ten elements all share the alias "_newArray", so a call resolves by
     * argument count. No fixed-arity overload exists beyond ten elements.
     */
    @SplScalarFunction(
            isHelper = true,
            alias = "_newArray"
    )
    @NotNull
    public static Object[] newArray(final Object o1) {
        return new Object[] { o1 };
    }

    @SplScalarFunction(
            isHelper = true,
            alias = "_newArray"
    )
    @NotNull
    public static Object[] newArray(final Object o1, final Object o2) {
        return new Object[] { o1, o2 };
    }

    @SplScalarFunction(
            isHelper = true,
            alias = "_newArray"
    )
    @NotNull
    public static Object[] newArray(final Object o1, final Object o2, final Object o3) {
        return new Object[] { o1, o2, o3 };
    }

    @SplScalarFunction(
            isHelper = true,
            alias = "_newArray"
    )
    @NotNull
    public static Object[] newArray(final Object o1, final Object o2, final Object o3, final Object o4) {
        return new Object[] { o1, o2, o3, o4 };
    }

    @SplScalarFunction(
            isHelper = true,
            alias = "_newArray"
    )
    @NotNull
    public static Object[] newArray(final Object o1, final Object o2, final Object o3, final Object o4, final Object o5) {
        return new Object[] { o1, o2, o3, o4, o5 };
    }

    @SplScalarFunction(
            isHelper = true,
            alias = "_newArray"
    )
    @NotNull
    public static Object[] newArray(final Object o1, final Object o2, final Object o3, final Object o4, final Object o5, final Object o6) {
        return new Object[] { o1, o2, o3, o4, o5, o6 };
    }

    @SplScalarFunction(
            isHelper = true,
            alias = "_newArray"
    )
    @NotNull
    public static Object[] newArray(final Object o1, final Object o2, final Object o3, final Object o4, final Object o5, final Object o6, final Object o7) {
        return new Object[] { o1, o2, o3, o4, o5, o6, o7 };
    }

    @SplScalarFunction(
            isHelper = true,
            alias = "_newArray"
    )
    @NotNull
    public static Object[] newArray(final Object o1, final Object o2, final Object o3, final Object o4, final Object o5, final Object o6, final Object o7, final Object o8) {
        return new Object[] { o1, o2, o3, o4, o5, o6, o7, o8 };
    }

    @SplScalarFunction(
            isHelper = true,
            alias = "_newArray"
    )
    @NotNull
    public static Object[] newArray(final Object o1, final Object o2, final Object o3, final Object o4, final Object o5, final Object o6, final Object o7, final Object o8, final Object o9) {
        return new Object[] { o1, o2, o3, o4, o5, o6, o7, o8, o9 };
    }

    @SplScalarFunction(
            isHelper = true,
            alias = "_newArray"
    )
    @NotNull
    public static Object[] newArray(final Object o1, final Object o2, final Object o3, final Object o4, final Object o5, final Object o6, final Object o7, final Object o8, final Object o9, final Object o10) {
        return new Object[] { o1, o2, o3, o4, o5, o6, o7, o8, o9, o10 };
    }

    // endregion ******************************************************************************

    // region Built-in Functions** **********************************************************

    @SplScalarFunction
    @Nullable
    public static InetAddress ip(@Nullable final Object field) throws UnknownHostException {
        // InetAddress.getByName parses an address literal directly, but a host name triggers a
        // resolver lookup that can block. An unresolvable name throws UnknownHostException.
        return field != null ? InetAddress.getByName(field.toString()) : null;
    }

    /**
     * Returns a combination of multiple saved searches to run when a trigger condition of
     * either the current search or the saved search combination is satisfied. An action
     * runs when either the current trigger condition evaluates as true or when the
     * referenced saved search combination's trigger condition is true.
     * @param trigger The condition to trigger a send and put operation to another searcher.
     *                An asterisk (*) can be used as a wildcard, for example saved_search*
     *                would match all searches starting with the string saved_search.
     * @param triggerOnce If {@code true}, only the first matching trigger will cause an action
     *                    to run; otherwise, triggers will run actions on every match.
     * @return The actions to execute.
     */
    @SplScalarFunction
    @NotNull
    public static Object[] actions(final String trigger, final boolean triggerOnce) {
        return actions(trigger, triggerOnce, (Object)null);
    }

    /**
     * Returns a combination of multiple saved searches to run when a trigger condition of
     * either the current search or the saved search combination is satisfied. An action
     * runs when either the current trigger condition evaluates as true or when the
     * referenced saved search combination's trigger condition is true.
     * @param trigger The condition to trigger a send and put operation to another searcher.
     *                An asterisk (*) can be used as a wildcard, for example saved_search*
     *                would match all searches starting with the string saved_search.
     * @param triggerOnce If {@code true}, only the first matching trigger will cause an action
     *                    to run; otherwise, triggers will run actions on every match.
     * @param metadata Any metadata to be passed to the action.
     * @return The actions to execute.
     */
    @SplScalarFunction
    @NotNull
    public static Object[] actions(final String trigger, final boolean triggerOnce, final Object metadata) {
        throw new IllegalStateException("The actions function is not implemented.");
    }

    /**
     * Returns a combination of multiple saved searches to run when a trigger condition of
     * either the current search or the saved search combination is satisfied. An action
     * runs when either the current trigger condition evaluates as true or when the
     * referenced saved search combination's trigger condition is true.
     * @param trigger The condition to trigger a send and put operation to another searcher.
     *                An asterisk (*) can be used as a wildcard, for example saved_search*
     *                would match all searches starting with the string saved_search.
     * @param triggerOnce If {@code true}, only the first matching trigger will cause an action
     *                    to run; otherwise, triggers will run actions on every match.
     * @param condition The condition to delay the send and put operation to another searcher
     *                  until the condition has been met. An asterisk (*) can be used as a
     *                  wildcard, for example saved_search* would match all searches starting
     *                  with the string saved_search.
     * @return The actions to execute.
     */
    @SplScalarFunction
    @NotNull
    public static Object[] actions(final String trigger, final boolean triggerOnce, final Predicate<Object> condition) {
        throw new IllegalStateException("The actions function is not implemented.");
    }

    /**
     * Returns a combination of multiple saved searches to run when a trigger condition of
     * either the current search or the saved search combination is satisfied. An action
     * runs when either the current trigger condition evaluates as true or when the
     * referenced saved search combination's trigger condition is true.
     * @param trigger The condition to trigger a send and put operation to another searcher.
     *                An asterisk (*) can be used as a wildcard, for example saved_search*
     *                would match all searches starting with the string saved_search.
     * @param triggerOnce If {@code true}, only the first matching trigger will cause an action
     *                    to run; otherwise, triggers will run actions on every match.
     * @param condition The condition to delay the send and put operation to another searcher
     *                  until the condition has been met. An asterisk (*) can be used as a
     *                  wildcard, for example saved_search* would match all searches starting
     *                  with the string saved_search.
     * @param metadata Any metadata to pass to the other search as part of the remote dataset.
     * @return The actions to execute.
     */
    @SplScalarFunction
    @NotNull
    public static Object[] actions(final String trigger, final boolean triggerOnce, final Predicate<Object> condition, final Object metadata) {
        throw new IllegalStateException("The actions function is not implemented.");
    }

    /**
     * Returns the value of a specified field.
     */
    @SplScalarFunction
    public static Object auto(Object field) {
        // The field value is passed through unchanged, including null.
        return field;
    }

    /**
     * Returns the absolute value of {@code value}.
     * @param value The value for which you want to know the absolute value.
     * @return The absolute value of a number.
     */
    @SplScalarFunction
    @Nullable
    public static Number abs(@Nullable final Number value) {
        // Null in gives null out; otherwise Number computes the magnitude.
        return value == null ? null : value.getAbsoluteValue();
    }

    /**
     * Returns the arc cosine of {@code value}.
     * @param value The value of the cosine.
     * @return The arc cosine value, in radians.
     */
    @SplScalarFunction
    @Nullable
    public static Number acos(@Nullable final Number value) {
        // Math.acos returns NaN for input outside [-1, 1]. The result is in [0, pi].
        return value == null ? null : new Number(Math.acos(value.doubleValue()));
    }

    /**
     * Returns the hyperbolic arccosine of {@code value}.
     * @param value The value of the cosine.
     * @return The angle, in radians, whose hyperbolic cosine is the specified number.
     */
    @SplScalarFunction
    @NotNull
    public static Number acosh(final Number value) {
        throw new IllegalStateException("The acosh function is not implemented.");
    }

    /**
     * Returns the arcsine of {@code value}.
     * @param value The sine value.
     * @return The arcsine of a number. The number must be less than or equal to 1.
     */
    @SplScalarFunction
    @Nullable
    public static Number asin(@Nullable final Number value) {
        // Math.asin returns NaN for input outside [-1, 1]. The result is in [-pi/2, pi/2].
        return value == null ? null : new Number(Math.asin(value.doubleValue()));
    }

    /**
     * Returns the inverse hyperbolic sine of {@code value}.
     * @param value The value of the sine.
     * @return The angle, in radians, whose hyperbolic sine is the specified number.
     */
    @SplScalarFunction
    @NotNull
    public static Number asinh(final Number value) {
        throw new IllegalStateException("The asinh function is not implemented.");
    }

    /**
     * Returns the arctangent of {@code value}.
     * @param value The tangent of {@code value}.
     * @return The angle, in radians, whose tangent is the specified number.
     */
    @SplScalarFunction
    @Nullable
    public static Number atan(@Nullable final Number value) {
        return value == null ? null : new Number(Math.atan(value.doubleValue()));
    }

    /**
     * Returns the arctangent of {@code value1} / {@code value2}.
     * @param value1 The y coordinate.
     * @param value2 The x coordinate.
     * @return The angle, in radians, between the X axis and the point (x, y).
     */
    @SplScalarFunction
    @Nullable
    public static Number atan2(@Nullable final Number value1, @Nullable final Number value2) {
        // The argument order is y then x, so atan2(1, 0) is pi/2. Either argument being null gives
        // null.
        return (value1 == null || value2 == null) ? null : new Number(Math.atan2(value1.doubleValue(), value2.doubleValue()));
    }

    /**
     * Returns the inverse hyperbolic tangent of {@code value}.
     * @param value The value of the tangent.
     * @return The angle, in radians, whose hyperbolic tangent is the specified number.
     */
    @SplScalarFunction
    @NotNull
    public static Number atanh(final Number value) {
        throw new IllegalStateException("The atanh function is not implemented.");
    }

    /**
     * Returns the first part of a bin description.
     * @param x The first part of the name, version, or range of a bin.
     * @return The string of the first part described in the bin description.
     */
    @SplScalarFunction
    @NotNull
    public static Object bin(final Object... x) {
        throw new IllegalStateException("The bin function is not implemented.");
    }

    @SplScalarFunction
    @Nullable
    public static Object case_(@NotNull final ConditionalValue... conditionals) {
        // The first pair whose condition holds wins, in argument order, and later pairs are not
        // examined. When no condition holds, including when no pairs are given, the result is
        // null.
        for (final ConditionalValue cv : conditionals) {
            if (cv.condition) {
                return cv.value;
            }
        }

        return null;
    }

    @SplScalarFunction
    @Nullable
    public static Number ceiling(@Nullable final Number value) {
        // Rounding happens in double, so integers beyond 2^53 may lose precision. For example,
        // ceiling(-1.5) is -1.0.
        return value == null ? null : new Number(Math.ceil(value.doubleValue()));
    }

    @SplScalarFunction
    @Nullable
    public static Number ceil(final Number value) {
        // This is an alias; the behavior, including null handling, is that of ceiling.
        return ceiling(value);
    }

    /**
     * Takes as its inputs an IP address and a cidr (classless inter-domain routing) block,
     * and will return true if the IP address belongs to that block.
     * @param cidr The CIDR notation block to match.
     * @param ip An IP address.
     * @return {@code true} if {@code ip} matches {@code cidr}; otherwise, {@code false}.
     */
    @SplScalarFunction
    @NotNull
    public static Boolean cidrmatch(final String cidr, final String ip) {
        throw new IllegalStateException("The cidrmatch function is not implemented.");
    }

    /**
     * Returns the first value in a list of values that are not null.
     * @param values The values to check for null.
     * @return The first non-null value or {@code null} if there are no non-null values.
     */
    @SplScalarFunction
    @Nullable
    public static Object coalesce(@Nullable final Object... values) {
        // Both a null varargs array and an empty one fall through to null.
        if (values != null) {
            for (final Object o : values) {
                if (o != null) {
                    return o;
                }
            }
        }

        return null;
    }

    /**
     * Extracts the command names from a query.
     * @param spl The SPL text to process.
     * @return The command names.
     */
    @SplScalarFunction
    @Nullable
    public static String[] commands(@NotNull String spl) {
        final SplV2Parser parser = new SplV2Parser();
        // Parsing always uses CompatibilityLevel.LATEST, independent of the caller's level.
        final SplV2Parser.ParseResult result = parser.parseQuery(spl, CompatibilityLevel.LATEST);
        // A query that fails to parse yields null rather than an exception.
        if (result.isError()) {
            return null;
        }

        final List<String> commands = result.getNode().accept(new EvalCommandsVisitor());
        // Command names are returned in the order the visitor reports them.
        return commands.toArray(new String[0]);
    }

    /**
     * Calculates the cosine of {@code value}.
     */
    @SplScalarFunction
    @Nullable
    public static Number cos(@Nullable final Number value) {
        return value == null ? null : new Number(Math.cos(value.doubleValue()));
    }

    /**
     * Calculates the hyperbolic cosine of {@code value}.
     */
    @SplScalarFunction
    @Nullable
    public static Number cosh(@Nullable final Number value) {
        return value == null ? null : new Number(Math.cosh(value.doubleValue()));
    }

    /**
     * Allows you to compute expressions. The result of the computation is a field.
     * If the eval expression that is attempting to give a field a name is identical
     * to the name of an existing field, and the eval expression is what writes row
     * data to a field by that existing name, the eval expression overwrites all row
     * data in that field.
     * @param value The value to be calculated and returned.
     * @return {@code value}.
     */
    @SplScalarFunction(allowedInSpl2 = false)
    @Nullable
    public static Object eval(@Nullable final Object value) {
        // The value is returned unchanged; eval only names the computation in the query.
        return value;
    }

    /**
     * Returns {@code value} as is.
     * @param value The value.
     * @return {@code value}.
     */
    @SplScalarFunction
    public static Number exact(final Number value) {
        return value;
    }

    /**
     * Computes the exponential function remember the formula is {@code E<sup>value</sup>}.
     * @param value The exponent of the exponential function.
     * @return The exponential function of the field.
     */
    @SplScalarFunction
    @NotNull
    public static Number exp(final Number value) {
        throw new IllegalStateException("The exp function is not implemented.");
    }

    /**
     * Returns false.
     * @return {@code false}
     */
    @SplScalarFunction(allowedInSpl2 = false)
    @NotNull
    public static Boolean false_() {
        return false;
    }

    /**
     * Returns the floor of a number. The floor function rounds a number down to the next
     * smallest whole number.
     * @param value The value to floor.
     * @return The floor of the value or {@code null} if the value is {@code null}.
     */
    @SplScalarFunction
    @Nullable
    public static Number floor(@Nullable final Number value) {
        // The computation is in double, so floor(-1.5) is -2.0 and not -1.0. Longs beyond 2^53
        // lose precision.
        return value == null ? null : new Number(Math.floor(value.doubleValue()));
    }

    /**
     * Returns the square root of the sum of the squares of the given values.
     */
    @SplScalarFunction
    @Nullable
    public static Number hypot(@Nullable final Number x, @Nullable final Number y) {
        // Math.hypot avoids overflow in the intermediate squares. For example, hypot(3, 4) gives
        // 5.0.
        return x == null || y == null ? null : new Number(Math.hypot(x.doubleValue(), y.doubleValue()));
    }

    /**
     * Evaluates whether an expression is true or false. If the expression evaluates to
     * {@code true}, the eval function will return the second argument. If the expression
     * is {@code not true}, the eval function will return the third argument.
     * @param value The expression the function is to evaluate.
     * @param trueValue The value if the expression is {@code true}.
     * @param falseValue The value if the expression is {@code false}.
     * @return {@code trueValue} if {@code value} is {@code true}; otherwise, {@code falseValue}.
     */
    @SplScalarFunction
    public static Object if_(final Boolean value, final Object trueValue, final Object falseValue) {
        // The Boolean is unboxed, so a null condition throws NullPointerException instead of
        // choosing falseValue.
        if (value) {
            return trueValue;
        }

        return falseValue;
    }

    /**
     * Tests if the {@code field} argument is a member of a value list.
     * @param field The field to search for in the list.
     * @param set The values to search.
     * @return {@code true} if {@code field} is a member of the list of {@code values}.
     */
    @SplScalarFunction
    @NotNull
    public static Boolean in(@Nullable final Object field, @NotNull final Object... set) {
        // Membership uses equals, so types must match exactly; Integer 1 is not equal to Long 1. A
        // null field is never a member, even when the set contains null.
        if (field != null) {
            for (final Object s : set) {
                if (field.equals(s)) {
                    return true;
                }
            }

            return false;
        }

        return false;
    }

    /**
     * Returns the index name where the event exists.
     * @param values Wildcard values of indexes.
     * @return The index name of the event. For example, main, _internal.
     */
    @SplScalarFunction
    @NotNull
    public static Object[] indexes(@SplParameter(isWildcardAllowed = true) @Nullable final Object... values) {
        throw new IllegalStateException("The indexes function is not implemented.");
    }

    /**
     * Tests if {@code value} is of type {@link Boolean}.
     * @param value The value to test.
     * @return {@code true} if {@code value} is of type {@code Boolean}.
     */
    @SplScalarFunction
    @Nullable
    public static Boolean isbool(@Nullable final Object value) {
        // Null input yields null rather than false. Only the exact Boolean class counts.
        return value == null ? null : value.getClass() == Boolean.class;
    }

    /**
     * Tests if {@code value} is of type {@link Integer}, {@link Long} or an integral {@link Number}.
     * @param value The value to test.
     * @return {@code true} if {@code value} is of type {@link Integer}, {@link Long} or integral {@link Number}.
     */
    @SplScalarFunction
    @Nullable
    public static Boolean isint(@Nullable final Object value) {
        if (value == null) {
            return null;
        }

        // Exact class checks are used, so Short, Byte and subclasses fall through to false. Only
        // the Number class asks about integral value, which lets a Number holding 3.0 pass while
        // holding 3.5 does not.
        if (value.getClass() == Integer.class) {
            return true;
        }

        if (value.getClass() == Long.class) {
            return true;
        }

        if (value.getClass() == Number.class) {
            return ((Number)value).isIntegralValue();
        }

        return false;
    }

    /**
     * Tests if {@code value} is {@code not null}.
     * @param value The value for which to test.
     * @return {@code true} if {@code value} is {@code not null}.
     */
    @SplScalarFunction
    @Nullable
    public static Boolean isnotnull(@Nullable final Object value) {
        return value != null;
    }

    /**
     * Tests if {@code value} is {@code null}.
     * @param value The value for which to test.
     * @return {@code true} if {@code value} is {@code null}.
     */
    @SplScalarFunction
    @Nullable
    public static Boolean isnull(@Nullable final Object value) {
        return value == null;
    }

    /**
     * Tests if {@code value} is of type {@link Number}.
     * @param value The value to test.
     * @return {@code true} if {@code value} is of type {@link Number}.
     */
    @SplScalarFunction
    public static Boolean isnum(final Object value) {
        return Number.isNumeric(value);
    }

    /**
     * Tests if {@code value} is of type {@link String}.
     * @param value The value to test.
     * @return {@code true} if {@code value} is of type {@link String}.
     */
    @SplScalarFunction
    @Nullable
    public static Boolean isstr(@Nullable final Object value) {
        // Unlike isbool, null input yields false here rather than null.
        return value != null && value.getClass() == String.class;
    }

    /**
     * Accepts string of valid JSON and returns an object of it.
     * @param str JSON string to evaluate.
     * @return JSON object.
     */
    @SplScalarFunction
    @NotNull
    public static Object json(final String str) {
        throw new IllegalStateException("The json function is not implemented.");
    }

    /**
     * Evaluates whether a value can be parsed as JSON. Returns TRUE or false.
     * @param str JSON string to evaluate.
     * @return {@code true} if {@code str} is a valid JSON; otherwise {@code false}.
     */
    @SplScalarFunction
    @NotNull
    public static Boolean json_valid(final String str) {
        throw new IllegalStateException("The json_valid function is not implemented.");
    }

    /**
     * Creates a JSON object from input key and value pairs.
     * @param keyValuePair The key/value pairs with which to make a JSON object.
     * @return A JSON object.
     */
    @SplScalarFunction
    @NotNull
    public static Object json_object(final JsonKeyValuePair... keyValuePair) {
        throw new IllegalStateException("The json_object function is not implemented.");
    }

    /**
     * Creates a JSON array from a set of input items.
     * @param item The item to make into a JSON array.
     * @return A JSON array.
     */
    @SplScalarFunction
    @NotNull
    public static Object json_array(final Object... item) {
        throw new IllegalStateException("The json_array function is not implemented.");
    }

    /**
     * Extract fields from JSON.
     * @param json Valid JSON object.
     * @param path JSON path to extract value from.
     * @return Value from JSON.
     */
    @SplScalarFunction
    @NotNull
    public static Object json_extract(final Object json, final String... path) {
        throw new IllegalStateException("The json_extract function is not implemented.");
    }

    /**
     * Adds new values to a JSON object or overwrites existing keys with new values.
     * @param json Valid JSON.
     * @param keyValuePair Key and values.
     * @return Valid JSON.
     */
    @SplScalarFunction
    @NotNull
    public static Object json_set(final Object json, final JsonKeyValuePair... keyValuePair) {
        throw new IllegalStateException("The json_set function is not implemented.");
    }

    /**
     * Returns a count of the {@link Character}s of a {@link String} value.
     * @param value The value to measure.
     * @return The number of {@link Character}s in the value.
     */
    @SplScalarFunction
    @Nullable
    public static Integer len(@Nullable final Object value) {
        if (value == null) {
            return null;
        }

        // length() counts UTF-16 code units, so a character outside the Basic Multilingual Plane
        // counts as 2.
        if (value instanceof String) {
            return ((String)value).length();
        }

        // Numeric values are measured by their toString text; for example, Integer 1234 gives 4.
        // Any other type, such as Boolean, yields null.
        if (isnum(value)) {
            return value.toString().length();
        }

        return null;
    }

    /**
     * Returns TRUE if and only if field is like the SQL pattern string.
     * @param value The value to compare.
     * @param pattern The pattern to use for matching.
     * @return {@code true} if {@code value} matches {@code pattern}; otherwise, {@code false}.
     */
    @SplScalarFunction
    @NotNull
    public static Boolean like(final String value, final String pattern) {
        throw new IllegalStateException("The like function is not implemented.");
    }

    /**
     * Returns the natural log of a field.
     * @param value The value to log.
     * @return The natural log of {@code value}.
     */
    @SplScalarFunction
    @Nullable
    public static Number ln(@Nullable final Number value) {
        // Math.log returns NaN for negative input and negative infinity for 0.
        return value == null ? null : new Number(Math.log(value.doubleValue()));
    }

    /**
     * Returns the base-10 logarithm of {@code value}.
     * @param value The value to log.
     * @return The log of {@code value}.
     */
    @SplScalarFunction
    @Nullable
    public static Number log(@Nullable final Number value) {
        // Math.log10 returns NaN for negative input and negative infinity for 0. For example,
        // log(1000) is 3.0.
        return value == null ? null : new Number(Math.log10(value.doubleValue()));
    }

    /**
     * Returns the logarithm of {@code value} in the given base.
     * @param value The value to log.
     * @param base The logarithm base.
     * @return The log of {@code value}.
     */
    @SplScalarFunction
    @NotNull
    public static Number log(final Number value, final Integer base) {
        throw new IllegalStateException("The log(value,base) function is not implemented.");
    }

    /**
     * Returns the {@link String} value in all lowercase letters.
     * @param value The value to convert to lowercase.
     * @return {@code value} in all lowercase letters.
     */
    @SplScalarFunction
    @Nullable
    public static String lower(@Nullable final String value) {
        // toLowerCase() without an argument uses the default locale, so results for characters
        // such as 'I' depend on it.
        return value == null ? null : value.toLowerCase();
    }

    /**
     * Removes leading whitespace from a {@link String} value.
     * @param value The value to trim.
     * @return {@code value} with all leading whitespace removed.
     */
    @SplScalarFunction
    @Nullable
    public static String ltrim(@Nullable final String value) {
        return value == null ? null : LTRIM.matcher(value).replaceAll("");
    }

    /**
     * Removes leading {@link Character}s from a string value.
     * @param value The value to trim.
     * @param trimChars The {@code Character} or {@link String} of {@link Character}s to remove.
     * @return {@code value} with all leading {@code trimChars} removed.
     */
    @SplScalarFunction
    @NotNull
    public static String ltrim(final String value, final String trimChars) {
        throw new IllegalStateException("The ltrim function is not implemented.");
    }

    /**
     * Returns TRUE if and only if field matches the regex pattern string.
     * @param subject The string to search for a match.
     * @param regex A regular expression to match against {@code subject}.
     * @return {@code true} if there is a match; otherwise, {@code false}.
     */
    @SplScalarFunction
    @NotNull
    public static Boolean match(final String subject, final String regex) {
        throw new IllegalStateException("The like function is not implemented.");
    }

    /**
     * Returns the maximum of matching values from a list of lexicographical string values.
     * @param value The first value.
     * @param values The values for which to find a maximum, in lexicographical order.
     * @return The largest matching value.
     */
    @SplScalarFunction
    @Nullable
    public static String max(final String value, @Nullable final String... values) {
        // The first argument may be null; null entries are skipped throughout. The result is null
        // only when every argument is null or values is empty.
        String max = value;
        if (values != null) {
            for (final String v : values) {
                if (v != null) {
                    if (max == null) {
                        max = v;
                    } else {
                        // compareTo is case-sensitive UTF-16 ordering, so "a" beats "Z". On a tie
                        // the current max is kept, which means the earliest of equal strings wins.
                        max = v.compareTo(max) > 0 ? v : max;
                    }
                }
            }
        }

        return max;
    }

    /**
     * Takes two or more {@link Number}s and returns the maximum value.
     * @param value The first value to check.
     * @param values The values with which to find a maximum.
     * @return The maximum value or {@code null} if no matching values are found.
     */
    @SplScalarFunction
    @Nullable
    public static Number max(final Number value, @Nullable final Number... values) {
        Number max = value;
        if (values != null) {
            for (final Number v : values) {
                if (v != null) {
                    if (max == null) {
                        max = v;
                    } else {
                        // On a tie, greaterThan is false, so the later argument replaces the
                        // current max. Equal numbers keep the last one seen, unlike the String
                        // max, which keeps the first.
                        max = Number.greaterThan(max.getValue(), v.getValue()) ? max : v;
                    }
                }
            }
        }

        return max;
    }

    /**
     * Returns the MD5 hash of a string value.
     * @param value The string to hash.
     * @return The MD5 hash of {@code value} or {@code null} if {@code value} is {@code null}.
     */
    @SplScalarFunction
    @Nullable
    public static String md5(@Nullable final String value) {
        if (value == null) {
            return null;
        }

        try {
            final MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes() with no argument encodes with the platform default charset. The digest of
            // non-ASCII text therefore depends on that setting.
            md.update(value.getBytes());

            final byte[] digest = md.digest();
            // printHexBinary yields two uppercase hex digits per byte, and the result is
            // lowercased. An MD5 digest always gives 32 lowercase characters.
            return DatatypeConverter.printHexBinary(digest).toLowerCase();

        } catch (final NoSuchAlgorithmException nsae) {
            return null;
        }
    }

    /**
     * Takes a list of strings and returns the minimum lexicographical value.
     * @param value The first value.
     * @param values The values.
     * @return The minimum lexicographical value.
     */
    @SplScalarFunction
    @Nullable
    public static String min(final String value, @Nullable final String... values) {
        // Nulls are skipped and the first non-null becomes the starting point. On equal strings
        // the earlier one is kept, and the result is null only when no argument is non-null.
        String min = value;
        if (values != null) {
            for (final String v : values) {
                if (v != null) {
                    if (min == null) {
                        min = v;
                    } else {
                        // Lexicographic, case-sensitive ordering applies, so "B" is smaller than
                        // "a".
                        min = v.compareTo(min) < 0 ? v : min;
                    }
                }
            }
        }

        return min;
    }

    /**
     * Takes two or more {@link Number}s and returns the minimum value.
     * @param value The first value.
     * @param values The values for which to find a minimum.
     * @return The minimum value.
     */
    @SplScalarFunction
    @NotNull
    public static Number min(final Number value, final Number... values) {
        throw new IllegalStateException("The min(n1,n2,...n) function is not implemented.");
    }

    /**
     * Combines the values from two array arguments into a single multivalue array.
     * @param left The left-hand side multivalue.
     * @param right The right-hand side value(s).
     * @return An array with the appended values.
     */
    @SplScalarFunction
    @NotNull
    public static Object[] mvappend(@NotNull final Object left, @NotNull final Object... right) {
        // Only an exact Object[] is spread into the result. A typed array such as String[] fails
        // this class test and becomes a single element. Arrays inside right are never flattened,
        // so {a,b} plus (c) gives {a,b,c}, but "x" plus ({c}) gives {"x", {c}}.
        if (left.getClass() == Object[].class) {
            // copyOf allocates the combined length up front, and arraycopy fills the tail starting
            // at the old length. For a left of length 2 and a right of length 3, indices 2 to 4
            // receive right.
            final Object[] result = Arrays.copyOf(((Object[])left), ((Object[])left).length + right.length);
            System.arraycopy(right, 0, result, ((Object[])left).length, right.length);
            return result;

        } else {
            final Object[] result = new Object[1 + right.length];
            result[0] = left;
            System.arraycopy(right, 0, result, 1, right.length);
            return result;
        }
    }

    /**
     * Returns the count of fields or values in a multivalue field.
     * @param values The values to count.
     * @return The count of values or {@code null} if {@code values} is {@code null}.
     */
    @SplScalarFunction
    @Nullable
    public static Integer mvcount(@Nullable final Object[] values) {
        // A null array gives null, while an empty array gives 0.
        return values == null ? null : values.length;
    }

    /**
     * Removes any duplicate values from a multivalue field.
     * @param values The values to deduplicate.
     * @return An array of the deduplicated values; empty array if there are no non-duplicate
     * values in the set.
     */
    @SplScalarFunction
    @NotNull
    public static Object[] mvdedup(final Object[] values) {
        throw new IllegalStateException("The mvdedup(array) function is not implemented.");
    }

    /**
     * Filters a multi-value (mv) field based on the condition specified in the {@code filter}.
     * @param predicate The predicate to evaluate.
     * @return The values that matched the predicate.
     */
    @SplScalarFunction
    @NotNull
    public static Object[] mvfilter(final IPredicate predicate) {
        throw new IllegalStateException("The mvdedup function is not implemented.");
    }

    /**
     * Finds a value in a multi-value field that matches a regex string.
     * @param values The set of values to search.
     * @param regex A regular expression to match.
     * @return The index of the first value to match {@code regex}; otherwise, {@code -1}.
     */
    @SplScalarFunction
    @NotNull
    public static Integer mvfind(final Object[] values, final String regex) {
        throw new IllegalStateException("The mvdedup(array, regex) function is not implemented.");
    }

    /**
     * Returns the specified values of a multivalued field, based on index values. Returns
     * a single value or a multivalued field, depending on the selected values.
     * @param values A series of values.
     * @param startIndex The index of the first value to return.
     * @return The portion of {@code values} starting from {@code startIndex} up to the last index.
     */
    @SplScalarFunction
    @NotNull
    public static Object[] mvindex(@NotNull final Object[] values, final Integer startIndex) {
        return mvindex(values, startIndex, values.length);
    }

    /**
     * Returns the specified values of a multivalued field, based on index values. Returns
     * a single value or a multivalued field, depending on the selected values.
     * @param values A series of values.
     * @param startIndex The index of the first value to return.
     * @param endIndex The index after the last value to return.
     * @return The subset of {@code values} starting from {@code startIndex} to {@code endIndex}.
     */
    @SplScalarFunction
    @NotNull
    public static Object[] mvindex(@NotNull final Object[] values, final Integer startIndex, final Integer endIndex) {
        // Arrays.copyOfRange treats endIndex as exclusive and throws IllegalArgumentException when
        // startIndex is greater than endIndex. It throws ArrayIndexOutOfBoundsException when
        // startIndex is negative or beyond the length, and pads with nulls when endIndex is past
        // the end. Null indices throw on unboxing.
        return Arrays.copyOfRange(values, startIndex, endIndex);
    }

    /**
     * Combines the values of a multivalued field into a single value, delimited by the value
     * of the delimiter string.
     * @param values A set of values to join.
     * @param separator The string to separate the values.
     * @return The joined string.
     */
    @SplScalarFunction
    @Nullable
    public static String mvjoin(@Nullable final Object[] values, final String separator) {
        if (values == null || values.length == 0) {
            return null;

        } else if (values.length == 1) {
            // A single value returns its toString with no separator applied. A null or empty array
            // returns null rather than "".
            return values[0].toString();

        } else {
            // The first element goes through toString, so it must be non-null. Later elements go
            // through append, which writes a null element, and a null separator, as the text
            // "null". For example, {a,b,c} joined with ", " gives "a, b, c".
            final StringBuilder builder = new StringBuilder(values[0].toString());
            for (int i = 1; i < values.length; i++) {
                builder.append(separator).append(values[i]);
            }

            return builder.toString();
        }
    }

    /**
     * Creates a multivalued field that contains a range of values.
     * @param start The minimum value of the range.
     * @param end The end-value of the range.
     * @return The set of values in {@code [start, end)}.
     */
    @SplScalarFunction
    @NotNull
    public static Object[] mvrange(final Number start, final Number end) {
        // The two-argument form uses a step of 1.
        return mvrange(start, end, new Number(1));
    }

    /**
     * Creates a multivalued field that contains a range of values.
     * @param start The minimum value of the range.
     * @param end The end-value of the range.
     * @param step The step value to use.
     * @return The set of values in {@code [start, end)} using the given increment.
     */
    @SplScalarFunction
    @NotNull
    public static Object[] mvrange(final Number start, final Number end, final Number step) {
        throw new IllegalStateException("The mvrange(start,end,step) function is not implemented.");
    }

    /**
     * Creates a multivalued field that contains a range of values.
     * @param start The minimum value of the range.
     * @param end The end-value of the range.
     * @param timeSpanNode The timespan to apply to the range.
     * @return The set of values in {@code [start, end)} using the given timespan.
     */
    @SplScalarFunction
    @NotNull
    public static Object[] mvrange(final Long start, final Long end, final TimeSpanNode timeSpanNode) {
        throw new IllegalStateException("The mvrange(start,end,timespan) function is not implemented.");
    }

    /**
     * Sorts the values of a multivalued field lexicographically.
     * @param values The values to sort.
     * @return The sorted field.
     */
    @SplScalarFunction
    @NotNull
    public static Object[] mvsort(final Object[] values) {
        throw new IllegalStateException("The mvsort function is not implemented.");
    }

    /**
     * Takes two multivalued fields as an input and returns a single multivalued
     * field whose values are the result of the concatenation of matching pairs
     * of the input.
     * @param left An array of values.
     * @param right An array of values.
     * @return The combined array.
     */
    @SplScalarFunction
    @NotNull
    public static Object[] mvzip(final Object[] left, final Object[] right) {
        // The two-argument form joins each pair with ",".
        return mvzip(left, right, ",");
    }

    /**
     * Takes two multivalued fields as an input and returns a single multivalued
     * field whose values are the result of the concatenation of matching pairs
     * of the input.
     * @param left The left side of the field pair to concatenate.
     * @param right The right side of the field pair to concatenate.
     * @param delimiter The delimiter to use between the left and right side value.
     * @return The combined array.
     */
    @SplScalarFunction
    @NotNull
    public static Object[] mvzip(final Object[] left, final Object[] right, final String delimiter) {
        throw new IllegalStateException("The mvzip function is not implemented.");
    }

    /**
     * Returns the Unix time.
     * @return The Unix time.
     */
    @SplScalarFunction
    @NotNull
    public static Long now() {
        throw new IllegalStateException("The now function is not implemented.");
    }

    /**
     * Returns {@code null}.
     * @return {@code null}
     */
    @SplScalarFunction(allowedInSpl2 = false)
    @Nullable
    public static Object null_() {
        return null;
    }

    /**
     * Given two arguments, the {@code nullif} function compares the two arguments.
     * This function will return {@code null} if the first argument to {@code nullif}
     * is the same value as the second argument to {@code nullif}. Otherwise,
     * {@code nullif} returns the first argument.
     * @param x The first value.
     * @param y The second value.
     * @return {@code null} if {@code x} and {@code y} are the same value; otherwise, {@code x}.
     */
    @SplScalarFunction
    @NotNull
    public static Object nullif(final Object x, final Object y) {
        throw new IllegalStateException("The nullif function is not implemented.");
    }

    /**
     * Returns pi as a decimal value, 3.14.
     * @return The value of Pi.
     */
    @SplScalarFunction
    public static Double pi() {
        // This returns a Double rather than a Number; its full precision is Math.PI, not 3.14.
        return Math.PI;
    }

    /**
     * Takes a base x number and returns the value of that number raised to the power of y,
     * $x^y$. For example, the function pow(3,2) returns the value of 9.
     * @param x The base value.
     * @param y The exponent.
     * @return {@code x} raised to {@code y}.
     */
    @SplScalarFunction
    @NotNull
    public static Number pow(final Number x, final Number y) {
        throw new IllegalStateException("The pow function is not implemented.");
    }

    /**
     * Builds a string like printf.
     * @param format The format string to use.
     * @param values The values to plug into the format string.
     * @return The formatted string.
     */
    @SplScalarFunction
    @NotNull
    public static String printf(final String format, final Object... values) {
        throw new IllegalStateException("The printf function is not implemented.");
    }

    /**
     * Returns a pseudo-random number.
     * @return The pseudo-random number.
     */
    @SplScalarFunction
    @NotNull
    public static Integer random() {
        throw new IllegalStateException("The random function is not implemented.");
    }

    /**
     * Applies a relative time specifier to a timestamp.
     * @param t The timestamp, in Unix epoch time, from which to calculate the relative time.
     * @param time The relative timestamp to apply.
     * @return The resulting timestamp.
     */
    @SplScalarFunction
    @NotNull
    public static Long relative_time(final Long t, final RelativeTime time) {
        throw new IllegalStateException("The relative_time function is not implemented.");
    }

    /**
     * Returns a multivalue of arrayDuplicates {@code template} item(s).
     * @param template The template to repeat.
     * @param count The number of times to repeat the template.
     * @return An array of numberOfRepeats repeat(s) of the given {@code template}.
     */
    @SplScalarFunction
    @NotNull
    public static Object[] repeat(final Object template, final int count) {
        throw new IllegalStateException("The repeat function is not implemented.");
    }

    /**
     * Given three arguments, this function will find all instances of a regex pattern
     * argument matched in a string and will replace it with the regex replacement argument.
     * @param value The value in which to find and replace all instances of {@code pattern}
     *              with {@code replacement}.
     * @param pattern The regex pattern to find with {@code replacement}.
     * @param replacement The regex replacement to replace {@code pattern} with.
     * @return The string created by replacing each match of {@code pattern} by {@code replacement}.
     */
    @SplScalarFunction
    @NotNull
    public static String replace(final String value, final String pattern, final String replacement) {
        throw new IllegalStateException("The replace function is not implemented.");
    }

    /**
     * Rounds a number to the nearest integer. If the argument is $x.5$ where $x$ is any integer,
     * the result will be $x + 1$.
     * @param value The value to round.
     * @return The rounded value or {@code null} if the value is {@code null}.
     */
    @SplScalarFunction
    @Nullable
    public static Number round(@Nullable final Number value) {
        return value == null ? null : new Number(Math.round(value.doubleValue()));
    }

    /**
     * Rounds a number to specified decimal places.
     * @param value The value to round.
     * @param decimals The number of decimals to used to round the number.
     * @return The rounded value or {@code null} if the value is {@code null}.
     */
    @SplScalarFunction
    @NotNull
    public static Number round(final Number value, final Integer decimals) {
        throw new IllegalStateException("The replace function is not implemented.");
    }

    /**
     * Removes trailing "whitespace" from a string.
     * @param value The value to trim.
     * @return The string value with trailing "whitespace" removed.
     */
    @SplScalarFunction
    @Nullable
    public static String rtrim(@Nullable final String value) {
        return value == null ? null : RTRIM.matcher(value).replaceAll("");
    }

    /**
     * Removes any character in {@code trimChars} from {@code value}.
     * @param value The string to trim.
     * @param trimChars A "Character" or "String" of Characters to remove.
     * @return The string value with trailing {@code trimChars} removed.
     */
    @SplScalarFunction
    @NotNull
    public static String rtrim(final String value, final String trimChars) {
        throw new IllegalStateException("The rtrim function is not implemented.");
    }

    /**
     * Returns true if the event matches the search string. Events should match examples in
     * the search string with wildcards and Booleans operations. The searchmatch function is
     * only applicable to events retrieved from an index.
     * @param predicate The predicate expression.
     * @return {@code true} if {@code predicate} is true for {@code search}.
     */
    @SplScalarFunction
    @NotNull
    public static Boolean searchmatch(final ISearchPredicate predicate) {
        throw new IllegalStateException("The searchmatch function is not implemented.");
    }

    /**
     * Creates a SHA-1 160-bit hash value using the sha1() function.
     * @param value The value to hash.
     * @return The SHA1 hash of {@code value}.
     */
    @SplScalarFunction
    @NotNull
    public static String sha1(final String value) {
        throw new IllegalStateException("The sha1 function is not implemented.");
    }

    /**
     * Creates a SHA 256-bit hash value from a string value using the sha256 function.
     * @param value The value to hash.
     * @return The SHA 256-bit hash of {@code value}.
     */
    @SplScalarFunction
    @NotNull
    public static String sha256(final String value) {
        throw new IllegalStateException("The sha256 function is not implemented.");
    }

    /**
     * Creates a SHA 512-bit hash value from a string value using the sha512 function.
     * @param value The value to hash.
     * @return The SHA 512-bit hash of {@code value}.
     */
    @SplScalarFunction
    @NotNull
    public static String sha512(final String value) {
        throw new IllegalStateException("The sha512 function is not implemented.");
    }

    /**
     * Returns a rounded value based on the order of magnitude for the value.
     * @param value The value to round.
     * @return The rounded value.
     */
    @SplScalarFunction
    @NotNull
    public static Number sigfig(final Number value) {
        throw new IllegalStateException("The sigfig function is not implemented.");
    }

    /**
     * Calculates the sine of {@code value}.
     * @param value The value for which to calculate sine.
     * @return The sine of {@code value}.
     */
    @SplScalarFunction
    @NotNull
    public static Number sin(final Number value) {
        throw new IllegalStateException("The sin function is not implemented.");
    }

    /**
     * Calculates the hyperbolic sine of {@code value}.
     * @param value The value for which to calculate sine.
     * @return The hyperbolic sine of {@code value}.
     */
    @SplScalarFunction
    @NotNull
    public static Number sinh(final Number value) {
        throw new IllegalStateException("The sinh function is not implemented.");
    }

    /**
     * Finds the value of a specific field or property inside the value passed in json.
     * @param value The JSON to search.
     * @param path A JSON path to evaluate.
     * @return The value of the JSON property {@code path}.
     */
    @SplScalarFunction
    @NotNull
    public static String spath(final String value, final String path) {
        throw new IllegalStateException("The spath function is not implemented.");
    }

    /**
     * Splits a string based on a delimiter.
     * @param value The value to split.
     * @param delimiter The delimiter to split {@code value} on.
     * @return The array created by splitting {@code value} on {@code delimiter}.
     */
    @SplScalarFunction
    @NotNull
    public static Object[] split(@NotNull final String value, @NotNull final String delimiter) {
        // The delimiter is quoted, so "|" or "." splits on that literal text. String.split drops
        // trailing empty strings, so "a,b,," split on "," gives {"a","b"}.
        return value.split(Pattern.quote(delimiter));
    }

    /**
     * Computes the square root of a number.
     * @param value The value for which to calculate square root.
     * @return The square root of {@code value}.
     */
    @SplScalarFunction
    @NotNull
    public static Number sqrt(final Number value) {
        throw new IllegalStateException("The sqrt function is not implemented.");
    }

    /**
     * This function takes the UNIX timestamp as a field and renders the timestamp
     * in a readable format defined by the format argument.
     * @param t The timestamp to render.
     * @param format The format descriptor.
     * @return A string of the formatted timestamp.
     */
    @SplScalarFunction
    @NotNull
    public static String strftime(final Long t, final String format) {
        throw new IllegalStateException("The strftime function is not implemented.");
    }

    /**
     * This function takes a time represented by a string, and parses it into a timestamp,
     * given the format that the time is represented in.
     * @param s The date string to parse.
     * @param format The ISO8601 format descriptor.
     * @return A Unix timestamp.
     */
    @SplScalarFunction
    @NotNull
    public static Long strptime(final String s, final String format) {
        throw new IllegalStateException("The strptime function is not implemented.");
    }

    /**
     * Returns a substring of a field value, given a start position and length.
     * @param s The string from which to extract the sub-string.
     * @param start The SPL string indexing-based starting index of the substring.
     * @return The extracted substring.
     */
    @SplScalarFunction
    @NotNull
    public static String substr(@NotNull final String s, @NotNull final Number start) {
        // The 1-based start is shifted to 0-based, so start 1 returns the whole string and start
        // len+1 returns "". Anything outside that range throws StringIndexOutOfBoundsException.
        return s.substring(start.intValue() - 1);
    }

    /**
     * Returns a substring of a field value, given a start position and length.
     * @param s The string from which to extract the sub-string.
     * @param start The SPL string indexing-based starting index of the substring.
     * @param length The length of the substring.
     * @return The extracted substring.
     */
    @SplScalarFunction
    @NotNull
    public static String substr(@NotNull final String s, @NotNull final Number start, @NotNull final Number length) {
        // SPL positions are 1-based, so one is subtracted to get Java's 0-based index. For
        // example, substr("hello", 2, 3) gives begin 1 and end 4, which yields "ell". A start
        // below 1, or a range past the end, throws StringIndexOutOfBoundsException.
        final int begin = start.intValue() - 1;
        final int end = begin + length.intValue();
        return s.substring(begin, end);
    }

    /**
     * Calculates the tangent of a number.
     * @param value The value for which to calculate tangent.
     * @return The tangent of {@code value}.
     */
    @SplScalarFunction
    @NotNull
    public static Number tan(final Number value) {
        throw new IllegalStateException("The tan function is not implemented.");
    }

    /**
     * Calculates the hyperbolic tangent of a number.
     * @param value The value for which to calculate tangent.
     * @return The hyperbolic tangent of {@code value}.
     */
    @SplScalarFunction
    @NotNull
    public static Number tanh(final Number value) {
        throw new IllegalStateException("The tanh function is not implemented.");
    }

    /**
     * When called without argument, the time function returns the Unix time,
     * which is equivalent to the number of seconds since January 1, 1970.
     * @return The Unix time, which is equivalent to the number of seconds since January 1, 1970.
     */
    @SplScalarFunction
    public static Long time() {
        // getEpochSecond floors to whole seconds on the system clock, dropping the fraction.
        return Instant.now().getEpochSecond();
    }

    /**
     * This function converts input values to numbers.
     * @param value The value for which to convert to a number.
     * @return The conversion result.
     */
    @SplScalarFunction
    @NotNull
    public static Number tonumber(final String value) {
        throw new IllegalStateException("The tonumber(value) function is not implemented.");
    }

    /**
     * This function converts input values to numbers.
     * @param value The value for which to convert to a number.
     * @param base The number base. If this number is omitted, the function has the same base of
     *             the {@code tonumber} function, which is base 10.
     * @return The conversion result.
     */
    @SplScalarFunction
    @NotNull
    public static Number tonumber(final String value, final Integer base) {
        throw new IllegalStateException("The tonumber(value, base) function is not implemented.");
    }

    /**
     * Returns the string representation of a field.
     * @param value The value for which you want a string representation.
     * @return The string representation of {@code value}.
     */
    @SplScalarFunction
    @Nullable
    public static String tostring(@Nullable final Object value) {
        // Null maps to null rather than the text "null".
        return value == null ? null : value.toString();
    }

    /**
     * This function takes two arguments X and Y where X is a number and Y is a string keyword.
     * Currently the available Y values are "hex", "commas", "duration".
     * @param value The value for which you want a string representation.
     * @param format The keyword to convert the output in certain ways.
     * @return The string representation of {@code value}.
     */
    @SplScalarFunction
    @NotNull
    public static String tostring(final Object value, final String format) {
        throw new IllegalStateException("The tostring(value,format) function is not implemented.");
    }

    /**
     * Removes leading and trailing whitespace from a {@link String} value.
     * @param value The value to trim.
     * @return The trimmed value or {@code null} if {@code value} is {@code null}.
     */
    @SplScalarFunction
    @Nullable
    public static String trim(@Nullable final String value) {
        // String.trim strips every character up to U+0020 at both ends, which covers more control
        // characters than the \s used by ltrim and rtrim. trim(x) can therefore differ from
        // ltrim(rtrim(x)).
        return value == null ? null : value.trim();
    }

    /**
     * Remove any characters in {@code trimChars} from {@code value}.
     * @param value The value to trim.
     * @param trimChars The characters to remove from {@code value}.
     * @return The trimmed value.
     */
    @SplScalarFunction
    @NotNull
    public static String trim(final String value, final String trimChars) {
        throw new IllegalStateException("The trim(value, trimChars) function is not implemented.");
    }

    /**
     * Returns true.
     * @return {@code true}
     */
    @SplScalarFunction(allowedInSpl2 = false)
    @NotNull
    public static Boolean true_() {
        return true;
    }

    /**
     * This function takes one argument X, which can be a field name or any expression.
     * @param value The value to for which to return a string representing the data type.
     * @return A string that represents that data type of {@code value}.
     */
    @SplScalarFunction
    @NotNull
    public static String typeof(final Object value) {
        throw new IllegalStateException("The typeof(value) function is not implemented.");
    }

    /**
     * Returns the string for a value with all the characters uppercase.
     * @param value The value to convert to uppercase.
     * @return {@code value} converted to uppercase.
     */
    @SplScalarFunction
    @Nullable
    public static String upper(@Nullable final String value) {
        // toUpperCase() without an argument uses the default locale, so results for characters
        // such as 'i' depend on it.
        return value == null ? null : value.toUpperCase();
    }

    /**
     * Decodes a URL-encoded string.
     * @param url The URL-encoded string.
     * @return The decoded string.
     */
    @SplScalarFunction
    @NotNull
    public static String urldecode(final String url) {
        throw new IllegalStateException("The urldecode(url) function is not implemented.");
    }

    /**
     * Checks the validity of a list of Boolean expressions and returns the string argument
     * for the first expression that returns false. If all given expressions are true,
     * then validate returns null.
     * @param values The conditional values to validate.
     * @return The value of the first invalid condition or {@code null} if all are valid.
     */
    @SplScalarFunction
    @Nullable
    public static Object validate(@NotNull final ConditionalValue... values) {
        // This is the mirror of case_. The value of the first pair whose condition does not hold
        // is returned. Null means every condition held, or that no pairs were given.
        for (final ConditionalValue v : values) {
            if (!v.condition) {
                return v.value;
            }
        }

        return null;
    }

    // endregion **************************************************************************************

    // region Built-in Operators **********************************************************************

    @SplScalarFunction(alias = "+")
    @Nullable
    public static Object add(final Object lhs, final Object rhs) {
        if (lhs == null || rhs == null) {
            return null;
        }

        // The String test comes before the numeric attempt, so "5" + 3 concatenates the two
        // toString forms instead of summing. A non-null operand is required on both sides,
        // otherwise the result is null.
        if (lhs instanceof String || rhs instanceof String) {
            return lhs.toString() + rhs.toString();

        } else {
            try {
                return Number.add(lhs, rhs);

            } catch (final IllegalArgumentException ex) {
                // When Number.add rejects the operands with IllegalArgumentException, the operator
                // falls back to text concatenation. A '+' between values that cannot be added
                // numerically therefore still produces a value and does not fail.
                return lhs.toString() + rhs.toString();
            }
        }
    }

    @SplScalarFunction(alias = "-")
    @Nullable
    public static Object subtract(@NotNull final Object lhs, @NotNull final Object rhs) {
        // Unlike add, there is no null check here; both operands are passed straight to
        // Number.subtract.
        return Number.subtract(lhs, rhs);
    }

    @SplScalarFunction(alias = "*")
    @Nullable
    public static Object multiply(@NotNull final Object lhs, @NotNull final Object rhs) {
        // Both operands go straight to Number.multiply with no null check.
        return Number.multiply(lhs, rhs);
    }

    @SplScalarFunction(alias = "/")
    @Nullable
    public static Object divide(@NotNull final Object lhs, @NotNull final Object rhs) {
        // Both operands go straight to Number.divide with no null check.
        return Number.divide(lhs, rhs);
    }

    @SplScalarFunction(alias = "%")
    @Nullable
    public static Object modulo(@NotNull final Object lhs, @NotNull final Object rhs) {
        throw new IllegalStateException("The modulo (%) function has not been implemented");
    }

    // endregion

    // region ExtensionFunctions

    @SplScalarFunction
    @NotNull
    public static String randomExtension() {
        // This always returns the same constant text.
        return "hello world";
    }

    // endregion

    // region Utility Methods

    public static boolean compare(@NotNull final Operator operator, @NotNull final Boolean lhs, final Boolean rhs) {
        // Booleans support only equality. The rhs may be null, which makes EQUAL false and
        // NOT_EQUAL true.
        switch (operator) {
            case EQUAL:
                return lhs.equals(rhs);

            case NOT_EQUAL:
                return !lhs.equals(rhs);

            default:
                throw new UnsupportedOperationException(String.format("Operator %1$s not supported for boolean comparisons.", operator.toSplOperator()));
        }
    }

    /**
     * Ordering is String.compareTo: case-sensitive and by UTF-16 code unit, so "Z" < "a" and "10"
     * < "9".
     */
    private static boolean compare(@NotNull final Operator operator, @NotNull final Comparable<String> lhs, @NotNull final String rhs) {
        switch (operator) {
            case EQUAL:
                return lhs.equals(rhs);

            case NOT_EQUAL:
                return !lhs.equals(rhs);

            case GREATER_THAN:
                return lhs.compareTo(rhs) > 0;

            case GREATER_THAN_OR_EQUAL:
                return lhs.compareTo(rhs) >= 0;

            case LESS_THAN:
                return lhs.compareTo(rhs) < 0;

            case LESS_THAN_OR_EQUAL:
                return lhs.compareTo(rhs) <= 0;

            default:
                throw new UnsupportedOperationException(String.format("Operator %1$s not supported for string comparisons.", operator.toSplOperator()));
        }
    }

    /**
     * This is reached whenever at least one side is numeric, so the Number helpers receive the
     * other operand as is, possibly a String.
     */
    private static Boolean compareNumbers(@NotNull final Operator operator, final Object lhs, final Object rhs) {
        switch (operator) {
            case EQUAL:
                return Number.equal(lhs, rhs);

            case NOT_EQUAL:
                return Number.notEqual(lhs, rhs);

            case GREATER_THAN:
                return Number.greaterThan(lhs, rhs);

            case GREATER_THAN_OR_EQUAL:
                return Number.greaterThanEqual(lhs, rhs);

            case LESS_THAN:
                return Number.lessThan(lhs, rhs);

            case LESS_THAN_OR_EQUAL:
                return Number.lessThanEqual(lhs, rhs);

            default:
                throw new UnsupportedOperationException(String.format("Operator %1$s not supported for numeric comparisons.", operator.toSplOperator()));
        }
    }

    // endregion
}
