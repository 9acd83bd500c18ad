/*
 * Models the rex command in two modes chosen by the factory used. sed() stores a StringNode and
 * marks the target field modified. rex() stores a string or regex node and records the target as
 * referenced, plus a rex extraction with an optional offset field. The target field stays null
 * when not given, and "_raw" is substituted only when computing fields and properties. When
 * rewrite() or setSource() produce a new node, they go through the constructor of the current
 * mode, so the property list is recomputed and maxMatch is carried over.
 */
package com.splunk.commons.ast.nodes.commands;

import com.google.common.base.Preconditions;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.RegexNode;
import com.splunk.commons.ast.nodes.expressions.StringNode;
import com.splunk.commons.ast.nodes.expressions.TypeNode;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.TreeRewriter;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@EqualsAndHashCode(callSuper = true)
@ToString
public final class RexCommand extends CommandNode {
  public static final int DEFAULT_MAX_MATCH = 1;
  private static final FieldNode DEFAULT_FIELD = new FieldNode("_raw");

  private final boolean sedMode;
  @NotNull
  private final TypeNode expression;
  @Nullable
  private final FieldNode field;
  @Nullable
  private final FieldNode offsetField;
  private final int maxMatch;

  private RexCommand(CommandNode source, @NotNull StringNode sedExpression, @Nullable FieldNode field) {
    super(source, "rex", CommandType.SP_STREAM, new FieldsAndProperties().modified((field == null ? DEFAULT_FIELD : field).getFieldName()).toList());
    this.expression = sedExpression;
    this.field = field;
    this.sedMode = true;
    this.offsetField = null;
    // Sed mode keeps no offset field and a maxMatch of 0; neither comes from caller input.
    this.maxMatch = 0;
  }

  private RexCommand(CommandNode source, @NotNull TypeNode regexExpression, @Nullable FieldNode field, @Nullable FieldNode offsetField, int maxMatch) {
    // getString runs inside the super call, so an unsupported expression type throws
    // UnsupportedOperationException before maxMatch is checked.
    super(source,
        "rex",
        CommandType.SP_STREAM,
        new FieldsAndProperties()
            .referenced((field == null ? DEFAULT_FIELD : field).getFieldName())
            .rex(getString(regexExpression), offsetField == null ? null : offsetField.getFieldName())
            .toList());
    // Zero passes; maxMatch -1 throws IllegalArgumentException, after the super call has already
    // built the property list.
    Preconditions.checkArgument(maxMatch >= 0, "Argument 'maxMatch' must be greater than or equal to zero.");
    this.expression = regexExpression;
    this.field = field;
    this.offsetField = offsetField;
    this.maxMatch = maxMatch;
    this.sedMode = false;
  }

  /**
   * The two overloads restrict regex-mode expressions at compile time to StringNode or RegexNode,
   * the two classes getString casts to.
   */
  @NotNull
  public static RexCommand rex(CommandNode source, @NotNull StringNode regexExpression, FieldNode field, FieldNode offsetField, int maxMatch) {
    return new RexCommand(source, regexExpression, field, offsetField, maxMatch);
  }

  @NotNull
  public static RexCommand rex(CommandNode source, @NotNull RegexNode regexExpression, FieldNode field, FieldNode offsetField, int maxMatch) {
    return new RexCommand(source, regexExpression, field, offsetField, maxMatch);
  }

  @NotNull
  public static RexCommand sed(CommandNode source, StringNode sedExpression, FieldNode field) {
    return new RexCommand(source, sedExpression, field);
  }

  public boolean isSedMode() {
    return sedMode;
  }

  @Nullable
  public StringNode getSedExpression() {
    // sedMode is set only by the constructor taking a StringNode, so the cast matches the stored
    // type; in regex mode this returns null, and getRegexExpression does the reverse.
    return sedMode ? (StringNode) expression : null;
  }

  @Nullable
  public FieldNode getField() {
    return field;
  }

  @Nullable
  public TypeNode getRegexExpression() {
    return sedMode ? null : expression;
  }

  @Nullable
  public FieldNode getOffsetField() {
    return offsetField;
  }

  public int getMaxMatch() {
    return maxMatch;
  }

  @Override
  public <T> T accept(@NotNull NodeVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Override
  @NotNull
  public CommandNode rewrite(TreeRewriter treeRewriter) {
    CommandNode newSource = (CommandNode) getSource().accept(treeRewriter);
    assert expression != null;
    TypeNode newExpression = (TypeNode) this.expression.accept(treeRewriter);
    // Optional fields are rewritten only when present; null stays null.
    FieldNode newField = field == null ? null : (FieldNode) this.field.accept(treeRewriter);
    FieldNode newOffsetField = offsetField == null ? null : (FieldNode) this.offsetField.accept(treeRewriter);

    // Reference checks: with every part unchanged the same node is returned, otherwise a new one
    // of the same mode with the original maxMatch.
    if (newSource == getSource() && newExpression == this.expression && newField == this.field && newOffsetField == this.offsetField) {
      return this;
    } else {
      return sedMode
          ? new RexCommand(newSource, (StringNode) newExpression, newField)
          : new RexCommand(newSource, newExpression, newField, newOffsetField, this.maxMatch);
    }
  }

  @Override
  @Nullable
  public CommandNode setSource(CommandNode source) {
    // Rebuilds rather than mutates, so fields and properties are recomputed for the same
    // expression, field and mode.
    return sedMode
        ? new RexCommand(source, (StringNode) expression, field)
        : new RexCommand(source, expression, field, offsetField, maxMatch);
  }

  private static String getString(TypeNode typeNode) {
    // Dispatches on the node's type tag, not its class: "regex" reads getRegex(), "string" reads
    // getValue(), and any other tag throws an exception naming the node's class.
    if (typeNode.getTypeNode().getType().equals("regex")) {
      return ((RegexNode) typeNode).getRegex();
    } if (typeNode.getTypeNode().getType().equals("string")) {
      return ((StringNode) typeNode).getValue();
    } else {
      throw new UnsupportedOperationException(RexCommand.class.getSimpleName() + " does not support " + typeNode.getClass().getSimpleName());
    }
  }
}
