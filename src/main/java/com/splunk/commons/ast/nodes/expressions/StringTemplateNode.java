/*
 * Represents a string template as an AST expression node that holds an ordered list of expression
 * parts. Construction rejects null items and wraps the list read-only. Visitors reach the node
 * through accept, and rewrite rebuilds it only when the rewriter hands back a different parts
 * list.
 */
package com.splunk.commons.ast.nodes.expressions;

import com.splunk.commons.MorePreconditions;
import com.splunk.commons.ast.nodes.ISelection;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.TreeRewriter;

import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

@ToString
@EqualsAndHashCode(callSuper = true)
public class StringTemplateNode extends TypeNode implements ISelection {

  private final List<TypeNode> templateExpressionParts;

  public StringTemplateNode(@NotNull List<TypeNode> templateExpressionParts) {
    super("stringtemplate");
    MorePreconditions.checkCollectionItemsNotNull(templateExpressionParts);
    // The list is wrapped, not copied, so later changes made through the caller's list would still
    // show through this view.
    this.templateExpressionParts = Collections.unmodifiableList(templateExpressionParts);
  }

  public @NotNull List<TypeNode> getTemplateExpressionParts() {
    return templateExpressionParts;
  }

  @Override
  public <T> T accept(@NotNull NodeVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Override
  public @NotNull Node rewrite(TreeRewriter treeRewriter) {
    List<TypeNode> newTemplateExpressionParts = treeRewriter.rewriteNodes(templateExpressionParts);
    // This is a reference comparison, so any new list instance counts as a change. When the same
    // instance comes back, the node itself is returned and unchanged subtrees stay shared.
    if(newTemplateExpressionParts != templateExpressionParts) { // Check if we actually made a change
      return new StringTemplateNode(newTemplateExpressionParts);
    }
    return this;
  }
}
