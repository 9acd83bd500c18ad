/*
 * Represents an outputlookup step in a command tree as an immutable node that holds the lookup
 * name and its write options on top of a source command. The long constructor checks the name and
 * stores every option. The short constructor fills the remaining options from the DEFAULT_
 * constants. setSource copies all options onto a new node instead of changing this one, and
 * visitors reach the node through accept.
 */
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.MorePreconditions;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.visitors.NodeVisitor;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

@ToString
@EqualsAndHashCode(callSuper=true)
public class OutputlookupCommand extends CommandNode {
    public static final boolean DEFAULT_APPEND = true;
    public static final boolean DEFAULT_CREATE_EMPTY = false;
    public static final boolean DEFAULT_CREATE_IN_APP = true;
    /**
     * Default max is -1; the constructor stores max exactly as given with no range check, so any
     * int, negatives included, is accepted.
     */
    public static final int DEFAULT_MAX = -1;
    public static final boolean DEFAULT_OVERRIDE_IF_EMPTY = true;

    @Getter
    private final String lookupName;

    @Getter
    private final boolean append;

    @Getter
    private final boolean createEmpty;

    @Getter
    private final boolean createInApp;

    @Getter
    private final FieldNode keyField;

    @Getter
    private final int max;

    @Getter
    private final boolean overrideIfEmpty;

    public OutputlookupCommand(final CommandNode source,
                               final String lookupName,
                               final boolean append,
                               final boolean createEmpty,
                               final boolean createInApp,
                               final FieldNode keyField,
                               final int max,
                               final boolean overrideIfEmpty) {
        // Registered under the name outputlookup as an SP_REPORT command, using
        // FieldsAndProperties.DEFAULT instead of a field list built from the options.
        super(source, "outputlookup", CommandType.SP_REPORT, FieldsAndProperties.DEFAULT);
        // Only lookupName goes through checkNotEmpty before any field is assigned. keyField gets
        // no check, and the shortcut constructor passes null for it.
        MorePreconditions.checkNotEmpty(lookupName);
        this.lookupName = lookupName;
        this.append = append;
        this.createEmpty = createEmpty;
        this.createInApp = createInApp;
        this.keyField = keyField;
        this.max = max;
        this.overrideIfEmpty = overrideIfEmpty;
    }

    // Shortcut that uses the default values for the remaining options.
    public OutputlookupCommand(final CommandNode source, final String lookupName, final boolean append) {
        // keyField is null on this path, so readers of getKeyField must allow for null.
        this(source, lookupName, append, DEFAULT_CREATE_EMPTY, DEFAULT_CREATE_IN_APP, null, DEFAULT_MAX, DEFAULT_OVERRIDE_IF_EMPTY);
    }

    @NotNull
    @Override
    public CommandNode setSource(final CommandNode commandNode) {
        // Builds a new node with all seven options carried over, so the old node and any tree that
        // still refers to it keep their original source.
        return new OutputlookupCommand(commandNode, lookupName, append, createEmpty, createInApp, keyField, max, overrideIfEmpty);
    }

    @Override
    public <T> T accept(@NotNull final NodeVisitor<T> nodeVisitor) {
        return nodeVisitor.visit(this);
    }

}
