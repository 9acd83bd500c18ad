/*
 * Builds the command tree for a delete: a read from one named index dataset in a module, filtered
 * by a predicate and sent into a fixed sink dataset whose properties hold the SPL v1 fragment for
 * delete. The sink dataset and its reference are built once when the class loads and are shared by
 * every command built here.
 */
package com.splunk.commons;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.splunk.commons.ast.nodes.Command;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.datasets.BaseDataset;
import com.splunk.commons.datasets.DatasetReference;
import com.splunk.commons.datasets.IDatasetInfo;
import com.splunk.commons.datasets.Properties;
import com.splunk.commons.util.StringUtils;

import org.bson.types.ObjectId;
import org.jetbrains.annotations.NotNull;

final class DeleteCommandBuilder {

  private static final String DATASET_OWNER = "admin";
  private static final String DATASET_NAME = "delete";
  private static final String SPLV1_FRAGMENT = "| delete";
  /**
   * Created once per class load, so the generated ObjectId is the same for every delete command
   * built in this process.
   */
  private static final IDatasetInfo DATASET_INFO =
      new BaseDataset(
          new ObjectId(),
          "",
          DATASET_NAME,
          "splv1sink",
          DATASET_OWNER,
          new Properties(new String[] {}, ImmutableMap.of("splv1", SPLV1_FRAGMENT)));
  private static final DatasetReference DATASET_REFERENCE =
      new DatasetReference(
          "splv1sink",
          "",
          DATASET_NAME,
          ImmutableList.of(DATASET_INFO));

  @NotNull
  public static CommandNode buildCommand(
      @NotNull String index, @NotNull String module, @NotNull String predicate) {
    // Wildcards are rejected before any command is built, so the source must name exactly one
    // index dataset.
    if (StringUtils.hasWildcard(index)) {
      throw new IllegalStateException(
          String.format(
              "The value \"%s\" passed to the 'index' argument must represent a "
                  + "single index dataset. Wildcards are not allowed.",
              index));
    }

    return Command.from(new DatasetReference("index", module, index))
        .where(predicate)
        .into(DATASET_REFERENCE);
  }
}
