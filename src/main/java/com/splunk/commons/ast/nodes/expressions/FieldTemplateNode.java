/*
 * Assignment or selection target whose field name is computed from a list of expression parts, so
 * it has no constant name. Rewriting passes the parts through the rewriter and returns a new node
 * only if a different list comes back. Asking for the constant assignment or output field throws
 * IllegalStateException.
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

/**
 * Field name built from template expression parts; it has no constant name.
 */
@SuppressWarnings("WeakerAccess")
@EqualsAndHashCode(callSuper = true)
@ToString
public class FieldTemplateNode extends TypeNode implements AssignmentTarget, ISelection {
  private final List<TypeNode> templateExpressionParts;

  public FieldTemplateNode(@NotNull List<TypeNode> templateExpressionParts) {
    super("fieldtemplate");
    MorePreconditions.checkCollectionItemsNotNull(templateExpressionParts);
    // The unmodifiable wrapper blocks changes made through this node. It is only a view, so
    // changes the caller later makes to the passed list still show here.
    this.templateExpressionParts = Collections.unmodifiableList(templateExpressionParts);
  }

  @NotNull
  public List<TypeNode> getTemplateExpressionParts() {
    return templateExpressionParts;
  }

  @Override
  public <T> T accept(@NotNull NodeVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @NotNull
  @Override
  public Node rewrite(TreeRewriter treeRewriter) {
    final List<TypeNode> newTemplateExpressionParts = treeRewriter.rewriteNodes(
        templateExpressionParts);

    // Relies on rewriteNodes returning the very list it was given when no part changed; any other
    // list yields a new node.
    if (newTemplateExpressionParts != templateExpressionParts) {
      return new FieldTemplateNode(newTemplateExpressionParts);
    } else {
      return this;
    }
  }

  @Override
  public boolean hasConstantAssignmentName() {
    // Callers must check this before calling getAssignmentField, which throws for templates.
    return false;
  }

  @Override
  public FieldNode getAssignmentField() {
    throw new IllegalStateException("Field template nodes do not have a constant assignment.");
  }

  @Override
  public FieldNode getOutputField() {
    throw new IllegalStateException("Field template nodes do not have a constant output field.");
  }
}
