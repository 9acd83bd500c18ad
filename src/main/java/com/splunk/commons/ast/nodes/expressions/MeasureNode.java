/*
 * Represents a measure reference of the form metric:measure, held as a MeasureReference with
 * separate metric and measure names. A bare name means any metric, written *, and an empty measure
 * means _value; the no-argument forms use both defaults. Parsing splits on the colon, and toString
 * writes the shortest form that parses back to the same pair.
 */
package com.splunk.commons.ast.nodes.expressions;

import com.splunk.commons.MorePreconditions;
import com.splunk.commons.visitors.NodeVisitor;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.jetbrains.annotations.NotNull;

@EqualsAndHashCode(callSuper = true)
@Data
public class MeasureNode extends TypeNode {
    @NotNull
    private final MeasureReference reference;

    public MeasureNode() {
        // Resolves to "*" and "_value", which prints as "_value".
        this("*", "_value");
    }

    public MeasureNode(@NotNull String reference) {
        super("measure");
        this.reference = new MeasureReference(reference);
    }

    private MeasureNode(String metricName, String measureName) {
        super("measure");
        reference = new MeasureReference(metricName, measureName);
    }

    private static String createReference(@NotNull String metricName, @NotNull String measureName) {
        MorePreconditions.checkNotEmpty(metricName);
        MorePreconditions.checkNotEmpty(measureName);
        // A wildcard metric is written as just the measure, so ("*","max") gives "max", and
        // ("*","_value") gives "_value" because this check comes first.
        if (metricName.equals("*")) {
            return measureName;
        }
        // ("cpu","_value") gives "cpu:", which parses back to the same pair.
        if (measureName.equals("_value")) {
            return metricName + ':';
        }

        return String.format("%1$s:%2$s", metricName, measureName);
    }

    @Override
    public <T> T accept(@NotNull NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @NotNull
    public MeasureReference getReference() {
        return reference;
    }

    @Getter
    @EqualsAndHashCode
    public static class MeasureReference {
        private final String metricName;
        private final String measureName;

        public MeasureReference() {
            this("*", "_value");
        }

        private MeasureReference(String metricName, String measureName) {
            MorePreconditions.checkNotEmpty(metricName);
            MorePreconditions.checkNotEmpty(metricName);
            this.metricName = metricName;
            this.measureName = measureName;
        }

        private MeasureReference(@NotNull String reference) {
            MorePreconditions.checkNotEmpty(reference);
            // The -1 limit keeps a trailing empty part, so "cpu:" splits into ["cpu", ""] and
            // means metric cpu with measure _value rather than a measure named cpu; "a:b:c" has
            // three parts and is rejected.
            String[] parts = reference.split(":", -1);
            if (parts.length > 2) {
                throw new IllegalArgumentException("Malformed measure reference.");
            }

            if (parts.length == 1) {
                metricName = "*";
                measureName = parts[0].isEmpty() ? "_value" : parts[0];
            } else {
                metricName = parts[0];
                measureName = parts[1].isEmpty() ? "_value" : parts[1];
            }
        }


        @Override
        public String toString() {
            return createReference(metricName, measureName);
        }
    }
}
