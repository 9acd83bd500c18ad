/*
 * Represents an eventstats command node that computes aggregates over rows from a source command,
 * optionally grouped by fields, and carries an allnum flag that is copied unchanged. It serves as
 * an IGroupingCommand through its aggregate and group-by getters. setSource and rewrite rebuild
 * the node with every value carried over. rewrite returns this node when the source, aggregates
 * and group-by all come back unchanged. Its traverse visits its own expressions before the
 * inherited data.
 */
package com.splunk.commons.ast.nodes.commands;

import com.google.common.base.Preconditions;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.IGroupingCommand;
import com.splunk.commons.ast.nodes.ISelection;
import com.splunk.commons.ast.nodes.search.IGroupBy;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.TreeRewriter;
import com.splunk.commons.visitors.TreeTraverser;

import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

@EqualsAndHashCode(callSuper = true)
@ToString
public class EventStatsCommand extends CommandNode implements IGroupingCommand {

    /**
     * This is the allnum value used by the three-argument constructor.
     */
    public static final boolean DEFAULT_ALLNUM = false;

    @Getter @NotNull private final List<IGroupBy> byFields;
    @Getter @NotNull private final List<ISelection> aggregates;
    @Getter private final boolean allnum;

    /**
     * The type parameter lets callers pass a list of any IGroupBy subtype. The list is stored as a
     * read-only List of IGroupBy.
     */
    public <T extends IGroupBy> EventStatsCommand(CommandNode source, List<ISelection> aggregates, List<T> byFields) {
        this(source, aggregates, byFields, DEFAULT_ALLNUM);
    }

    public <T extends IGroupBy> EventStatsCommand(CommandNode source, List<ISelection> aggregates, List<T> byFields,
            boolean allnum) {
        super(source, "eventstats", CommandType.SP_EVENTS,
                new FieldsAndProperties()
                        .eventstats(aggregates, byFields)
                        .toList());
        // Both lists must be non-null. Empty lists pass these checks.
        Preconditions.checkNotNull(aggregates);
        Preconditions.checkNotNull(byFields);

        this.aggregates = Collections.unmodifiableList(aggregates);
        this.byFields = Collections.unmodifiableList(byFields);
        this.allnum = allnum;
    }

    @Override
    public List<IGroupBy> getByFields() {
        return this.byFields;
    }

    @Override
    public List<ISelection> getAggregates() {
        return this.aggregates;
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    @NotNull
    public CommandNode setSource(CommandNode source) {
        return new EventStatsCommand(source, this.aggregates, this.byFields, this.allnum);
    }

    @Override
    public void traverse(@NotNull TreeTraverser treeTraverser) {
        // Group-by fields are visited first, then aggregates, and the inherited traversal comes
        // last. This is the reverse of DatamodelCommand and EvalCommand, which call super first.
        treeTraverser.traverseExpressions(this.byFields);
        treeTraverser.traverseExpressions(this.aggregates);
        super.traverse(treeTraverser);
    }

    @Override
    @NotNull
    public CommandNode rewrite(TreeRewriter treeRewriter) {
        CommandNode newSource = (CommandNode) getSource().accept(treeRewriter);
        List<ISelection> newAggregates = treeRewriter.rewriteExpressions(aggregates);
        List<IGroupBy> newGroupBy = treeRewriter.rewriteExpressions(byFields);
        if (getSource() == newSource && aggregates == newAggregates && byFields == newGroupBy) {
            return this;
        }
        // allnum is not touched by the rewriter and is copied as is.
        return new EventStatsCommand(newSource, newAggregates, newGroupBy, allnum);
    }
}
