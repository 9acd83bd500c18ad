/*
 * Kinds of function; FunctionInfo.isAggregate tests for AGGREGATE.
 */
package com.splunk.commons.functions;

public enum FunctionType {
  SCALAR,
  AGGREGATE,
  COMMAND
}
