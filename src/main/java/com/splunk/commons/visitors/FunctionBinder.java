/*
 * Binds function calls in an expression tree to catalog entries, checking argument counts and
 * wildcard use and throwing MetadataBindingException when a call cannot be bound.
 * visit(FunctionNode) skips nodes that already carry function info and resolves the rest by name
 * and argument count. It validates the count according to the parameter style, then rebuilds the
 * node as a scalar or aggregate call. Negation and bin nodes are routed past this method, and
 * boolean function nodes are returned without function info whether or not they resolve.
 */
package com.splunk.commons.visitors;

import com.google.common.collect.Iterables;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.expressions.AggregateFunction;
import com.splunk.commons.ast.nodes.expressions.BinNode;
import com.splunk.commons.ast.nodes.expressions.BooleanFunctionNode;
import com.splunk.commons.ast.nodes.expressions.ExpressionType;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.FunctionNode;
import com.splunk.commons.ast.nodes.expressions.NegationNode;
import com.splunk.commons.ast.nodes.expressions.NumberNode;
import com.splunk.commons.ast.nodes.expressions.TypeNode;
import com.splunk.commons.functions.FunctionCatalog;
import com.splunk.commons.functions.FunctionInfo;
import com.splunk.commons.functions.FunctionParameterInfo;
import com.splunk.commons.functions.FunctionParameterStyle;
import com.splunk.commons.functions.FunctionType;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

/**
 * Apply information found in the function catalog to an AST.
 */
public class FunctionBinder extends TreeRewriter {
  // Catalog used to resolve functions.
  private final FunctionCatalog functionCatalog;

  public FunctionBinder(FunctionCatalog functionCatalog) {
    this.functionCatalog = functionCatalog;
  }

  /** Edge case to keep not() with its explicit single subnode. */
  @Override
  public @NotNull Node visit(NegationNode node) {
    // Casting to Node selects the base rewriter's Node overload instead of visit(FunctionNode) in
    // this class.
    return super.visit((Node) node);
  }

  /** Edge case to keep bin(..) with its explicit two subnodes. */
  @Override
  public @NotNull Node visit(BinNode node) {
    return super.visit((Node) node);
  }

  @Override
  public @NotNull Node visit(FunctionNode node) {
    FunctionNode newNode = (FunctionNode)super.visit((Node) node);
    String functionName = newNode.getFunctionName();
    List<TypeNode> arguments = newNode.getArguments();

    // The node is already bound; return it as is.
    if (newNode.getFunctionInfo() != null) {
      return newNode;
    }

    // Resolution uses the name and argument count. A function that is missing or not allowed in
    // SPL2 goes to the boolean check below and otherwise to the unresolved error.
    Optional<FunctionInfo> functionInfo = functionCatalog.resolve(functionName, arguments.size());
    if (functionInfo.isPresent() && functionInfo.get().isAllowedInSpl2()) {
      // Do any verification steps on the arguments.
      String errorFormat = null;

      FunctionInfo resolvedFunctionInfo = functionInfo.get();
      switch (resolvedFunctionInfo.getParameterStyle()) {
        case DEFAULT:
          // DEFAULT takes exactly arityMin arguments; with arityMin 2, a call with 3 arguments
          // fails.
          if (arguments.size() != resolvedFunctionInfo.getArityMin()) {
            errorFormat = "Incorrect number of arguments supplied to function '%s'. Expected '%d' but got '%d'.";
          }
          break;
        case VARIABLE_ALL: {
          // Arguments must fill whole repetitions of the parameter list: with 2 parameters, 4
          // arguments pass and 5 fail. An empty parameter list accepts any count.
          if (!resolvedFunctionInfo.getParameters().isEmpty() &&
              arguments.size() % resolvedFunctionInfo.getParameters().size() != 0) {
            errorFormat = "Incorrect number of arguments supplied to function '%s'. Expected multiples of '%d' but got '%d'.";
          }
          break;
        }
        case VARIABLE_LAST: {
          // Add up the arguments
          if (arguments.size() < resolvedFunctionInfo.getArityMin()) {
            errorFormat = "Incorrect number of arguments supplied to function '%s'. Expected at least '%d' but got '%d'.";
            break;
          }

          List<FunctionParameterInfo> parameterInfoList = resolvedFunctionInfo.getParameters();
          // The last parameter decides the repeated group. If it has a parameter set, every
          // parameter sharing that set repeats together; otherwise the last parameter repeats
          // alone.
          Class<?> parameterSet = Iterables.getLast(parameterInfoList).getParameterSet();
          int lastParameterSetCount = 1;
          if (parameterSet != null) {
            // Count how many arguments belong to this parameter set and reduce the argument set by that count.
            lastParameterSetCount = (int) parameterInfoList.stream().filter(p -> p.getParameterSet() == parameterSet).count();
          }
          int nonVariableParamCount = parameterInfoList.size() - lastParameterSetCount;
          // Example: parameters x, a, b with a and b in one set give a group of 2 and 1 fixed
          // parameter, so 5 arguments pass ((5-1)%2 is 0) and 4 fail. With no set the group is 1,
          // and any count at or above arityMin passes.
          if ((arguments.size() - nonVariableParamCount) % lastParameterSetCount != 0) {
            errorFormat = "Incorrect number of arguments supplied to function '%s'.";
          }
          break;
        }
      }

      if (errorFormat != null) {
        // Every message receives the same three values; String.format ignores the ones a format
        // does not use.
        throw new MetadataBindingException(String.format(errorFormat, functionName, resolvedFunctionInfo.getArityMin(), arguments.size()));
      }

      // The check is on the original node; a boolean function node passes the count checks but is
      // returned without the resolved info.
      if (node instanceof BooleanFunctionNode) {
        return newNode;
      }

      // Scalar functions get the wildcard check; every other function type takes the aggregate
      // path.
      if (resolvedFunctionInfo.getFunctionType() == FunctionType.SCALAR) {
        return buildScalarFunctionNode(newNode, resolvedFunctionInfo);
      }

      return buildAggregateFunctionNode(newNode, resolvedFunctionInfo);
    }

    if (node instanceof BooleanFunctionNode) {
      return newNode;
    }

    throw new MetadataBindingException(
        String.format("Unable to resolve function '%s'.", functionName));
  }

  /**
   * Walks arguments alongside parameters and rejects a wildcard field where the matching parameter
   * forbids one. It then rebuilds the node with the resolved info, as a BooleanFunctionNode when
   * the function's expression type is BOOLEAN.
   */
  private static FunctionNode buildScalarFunctionNode(
      @NotNull FunctionNode node, @NotNull FunctionInfo resolvedFunctionInfo) {
    // Reject wildcard field arguments where the parameter does not allow them.
    List<FunctionParameterInfo> paramInfoList = resolvedFunctionInfo.getParameters();
    List<TypeNode> arguments = node.getArguments();
    FunctionParameterStyle paramStyle = resolvedFunctionInfo.getParameterStyle();

    // An empty parameter list skips the check entirely.
    for (int argIndex = 0, paramIndex = 0;
         argIndex < arguments.size() && !paramInfoList.isEmpty();
         argIndex++) {
      // If VARIABLE_XXXX, we keep using the last parameter in the parameter list
      if (paramInfoList.get(paramIndex).isWildcardAllowed() &&
          (paramStyle == FunctionParameterStyle.VARIABLE_ALL ||
           (paramStyle == FunctionParameterStyle.VARIABLE_LAST && paramIndex == paramInfoList.size() - 1))) {
        // Once the index reaches a repeating parameter that allows wildcards, every remaining
        // argument maps to it, so none can fail and the scan stops.
        break;
      }

      if (arguments.get(argIndex) instanceof FieldNode &&
          ((FieldNode) (arguments.get(argIndex))).isWildcard() &&
          !paramInfoList.get(paramIndex).isWildcardAllowed()) {
        throw new MetadataBindingException(
            "Wildcard is not allowed for argument at position '" + argIndex + "' for function "
            + node);
      }

      // The index stops at the last parameter, so surplus arguments are checked against it.
      if (paramIndex < paramInfoList.size() - 1) {
        paramIndex++;
      }
      // The ExpressionType is not checked here.
      assert argIndex <= paramIndex || paramStyle == FunctionParameterStyle.VARIABLE_LAST
          || paramStyle == FunctionParameterStyle.VARIABLE_ALL;
    }

    if (resolvedFunctionInfo.getExpressionType() == ExpressionType.BOOLEAN) {
      return new BooleanFunctionNode(
          node.getFunctionName(), node.getArguments(), resolvedFunctionInfo);
    } else {
      return new FunctionNode(node.getFunctionName(), node.getArguments(), resolvedFunctionInfo);
    }
  }

  private static FunctionNode buildAggregateFunctionNode(
      @NotNull FunctionNode node, @NotNull FunctionInfo resolveFunctionInfo) {
    String functionName = node.getFunctionName();
    List<TypeNode> arguments = node.getArguments();
    AggregateFunction func = AggregateFunction.fromString(functionName);

    // Percentile functions carry the percentile in their name; move it into an argument.
    if (func != AggregateFunction.PERC_X
        && func != AggregateFunction.EXACTPERC_X
        && func != AggregateFunction.UPPERPERC_X) {
      // Functions other than the three percentile forms keep their name and arguments.
      return new FunctionNode(functionName, arguments, resolveFunctionInfo);
    }

    if (arguments.size() == 1) {
      // All non-digits are stripped from the name, so a name such as perc95 yields 95, and the
      // call becomes the enum's string form with arguments (field, 95). A name without digits
      // makes Integer.valueOf throw NumberFormatException.
      int percentile = Integer.valueOf(functionName.replaceAll("\\D+", ""));
      return new FunctionNode(
          func.toString(), Arrays.asList(arguments.get(0), new NumberNode(percentile)), resolveFunctionInfo);
    }

    // With two or more arguments the name is kept unchanged.
    return new FunctionNode(functionName, arguments, resolveFunctionInfo);
  }
}
