/*
 * Call of a named function or a shorthand arithmetic operator over an immutable argument list. It
 * may be bound to a FunctionInfo, which supplies aggregate and return-type details. Every
 * convenience constructor ends in the three-argument one, and the aggregate forms use the
 * AggregateFunction's toString as the name. Rewriting and traversal go down into the arguments.
 * The output field and the string form both use a name built from the call, such as sum(x).
 * FunctionNodeArray collects several selections through chained and calls.
 */
package com.splunk.commons.ast.nodes.expressions;

import com.splunk.commons.ast.nodes.ISelection;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.functions.FunctionInfo;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.TreeRewriter;
import com.splunk.commons.visitors.TreeTraverser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@EqualsAndHashCode(callSuper = true)
public class FunctionNode extends TypeNode implements ISelection {

  private final String functionName;
  @NotNull private final List<TypeNode> arguments;
  /**
   * Left out of equals and hashCode, so a bound call and an unbound call with the same name and
   * arguments compare equal.
   */
  @Nullable @EqualsAndHashCode.Exclude private final FunctionInfo functionInfo;

  public FunctionNode(String functionName, @Nullable List<TypeNode> arguments,
      @Nullable FunctionInfo functionInfo
  ) {
    super("function");
    this.functionName = functionName;
    // A null argument list becomes an empty one, so getArguments never returns null.
    this.arguments = Collections.unmodifiableList(arguments != null ? arguments : Collections.emptyList());
    this.functionInfo = functionInfo;
  }

  public FunctionNode(String functionName, @Nullable List<TypeNode> arguments) {
    this(functionName, arguments, null);
  }

  public FunctionNode(String functionName) {
    this(functionName, Collections.emptyList());
  }

  public FunctionNode(String functionName, TypeNode... arguments) {
    this(functionName, Arrays.asList(arguments));
  }

  public FunctionNode(AggregateFunction function) {
    this(function.toString(), Collections.emptyList());
  }

  public FunctionNode(AggregateFunction function, TypeNode... arguments) {
    this(function.toString(), arguments);
  }

  @Override
  public <T> T accept(@NotNull NodeVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Nullable
  @Override
  public Node rewrite(TreeRewriter treeRewriter) {
    return update(treeRewriter.rewriteNodes(this.arguments));
  }

  /**
   * Identity check: the same list means nothing changed, and this node is kept. Otherwise a new
   * node keeps the name and the binding.
   */
  protected FunctionNode update(List<TypeNode> newArguments) {
    return (newArguments == this.arguments)
        ? this
        : new FunctionNode(this.functionName, newArguments, this.functionInfo);
  }

  public String getFunctionName() {
    return this.functionName;
  }

  @NotNull
  public List<TypeNode> getArguments() {
    return this.arguments;
  }

  /**
   * True only for the five arithmetic operator names.
   */
  public boolean isShorthand() {
    switch (this.functionName) {
      case "+":
      case "-":
      case "*":
      case "/":
      case "%":
        return true;

      default:
        return false;
    }
  }

  public boolean isAggregate() {
    // Callers must bind the function first, because an unbound node has no FunctionInfo to ask.
    if (!isBound()) {
      throw new IllegalStateException("FunctionNode not bound.");
    }

    return functionInfo.isAggregate();
  }

  public boolean isBound() {
    return this.functionInfo != null;
  }

  @Nullable
  public FunctionInfo getFunctionInfo() {
    return this.functionInfo;
  }

  @Override
  public void traverse(TreeTraverser treeTraverser) {
    super.traverse(treeTraverser);

    treeTraverser.traverse(this.arguments);
  }

  /**
   * Joins each argument's toString with a comma and a space. Sum over field x gives sum(x), and
   * max over avg(x) and y gives max(avg(x), y). With no arguments the name is used alone. The
   * resulting field is marked indexed.
   */
  private static FieldNode createDefaultAsField(@NotNull FunctionNode function) {
    String functionName = function.getFunctionName();
    String arguments = String.join(", ",
        function.getArguments().stream()
            .map(Object::toString)
            .toArray(String[]::new));
    String asFieldName =
        function.getArguments().isEmpty()
            ? String.format("%1$s", functionName)
            : String.format("%1$s(%2$s)", functionName, arguments);

    return new FieldNode(asFieldName, true);
  }

  @Override
  public String toString() {
    return createDefaultAsField(this).getFieldName();
  }

  @NotNull
  @Override
  public FieldNode getOutputField() {
    return createDefaultAsField(this);
  }

  @NotNull
  public FunctionNodeArray and(ISelection function) {
    return new FunctionNodeArray().and(this).and(function);
  }

  @NotNull
  public FunctionNodeArray and(@NotNull AggregateFunction function, String fieldName) {
    return and(new FunctionNode(function, new FieldNode(fieldName)));
  }

  @NotNull
  public FunctionNode[] array() {
    return new FunctionNode[] {this};
  }

  @NotNull
  public List<ISelection> toList() {
    return Collections.singletonList(this);
  }

  @Override
  public boolean isBooleanType() {
    // An unbound function is boolean only if TypeNode says so. A bound one also counts when its
    // FunctionInfo reports BOOLEAN.
    return super.isBooleanType() || (isBound() && functionInfo.getExpressionType() == ExpressionType.BOOLEAN);
  }

  /**
   * Unlike FieldNodeArray, this can be created directly as well as through FunctionNode.and.
   */
  public static final class FunctionNodeArray {
    private final ArrayList<ISelection> aggregates = new ArrayList<>();

    @NotNull
    public FunctionNodeArray and(ISelection selection) {
      this.aggregates.add(selection);
      return this;
    }

    @NotNull
    public FunctionNodeArray and(@NotNull AggregateFunction function, String fieldName) {
      // Builds the aggregate over a plain field that has no source and the default indexed flag.
      return and(new FunctionNode(function, new FieldNode(fieldName)));
    }

    @NotNull
    public ISelection[] array() {
      return this.aggregates.toArray(new ISelection[] {});
    }

    @NotNull
    public List<ISelection> toList() {
      return new ArrayList<>(this.aggregates);
    }
  }
}
