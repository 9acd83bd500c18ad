/*
 * Compiles an SPL2 expression tree into a Calcite linq4j lambda that takes a Row parameter named
 * row. The constructor looks up helper methods in a new FunctionCatalog, and each visit method
 * returns an expression. Fields become row.get calls, assignments become row.put calls, literals
 * become constants, and comparisons and not become calls to the helpers. Function calls are
 * resolved again from their converted arguments and adapted to the parameter types by typesafe.
 * convertToFunction wraps the visited expression in the lambda, and node kinds without an overload
 * here reach visit(Node) and throw IllegalStateException.
 */
package com.splunk.commons.visitors;

import com.splunk.commons.Row;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.expressions.AndNode;
import com.splunk.commons.ast.nodes.expressions.AssignmentNode;
import com.splunk.commons.ast.nodes.expressions.BooleanNode;
import com.splunk.commons.ast.nodes.expressions.ComparisonNode;
import com.splunk.commons.ast.nodes.expressions.ExpressionType;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.FunctionNode;
import com.splunk.commons.ast.nodes.expressions.NotNode;
import com.splunk.commons.ast.nodes.expressions.NullNode;
import com.splunk.commons.ast.nodes.expressions.Number;
import com.splunk.commons.ast.nodes.expressions.NumberNode;
import com.splunk.commons.ast.nodes.expressions.OrNode;
import com.splunk.commons.ast.nodes.expressions.StringNode;
import com.splunk.commons.functions.FunctionCatalog;
import com.splunk.commons.functions.FunctionInfo;
import com.splunk.commons.functions.FunctionParameterInfo;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.calcite.linq4j.tree.Expression;
import org.apache.calcite.linq4j.tree.Expressions;
import org.apache.calcite.linq4j.tree.FunctionExpression;
import org.apache.calcite.linq4j.tree.ParameterExpression;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Convert a SPL2 expression AST into a java function.
 */
public class FunctionBuilder extends NodeVisitor<Expression> {
  /**
   * The single lambda parameter; every row.get and row.put built here refers to this instance, so
   * the lambda from convertToFunction binds them all.
   */
  @NotNull
  final private ParameterExpression rowParam;
  @NotNull
  final private FunctionCatalog catalog;

  /**
   * Helper methods are resolved once at construction with Optional.get, so a missing catalog entry
   * makes the constructor throw NoSuchElementException.
   */
  @Nullable
  final private Method comparisonOperators;
  @Nullable
  final private Method notOperator;
  @Nullable
  final private Method newNumber;
  @Nullable
  final private Method newConditions;
  @Nullable
  final private Method appendCondition;
  @Nullable
  final private Method getConditions;
  /**
   * Index i holds the _newArray overload taking i+1 elements; the constructor fills it for one
   * through ten elements.
   */
  final private List<Method> newArray = new ArrayList<>();
  @Nullable
  final private Method newStringArray;
  @Nullable
  final private Method newNumberArray;

  public FunctionBuilder() {
    this.catalog = new FunctionCatalog();
    this.rowParam = Expressions.parameter(Row.class, "row");
    this.comparisonOperators = catalog.resolve("_compare", 4).get().getMethod();
    this.notOperator = catalog.resolve("_not", 1).get().getMethod();
    this.newNumber = catalog.resolve("_newNumber", 1).get().getMethod();
    this.newConditions = catalog.resolve("_newConditions", 0).get().getMethod();
    this.appendCondition = catalog.resolve("_appendCondition", 2).get().getMethod();
    this.getConditions = catalog.resolve("_getConditions", 0).get().getMethod();
    this.newArray.add(catalog.resolve("_newArray", 1).get().getMethod());
    this.newArray.add(catalog.resolve("_newArray", 2).get().getMethod());
    this.newArray.add(catalog.resolve("_newArray", 3).get().getMethod());
    this.newArray.add(catalog.resolve("_newArray", 4).get().getMethod());
    this.newArray.add(catalog.resolve("_newArray", 5).get().getMethod());
    this.newArray.add(catalog.resolve("_newArray", 6).get().getMethod());
    this.newArray.add(catalog.resolve("_newArray", 7).get().getMethod());
    this.newArray.add(catalog.resolve("_newArray", 8).get().getMethod());
    this.newArray.add(catalog.resolve("_newArray", 9).get().getMethod());
    this.newArray.add(catalog.resolve("_newArray", 10).get().getMethod());
    this.newStringArray = catalog.resolve("_newStringArray", 1).get().getMethod();
    this.newNumberArray = catalog.resolve("_newNumberArray", 1).get().getMethod();
  }

  /** The parameter used to represent the "row". */
  @NotNull
  public ParameterExpression getRowParam() {
    return rowParam;
  }

  @NotNull
  public FunctionExpression<?> convertToFunction(@NotNull Node node) {
    Expression expression = node.accept(this);
    // Wrapping with rowParam turns the free references to row into the lambda's parameter.
    return Expressions.lambda(expression, rowParam);
  }

  /** Unsupported Tree Nodes. */
  @Override
  public @NotNull Expression visit(Node node) {
        throw new IllegalStateException("Unsupported Node Encountered.");
  }

  @Override
  public @NotNull Expression visit(ComparisonNode comparisonNode) {
    Expression lhs = comparisonNode.getLhs().accept(this);
    Expression rhs = comparisonNode.getRhs().accept(this);
    Expression op = Expressions.constant(comparisonNode.getOperator());
    // The helper receives the operator as a constant, both converted operands and a constant true
    // flag.
    return Expressions.call(comparisonOperators, op, lhs, rhs, Expressions.constant(true));
  }

  @Override
  public Expression visit(BooleanNode booleanNode) {
    return Expressions.constant(booleanNode.getValue());
  }

  @Override
  public @NotNull Expression visit(FieldNode node) {
    Method getMethod;
    try {
      // Row.get(String) is looked up reflectively on every field visit; if it is missing, the
      // failure surfaces as IllegalStateException.
      getMethod = Row.class.getMethod("get", String.class);
    } catch (NoSuchMethodException e) {
      throw new IllegalStateException(e);
    }
    return Expressions.call(rowParam, getMethod, Expressions.constant(node.getFieldName()));
  }

  @Override
  public Expression visit(StringNode stringNode) {
    return Expressions.constant(stringNode.getValue());
  }

  @Override
  public Expression visit(NumberNode numberNode) {
    return Expressions.constant(numberNode.getValue());
  }

  @Override
  public Expression visit(NullNode nullNode) {
    return Expressions.constant(null);
  }

  @Override
  public Expression visit(AndNode andNode) {
    List<Expression> args = andNode.getArguments().stream().map(a -> a.accept(this)).collect(Collectors.toList());
    // Each argument is converted first, then the results are chained into one conjunction; OrNode
    // does the same with a disjunction.
    return Expressions.foldAnd(args);
  }

  @Override
  public Expression visit(OrNode orNode) {
    List<Expression> args = orNode.getArguments().stream().map(a -> a.accept(this)).collect(Collectors.toList());
    return Expressions.foldOr(args);
  }

  @Override
  public @NotNull Expression visit(NotNode notNode) {
    // not(..) must have exactly one argument; any other count is rejected before the call is
    // built.
    if (notNode.getArguments().size() != 1) {
      throw new IllegalStateException("Unexpected number of arguments to not (..).");
    }
    return Expressions.call(notOperator, notNode.getArguments().get(0).accept(this));
  }

  @Override
  public @NotNull Expression visit(FunctionNode node) {
    List<Expression> arguments = node.getArguments().stream().map(a -> a.accept(this)).collect(Collectors.toList());
    // This catalog overload takes the converted argument expressions. A null result or a function
    // not allowed in SPL2 ends in IllegalStateException.
    FunctionInfo func = catalog.resolve(node.getFunctionName(), arguments);
    if (func != null && func.isAllowedInSpl2()) {
      // DEFAULT and VARIABLE_LAST share the standard path; any other style falls out of the switch
      // to the exception.
      switch (func.getParameterStyle()) {
        case VARIABLE_LAST:
        case DEFAULT:
          return callStandardFunction(func, arguments);
        case VARIABLE_ALL:
          return callVariableAllFunction(func, arguments);
      }
    }
    throw new IllegalStateException("Function " + node.getFunctionName() + " not supported.");
  }

  @Override
  public @NotNull Expression visit(AssignmentNode assignmentNode) {
    Expression rhs = assignmentNode.getExpression().accept(this);
    Method putMethod;
    try {
      putMethod = Row.class.getMethod("put", String.class, Object.class);
    } catch (NoSuchMethodException e) {
      throw new IllegalStateException(e);
    }
    // The assignment's target field name becomes the key, and the converted right-hand side
    // becomes the value passed to row.put.
    return Expressions.call(rowParam, putMethod, Expressions.constant(assignmentNode.getField().getAssignmentField().getFieldName()), rhs);
  }

  /** Build a call to a function whose parameter style is VARIABLE_ALL. */
  private @NotNull Expression callVariableAllFunction(@NotNull FunctionInfo func, @NotNull List<Expression> arguments) {
    // case and validate receive their condition/value pairs as one conditions object; other
    // VARIABLE_ALL functions are called like standard ones.
    switch (func.getName()) {
      case "case":
      case "validate":
        Expression conditions = getConditionsArray(arguments);
        return Expressions.call(func.getMethod(), conditions);
      default:
        return callStandardFunction(func, arguments);
    }
  }

  private @NotNull Expression callStandardFunction(@NotNull FunctionInfo func, @NotNull List<Expression> arguments) {
    return Expressions.call(func.getMethod(), typesafe(arguments, func.getParameters()));
  }

  /** Convert the arguments to the types of the required parameters.
   *
   * Surplus arguments are packed into an array that takes the place of the last parameter.
   *
   * */
  private @NotNull List<Expression> typesafe(@NotNull List<Expression> args, @NotNull List<FunctionParameterInfo> required) {
    // Example: with 3 parameters and 5 arguments, the first 2 are kept and arguments 3 to 5 are
    // packed into one three-element array by getObjectArray, leaving 3 arguments to convert. When
    // there are fewer arguments than parameters, they are converted as they are.
    if (required.size() < args.size()) {
      List<Expression> forArray = args.stream().skip(required.size() - 1).collect(Collectors.toList());
      Expression array = getObjectArray(forArray);
      args = args.stream().limit(required.size() - 1).collect(Collectors.toList());
      args.add(array);
    }
    for (int i = 0; i < args.size(); i++) {
      // Each argument is converted to the type declared by the parameter at the same position.
      args.set(i, typesafe(args.get(i), required.get(i).getParameterType()));
    }
    return args;
  }

  /** Convert an individual argument to its function type.
   *
   * What happens here depends on both the type of the argument and the expected type.
   *
   * Types are represented by Java class objects.
   *
   * */
  private Expression typesafe(@NotNull Expression arg, Class<?> type) {
    Expression o;
    // The catalog maps the Java class to an expression type, which picks the conversion; ANY,
    // BOOLEAN and other types pass through unchanged.
    ExpressionType expressionType = FunctionCatalog.getExpressionType(type);
    switch (expressionType) {
      case ANY:
        o = arg;
        break;
      case ARRAY:
        o = (arg.type == Object[].class) ? arg : Expressions.convert_(arg, Object[].class);
        break;
      case STRING:
        o = (arg.type == String.class) ? arg : Expressions.convert_(arg, String.class);
        break;
      case NUMBER:
        // Number here is the package's own Number type; an argument of any other type is wrapped
        // by the _newNumber helper.
        o = (arg.type == Number.class) ? arg : Expressions.call(newNumber, arg);
        break;
      case BOOLEAN:
      default:
        o = arg;
    }
    // String[] and Number[] parameters get an extra helper call applied on top of whatever the
    // switch produced.
    if (type == String[].class) {
      o = Expressions.call(newStringArray, o);
    } else if (type == Number[].class) {
      o = Expressions.call(newNumberArray, o);
    }
    return o;
  }

  /** Build the conditions argument from condition/value pairs. */
  private @NotNull Expression getConditionsArray(@NotNull List<Expression> args) {
    // Starts an empty conditions object and appends each condition/value pair by chaining calls on
    // it. With 4 arguments the pairs are (0,1) and (2,3), and the final call extracts the result.
    Expression conditions = Expressions.call(newConditions);
    // We are going to expect an even number of conditions here
    assert args.size() % 2 == 0;
    // The bound size-1 keeps offset+1 in range, so an odd trailing argument is dropped when
    // assertions are disabled.
    for (int offset = 0; offset < args.size() - 1; offset += 2) {
      Expression condition = typesafe(args.get(offset), Boolean.class);
      Expression value = typesafe(args.get(offset + 1), Object.class);
      conditions = Expressions.call(conditions, appendCondition, condition, value);
    }
    return Expressions.call(conditions, getConditions);
  }

  private @NotNull Expression getObjectArray(@NotNull Collection<Expression> args) {
    // The list index is the element count minus one. An empty collection, or one with more than
    // ten elements, has no entry, and get throws IndexOutOfBoundsException.
    Method method = newArray.get(args.size() - 1);
    return Expressions.call(method, args);
  }
}
