/*
 * Gives commands backed by indexed datasets a shared base that records a list of dataset infos
 * beside the usual node data. Three constructors take many sources, one source or none, and funnel
 * into the first. That constructor sorts the infos into a read-only list. A fourth constructor
 * stores an empty list. Because equality and hashing include the list, sorting makes two commands
 * built from the same infos in different orders compare equal.
 */
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.datasets.IDatasetInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@ToString
@EqualsAndHashCode(callSuper = true)
public abstract class IndexBackedCommand extends CommandNode {
  /**
   * Always non-null; empty when no infos were given.
   */
  @Getter @NotNull private final List<IDatasetInfo> datasetInfos;

  protected IndexBackedCommand(
      @NotNull List<CommandNode> sources,
      @NotNull String commandName,
      @NotNull CommandType commandType,
      @NotNull List<FieldProperties> fieldProperties,
      @Nullable Collection<IDatasetInfo> datasetInfos) {
    super(sources, commandName, commandType, fieldProperties);
    // Null becomes an empty list. Otherwise the infos are copied into a new list sorted by natural
    // order. Later changes to the caller's collection do not reach the node, and an input of {b,
    // a} is stored as [a, b].
    this.datasetInfos = datasetInfos == null ? Collections.emptyList() : Collections.unmodifiableList(datasetInfos.stream().sorted().collect(Collectors.toList()));
  }

  protected IndexBackedCommand(
      @NotNull CommandNode source,
      @NotNull String commandName,
      @NotNull CommandType commandType,
      @NotNull List<FieldProperties> fieldProperties,
      @Nullable Collection<IDatasetInfo> datasetInfos) {
    this(Collections.singletonList(source), commandName, commandType, fieldProperties, datasetInfos);
  }

  protected IndexBackedCommand(@NotNull String commandName, @NotNull CommandType commandType, @NotNull List<FieldProperties> fieldProperties,
                               @Nullable Collection<IDatasetInfo> datasetInfos) {
    // A source-less command, for commands that start a pipeline.
    this(Collections.emptyList(), commandName, commandType, fieldProperties, datasetInfos);
  }

  // Builds the command without any dataset infos.
  protected IndexBackedCommand(
          @NotNull CommandNode source,
          @NotNull String commandName,
          @NotNull CommandType commandType,
          @NotNull List<FieldProperties> fieldProperties) {
    // Calls the base class's single-source constructor directly instead of chaining through the
    // list form.
    super(source, commandName, commandType, fieldProperties);
    this.datasetInfos = Collections.emptyList();
  }
}
