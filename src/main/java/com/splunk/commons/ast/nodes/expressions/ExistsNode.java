/*
 * Predicate node of type "exists" that wraps a required subquery command. Rewriting and traversal
 * both go down into the subquery. A rewrite builds a new node only when the rewriter hands back a
 * different subquery object, so an unchanged tree keeps its identity.
 */
package com.splunk.commons.ast.nodes.expressions;

import com.google.common.base.Preconditions;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.IWherePredicate;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.TreeRewriter;
import com.splunk.commons.visitors.TreeTraverser;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Getter
@EqualsAndHashCode(callSuper = true)
@ToString
public class ExistsNode extends TypeNode implements IWherePredicate {

  private final CommandNode subquery;

  public ExistsNode(CommandNode subquery) {
    super("exists");
    Preconditions.checkNotNull(subquery);
    this.subquery = subquery;
  }

  @Nullable
  @Override
  public Node rewrite(TreeRewriter treeRewriter) {
    // The rewritten result must still be a CommandNode; any other node type fails this cast.
    CommandNode newSubquery = (CommandNode) subquery.accept(treeRewriter);

    if (newSubquery != subquery) {
      return new ExistsNode(newSubquery);
    } else {
      return this;
    }
  }

  @Override
  public void traverse(TreeTraverser treeTraverser) {
    super.traverse(treeTraverser);
    // The subquery is visited after the node's own traversal from TypeNode.
    subquery.accept(treeTraverser);
  }

  @Override
  public <T> T accept(@NotNull NodeVisitor<T> visitor) {
    return visitor.visit(this);
  }
}
