/*
 * Models a named option of a search command whose value is a type node. The constructor checks the
 * name with MorePreconditions.checkNotEmpty and the value with Preconditions.checkNotNull before
 * storing them. Rewriting builds a new option only when the rewriter returns a different value
 * object. Traversal visits the value before the base Node traversal.
 */
package com.splunk.commons.ast.nodes;

import com.google.common.base.Preconditions;
import com.splunk.commons.MorePreconditions;
import com.splunk.commons.ast.nodes.expressions.TypeNode;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.TreeRewriter;
import com.splunk.commons.visitors.TreeTraverser;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.jetbrains.annotations.NotNull;

/**
 * CommandOptions are key value pairs used to describe arguments
 * to search commands.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class CommandOption extends Node
{
    @NotNull
    private final String name;
    @NotNull
    private final TypeNode value;

    public CommandOption(@NotNull String name, @NotNull TypeNode value)
    {
        MorePreconditions.checkNotEmpty(name);
        Preconditions.checkNotNull(value);

        this.name = name;
        this.value = value;
    }

    @NotNull
    public String getName()
    {
        return name;
    }

    @NotNull
    public TypeNode getValue()
    {
        return value;
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor)
    {
        return visitor.visit(this);
    }

    @NotNull
    @Override
    public Node rewrite(TreeRewriter treeRewriter)
    {
        // The cast requires the rewriter to yield a TypeNode; the name is never rewritten, only
        // copied into the new option.
        final TypeNode newValue = (TypeNode) value.accept(treeRewriter);
        if (value != newValue) {
            return new CommandOption(name, newValue);
        }
        else {
            return this;
        }
    }

    @Override
    public void traverse(TreeTraverser treeTraverser)
    {
        // Unlike AssignmentStatement, the child is visited before super.traverse.
        value.accept(treeTraverser);
        super.traverse(treeTraverser);
    }
}
