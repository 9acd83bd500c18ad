/*
 * Represents unary minus as the binary "-" function with a literal 0 as its first argument, so the
 * negated expression is the second argument that getOperand reads. update reuses this node when
 * the argument list is unchanged.
 */
package com.splunk.commons.ast.nodes.expressions;

import com.google.common.base.Preconditions;
import com.splunk.commons.ast.nodes.Expression;
import com.splunk.commons.functions.FunctionInfo;
import com.splunk.commons.visitors.NodeVisitor;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

@EqualsAndHashCode(callSuper = true)
@ToString
public class NegationNode extends FunctionNode {

  public NegationNode(@NotNull final TypeNode operand) {
    // checkNotNull rejects a null operand before the node is built.
    super("-", Expression.number(Integer.valueOf(0)), Preconditions.checkNotNull(operand));
  }

  public NegationNode(final List<TypeNode> args, final FunctionInfo resolvedFunctionInfo) {
    super("-", args, resolvedFunctionInfo);
  }

  public TypeNode getOperand() {
    return getArguments().get(1);
  }

  @Override
  public <T> T accept(@NotNull final NodeVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Override
  @NotNull
  protected NegationNode update(final List<TypeNode> newArguments) {
    return newArguments == getArguments() ? this : new NegationNode(newArguments, getFunctionInfo());
  }
}
