/*
 * Models a streamstats command node: aggregates with optional by-fields, reset rules given either
 * as strings or as where-predicates, and current, window, time-window, global and allnum settings.
 * Every constructor funnels into the main constructor. It checks its input with Guava
 * Preconditions, derives field properties from the aggregates and by-fields, and always types the
 * command SP_STATEFUL. The node is immutable: setSource and rewrite return new nodes, so each
 * rebuilt node is validated again. rewrite returns this when no part changed.
 */
package com.splunk.commons.ast.nodes.commands;

import com.google.common.base.Preconditions;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.IGroupingCommand;
import com.splunk.commons.ast.nodes.ISelection;
import com.splunk.commons.ast.nodes.IWherePredicate;
import com.splunk.commons.ast.nodes.expressions.BinNode;
import com.splunk.commons.ast.nodes.expressions.TimeSpanNode;
import com.splunk.commons.ast.nodes.search.IGroupBy;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.TreeRewriter;

import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@ToString
@EqualsAndHashCode(callSuper = true)
public class StreamStatsCommand extends CommandNode implements IGroupingCommand {

    /**
     * These defaults are what the two-argument constructor passes. They satisfy the time-window
     * checks in the main constructor, since no time window is set and current and global are true.
     */
    public static final boolean DEFAULT_RESET_ON_CHANGE = false;
    @Nullable
    public static final IWherePredicate DEFAULT_RESET_BEFORE_EXPRESSION = null;
    @Nullable
    public static final IWherePredicate DEFAULT_RESET_AFTER_EXPRESSION = null;
    public static final boolean DEFAULT_CURRENT = true;
    public static final int DEFAULT_WINDOW = 0;
    @Nullable
    public static final TimeSpanNode DEFAULT_TIME_WINDOW = null;
    public static final boolean DEFAULT_GLOBAL = true;
    public static final boolean DEFAULT_ALLNUM = false;

    @NotNull
    private final List<ISelection> aggregates;
    @NotNull
    private final List<IGroupBy> byFields;
    private final boolean resetOnChange;
    /**
     * Reset rules are held in two forms, strings and predicates. The string and predicate
     * constructors each set the other pair to null.
     */
    private final String resetBefore;
    private final String resetAfter;
    private final IWherePredicate resetBeforeExpression;
    private final IWherePredicate resetAfterExpression;
    private final boolean current;
    private final int window;
    @Nullable
    private final TimeSpanNode timeWindow;
    private final boolean global;
    private final boolean allnum;

    /**
     * Convenient constructor for default values.
     */
    public StreamStatsCommand(@NotNull final CommandNode source,
                              @NotNull final ISelection aggregate) {
        // The single aggregate is wrapped in an immutable one-element list, and by-fields start
        // empty.
        this(source, Collections.singletonList(aggregate), Collections.<IGroupBy>emptyList(), DEFAULT_RESET_ON_CHANGE,
                StreamStatsCommand.DEFAULT_RESET_BEFORE_EXPRESSION, DEFAULT_RESET_AFTER_EXPRESSION, DEFAULT_CURRENT, DEFAULT_WINDOW, DEFAULT_TIME_WINDOW, DEFAULT_GLOBAL, DEFAULT_ALLNUM);
    }

    public StreamStatsCommand(@NotNull final CommandNode source, @NotNull final List<ISelection> aggregates,
                              @NotNull final List<IGroupBy> byFields, final boolean resetOnChange, final String resetBefore,
                              final String resetAfter, final boolean current, final int window, final TimeSpanNode timeWindow,
                              final boolean global, final boolean allnum) {
        // String reset form; both reset expressions are stored as null.
        this(source, aggregates, byFields, resetOnChange, resetBefore, resetAfter, null, null, current,
                window, timeWindow, global, allnum);
    }

    public StreamStatsCommand(@NotNull final CommandNode source, @NotNull final List<ISelection> aggregates,
                              @NotNull final List<IGroupBy> byFields, final boolean resetOnChange, final IWherePredicate resetBeforeExpression,
                              final IWherePredicate resetAfterExpression, final boolean current, final int window,
                              final TimeSpanNode timeWindow, final boolean global, final boolean allnum) {
        // Predicate reset form; both reset strings are stored as null.
        this(source, aggregates, byFields, resetOnChange, null, null, resetBeforeExpression, resetAfterExpression, current,
                window, timeWindow, global, allnum);
    }


    /**
     * Main constructor
     */
    public StreamStatsCommand(@NotNull final CommandNode source, @NotNull final List<ISelection> aggregates,
                              @NotNull final List<IGroupBy> byFields, final boolean resetOnChange, String resetBefore,
                              String resetAfter, IWherePredicate resetBeforeExpression, IWherePredicate resetAfterExpression,
                              final boolean current,
                              final int window, final @Nullable TimeSpanNode timeWindow, final boolean global, final boolean allnum) {
        // The source is null-checked inside the super call, so a null source fails before the base
        // class receives it.
        super(Preconditions.checkNotNull(source), "streamstats", CommandType.SP_STATEFUL,
                new FieldsAndProperties().streamstats(aggregates, byFields).toList());
        Preconditions.checkNotNull(aggregates);
        // An empty aggregate list throws IllegalArgumentException.
        Preconditions.checkArgument(!aggregates.isEmpty());
        // For example, a time window with global false throws IllegalArgumentException with this
        // message. The next check does the same for current false.
        Preconditions.checkArgument(timeWindow == null || global,
                "Error in 'streamstats' command: Cannot set global to false when using a time window");
        Preconditions.checkArgument(timeWindow == null || current,
                "Error in 'streamstats' command: Cannot set current to false when using a time window");
        // The by-fields are checked before being stored as a read-only view.
        validateByFields(byFields);
        this.aggregates = Collections.unmodifiableList(aggregates);
        this.byFields = Collections.unmodifiableList(byFields);
        this.resetOnChange = resetOnChange;
        this.resetBefore = resetBefore;
        this.resetAfter = resetAfter;
        this.resetBeforeExpression = resetBeforeExpression;
        this.resetAfterExpression = resetAfterExpression;
        this.current = current;
        this.window = window;
        this.timeWindow = timeWindow;
        this.global = global;
        this.allnum = allnum;
    }

    /**
     * Throws NullPointerException for a null list and IllegalArgumentException, without a message,
     * for any by-field that is a BinNode.
     */
    private void validateByFields(@NotNull final Iterable<IGroupBy> byFields) {
        Preconditions.checkNotNull(byFields);
        for (final IGroupBy groupBy : byFields) {
            Preconditions.checkArgument(!(groupBy instanceof BinNode));
        }
    }


    @Override
    @NotNull
    public List<ISelection> getAggregates() {
        return this.aggregates;
    }

    @Override
    @NotNull
    public List<IGroupBy> getByFields() {
        return this.byFields;
    }

    public boolean isResetOnChange() {
        return this.resetOnChange;
    }

    public String getResetBefore() {
        return this.resetBefore;
    }

    public String getResetAfter() {
        return resetAfter;
    }

    public IWherePredicate getResetBeforeExpression() {
        return resetBeforeExpression;
    }

    public IWherePredicate getResetAfterExpression() {
        return resetAfterExpression;
    }

    public boolean isCurrent() {
        return this.current;
    }

    public int getWindow() {
        return this.window;
    }

    @Nullable
    public TimeSpanNode getTimeWindow() {
        return this.timeWindow;
    }

    public boolean isGlobal() {
        return this.global;
    }

    public boolean isAllnum() {
        return this.allnum;
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    @NotNull
    public CommandNode setSource(CommandNode source) {
        // Copies every setting, including both reset forms, through the main constructor, so the
        // validations run again.
        return new StreamStatsCommand(source, aggregates, byFields, resetOnChange, resetBefore, resetAfter, resetBeforeExpression,
                resetAfterExpression, current, window, timeWindow, global, allnum);
    }

    @Override
    @NotNull
    public CommandNode rewrite(final TreeRewriter treeRewriter) {
        // The source, aggregates, by-fields, the reset predicates and the time window are each
        // rewritten. Each predicate is rewritten through its getNode() and the result is cast back
        // to IWherePredicate, and a null predicate or time window stays null.
        final CommandNode newSource = (CommandNode) getSource().accept(treeRewriter);
        final List<ISelection> newAggregates = treeRewriter.rewriteExpressions(aggregates);
        final List<IGroupBy> newByFields = treeRewriter.rewriteExpressions(byFields);
        final IWherePredicate newResetBeforeExpression =
                resetBeforeExpression == null ? null : (IWherePredicate) resetBeforeExpression.getNode().accept(treeRewriter);
        final IWherePredicate newResetAfterExpression =
                resetAfterExpression == null ? null : (IWherePredicate) resetAfterExpression.getNode().accept(treeRewriter);
        final TimeSpanNode newTimeWindow = timeWindow == null ? null : (TimeSpanNode) timeWindow.accept(treeRewriter);
        // Identity comparison: if the rewriter returned every part unchanged, the node itself is
        // returned.
        if (newSource == getSource() && newAggregates == aggregates && newByFields == byFields
                && newResetBeforeExpression == resetBeforeExpression && newResetAfterExpression ==
                resetAfterExpression && newTimeWindow == timeWindow) {
            return this;
        } else {
            // When neither rewritten predicate exists, the string constructor is used and
            // resetBefore and resetAfter are kept. When either predicate exists, the predicate
            // constructor is used, which stores null for both reset strings. For example, a node
            // with only a resetAfter predicate is rebuilt with reset strings of null.
            if (newResetAfterExpression == null && newResetBeforeExpression == null) {
                return new StreamStatsCommand(newSource, newAggregates, newByFields, resetOnChange, resetBefore, resetAfter, current,
                        window, newTimeWindow, global, allnum);
            } else {
                return new StreamStatsCommand(newSource, newAggregates, newByFields, resetOnChange, newResetBeforeExpression,
                        newResetAfterExpression, current, window, newTimeWindow, global, allnum);
            }
        }
    }
}
