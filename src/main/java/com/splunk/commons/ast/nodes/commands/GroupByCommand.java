/*
 * Models a group-by step as an internal command node that keeps its group-by items as a read-only
 * list, and works out which of those grouped fields fall outside a selected field set. The
 * constructor passes the items to the base class as field properties. It then stores them for the
 * getter, equality and string form. The static helper looks at plain field items and the field
 * inside bin items, and skips every other kind.
 */
package com.splunk.commons.ast.nodes.commands;

import com.google.common.base.Preconditions;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.expressions.BinNode;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.search.IGroupBy;
import com.splunk.commons.visitors.NodeVisitor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@EqualsAndHashCode(callSuper = true)
@ToString
public class GroupByCommand extends CommandNode {
  @Getter @NotNull private final List<IGroupBy> byFields;

  public <T extends IGroupBy> GroupByCommand(CommandNode source, @Nullable List<T> byFields) {
    super(
        source,
        "GROUPBY",
        CommandType.INTERNAL,
        new FieldsAndProperties().by(byFields).toList());
    // A null list becomes an empty list. Otherwise the field is a read-only view of the caller's
    // list, not a copy, so later changes the caller makes to that list show through.
    this.byFields =
        byFields == null ? Collections.emptyList() : Collections.unmodifiableList(byFields);
  }

  @Override
  public <T> T accept(@NotNull NodeVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @NotNull
  public static List<FieldNode> getFieldsToBeExcluded(
      @Nullable List<IGroupBy> gbFields, @NotNull Collection<String> selectedFields) {
    // group-by fields that are not in the selected fields
    Preconditions.checkNotNull(selectedFields);
    // A null or empty group-by list gives an empty immutable result.
    if ((gbFields == null) || (gbFields.isEmpty())) {
      return Collections.emptyList();
    }
    // Keeps the input order. An item whose field name is not selected is added each time it
    // appears, so duplicates stay duplicated.
    List<FieldNode> fieldNodeList = new ArrayList<>();
    for (IGroupBy groupBy : gbFields) {
      FieldNode gbField = null;
      if (groupBy instanceof FieldNode) {
        gbField = (FieldNode) groupBy;
      } else if (groupBy instanceof BinNode) {
        gbField = ((BinNode) groupBy).getField();
      }

      // Any other group-by kind, or a bin with no field, is skipped rather than rejected.
      if (gbField == null) {
        continue;
      }

      if (!selectedFields.contains(gbField.getFieldName())) {
        fieldNodeList.add(gbField);
      }
    }

    return fieldNodeList;
  }
}
