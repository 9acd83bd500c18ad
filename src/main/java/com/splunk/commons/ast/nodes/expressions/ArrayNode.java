/*
 * Holds an ordered, read-only list of element expressions. The list and every element must be
 * non-null. Rewriting goes through the rewriter's list helper and keeps this node when that helper
 * returns the same list.
 */
package com.splunk.commons.ast.nodes.expressions;

import com.google.common.base.Preconditions;
import com.splunk.commons.ast.nodes.ISelection;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.TreeRewriter;
import com.splunk.commons.visitors.TreeTraverser;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

@EqualsAndHashCode(callSuper = true)
@ToString
public class ArrayNode extends TypeNode implements ISelection {
    @NotNull
    private final List<TypeNode> elements;

    public ArrayNode(@NotNull List<TypeNode> elements) {
        super("array");
        Preconditions.checkNotNull(elements);
        // A null list throws NullPointerException, and a null element throws
        // IllegalArgumentException.
        Preconditions.checkArgument(elements.stream().allMatch(Objects::nonNull));

        // An empty input is replaced by the shared empty list. Otherwise the list is wrapped, not
        // copied, so later changes the caller makes to it would show through.
        this.elements = elements.isEmpty() ? Collections.<TypeNode>emptyList() : Collections.unmodifiableList(elements);
    }

    public @NotNull List<TypeNode> getElements() {
        return elements;
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public @NotNull Node rewrite(TreeRewriter treeRewriter) {
        List<TypeNode> newElements = treeRewriter.rewriteNodes(elements);
        // The reference check keeps this node when no element was rewritten.
        return elements == newElements ? this : new ArrayNode(newElements);
    }

    @Override
    public void traverse(TreeTraverser treeTraverser) {
        super.traverse(treeTraverser);
        treeTraverser.traverse(elements);
    }
}
