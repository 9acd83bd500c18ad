/*
 * Models an "iplocation" stream command over one IP field, with a prefix, a language and an
 * all-fields flag. The constructor derives the command's fields and properties from the field
 * name, prefix and flag. It then validates the arguments and wraps the field name in a FieldNode.
 * Instances are immutable: setSource and rewrite build new nodes that copy the prefix, language
 * and flag.
 */
package com.splunk.commons.ast.nodes.commands;

import com.google.common.base.Preconditions;
import com.splunk.commons.MorePreconditions;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.Expression;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.commons.visitors.NodeVisitor;
import com.splunk.commons.visitors.TreeRewriter;

import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@EqualsAndHashCode(callSuper = true)
@ToString
public class IplocationCommand extends CommandNode {
    public static final String DEFAULT_PREFIX = "";
    public static final String DEFAULT_LANG = "en-US";
    public static final boolean DEFAULT_ALL_FIELDS = false;

    @NotNull
    private final FieldNode ipField;

    private final String prefix;
    private final boolean allFields;
    private final String lang;

    public IplocationCommand(CommandNode source, String ipField) {
        this(source, ipField, DEFAULT_PREFIX, DEFAULT_LANG, DEFAULT_ALL_FIELDS);
    }

    public IplocationCommand(CommandNode source, String ipField, String prefix, String lang, boolean allFields) {
        // The superclass call runs before the checks below, so FieldsAndProperties.iplocation
        // receives ipField and prefix unvalidated. lang plays no part in that field list.
        super(source, "iplocation", CommandType.SP_STREAM,
                new FieldsAndProperties().iplocation(ipField, prefix, allFields).toList());

        // ipField and lang must be non-empty. prefix may be empty, which is its default, but not
        // null.
        MorePreconditions.checkNotEmpty(ipField);
        Preconditions.checkNotNull(prefix);
        MorePreconditions.checkNotEmpty(lang);

        this.ipField = Expression.field(ipField);
        this.prefix = prefix;
        this.lang = lang;
        this.allFields = allFields;
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    public @Nullable String getIpField() {
        return ipField.getFieldName();
    }

    public String getPrefix() {
        return prefix;
    }

    public boolean isAllFields() {
        return allFields;
    }

    public String getLang() {
        return lang;
    }

    @Override
    public @NotNull CommandNode setSource(CommandNode source) {
        return new IplocationCommand(source, ipField.getFieldName(), prefix, lang, allFields);
    }

    @Override
    public @NotNull CommandNode rewrite(TreeRewriter treeRewriter) {
        // The source and the IP field are rewritten separately. If both come back as the same
        // references, this node itself is returned.
        CommandNode newSource = (CommandNode)this.getSource().accept(treeRewriter);
        FieldNode newIpField = (FieldNode)this.ipField.accept(treeRewriter);
        if (newSource == this.getSource() && newIpField == this.ipField) {
            return this;
        } else {
            // Only the rewritten field's name is passed on, so the constructor wraps it again and
            // recomputes the fields and properties.
            return new IplocationCommand(newSource, newIpField.getFieldName(), prefix, lang, allFields);
        }
    }
}
