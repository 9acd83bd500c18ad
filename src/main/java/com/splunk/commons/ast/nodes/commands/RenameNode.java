/*
 * Represents renaming one field to another as a "rename" type node holding the source and target
 * FieldNode. Calling and() on a single rename starts a mutable RenameNodeArray that collects
 * renames in call order. Both classes offer array() and toList(), so one rename and many can be
 * consumed the same way. rewrite() runs both fields through the rewriter and builds a new node
 * only if either changed.
 */
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.Expression;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.TypeNode;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.TreeRewriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@EqualsAndHashCode(callSuper = true)
@ToString
public class RenameNode extends TypeNode {
  private final FieldNode field;
  private final FieldNode newField;

  public RenameNode(FieldNode field, FieldNode newField) {
    super("rename");
    this.field = field;
    this.newField = newField;
  }

  /**
   * Convenience form that wraps both names in new FieldNode instances.
   */
  public RenameNode(String field, String newField) {
    this(new FieldNode(field), new FieldNode(newField));
  }

  public FieldNode getField() {
    return field;
  }

  public FieldNode getNewField() {
    return newField;
  }

  @Nullable
  public String getFieldName() {
    return field.getFieldName();
  }

  @Nullable
  public String getNewFieldName() {
    return newField.getFieldName();
  }

  @Override
  public <T> T accept(@NotNull NodeVisitor<T> visitor) {
    return visitor.visit(this);
  }

  /**
   * Starts a chain: the result holds this rename first, then the one built from the given names,
   * and further and() calls append to that same array.
   */
  @NotNull
  public RenameNodeArray and(String fieldName, String newFieldName) {
    return and(Expression.rename(fieldName, newFieldName));
  }

  @NotNull
  private RenameNodeArray and(RenameNode rename) {
    return new RenameNodeArray().and(this).and(rename);
  }

  @NotNull
  public RenameNode[] array() {
    return new RenameNode[] {this};
  }

  @NotNull
  public List<RenameNode> toList() {
    return Collections.singletonList(this);
  }

  /**
   * True when source and target are equal by FieldNode equality, meaning the rename would change
   * nothing.
   */
  public boolean isIdentity() {
    return field.equals(newField);
  }

  public RenameNode reverse() {
    return new RenameNode(newField, field);
  }

  @Override
  @NotNull
  public Node rewrite(TreeRewriter treeRewriter) {
    FieldNode newField = (FieldNode) this.field.accept(treeRewriter);
    FieldNode newNewField = (FieldNode) this.newField.accept(treeRewriter);

    // Reference checks: if the rewriter returned both fields unchanged, this same node is
    // returned, so callers can detect a no-op rewrite by identity.
    if (newField == this.field && newNewField == this.newField) {
      return this;
    } else {
      return new RenameNode(newField, newNewField);
    }
  }

  public static class RenameNodeArray {
    private final ArrayList<RenameNode> renames = new ArrayList<>();

    @NotNull
    public RenameNodeArray and(String fieldName, String newFieldName) {
      return and(Expression.rename(fieldName, newFieldName));
    }

    @NotNull
    private RenameNodeArray and(RenameNode rename) {
      this.renames.add(rename);
      return this;
    }

    @NotNull
    public RenameNode[] array() {
      return renames.toArray(new RenameNode[0]);
    }

    @NotNull
    public List<RenameNode> toList() {
      // Returns the backing list itself, so a caller's changes show up in this array.
      return renames;
    }

    @Override
    public String toString() {
      final StringBuilder sb = new StringBuilder();
      sb.append("rename ");
      for (RenameNode renameNode : renames) {
        sb.append(renameNode).append(',');
      }

      // Drops the trailing comma; with no renames the builder holds only "rename " (7 chars), so
      // the result is "rename" without the space.
      return sb.substring(0, sb.length() - 1);
    }
  }
}
