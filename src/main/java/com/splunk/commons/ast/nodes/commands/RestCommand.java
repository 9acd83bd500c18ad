/*
 * Models a REST call command in two forms sharing one class: "rest", typed SP_STREAMREPORT and
 * able to take one source, and "prerest", typed SP_STREAM and without a source. Instances are only
 * made through the Builder. convertToPreRest() and setSource() never mutate; when they create a
 * node they copy each field into a new builder, so the parameter and server-group lists are shared
 * by reference between the old and new node. Both forms declare an empty FieldsAndProperties list
 * and report single-threaded indexer execution.
 */
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.visitors.NodeVisitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.jetbrains.annotations.NotNull;

@EqualsAndHashCode(callSuper = true)
@Data
public final class RestCommand extends CommandNode {
  private static final long serialVersionUID = 1L;
  private static final String REST_COMMAND_NAME = "rest";
  private static final String PREREST_COMMAND_NAME = "prerest";

  private final String uri;
  private final String endpoint;
  private final int timeout;
  private final int count;
  private final List<RestParam> genericParams;
  private final String splunkServer;
  private final List<String> splunkServerGroup;

  private RestCommand(
      List<CommandNode> sources,
      @NotNull String uri,
      @NotNull String endpoint,
      int timeout,
      int count,
      @NotNull List<RestParam> genericParams,
      @NotNull String splunkServer,
      @NotNull List<String> splunkServerGroup,
      boolean isPreRest) {
    // isPreRest picks name and type together: true gives "prerest" with SP_STREAM, false gives
    // "rest" with SP_STREAMREPORT. The command name is what convertToPreRest and setSource later
    // test to tell the forms apart.
    super(
        sources,
        (isPreRest ? PREREST_COMMAND_NAME : REST_COMMAND_NAME),
        isPreRest ? CommandType.SP_STREAM : CommandType.SP_STREAMREPORT,
        new FieldsAndProperties().toList());
    this.uri = uri;
    this.endpoint = endpoint;
    this.timeout = timeout;
    this.count = count;
    this.genericParams = genericParams;
    this.splunkServer = splunkServer;
    this.splunkServerGroup = splunkServerGroup;
  }

  public String getUri() {
    return this.uri;
  }

  public String getEndpoint() {
    return this.endpoint;
  }

  public int getTimeout() {
    return this.timeout;
  }

  public int getCount() {
    return this.count;
  }

  public List<RestParam> getGenericParams() {
    return this.genericParams;
  }

  public String getSplunkServer() {
    return this.splunkServer;
  }

  public List<String> getSplunkServerGroup() {
    return this.splunkServerGroup;
  }

  @Override
  public <T> T accept(NodeVisitor<T> visitor) {
    return visitor.visit(this);
  }

  @Override
  public boolean isSingleThreadedIndexerExecution() {
    return true;
  }

  public CommandNode convertToPreRest() {
    // Already prerest: returned as is, so repeated calls return the same node.
    if (getCommandName().equals(PREREST_COMMAND_NAME)) {
      return this;
    }
    // Only a rest command with no source can convert; the builder's sources stay at their empty
    // default, so the result never has a source.
    if (!getSources().isEmpty()) {
      throw new IllegalStateException("May not convert a rest command with a source to a prerest command");
    }
    return RestCommand.builder()
        .uri(this.uri)
        .endpoint(this.endpoint)
        .timeout(this.timeout)
        .count(this.count)
        .genericParams(this.genericParams)
        .splunkServer(this.splunkServer)
        .splunkServerGroup(this.splunkServerGroup)
        .setPreRest()
        .build();
  }

  @Override
  public CommandNode setSource(@NotNull CommandNode source) {
    // Prerest nodes reject sources, so only the "rest" name passes; the rebuilt node never calls
    // setPreRest and stays a rest command.
    if (!getCommandName().equals(REST_COMMAND_NAME)) {
      throw new IllegalStateException("May not set a source on a prerest command");
    }
    return RestCommand.builder()
        .source(source)
        .uri(this.uri)
        .endpoint(this.endpoint)
        .timeout(this.timeout)
        .count(this.count)
        .genericParams(this.genericParams)
        .splunkServer(this.splunkServer)
        .splunkServerGroup(this.splunkServerGroup)
        .build();
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Mutable builder; unset values default to no sources, timeout and count 0, empty parameter and
   * server-group lists and an empty server string. The built command is rest unless setPreRest()
   * was called.
   */
  public static class Builder {
    private List<CommandNode> sources = Collections.emptyList();
    private String uri;
    private String endpoint;
    private int timeout;
    private int count;
    private List<RestParam> genericParams = new ArrayList<>();
    private String splunkServer = "";
    private List<String> splunkServerGroup = new ArrayList<>();
    private boolean isPreRest;

    public Builder source(@NotNull CommandNode source) {
      // Replaces rather than appends: calling this twice keeps only the last source.
      this.sources = Collections.singletonList(source);
      return this;
    }

    public Builder uri(@NotNull String uri) {
      this.uri = uri;
      return this;
    }

    public Builder endpoint(@NotNull String endpoint) {
      this.endpoint = endpoint;
      return this;
    }

    public Builder timeout(int timeout) {
      this.timeout = timeout;
      return this;
    }

    public Builder count(int count) {
      this.count = count;
      return this;
    }

    public Builder genericParams(@NotNull List<RestParam> genericParams) {
      this.genericParams = genericParams;
      return this;
    }

    public Builder splunkServer(@NotNull String splunkServer) {
      this.splunkServer = splunkServer;
      return this;
    }

    public Builder splunkServerGroup(@NotNull List<String> splunkServerGroup) {
      this.splunkServerGroup = splunkServerGroup;
      return this;
    }

    public Builder setPreRest() {
      this.isPreRest = true;
      return this;
    }

    public RestCommand build() {
      return new RestCommand(sources, uri, endpoint, timeout, count, genericParams, splunkServer, splunkServerGroup, isPreRest);
    }
  }

  /**
   * Immutable key/value pair; outside the package it is made through of().
   */
  public static class RestParam {
    private final String key;
    private final String value;

    RestParam(String key, String value) {
      this.key = key;
      this.value = value;
    }

    public String getKey() {
      return this.key;
    }

    public String getValue() {
      return this.value;
    }

    public static RestParam of(String key, String value) {
      return new RestParam(key, value);
    }
  }
}
