/*
 * A SpanNode for span=auto: its kind is "autospan", getValue always returns "auto", and accept
 * routes visitors to their AutoSpanNode overload.
 */
package com.splunk.commons.ast.nodes.expressions;

import com.splunk.commons.visitors.NodeVisitor;

import lombok.EqualsAndHashCode;

import org.jetbrains.annotations.NotNull;

/**
 * The automatic bin span, span=auto.
 */
@EqualsAndHashCode(callSuper = true)
public class AutoSpanNode extends SpanNode {
    public AutoSpanNode() {
        super("autospan");
    }

    @Override
    @NotNull
    public String getValue() {
        return "auto";
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
