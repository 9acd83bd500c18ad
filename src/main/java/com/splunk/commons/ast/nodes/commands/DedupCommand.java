/*
 * Represents a dedup command node that reads from a source command and keeps rows according to a
 * field list, a limit, several boolean options and an optional sort order. Each instance is
 * immutable. setSource, convertToPreDedup and rewrite build new instances that copy every option,
 * and rewrite returns the same object when nothing changed. The preDedupMode flag picks the
 * command type, streaming when set and stateful otherwise, so convertToPreDedup yields a streaming
 * copy of the same dedup. The field properties built in the constructor feed setRequiredFields.
 */
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.IOrdering;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.TreeRewriter;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@EqualsAndHashCode(callSuper = true)
@ToString
public class DedupCommand extends CommandNode {
    /**
     * This limit is used by the constructor that takes fields but no limit.
     */
    public static final int DEFAULT_LIMIT = 1;

    public static final boolean DEFAULT_STREAMING = false;
    public static final boolean DEFAULT_CONSECUTIVE = false;
    public static final boolean DEFAULT_KEEPEVENTS = false;
    public static final boolean DEFAULT_KEEPEMPTY = false;
    public static final boolean DEFAULT_PREDEDUP_MODE = false;

    @NotNull private final List<FieldNode> fields;
    private final boolean consecutive;
    private final boolean keepevents;
    private final boolean keepempty;
    private final int limit;
    private final boolean preDedupMode;
    @NotNull private final List<IOrdering> sortBy;

    /**
     * The short constructors leave keepevents, keepempty and consecutive false, give no sort order
     * and stay out of pre-dedup mode. A missing field list is stored as an empty list.
     */
    public DedupCommand(CommandNode source, int limit) {
        this(source, limit, null, false, false, false, null, false);
    }

    public DedupCommand(CommandNode source, int limit, List<FieldNode> fields) {
        this(source, limit, fields, false, false, false, null, false);
    }

    public DedupCommand(CommandNode source, List<FieldNode> fields) {
        this(source, DEFAULT_LIMIT, fields, false, false, false, null, false);
    }

    public DedupCommand(CommandNode source, int limit, @Nullable List<FieldNode> fields, boolean keepevents,
                        boolean keepempty, boolean consecutive, @Nullable List<IOrdering> sortBy, boolean preDedupMode) {
        // With preDedupMode true the node is SP_STREAM, otherwise SP_STATEFUL. Field properties
        // come from the field list and the sort order, and either may still be null at this point.
        super(source, "dedup", preDedupMode ? CommandType.SP_STREAM : CommandType.SP_STATEFUL,
              new FieldsAndProperties()
                      .fields(fields, false, true, false, false)
                      .orderby(sortBy)
                      .toList());
        this.limit = limit;
        // Null lists are stored as empty read-only lists, so getFields and getSortBy never return
        // null.
        this.fields = Collections.unmodifiableList(fields != null ? fields : Collections.emptyList());
        this.keepevents = keepevents;
        this.keepempty = keepempty;
        this.consecutive = consecutive;
        this.preDedupMode = preDedupMode;
        this.sortBy = Collections.unmodifiableList(sortBy != null ? sortBy : Collections.emptyList());
    }

    public int getLimit() {
        return limit;
    }

    @NotNull
    public List<FieldNode> getFields() {
        return fields;
    }

    public boolean isKeepEmpty() {
        return keepempty;
    }

    public boolean isKeepEvents() {
        return keepevents;
    }

    public boolean isConsecutive() {
        return consecutive;
    }

    @Deprecated
    @NotNull
    public IOrdering[] getSortByArray() {
        // The sort order is copied into a fresh array, so changes to the array do not reach this
        // node.
        return sortBy.toArray(new IOrdering[0]);
    }

    @NotNull
    public List<IOrdering> getSortBy() {
        return sortBy;
    }

    public boolean isPreDedupMode() {
        return preDedupMode;
    }

    /**
     * The copy keeps the same options and limit on the given source, with preDedupMode forced to
     * true.
     */
    @NotNull
    public CommandNode convertToPreDedup(CommandNode source) {
        return new DedupCommand(source, limit, fields, keepevents, keepempty, consecutive, sortBy, true);
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    @NotNull
    public CommandNode setSource(CommandNode source) {
        // A new node is returned rather than changing this one, and the current preDedupMode is
        // kept.
        return new DedupCommand(source, limit, fields, keepevents, keepempty, consecutive, sortBy, preDedupMode);
    }

    @Override
    public void setRequiredFields(Set<String> requiredFields) {
        // The name of every field property marked as referenced is added, and unreferenced ones
        // are skipped. A name already present stays once, since a Set holds no duplicates.
        for (FieldProperties fp : getFieldProperties()) {
            if (fp.getReferenced()) {
                requiredFields.add(fp.getName());
            }
        }
    }

    @Override
    @NotNull
    public CommandNode rewrite(TreeRewriter treeRewriter) {
        CommandNode newSource = (CommandNode) getSource().accept(treeRewriter);
        List<FieldNode> newFields = treeRewriter.rewriteNodes(fields);
        List<IOrdering> newSortBy = treeRewriter.rewriteExpressions(sortBy);
        // These are reference comparisons. When the rewriter hands back the very same source and
        // lists, this node is reused, so unchanged subtrees keep their identity.
        if (newFields == fields && newSortBy == sortBy && newSource == getSource()) {
            return this;
        }
        return new DedupCommand(newSource, this.limit, newFields, this.keepevents, this.keepempty, this.consecutive,
                                newSortBy, this.preDedupMode);
    }
}
