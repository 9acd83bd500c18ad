/*
 * Extends bin options with a table column's null and other settings, as an AST node. One
 * constructor sets only the four extra fields. The other also copies span, minspan, bins, start,
 * end and aligntime from an existing BinOptionsNode. Visitors reach the node through accept.
 */
package com.splunk.commons.ast.nodes.expressions;

import com.splunk.commons.visitors.NodeVisitor;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.jetbrains.annotations.NotNull;

@EqualsAndHashCode(callSuper = true)
@Data
public class TableColumnOptionsNode extends BinOptionsNode {

  /**
   * Neither constructor checks these four fields, so each may be null.
   */
  private final BooleanNode useNull;
  private final BooleanNode useOther;
  private final StringNode nullStr;
  private final StringNode otherStr;


  public TableColumnOptionsNode(BooleanNode useNull, BooleanNode useOther, StringNode nullStr,
      StringNode otherStr) {
    this.useNull = useNull;
    this.useOther = useOther;
    this.nullStr = nullStr;
    this.otherStr = otherStr;
  }

  /**
   * binOptions must be non-null, because its getters are called on it directly.
   */
  public TableColumnOptionsNode(@NotNull BinOptionsNode binOptions, BooleanNode useNull,
      BooleanNode useOther, StringNode nullStr, StringNode otherStr) {
    super(binOptions.getSpan(), binOptions.getMinspan(), binOptions.getBins(), binOptions.getStart(),
        binOptions.getEnd(), binOptions.getAligntime());
    this.useNull = useNull;
    this.useOther = useOther;
    this.nullStr = nullStr;
    this.otherStr = otherStr;
  }

  public BooleanNode getUseNull() {
    return useNull;
  }

  public BooleanNode getUseOther() {
    return useOther;
  }

  public StringNode getNullStr() {
    return nullStr;
  }

  public StringNode getOtherStr() {
    return otherStr;
  }

  @Override
  public <T> T accept(@NotNull NodeVisitor<T> visitor) {
    return visitor.visit(this);
  }
}
