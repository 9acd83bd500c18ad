/*
 * Represents the selfjoin step, which joins the rows from a source command with themselves. The
 * join is governed by a collection of join conditions plus the keepsingle, max and overwrite
 * settings. The short constructor turns plain field names into same-field conditions and applies
 * the DEFAULT_ constants. The long constructor stores its arguments as given. setSource and
 * rewrite both build a fresh node that carries the same conditions and settings.
 */
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.TreeRewriter;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

/**
 * {@link com.splunk.commons.ast.nodes.commands.SelfJoinCommand} is a command that joins results
 * with itself on the given conditions.
 */
@Getter
@EqualsAndHashCode(callSuper = true)
@ToString
public class SelfJoinCommand extends CommandNode {
    public static final String COMMAND_NAME = "selfjoin";
    public static final boolean DEFAULT_KEEPSINGLE = false;
    /**
     * These defaults are used by the name-only constructor: keepsingle false, max 1 and overwrite
     * true.
     */
    public static final int DEFAULT_MAX = 1;
    public static final boolean DEFAULT_OVERWRITE = true;

    private final Collection<JoinCondition> conditions;
    private final boolean keepsingle;
    private final int max;
    private final boolean overwrite;


    public SelfJoinCommand(@NotNull CommandNode source,
                           @NotNull Collection<String> joinFields) {
        this(source, convertToJoinCondition(joinFields), DEFAULT_KEEPSINGLE, DEFAULT_MAX, DEFAULT_OVERWRITE);
    }

    public SelfJoinCommand(@NotNull CommandNode source,
                           @NotNull Collection<JoinCondition> conditions,
                           boolean keepsingle,
                           int max,
                           boolean overwrite) {
        // No field properties are declared for this command.
        super(source,
                COMMAND_NAME,
                CommandType.SP_EVENTS,
                new FieldsAndProperties()
                        .toList());
        // Conditions are kept without copying and without null checks.
        this.conditions = conditions;
        this.keepsingle = keepsingle;
        this.max = max;
        this.overwrite = overwrite;
    }

    /**
     * Each field name yields a condition whose left and right sides are the same FieldNode
     * instance. For example, ["host", "ip"] gives two conditions in input order: host with host,
     * and ip with ip.
     */
    public static List<JoinCondition> convertToJoinCondition(Collection<String> fields) {
        return fields
                .stream()
                .map(f -> {
                    FieldNode fieldNode = new FieldNode(f);
                    return new JoinCondition(fieldNode, fieldNode);
                })
                .collect(Collectors.toList());
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @NotNull
    @Override
    public CommandNode setSource(@NotNull CommandNode source) {
        return new SelfJoinCommand(source, conditions, keepsingle, max, overwrite);
    }

    @NotNull
    @Override
    public CommandNode rewrite(TreeRewriter treeRewriter) {
        // Only the source is rewritten.
        CommandNode newSource = (CommandNode) getSource().accept(treeRewriter);
        // setSource returns a new node even when the rewritten source is the same instance, so
        // rewrite never hands back this.
        return setSource(newSource);
    }
}
