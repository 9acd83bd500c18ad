/*
 * Parses a relative time modifier string into a read-only list of RelativeTimeModifier steps, one
 * per regex match. parse throws IllegalArgumentException on bad input, while tryParse returns null
 * instead. Both call the private parse, which walks the matches left to right, builds a TimeAmount
 * and/or a TimeSnap for each one, and finally checks that the matches covered the whole input.
 */
package com.splunk.commons.ast.nodes.expressions;

import com.splunk.commons.visitors.NodeVisitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Data;
import lombok.EqualsAndHashCode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Data
@EqualsAndHashCode(callSuper = true)
public final class RelativeTimeModifierNode extends TypeNode {
    /**
     * Both halves are optional, so the pattern can match the empty string. The amount is a sign
     * with an optional number that has no leading zero, followed by lowercase unit letters. The
     * snap is '@', unit letters and an optional digit from 0 to 7.
     */
    private static final Pattern parser = Pattern.compile("((?<amount>[+\\-]([123456789]\\d*)?)(?<amountUnit>[a-z]+))?(@(?<snapUnit>[a-z]+)(?<dayOfWeek>[01234567])?)?");

    @NotNull
    private final List<RelativeTimeModifier> relativeTimeModifiers;

    @Nullable
    public static RelativeTimeModifierNode parse(@NotNull final CharSequence relativeTimeModifier) {
        return parse(relativeTimeModifier, true);
    }

    @Nullable
    public static RelativeTimeModifierNode tryParse(@NotNull final CharSequence relativeTimeModifier) {
        return parse(relativeTimeModifier, false);
    }

    @Nullable
    private static RelativeTimeModifierNode parse(@NotNull final CharSequence relativeTimeModifier, @NotNull final boolean throwOnError) {
        final Matcher matcher = parser.matcher(relativeTimeModifier);
        List<RelativeTimeModifier> relativeTimeModifiers = new ArrayList<>();
        // Every part of the pattern is optional, so find keeps producing matches, some of them
        // empty. The loop stops at the first empty match, which leaves matcher.end() where parsing
        // stopped. For "-1d@d" the first match takes the whole string and the second is empty at
        // the end.
        while (matcher.find() && matcher.start() != matcher.end()) {
            TimeAmount timeAmount = null;

            if (matcher.group("amount") != null) {
                String amountStr = matcher.group("amount");
                // A bare sign means a count of one, so "-d" becomes amount -1 with unit text "d".
                if (amountStr.equals("-") || amountStr.equals("+"))
                    amountStr += "1";
                final long amount;
                try {
                    // Digit runs too long for a long fail here and are reported as an invalid
                    // amount.
                    amount =  Long.parseLong(amountStr);
                } catch (NumberFormatException e) {
                    if (throwOnError) {
                        throw new IllegalArgumentException("Invalid amount '" + amountStr + "'.");
                    }
                    return null;
                }
                try {
                    timeAmount = new TimeAmount(amount, SplTimeUnit.parse(matcher.group("amountUnit")));
                } catch (IllegalArgumentException e) {
                    if (throwOnError) {
                        throw e;
                    }
                    return null;
                }
            }

            TimeSnap timeSnap = null;
            // The day digit only exists inside the snap group, so it is set only when a snap unit
            // is present.
            Integer dayOfWeek = null;
            if (matcher.group("dayOfWeek") != null) {
                dayOfWeek = Integer.parseInt(matcher.group("dayOfWeek"));
            }
            if (matcher.group("snapUnit") != null) {
                try {
                    timeSnap = new TimeSnap(SplTimeUnit.parseSnapTime(matcher.group("snapUnit")), dayOfWeek);
                } catch (IllegalArgumentException e) {
                    if (throwOnError) {
                        throw e;
                    }
                    return null;
                }
            }
            relativeTimeModifiers.add(new RelativeTimeModifier(timeAmount, timeSnap));
        }

        // Leftover input is rejected: "-1d x" stops after "-1d", so end() is 3, which is less than
        // the length of 5. An empty string passes and yields an empty list.
        if (matcher.end() < relativeTimeModifier.length()) {
            if (throwOnError) {
                throw new IllegalArgumentException("Invalid relative time modifier '" + relativeTimeModifier + "'.");
            }
            return null;
        }
        return new RelativeTimeModifierNode(relativeTimeModifiers);
    }

    private RelativeTimeModifierNode(@NotNull final List<RelativeTimeModifier> relativeTimeModifiers) {
        super("relativetimemodifier");
        // Wrapped read-only, so callers of the getter cannot change the parsed steps.
        this.relativeTimeModifiers = Collections.unmodifiableList(relativeTimeModifiers);
    }

    @NotNull
    public List<RelativeTimeModifier> getRelativeTimeModifiers() {
        return relativeTimeModifiers;
    }

    @Override
    public <T> T accept(@NotNull final NodeVisitor<T> visitor) {
        return visitor.visit(this);
    }
}
