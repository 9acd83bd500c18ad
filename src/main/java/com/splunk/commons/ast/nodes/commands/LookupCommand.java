/*
 * Models a lookup step in a command tree, which pairs a source command with a lookup dataset, a
 * list of join keys, an optional list of selections, a LookupMode and four flags. The shorter
 * constructors fill in defaults and pass everything down to the constructor that takes a
 * DatasetReference, which registers field metadata with the superclass and then validates its
 * inputs. Instances are immutable: setSource and rewrite build new nodes, and rewrite returns this
 * when no child changed. traverse delegates to the superclass first, then visits the dataset, the
 * join keys and the selections.
 */
package com.splunk.commons.ast.nodes.commands;

import com.google.common.base.Preconditions;
import com.splunk.commons.MorePreconditions;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.expressions.JoinNode;
import com.splunk.commons.datasets.DatasetReference;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.TreeRewriter;
import com.splunk.commons.visitors.TreeTraverser;

import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@EqualsAndHashCode(callSuper = true)
@ToString
public class LookupCommand extends CommandNode {
  /**
   * Defaults used by the shorter constructors; required defaults to true, while the other three
   * flags default to false.
   */
  public static final boolean DEFAULT_LOCAL = false;
  public static final boolean DEFAULT_UPDATE = false;
  public static final boolean DEFAULT_REQUIRED = true;
  public static final boolean DEFAULT_FORCED_INDEXED = false;

  /**
   * May be null; traverse skips it, and the superclass metadata then receives a null array instead
   * of a list.
   */
  @Nullable private final List<JoinNode> joinKeys;
  @Nullable private final List<JoinNode> selections;
  private final LookupMode mode;
  private final boolean update;
  private final boolean local;
  private final boolean required;
  private final boolean forceIndexed;

  private final DatasetReference dataset;

  /**
   * Wraps the single right-hand join key in a one-element list and uses mode ALL with an empty
   * selection list.
   */
  public LookupCommand(CommandNode source, @NotNull String lookupName, String rhsJoinKey) {
    this(
        source,
        lookupName,
        Collections.singletonList(new JoinNode(rhsJoinKey)),
        LookupMode.ALL,
        Collections.<JoinNode>emptyList());
  }

  public LookupCommand(
      CommandNode source,
      @NotNull String lookupName,
      List<JoinNode> joinKeys,
      LookupMode mode,
      List<JoinNode> selections) {
    this(source, lookupName, joinKeys, mode, selections, DEFAULT_UPDATE, DEFAULT_LOCAL);
  }

  public LookupCommand(
      CommandNode source,
      @NotNull String lookupName,
      List<JoinNode> joinKeys,
      LookupMode mode,
      List<JoinNode> selections,
      boolean update,
      boolean local) {
    this(
        source,
        lookupName,
        joinKeys,
        mode,
        selections,
        update,
        local,
        DEFAULT_REQUIRED,
        DEFAULT_FORCED_INDEXED);
  }

  public LookupCommand(
      CommandNode source,
      @NotNull String lookupName,
      List<JoinNode> joinKeys,
      LookupMode mode,
      List<JoinNode> selections,
      boolean update,
      boolean local,
      boolean required,
      boolean forceIndexed) {
    // The string name becomes a DatasetReference of kind "lookup", so every string-based
    // constructor ends up in the dataset-based one.
    this(
        source,
        DatasetReference.parse("lookup", lookupName),
        joinKeys,
        mode,
        selections,
        update,
        local,
        required,
        forceIndexed);
  }

  public LookupCommand(
      CommandNode source,
      DatasetReference dataset,
      @Nullable List<JoinNode> joinKeys,
      LookupMode mode,
      @Nullable List<JoinNode> selections,
      boolean update,
      boolean local,
      boolean required,
      boolean forceIndexed) {
    // Java requires the superclass call before any validation, so field metadata is built from the
    // raw lists. A null list becomes a null array rather than an empty one.
    super(
        source,
        "lookup",
        CommandType.SP_STREAM,
        new FieldsAndProperties()
            .lookup(
                joinKeys == null ? null : joinKeys.toArray(new JoinNode[0]),
                selections == null ? null : selections.toArray(new JoinNode[0]))
            .toList());

    MorePreconditions.checkCollectionItemsNotNull(joinKeys);
    Preconditions.checkNotNull(dataset);
    // Selections are checked for null items only when mode is not ALL, so under ALL the selection
    // list is not inspected.
    if (mode != LookupMode.ALL) {
      MorePreconditions.checkCollectionItemsNotNull(selections);
    }

    this.dataset = dataset;
    this.joinKeys = joinKeys;
    this.mode = mode;
    this.selections = selections;
    this.update = update;
    this.local = local;
    this.required = required;
    this.forceIndexed = forceIndexed;
  }

  @Override
  public DatasetReference getDataset() {
    return dataset;
  }

  @NotNull
  public String getLookupName() {
    // Not stored separately; the name is always read back from the dataset's module-qualified
    // name.
    return dataset.getModuleQualifiedName();
  }

  @Nullable
  public List<JoinNode> getJoinKeys() {
    return joinKeys;
  }

  public LookupMode getMode() {
    return mode;
  }

  @Nullable
  public List<JoinNode> getSelections() {
    return selections;
  }

  public boolean isUpdate() {
    return update;
  }

  public boolean isLocal() {
    return local;
  }

  public boolean isRequired() {
    return required;
  }

  public boolean isForceIndexed() {
    return forceIndexed;
  }

  @Override
  public <T> T accept(@NotNull NodeVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @NotNull
  @Override
  public CommandNode setSource(@NotNull CommandNode source) {
    // Copies every field except the source, so the receiver stays unchanged.
    return new LookupCommand(
        source, dataset, joinKeys, mode, selections, update, local, required, forceIndexed);
  }

  @Override
  @NotNull
  public CommandNode rewrite(TreeRewriter treeRewriter) {
    // Source and dataset are rewritten through accept, while the join key and selection lists go
    // through rewriteNodes. Mode and the flags are never rewritten.
    final CommandNode newSource = (CommandNode) getSource().accept(treeRewriter);
    final DatasetReference newDataset = (DatasetReference) dataset.accept(treeRewriter);
    final List<JoinNode> newJoinKeys = treeRewriter.rewriteNodes(joinKeys);
    final List<JoinNode> newSelections =
        selections == null ? null : treeRewriter.rewriteNodes(selections);

    // These are identity comparisons. Returning this when nothing changed lets callers detect a
    // no-op rewrite by reference and keeps unchanged subtrees shared.
    if (newSource == getSource()
        && newDataset == dataset
        && newJoinKeys == joinKeys
        && newSelections == selections) {
      return this;
    }
    return new LookupCommand(
        newSource, newDataset, newJoinKeys, mode, newSelections, update, local, required,
        forceIndexed);
  }

  @Override
  public void traverse(TreeTraverser treeTraverser) {
    super.traverse(treeTraverser);
    dataset.accept(treeTraverser);
    if (joinKeys != null) {
      treeTraverser.traverse(joinKeys);
    }
    if (selections != null) {
      treeTraverser.traverse(selections);
    }
  }

  /**
   * ALL is the only mode that skips the null check on selections in the constructor.
   */
  public enum LookupMode {
    ALL,
    OUTPUT,
    OUTPUTNEW
  }
}
