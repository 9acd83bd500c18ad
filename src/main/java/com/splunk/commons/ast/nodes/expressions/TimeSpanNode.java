/*
 * Parses a span expression into a time span node for the syntax tree. The node keeps either a
 * snap-to-time expression or a span length with its parsed amount, and never both. The constructor
 * decides which form applies and checks the numeric prefix. getValue then returns whichever form
 * was kept, and accept dispatches the node to a visitor.
 */
package com.splunk.commons.ast.nodes.expressions;

import com.splunk.commons.visitors.NodeVisitor;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Getter
@EqualsAndHashCode(callSuper = true)
@ToString
public class TimeSpanNode extends SpanNode {
    /**
     * Holds the whole original expression, such as "5m", when it is not a snap-to-time form; it is
     * null otherwise.
     */
    private final StringNode spanLength;
    private final StringNode snapToTime;
    /**
     * The leading count plus unit parsed from the span length. It is null for snap-to-time
     * expressions and for a bare count with no unit suffix, such as "10".
     */
    private final TimeAmount timeAmount;

    public TimeSpanNode(@NotNull final String spanExpression) {
        super("timespan");
        // Any '@' sends the whole expression down this branch, so "5m@d" is stored as snap-to-time
        // and its length part is never parsed.
        if(spanExpression.contains("@") || spanExpression.equals("auto")) {
            this.snapToTime = new StringNode(spanExpression);
            this.spanLength = null;
            this.timeAmount = null;
        } else {
            int i = 0;
            // Counts the leading digits; for "15s" the loop stops at i = 2.
            while(i < spanExpression.length() && Character.isDigit(spanExpression.charAt(i))) {
                i++;
            }
            try {
                // An expression with no leading digits gives an empty substring, and a count too
                // large for int also fails to parse. Both end in the catch below as an
                // IllegalArgumentException.
                int n = Integer.parseInt(spanExpression.substring(0, i));
                // A zero count such as "0s" parses but is rejected here. This exception is not a
                // NumberFormatException, so it passes the catch unchanged.
                if (n <= 0) {
                    throw new IllegalArgumentException("Invalid spanLength: must be a positive integer with optional timescale.");
                }
                // Only the text after the digits goes to SplTimeUnit.parse, so "15s" becomes
                // TimeAmount(15, parse("s")) and "10" leaves timeAmount null.
                this.timeAmount = i < spanExpression.length() ?
                        new TimeAmount(n, SplTimeUnit.parse(spanExpression.substring(i))) : null;
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Invalid spanLength. correct syntax: <int>[<timescale>]", e);
            }
            this.spanLength = new StringNode(spanExpression);
            this.snapToTime = null;
        }
    }

    /**
     * The snap-to-time expression; set when the span expression contains '@' or is "auto".
     */
    @Nullable
    public StringNode getSnapToTime() {
        return snapToTime;
    }

    /**
     * The span length expression of the form &lt;int&gt;[&lt;timescale&gt;]; set when no snap-to-time is given.
     */
    @Nullable
    public StringNode getSpanLength() {
        return spanLength;
    }

    /**
     * @return the span length, or the snap-to-time when no span length is set.
     */
    @Override
    @Nullable
    public String getValue() {
        final StringBuilder sb = new StringBuilder();
        // Prefers the span length; the constructor sets exactly one of the two fields.
        if(spanLength != null) {
            sb.append(spanLength);
        } else if(snapToTime != null) {
            sb.append(snapToTime);
        } else {
            throw new IllegalStateException("Invalid TimeSpanNode: either spanLength or snapToTime needs to be set.");
        }
        return sb.toString();
    }

    @Override
    public <T> T accept(@NotNull final NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
