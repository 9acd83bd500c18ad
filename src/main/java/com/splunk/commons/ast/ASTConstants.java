/*
 * Shared constants for AST code: the default time field name and a single shared FieldNode for it,
 * the type-name strings, and a fixed string prefix.
 */
package com.splunk.commons.ast;

import com.splunk.commons.ast.nodes.expressions.FieldNode;

public final class ASTConstants {
  private ASTConstants() {}

  public static final String DEFAULT_TIME_FIELD_NAME = "_time";
  public static final FieldNode DEFAULT_TIME_FIELD = new FieldNode(DEFAULT_TIME_FIELD_NAME);

  public static final String MULTIVALUE_TYPE = "Multivalue";
  public static final String STRING_TYPE = "String";
  public static final String INVALID_TYPE = "Invalid";
  public static final String NUMBER_TYPE = "Number";
  public static final String BOOL_TYPE = "Bool";

  public static final String SPLUNK_INTERNAL_PREFIX = "splunk_internal_";
}
