package com.splunk.commons.ast.nodes.expressions;

/**
 * Value types an expression can produce; ANY is the widest and covers every other member.
 */
public enum ExpressionType {
  /** Any value. Superset of everything. */
  ANY,

  /** A list of any value. */
  ARRAY,

  /** An object/hash. */
  MAP,

  /** True or false. */
  BOOLEAN,

  /** Any numeric value. */
  NUMBER,

  /** Any string value. */
  STRING,

  /** A concrete point in time. i.e. a date. */
  TIME,

  /** A length or amount of time. i.e. a duration. */
  TIME_SPAN,

  /** A relative or partial time that is used in conjunction with a start time. */
  RELATIVE_TIME;
}
