/*
 * Represents a union command over two or more input commands. Nested unions are flattened into a
 * single source list at construction. Options are kept as given. The deprecated extras string, set
 * through setExtras, drives the boolean flag methods. sort also requires a streaming pipeline, and
 * when it holds, getSortByFields returns a fixed descending _time ordering.
 */
package com.splunk.commons.ast.nodes.commands;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.IOrdering;
import com.splunk.commons.ast.nodes.expressions.SortNode;
import com.splunk.commons.ast.nodes.expressions.SortOrder;
import com.splunk.commons.datasets.TransientDataset;
import com.splunk.commons.visitors.NodeVisitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

@ToString
@EqualsAndHashCode(callSuper = true)
public class UnionCommand extends CommandNode
{
    /**
     * May be null, because the list-only and two-source constructors pass null.
     */
    private final List<Map.Entry<String, String>> options;

    /**
     * Excluded from equals and hashCode, so two unions that differ only in extras compare equal.
     */
    @Deprecated
    @EqualsAndHashCode.Exclude
    private String extras = "";
    @Deprecated
    private final List<IOrdering> sortByFields = ImmutableList.<IOrdering>of(
        new SortNode("_time", SortOrder.DESC));

    public UnionCommand(CommandNode lhs, CommandNode rhs)
    {
        this(Arrays.asList(lhs, rhs));
    }

    public UnionCommand(@NotNull List<CommandNode> sources)
    {
        this(sources, null);
    }

    public UnionCommand(@NotNull List<CommandNode> sources, List<Map.Entry<String, String>> options)
    {
        // The at-least-two check counts the caller's list, not the flattened one. For example,
        // [union(a, b), c] passes the check and yields the sources [a, b, c].
        super(flatten(sources), "union", CommandType.SP_STREAM, FieldsAndProperties.DEFAULT);
        Preconditions.checkArgument(sources.size() >= 2, "Union needs at least 2 sources.");
        this.options = options;
    }

    // Inlines nested unions, also those reached through a shorthand from-command, into one source list.
    private static List<CommandNode> flatten(@NotNull Iterable<CommandNode> commands)
    {
        List<CommandNode> result = new ArrayList<>();
        for (CommandNode command : commands)
        {
            if (command instanceof UnionCommand)
            {
                // A nested union's sources are flattened recursively and deduplicated by the array
                // overload. Duplicates between separate top-level entries are kept.
                result.addAll(Arrays.asList(flatten((UnionCommand) command)));
            }
            else if (command instanceof FromCommand)
            {
                FromCommand fromCommand = (FromCommand) command;
                // A from-command is inlined only when it supports shorthand and its dataset is
                // transient with a union as its source. Any other from-command stays in the list
                // as a single source.
                if (fromCommand.supportsShorthand() &&command.getDataset() instanceof TransientDataset
                    && ((TransientDataset) command.getDataset()).getSource() instanceof UnionCommand)
                {
                    result.addAll(Arrays.asList(flatten((UnionCommand) ((TransientDataset) command.getDataset()).getSource())));
                }
                else
                {
                    result.add(command);
                }
            }
            else
            {
                result.add(command);
            }
        }
        return result;
    }

    private static CommandNode[] flatten(@NotNull UnionCommand command)
    {
        // The LinkedHashSet drops entries that are equal, keeping the first occurrence and its
        // order.
        Set<CommandNode> result = new LinkedHashSet<>(flatten(command.getSources()));
        return result.toArray(new CommandNode[result.size()]);
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor)
    {
        return visitor.visit(this);
    }

    @NotNull
    @Override
    public CommandNode setSources(List<CommandNode> sources)
    {
        // Reflattens the given list and keeps the options. The new node's extras starts empty, so
        // flags set through setExtras are not carried over.
        return new UnionCommand(sources, options);
    }

    public List<Map.Entry<String, String>> getOptions()
    {
        return options;
    }

    private boolean streaming()
    {
        return getPipeline() == CommandType.SP_STREAM;
    }

    @Deprecated
    public void setExtras(String val)
    {
        // A null value is ignored, which keeps extras non-null for the contains checks below.
        if (val == null) return;
        this.extras = val;
    }

    @Deprecated
    public List<IOrdering> getSortByFields()
    {
        // The fixed _time ordering is returned only when sort() holds; otherwise the result is an
        // empty immutable list.
        if (sort())
        {
            return this.sortByFields;
        }
        return ImmutableList.of();
    }

    @Deprecated
    public boolean sort()
    {
        // Each flag checks for a substring anywhere in extras. For example, "sort,coalesce" turns
        // on both sort and coalesce.
        return streaming() && extras.contains("sort");
    }

    @Deprecated
    public boolean coalesce()
    {
        return extras.contains("coalesce");
    }

    @Deprecated
    public boolean custom()
    {
        return extras.contains("custom");
    }

    @Deprecated
    public boolean cursored()
    {
        return extras.contains("cursor");
    }

    @Deprecated
    public boolean repartition()
    {
        return extras.contains("repartition");
    }
}
