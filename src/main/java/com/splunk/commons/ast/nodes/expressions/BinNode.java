/*
 * Bins a field, by default the time field, using optional bin options. It is also used as a
 * group-by key. Its by-name and toString are the node formatted as SPL text by SplV1Formatter. The
 * field is required, the options may be null, and rewrite keeps the resolved function info.
 */
package com.splunk.commons.ast.nodes.expressions;

import com.splunk.commons.ast.ASTConstants;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.search.IGroupBy;
import com.splunk.commons.functions.FunctionInfo;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.SplV1Formatter;
import com.splunk.commons.visitors.TreeRewriter;

import java.util.Arrays;
import java.util.Objects;

import lombok.EqualsAndHashCode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@EqualsAndHashCode(callSuper = true)
public class BinNode extends FunctionNode implements IGroupBy {

    private final FieldNode field;
    private final BinOptionsNode binOptions;

    @NotNull
    public static BinNode getDefaultTimeBin(final BinOptionsNode binOptions) {
        // This uses the default time field from ASTConstants as the binned field.
        return new BinNode(ASTConstants.DEFAULT_TIME_FIELD, binOptions);
    }

    public BinNode(final FieldNode field,
                   final BinOptionsNode binOptions) {
        this(field, binOptions, null);
    }

    public BinNode(final FieldNode field,
                   final BinOptionsNode binOptions,
                   final FunctionInfo functionInfo) {
        // A null field throws NullPointerException here. Null options are still stored as the
        // second argument.
        super("bin", Arrays.asList(new TypeNode[] {Objects.requireNonNull(field), binOptions}), functionInfo);
        this.field = field;
        this.binOptions = binOptions;
    }

    public BinNode(final FieldNode field) {
        this(field, null);
    }


    @Override
    public @NotNull String getByName() {
        // A new formatter is created on each call, so the name always reflects the node's current
        // subtree.
        return this.accept(new SplV1Formatter());
    }

    public @Nullable SpanNode getSpan() {
        // With no options there is no span, so this returns null.
        return binOptions == null ? null : binOptions.getSpan();
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    public FieldNode getField() {
        return field;
    }

    public BinOptionsNode getBinOptions() {
        return binOptions;
    }

    @Override
    public @Nullable String toString() {
        return getByName();
    }

    @Override
    public @NotNull Node rewrite(@NotNull TreeRewriter treeRewriter) {
        FieldNode newField = (FieldNode) field.accept(treeRewriter);
        // Null options are not passed to the rewriter, so they stay null.
        BinOptionsNode newBinOptions = binOptions == null ? null :  (BinOptionsNode) binOptions.accept(treeRewriter);
        if (newField == field && newBinOptions == binOptions) {
            return this;
        }
        // The resolved function info is carried over to the rebuilt node.
        return new BinNode(newField, newBinOptions, getFunctionInfo());
    }
}
