/*
 * Holds the outcome of parsing an SPL query: the input text, its parameters, the compiled tree,
 * the resolved time bounds and one Execution per statement. Lombok's @Value makes each field final
 * and gives it a getter, so each String getter here renders a stored Node on demand by passing a
 * new V2 or V1 formatter to that node's accept.
 */
package com.splunk.commons.ast;

import com.splunk.commons.SplQueryParameter;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.visitors.JsonFormatter;
import com.splunk.commons.visitors.SplV1Formatter;
import com.splunk.commons.visitors.SplV2Formatter;

import java.util.List;
import java.util.Set;

import lombok.Value;

import org.json.JSONObject;

@Value
public class SplParseResult {
  String inputSpl;
  Set<SplQueryParameter> queryParameters;
  Node compiledNode;
  long resolvedEarliest;
  long resolvedLatest;
  List<Execution> executions;

  public String getCompiledSpl() {
    return generateSplString(compiledNode, new SplV2Formatter());
  }

  /**
   * Lets callers that expect a single-statement query fail fast; with zero or two executions it
   * throws IllegalStateException carrying the count, for example "found 2."
   */
  public Execution getOnlyExecution() {
    final int executionCount = executions.size();
    if (executionCount != 1) {
      throw new IllegalStateException(String.format("Expected only 1 execution but found %d.", executionCount));
    }
    return executions.get(0);
  }

  /**
   * SplV2Formatter is passed here too, so it must be a subtype of SplV1Formatter; the node's
   * accept produces the text.
   */
  private static String generateSplString(Node node, SplV1Formatter formatter) {
    return node.accept(formatter);
  }

  @Value
  public static class Execution {
    int originalOrdinal;
    String originalStatement;

    Node unresolvedTimeCompiledV2Node;
    Node compiledV2Node;

    Node unresolvedTimeCompiledV1Node;
    Node compiledV1Node;

    boolean hasSideEffects;

    public String getUnresolvedTimeCompiledV2Spl() {
      return generateSplString(unresolvedTimeCompiledV2Node, new SplV2Formatter());
    }

    public String getCompiledV2Spl() {
      return generateSplString(compiledV2Node, new SplV2Formatter());
    }

    public String getUnresolvedTimeCompiledV1Spl() {
      return generateSplString(unresolvedTimeCompiledV1Node, new SplV1Formatter());
    }

    public String getCompiledV1Spl() {
      return generateSplString(compiledV1Node, new SplV1Formatter());
    }

    public JSONObject getSplV1Json() {
      final JSONObject jsonResponse = new JSONObject();
      jsonResponse.put("ast", compiledV1Node.accept(new JsonFormatter()));
      jsonResponse.put("spl", getCompiledV1Spl());
      return jsonResponse;
    }
  }
}
