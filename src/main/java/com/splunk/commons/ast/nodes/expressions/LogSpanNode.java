/*
 * Models a log-scale span written as an optional coefficient, the word log, and an optional base,
 * such as 2log10. The text constructor splits the string around "log" and the other takes numbers
 * directly; both run the same range check. getValue turns the parts back into text.
 */
package com.splunk.commons.ast.nodes.expressions;

import com.splunk.commons.visitors.NodeVisitor;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Data
@EqualsAndHashCode(callSuper = true)
public class LogSpanNode extends SpanNode {
    private final NumberNode coefficient;
    private final NumberNode base;

    public LogSpanNode(@NotNull String logspan) {
        super("logspan");

        // Text before "log" is the coefficient and text after it the base: "2log10" gives i=1 and
        // coefficient 2, then i=4 and base 10; "log" alone leaves both null.
        int i = logspan.indexOf("log");
        if (i < 0) {
            throw new IllegalArgumentException("Invalid logspan node: " + logspan);
        }

        coefficient = i > 0 ? new NumberNode(Double.parseDouble(logspan.substring(0, i))) : null;
        i += 3;

        base =  i < logspan.length() ? new NumberNode(Double.parseDouble(logspan.substring(i))) : null;
        validateArgs(coefficient, base);
    }

    public LogSpanNode(NumberNode coefficient, NumberNode base) {
        super("logspan");

        validateArgs(coefficient, base);

        this.coefficient = coefficient;
        this.base = base;
    }

    private static void validateArgs(@Nullable NumberNode coefficient, @Nullable NumberNode base) {
        // An absent coefficient counts as 1.0 when checking the base. A coefficient below 1.0 is
        // rejected, and the base must exceed both 1.0 and the coefficient, so "3log2" fails.
        double co = 1.0;
        if (coefficient != null) {
            // Values are cast to Double, so a NumberNode holding another number type fails here.
            co = (Double)coefficient.getValue();
            if (co  < 1.0) {
                throw new IllegalArgumentException("Failed to parse log-span option: coefficient must be greater than 1.0. coeeficient=" + co);
            }
        }

        if (base != null) {
            double ba = (Double)base.getValue();
            if (ba <= 1.0 || co >= ba ) {
                throw new IllegalArgumentException("Failed to parse log-span option: base must be greater than 1.0 and coefficient. base=" + ba);
            }
        }
    }

    @Override
    @Nullable
    public String getValue() {
        StringBuilder sb = new StringBuilder();
        if (coefficient  != null) {
            // Doubles print with a decimal point, so "2log10" comes back as "2.0log10.0".
            sb.append(coefficient.getValue());
        }

        sb.append("log");

        if (base != null) {
            sb.append(base.getValue());
        }

        return sb.toString();
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
