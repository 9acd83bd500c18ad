/*
 * Evaluates parsed expression and search trees against one row, as a visitor that returns plain
 * Java values such as Boolean, Double, Long, BigDecimal, String, a String[] or Object[]
 * multivalue, or null. Each evaluate call stores the row, the evaluation context and the fillNull
 * flag on the instance and then walks the tree. Field and search nodes read that stored row, so
 * two evaluations running at once on one instance would overwrite each other's row. Function nodes
 * evaluate all their arguments first and then dispatch by function name, either to static helpers
 * here or to the node's own do* methods. Many helpers return null rather than throwing on null,
 * Boolean, multivalue or unparseable arguments.
 */
package com.splunk.commons.visitors;

import com.splunk.commons.RepresentativeRow;
import com.splunk.commons.Row;
import com.splunk.commons.Unknown;
import com.splunk.commons.ast.matchers.CidrMatcher;
import com.splunk.commons.ast.matchers.IMatcher;
import com.splunk.commons.ast.matchers.NumberMatcher;
import com.splunk.commons.ast.matchers.TermMatcher;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.expressions.AndNode;
import com.splunk.commons.ast.nodes.expressions.BooleanFunctionNode;
import com.splunk.commons.ast.nodes.expressions.BooleanNode;
import com.splunk.commons.ast.nodes.expressions.ComparisonNode;
import com.splunk.commons.ast.nodes.expressions.CryptoFunctionNode;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.FunctionNode;
import com.splunk.commons.ast.nodes.expressions.MVFilterDataNode;
import com.splunk.commons.ast.nodes.expressions.MVFilterFunctionNode;
import com.splunk.commons.ast.nodes.expressions.MultiValueFunctionNode;
import com.splunk.commons.ast.nodes.expressions.MultiValueNode;
import com.splunk.commons.ast.nodes.expressions.NullNode;
import com.splunk.commons.ast.nodes.expressions.Number;
import com.splunk.commons.ast.nodes.expressions.NumberNode;
import com.splunk.commons.ast.nodes.expressions.Operator;
import com.splunk.commons.ast.nodes.expressions.OrNode;
import com.splunk.commons.ast.nodes.expressions.PrintfFunctionNode;
import com.splunk.commons.ast.nodes.expressions.RelativeTimeFunctionNode;
import com.splunk.commons.ast.nodes.expressions.ReplaceFunctionNode;
import com.splunk.commons.ast.nodes.expressions.SpathFunctionNode;
import com.splunk.commons.ast.nodes.expressions.StrftimeFunctionNode;
import com.splunk.commons.ast.nodes.expressions.StringNode;
import com.splunk.commons.ast.nodes.expressions.StrptimeFunctionNode;
import com.splunk.commons.ast.nodes.expressions.TrimFunctionNode;
import com.splunk.commons.ast.nodes.expressions.TypeNode;
import com.splunk.commons.ast.nodes.expressions.ValueNode;
import com.splunk.commons.ast.nodes.expressions.XorNode;
import com.splunk.commons.ast.nodes.search.SearchAndNode;
import com.splunk.commons.ast.nodes.search.SearchComparisonNode;
import com.splunk.commons.ast.nodes.search.SearchOrNode;
import com.splunk.commons.ast.nodes.search.SearchQuotableNode;
import com.splunk.commons.ast.nodes.search.SearchSubSearchPredicateNode;
import com.splunk.commons.functions.BuiltInFunctions;
import com.splunk.commons.util.StringUtils;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.net.util.SubnetUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExpressionEvaluator extends NodeVisitor<Object> implements Serializable {

	/**
	 * Row from the latest evaluate call, read by field, search-term and search-comparison visits.
	 * It is null after evaluate(node), so those visits then throw IllegalStateException through
	 * assertHasRow.
	 */
	private Row currentRow;
	/**
	 * Passed to the strptime, relative_time and strftime nodes. It is never null during a walk,
	 * because evaluate substitutes the default context.
	 */
	private EvaluationContext evaluationContext;
	/**
	 * Forwarded to BuiltInFunctions.compare for ComparisonNode. It can only be true during the
	 * boolean evaluate overload.
	 */
	private boolean fillNull;

	@NotNull
	public Node prepare(@NotNull Node node) {
		// Runs a separate preparation pass over the tree and leaves the row, context and fillNull
		// fields untouched.
		ExpressionPreparer preparer = new ExpressionPreparer();
		return node.accept(preparer);
	}

	/**
	 * Evaluate the node provided.
	 *
	 * @param node AST in question
	 * @param row Row to be used for evaluation
	 * @param evaluationContext Passes in values for evaluator time functions;
	 * 			  the default context is used if null
	 * @return Object that the evaluation yields
	 */
	@Nullable
	public Object evaluate(@NotNull Node node, Row row, EvaluationContext evaluationContext) {
		// All three fields are reset on every call, so a fillNull of true left over from the
		// boolean overload cannot leak into this evaluation.
		currentRow = row;
		this.evaluationContext = evaluationContext != null ? evaluationContext : EvaluationContext.defaultContext();
		this.fillNull = false;
		return node.accept(this);
	}

	@Nullable
	public Object evaluate(@NotNull Node node, Row row) {
		// Delegates with a null context, which evaluate replaces with the default context.
		return evaluate(node, row, null);
	}

	@Nullable
	public Object evaluate(@NotNull Node node) {
		// With no row, only trees that contain no field or search nodes can be evaluated.
		return evaluate(node, null);
	}

	/**
	 * Same as {@link #evaluate(Node, Row)} but allows the caller to override
	 * behaviour when a field does not exist / evaluates to null. The default
	 * behaviour is to pass through the null. If fill Null is true then it
	 * should fill it with value provided
	 *
	 * @param fillNull Value that will be receieved instead of null
	 */
	public Object evaluate(Node node, Row row, boolean fillNull) {
		// This overload always uses the default context; there is no way to pass a custom one.
		currentRow = row;
		this.evaluationContext = EvaluationContext.defaultContext();
		// fillNull is kept on the instance and passed to compare() during this call; the other
		// evaluate variants reset it.
		this.fillNull = fillNull;
		Object result;

		// A null result is replaced by the boolean fillNull. For example, a missing field makes
		// the FieldNode visit return null, and the call then returns fillNull.
		try {
			result = node.accept(this);
			if (result == null) {
				result = fillNull;
			}
		}
		catch(RuntimeException e) { // anything that could not be evaluated because it gave a null pointer exception
			// or what ever will return fillNull
			result = fillNull;
		}
		// Because of the replacements above, this is the only evaluate variant that never returns
		// null.
		return result;
	}

	@Override
	@NotNull
	public Object visit(Node node) {
		// Fallback for node types that have no dedicated overload.
		throw new UnsupportedOperationException(String.format("Node of type %1$s not supported in evaluator", node.getClass().toString()));
	}

	@Override
	public Object visit(AndNode andNode) {
		return evaluateAnd(andNode.getArguments());
	}

	@Override
	public  Object visit(OrNode orNode) {
		return evaluateOr(orNode.getArguments());
	}

	@Override
	public  Object visit(XorNode xorNode) {
		return evaluateXor(xorNode.getArguments());
	}

	/**
	 * Functions, including all possible:  operator routines
	 *
	 * @param node FCall AST for a function
	 * @return Object result of specified FCall function computed here
	 */
	@Override
	@Nullable
	public Object visit(FunctionNode node) {
		// Converting the node.getArguments() into an array of objects
		// Each argument will be evaluated in corresponding case
		Object[] args = new Object[node.getArguments().size()];
		// Every argument is evaluated before dispatch. So if(cond, a, b) computes both branches,
		// and an exception in either branch aborts the whole call.
		for(int i = 0; i < args.length; i++) {
			args[i] = node.getArguments().get(i).accept(this);
		}

		// Names not listed below reach the default case and throw UnsupportedOperationException.
		switch (node.getFunctionName()) {
			case "abs":
				return abs(args[0]);
			case "ceil":
			case "ceiling":
				return ceiling(args[0]);
			case "exact":
				return exact(args[0]);
			case "exp":
				return exp(args[0]);
			case "floor":
				return floor(args[0]);
			case "ln":
				return ln(args[0]);
			case "log":
				return log(args);
			case "pi":
				// Returns a fixed double literal rather than Math.PI.
				return 3.14159265358;
			case "pow":
				return pow(args[0], args[1]);
			case "round":
				return round(args);
			case "sqrt":
				return sqrt(args[0]);
			case "case":
				return case_(args);
			case "coalesce":
				return coalesce(args);
			case "if":
				return if_(args);
			case "null":
				return null;
			case "nullif":
				return nullif(args[0], args[1]);
			case "validate":
				return validate(args);
			case "typeof":
				// A null argument reports "Invalid"; every other value is classified by typeof.
				return args[0] == null ? "Invalid" : typeof(args[0]);
			case "len":
				// Null, Boolean and multivalue give null. Anything else gives the length of its
				// toString, so the string "abc" gives 3.
				return  args[0] == null || args[0] instanceof Boolean || args[0] instanceof Object[] ? null :
						((Integer) args[0].toString().length());
			case "lower":
				return lower(args[0]);
			case "ltrim":
				// The cast requires the node for this name to be a TrimFunctionNode. An absent
				// second argument is passed on as null.
				return ((TrimFunctionNode)node).doLtrim(args[0], (args.length > 1 ? args[1] : null));
			case "rtrim":
				return ((TrimFunctionNode)node).doRtrim(args[0], (args.length > 1 ? args[1] : null));
			case "substr":
				return substr(args);
			case "trim":
				return ((TrimFunctionNode)node).doTrim(args[0], (args.length > 1 ? args[1] : null));
			case "upper":
				return upper(args[0]);
			case "urldecode":
				return urldecode(args[0]);
			case "replace":
				// The casts here and below assume the parser builds the matching node subclass for
				// each name; otherwise a ClassCastException is thrown.
				return ((ReplaceFunctionNode)node).doReplace(args);
			case "spath":
				return ((SpathFunctionNode)node).doSpath(args);
			case "split":
				return split(args);
			case "mvappend":
				return ((MultiValueFunctionNode)node).doAppend(args);
			case "mvcount":
				return ((MultiValueFunctionNode)node).doCount(args);
			case "mvsort":
				return ((MultiValueFunctionNode)node).doSort(args);
			case "mvdedup":
				return ((MultiValueFunctionNode)node).doDedup(args);
			case "mvindex":
				return ((MultiValueFunctionNode)node).doIndex(args);
			case "mvjoin":
				return ((MultiValueFunctionNode)node).doJoin(args);
			case "mvzip":
				return ((MultiValueFunctionNode)node).doZip(args);
			case "printf":
				return ((PrintfFunctionNode)node).doPrintf(args);
			case "tonumber":
				return tonumber(args);
			case "tostring":
				return tostring(args);
			case "+":
				return add(args[0], args[1]);
			case "-":
				return subtract(args[0], args[1]);
			case "*":
				return multiply(args[0], args[1]);
			case "/":
				return divide(args[0], args[1]);
			case "%":
				return modulo(args[0], args[1]);
			case "eval":
				// evaluates the first argument again and returns its result
				return node.getArguments().get(0).accept(this);
			case "md5":
				return ((CryptoFunctionNode)node).md5(args[0]);
			case "sha1":
				return ((CryptoFunctionNode)node).sha1(args[0]);
			case "sha256":
				return ((CryptoFunctionNode)node).sha256(args[0]);
			case "sha512":
				return ((CryptoFunctionNode)node).sha512(args[0]);
			case "random":
				return random();
			case "acos": case "acosh": case "asin": case "asinh": case "atan": case "atanh": case "cos": case "cosh":
			case "sin": case "sinh": case "tan": case "tanh":
				return trigonometryFunctions(node.getFunctionName(), args[0]);
			case "atan2":
				return atan2(args[0], args[1]);
			case "hypot":
				return hypot(args[0], args[1]);
			case "strptime":
				return ((StrptimeFunctionNode)node).doStrpTime(args, evaluationContext);
            case "relative_time":
                return ((RelativeTimeFunctionNode)node).doRelativeTime(args, evaluationContext);
			case "strftime":
				return ((StrftimeFunctionNode)node).doStrftime(args, evaluationContext);
			case "time":
				// The current instant is truncated to microseconds, counted from the epoch and
				// divided back to seconds. For example, 1,500,000 microseconds gives 1.5.
				long microSec = ChronoUnit.MICROS.between(Instant.EPOCH, Instant.now().truncatedTo(ChronoUnit.MICROS));
				return (microSec*1.0)/1000000;
			default:
				throw new UnsupportedOperationException(String.format("Function %1$s not implemented.",  node.getFunctionName()));
		}
	}

	@Override
	public Object visit(MVFilterFunctionNode node) {
		// Hands this evaluator to the node, which performs the filtering itself.
		return node.doFilter(this);
 	}

	@Override
	public Object visit(MultiValueNode node) {
		// Copies the literal string values, in list order, into a new String[]. Helpers recognise
		// multivalues by the instanceof Object[] checks, which a String[] passes.
		List<StringNode> stringNodes = node.getValue();
		int len = stringNodes.size();
		String[] result = new String[len];

		int i = 0;
		for (StringNode stringNode : stringNodes) {
			result[i] = stringNode.getValue();
			i++;
		}
		return result;
	}

	/**
	 * Meat of the class. Computes result of all Boolean functions
	 * Those returning Boolean values exclusively: match, cidrmatch, isnull, etc.
	 * Also includes "in" and "like"
	 *
	 * @param booleanFunctionNode BooleanFunctionNode in question
	 * @return result of the Boolean function
	 */
	@Override
	@Nullable
	public Object visit(BooleanFunctionNode booleanFunctionNode) {
		// Converting the node.getArguments() into an array of objects
		// Each argument will be evaluated in corresponding case
		Object[] args = new Object[booleanFunctionNode.getArguments().size()];
		// Arguments are evaluated eagerly here too, before the name is known.
		for(int i = 0; i < args.length; i++) {
			args[i] = booleanFunctionNode.getArguments().get(i).accept(this);
		}

		switch (booleanFunctionNode.getFunctionName()) {
			case "cidrmatch":
				return ExpressionEvaluator.cidrMatch(args);
			case "false":
				return false;
			case "in":
				return ExpressionEvaluator.in(args);
			case "like":
				return ExpressionEvaluator.like(args[0], args[1]);
			case "match":
				return ExpressionEvaluator.match(args[0], args[1]);
			case "searchmatch":
				// The argument has already been evaluated, so its value is returned unchanged.
				return args[0];
			case "true":
				return true;
			case "isbool":
				// Uses an exact class check, so only a Boolean counts.
				return args[0] != null && args[0].getClass() == Boolean.class;
			case "isint":
				return ExpressionEvaluator.isint(args[0]);
			case "isnotnull":
				return args[0] != null;
			case "isnull":
				return args[0] == null;
			case "isnum":
				// Numeric means parseable as a finite double, so both the string "42" and the
				// number 42 pass.
				return args[0] != null && ExpressionEvaluator.isnum(args[0].toString());
			case "isstr":
				// Strings are the non-null, non-Boolean, non-multivalue values whose text is not
				// numeric, so "42" is not a string but "4x" is.
				return args[0] != null && !(args[0] instanceof Boolean) && !(args[0] instanceof Object[]) && !isnum(args[0].toString());
			case "NOT":
				// NOT yields null for anything that is not a Boolean.
				return not(args[0]);
			case "if":
				return if_(args);
			case "case":
				return case_(args);
			default:
				throw new UnsupportedOperationException(String.format("Function %1$s not implemented.", booleanFunctionNode.getFunctionName()));
		}
	}

	@Override
	public Object visit(ComparisonNode node) {
		// Both sides are always evaluated before comparing. Null handling is left to compare
		// through the fillNull flag.
		Object lhs = node.getLhs().accept(this);
		Object rhs = node.getRhs().accept(this);
		return BuiltInFunctions.compare(node.getOperator(), lhs, rhs, fillNull);
	}

	@Override
	@Nullable
	public Object visit(FieldNode node) {
		// Throws IllegalStateException when no row was supplied.
		assertHasRow();
		// A present key returns its stored value, which may itself be null.
		if (currentRow.containsKey(node.getFieldName())) {
			return currentRow.get(node.getFieldName());
		}
		else if (currentRow instanceof RepresentativeRow && currentRow.containsKey("*")) {
			// A RepresentativeRow holding "*" stands for unknown fields, so any field it lacks
			// yields Unknown.VALUE instead of null.
			return Unknown.VALUE;
		}
		return null;
	}

	// There is no evaluation for filter data node
	@Override
	public Object visit(MVFilterDataNode node) {
		// The stored value is returned unchanged, with no evaluation.
		return node.getValue();
	}

	@Override
	@NotNull
	public Object visit(StringNode stringNode) {
		return stringNode.getValue();
	}

	@Override
	public Object visit(SearchQuotableNode searchQuotableNode) {
		assertHasRow();
		boolean match = false;
		// A row without _raw gives no match, unless it is a representative row with the "*"
		// wildcard.
		if (currentRow.containsKey("_raw")) {
			if (currentRow instanceof RepresentativeRow && currentRow.get("_raw") == Unknown.VALUE) {
				// An unknown _raw in a representative row is treated as a match.
				match = true;
			} else {
				// _raw is cast to String before the term matcher runs.
				String raw = (String) currentRow.get("_raw");
				match = ((TermMatcher) searchQuotableNode.getMatcher()).match(raw);
			}
		}
		else if (currentRow instanceof RepresentativeRow && currentRow.containsKey("*")) {
			match = true;
		}
		// Negation is applied last, so a negated term on a row lacking _raw evaluates to true.
		if (searchQuotableNode.isNegated()) {
			return !match;
		}
		return match;
	}

	@Override
	public Object visit(SearchAndNode node) {
		return evaluateAnd(node.getArguments());
	}

	@Override
	public Object visit(SearchOrNode searchOrNode) {
		return evaluateOr(searchOrNode.getArguments());
	}

	/**
	 * Returns on the first true child and skips the rest. A child that throws, including one whose
	 * result is null or not a Boolean, counts as false. No children gives false.
	 */
	private <N extends Node> boolean evaluateOr(@NotNull Iterable<N> nodes) {
		for (N node : nodes) {
			try {
				if ((Boolean) node.accept(this)) {
					return true;
				}
			}
			catch (Exception e) {
			}
		}

		return false;
	}

	/**
	 * Stops at the first false child. A child that throws makes the whole conjunction false. No
	 * children gives true.
	 */
	private <N extends Node> boolean evaluateAnd(@NotNull Iterable<N> nodes) {
		for (N node : nodes) {
			try {
				if (!(Boolean) node.accept(this)) {
					return false;
				}
			}
			catch (Exception e) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Folds the children with exclusive-or, and a failing child counts as false. For example,
	 * true, true, true gives true, and no children gives false.
	 */
	private <N extends Node> boolean evaluateXor(@NotNull Iterable<N> nodes) {
		boolean first = true;
		boolean result = false;
		for(N node : nodes) {
			boolean val;
			try {
				val = (Boolean) node.accept(this);
			} catch (Exception e) {
				val = false;
			}
			result = first ? val : (val ^ result);
			first = false;
		}

		return result;
	}

	@Override
	public Object visit(SearchComparisonNode node) {
		assertHasRow();
		boolean match = false;
		// Only the field name of the left side is used; the field is looked up directly in the
		// row.
		String fieldName = node.getLhs().getFieldName();
		if (currentRow.containsKey(fieldName)) {
			Object value = currentRow.get(fieldName);
			TypeNode rhs = node.getRhs();

			// The checks run in order: unknown value, null value, string literal, number literal,
			// boolean literal, then any other pairing.
			if (value == Unknown.VALUE && currentRow instanceof RepresentativeRow) {
				match = true;
			} else if (value == null) {
				match = false;
			} else if (rhs instanceof StringNode) {
				// Any non-null value is compared by its text against a string literal, using the
				// matcher the node supplies.
				String source = value.toString();
				IMatcher matcher = node.getMatcher();
				switch (node.getOperator()) {
					case EQUAL:
					case NOT_EQUAL:
						// A CidrMatcher is used when the node supplies one; otherwise the matcher
						// must be a TermMatcher.
						match = (matcher instanceof CidrMatcher)
								? ((CidrMatcher) matcher).match(source)
								: ((TermMatcher) matcher).match(source);
						if (node.getOperator() == Operator.NOT_EQUAL) {
							match = !match;
						}
						break;
					default:
						// String literals support only = and !=. Other operators throw instead of
						// returning false.
						throw new UnsupportedOperationException(String.format("Operator %1$s not supported", node.getOperator().toSplOperator()));
				}
			} else if (rhs instanceof NumberNode && Number.isNumeric(value)) {
				try {
					// A matcher failure returns null, not false, so the negation below is skipped
					// for that row.
					match = ((NumberMatcher) node.getMatcher()).match(value);
				}
				catch (Exception e) {
					// Caught exception means we cannot evaluate further
					// and hence we return null.
					// TODO: Log exception if possible?
					return null;
				}
			} else if (rhs instanceof NumberNode) {
				try {
					// A non-numeric value against a number literal goes to compare with fillNull
					// off. A failure here also returns null.
					match = BuiltInFunctions.compare(node.getOperator(), value, ((ValueNode) rhs).getValue(), false);
				}
				catch (Exception e) {
					// Caught exception means we cannot evaluate further
					// and hence we return null.
					// TODO: Log exception if possible?
					return null;
				}
			} else if (rhs instanceof BooleanNode && value instanceof Boolean) {
				match = BuiltInFunctions.compare(node.getOperator(), (Boolean) value, ((BooleanNode) rhs).getValue(), false);
			} else {
				// Mismatched types, such as a string value against a boolean literal, never match
				// for =. They always match for !=.
				match = (node.getOperator() == Operator.NOT_EQUAL);
			}
		} else if (currentRow instanceof RepresentativeRow && currentRow.containsKey("*")) {
			// A missing field does not match, except on a representative row carrying "*".
			match = true;
		}
		if (node.isNegated()) {
			return !match;
		} else {
			return match;
		}
	}

	@Override
	@NotNull
	public Object visit(SearchSubSearchPredicateNode searchSubSearchPredicateNode) {
		// Subsearch predicates are rejected outright rather than evaluated.
		throw new UnsupportedOperationException("Evaluating Subsearch predicate expressions it not supported.");
	}

	@Override
	public Object visit(BooleanNode booleanNode) {
		return booleanNode.getValue();
	}

	@Override
	@Nullable
	public Object visit(NullNode nullNode) {
		// Returns the value of the shared singleton instance, ignoring the visited node.
		return NullNode.INSTANCE.getValue();
	}

	@Override
	public Object visit(NumberNode numberNode) {
		return numberNode.getValue();
	}

	private void assertHasRow() {
		if (currentRow == null) {
			throw new IllegalStateException("Need a row to evaluate.");
		}
	}

	/**
	 * Cidrmatch Boolean function
	 */
	private static boolean cidrMatch(Object[] args) {
		// args[0] is the CIDR block and args[1] the address. A null, Boolean or multivalue in
		// either position gives false.
		if(args[0] == null || args[0] instanceof Boolean || args[0] instanceof Object[] ||
		   args[1] == null || args[1] instanceof Boolean || args[1] instanceof Object[]) {
			return false;
		}

		boolean retValue;
		try {
			SubnetUtils utils = new SubnetUtils(args[0].toString());
			utils.setInclusiveHostCount(true);
			retValue = utils.getInfo().isInRange(args[1].toString());
		}
		catch(Exception e) {
			// Caught exception means we cannot evaluate further
			// and hence we return false.
			// TODO: Log exception if possible?
			retValue = false;
		}
		return retValue;
	}

	/**
	 * Like Boolean function
	 */
	private static boolean like(Object value, Object pattern) {
		if(value == null || value instanceof Boolean || value instanceof Object[]) {
			return false;
		}

		// The pattern must already be a String; a numeric pattern gives false rather than being
		// converted.
		if(!(pattern instanceof String)) {
			return false;
		}

		// A new matcher is built from the like-pattern on every call.
		TermMatcher matcher = TermMatcher.like(((String)pattern).toString());
		return matcher.match(value.toString());
}

	/**
	 * List of Boolean functions Implemented:
	 *     [cidrmatch, false, in, like, match, searchmatch, true, isbool, isint,
	 *      isnotnull, isnull, isnum, isstr, NOT, if, case]
	 *
	 *  List of other functions Implemented:
	 *       abs, ceil, ceiling, exact, exp, floor, ln, log, pi, pow, round, sqrt
	 *       case, coalesce, if, null, nullif, validate, typeof
	 *       len, lower, ltrim, rtrim, substr, trim, upper, urldecode
	 *       replace, spath
	 *       split
	 *       mvappend, mvcount, mvsort, mvdedup, mvindex, mvfilter, mvjoin, mvzip
	 *       printf  tonumber, tostring
	 *       +, -, * /, %
	 *       eval,
	 *       md5, sha1, sha256, sha512, random
	 *       acos, acosh, asin, asinh, atan, atanh, cos, cosh, sin, sinh, tan, tanh, atan2, hypot
	 *       time, relative_time, strftime, strptime
      */

	/**
	 * Converts the value to a string; with a second argument the value is
	 * formatted as hex, commas or duration.
	 */
	private static Object tostring(Object[] args) {
		// One argument: null gives "Null" and Booleans give "True" or "False". A multivalue is
		// joined with single spaces, null elements shown as "Null", so {"a", null, "b"} gives "a
		// Null b".
		if(args.length == 1) {
			if(args[0] == null) {
				return "Null";
			}
			else if(args[0] instanceof Boolean) {
				if(args[0] .equals(true)) {
					return "True";
				}
				else if(args[0].equals(false)) {
					return "False";
				}
			}
			else if(args[0] instanceof Object[]) {
				StringBuilder sb = new StringBuilder();
				String prefix = "";
				for (Object val : ((Object[])args[0])) {
					sb.append(prefix);
					prefix = " ";
					if(val == null) sb.append("Null");
					else sb.append(val.toString());
				}
				return sb.toString();
			}
			return args[0].toString();
		}
		else { // means we have 2 arguments
			if(args[0] == null || args[0] instanceof Boolean || args[0] instanceof Object[] ||
			   args[1] == null || args[1] instanceof Boolean || args[1] instanceof Object[]) {
				return null;
			}
			String format = args[1].toString();
			// The format name is matched case-insensitively, so "HEX" works. Any other name
			// returns null.
			if (format.equalsIgnoreCase("hex")) {
				return ExpressionEvaluator.toStringHex(args[0]);
			} else if (format.equalsIgnoreCase("commas")) {
				return ExpressionEvaluator.toStringCommas(args[0]);
			} else if (format.equalsIgnoreCase("duration")) {
				return ExpressionEvaluator.toStringDuration(args[0]);
			}
			{
				return null; // Splunk implementation where invalid formats return null.
			}
		}
	}

	/**
	 * Treats the value as seconds and formats it as [D+]HH:MM:SS, keeping any fractional seconds.
	 */
	private static String toStringDuration(Object arg0) {
		BigDecimal numValue;
		try {
			numValue = new BigDecimal(arg0.toString());
		}
		catch(Exception e) {
			return null;
		}
		// Negative or unparseable input gives null.
		if ((numValue.compareTo(BigDecimal.ZERO) == -1)) return null;
		// The quotient is whole minutes and the remainder is the seconds, fraction included. For
		// example, 90061 gives 1501 and 1.
		BigDecimal[] bigRet = numValue.divideAndRemainder(new BigDecimal(60)); // divides numValue by 60, the divide is truncated
		String seconds =  bigRet[1].toPlainString();
		long newVal = bigRet[0].longValue();

		// Only one-character seconds get zero-padded, so "5" becomes "05" while "5.5" stays
		// unpadded.
		if (seconds.length() == 1) seconds = "0" + seconds;
		int minutes = 0, hours = 0, days = 0;
		int count = 1;

		// Each pass peels one unit: the second pass takes minutes mod 60, the third hours mod 24,
		// and the fourth keeps what remains as days. The loop stops once nothing is left.
		while(newVal > 0) {
			count += 1;
			if (count != 4) {
				if (count == 2) {
					minutes = (int)(newVal % 60);
					newVal = newVal/60; // divides numValue by 60 and lets the divide be truncated
				}
				if (count == 3) {
					hours = (int)(newVal % 24);
					newVal = newVal/24; // divides numValue by 24 and lets the divide be truncated
				}
			}
			else { // only days are left
				if(newVal > Integer.MAX_VALUE)
					throw new IllegalArgumentException( "The first argument is out of range");
				days = (int)newVal;
				break;
			}
		}

		// count reaches 4 only when days remain. For example, 90061 gives "1+01:01:01", while 3725
		// stops at count 3 and gives "01:02:05".
		if (count == 4)  {
			return String.format("%d+%02d:%02d:"+seconds, days, hours, minutes);
		}
		else return String.format("%02d:%02d:"+seconds, hours, minutes);
	}

	/**
	 * Formats a number with comma thousands separators.
	 */
	private static String toStringCommas(Object arg0) {
		BigDecimal bdValue;
		try {
			bdValue = new BigDecimal(arg0.toString());
		}
		catch(Exception e) {
			return null;
		}

		BigDecimal[] commasRet = bdValue.divideAndRemainder(BigDecimal.ONE); // divides bdValue by 1, the divide is truncated
		String remainderPart = "";
		// Values with a fractional part are rounded half-up to two places and keep that fraction,
		// with its leading 0 stripped. For example, 1234.567 gives "1,234.57", and 1.001 gives
		// "1.00". Whole values get no decimals, so 1234567 gives "1,234,567".
		if (commasRet[1].compareTo(BigDecimal.ZERO) != 0) {
			bdValue = bdValue.setScale(2, BigDecimal.ROUND_HALF_UP);
			commasRet = bdValue.divideAndRemainder(BigDecimal.ONE); // divides numval by 1, the divide is truncated
			remainderPart = commasRet[1].abs().toPlainString().substring(1);
		}

		// Locale.ROOT fixes the comma as separator regardless of the default locale.
		DecimalFormat decimalFormat = new DecimalFormat("#,###", DecimalFormatSymbols.getInstance(Locale.ROOT));
		// The sign is added by hand because the integer part is formatted as an absolute value.
		// This keeps -0.5 as "-0.50" even though its integer part is 0.
		return (bdValue.signum() < 0 ? "-" : "") + decimalFormat.format(commasRet[0].abs()) + remainderPart;
	}

	private static String toStringHex(Object arg0) {
		Double numValue;
		try {
			numValue = Double.parseDouble(arg0.toString());
		}
		catch(Exception e) {
			return null;
		}
		// Values with a positive fractional part, values above Long.MAX_VALUE and NaN give null.
		if (((numValue % 1) > 0) || !(numValue <= Long.MAX_VALUE))
			return null;
		long val = numValue.longValue();
		// Negative values print as 64-bit two's complement, so -1 gives "0xFFFFFFFFFFFFFFFF", and
		// 255 gives "0xFF".
		return "0x" + Long.toHexString(val).toUpperCase();
	}

	/**
	 * Null, non-numeric, zero, negative, infinite or NaN input gives null before any logarithm is
	 * taken.
	 */
	private static Object log(Object[] args) {
		if(args[0] == null) {
			return null;
		}

		// Testing if arg is a number
		double num;
		try {
			num = Double.parseDouble(args[0].toString());
			if(num <= 0) {
				return null;
			}
			if(ExpressionEvaluator.isInfOrNaN(num)) {
				return null;
			}
		}
		catch(Exception e) {
			return null;
		}

		double logResult;
		if(args.length == 1) {
			// With one argument the base is 10, so log(100) gives 2.0.
			logResult = Math.log10(num);
		}
		else {
			if(args[1] == null) {
				return null;
			}

			// Testing if arg is a number
			double base;
			try {
				base = Double.parseDouble(args[1].toString());
			}
			catch(Exception e) {
				return null;
			}
			if(base <= 0) {
				// A non-positive base throws, while an unparseable base only returns null.
				throw new IllegalArgumentException("The base for Function log should be larger than 0");
			}

			// Change of base, so log(8, 2) gives 3.0 up to rounding.
			logResult = Math.log(num) / Math.log(base);
		}

		return logResult;
	}

	private static Object substr(Object[] args) {
		// A null start gives null. A missing or null length means "to the end".
		if(args[0] == null || args[0] instanceof Boolean || args[0] instanceof Object[] || args[1] == null) {
			return null;
		}

		String value = args[0].toString();
		final int valLen = value.length();

		// Parse start value, 2nd argument
		int start;
		try {
			// Integer text is parsed directly. Decimal text such as "2.0" goes through
			// intValueExact, which throws ArithmeticException for "2.5".
			start = new Integer(args[1].toString());
		}
		catch(NumberFormatException e) {
			start = (new BigDecimal(args[1].toString())).intValueExact();
		}
		int end = valLen;
		// A negative start counts from the end: substr("hello", -3) starts at index 2 and gives
		// "llo".
		if(start < 0) {
			start = valLen + start;
		}
		// Splunk function value indexes from 1, instead of 0.
		// Therefore we need to shift the start.
		else {
			// The start is 1-based and converted to 0-based, with 0 treated like 1. So
			// substr("hello", 2, 3) takes indexes 1 to 4 and gives "ell".
			start = (start == 0) ? start : start - 1; // '0' is neither -ve or +ve
		}
		// A start past the end gives null; a start equal to the length gives "".
		if((start < 0) || (start > valLen)) {
			return null;
		}

		// Parse length, 3rd argument
		if(args.length == 3 && args[2] != null) {
			int len;
			try {
				len = new Integer(args[2].toString());
			}
			catch(NumberFormatException e) {
				len = (new BigDecimal(args[2].toString())).intValueExact();
			}
			// A negative length gives null. A length running past the end is clipped to the string
			// length.
			if(len < 0) {
				return null;
			}
			end = start + len;
			end = end > valLen ? valLen : end;
		}

		if(start <= end) {
			return value.substring(start, end);
		} else {
			return null;
		}
	}

	/**
	 * Input is parsed from its text, so numeric strings work too. Negative, infinite, NaN or
	 * unparseable input gives null.
	 */
	private static Object sqrt(Object arg) {
		if(arg == null) {
			return null;
		}
		try {
			final double num = Double.parseDouble(arg.toString());
			if (num < 0) {
				return null;
			}
			return ExpressionEvaluator.isInfOrNaN(num) ? null : Double.valueOf(Math.sqrt(num));
		}
		catch(Exception e) {
			return null;
		}
	}

	/**
	 * Always returns a Double, even for whole-number input.
	 */
	private static Object abs(Object arg) {
		if(arg == null) {
			return null;
		}
		else {
			try {
				final double num = Double.parseDouble(arg.toString());
				return ExpressionEvaluator.isInfOrNaN(num) ? null : Double.valueOf(Math.abs(num));
			}
			catch (Exception e) {
				return null;
			}
		}
	}

	/**
	 * Returns null when either input is infinite, NaN or unparseable.
	 */
	private static Object pow(Object arg0, Object arg1) {
		if(arg0 == null || arg1 == null) {
			return null;
		}
		else {
			try {
				final double num0 = Double.parseDouble(arg0.toString());
				final double num1 = Double.parseDouble(arg1.toString());
				return ExpressionEvaluator.isInfOrNaN(num0) || ExpressionEvaluator.isInfOrNaN(num1) ? null :
						Double.valueOf(Math.pow(num0, num1));
			}
			catch (Exception e) {
				return null;
			}
		}
	}

	public static Object exp(Object arg) {
		if(arg == null) {
			return null;
		}
		else {
			try {
				final double num = Double.parseDouble(arg.toString());
				return ExpressionEvaluator.isInfOrNaN(num) ? null : Double.valueOf(Math.exp(num));
			}
			catch (Exception e) {
				return null;
			}
		}
	}

	/**
	 * Returns a BigDecimal built from the value's text, so a Double 0.1 becomes exactly 0.1.
	 * Infinity text is returned unchanged as a String.
	 */
	private static Object exact(Object arg) {
		if(arg == null) {
			return null;
		}
		String str = arg.toString();
		if(!str.equals("Infinity") && !str.equals("-Infinity")) {
			try {
				return (new BigDecimal(str));
			} catch (Exception e) {
				return null;
			}
		}
		else {
			return str;
		}
	}

	/**
	 * Natural logarithm, with null for non-positive, infinite, NaN or unparseable input.
	 */
	private static Object ln(Object arg) {
		if(arg == null) {
			return null;
		}
		try {
			Double num = Double.parseDouble(arg.toString());
			if (num <= 0) {
				return null;
			}
			return ExpressionEvaluator.isInfOrNaN(num) ? null : Double.valueOf(Math.log(num));
		}
		catch(Exception e) {
			return null;
		}
	}

	/**
	 * Numeric means parseable by Double.parseDouble and not infinite, so "Infinity" and
	 * "-Infinity" count as non-numeric.
	 */
	private static boolean isnum (String argStr) {
		try {
			double numVal = Double.parseDouble(argStr);
			if (!Double.isInfinite(numVal)) return true;
		}
		catch (Exception e) {
			return false;
		}
		return false;
	}

	/**
	 * Callers must not pass null, because the number check calls toString. The numeric string "12"
	 * is classified as "Number".
	 */
	private static  String typeof(Object arg) {
		if(arg instanceof Boolean) return "Bool";
		else if (arg instanceof Object[]) return "Multivalue";
		else if (ExpressionEvaluator.isnum(arg.toString())) return "Number";
		else return "String";
	}

	/**
	 * Values inside the long range return a Long, so floor(-2.5) gives -3. Larger magnitudes
	 * return a BigDecimal with scale 0.
	 */
	private static  Object floor(Object arg) {
		if (arg == null) {
			return null;
		}
		double num;
		try {
			num = Double.parseDouble(arg.toString());
		} catch (Exception e) {
			return null;
		}
		if (num <= Long.MAX_VALUE && num >= Long.MIN_VALUE) {
			return (long)Math.floor(num);
		}
		else {
			try {
				BigDecimal bdnum = new BigDecimal(arg.toString());
				return bdnum.setScale(0, BigDecimal.ROUND_FLOOR);
			} catch (Exception e) {
				return null;
			}
		}
	}

	/**
	 * Returns true when a later argument equals the first. A null first argument gives false.
	 */
	private static  boolean in(Object[] args) {
		int size = args.length;
		String[] types = new String[size];
		if(args[0] == null)
			return false;
		for (int i = 0; i < size; i++) {
			if (args[i] == null) {
				types[i] = "Invalid";
			} else {
				// Null arguments get the type "Invalid", so they never equal a non-null first
				// argument.
				types[i] = ExpressionEvaluator.typeof(args[i]);
			}
		}
		String curType = types[0];
		for (int i = 1; i < size; i++) {
			// Reference comparison is enough here because typeof returns string literals. Only
			// arguments in the same category are compared, so in("5", 5.0) compares as numbers,
			// while in("a", true) never matches.
			if (types[i] ==  curType) {
				switch (curType) {
					case "Number":
						if(Number.equal(args[0], args[i])) return true;
						break;
					case "String":
						if (args[0].toString().equals(args[i].toString())) return true;
						break;
					case "Bool":
						if (args[0].equals(args[i])) return true;
						break;
					case "Multivalue":
						if (Arrays.equals(((Object[])args[0]), ((Object[])args[i]))) return true;
						break;
					default:
						throw new UnsupportedOperationException(String.format("Type %1$s is not supported.", curType));
				}
			}
		}
		return false;
	}

	/**
	 * Values up to Long.MAX_VALUE return a Long, so ceil(1.2) gives 2. Larger values return a
	 * BigDecimal rounded up.
	 */
	private static Object ceiling(Object arg) {
		if (arg == null) {
			return null;
		}
		double num;
		try {
			num = Double.parseDouble(arg.toString());
		} catch (Exception e) {
			return null;
		}
		if (num <= Long.MAX_VALUE) {
			return (long)Math.ceil(num);
		}
		else {
			try {
				BigDecimal bdnum = new BigDecimal(arg.toString());
				return bdnum.setScale(0, BigDecimal.ROUND_CEILING);
			} catch (Exception e) {
				return null;
			}
		}
	}

	// "If both values can be interpreted as numbers, the , = and + operators attempt to add them together as numbers.
	// Otherwise, string concatenation is performed."
	private static Object add(Object arg0, Object arg1) {
		// Null, Boolean or multivalue on either side gives null rather than concatenating.
		if(arg0 == null ||  arg0 instanceof Boolean || arg0 instanceof Object[] ||
		   arg1 == null || arg1 instanceof Boolean || arg1 instanceof Object[]) {
			return null;
		}

		try {
			// Numbers are added when Number.add accepts both. Otherwise the texts are joined, so
			// add("a", 1) gives "a1".
			return Number.add(arg0, arg1);
		} catch (Exception e) {
			// Caught exception which implies that the arguments are not
			// numeric. This means it is perfectly fine to concatenate
			// them.
			return new StringBuffer(arg0.toString()).append(arg1.toString()).toString();
		}
	}

	private static Object subtract(Object arg0, Object arg1) {
		if(arg0 == null ||  arg0 instanceof Boolean || arg0 instanceof Object[] ||
		   arg1 == null || arg1 instanceof Boolean || arg1 instanceof Object[]) {
			return null;
		}

		try {
			// Unlike add, subtraction has no string fallback, so non-numeric input gives null.
			return Number.subtract(arg0, arg1);
		} catch (Exception e) {
			// Caught exception which implies that one of the
			// arguments are not numeric. This means we cannot continue
			// computing our results.
			return null;
		}
	}

	private static Object multiply(Object arg0, Object arg1) {
		if(arg0 == null ||  arg0 instanceof Boolean || arg0 instanceof Object[] ||
		   arg1 == null || arg1 instanceof Boolean || arg1 instanceof Object[]) {
			return null;
		}

		try {
			return Number.multiply(arg0, arg1);
		} catch (Exception e) {
			// Caught exception which implies that one of the
			// arguments are not numeric. This means we cannot continue
			// computing our results.
			return null;
		}
	}

	private static Object divide(Object arg0, Object arg1) {
		if(arg0 == null ||  arg0 instanceof Boolean || arg0 instanceof Object[] ||
		   arg1 == null || arg1 instanceof Boolean || arg1 instanceof Object[]) {
			return null;
		}

		try {
			// A Double or Float result that is infinite or NaN is turned into null. Other result
			// types pass through unchecked.
			Object divresult = Number.divide(arg0, arg1);
			return !isInfOrNaN(divresult) ? divresult : null; // removes negative infinity and infinity both
		} catch (Exception e) {
			// Caught exception which implies that one of the
			// arguments are not numeric. This means we cannot continue
			// computing our results.
			return null;
		}
	}

	private static Object modulo(Object arg0, Object arg1) {
		if(arg0 == null ||  arg0 instanceof Boolean || arg0 instanceof Object[] ||
		   arg1 == null || arg1 instanceof Boolean || arg1 instanceof Object[]) {
			return null;
		}

		try {
			Object moduloresult = Number.modulo(arg0, arg1);
			return !isInfOrNaN(moduloresult) ? moduloresult : null; // removes negative infinity and infinity both
		} catch (Exception e) {
			// Caught exception which implies that one of the
			// arguments are not numeric. This means we cannot continue
			// computing our results.
			return null;
		}
	}

	/**
	 * Arguments are (condition, value) pairs. The value of the first true condition is returned;
	 * if none is true, the result is null.
	 */
	private static  Object case_(Object[] args) {
		int caseLen = args.length;
		boolean caseResult;
		for(int i=0; i<caseLen; i+=2) {
			try {
				// A null condition counts as false. A non-Boolean condition ends the scan and
				// gives null.
				if(args[i]==null) {
					args[i] = false;
				}
				caseResult = (boolean)args[i];
			} catch (Exception e) {
				return null;
			}

			if(caseResult) return args[i+1];
		}
		return null;
	}

	/**
	 * Returns null when both arguments fall in the same typeof category and are equal, otherwise
	 * the first argument. So nullif("a", "a") gives null, and nullif(1, "1") compares as numbers.
	 */
	private static Object nullif(Object arg0, Object arg1) {
		if (arg0 == null || arg1 == null) {
			return arg0;
		}
		String type0, type1;
		type0 = typeof(arg0);
		type1 = typeof(arg1);
		if(type0.equals(type1)) { // types same
			switch (type0) {
				case "Number":
					if (Number.equal(arg0, arg1))
						return null;
					break;
				case "String":
					if (arg0.toString().equals(arg1.toString()))
						return null;
					break;
				case "Bool":
					if (arg0.equals(arg1))
						return null;
					break;
				case "Multivalue":
					if (Arrays.equals((Object[])arg0, (Object[])arg1))
						return null;
					break;
				default:
					throw new UnsupportedOperationException(String.format("Type %1$s is not supported.", type0));
			}
		}
		return arg0;
	}

	// matchSplunkd == true -> Match the implementation of splunkd for urldecode
	// matchSplunkd == false -> Match the implementation of java.net.URLDecoder
	private static Object urldecode(Object arg) {
		// Null, Boolean or multivalue gives null. Any decoding error also gives null.
		if(arg == null || arg instanceof Boolean || arg instanceof Object[]) {
			return null;
		}
		String value = arg.toString();

		boolean matchSplunkd = true;
		if(matchSplunkd) {
			try {
				return ExpressionEvaluator.urldecodeHelper(value);
			}
			catch (Exception e) {
				return null;
			}
		}
		else {
			try {
				return URLDecoder.decode(value, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
		}
	}
	/**
	 * Turns '+' into a space and decodes %XX when both hex digits are present, in either case. So
	 * "a%20b+c" gives "a b c", while "%zz" and a trailing "%4" stay literal.
	 */
	private static String urldecodeHelper(String s) {
		// Strings with no '%' and no '+' are returned as they are.
		if ((s.indexOf((int)'%') == -1) && (s.indexOf((int)'+') == -1))
			return s;
		int i = 0;
		StringBuffer sb = new StringBuffer();

		while(i < s.length()) {
			char c = s.charAt(i);
			switch(c) {
				case '+': {
					sb.append(' ');
					i++;
					break;
				}
				case '%': {
					if( (i+2 < s.length()) && ( ExpressionEvaluator.validChar( Character.toLowerCase(s.charAt(i+1)) ) && ExpressionEvaluator.validChar( Character.toLowerCase(s.charAt(i+2)) ) ) ) {
						char first = Character.toLowerCase(s.charAt(i+1));
						char second = Character.toLowerCase(s.charAt(i+2));
						// Each escape becomes one char holding the byte value. Multi-byte UTF-8
						// sequences therefore come out as one char per byte.
						sb.append((char)(16*decodeValue(first) + decodeValue(second)));
						i += 3;
					}
					else {
						sb.append('%');
						i++;
					}
					break;
				}
				default: {
					sb.append(c);
					i++;
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Expects lowercase input, which the caller ensures by lowering the character first.
	 */
	private static boolean validChar(char c) {
		return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f');
	}
	/**
	 * Maps a hex digit to its value: 'a' gives 10 and 'f' gives 15.
	 */
	private static int decodeValue(char c) {
		return ((c >= '0' && c <= '9') ? (c - '0') : (c - 'a' + 10));
	}

	private static Object tonumber(Object[] args) {
		if(args[0] == null || args[0] instanceof Boolean || args[0] instanceof Object[] ) return null;
		int base = 10;
		if(args.length==2) { // 2 arguments, extract b
			if (args[1]==null||args[1] instanceof Boolean||args[1] instanceof Object[])
				return null;
			try {
				// The base must be integer text; "16.0" or any other unparseable base gives null.
				base = Integer.parseInt(args[1].toString());
			} catch (Exception e) {
				return null;
			}
		}
		if (base == 10) {
			BigDecimal number;
			try {
				number = new BigDecimal(args[0].toString());
			} catch (Exception e) {
				return null;
			}
			// Base 10 returns a plain-notation String, not a number: "1e3" gives "1000", and
			// unparseable text gives null.
			return number.toPlainString();
		}
		else{
			String numStr = args[0].toString();
			int lenStr = numStr.length();
			int i;
			if(base == 16 ) {
				i = 0;
				if (numStr.charAt(i) == '-' || numStr.charAt(i) == '+') i += 1;
				if ((i + 2 <= lenStr)) {
					// Base 16 also accepts an optionally signed 0x prefix through Long.decode, so
					// "0x1F" gives 31.
					if (numStr.charAt(i) == '0' && Character.toLowerCase(numStr.charAt(i + 1)) == 'x') {
						return java.lang.Long.decode(numStr);
					}
				}
			}
			// Other bases return a Long, and an invalid digit throws NumberFormatException out of
			// the evaluation.
			return Long.parseLong(numStr, base);
		}
	}

	private static Object round(Object[] args){
		if(args[0] == null ||  args[0] instanceof Boolean ||  args[0] instanceof Object[]) {
			return null;
		}
		if(args.length == 2) {
			if (args[1] == null ||  args[1] instanceof Boolean ||  args[1] instanceof Object[]) {
				return null;
			}
			int decimalPlaces;
			try {
				// Decimal places may be "2" or "2.0"; "2.5" throws ArithmeticException through
				// intValueExact.
				decimalPlaces = new Integer(args[1].toString());
			}
			catch(NumberFormatException e) {
				decimalPlaces = (new BigDecimal(args[1].toString())).intValueExact();
			}
			if(decimalPlaces > 100 || decimalPlaces < 0) {
				throw new IllegalArgumentException("The second argument for Function round should be positive and less than 101.");
			}
			BigDecimal bdValue = new BigDecimal(args[0].toString());
			// Rounds half-up in BigDecimal: round(2.345, 2) gives 2.35.
			return bdValue.setScale(decimalPlaces, BigDecimal.ROUND_HALF_UP);
		}
		else {
			// Non-numeric input throws NumberFormatException here rather than returning null.
			double numVal = Double.parseDouble(args[0].toString());
			if (numVal <= Long.MAX_VALUE && numVal >= Long.MIN_VALUE) {
				// Math.round rounds halves toward positive infinity, so round(2.5) gives 3 and
				// round(-2.5) gives -2.
				return Math.round(numVal);
			}
			BigDecimal bdValue = new BigDecimal(args[0].toString());
			return bdValue.setScale(0, BigDecimal.ROUND_HALF_UP);
		}
	}

	/**
	 * Pairs of (condition, message). Returns the message of the first false or null condition,
	 * null when all hold, and null on a non-Boolean condition.
	 */
	private static  Object validate(Object[] args){
		int size = args.length;
		boolean validateResult;
		for(int i=0;i<size;i = i+2){
			try {
				if(args[i]==null) {
					args[i] = false;
				}
				validateResult = (boolean)args[i];
			} catch (Exception e){
				return null;
			}
			if(! validateResult) return args[i+1];
		}
		return null;
	}

	/**
	 * Returns the first non-null argument, or null when all are null or none are given.
	 */
	private static Object coalesce(Object[] args){
		for (int i = 0; i < args.length; i++)
			if (args[i] != null) return args[i];
		return null;
	}

	private static Object split(Object[] args) {
		if(args[0] == null || args[0] instanceof Boolean || args[0] instanceof Object[] ||
		   args[1] == null || args[1] instanceof Boolean || args[1] instanceof Object[]) {
			return null;
		}
		String value = args[0].toString();
		// An empty input string gives null rather than a single empty element.
		if(value.length() == 0) return null;
		// The delimiter is escaped so it matches literally. The -1 limit keeps trailing empties:
		// splitting "a,,b," on "," gives ["a", "", "b", ""].
		return value.split(StringUtils.escapeMetaCharacters(args[1].toString()), -1);
	}

	private static Object if_(Object[] args){
		boolean result;
		try {
			// A null condition picks the else branch, and a non-Boolean condition gives null. Both
			// branches were already evaluated by the caller.
			if(args[0] == null) {
				args[0] = false;
			}
			result = (boolean)args[0];
		} catch (Exception e) {
			return null;
		}
		return result ? args[1] : args[2];
	}

	private static Boolean not(Object arg){
		if (arg instanceof Boolean) return !((boolean)arg);
		else return null;
	}

	/**
	 * Accepts one optional leading sign followed by digits only, so "+12" passes, while "1.0", "-"
	 * and "1-2" fail.
	 */
	private static boolean isint (Object arg) {
		if(arg == null) return false;
		String intStr = arg.toString();
		if (intStr == null || intStr.length() == 0) return false;
		boolean hasFlag = false;
		int strLen = intStr.length();
		for (int i = 0; i < strLen; i++) {
			if (intStr.charAt(i) == '-' || intStr.charAt(i) == '+') {
				if (i == 0 && i != strLen-1 ) hasFlag = true;
				else return false;
			}
			else if (! Character.isDigit(intStr.charAt(i))) return false;
		}
		// Caps the length at 308 digits plus an optional sign; longer digit strings are not
		// treated as integers.
		if((hasFlag && strLen > 309) || (!hasFlag && strLen > 308)) return false;
		return true;
	}

	private static  Object match(Object arg0, Object arg1) {
		if (arg0 == null || arg0 instanceof Boolean || arg0 instanceof Object[] ||
			arg1 == null || arg1 instanceof Boolean || arg1 instanceof Object[]) {
			return false;
		}
		String value = arg0.toString();
		StringBuilder regex = new StringBuilder();
		// Wrapping the pattern in .*(?:...).* and using matches() finds it anywhere in the value.
		// Because no DOTALL flag is set, . does not cross line terminators.
		regex.append(".*");
		regex.append("(?:").append(arg1.toString()).append(")");
		regex.append(".*");

		// An invalid regular expression throws PatternSyntaxException out of the evaluation.
		Pattern pattern = Pattern.compile(regex.toString());
		Matcher matcher = pattern.matcher(value);


		if (matcher.matches()) return true;
		return false;
	}

	/**
	 * Multivalues are lowered element by element, and null, Boolean or nested elements become
	 * null. A Boolean argument gives null.
	 */
	private static Object lower(Object arg){
		if (arg == null || arg instanceof Boolean) {
			return null;
		}
		else if (arg instanceof Object[]) {
			Object[] elements = (Object[])arg;
			Object[] result = new Object[elements.length];
			for (int i = 0; i < elements.length; i++) {
				result[i] = (elements[i] == null || elements[i] instanceof Boolean || elements[i] instanceof Object[]) ? null : elements[i].toString().toLowerCase();
			}
			return result;
		}
		else {
			return arg.toString().toLowerCase();
		}
	}

	/**
	 * Mirrors lower, converting to upper case instead.
	 */
	private static Object upper(Object arg){
		if (arg == null || arg instanceof Boolean) {
			return null;
		}
		else if (arg instanceof Object[]) {
			Object[] elements = (Object[])arg;
			Object[] result = new Object[elements.length];
			for (int i = 0; i < elements.length; i++) {
				result[i] = (elements[i] == null || elements[i] instanceof Boolean || elements[i] instanceof Object[]) ? null : elements[i].toString().toUpperCase();
			}
			return result;
		}
		else {
			return arg.toString().toUpperCase();
		}
	}
	/**
	 * A new Random is made on every call. The result lies between 0 and Integer.MAX_VALUE - 1.
	 */
	private static int random() {
		Random randGen = new Random();
		return randGen.nextInt(Integer.MAX_VALUE);
	}

	/**
	 * Only Double and Float are checked; every other type, including BigDecimal and Long, is
	 * reported as finite.
	 */
	private static boolean isInfOrNaN(Object num) {

		if (num instanceof Double) {
			if (Double.isInfinite((double)num) || Double.isNaN((double)num)) return true;
		}
		if (num instanceof Float) {
			if (Float.isInfinite((float)num) || Float.isNaN((float)num)) return true;
		}
		return false;
	}

	private static Object trigonometryFunctions(String fname, Object arg) {
		double x;
		try {
			// A null or unparseable argument gives null instead of throwing.
			x = ExpressionEvaluator.validateArgForTrigHypotFuncs(arg, fname);
		}
		catch(IllegalArgumentException e) {
			return null;
		}

		switch (fname) {
			case "acos":
				return (x >= -1 && x <= 1) ? Double.valueOf(Math.acos(x)) : null;
			case "acosh":
				// acosh is computed as ln(x + sqrt(x*x - 1)) and is defined only for x >= 1.
				return (x >= 1) ? Double.valueOf(Math.log(x + Math.sqrt(x*x - 1.0))) : null;
			case "asin":
				return (x >= -1 && x <= 1) ? Double.valueOf(Math.asin(x)) : null;
			case "asinh":
				return Math.log(x + Math.sqrt(x*x + 1.0));
			case "atan":
				return Math.atan(x);
			case "atanh":
				// atanh is computed as 0.5 * ln((1 + x) / (1 - x)) and needs x strictly between -1
				// and 1, because the endpoints diverge.
				return (x > -1 && x < 1) ? Double.valueOf(0.5 * Math.log((1 + x)/(1 - x))) : null;
			case "cos":
				return Math.cos(x);
			case "cosh":
				return Math.cosh(x);
			case "sin":
				return Math.sin(x);
			case "sinh":
				return Math.sinh(x);
			case "tan":
				return Math.tan(x);
			case "tanh":
				return Math.tanh(x);
			default :
				return null;
		}

	}

	private static Object atan2(Object arg0, Object arg1){
		double x, y;
		try {
			x = ExpressionEvaluator.validateArgForTrigHypotFuncs(arg0, "atan2");
			y = ExpressionEvaluator.validateArgForTrigHypotFuncs(arg1, "atan2");
		}
		catch(IllegalArgumentException e) {
			return null;
		}

		// The first argument goes to Math.atan2's y parameter and the second to its x parameter,
		// so atan2(1, 1) gives about 0.785.
		return Math.atan2(x, y);
	}

	private static Object hypot(Object arg0, Object arg1){
		double x, y;
		try {
			x = ExpressionEvaluator.validateArgForTrigHypotFuncs(arg0, "hypot");
			y = ExpressionEvaluator.validateArgForTrigHypotFuncs(arg1, "hypot");
		}
		catch(IllegalArgumentException e) {
			return null;
		}

		// Returns sqrt(x*x + y*y) as computed by Math.hypot, for example 5.0 for 3 and 4.
		return Math.hypot(x, y);
	}

	private static double validateArgForTrigHypotFuncs(Object arg, String fname) throws IllegalArgumentException {
		try {
			// A null argument fails in toString, and any such failure is rethrown as
			// IllegalArgumentException, which the callers turn into null.
			return Double.parseDouble(arg.toString());
		}
		catch(Exception e) {
			throw new IllegalArgumentException("Invalid argument for " + fname + "()");
		}
	}
}
