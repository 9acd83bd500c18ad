/*
 * Abstract base for span argument nodes, whose static factory picks the concrete subclass from the
 * span text.
 */
package com.splunk.commons.ast.nodes.expressions;

import com.splunk.commons.visitors.NodeVisitor;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Data
@EqualsAndHashCode(callSuper = true)
public abstract class SpanNode extends TypeNode {
    protected SpanNode(String type) {
        super(type);
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @NotNull
    public static SpanNode getSpanNode(@NotNull String span) {
        // Any occurrence of "log", matched case-sensitively, selects LogSpanNode, so "log2" does
        // but "LOG" does not. Everything else becomes a TimeSpanNode.
        if (span.contains("log"))
            return new LogSpanNode(span);
        else
            return new TimeSpanNode(span);
    }

    @Nullable public abstract String getValue();
}
