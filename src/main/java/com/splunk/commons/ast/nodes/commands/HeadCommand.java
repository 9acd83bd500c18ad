/*
 * Models a head command as an immutable node that keeps a numeric limit and/or a where predicate,
 * plus keeplast and null-is-match flags. The convenience constructors fill the missing parts with
 * null or the defaults and funnel into the public six-argument constructor. That constructor
 * chooses the node's name and command type from the pre-head flag and rejects limits below one.
 * The rewrite, setSource and convertToPreHead methods never mutate the node: each returns a new
 * HeadCommand that carries the other settings over unchanged.
 */
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.IWherePredicate;
import com.splunk.commons.ast.nodes.expressions.BooleanNode;
import com.splunk.commons.ast.nodes.expressions.NumberNode;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.TreeRewriter;

import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@ToString
@EqualsAndHashCode(callSuper = true)
public class HeadCommand extends CommandNode {
  public static final int DEFAULT_LIMIT = 10;
  public static final boolean DEFAULT_KEEPLAST = false;
  public static final boolean DEFAULT_NULL_IS_MATCH = false;
  private static final boolean DEFAULT_PREHEAD_MODE = false;
  /**
   * Null when the head is driven only by a predicate; the limit check is then skipped.
   */
  @Nullable @Getter private final NumberNode limit;
  @Getter private final IWherePredicate predicate;
  @Getter private final BooleanNode keeplast;
  @Getter private final BooleanNode nullIsMatch;
  /**
   * True for the pre-head form, which is named "prehead" and typed SP_STREAM instead of "head" and
   * SP_STATEFUL.
   */
  @Getter private final boolean mapMode;

  /**
   * The int goes through the limit check, so for example new HeadCommand(src, 0) throws. The
   * predicate, keeplast and nullIsMatch are left null.
   */
  public HeadCommand(CommandNode source, int limit) {
    this(source, new NumberNode(limit), null, null, null, DEFAULT_PREHEAD_MODE);
  }

  public HeadCommand(CommandNode source, IWherePredicate predicate) {
    this(source, null, predicate, null, null, DEFAULT_PREHEAD_MODE);
  }

  public HeadCommand(
      CommandNode source,
      int limit,
      IWherePredicate predicate,
      boolean keeplast,
      boolean nullIsMatch) {
    this(source, limit, predicate, keeplast, nullIsMatch, DEFAULT_PREHEAD_MODE);
  }

  /**
   * No limit is stored, so only the predicate bounds the output.
   */
  public HeadCommand(
      CommandNode source,
      IWherePredicate predicate,
      boolean keeplast,
      boolean nullIsMatch) {
    this(
        source,
        null,
        predicate,
        BooleanNode.load(keeplast),
        BooleanNode.load(nullIsMatch),
        DEFAULT_PREHEAD_MODE);
  }

  /**
   * Wraps the primitive limit and flags in nodes; used by the five-argument public constructor.
   */
  private HeadCommand(
      CommandNode source,
      int limit,
      IWherePredicate predicate,
      boolean keeplast,
      boolean nullIsMatch,
      boolean isPreHead) {
    this(
        source,
        new NumberNode(limit),
        predicate,
        BooleanNode.load(keeplast),
        BooleanNode.load(nullIsMatch),
        isPreHead);
  }

  public HeadCommand(
      CommandNode source,
      @Nullable NumberNode limit,
      IWherePredicate predicate,
      BooleanNode keeplast,
      BooleanNode nullIsMatch,
      boolean isPreHead) {
    // Only the predicate feeds the base class's field properties, so the limit and flags add no
    // field references.
    super(
        source,
        isPreHead ? "prehead" : "head",
        isPreHead ? CommandType.SP_STREAM : CommandType.SP_STATEFUL,
        new FieldsAndProperties().where(predicate).toList());
    this.limit = limit;
    this.predicate = predicate;
    this.keeplast = keeplast;
    this.nullIsMatch = nullIsMatch;
    this.mapMode = isPreHead;
    // The check parses the limit's string form after the fields are assigned; a value such as 0 or
    // -5 throws IllegalArgumentException.
    if (limit != null && Integer.parseInt(this.limit.toString()) < 1) {
      throw new IllegalArgumentException("Head limit must be an integer greater than zero");
    }
  }

  @Override
  public <T> T accept(@NotNull NodeVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Override
  @NotNull
  public CommandNode rewrite(TreeRewriter treeRewriter) {
    // The source and the predicate's node are both rewritten; the limit and the flags are never
    // passed to the rewriter.
    final CommandNode newSource = (CommandNode) this.getSource().accept(treeRewriter);
    final IWherePredicate newPredicate =
        this.predicate != null
            ? (IWherePredicate) this.predicate.getNode().accept(treeRewriter)
            : null;

    // Reference equality: if neither child changed, the same instance is returned, so unchanged
    // subtrees keep their identity.
    if (newSource == this.getSource() && newPredicate == this.predicate) {
      return this;
    }

    // The mapMode flag is passed back in as isPreHead, so a pre-head stays a pre-head after
    // rewriting.
    return new HeadCommand(
        newSource, this.limit, newPredicate, this.keeplast, this.nullIsMatch, this.mapMode);
  }

  @Override
  @NotNull
  public CommandNode setSource(CommandNode source) {
    return new HeadCommand(
        source, this.limit, this.predicate, this.keeplast, this.nullIsMatch, this.mapMode);
  }

  @Override
  public void setRequiredFields(Set<String> requiredFields) {
    // Adds into the caller's set: every field property marked as referenced, which here comes only
    // from the predicate.
    for (FieldProperties fp : this.getFieldProperties()) {
      if (fp.getReferenced()) {
        requiredFields.add(fp.getName());
      }
    }
  }

  public boolean isMapMode() {
    return this.mapMode;
  }

  @NotNull
  public CommandNode convertToPreHead(CommandNode source) {
    // Same settings as this node but forced to map mode. The copy's name and type therefore switch
    // to "prehead" and SP_STREAM, and the limit check runs again.
    return new HeadCommand(
        source, this.limit, this.predicate, this.keeplast, this.nullIsMatch, true);
  }
}
