/*
 * Pairs the left and right fields of one join equality as an immutable node, requiring that either
 * both fields or neither carry a source. normalize orders the pair against a right alias, while
 * rewrite and traverse pass visitors to the left field and then the right.
 */
package com.splunk.commons.ast.nodes.commands;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.splunk.commons.MorePreconditions;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.NavigationNode;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.TreeRewriter;
import com.splunk.commons.visitors.TreeTraverser;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@ToString
@EqualsAndHashCode(callSuper = true)
public class JoinCondition extends Node {
  private final FieldNode lhs;
  private final FieldNode rhs;

  public JoinCondition(@NotNull FieldNode lhs, @NotNull FieldNode rhs) {
    checkNotNull(lhs);
    checkNotNull(rhs);
    // Rejects one qualified field paired with one unqualified field, so later alias checks can
    // treat the pair uniformly.
    checkArgument((lhs.getSource() == null) == (rhs.getSource() == null));

    this.lhs = lhs;
    this.rhs = rhs;
  }

  public FieldNode getLhs() {
    return lhs;
  }

  public FieldNode getRhs() {
    return rhs;
  }

  /**
   * Requires a non-empty alias. An unqualified pair is returned unchanged. For a.x = b.y, alias
   * "b" keeps it, while alias "a" returns b.y = a.x.
   */
  public JoinCondition normalize(@NotNull String rhsAlias) {
    MorePreconditions.checkNotEmpty(rhsAlias);

    if (rhs.getSource() == null) return this;

    NavigationNode rhsNavigation = (NavigationNode) rhs.getSource();
    return rhsAlias.equals(rhsNavigation.getName()) ? this : new JoinCondition(rhs, lhs);
  }

  @Override
  public <T> T accept(@NotNull NodeVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Override
  @Nullable
  public Node rewrite(TreeRewriter treeRewriter) {

    // rewrite join condition fields
    FieldNode newLhs = (FieldNode) lhs.accept(treeRewriter);
    FieldNode newRhs = (FieldNode) rhs.accept(treeRewriter);

    // return new node if anything changed otherwise return this
    if (newLhs == lhs && newRhs == rhs) return this;
    // Building a new condition reapplies the constructor's rule that both fields are qualified or
    // neither is.
    return new JoinCondition(newLhs, newRhs);
  }

  @Override
  public void traverse(TreeTraverser treeTraverser) {
    // The node's own traversal runs first, then the left field, then the right.
    super.traverse(treeTraverser);
    lhs.accept(treeTraverser);
    rhs.accept(treeTraverser);
  }
}
