package com.splunk.commons.ast;

import com.google.common.base.Preconditions;
import com.google.common.collect.Streams;
import com.splunk.commons.ast.nodes.Expression;
import com.splunk.commons.ast.nodes.IExpression;
import com.splunk.commons.ast.nodes.ISearchPredicate;
import com.splunk.commons.ast.nodes.IWherePredicate;
import com.splunk.commons.ast.nodes.expressions.AggregateFunction;
import com.splunk.commons.ast.nodes.expressions.BinNode;
import com.splunk.commons.ast.nodes.expressions.BinOptionsNode;
import com.splunk.commons.ast.nodes.expressions.BooleanFunctionNode;
import com.splunk.commons.ast.nodes.expressions.Cardinality;
import com.splunk.commons.ast.nodes.expressions.CaseNode;
import com.splunk.commons.ast.nodes.expressions.ErrorCaseNode;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.FunctionNode;
import com.splunk.commons.ast.nodes.expressions.NavigationNode;
import com.splunk.commons.ast.nodes.expressions.NumberNode;
import com.splunk.commons.ast.nodes.expressions.SpanNode;
import com.splunk.commons.ast.nodes.expressions.StringNode;
import com.splunk.commons.ast.nodes.expressions.TimeSpanNode;
import com.splunk.commons.ast.nodes.expressions.TypeNode;
import com.splunk.commons.functions.FunctionCatalog;
import com.splunk.commons.functions.FunctionInfo;
import com.splunk.commons.visitors.AssertingVisitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.antlr.v4.runtime.misc.ParseCancellationException;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Utility class for creating functions.
 */
public final class Function {

    /**
     * A single catalog instance is shared by every factory method and by the public
     * resolveFunctionInfo.
     */
    private static FunctionCatalog functionCatalog = new FunctionCatalog();

    private Function() {
        // Intentionally empty, do not instantiate.
    }

    /**
     * Create an "any" function.
     *
     * @param source    The navigation node to pass to the "any" function call.
     * @param predicate The predicate to verify if any of the items in the collection meet the
     *                  criteria.
     * @return A BooleanFunctionNode.
     */
    @NotNull
    public static BooleanFunctionNode any(@NotNull NavigationNode source,
                                          @NotNull final IExpression predicate) {
        Preconditions.checkNotNull(source);
        Preconditions.checkNotNull(predicate);
        // The node is built directly, so this never goes through tryCreateResolved or the catalog.
        // Only MANY or UNKNOWN navigations are accepted; any other cardinality throws
        // IllegalArgumentException.
        if (source.getCardinality() == Cardinality.MANY
                || source.getCardinality() == Cardinality.UNKNOWN) {
            // The source navigation comes first, followed by the predicate unwrapped to its
            // TypeNode.
            return new BooleanFunctionNode(
                    "any",
                    source,
                    predicate.getTypeNode()
            );
        }
        throw new IllegalArgumentException(
                "The any() function can only be bound to a MANY or UNKNOWN cardinality navigation."
        );
    }

    /**
     * Create an "all" function.
     *
     * @param source    The navigation node to pass to the "all" function call.
     * @param predicate The predicate to verify if all of the items in the collection meet the
     *                  criteria.
     * @return A BooleanFunctionNode.
     */
    @NotNull
    public static BooleanFunctionNode all(@NotNull NavigationNode source,
                                          @NotNull final IExpression predicate) {
        Preconditions.checkNotNull(source);
        Preconditions.checkNotNull(predicate);
        // Same cardinality rule as any(). Built directly, so the two-argument check on "all" in
        // tryCreateResolved does not apply here.
        if (source.getCardinality() == Cardinality.MANY
                || source.getCardinality() == Cardinality.UNKNOWN) {
            return new BooleanFunctionNode(
                    "all",
                    source,
                    predicate.getTypeNode()
            );
        }
        throw new IllegalArgumentException(
                "The all() function can only be bound to a MANY or UNKNOWN cardinality navigation."
        );
    }

    /**
     * Create a searchmatch function.
     *
     * @param predicate The search predicate to execute.
     * @return A BooleanFunctionNode.
     */
    @NotNull
    public static BooleanFunctionNode searchmatch(@NotNull ISearchPredicate predicate) {
        Preconditions.checkNotNull(predicate);

        // The check runs before the node is built, so a predicate holding anything other than
        // terms, phrases and groups fails here and no node is created.
        AssertingVisitor.assertOnlySearchTermsPhrasesAndGroups(predicate,
                "Only SearchTermNodes and SearchPhraseNodes are allowed inside a call to searchmatch."
                        + "Convert SearchComparisonNodes to ComparisonNodes and make peers of the "
                        + "searchmatch function."
        );

        // Only the search node of the predicate is kept as the argument.
        return new BooleanFunctionNode(
                "searchmatch",
                predicate.getSearchNode()
        );
    }

    /**
     * Creates an xor function.
     *
     * @param lhs The left boolean comparison.
     * @param rhs The right boolean comparison.
     * @return A BooleanFunctionNode.
     */
    @NotNull
    public static BooleanFunctionNode xor(@NotNull final IExpression lhs,
                                          @NotNull final IExpression rhs) {
        Preconditions.checkNotNull(lhs);
        Preconditions.checkNotNull(rhs);
        // The upper-case name matches the "XOR" entry in tryCreateResolved, so create("XOR", ...)
        // also yields a boolean node. This method builds it directly.
        return new BooleanFunctionNode("XOR",
                lhs.getTypeNode(),
                rhs.getTypeNode()
        );
    }

    /**
     * Create an add function, or concat.
     * <p>
     * Creates an addition node out of two other nodes or a concat out of two string nodes.
     *
     * @param lhs The left hand side of the add.
     * @param rhs The right hand side of the add.
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode add(final TypeNode lhs, final TypeNode rhs) {
        // add and concat both produce "+". Whether it is arithmetic or concatenation is left to
        // the argument types.
        return create("+", lhs, rhs);
    }

    /**
     * Create an add function, or concat.
     * <p>
     * Creates an addition node out of two other nodes or a concat out of two string nodes.
     *
     * @param lhs The left hand side of the add.
     * @param rhs The right hand side of the add.
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode concat(final TypeNode lhs, final TypeNode rhs) {
        // Same node as add; the name "+" is shared.
        return create("+", lhs, rhs);
    }

    /**
     * Create a division function.
     * <p>
     * Creates a division node out of two other nodes.
     *
     * @param lhs The left hand side of the divide.
     * @param rhs The right hand side of the divide.
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode divide(final TypeNode lhs, final TypeNode rhs) {
        return create("/", lhs, rhs);
    }

    /**
     * Create a modulo function.
     * <p>
     * Creates a modulo node out of two other nodes.
     *
     * @param lhs The left hand side of the modulo.
     * @param rhs The right hand side of the modulo.
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode modulo(final TypeNode lhs, final TypeNode rhs) {
        return create("%", lhs, rhs);
    }

    /**
     * Create a multiplication function.
     * <p>
     * Creates a multiplication node out of two other nodes.
     *
     * @param lhs The left hand side of the multiplication.
     * @param rhs The right hand side of the multiplication.
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode multiply(final TypeNode lhs, final TypeNode rhs) {
        return create("*", lhs, rhs);
    }

    /**
     * Create a subtraction function.
     * <p>
     * Creates a subtraction node out of two other nodes.
     *
     * @param lhs The left hand side of the subtraction.
     * @param rhs The right hand side of the subtraction.
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode subtract(final TypeNode lhs, final TypeNode rhs) {
        return create("-", lhs, rhs);
    }

    /**
     * Create a span function.
     * <br><br>
     * The span function can both create a time span function to bin values across time, or a
     * log-span to bin values using a discrete span size.
     * <br><br>
     * <ul>
     * <li>A discrete log span would use a LongNode<br>
     * ex: span * 2</li>
     * <li>A value span use a DoubleNode<br>
     * ex: span * 1.345345e+10</li>
     * <li>A time span would be a TimeSpanNode<br>
     * ex: span * (Time: (Cardinality: 1, TimeUnit: Month))</li>
     * </ul>
     * <br><br>
     *
     * @param lhs the expression to bin.
     * @param rhs the span to bin by.
     * @return a FunctionNode representing the bin function.
     */
    @NotNull
    public static FunctionNode span(TypeNode lhs, TypeNode rhs) {
        return create("span", lhs, rhs);
    }

    /**
     * Returns the absolute value of the input {@code expression}.
     *
     * @return a FunctionNode.
     */
    @NotNull
    public static FunctionNode abs(TypeNode expression) {
        return create("abs", expression);
    }

    /**
     * Returns the arccosine of the input {@code node}.
     *
     * @param node A value to return the arccosine of.
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode acos(TypeNode node) {
        return create("acos", node);
    }

    /**
     * Returns the inverse hyperbolic cosine of the input {@code radian}.
     *
     * @param radian A radian value to test against the cosine.
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode acosh(TypeNode radian) {
        return create("acosh", radian);
    }

    /**
     * Returns the arcsine of the input {@code expression} as a numeric value between -PI/2 and
     * PI /2.
     *
     * @param expression A value to return the sine of.
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode asin(TypeNode expression) {
        return create("asin", expression);
    }

    /**
     * Returns the arcsinh of the input {@code radian}.
     *
     * @param radian A radian to calculate the arcsinh of.
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode asinh(TypeNode radian) {
        return create("asinh", radian);
    }

    /**
     * Returns the inverse hyperbolic tan of the input {@code radian} degree.
     *
     * @param radian A radian degree to test against the tangent.
     *
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode atanh(TypeNode radian) {
        return create("atanh", radian);
    }

    /**
     * Returns an arctangent of a number or field. Can be used to calculate an angle in a
     * right-angled triangle.
     *
     * @param expression The value to find the arctangent of.
     *
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode atan(TypeNode expression) {
        return create("atan", expression);
    }

    /**
     * Returns an angle (expressed in radians) for an (x,y) pair.
     *
     * @param x An x value.
     * @param y A y value.
     *
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode atan2(TypeNode x, TypeNode y) {
        return create("atan2", x, y);
    }

    /**
     * Returns a value computed by a case statement.
     *
     * @param cases The cases to use in the case function.
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode case_(@NotNull final CaseNode... cases) {
        // The case list is flattened to 2 × cases.length arguments before creation, which is the
        // arity the catalog sees when the result is not boolean.
        return create("case", convertAsTypeNodeArray(cases));
    }

    /**
     * Returns a value computed by a case statement.
     *
     * @param cases The cases to use in the case function.
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode case_(@NotNull final Collection<CaseNode> cases) {
        // The collection is turned into an array and then flattened exactly as in the varargs
        // overload.
        return create("case", convertAsTypeNodeArray(cases.toArray(new CaseNode[0])));
    }

    /**
     * Rounds the number value up to the nearest integer.
     *
     * @param expr A value expression.
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode ceil(TypeNode expr) {
        return create("ceil", expr);
    }

    /**
     * Rounds the number value up to the nearest integer.
     *
     * @param expr A value expression.
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode ceiling(TypeNode expr) {
        return create("ceiling", expr);
    }

    /**
     * Compares the cidr range against some field.
     *
     * @param range     An IPv4 address range to check, in CIDR notation.
     * @param fieldName A field to check against to see if the IP is in the cidr range.
     * @return A boolean returning true if the field is in the range.
     */
    @NotNull
    public static BooleanFunctionNode cidrmatch(@NotNull final String range,
                                                final String fieldName) {
        // The range becomes a string literal and fieldName a field reference, in that order. The
        // cast relies on "cidrmatch" being in the boolean list.
        return (BooleanFunctionNode) create("cidrmatch",
                new StringNode(range),
                new FieldNode(fieldName));
    }

    /**
     * Returns the first value that is not null.
     *
     * @param firstExpr An expression.
     * @param expr      An expression.
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode coalesce(final TypeNode firstExpr, final TypeNode expr) {
        return create("coalesce", firstExpr, expr);
    }

    /**
     * Returns the first value that is not null.
     *
     * @param expressions An expression list.
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode coalesce(@NotNull final TypeNode... expressions) {
        return create("coalesce", Arrays.asList(expressions));
    }

    /**
     * Returns the first value that is not null.
     *
     * @param expressions An expression list.
     * @param <T>         The type of the TypeNode.
     * @return A FunctionNode.
     */
    @NotNull
    public static <T extends TypeNode> FunctionNode coalesce(
            @NotNull final Collection<T> expressions) {
        // The collection overloads of coalesce and in require at least two members. The varargs
        // overloads have no such check and leave arity to the catalog.
        Preconditions.checkArgument(expressions.size() > 1,
                "Coalesce needs at least two arguments."
        );
        // The copy turns a Collection<T> into the List<TypeNode> that create expects.
        return create("coalesce", new ArrayList<>(expressions));
    }

    /**
     * Returns the cosine of a number, in radians.
     *
     * @param radian A value in radians.
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode cos(TypeNode radian) {
        return create("cos", radian);
    }

    /**
     * Returns the hyperbolic cosine of a radian degree.
     *
     * @param radian A value in radians.
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode cosh(TypeNode radian) {
        return create("cosh", radian);
    }

    /**
     * Evaluates an expression and returns the resulting value.
     *
     * @param expression An expression to evaluate.
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode eval(TypeNode expression) {
        return create("eval", expression);
    }

    /**
     * Returns the result of an expression, using more precision. Splunk software evaluates the
     * expressions with decimal-level precision and returns results with double-level precision.
     *
     * @param expression An expression.
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode exact(TypeNode expression) {
        return create("exact", expression);
    }

    /**
     * Returns the number e to the power of the input {@code exponent}.
     * <p>
     * The valid input ranges are determined by the implementation of the natural logarithm function
     * if exponent is a number.
     *
     * @param exponent An expression with an exponent.
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode exp(TypeNode exponent) {
        return create("exp", exponent);
    }

    /**
     * Generates a false boolean.
     *
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode false_() {
        // Built with no arguments; "false" is in the boolean list, so no catalog lookup happens.
        return create("false");
    }

    /**
     * Rounds the number value (a) down to the closest integer.
     *
     * @param expr The value to round down.
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode floor(TypeNode expr) {
        return create("floor", expr);
    }

    /**
     * Returns the length, c, of the hypotenuse of a right-angle triangle.
     *
     * @param x The x side, or length of triangle.
     * @param y THe y side, or height of triangle.
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode hypot(TypeNode x, TypeNode y) {
        return create("hypot", x, y);
    }

    /**
     * If a condition is true, returns x, otherwise returns y.
     *
     * @param condition The condition to check for.
     * @param x         The TypeNode to execute if the condition is true.
     * @param y         The TypeNode to execute if the condition is false.
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode if_(@NotNull final IExpression condition,
                                   final TypeNode x,
                                   final TypeNode y) {
        // The condition is stored at index 0 as a TypeNode, so the "if" branch in
        // tryCreateResolved decides on x and y at indexes 1 and 2.
        return create("if", condition.getTypeNode(), x, y);
    }

    /**
     * Selects one entry from a list of entries, so if value is in a list of entries.
     *
     * @param expr The value to compare followed by the entries in the list.
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode in(@NotNull final TypeNode... expr) {
        // No size check here; any number of arguments gives a BooleanFunctionNode, because "in"
        // skips the catalog.
        return create("in", Arrays.asList(expr));
    }

    /**
     * Selects one entry from a list of entries, so if value is in a list of entries.
     *
     * @param expr The entries in the list.
     * @param <T>  The type of the TypeNodes.
     * @return A FunctionNode.
     */
    @NotNull
    public static <T extends TypeNode> FunctionNode in(@NotNull final Collection<T> expr) {
        // Same two-member minimum as coalesce(Collection). The result is boolean because "in" is
        // in the boolean list of tryCreateResolved.
        Preconditions.checkArgument(expr.size() > 1, "In needs at least two arguments.");
        // The copy turns a Collection<T> into the List<TypeNode> that create expects.
        return create("in", new ArrayList<>(expr));
    }

    /**
     * If a boolean is parsed from the given expression, returns true.
     *
     * @param expr An expression to check.
     * @return A BooleanFunctionNode.
     */
    @NotNull
    public static BooleanFunctionNode isbool(TypeNode expr) {
        return (BooleanFunctionNode) create("isbool", expr);
    }

    /**
     * If a integer is parsed from the given expression, returns true.
     *
     * @param expr An expression to check.
     * @return A BooleanFunctionNode.
     */
    @NotNull
    public static BooleanFunctionNode isint(TypeNode expr) {
        return (BooleanFunctionNode) create("isint", expr);
    }

    /**
     * If the specified value is not null, a true boolean is returned.
     *
     * @param expr An expression to check.
     * @return A BooleanFunctionNode.
     */
    @NotNull
    public static BooleanFunctionNode isnotnull(TypeNode expr) {
        return (BooleanFunctionNode) create("isnotnull", expr);
    }

    /**
     * If the specified value is null, a true boolean is returned.
     *
     * @param expr An expression to check.
     * @return A BooleanFunctionNode.
     */
    @NotNull
    public static BooleanFunctionNode isnull(TypeNode expr) {
        return (BooleanFunctionNode) create("isnull", expr);
    }

    /**
     * If a number is parsed from the given expression, returns true.
     *
     * @param expr An expression to check.
     * @return A BooleanFunctionNode.
     */
    @NotNull
    public static BooleanFunctionNode isnum(TypeNode expr) {
        return (BooleanFunctionNode) create("isnum", expr);
    }

    /**
     * If the value is a string, returns true.
     *
     * @param expr An expression to check.
     * @return A BooleanFunctionNode.
     */
    @NotNull
    public static BooleanFunctionNode isstr(TypeNode expr) {
        return (BooleanFunctionNode) create("isstr", expr);
    }

    /**
     * Builds a dynamic JSON array from a series of inputs.
     *
     * @param args The arguments to pass to the json function.
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode json_array(List<TypeNode> args) {
        // The list is converted to an array and handled by the varargs overload, with no extra
        // checks.
        return json_array(args.toArray(new TypeNode[0]));
    }

    /**
     * Builds a dynamic JSON array from a series of inputs.
     *
     * @param args The arguments to pass to the json_array function.
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode json_array(TypeNode... args) {
        return create("json_array", args);
    }

    /**
     * Extracts a set of defined values and returns an array.
     *
     * @param args       The arguments to pass to the json_extract function.
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode json_extract(List<TypeNode> args) {
        return json_extract(args.toArray(new TypeNode[0]));
    }

    /**
     * Extracts a set of defined values and returns an array.
     *
     * @param args        The arguments to pass to the json_extract function.
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode json_extract(TypeNode... args) {
        return create("json_extract", args);
    }

    /**
     * Builds a dynamic JSON object from a series of inputs. The json_object requires an even number
     * of arguments, where the first argument is a key and the second is a value.
     *
     * @param args The list of arguments to pass to json_object, the number of arguments must be
     *             even.
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode json_object(List<TypeNode> args) {
        // Delegates to the array overload, so the even-count check also applies to list input.
        return json_object(args.toArray(new TypeNode[0]));
    }

    /**
     * Builds a dynamic JSON object from a series of inputs. The json_object requires an even number
     * of arguments, where the first argument is a key and the second is a value.
     *
     * @param args The list of arguments to pass to json_object, the number of arguments must be
     *             even.
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode json_object(TypeNode... args) {
        // Zero arguments pass because 0 is even; three arguments throw IllegalArgumentException
        // before creation.
        if (args.length % 2 != 0) {
            throw new IllegalArgumentException("json_object expects an even number of arguments");
        }
        return create("json_object", args);
    }

    /**
     * Checks the specified field to see if it contains valid JSON.
     *
     * @param arg The field to check if it is valid JSON.
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode json_valid(@NotNull final TypeNode arg) {
        return create("json_valid", arg);
    }

    /**
     * Returns the character length of the input {@code expr}.
     *
     * @param expr The expression to get the length of.
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode len(TypeNode expr) {
        return create("len", expr);
    }

    /**
     * Compares a field against a simple pattern and returns TRUE if the pattern matches.
     *
     * @param fieldName The field name to check a pattern against.
     * @param pattern   A simple pattern (accepts wildcards).
     * @return A boolean function node.
     */
    @NotNull
    public static BooleanFunctionNode like(final String fieldName,
                                           @NotNull final String pattern) {
        // Both strings are wrapped: the field as a field reference and the pattern as a literal.
        return like(new FieldNode(fieldName), new StringNode(pattern));
    }

    /**
     * Compares a field against a simple pattern and returns TRUE if the pattern matches.
     *
     * @param field   The field to check a pattern against.
     * @param pattern The pattern to search for.
     * @return A boolean function node.
     */
    @NotNull
    public static BooleanFunctionNode like(TypeNode field, TypeNode pattern) {
        // The cast relies on "like" being in the boolean list of tryCreateResolved.
        return (BooleanFunctionNode) create("like", field, pattern);
    }

    /**
     * Returns the natural logarithm of the input {@code expr}.
     * <p>
     * The natural logarithm is the base e logarithm. The valid input ranges are determined by the
     * implementation of the natural logarithm function.
     *
     * @param expr An expression with a base e.
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode ln(TypeNode expr) {
        return create("ln", expr);
    }

    /**
     * Returns the log base 10 of the input {@code expression}.
     *
     * @param expression An expression with a base 10.
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode log(TypeNode expression) {
        return create("log", expression);
    }

    /**
     * Returns the log base {@code base} of the input {@code expr}.
     * <p>
     * The default value of the base is base 10.
     *
     * @param expression An expression.
     * @param base       The base of the expression.
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode log(TypeNode expression, TypeNode base) {
        return create("log", expression, base);
    }

    /**
     * Converts a string into all lowercase characters.
     *
     * @param expression An expression.
     * @return A FunctionNode.
     */

    @NotNull
    public static FunctionNode lower(TypeNode expression) {
        return create("lower", expression);
    }

    /**
     * Removes all leading whitespace from an expression.
     *
     * @param expr An expression with whitespace.
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode ltrim(TypeNode expr) {
        return create("ltrim", expr);
    }

    /**
     * Removes all leading whitespace from an expression.
     *
     * @param expr           An expression with whitespace or zero or more characters to trim.
     * @param trimCharacters A character list to trim in an expression.
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode ltrim(TypeNode expr, TypeNode trimCharacters) {
        return create("ltrim", expr, trimCharacters);
    }

    /**
     * Compares a field against a regular expression and returns TRUE if the regex matches.
     *
     * @param firstValue The field name to check a regular expression against.
     * @param regex      A regular expression.
     * @return A BooleanFunctionNode.
     */
    @NotNull
    public static BooleanFunctionNode match(final String firstValue, @NotNull final String regex) {
        // firstValue is wrapped as a field reference, not a literal. The overload below takes a
        // StringNode as the first argument instead.
        return (BooleanFunctionNode) create(
                "match", new FieldNode(firstValue),
                new StringNode(regex)
        );
    }

    /**
     * Returns true if the specified value matches a regular expression.
     * <p>
     * Compares a field against a regular expression and returns TRUE if the regex matches. Does not
     * need a quoted string, eg: field_name=value.
     *
     * @param expression the left hand side expression, must be a string literal.
     * @param regex      A regular expression, must be a string literal.
     * @return A BooleanFunctionNode.
     */
    @NotNull
    public static BooleanFunctionNode match(StringNode expression, @NotNull final String regex) {
        // The regex is always wrapped as a string literal, whatever its content.
        return (BooleanFunctionNode) create(
                "match", expression,
                new StringNode(regex)
        );
    }

    /**
     * Returns the maximum value of a dataset.
     *
     * @param expressions The list of values to check for a max.
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode max(TypeNode[] expressions) {
        return create("max", expressions);
    }

    /**
     * Computes a RFC 1321 MD5 hash for the specified field.
     *
     * @param expr The value to hash.
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode md5(TypeNode expr) {
        return create("md5", expr);
    }

    /**
     * Returns the minimum value of a dataset.
     *
     * @param expressions The list of values to check for a min.
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode min(TypeNode[] expressions) {
        return create("min", expressions);
    }

    /**
     * Appends all the values from each of the single or multivalue arguments and returns the
     * multivalue result.
     *
     * @param values A multi-value TypeNode list.
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode mvappend(TypeNode... values) {
        return create("mvappend", values);
    }

    /**
     * Appends all the values from each of the single or multivalue arguments and returns the
     * multivalue result.
     *
     * @param values A multi-value TypeNode list.
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode mvappend(@NotNull final List<TypeNode> values) {
        // The list is converted to an array and handled by the varargs overload.
        return mvappend(values.toArray(new TypeNode[0]));
    }

    /**
     * Returns a count of all values of the input multi-value {@code expr}.
     *
     * @param expr A multi-value node.
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode mvcount(@NotNull final TypeNode expr) {
        return create("mvcount", expr);
    }

    /**
     * Returns a de-duplicated list of all values from the input multi-value {@code expr}.
     *
     * @param expr A multi-value node.
     * @return A FunctionNode
     */
    @NotNull
    public static FunctionNode mvdedup(@NotNull final TypeNode expr) {
        return create("mvdedup", expr);
    }

    /**
     * Using the input multi-value {@code expr} series structure, returns a resulting multi-value
     * series based on specified start and end positions.
     *
     * @param mvfield    A multi-value field.
     * @param startIndex The starting position.
     * @param endIndex   The ending position.
     * @return a FunctionNode.
     */
    @NotNull
    public static FunctionNode mvindex(final TypeNode mvfield,
                                       final int startIndex,
                                       final int endIndex) {
        // Equal indexes are allowed and select a single position. Negative indexes are not
        // rejected here.
        Preconditions.checkArgument(endIndex >= startIndex,
                "EndIndex must be greater than or equal to StartIndex.");
        return create("mvindex",
                mvfield,
                new NumberNode(startIndex),
                new NumberNode(endIndex));
    }

    /**
     * Returns the value at the given index of the input multi-value field.
     *
     * @param mvfield    A multi-value field.
     * @param startIndex The starting index value.
     * @return a FunctionNode.
     */
    @NotNull
    public static FunctionNode mvindex(final TypeNode mvfield, final int startIndex) {
        // The single-index form resolves at arity 2 and has no bounds check.
        return create("mvindex", mvfield, new NumberNode(startIndex));
    }

    /**
     * Takes an input multivalue string, and returns a single value string.
     *
     * @param mvfield   A multi-value field node.
     * @param seperator The separator to join the multi-value field with.
     * @return a FunctionNode.
     */
    @NotNull
    public static FunctionNode mvjoin(final TypeNode mvfield, @NotNull final String seperator) {
        // The separator is passed as a string literal.
        return create("mvjoin", mvfield, new StringNode(seperator));
    }

    /**
     * Creates an array of numbers and returns a multivalue field.
     *
     * @param start  The beginning number.
     * @param range  The end number.
     * @param step   The number to increment by.
     * @return a FunctionNode.
     */
    @NotNull
    public static FunctionNode mvrange(final int start, final int range, final int step) {
        // range must be strictly greater than start, so mvrange(5, 5, 1) throws. step is not
        // checked, so a zero or negative step passes.
        Preconditions.checkArgument(range > start,
                "The start of the range must be less than the array of the range.");
        // The ints are wrapped as NumberNodes and resolved through the TypeNode overload.
        return mvrange(new NumberNode(start), new NumberNode(range), new NumberNode(step));
    }

    /**
     * Creates an array of numbers and returns a multivalue field.
     *
     * @param start The start value.
     * @param range The range to move.
     * @param step  The number to increment by.
     * @return a FunctionNode.
     */
    @NotNull
    public static FunctionNode mvrange(final TypeNode start,
                                       final TypeNode range,
                                       final TypeNode step) {
        return create("mvrange", start, range, step);
    }

    /**
     * Sorts the values in a field in lexicographical order.
     *
     * @param expr The expression to sort.
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode mvsort(@NotNull final TypeNode expr) {
        return create("mvsort", expr);
    }

    /**
     * Will combine values of two multi-value fields into pairs.
     *
     * @param leftSide   The left predicate.
     * @param rightSide  The right predicate.
     * @param stringDemo A string that will separate the subsequent values together.
     * @return a FunctionNode.
     */
    @NotNull
    public static FunctionNode mvzip(final TypeNode leftSide,
                                     final TypeNode rightSide,
                                     final TypeNode stringDemo) {
        return create("mvzip", leftSide, rightSide, stringDemo);
    }

    /**
     * Will combine values of two multi-value fields into pairs.
     *
     * @param leftSide  The left predicate.
     * @param rightSide The right predicate.
     * @return a FunctionNode.
     */
    @NotNull
    public static FunctionNode mvzip(final TypeNode leftSide, final TypeNode rightSide) {
        return create("mvzip", leftSide, rightSide);
    }

    /**
     * Returns the time that the search started, so unixtime of the current date.
     *
     * @return a FunctionNode.
     */
    @NotNull
    public static FunctionNode now() {
        return create("now");
    }

    /**
     * Returns NULL if the two specified expressions are the same, otherwise returns the first
     * expression.
     * <p>
     * The two expressions are considered the same if they both evaluate to NULL, they have an equal
     * numeric value, or they both evaluate to the same string value. When the two expressions are
     * not the same, the first expression is returned.
     *
     * @param x A value.
     * @param y Another value.
     * @return a FunctionNode.
     */
    @NotNull
    public static FunctionNode nullIf(final TypeNode x, final TypeNode y) {
        return create("nullif", x, y);
    }

    /**
     * A function that generates a null entry in a field.
     *
     * @return a FunctionNode.
     */
    @NotNull
    public static FunctionNode null_() {
        // Resolves "null" at arity 0 in the catalog.
        return create("null");
    }

    /**
     * Returns the constant pi.
     *
     * @return a FunctionNode.
     */
    @NotNull
    public static FunctionNode pi() {
        return create("pi");
    }

    /**
     * Takes two numeric arguments, x and y, and returns the value of x raised to the power of y.
     *
     * @param x x, the base value.
     * @param y y, the exponent value.
     * @return a FunctionNode.
     */
    @NotNull
    public static FunctionNode pow(final TypeNode x, final TypeNode y) {
        return create("pow", x, y);
    }

    /**
     * Takes a string format value and a set of arguments to return a formatted string including the
     * Prints a string according older C sprintf formatting.
     *
     * @param arguments The format followed by the values to use in the formatting.
     * @return a FunctionNode.
     */
    @NotNull
    public static FunctionNode printf(final TypeNode... arguments) {
        // The first argument is taken to be the format; nothing is prepended.
        return create("printf", arguments);
    }

    /**
     * Takes a string format value and a set of arguments to return a formatted string including the
     * Prints a string according older C sprintf formatting.
     *
     * @param format    The format to use.
     * @param arguments The list of strings to use in the formatting.
     * @return a FunctionNode.
     */
    @NotNull
    public static FunctionNode printf(final StringNode format,
                                      final Collection<TypeNode> arguments) {
        // The collection is turned into an array so the format is still prepended by the varargs
        // overload.
        return printf(format, arguments.toArray(new TypeNode[0]));
    }

    /**
     * Takes a string format value and a set of arguments to return a formatted string including the
     * Prints a string according older C sprintf formatting.
     *
     * @param format    The format to use.
     * @param arguments A comma separated list of strings to use in the formatting.
     * @return a FunctionNode.
     */
    @NotNull
    public static FunctionNode printf(final StringNode format, final TypeNode... arguments) {
        // The format becomes argument 0 ahead of the values: printf(f, a, b) builds [f, a, b].
        return create("printf",
                Stream.concat(
                        Stream.of(format),
                        Stream.of(arguments)
                ).collect(Collectors.toList())
        );
    }

    /**
     * Generates a pseudo-random integer ranging from zero to 2^31 - 1. Consider using upperBound val
     * % (val + 1) to return a random value within a specific range, where 'upperBound' is the upper
     * bound of the range and 'val' is the value of 'random()'.
     *
     * @return a FunctionNode.
     */
    @NotNull
    public static FunctionNode random() {
        return create("random");
    }

    /**
     * Computes a time previous to now.
     *
     * @param now          The current time.
     * @param relativeTime The unit of time to get the relative time from. In the form +/-Xu where X
     *                     is the unit of time and u is the unit.
     * @return a FunctionNode.
     */
    @NotNull
    public static FunctionNode relative_time(final TypeNode now, @NotNull final String relativeTime) {
        // The relative time text is passed as a string literal.
        return create("relative_time", now, new StringNode(relativeTime));
    }

    /**
     * Replaces occurrences of a regular expression in a field with a replacement value.
     *
     * @param expr     The value to use to check if it matches the regular expression.
     * @param regex    The regular expression to match.
     * @param newValue The value to use as a replacement.
     * @return a FunctionNode.
     */
    @NotNull
    public static FunctionNode replace(final TypeNode expr,
                                       final TypeNode regex,
                                       final TypeNode newValue) {
        return create("replace", expr, regex, newValue);
    }

    /**
     * Returns {@code x} rounded to {@code y} decimal places after the decimal point, or rounds to
     * the nearest base-10 integer if {@code y} is not specified.
     *
     * @param x Value x to round.
     * @param y Value y the number of decimal places to round the number to.
     * @return a FunctionNode.
     */
    @NotNull
    public static FunctionNode round(final TypeNode x, final TypeNode y) {
        return create("round", x, y);
    }

    /**
     * Rounds {@code x} to the nearest base-10 integer..
     *
     * @param expr An expression.
     * @return a FunctionNode.
     */
    public static FunctionNode round(TypeNode expr) {
        return create("round", expr);
    }

    /**
     * Returns the square root of the input value.
     *
     * @param expr An expression.
     * @return a FunctionNode.
     */
    public static FunctionNode sqrt(TypeNode expr) {
        return create("sqrt", expr);
    }

    /**
     * Rtrim removes all trailing whitespace from the terminal end of an expression.
     *
     * @param expr The value to trim whitespace from.
     * @return a FunctionNode.
     */
    @NotNull
    public static FunctionNode rtrim(TypeNode expr) {
        return create("rtrim", expr);
    }

    /**
     * Returns the string value str with all characters removed in charlist. If charlist is
     * not specified, spaces and tabs are removed.
     *
     * @param expr           The value to trim whitespace from.
     * @param trimCharacters A character list to trim in an expression.
     * @return a FunctionNode.
     */
    @NotNull
    public static FunctionNode rtrim(TypeNode expr, TypeNode trimCharacters) {
        return create("rtrim", expr, trimCharacters);
    }

    /**
     * Computes a RFC 3174 160-bit SHA-1 hash for the specified expression.
     *
     * @param expr The input string to hash.
     * @return a FunctionNode.
     */
    @NotNull
    public static FunctionNode sha1(TypeNode expr) {
        return create("sha1", expr);
    }

    /**
     * Computes a SHA-256 hash for the specified expression.
     *
     * @param expr The input string to hash.
     * @return a FunctionNode.
     */
    @NotNull
    public static FunctionNode sha256(TypeNode expr) {
        return create("sha256", expr);
    }

    /**
     * Computes a SHA-512 hash for the specified expression.
     *
     * @param expr The input string to hash.
     * @return a FunctionNode.
     */
    @NotNull
    public static FunctionNode sha512(TypeNode expr) {
        return create("sha512", expr);
    }

    /**
     * Sets the ‘precision’ of a numeric calculation to match the accuracy of the field with the
     * least precise value.
     *
     * @param expr The input numeric value.
     * @return a FunctionNode.
     */
    @NotNull
    public static FunctionNode sigfig(TypeNode expr) {
        return create("sigfig", expr);
    }

    /**
     * Returns the sine of an angle. If the angle is measured in degrees, input it as
     * sin(num*pi/180).
     *
     * @param angle An angle in radians.
     * @return a FunctionNode.
     */
    @NotNull
    public static FunctionNode sin(TypeNode angle) {
        return create("sin", angle);
    }

    /**
     * Returns the hyperbolic sine of an angle.
     *
     * @param angle An angle in radians.
     * @return a FunctionNode.
     */
    @NotNull
    public static FunctionNode sinh(TypeNode angle) {
        return create("sinh", angle);
    }

    /**
     * Extracts values for XML and JSON formatted fields.
     *
     * @param fieldName  The field to look at.
     * @param expression The expression to match against.
     * @return a FunctionNode.
     */
    @NotNull
    public static FunctionNode spath(final String fieldName,
                                     @NotNull final String expression) {
        // Both values go through the Expression factories: a field reference first, then a string
        // literal.
        return create("spath",
                Expression.field(fieldName),
                Expression.string(expression)
        );
    }

    /**
     * Splits a field into a multivalue field given a specified delimiting character.
     *
     * @param fieldName The field to look at.
     * @param delimiter The delimiter to fragment the contents of the field by.
     * @return a FunctionNode.
     */
    @NotNull
    public static FunctionNode split(final String fieldName, @NotNull final String delimiter) {
        // Same layout as spath: field reference, then delimiter as a string literal.
        return create("split",
                Expression.field(fieldName),
                Expression.string(delimiter)
        );
    }

    /**
     * Renders a Unix time into a more human readable format.
     * <p>
     * This function takes one argument {@code unixTime} and an optional argument {@code time
     * format}.. Valid input for the first argument is any field value that represents time in Unix
     * time, or in seconds since epoch. Valid input for the second argument can be any combination
     * of supported time and date variables.
     *
     * @param unixTime   An expression that will result in a unix time.
     * @param timeformat The format to apply a time string.
     * @return a FunctionNode.
     */
    @NotNull
    public static FunctionNode strftime(final TypeNode unixTime, @NotNull final String timeformat) {
        // The time format is passed as a string literal, never as a field.
        return create("strftime", unixTime, new StringNode(timeformat));
    }

    /**
     * Takes a timestamp represented by a string and parses it using the given time format.
     *
     * @param timestamp  The timestamp.
     * @param timeformat The time format which to read the timestamp as.
     * @return a FunctionNode.
     */
    @NotNull
    public static FunctionNode strptime(final TypeNode timestamp, @NotNull final String timeformat) {
        // The time format is passed as a string literal, never as a field.
        return create("strptime", timestamp, new StringNode(timeformat));
    }

    /**
     * Returns a substring field a defined start and end index.
     *
     * @param field      The field for the substing function to act upon.
     * @param startIndex The lower index to begin at.
     * @param endIndex   The higher index to end at.
     * @return a FunctionNode.
     */
    @NotNull
    public static FunctionNode substr(final TypeNode field,
                                      final NumberNode startIndex,
                                      final NumberNode endIndex) {
        return create("substr", field,
                startIndex, endIndex
        );
    }

    /**
     * Returns a substring field from a defined start index.
     *
     * @param field      The field for the substing function to act upon.
     * @param startIndex The lower index to begin at.
     * @return a FunctionNode.
     */
    @NotNull
    public static FunctionNode substr(final TypeNode field,
                                      final NumberNode startIndex) {
        return create("substr", field, startIndex);
    }

    /**
     * Returns the tangent of an angle.
     *
     * @param angle An angle in radians.
     * @return a FunctionNode.
     */
    @NotNull
    public static FunctionNode tan(TypeNode angle) {
        return create("tan", angle);
    }

    /**
     * Returns the hyperbolic tangent of a radian degree.
     *
     * @param radian A radian.
     * @return a FunctionNode.
     */
    @NotNull
    public static FunctionNode tanh(TypeNode radian) {
        return create("tanh", radian);
    }

    /**
     * Returns the current wall-clock time.
     *
     * @return a FunctionNode.
     */
    @NotNull
    public static FunctionNode time() {
        return create("time");
    }

    /**
     * Converts input string {@code number} to a number, where {@code base} is an optional base (from
     * 2 to 36) in which the number given in {@code number} is expressed. If {@code base} is not
     * specified, it defaults to 10. Values with leading 0x or 0 prefixes are interpreted as
     * hexadecimal (base 16) and octal numbers (base 8), respectively.
     *
     * @param number The number to convert, if passing in a number, it will be interpreted as a
     *               string.
     * @param base       The base of the input number.
     * @return a FunctionNode.
     */
    public static FunctionNode tonumber(TypeNode number, int base) {
        // Accepts bases 2 through 36 inclusive; tonumber(x, 1) and tonumber(x, 37) throw
        // IllegalArgumentException.
        Preconditions.checkArgument(base > 1 && base < 37, "The base must between 2 and 36");
        return create("tonumber", number, new NumberNode(base));
    }

    /**
     * Converts input string {@code number} to a number. If {@code base} is not specified, it
     * defaults to base 10. Values with leading characters will be interpreted accordingly.
     *
     * @param number The number to convert, if passing in a number it will be interpreted as a
     *                  string.
     * @return a FunctionNode.
     */
    public static FunctionNode tonumber(TypeNode number) {
        return create("tonumber", number);
    }

    /**
     * Converts the input value to a string.
     * <p>
     * If the field is a time field formatted as UNIX time, the tostring() function can convert the
     * value to a more readable string value.
     *
     * @param expr The input value that will be converted to a string.
     * @return a FunctionNode.
     */
    public static FunctionNode tostring(TypeNode expr) {
        return create("tostring", expr);
    }

    /**
     * Converts the input value to a string using the given format.
     *
     * @param expr   The input value that will be converted to a string.
     * @param format The format, one of 'hex', 'commas' or 'duration' (case-insensitive).
     * @return a FunctionNode.
     */
    public static FunctionNode tostring(TypeNode expr, String format) {
        // The format is lowercased before the check, so "HEX" is accepted and stored as "hex". A
        // null format throws NullPointerException here.
        format = format.toLowerCase();
        Preconditions.checkArgument(format.equals("hex")
                        || format.equals("commas")
                        || format.equals("duration"),
                "Valid formats are 'hex', 'commas' or 'duration'.");
        return create("tostring", expr, new StringNode(format));
    }

    /**
     * Removes all leading and trailing whitespace from an expression.
     *
     * @param expr An expression with whitespace.
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode trim(TypeNode expr) {
        return create("trim", expr);
    }

    /**
     * Removes all leading and trailing whitespace from an expression.
     *
     * @param expr           An expression with whitespace that will be trimmed.
     * @param trimCharacters A character array to trim from the start and end of the string.
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode trim(TypeNode expr, TypeNode trimCharacters) {
        return create("trim", expr, trimCharacters);
    }

    /**
     * Returns a boolean value for true.
     *
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode true_() {
        // Built with no arguments; "true" is in the boolean list, so no catalog lookup happens.
        return create("true");
    }

    /**
     * Returns the TypeNode name of the value passed in.
     *
     * @param expr An expression.
     * @return A FunctionNode.
     */

    @NotNull
    public static FunctionNode typeof(TypeNode expr) {
        return create("typeof", expr);
    }

    /**
     * Converts a string into all uppercase characters.
     *
     * @param expr An expression.
     * @return A FunctionNode.
     */

    @NotNull
    public static FunctionNode upper(TypeNode expr) {
        return create("upper", expr);
    }

    /**
     * This function decodes a URL string.
     *
     * @param expr An expression encoded in a URL string.
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode urldecode(TypeNode expr) {
        return create("urldecode", expr);
    }

    /**
     * Verifies that each argument contains a valid predicate and message.
     *
     * @param expressions The expressions to validate.
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode validate(@NotNull final ErrorCaseNode[] expressions) {
        // validate needs at least one case. case_ has no such check, so case_() with no cases
        // reaches tryCreateResolved with an empty list and comes back boolean.
        Preconditions.checkArgument(expressions.length > 0,
                "There must be at least one thing to validate.");
        return create("validate", convertAsTypeNodeArray(expressions));
    }

    /**
     * Flattens cases into alternating condition and value arguments. validate passes an
     * ErrorCaseNode[] here, which compiles only because ErrorCaseNode is a CaseNode subtype.
     */
    private static TypeNode[] convertAsTypeNodeArray(@NotNull final CaseNode[] cases) {
        Preconditions.checkNotNull(cases);
        // Two slots per case, condition first. Three cases give a 6-element array [c0, v0, c1, v1,
        // c2, v2]; an empty array gives an empty result.
        TypeNode[] args = new TypeNode[cases.length * 2];
        for (int i = 0; i < cases.length; i++) {
            // The condition is unwrapped through getTypeNode; the value is stored as it is.
            args[i * 2] = cases[i].getCondition().getTypeNode();
            args[i * 2 + 1] = cases[i].getValue();
        }
        return args;
    }

    /**
     * Creates and resolves a function.
     *
     * @param functionName The function name.
     * @param args         The function args, cannot contain nulls, required.
     * @return The FunctionNode that was created.
     */
    @NotNull
    public static FunctionNode create(@NotNull String functionName, @NotNull List<TypeNode> args) {
        // Whether the result is a BooleanFunctionNode or a BinNode depends only on the name, as
        // decided in tryCreateResolved.
        return tryCreateResolved(functionName, args, functionCatalog);
    }

    /**
     * Creates and resolves a function.
     *
     * @param functionName The function name, required.
     * @param args         The function args, cannot contain nulls.
     * @return The FunctionNode that was created.
     */
    @NotNull
    public static FunctionNode create(@NotNull String functionName, @NotNull TypeNode... args) {
        // Wraps the array without copying it. Unknown names that are not special-cased throw
        // IllegalArgumentException from catalog resolution.
        return tryCreateResolved(functionName, Arrays.asList(args), functionCatalog);
    }

    /**
     * Creates and resolves a function.
     *
     * @param function The aggregation function, required.
     * @param args     The function args, cannot contain nulls.
     * @return The FunctionNode that was created.
     */
    @NotNull
    public static FunctionNode create(@NotNull AggregateFunction function,
                                      @NotNull TypeNode... args) {
        // The catalog is searched by the enum's toString() text, so that text must match a
        // registered name.
        return tryCreateResolved(function.toString(), Arrays.asList(args), functionCatalog);
    }

    /**
     * Creates a function but does not try and resolve or verify it.
     *
     * @param functionName The function name, required.
     * @param args         The function args, cannot contain nulls.
     * @return The FunctionNode that was created.
     */
    @NotNull
    public static FunctionNode createUnresolved(@NotNull String functionName,
                                                @NotNull List<TypeNode> args) {
        // Passing a null catalog skips resolution, so an unknown name or arity is accepted and the
        // FunctionNode carries a null FunctionInfo. The boolean and span shortcuts still apply.
        return tryCreateResolved(functionName, args, null);
    }

    /**
     * Actually does the work of creating a FunctionNode.
     *
     * @param functionName The function name.
     * @param args         The function args.
     * @param catalog      The function catalog to resolve against. If this param is null no
     *                     resolution of the function is done, it is returned as is.
     */
    @SuppressWarnings("ConstantConditions")
    private static FunctionNode tryCreateResolved(@NotNull String functionName,
                                                  @NotNull List<TypeNode> args,
                                                  @Nullable FunctionCatalog catalog) {
        // This guards the list itself; null members are checked on the next step.
        Preconditions.checkNotNull(args);

        // This runs before the switch, so the boolean and span shortcuts also reject null members.
        // The failure is an IllegalArgumentException, not a NullPointerException.
        assertParamMembersNotNull(args, "arguments");

        // Names listed in this switch never reach the catalog. They come back as a
        // BooleanFunctionNode with no FunctionInfo. Every other name is resolved against the
        // catalog by name and argument count, and so is the fall-through of case, if and all.
        switch (functionName) {
            case "case": {
                // case is boolean only when every argument is an IWherePredicate, values as well
                // as conditions. The reduce starts from true, so an empty argument list also
                // yields a BooleanFunctionNode. For two cases the list is [cond0, val0, cond1,
                // val1]; one value that is not a predicate sends the call to the catalog with
                // arity 4.
                boolean allArgsBool = args.stream()
                        .map(arg -> (arg instanceof IWherePredicate))
                        .reduce(true, (a, b) -> a && b);
                if (allArgsBool) {
                    return new BooleanFunctionNode(functionName, args);
                }
                break;
            }
            // span never reaches the catalog. It becomes a BinNode whose argument types are
            // enforced by the casts in tryCreateBinNodeResolved.
            case "span":
                return tryCreateBinNodeResolved(args);
            case "if":
                // Indexes 1 and 2 are read without a size check, so an "if" with fewer than three
                // arguments throws IndexOutOfBoundsException here instead of a catalog error. The
                // condition at index 0 is not inspected; a predicate in either branch alone makes
                // the result boolean.
                if (args.get(1) instanceof IWherePredicate
                        || args.get(2) instanceof IWherePredicate) {
                    return new BooleanFunctionNode(functionName, args);
                }
                break;
            // Several helpers cast the result of create to BooleanFunctionNode: cidrmatch, isbool,
            // isint, isnotnull, isnull, isnum, isstr, like and match. Each of those names must
            // stay in this list, or the cast throws ClassCastException.
            case "in":
            case "any":
            case "XOR":
            case "searchmatch":
            case "match":
            case "isnotnull":
            case "isnull":
            case "cidrmatch":
            case "like":
            case "false":
            case "true":
            case "isnum":
            case "isstr":
            case "isint":
            case "isbool":
            case "json_valid":
                return new BooleanFunctionNode(functionName, args);
            case "all":
                // Only the two-argument form is boolean. A one-argument call, such as the
                // aggregate all(fieldName), falls through to catalog resolution.
                if (args.size() == 2) {
                    return new BooleanFunctionNode(functionName, args);
                }
                break;
            default:
                break;
        }

        // catalog is null only when called from createUnresolved, and then the node carries a null
        // FunctionInfo.
        return new FunctionNode(
                functionName,
                args,
                resolveFunctionInfo(functionName, args, catalog)
        );
    }

    private static FunctionInfo resolveFunctionInfo(
            @NotNull String functionName,
            @NotNull Collection<TypeNode> args,
            @Nullable FunctionCatalog catalog) {
        if (catalog != null) {
            // Lookup is keyed on name and argument count. A known name called with an unregistered
            // arity fails the same way as an unknown name.
            Optional<FunctionInfo> resolvedInfo = catalog.resolve(functionName, args.size());
            if (!resolvedInfo.isPresent()) {
                throw new IllegalArgumentException(String.format(
                        "No function '%s' in the function catalog. Remember to add it",
                        functionName
                ));
            }

            return resolvedInfo.get();
        }

        // Reached only when no catalog was given, so callers of createUnresolved get a null
        // FunctionInfo.
        return null;
    }

    /*
     * ===================================================================
     * ================ Aggregate Functions ==============================
     * ===================================================================
     */

    /**
     * Creates an AggregateFunction out of a single field or a nested aggregate function.
     * <br><br>
     * This requires exactly one argument of either a FieldNode or a AggregateFunction.
     *
     * @param fieldName The field to aggregate.
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode all(final String fieldName) {
        // One FieldNode under AggregateFunction.ALL; this one-argument form does not match the
        // two-argument boolean rule for "all".
        return create(AggregateFunction.ALL, new FieldNode(fieldName));
    }

    /**
     * Creates an AggregateFunction out of a single field or a nested aggregate function.
     * <br><br>
     * This requires exactly one argument of either a FieldNode or a AggregateFunction.
     *
     * @param fieldName The field to aggregate.
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode avg(final String fieldName) {
        return create(AggregateFunction.AVG, new FieldNode(fieldName));
    }

    /**
     * Creates an AggregateFunction out of a single field or a nested aggregate function.
     * <br><br>
     * This requires exactly one argument of either a FieldNode or a AggregateFunction.
     *
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode count(final String fieldName) {
        return create(AggregateFunction.COUNT, new FieldNode(fieldName));
    }

    /**
     * Creates an empty AggregateFunction COUNT.
     *
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode count() {
        // Resolves COUNT at arity 0, separate from the one-argument count(fieldName).
        return create(AggregateFunction.COUNT);
    }

    /**
     * Creates an AggregateFunction DISTINCT COUNT out of a single field or a nested aggregate
     * function.
     * <br><br>
     * This requires exactly one argument of either a FieldNode or a AggregateFunction.
     *
     * @param fieldName The field to aggregate.
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode dc(final String fieldName) {
        return create(AggregateFunction.DC, new FieldNode(fieldName));
    }

    /**
     * Creates an AggregateFunction with EARLIEST aggregate function out of a single field or a
     * nested aggregate function.
     * <br><br>
     * This requires exactly one argument of either a FieldNode or a AggregateFunction.
     *
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode earliest(final String fieldName) {
        return create(AggregateFunction.EARLIEST, new FieldNode(fieldName));
    }

    /**
     * Creates an AggregateFunction with ESTDC out of a single field or a nested aggregate function.
     * <br><br>
     * This requires exactly one argument of either a FieldNode or a AggregateFunction.
     *
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode estdc(final String fieldName) {
        return create(AggregateFunction.ESTDC, new FieldNode(fieldName));
    }

    /**
     * Create an AggregateFunction with an ESTDC_ERROR out of a single field or a nested aggregate
     * function.
     * <br><br>
     * This requires exactly one argument of either a FieldNode or a AggregateFunction.
     *
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode estdc_error(final String fieldName) {
        return create(AggregateFunction.ESTDC_ERROR, new FieldNode(fieldName));
    }

    /**
     * Creates an exactperc_x function.
     *
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode exactperc_x(final String fieldName, final int percentage) {
        // The percentage becomes a NumberNode with no range check, and the call resolves at arity
        // 2.
        return create(
                AggregateFunction.EXACTPERC_X,
                new FieldNode(fieldName),
                new NumberNode(percentage)
        );
    }

    /**
     * FIRST returns the first seen value in a field so (FIRST(field)). FIRST makes no guarantees
     * about the order in which it processes _raw data.
     *
     * @param fieldName The field to aggregate.
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode first(final String fieldName) {
        return create(AggregateFunction.FIRST, new FieldNode(fieldName));
    }

    /**
     * LATEST returns the last seen value in a field so (LATEST(field)). LATEST makes no guarantees
     * about the order in which it processes _raw data.
     *
     * @param fieldName The field to aggregate.
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode latest(final String fieldName) {
        return create(AggregateFunction.LATEST, new FieldNode(fieldName));
    }

    /**
     * LAST returns the last seen value in a field so (LAST(field)). LAST makes no guarantees about
     * the order in which it processes _raw data.
     *
     * @param fieldName The field to aggregate.
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode last(final String fieldName) {
        return create(AggregateFunction.LAST, new FieldNode(fieldName));
    }

    /**
     * LIST returns each value in a field.
     *
     * @param fieldName The field to aggregate.
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode list(final String fieldName) {
        // Wraps the name as a FieldNode and delegates, so both overloads build the same node.
        return list(new FieldNode(fieldName));
    }

    /**
     * LIST returns each value in a field.
     *
     * @param field to get a list for.
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode list(final FieldNode field) {
        return create(AggregateFunction.LIST, field);
    }

    /**
     * Creates an AggregateFunction with MAX out of a single field or a nested aggregate function.
     * <br><br>
     * This requires exactly one argument of either a FieldNode or a AggregateFunction.
     *
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode max(final String fieldName) {
        return create(AggregateFunction.MAX, new FieldNode(fieldName));
    }

    /**
     * Creates an AggregateFunction with MEAN out of a single field or a nested aggregate function.
     * <br><br>
     * This requires exactly one argument of either a FieldNode or a AggregateFunction.
     *
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode mean(final String fieldName) {
        return create(AggregateFunction.MEAN, new FieldNode(fieldName));
    }

    /**
     * Create an AggregateFunction with MEDIAN out of a single field or a nested aggregate function.
     * <br><br>
     * This requires exactly one argument of either a FieldNode or a AggregateFunction.
     *
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode median(final String fieldName) {
        return create(AggregateFunction.MEDIAN, new FieldNode(fieldName));
    }

    /**
     * Creates an AggregateFunction with MIN out of a single field or a nested aggregate function.
     * <br><br>
     * This requires exactly one argument of either a FieldNode or a AggregateFunction.
     *
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode min(final String fieldName) {
        return create(AggregateFunction.MIN, new FieldNode(fieldName));
    }

    /**
     * Creates an AggregateFunction with MODE out of a single field or a nested aggregate function.
     * <br><br>
     * This requires exactly one argument of either a FieldNode or a AggregateFunction.
     *
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode mode(final String fieldName) {
        return create(AggregateFunction.MODE, new FieldNode(fieldName));
    }

    /**
     * Create an AggregateFunction with PER_DAY out of a single field or a nested aggregate function.
     * <br><br>
     * This requires exactly one argument of either a FieldNode or a AggregateFunction.
     *
     * @return A FunctionNode.
     */
    @NotNull()
    public static FunctionNode per_day(final String fieldName) {
        return create(AggregateFunction.PER_DAY, new FieldNode(fieldName));
    }

    /**
     * Create an AggregateFunction with PER_HOUR out of a single field or a nested aggregate function.
     * <br><br>
     * This requires exactly one argument of either a FieldNode or a AggregateFunction.
     *
     * @return A FunctionNode.
     */
    @NotNull()
    public static FunctionNode per_hour(final String fieldName) {
        return create(AggregateFunction.PER_HOUR, new FieldNode(fieldName));
    }

    /**
     * Create an AggregateFunction with PER_MINUTE out of a single field or a nested aggregate function.
     * <br><br>
     * This requires exactly one argument of either a FieldNode or a AggregateFunction.
     *
     * @return A FunctionNode.
     */
    @NotNull()
    public static FunctionNode per_minute(final String fieldName) {
        return create(AggregateFunction.PER_MINUTE, new FieldNode(fieldName));
    }

    /**
     * Create an AggregateFunction with PER_SECOND out of a single field or a nested aggregate function.
     * <br><br>
     * This requires exactly one argument of either a FieldNode or a AggregateFunction.
     *
     * @return A FunctionNode.
     */
    @NotNull()
    public static FunctionNode per_second(final String fieldName) {
        return create(AggregateFunction.PER_SECOND, new FieldNode(fieldName));
    }

    /**
     * Creates an perc_x function.
     *
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode perc_x(final String fieldName, final int percentage) {
        // Same layout as exactperc_x: field, then percentage, arity 2, no range check.
        return create(
                AggregateFunction.PERC_X,
                new FieldNode(fieldName),
                new NumberNode(percentage)
        );
    }

    /**
     * Create an AggregateFunction with SPARKLINE out of a single field or a nested aggregate
     * function.
     * <br><br>
     * This requires exactly one argument of either a FieldNode or a AggregateFunction.
     * <br><br>
     * The sparklineAggFunction use a string version of an aggregate function such as
     * {@link AggregateFunction#COUNT}
     *
     * @return A FunctionNode.
     */
    @NotNull()
    public static FunctionNode sparkline(final String fieldName,
                                         @NotNull final String sparklineAggFunction) {
        // The time interval defaults to "1s".
        return sparkline(fieldName, sparklineAggFunction, "1s");
    }

    /**
     * Create an AggregateFunction with SPARKLINE out of a single field or a nested aggregate
     * function.
     * <br><br>
     * This requires exactly one argument of either a FieldNode or a AggregateFunction.
     * <br><br>
     * This sparkline aggregator uses a user provide time interval to group on.
     * <br><br>
     * The sparklineAggFunction use a string version of an aggregate function such as
     * {@link AggregateFunction#COUNT}
     *
     * @return A FunctionNode.
     */
    @NotNull()
    public static FunctionNode sparkline(final String fieldName,
                                         @NotNull final String sparklineAggFunction,
                                         @NotNull final String timeInterval) {
        // The inner function is built from the given name with one FieldNode argument. That name
        // must resolve in the catalog at arity 1, unless it is one of the boolean names in
        // tryCreateResolved. The interval is added as a string literal, so the outer call resolves
        // at arity 2.
        return create(
                AggregateFunction.SPARKLINE,
                create(
                        sparklineAggFunction,
                        new FieldNode(fieldName)
                ),
                new StringNode(timeInterval)
        );
    }

    /**
     * Create an empty SPARKLINE aggregate function.
     *
     * @return A FunctionNode.
     */
    @NotNull()
    public static FunctionNode sparkline() {
        // Resolves SPARKLINE at arity 0, so the catalog needs a zero-argument entry for it.
        return create(AggregateFunction.SPARKLINE);
    }

    /**
     * Create an AggregateFunction with RANGE out of a single field or a nested aggregate function.
     * <br><br>
     * This requires exactly one argument of either a FieldNode or a AggregateFunction.
     *
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode range(final String fieldName) {
        return create(AggregateFunction.RANGE, new FieldNode(fieldName));
    }

    /**
     * Returns the per-second rate calculated for a field over the selected time range.
     * <br><br>
     * This requires exactly one argument of either a FieldNode or a AggregateFunction.
     *
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode rate(final FieldNode field) {
        return create(AggregateFunction.RATE, field);
    }

    /**
     * Returns the per-second rate calculated for a field over the selected time range.
     * <br><br>
     * This requires exactly one argument of either a FieldNode or a AggregateFunction.
     *
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode rate(final String fieldName) {
        // Wraps the name as a FieldNode; otherwise the same as rate(FieldNode).
        return create(AggregateFunction.RATE, new FieldNode(fieldName));
    }

    /**
     * Creates an AggregateFunction with STDEV out of a single field or a nested aggregate function.
     * <br><br>
     * This requires exactly one argument of either a FieldNode or a AggregateFunction.
     *
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode stdev(final String fieldName) {
        return create(AggregateFunction.STDEV, new FieldNode(fieldName));
    }

    /**
     * Creates an AggregateFunction with STDEVP out of a single field or a nested aggregate function.
     * <br><br>
     * This requires exactly one argument of either a FieldNode or a AggregateFunction.
     *
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode stdevp(final String fieldName) {
        return create(AggregateFunction.STDEVP, new FieldNode(fieldName));
    }

    /**
     * Creates an AggregateFunction with sum out of a single field or a nested aggregate function.
     * <br><br>
     * This requires exactly one argument of either a FieldNode or a AggregateFunction.
     *
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode sum(final String fieldName) {
        return create(AggregateFunction.SUM, new FieldNode(fieldName));
    }

    /**
     * Creates an AggregateFunction with SUMSQ out of a single field or a nested aggregate function.
     * <br><br>
     * This requires exactly one argument of either a FieldNode or a AggregateFunction.
     *
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode sumsq(final String fieldName) {
        return create(AggregateFunction.SUMSQ, new FieldNode(fieldName));
    }

    /**
     * Computes an upper bound for a particular percentile value.
     *
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode upperperc_x(final String fieldName, final int percentage) {
        // Same layout as exactperc_x: field, then percentage, arity 2, no range check.
        return create(
                AggregateFunction.UPPERPERC_X,
                new FieldNode(fieldName),
                new NumberNode(percentage)
        );
    }

    /**
     * Creates an AggregateFunction with VALUES out of a single field or a nested aggregate
     * function.
     * <br><br>
     * This requires exactly one argument of either a FieldNode or a AggregateFunction.
     *
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode values(final String fieldName) {
        return create(AggregateFunction.VALUES, new FieldNode(fieldName));
    }

    /**
     * Creates an AggregateFunction with VAR out of a single field or a nested aggregate function.
     * <br><br>
     * This requires exactly one argument of either a FieldNode or a AggregateFunction.
     *
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode var(final String fieldName) {
        return create(AggregateFunction.VAR, new FieldNode(fieldName));
    }

    /**
     * Creates an AggregateFunction with VARP out of a single field or a nested aggregate function.
     * <br><br>
     * This requires exactly one argument of either a FieldNode or a AggregateFunction.
     *
     * @return A FunctionNode.
     */
    @NotNull
    public static FunctionNode varp(final String fieldName) {
        return create(AggregateFunction.VARP, new FieldNode(fieldName));
    }

    /**
     * Looks up function info for a given name and number of arguments.
     *
     * @param functionName The name of the function to look for.
     * @param args         The arguments, cannot be null.
     * @return The FunctionInfo if found.
     * @throws IllegalArgumentException if the function is not in the catalog.
     */
    public static FunctionInfo resolveFunctionInfo(@NotNull final String functionName,
                                                   @NotNull final Collection<TypeNode> args) {
        // Always uses the shared catalog, so this never returns null; an unknown name or arity
        // throws IllegalArgumentException.
        return resolveFunctionInfo(functionName, args, functionCatalog);
    }

    /**
     * Generic so it accepts any list. paramName appears only in the error message.
     */
    private static <T> void assertParamMembersNotNull(@NotNull List<T> parameters, String paramName) {
        for (T param : parameters) {
            // Every member is checked, so a null anywhere in the list fails, not only at the
            // start.
            if (param == null) {
                throw new IllegalArgumentException(String.format(
                        "One or more of the members of the %1$s parameter array are null, all must be non-null.",
                        paramName
                ));
            }
        }
    }

    /**
     * Attempts to resolve an instance of a BinNode out of a FunctionNode.
     *
     * @param args The arguments to the 'span' function.
     * @return The resolved BinNode.
     */
    @NotNull
    private static BinNode tryCreateBinNodeResolved(@NotNull Collection<TypeNode> args) {
        // Allows at most the field plus three span options. The options fill exactly the three
        // slots of spanNodeArguments, so a fifth argument would not fit. The error is a
        // ParseCancellationException, not an IllegalArgumentException.
        if (args.size() > 4) {
            throw new ParseCancellationException("'span' function has too many arguments");
        }
        Stream<TypeNode> argumentStream = args.stream();

        // The first argument must be a FieldNode or this cast throws ClassCastException; with no
        // arguments the field is null. findFirst consumes this stream, so the options are read
        // from a fresh stream below.
        FieldNode field = (FieldNode) argumentStream.findFirst().orElse(null);
        SpanNode[] spanNodeArguments = new SpanNode[3];
        // Indexes count from 0 after skipping the field. Argument 2 goes to slot 0, argument 3 to
        // slot 1 and argument 4 to slot 2. Each option is rebuilt from its toString() text by
        // SpanNode.getSpanNode.
        Streams.mapWithIndex(
                args.stream()
                        .skip(1)
                        .map(arg -> SpanNode.getSpanNode(arg.toString())),
                (spanNode, index) -> new ImmutablePair<>(spanNode, (int) index)
        ).forEach(pair -> spanNodeArguments[pair.getRight()] = pair.getLeft());

        // Slots that were not supplied stay null. Slots 1 and 2 must yield a TimeSpanNode or the
        // casts throw ClassCastException, while slot 0 may be any SpanNode. Example: span(field,
        // x) gives BinOptionsNode(getSpanNode(x.toString()), null, null).
        return new BinNode(
                field,
                new BinOptionsNode(
                        spanNodeArguments[0],
                        (TimeSpanNode) spanNodeArguments[1],
                        (TimeSpanNode) spanNodeArguments[2]
                )
        );
    }
}
