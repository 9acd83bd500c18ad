/*
 * Builds a name-keyed table of function signatures once, in the constructor. The entries come from
 * annotated static methods read by reflection, a fixed set of helper methods and one variadic
 * dataset aggregate; the table is then frozen. Each name maps to a set of FunctionInfo overloads
 * that describe parameter expression types, parameter style and return type. The two resolve
 * methods pick an overload for a call, one by the argument expressions' types and one by argument
 * count alone. getExpressionType is the shared mapping from Java classes to expression types, used
 * both when registering and when resolving.
 */
package com.splunk.commons.functions;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.splunk.commons.MorePreconditions;
import com.splunk.commons.Row;
import com.splunk.commons.ast.nodes.expressions.ExpressionType;
import com.splunk.commons.relativetime.RelativeTime;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.calcite.linq4j.tree.Expression;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Stores all functions internal and external. */
public class FunctionCatalog {

  /**
   * Function name to its overloads. Only register creates these sets and it always adds an
   * element, so no stored set is empty. The map is replaced by an unmodifiable view at the end of
   * the constructor.
   */
  private Map<String, Set<FunctionInfo>> functions;

  public FunctionCatalog() {
    functions = new HashMap<>();

    // All registration must happen before the map is wrapped below, because register uses
    // computeIfAbsent, which the unmodifiable view rejects.
    registerExtension(BuiltInFunctions.class);
    registerExtension(BuiltInAggregateFunctions.class);
    registerHelperFunctions();
    // dataset has no parameters but VARIABLE_ALL style. In resolve by types the variadic branch
    // needs a non-empty parameter list, so there this entry is returned only as a name's sole
    // overload. Resolve by count accepts it for zero or any positive count.
    register(
        new FunctionInfo(
            FunctionType.AGGREGATE,
            ExpressionType.ANY,
            "dataset",
            Collections.emptyList(),
            FunctionParameterStyle.VARIABLE_ALL));

    functions = Collections.unmodifiableMap(functions);
  }

  /**
   * Resolves a function based on name and the argument expressions.
   *
   * @param name The function's name.
   * @param arguments The function's arguments.
   * @return The function or null.
   */
  public @Nullable FunctionInfo resolve(
      @NotNull String name, @NotNull Collection<Expression> arguments) {  // NOSONAR: Prefer Java 8 streams
    MorePreconditions.checkNotEmpty(name);
    Preconditions.checkArgument(arguments != null);

    // Each argument's type is cast to Class and mapped through getExpressionType, so arguments are
    // compared by expression type, not by Java class.
    List<ExpressionType> args =
        arguments.stream().map(t -> getExpressionType((Class<?>) t.type)).collect(Collectors.toList());  // NOSONAR: Prefer Java 8 streams
    Set<FunctionInfo> overloads = functions.get(name);

    // An unknown name yields null rather than an exception.
    if (overloads == null || overloads.isEmpty()) {
      return null;
    }

    // A single overload is returned without checking count or types, so a call with the wrong
    // count or types still receives it.
    if (overloads.size() == 1) {
      return Iterables.getOnlyElement(overloads);
    }

    // Overloads are tried in the HashSet's iteration order and the first match is returned. Equal
    // counts compare every position. Example: a VARIABLE_LAST overload (STRING, X) called with
    // four arguments checks only argument 0 against STRING. Fewer arguments than parameters never
    // match, and neither do extra arguments for a DEFAULT overload.
    for (FunctionInfo functionInfo : overloads) {
      boolean isMatch = true;
      if (functionInfo.getParameters().size() == args.size()) {
        for (int i = 0; i < args.size(); i++) {
          isMatch = isMatch && actualMatchesTarget(args, functionInfo, i);
        }
      } else if (!functionInfo.getParameters().isEmpty()
          && functionInfo.getParameters().size() < args.size()
          && functionInfo.getParameterStyle() != FunctionParameterStyle.DEFAULT) {
        // The loop stops one short of the parameter count, so the last declared parameter, the
        // variadic one, is not compared; for VARIABLE_ALL with one parameter no position is
        // compared at all.
        for (int i = 0; i < functionInfo.getParameters().size() - 1; i++) {
          isMatch = isMatch && actualMatchesTarget(args, functionInfo, i);
        }
      } else {
        isMatch = false;
      }
      if (isMatch) {
        return functionInfo;
      }
    }

    return null;
  }

  /**
   * An argument matches when its expression type equals the parameter's or the parameter is ANY;
   * an ANY argument against a STRING parameter does not match.
   */
  private static boolean actualMatchesTarget(
      @NotNull List<ExpressionType> args, @NotNull FunctionInfo functionInfo, int index) {
    boolean isMatch;
    ExpressionType target = functionInfo.getParameters().get(index).getType();
    ExpressionType actual = args.get(index);
    isMatch = target == actual || target == ExpressionType.ANY;
    return isMatch;
  }

  /**
   * Resolves a function based on name and the number of arguments.
   *
   * @param name The function's name.
   * @param argumentCount The function's argument count.
   * @return The function.
   */
  public Optional<FunctionInfo> resolve(
      @NotNull String name, int argumentCount) {  // NOSONAR: Prefer Java 8 streams
    MorePreconditions.checkNotEmpty(name);
    Preconditions.checkArgument(argumentCount >= 0);

    // Same lookup order as the type-based resolve, but by count only. A sole overload is returned
    // regardless of count, then the first overload with exactly argumentCount parameters, then the
    // first variadic one with fewer parameters. Example: perc with 2 arguments finds the
    // two-parameter perc overload.
    Set<FunctionInfo> overloads = functions.get(name);
    // Returns an empty Optional instead of null. No emptiness check is needed because stored sets
    // are never empty.
    if (overloads == null) {
      return Optional.empty();
    }

    if (overloads.size() == 1) {
      return Optional.of(Iterables.getOnlyElement(overloads));
    }

    for (FunctionInfo functionInfo : overloads) {
      if (functionInfo.getParameters().size() == argumentCount) {
        return Optional.of(functionInfo);
      }
    }

    // This pass runs only when no exact count matched, so an exact overload wins over a variadic
    // one even if the variadic one comes first in the set.
    for (FunctionInfo functionInfo : overloads) {
      if (argumentCount > functionInfo.getParameters().size()
          && functionInfo.getParameterStyle() != FunctionParameterStyle.DEFAULT) {
        return Optional.of(functionInfo);
      }
    }

    return Optional.empty();
  }

  /**
   * Gets the function expression type given a class type.
   *
   * @param type The type's class.
   * @return The expression type.
   */
  public static @NotNull ExpressionType getExpressionType(Class<?> type) {
    // Long is tested before the numeric check, so Long maps to TIME whatever isNumericType says
    // about it.
    if (type == Long.class) {
      return ExpressionType.TIME;
    }

    if (com.splunk.commons.ast.nodes.expressions.Number.isNumericType(type)) {
      return ExpressionType.NUMBER;
    }

    if (type == Boolean.class) {
      return ExpressionType.BOOLEAN;
    }

    // Only these three array classes map to ARRAY; other array classes are not caught here.
    if (type == Object[].class
        || type == com.splunk.commons.ast.nodes.expressions.Number[].class
        || type == String[].class) {
      return ExpressionType.ARRAY;
    }

    if (type == Object.class) {
      return ExpressionType.ANY;
    }

    if (type == RelativeTime.class) {
      return ExpressionType.RELATIVE_TIME;
    }

    // Every class not matched above becomes STRING.
    return ExpressionType.STRING;
  }

  private void registerExtension(@NotNull Class<?> extension) {
    if (!extension.isAnnotationPresent(SplExtension.class)) {
      return;
    }

    for (Method method : extension.getDeclaredMethods()) {
      if (!isStatic(method)) {
        continue;
      }

      if (method.isAnnotationPresent(SplScalarFunction.class)) {
        registerScalarFunction(method);
      } else if (method.isAnnotationPresent(SplAggregateFunction.class)) {
        registerAggregateFunction(method);
      }
    }
  }

  /**
   * Registers the Row and ConditionalValues methods by exact signature. These include instance
   * methods, which registerScalarFunction accepts because it does not check for static. The
   * ConditionalValues methods register under their aliases _newConditions, _appendCondition and
   * _getConditions. A missing method becomes an IllegalStateException that fails the constructor.
   */
  private void registerHelperFunctions() {
    try {
      registerScalarFunction(Row.class.getMethod("get", String.class));
      registerScalarFunction(Row.class.getMethod("put", String.class, Object.class));
      registerScalarFunction(ConditionalValues.class.getMethod("newInstance"));
      registerScalarFunction(
          ConditionalValues.class.getMethod("append", Boolean.class, Object.class));
      registerScalarFunction(ConditionalValues.class.getMethod("getConditions"));
    } catch (NoSuchMethodException e) {
      throw new IllegalStateException("Had trouble finding helper functions.", e);
    }
  }

  /**
   * The first Java parameter, the Aggregate, is always left out of the registered parameters.
   * Style is always DEFAULT, so in the type-based resolve these overloads match only an exact
   * argument count.
   */
  private void registerAggregateFunction(@NotNull Method method) {
    if (!method.isAnnotationPresent(SplAggregateFunction.class)) {
      return;
    }

    SplAggregateFunction info = method.getDeclaredAnnotation(SplAggregateFunction.class);

    String name = getName(method, info.alias());

    FunctionType agg = FunctionType.AGGREGATE;
    FunctionParameterStyle style = FunctionParameterStyle.DEFAULT;

    // One query parameter: the return type is that parameter's expression type, so avg(Aggregate,
    // Number) returns whatever Number maps to.
    if (method.getParameters().length == 2) {
      List<FunctionParameterInfo> parameters =
          Collections.singletonList(getParameter(method.getParameters()[1]));
      ExpressionType retType = getExpressionType(method.getParameterTypes()[1]);

      register(new FunctionInfo(agg, retType, name, parameters, style, method));
    } else if (method.getParameters().length == 3) {
      // Two query parameters, registered with return type ANY.
      List<FunctionParameterInfo> parameters =
          Arrays.asList(getParameter(method.getParameters()[1]), getParameter(method.getParameters()[2]));

      register(new FunctionInfo(agg, ExpressionType.ANY, name, parameters, style, method));

      // For suffix aggregates the second Java parameter is folded into the name: i from 0 to 99
      // gives names such as perc0 and perc99, each taking only the last parameter and returning
      // its type.
      if (info.param2AppliedByNameSuffix()) {
        parameters = Collections.singletonList(getParameter(method.getParameters()[2]));
        ExpressionType retType = getExpressionType(method.getParameterTypes()[2]);

        // Build a number of overloads for some aggregates like perc
        for (int i = 0; i < 100; i++) {
          register(new FunctionInfo(agg, retType, name + i, parameters, style, method));
        }
      }

    } else if (method.getParameters().length == 1) {
      // No query parameters: count returns NUMBER and every other such aggregate returns ANY.
      if (name.equals("count")) {
        register(
            new FunctionInfo(agg, ExpressionType.NUMBER, name, Collections.emptyList(), style, method));
      } else {
        register(new FunctionInfo(agg, ExpressionType.ANY, name, Collections.emptyList(), style, method));
      }
    } else {
      // Four or more Java parameters abort catalog construction.
      throw new IllegalStateException("Unexpected number of aggregate arguments detected.");
    }
  }

  private void registerScalarFunction(@NotNull Method method) {
    if (!method.isAnnotationPresent(SplScalarFunction.class)) {
      return;
    }

    SplScalarFunction info = method.getDeclaredAnnotation(SplScalarFunction.class);

    // A scalar's parameters come from getParameters, which expands parameter-set arrays. Its style
    // comes from varargs, and its return type from the method's declared return type.
    String name = getName(method, info.alias());
    FunctionType type = FunctionType.SCALAR;
    List<FunctionParameterInfo> parameters = getParameters(method);
    FunctionParameterStyle style = getParameterStyle(method);
    ExpressionType returnType = getExpressionType(method.getReturnType());
    FunctionInfo function =
        new FunctionInfo(type, returnType, name, parameters, style, method);

    register(function);
  }

  private void register(@NotNull FunctionInfo function) {
    // Overloads accumulate in a per-name HashSet; adding a FunctionInfo equal to one already
    // present leaves the set unchanged.
    functions.computeIfAbsent(function.getName(), key -> new HashSet<>()).add(function);
  }

  private static List<FunctionParameterInfo> getParameters(@NotNull Method method) {
    List<FunctionParameterInfo> parameters = new ArrayList<>();
    for (Parameter p : method.getParameters()) {
      // An array whose element class has @SplParameterSet is replaced by one parameter per field
      // of that class; for example, ConditionalValue[] yields condition and value.
      if (p.getType().isArray()
          && p.getType().getComponentType().isAnnotationPresent(SplParameterSet.class)) {
        // We support passing a parameter set in and getting an array out
        parameters.addAll(getParameters(p.getType().getComponentType()));
      } else {
        // Well usually just get a single parameter
        parameters.add(getParameter(p));
      }
    }
    return parameters;
  }

  private static List<FunctionParameterInfo> getParameters(@NotNull Class<?> type) {
    List<FunctionParameterInfo> parameters = new ArrayList<>();
    // Synthetic fields are filtered out. Each remaining declared field becomes a parameter that
    // records its owning class and whether its @SplParameter allows wildcards.
    for (Field f : (Iterable<Field>) Arrays.stream(type.getDeclaredFields()).filter(p -> !p.isSynthetic())::iterator) {
      parameters.add(
          new FunctionParameterInfo(
              getExpressionType(f.getType()),
              f.getName(),
              f.getType(),
              type,
              getIsWildcardAnnotation(f.getDeclaredAnnotation(SplParameter.class))));
    }
    return parameters;
  }

  private static FunctionParameterInfo getParameter(@NotNull Parameter parameter) {
    return new FunctionParameterInfo(
        getExpressionType(parameter.getType()),
        parameter.getName(),
        parameter.getType(),
        getIsWildcardAnnotation(parameter.getDeclaredAnnotation(SplParameter.class)));
  }

  private static boolean isStatic(@NotNull Method method) {
    return (method.getModifiers() & Modifier.STATIC) != 0;
  }

  /**
   * Example: a method named if_ registers as if, and a non-empty alias such as _appendCondition
   * replaces the name entirely.
   */
  private static String getName(@NotNull Method method, @NotNull String alias) {
    String name = method.getName();
    if (name.endsWith("_")) {
      // The trailing underscore is not part of the function's name
      name = name.substring(0, name.length() - 1);
    }
    if (!alias.isEmpty()) {
      // We prefer the alias if one is preset
      name = alias;
    }
    return name;
  }

  /**
   * The Java parameter count decides the style: f(String... a) gives VARIABLE_ALL and f(String a,
   * Object... b) gives VARIABLE_LAST. For a scalar taking a parameter-set array, this raw count
   * decides, not the expanded list.
   */
  private static FunctionParameterStyle getParameterStyle(@NotNull Method method) {
    if (method.isVarArgs()) {
      if (method.getParameters().length == 1) {
        return FunctionParameterStyle.VARIABLE_ALL;
      } else {
        return FunctionParameterStyle.VARIABLE_LAST;
      }
    } else {
      return FunctionParameterStyle.DEFAULT;
    }
  }

  private static Boolean getIsWildcardAnnotation(SplParameter parameterAnnotation) {
    return parameterAnnotation != null && parameterAnnotation.isWildcardAllowed();
  }
}
