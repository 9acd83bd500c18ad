/*
 * Restricts the inherited comparison rewriting to comparisons whose left side is the index field
 * and whose right side is string-typed.
 */
package com.splunk.commons.visitors;

import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.TypeNode;

public class IndexModifierVisitor extends ComparisonNodeModifierVisitor {
  @Override
  protected boolean shouldModify(FieldNode lhs, TypeNode rhs) {
    return lhs.getFieldName().equals("index") && rhs.getType().equals("string");
  }
}
