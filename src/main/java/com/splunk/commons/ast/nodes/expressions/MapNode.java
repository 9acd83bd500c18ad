/*
 * Represents a map literal as an ordered, read-only list of key/value pairs, each pair itself a
 * node holding two expressions. Rewriting and traversal pass through to each pair, and a pair
 * rewrites its key then its value. Both levels return the same instance when nothing changed, so
 * an untouched map stays shared.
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

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.jetbrains.annotations.NotNull;

@Data
@EqualsAndHashCode(callSuper = true)
public class MapNode extends TypeNode implements ISelection {
    @NotNull
    private final List<KeyValuePair> keyValuePairs;

    public MapNode(@NotNull List<KeyValuePair> keyValuePairs) {
        super("map");
        // A null list or any null pair is rejected with Guava's exceptions before anything is
        // stored.
        Preconditions.checkNotNull(keyValuePairs);
        Preconditions.checkArgument(keyValuePairs.stream().allMatch(Objects::nonNull));
        // The unmodifiable wrapper is a view, so later changes the caller makes to the passed list
        // still show through; it only blocks modification through this node.
        this.keyValuePairs = keyValuePairs.isEmpty() ? Collections.emptyList() :
                Collections.unmodifiableList(keyValuePairs);
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    @NotNull
    public Node rewrite(TreeRewriter treeRewriter) {
        List<KeyValuePair> newElements = treeRewriter.rewriteNodes(keyValuePairs);
        // rewriteNodes handing back the same list instance marks the map as unchanged.
        return keyValuePairs == newElements ? this : new MapNode(newElements);
    }

    @Override
    public void traverse(TreeTraverser treeTraverser) {
        // Node-level traversal runs before the pairs are visited.
        super.traverse(treeTraverser);
        treeTraverser.traverse(keyValuePairs);
    }

    @Data
    @EqualsAndHashCode(callSuper = true)
    public static final class KeyValuePair extends Node {
        private final TypeNode key;
        private final TypeNode value;

        public KeyValuePair(TypeNode key, TypeNode value) {
            this.key = key;
            this.value = value;
        }

        @NotNull
        public TypeNode getKey() {
            return key;
        }

        @NotNull
        public TypeNode getValue() {
            return value;
        }

        @Override
        public <T> T accept(NodeVisitor<T> visitor) {
            return visitor.visit(this);
        }

        @Override
        @NotNull
        public Node rewrite(TreeRewriter treeRewriter) {
            TypeNode newKey = (TypeNode)key.accept(treeRewriter);
            TypeNode newValue = (TypeNode)value.accept(treeRewriter);

            // Reference checks: any rewritten key or value yields a new pair, leaving this one
            // untouched.
            if (newKey == key && newValue == value) {
                return this;
            }

            return new KeyValuePair(newKey, newValue);
        }
    }
}
