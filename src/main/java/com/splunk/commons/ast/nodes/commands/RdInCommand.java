/*
 * Models an rdin stream command that has no source: it holds a remote search id and a push-mode
 * flag, and setSource always throws. Lombok @Data and the explicit getters expose both fields.
 * setRequiredFields ignores its argument.
 */
package com.splunk.commons.ast.nodes.commands;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.CommandType;
import com.splunk.commons.visitors.NodeVisitor;

import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.jetbrains.annotations.NotNull;

@Data
@EqualsAndHashCode(callSuper = true)
public class RdInCommand extends CommandNode {

    private final boolean isPushMode;
    private final String remoteSid;

    public RdInCommand(String remoteSid, boolean isPushMode) {
        // Uses the constructor form without a source and with an empty FieldsAndProperties list,
        // so the node declares no field usage.
        super("rdin", CommandType.SP_STREAM, new FieldsAndProperties().toList());
        this.remoteSid = remoteSid;
        this.isPushMode = isPushMode;
    }

    public String getRemoteSid() {
        return remoteSid;
    }

    public boolean isPushMode() {
        return isPushMode;
    }

    @Override
    public <T> T accept(@NotNull final NodeVisitor<T> nodeVisitor) {
        return nodeVisitor.visit(this);
    }

    @NotNull
    @Override
    public CommandNode setSource(final CommandNode commandNode) {
        // Any rewrite that tries to attach a source to this node fails here, so tree changes must
        // keep rdin where the message says.
        throw new UnsupportedOperationException("Rdin needs to be the last command in the AST.");
    }

    @Override
    public void setRequiredFields(Set<String> requiredFields) {

    }
}
