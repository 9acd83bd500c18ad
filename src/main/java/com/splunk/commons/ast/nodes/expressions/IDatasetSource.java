/*
 * Node that a FieldNode can be reached through, supplying the navigation path that prefixes the
 * field name.
 */
package com.splunk.commons.ast.nodes.expressions;

import com.splunk.commons.ast.nodes.INode;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface IDatasetSource extends INode {
  @NotNull
  List<String> getPath();
}
