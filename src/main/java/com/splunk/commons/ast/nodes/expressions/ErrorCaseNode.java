/*
 * A case branch whose value is an error message: the check predicate and the message text go to
 * CaseNode, with the text wrapped in a StringNode.
 */
package com.splunk.commons.ast.nodes.expressions;

import com.splunk.commons.ast.nodes.IWherePredicate;
import com.splunk.commons.visitors.NodeVisitor;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

@EqualsAndHashCode(callSuper = true)
@ToString
public class ErrorCaseNode extends CaseNode {

  public ErrorCaseNode(@NotNull IWherePredicate check, @NotNull String message) {
    super(check, new StringNode(message));
  }

  @NotNull
  public StringNode getMessage() {
    // The constructor stores a StringNode as the value, and this cast relies on that.
    return (StringNode) getValue();
  }

  @Override
  public <T> T accept(@NotNull NodeVisitor<T> visitor) {
    return visitor.visit(this);
  }
}
