/*
 * Reference to a named field, optionally reached through a navigation source whose path prefixes
 * the name. Every constructor ends in the three-argument one, which rejects an empty name, accepts
 * only a null source or a navigation node whose cardinality is not MANY, and records whether the
 * name has a wildcard. The node serves as its own output field, assignment target and group-by
 * name. FieldNodeArray collects several fields through chained and calls.
 */
package com.splunk.commons.ast.nodes.expressions;

import com.splunk.commons.MorePreconditions;
import com.splunk.commons.ast.nodes.Expression;
import com.splunk.commons.ast.nodes.ISelection;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.search.IGroupBy;
import com.splunk.commons.util.StringUtils;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.TreeRewriter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@EqualsAndHashCode(callSuper = true)
public class FieldNode extends TypeNode implements ISelection, IGroupBy, AssignmentTarget {
  public static final boolean DEFAULT_INDEXED = false;

  @Nullable private final IDatasetSource source;
  @NotNull private final String fieldName;
  /**
   * Left out of equals and hashCode, so two fields that differ only in this flag compare equal.
   */
  @EqualsAndHashCode.Exclude private final boolean indexed;
  private final boolean wildcard;

  public FieldNode(@NotNull String fieldName) {
    this(null, fieldName, DEFAULT_INDEXED);
  }

  public FieldNode(@NotNull String fieldName, boolean indexed) {
    this(null, fieldName, indexed);
  }

  public FieldNode(IDatasetSource source, @NotNull String fieldName) {
    this(source, fieldName, DEFAULT_INDEXED);
  }

  public FieldNode(
      @Nullable IDatasetSource source,
      @NotNull String fieldName,
      boolean indexed) {
    super("field");
    MorePreconditions.checkNotEmpty(fieldName);

    this.fieldName = fieldName;
    this.source = checkValidSource(source);
    this.indexed = indexed;
    // Worked out once from the name; a rewrite builds a new node and so works it out again.
    this.wildcard = StringUtils.hasWildcard(fieldName);
  }

  @Nullable
  private static IDatasetSource checkValidSource(@Nullable IDatasetSource source) {
    if (source == null) {
      return null;
    } else if (source instanceof NavigationNode) {
      NavigationNode node = (NavigationNode)source;

      if (node.getCardinality() == Cardinality.MANY) {
        throw new IllegalArgumentException(
            "Navigation cardinality of Cardinality.MANY is not a valid source for a FieldNode.");
      } else {
        return node;
      }
    }

    throw new IllegalStateException("Unexpected IDatasetSource detected.");
  }

  @NotNull
  public FieldNode toSimpleField() {
    if (source == null) {
      return this;
    }

    // Copied into a new list so the field name is appended without touching the list the source
    // returns. For path [a, b] and field c, the result is named a.b.c and keeps the same indexed
    // flag.
    Collection<String> fullPath = new ArrayList<>(getNavigationPath());
    fullPath.add(fieldName);

    return Expression.field(String.join(".", fullPath), indexed);
  }

  @NotNull
  public String getFieldName() {
    return fieldName;
  }

  @NotNull
  @Override
  public FieldNode getOutputField() {
    return this;
  }

  public boolean isInternal() {
    // A name that begins with an underscore, such as _time, counts as internal.
    return this.fieldName.startsWith("_");
  }

  public boolean isIndexed() {
    return this.indexed;
  }

  public boolean isWildcard() {
    return this.wildcard;
  }

  @Nullable
  public IDatasetSource getSource() {
    return source;
  }

  @Override
  public <T> T accept(@NotNull NodeVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @NotNull
  @Override
  public Node rewrite(TreeRewriter treeRewriter) {
    // Only the source is rewritten; the field name and the indexed flag carry over.
    final IDatasetSource newSource =
        source == null ? null : (IDatasetSource) source.getNode().accept(treeRewriter);

    // Identity comparison: a new node is built only when the rewriter returns a different object,
    // including null. The new node goes through checkValidSource again.
    if (newSource != source) {
      return new FieldNode(newSource, this.fieldName, this.indexed);
    } else {
      return this;
    }
  }

  @NotNull
  public List<String> getNavigationPath() {
    if (this.source == null) {
      return Collections.emptyList();
    } else {
      return this.source.getPath();
    }
  }

  @Override
  public boolean hasConstantAssignmentName() {
    return true;
  }

  @Override
  public FieldNode getAssignmentField() {
    return this;
  }

  @NotNull
  public FieldNodeArray and(String fieldName) {
    return new FieldNodeArray().and(this).and(fieldName);
  }

  @NotNull
  public FieldNodeArray and(FieldNode field) {
    return new FieldNodeArray().and(this).and(field);
  }

  @NotNull
  public FieldNode[] array() {
    return new FieldNode[] {this};
  }

  @NotNull
  public List<FieldNode> toList() {
    return Collections.singletonList(this);
  }

  @NotNull
  @Override
  public String getByName() {
    return this.fieldName;
  }

  /**
   * Gives only the bare name, without the navigation path; toSimpleField gives the dotted form.
   */
  @Nullable
  @Override
  public String toString() {
    return this.fieldName;
  }

  /**
   * Collector of fields created only by FieldNode.and, because the constructor is private, so each
   * chain starts with the field that began it.
   */
  public static final class FieldNodeArray {
    private final ArrayList<FieldNode> fieldNames = new ArrayList<>();

    private FieldNodeArray() {}

    /**
     * Reachable only from the enclosing class. The new field has no source and the default indexed
     * flag.
     */
    @NotNull
    private FieldNodeArray and(String name) {
      this.fieldNames.add(new FieldNode(name));
      return this;
    }

    @NotNull
    public FieldNodeArray and(FieldNode field) {
      this.fieldNames.add(field);
      return this;
    }

    /**
     * This and toList both return fresh copies, so later and calls do not change results already
     * handed out.
     */
    @NotNull
    public FieldNode[] array() {
      return this.fieldNames.toArray(new FieldNode[] {});
    }

    @NotNull
    public List<FieldNode> toList() {
      return new ArrayList<>(this.fieldNames);
    }
  }
}
