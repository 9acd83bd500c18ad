/*
 * Single-method contract for objects that can hand back their underlying Node.
 */
package com.splunk.commons.ast.nodes;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface INode {
    @NotNull Node getNode();
}
