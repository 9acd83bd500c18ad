/*
 * Immutable value pairing a statement's ordinal and text with its command node.
 */
package com.splunk.commons.ast;

import com.splunk.commons.ast.nodes.Node;

import lombok.Value;

@Value
public class StatementExecution {
  int originalOrdinal;
  String originalStatement;
  Node executionCommand;
}
