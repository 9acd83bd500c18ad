/*
 * Models an inputlookup command that reads a named lookup dataset, optionally filtered by a where
 * predicate and bounded by start and max values. Constructors without a source build a leading
 * command with append false. Constructors with a source set append true. Every constructor checks
 * the predicate through AssertingVisitor and wraps the name in a DatasetReference of kind
 * "lookup". The rewrite and traverse methods walk the dataset reference and the predicate's node
 * in addition to the normal children, and rewriting keeps the append mode by choosing the
 * constructor from whether a source is present.
 */
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.ISearchPredicate;
import com.splunk.commons.datasets.DatasetReference;
import com.splunk.commons.visitors.AssertingVisitor;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.TreeRewriter;
import com.splunk.commons.visitors.TreeTraverser;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

@EqualsAndHashCode(callSuper = true)
@ToString
public class InputlookupCommand extends CommandNode {
  /**
   * These defaults are passed through unchanged when start and max are not given.
   */
  public static final int DEFAULT_START = 0;
  public static final int DEFAULT_MAX = 0;
  @NotNull private final DatasetReference dataset;
  private final ISearchPredicate where;
  private final int start;
  private final int max;
  /**
   * Records which constructor family built the node; rewrite uses it to decide whether there is a
   * source to rewrite.
   */
  private final boolean append;

  public InputlookupCommand(@NotNull final String lookupName) {
    this(lookupName, null, DEFAULT_START, DEFAULT_MAX);
  }

  public InputlookupCommand(@NotNull final String lookupName, ISearchPredicate where) {
    this(lookupName, where, DEFAULT_START, DEFAULT_MAX);
  }

  public InputlookupCommand(CommandNode source, @NotNull final String lookupName) {
    this(source, lookupName, null, DEFAULT_START, DEFAULT_MAX);
  }

  public InputlookupCommand(CommandNode source, @NotNull final String lookupName, ISearchPredicate predicate) {
    this(source, lookupName, predicate, DEFAULT_START, DEFAULT_MAX);
  }

  public InputlookupCommand(@NotNull final String lookupName, ISearchPredicate where, int start, int max) {
    // Called without a source, so the node has no upstream command.
    super("inputlookup", CommandType.SP_REPORT, FieldsAndProperties.DEFAULT);
    // The predicate is checked before any field is assigned, so a predicate holding terms or
    // phrases fails construction.
    AssertingVisitor.assertOnlySearchComparisonsAndGroups(where, "Inputlookup only allows for SearchComparisonNodes, SearchOrNodes and SearchAndNodes. No SearchTermNodes or SearchPhraseNodes are allowed in the predicate.");
    this.dataset = new DatasetReference("lookup", lookupName);
    this.where = where;
    this.start = start;
    this.max = max;
    this.append = false;
  }

  public InputlookupCommand(CommandNode source, @NotNull final String lookupName, ISearchPredicate where, int start, int max) {
    super(source,"inputlookup", CommandType.SP_REPORT, FieldsAndProperties.DEFAULT);
    AssertingVisitor.assertOnlySearchComparisonsAndGroups(where, "Inputlookup only allows for SearchComparisonNodes, SearchOrNodes and SearchAndNodes. No SearchTermNodes or SearchPhraseNodes are allowed in the predicate.");
    this.dataset = new DatasetReference("lookup", lookupName);
    this.where = where;
    this.start = start;
    this.max = max;
    // The source-taking constructor is the only one that sets append.
    this.append = true;
  }

  @Override
  public @NotNull DatasetReference getDataset() {
    return this.dataset;
  }

  public @NotNull String getLookupName() {
    // The name is read back from the dataset reference, so after a rewrite it reflects the
    // rewritten reference.
    return this.dataset.getModuleQualifiedName();
  }

  public ISearchPredicate getWhere() {
    return where;
  }

  public int getStart() {
    return this.start;
  }

  public int getMax() {
    return this.max;
  }

  public boolean isAppend() {
    return append;
  }
  @Override
  public <T> T accept(@NotNull NodeVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Override
  @NotNull
  public CommandNode rewrite(TreeRewriter treeRewriter) {
    // A non-appending node has no source to rewrite, so it is treated as null.
    final CommandNode source = append ? this.getSource() : null;
    final CommandNode newSource = source == null ? null : (CommandNode) source.accept(treeRewriter);
    final DatasetReference newDataset = (DatasetReference) this.dataset.accept(treeRewriter);
    final ISearchPredicate newWhere = this.where == null ? null : (ISearchPredicate) this.where.getNode().accept(treeRewriter);

    // Reference checks: when source, dataset and predicate all come back identical, the same node
    // is returned.
    if (newSource == source && newDataset == this.dataset && newWhere == this.where) {
      return this;
    }

    // The rewritten dataset's name becomes the new lookup name, start and max carry over, and the
    // presence of a source picks the constructor and so restores append. The predicate check runs
    // again on the new predicate.
    return newSource == null ? new InputlookupCommand(newDataset.getName(), newWhere, this.start, this.max) : new InputlookupCommand(newSource, newDataset.getName(), newWhere, this.start, this.max);
  }

  @Override
  public void traverse(TreeTraverser treeTraverser) {
    // The base traversal runs first, then the dataset reference, then the predicate's node if
    // there is one.
    super.traverse(treeTraverser);
    this.dataset.accept(treeTraverser);
    if (this.where != null) {
      this.where.getNode().accept(treeTraverser);
    }
  }
}
