package com.splunk.commons.functions;

/**
 * Only DEFAULT keeps FunctionInfo.getArityMax equal to the parameter count.
 */
public enum FunctionParameterStyle {
  DEFAULT, // Normal with the declared arity
  VARIABLE_ALL, // All arguments are optional, and can be repeated as many times as needed.
  VARIABLE_LAST; // The last argument can be repeated as many times as needed.
}
