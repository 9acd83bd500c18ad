/*
 * AST node for the fields command, holding a list of field nodes and a flag that says whether they
 * are removed or kept. Its field properties are computed once in the constructor through
 * FieldsAndProperties.fields and passed to CommandNode. Instances are not changed after
 * construction; setSource and rewrite build new commands from the same list and flags.
 */
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.TreeRewriter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

@ToString
@EqualsAndHashCode(callSuper = true)
public class FieldsCommand extends CommandNode {

    /**
     * Defaults used by the shorter constructors: keep the listed fields, and do not keep column
     * order.
     */
    public static final boolean DEFAULT_REMOVED_FIELDS = false;
    public static final boolean DEFAULT_KEEP_COLUMN_ORDER = false;
    @NotNull private final List<FieldNode> fields;
    private final boolean removeFields;
    private final boolean keepColumnOrder;

    public FieldsCommand(CommandNode source, Collection<FieldNode> fields) {
        this(source, fields, DEFAULT_REMOVED_FIELDS, DEFAULT_KEEP_COLUMN_ORDER);
    }

    public FieldsCommand(CommandNode source, Collection<FieldNode> fields, boolean removeFields) {
        this(source, fields, removeFields, DEFAULT_KEEP_COLUMN_ORDER);
    }

    public FieldsCommand(@NotNull CommandNode source, @NotNull Collection<FieldNode> fields, boolean removeFields,
            boolean keepColumnOrder) {
        // Properties come from the argument collection, because the superclass call must come
        // before the copy below. In keep mode they mark "*" removed and the listed names
        // referenced and filterable.
        super(source, "fields", CommandType.SP_STREAM, new FieldsAndProperties().fields(fields, removeFields).toList());
        // Copies the argument into an unmodifiable list, so later changes to the caller's
        // collection do not affect getFields, setSource or rewrite.
        this.fields = Collections.unmodifiableList(new ArrayList<>(fields));
        this.removeFields = removeFields;
        this.keepColumnOrder = keepColumnOrder;
    }

    public boolean isRemoveFields() {
        return removeFields;
    }

    /**
     * True exactly when the listed fields are kept rather than removed.
     */
    public boolean isInKeepMentionedFieldsMode() {
        return !removeFields;
    }

    public boolean isKeepColumnOrder() {
        return keepColumnOrder;
    }

    @NotNull
    public List<FieldNode> getFields() {
        return fields;
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    @NotNull
    public CommandNode setSource(CommandNode source) {
        return new FieldsCommand(source, fields, removeFields, keepColumnOrder);
    }

    @Override
    @NotNull
    public CommandNode rewrite(TreeRewriter treeRewriter) {
        final CommandNode newSource = (CommandNode) getSource().accept(treeRewriter);
        final List<FieldNode> newFields = treeRewriter.rewriteNodes(fields);

        // Compares by reference: when the rewriter hands back the same source and the same list
        // object, this node is reused. Otherwise a new command is built, which recomputes its
        // field properties.
        if (newSource == getSource() && newFields == fields) {
            return this;
        } else {
            return new FieldsCommand(newSource, newFields, removeFields, keepColumnOrder);
        }
    }

}
