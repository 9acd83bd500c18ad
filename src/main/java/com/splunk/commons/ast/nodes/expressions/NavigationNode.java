/*
 * Represents one step in a navigation path from a dataset source through a named relationship,
 * with an expected cardinality and optional bound relationship details. Nodes are immutable and
 * chain through their source, so getPath walks back to the root, while bind and rewrite produce
 * new nodes instead of changing this one. The navigate, field, any and all methods build further
 * expressions with this node as their source by delegating to the Expression and Function
 * factories.
 */
package com.splunk.commons.ast.nodes.expressions;

import com.google.common.base.Preconditions;
import com.splunk.commons.ast.Function;
import com.splunk.commons.ast.nodes.Expression;
import com.splunk.commons.ast.nodes.IWherePredicate;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.relationships.IRelationshipInfo;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.TreeRewriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

@ToString
@EqualsAndHashCode(callSuper = true)
public class NavigationNode extends TypeNode implements IDatasetSource {
  private final Cardinality cardinality;
  /**
   * Null marks the first step of a path; otherwise it is the preceding step or dataset that the
   * name is resolved against.
   */
  private final IDatasetSource source;
  /**
   * Set only through bind; the public constructors leave it null.
   */
  private final IRelationshipInfo relationshipInfo;
  private final String name;

  public NavigationNode(final String name) {
    this(null, name);
  }

  public NavigationNode(final String name, final Cardinality cardinality) {
    this(null, name, cardinality);
  }

  public NavigationNode(final IDatasetSource source, final String name) {
    this(source, name, Cardinality.UNKNOWN);
  }

  public NavigationNode(final IDatasetSource source, final String name, final Cardinality cardinality) {
    this(source, name, cardinality, null);
  }

  private NavigationNode(final IDatasetSource source, final String name, final Cardinality cardinality, final IRelationshipInfo relationshipInfo) {
    super("navigation");
    this.name = name;
    this.cardinality = cardinality;
    this.source = source;
    this.relationshipInfo = relationshipInfo;
  }

  public Cardinality getCardinality() {
    return cardinality;
  }

  public IDatasetSource getSource() {
    return source;
  }

  public String getName() {
    return name;
  }

  public IRelationshipInfo getRelationshipInfo() {
    return relationshipInfo;
  }

  @NotNull
  public Node bind(@NotNull final IRelationshipInfo relationshipInfo) {
    Preconditions.checkNotNull(relationshipInfo);
    return new NavigationNode(source, name, cardinality, relationshipInfo);
  }

  @Override
  @NotNull
  public List<String> getPath() {
    // Builds names from the root outward, so "orders" under a source "customer" that has no source
    // of its own yields ["customer", "orders"].
    if(source == null) {
      return Collections.singletonList(name);
    }

    final List<String> path = new ArrayList<>(source.getPath());
    path.add(name);
    return path;
  }

  @Override
  public <T> T accept(@NotNull final NodeVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Override
  @NotNull
  public Node rewrite(final TreeRewriter treeRewriter) {
    final IDatasetSource newSource = source == null ? null : (IDatasetSource)source.getNode().accept(treeRewriter);
    // Identity comparison: the rewriter signals an unchanged source by returning the same
    // instance, and in that case this node is reused rather than rebuilt.
    if(newSource != source) {
      return new NavigationNode(newSource, name, cardinality);
    }
    return this;
  }

  @NotNull
  public BooleanFunctionNode any(@NotNull final IWherePredicate predicate) {
    return Function.any(this, predicate);
  }

  @NotNull
  public BooleanFunctionNode all(@NotNull final IWherePredicate predicate) {
    return Function.all(this, predicate);
  }

  @NotNull
  public FieldNode field(final String name) {
    return Expression.field(this, name);
  }

  @NotNull
  public NavigationNode navigate(final String name) {
    return Expression.navigation(this, name);
  }

  @NotNull
  public NavigationNode navigate(final String name, final Cardinality cardinality) {
    return Expression.navigation(this, name, cardinality);
  }
}
