/*
 * Abstract base for tree nodes that supplies the defaults. Visitor dispatch goes to
 * visitor.visit(this), rewrite returns the node unchanged, traverse visits nothing, and getNode
 * returns the node itself. Nodes with children override rewrite and traverse, as ExecuteStatement
 * does.
 */
package com.splunk.commons.ast.nodes;

import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.SplV2Formatter;
import com.splunk.commons.visitors.TreeRewriter;
import com.splunk.commons.visitors.TreeTraverser;

import java.io.Serializable;

import lombok.Data;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Data
public abstract class Node implements Serializable, INode {
    protected Node() {

    }

    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    public @Nullable Node rewrite(TreeRewriter treeRewriter) {
        return this;
    }

    public void traverse(TreeTraverser treeTraverser) {

    }

    @Override
    public @NotNull Node getNode() {
        return this;
    }

    public String toMangledName() {
        // Formats the node, removes spaces, then turns every remaining non-alphanumeric character
        // into an underscore; for example, formatted text "a-b c" becomes "a-bc" and then "a_bc".
        return accept(new SplV2Formatter()).replaceAll(" ", "").replaceAll("[^a-zA-Z0-9]", "_");
    }
}
