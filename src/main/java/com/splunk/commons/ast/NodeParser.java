/*
 * Base for parsers that turn an input of type T into a Node, or into null.
 */
package com.splunk.commons.ast;

import com.splunk.commons.ast.nodes.Node;

import org.jetbrains.annotations.Nullable;

public abstract class NodeParser<T> {
  @Nullable
  public abstract Node parse(T input);
}
