/*
 * Represents logical NOT as a boolean function node named "NOT" whose first argument is the
 * negated expression.
 */
package com.splunk.commons.ast.nodes.expressions;

import com.splunk.commons.ast.nodes.IPredicate;
import com.splunk.commons.ast.nodes.Predicate;
import com.splunk.commons.functions.FunctionInfo;
import com.splunk.commons.visitors.NodeVisitor;

import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

@EqualsAndHashCode(callSuper = true)
@ToString
public class NotNode extends BooleanFunctionNode {

  public NotNode(final List<TypeNode> arguments, final FunctionInfo resolvedFunctionInfo) {
    super("NOT", arguments, resolvedFunctionInfo);
  }

  public NotNode(@NotNull final IPredicate predicate) {
    // Converts the predicate to its type node through Predicate.where and leaves the function info
    // null.
    this(Collections.singletonList(Predicate.where(predicate).getTypeNode()), null);
  }

  public TypeNode getOperand() {
    return getArguments().get(0);
  }

  @Override
  public <T> T accept(@NotNull final NodeVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Override
  protected NotNode update(final List<TypeNode> newArguments) {
    // Reuses this node for an identical argument list and returns null when rewriting removed
    // every argument, so callers must handle the whole NOT disappearing.
    return newArguments == getArguments()
        ? this
        : newArguments.isEmpty()
            ? null
            : new NotNode(newArguments, getFunctionInfo());
  }
}
