/*
 * Command node used as a fallback, holding an arbitrary command name and an argument list, with
 * type UNKNOWN and no fields or properties. The public constructor wraps its single source in a
 * one-element list and delegates to the private list-based constructor, which does all validation.
 * setSource, setSources and rewrite each build a new instance carrying over the name and arguments
 * instead of mutating this one.
 */
package com.splunk.commons.ast.nodes.commands;

import com.google.common.base.Preconditions;
import com.splunk.commons.MorePreconditions;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.expressions.TypeNode;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.TreeRewriter;
import com.splunk.commons.visitors.TreeTraverser;

import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Getter
@ToString
@EqualsAndHashCode(callSuper = true)
public class GenericCommand extends CommandNode {
    private final List<TypeNode> arguments;

    /**
     * This is only supposed to be a last resort when we can't parse the other specific command.
     */
    public GenericCommand(CommandNode source, String commandName, List<TypeNode> arguments) {
        this(Collections.singletonList(source), commandName, arguments);
    }

    private GenericCommand(List<CommandNode> sources, String commandName, List<TypeNode> arguments) {
        // Passes an empty list for the fields and properties, so this command reports none.
        super(sources, commandName, CommandType.UNKNOWN, Collections.emptyList());
        // A null source given to the public constructor becomes a list holding null and is
        // rejected here.
        MorePreconditions.checkCollectionItemsNotNull(sources);

        Preconditions.checkNotNull(arguments);
        // This is a read-only view, so later changes to the caller's list would still show
        // through.
        this.arguments = Collections.unmodifiableList(arguments);
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public CommandNode setSource(@NotNull CommandNode source) {
        // Any existing sources are dropped and only the given source is kept.
        return new GenericCommand(source, getCommandName(), arguments);
    }

    @Override
    @NotNull
    public CommandNode setSources(List<CommandNode> sources) {
        return new GenericCommand(sources, getCommandName(), arguments);
    }

    @Override
    @Nullable
    public CommandNode rewrite(TreeRewriter treeRewriter) {
        List<CommandNode> newSources = treeRewriter.rewriteNodes(getSources());
        List<TypeNode> newArguments = treeRewriter.rewriteNodes(arguments);
        // Reference comparison: this instance is reused only when the rewriter returns the very
        // same list objects for both sources and arguments.
        if (newSources == getSources() &&
                newArguments == arguments) {
            return this;
        }

        return new GenericCommand(newSources, getCommandName(), newArguments);
    }

    @Override
    public void traverse(TreeTraverser treeTraverser) {
        super.traverse(treeTraverser);
        // The arguments are visited after the superclass traversal.
        treeTraverser.traverse(arguments);
    }
}
