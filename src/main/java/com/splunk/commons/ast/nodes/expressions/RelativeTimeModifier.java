/*
 * Value holding one step of a relative time modifier, made of an optional time amount and an
 * optional snap, at least one of which must be present. Lombok generates equality over both
 * fields.
 */
package com.splunk.commons.ast.nodes.expressions;

import com.google.common.base.Preconditions;

import lombok.EqualsAndHashCode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@EqualsAndHashCode
public class RelativeTimeModifier {
    @Nullable
    private final TimeAmount timeAmount;
    @Nullable
    private final TimeSnap timeSnap;

    public RelativeTimeModifier(@Nullable final TimeAmount timeAmount, @Nullable final TimeSnap timeSnap) {
        // Guava throws IllegalArgumentException when both parts are null. Either part alone is
        // accepted, so each getter may return null.
        Preconditions.checkArgument(timeAmount != null || timeSnap != null);

        this.timeAmount = timeAmount;
        this.timeSnap = timeSnap;
    }

    @Nullable
    public TimeAmount getTimeAmount() {
        return timeAmount;
    }

    @Nullable
    public TimeSnap getTimeSnap() {
        return timeSnap;
    }

    @NotNull
    @Override
    public String toString() {
        // Prints the amount's text directly followed by the snap's text, with no separator, and
        // leaves out whichever part is null.
        final StringBuilder stringBuilder = new StringBuilder();
        if (timeAmount != null) {
            stringBuilder.append(timeAmount);
        }
        if (timeSnap != null) {
            stringBuilder.append(timeSnap);
        }
        return stringBuilder.toString();
    }
}
