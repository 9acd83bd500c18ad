/*
 * Represents mvexpand on one field with a limit node, and also records the field name in the field
 * properties. Constructors without a source get a fresh SearchCommand as source, and a missing
 * limit becomes a NumberNode of DEFAULT_LIMIT. setSource and rewrite build new nodes that keep the
 * field and limit unless the rewriter changes them.
 */
package com.splunk.commons.ast.nodes.commands;

import com.google.common.base.Preconditions;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.ast.nodes.expressions.NumberNode;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.TreeRewriter;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Getter
@EqualsAndHashCode(callSuper = true)
@ToString
public class MvexpandCommand extends CommandNode {

    /**
     * Value 0, applied when no limit is given.
     */
    public static final int DEFAULT_LIMIT = 0;

    @NotNull
    private final NumberNode limit;

    @NotNull
    private final FieldNode fieldNode;

    public MvexpandCommand(@NotNull CommandNode source, @NotNull FieldNode fieldNode, @Nullable NumberNode limit) {
        super(
                source,
                "mvexpand",
                CommandType.SP_STREAM,
                new FieldsAndProperties().field(fieldNode.getFieldName()).toList());
        Preconditions.checkNotNull(source);
        Preconditions.checkNotNull(fieldNode);
        this.fieldNode = fieldNode;
        // So limit is never null; for example, MvexpandCommand("x") ends here with null and stores
        // NumberNode(0).
        this.limit = limit == null ? new NumberNode(DEFAULT_LIMIT) : limit;
    }

    public MvexpandCommand(@NotNull CommandNode source, @NotNull FieldNode fieldNode, int limit) {
        this(source, fieldNode, new NumberNode(limit));
    }

    public MvexpandCommand(@NotNull CommandNode source, @NotNull FieldNode fieldNode) {
        this(source, fieldNode, DEFAULT_LIMIT);
    }

    private MvexpandCommand(@NotNull FieldNode fieldNode) {
        this(new SearchCommand(), fieldNode, null);
    }

    public MvexpandCommand(@NotNull String fieldName, int limit) {
        this(new SearchCommand(), new FieldNode(fieldName), limit);
    }

    public MvexpandCommand(@NotNull String fieldName) {
        this(new FieldNode(fieldName));
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    @NotNull
    public CommandNode setSource(CommandNode source) {
        return new MvexpandCommand(source, fieldNode, limit);
    }

    @Override
    @NotNull
    public CommandNode rewrite(TreeRewriter treeRewriter) {
        CommandNode newSource = (CommandNode)getSource().accept(treeRewriter);
        FieldNode newFieldNode = (FieldNode)fieldNode.accept(treeRewriter);
        // Each of the three parts is rewritten and cast back; a rewriter returning another node
        // type throws ClassCastException. Any changed reference produces a new node.
        NumberNode newLimit = (NumberNode)limit.accept(treeRewriter);
        if(newSource == getSource() && newFieldNode == fieldNode && newLimit == limit) {
            return this;
        }
        return new MvexpandCommand(newSource, newFieldNode, newLimit);
    }

}
