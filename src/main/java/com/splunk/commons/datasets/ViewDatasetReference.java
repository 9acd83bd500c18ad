package com.splunk.commons.datasets;

import com.google.common.base.Preconditions;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.TreeRewriter;
import com.splunk.commons.visitors.TreeTraverser;

import java.util.Collections;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

/** The reference of a view dataset. */
@EqualsAndHashCode(callSuper = true)
@ToString
public class ViewDatasetReference extends DatasetReference implements IViewDataset {

  /** The body (i.e. query) of the view. */
  @NotNull private final CommandNode body;

  /**
   * Creates a new instance of the {@link ViewDatasetReference} class.
   *
   * @param name
   *          The view name.
   * @param module
   *          The view module.
   * @param body
   *          The view body.
   * @param datasetInfo
   *          The datasets info.
   */
  public ViewDatasetReference(
      @NotNull String name,
      @NotNull String module,
      @NotNull CommandNode body,
      @NotNull IDatasetInfo datasetInfo) {
    // The base takes module before name, the reverse of this constructor's order. A view always
    // carries exactly one dataset info, wrapped in a single-element list.
    super("view", module, name, Collections.singletonList(datasetInfo));

    // Checked only after super, which must come first. A null body throws NullPointerException.
    Preconditions.checkNotNull(body);

    this.body = body;
  }

  /**
   * Gets the view body.
   *
   * @return The view body.
   */
  @NotNull
  @Override
  public CommandNode getBody() {
    return body;
  }

  /**
   * Invokes the vistor's view dataset reference-specific method.
   *
   * @param nodeVisitor
   *          A visitor to allow for an implementation-specific resolution.
   * @return Returns an object resolved by the visitor.
   */
  @Override
  public <T> T accept(@NotNull NodeVisitor<T> nodeVisitor) {
    // Double dispatch, so the visitor's overload for view references runs rather than a generic
    // node handler.
    return nodeVisitor.visit(this);
  }

  /**
   * Invokes a traversal of all children nodes.
   *
   * @param treeTraverser
   *          The traverser.
   */
  @Override
  public void traverse(TreeTraverser treeTraverser) {
    // Only the body is a child node. Name, module and dataset info are never traversed.
    this.body.accept(treeTraverser);
  }

  /**
   * Rewrites any node children.
   *
   * @param treeRewriter
   *          The rewriter.
   *
   * @return A rewritten instance.
   */
  @Override
  public @NotNull Node rewrite(TreeRewriter treeRewriter) {
    // The rewriter must return a CommandNode for a command body; any other node type throws
    // ClassCastException here.
    CommandNode newBody = (CommandNode) this.body.accept(treeRewriter);

    // Identity, not equality: a rewriter that changes nothing returns the same instance, and this
    // node returns itself too. The copy keeps name, module and dataset info.
    if (newBody != this.body) {
      return new ViewDatasetReference(getName(), getModule(), newBody, getDatasetInfo());
    }
    return this;
  }
}
