/*
 * Represents an internal "jobpartition" command that carries a partition name, optional group-by
 * fields and an internal-job flag, with default fields and properties. Lombok's @Getter exposes
 * all three values. Both shorter constructors set the job as internal. setSource copies every
 * setting onto a new node.
 */
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.search.IGroupBy;
import com.splunk.commons.visitors.NodeVisitor;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@EqualsAndHashCode(callSuper = true)
@ToString
@Getter
public class JobPartitionerCommand extends CommandNode {

    private final String jobPartitionName;
    private final boolean internalJob;
    @NotNull private final List<IGroupBy> byFields;

    public JobPartitionerCommand(CommandNode node, String jobPartitionName) {
        this(node, jobPartitionName, null, true);
    }

    public JobPartitionerCommand(CommandNode node, String jobPartitionName, List<IGroupBy> byFields) {
        this(node, jobPartitionName, byFields, true);
    }

    public JobPartitionerCommand(CommandNode source,
                                 String jobPartitionName,
                                 @Nullable List<IGroupBy> byFields,
                                 boolean internalJob) {
        super(source, "jobpartition", CommandType.INTERNAL, FieldsAndProperties.DEFAULT);
        this.jobPartitionName = jobPartitionName;
        this.internalJob = internalJob;
        // A null list becomes an empty one, so byFields is never null. The wrapper is read-only
        // but is a view of the caller's list, so later changes to that list still show through.
        this.byFields = Collections.unmodifiableList(byFields != null ? byFields : Collections.emptyList());
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public @NotNull CommandNode setSource(CommandNode source) {
        return new JobPartitionerCommand(source, jobPartitionName, byFields, internalJob);
    }

    @Override
    public void setRequiredFields(Set<String> requiredFields) {
        // intentionally ignores the given fields
    }
}
