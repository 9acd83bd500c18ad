/*
 * Models a regex stream command that tests one field against a regular expression, kept as a
 * string, with an operator limited to EQUAL or NOT_EQUAL. The constructor checks the source and
 * the operator. setSource builds a copy of the node on a new source.
 */
package com.splunk.commons.ast.nodes.commands;

import com.google.common.base.Preconditions;
import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.ast.nodes.expressions.Operator;
import com.splunk.commons.visitors.NodeVisitor;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;

@ToString
@EqualsAndHashCode(callSuper = true)
public class RegexCommand extends CommandNode {

    @Getter
    private final String fieldName;
    @Getter
    private final Operator operator;

    @Getter
    private final String regex;

    public RegexCommand(final CommandNode source, final String fieldName, final Operator operator, final String regex) {
        // The source is null-checked before the super call. The field is declared as referenced so
        // that field tracking sees this command reading it.
        super(Preconditions.checkNotNull(source), "regex", CommandType.SP_STREAM, new FieldsAndProperties().referenced(fieldName).toList());
        // Any other operator, including null, throws IllegalArgumentException. fieldName and regex
        // are not checked.
        Preconditions.checkArgument(operator == Operator.EQUAL || operator == Operator.NOT_EQUAL);
        this.fieldName = fieldName;
        this.operator = operator;
        this.regex = regex;
    }


    @Override
    public <T> T accept(@NotNull final NodeVisitor<T> nodeVisitor) {
        return nodeVisitor.visit(this);
    }

    @NotNull
    @Override
    public CommandNode setSource(final CommandNode commandNode) {
        return new RegexCommand(commandNode, fieldName, operator, regex);
    }

}
