/*
 * Represents a histperc command as a SP_STREAMREPORT node holding a percentage, a buckets field, a
 * target field and optional group-by items. The four-argument constructor supplies an empty
 * group-by list. The base class gets an empty field-property list, so none of these operands is
 * reported to it as a referenced field. Replacing the source builds a new node with the same
 * operands.
 */
package com.splunk.commons.ast.nodes.commands;

import com.google.common.base.Preconditions;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.NumberNode;
import com.splunk.commons.ast.nodes.search.IGroupBy;
import com.splunk.commons.visitors.NodeVisitor;

import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

@EqualsAndHashCode(callSuper = true)
@ToString
public class HistpercCommand extends CommandNode {
  @Getter @NotNull private final NumberNode percentage;
  @Getter @NotNull private final FieldNode buckets;
  @Getter @NotNull private final FieldNode targetField;
  @Getter @NotNull private final List<IGroupBy> byFields;

  public HistpercCommand(
      CommandNode source,
      @NotNull NumberNode percentage,
      @NotNull FieldNode buckets,
      @NotNull FieldNode targetField) {
    this(source, percentage, buckets, targetField, Collections.emptyList());
  }

  public HistpercCommand(
      CommandNode source,
      @NotNull NumberNode percentage,
      @NotNull FieldNode buckets,
      @NotNull FieldNode targetField,
      @NotNull List<IGroupBy> byFields) {
    // The base call must come first in a Java constructor, so the null checks below run only after
    // the base class has been built.
    super(
        source,
        "histperc",
        CommandType.SP_STREAMREPORT,
        new FieldsAndProperties().toList());
    // Each required operand fails fast with NullPointerException rather than being stored as null.
    Preconditions.checkNotNull(percentage);
    Preconditions.checkNotNull(buckets);
    Preconditions.checkNotNull(targetField);
    Preconditions.checkNotNull(byFields);

    this.percentage = percentage;
    this.buckets = buckets;
    this.targetField = targetField;
    // A read-only view over the caller's list, not a copy.
    this.byFields = Collections.unmodifiableList(byFields);
  }

  @Override
  public <T> T accept(@NotNull NodeVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Override
  @NotNull
  public CommandNode setSource(CommandNode source) {
    // Passes the already-wrapped list, which is wrapped again in a further read-only view.
    return new HistpercCommand(source, this.percentage, this.buckets, this.targetField, this.byFields);
  }
}
