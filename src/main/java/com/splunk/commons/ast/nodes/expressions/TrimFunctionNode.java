/*
 * Implements trim, ltrim and rtrim as a function node, and picks a trimming strategy once per node
 * from its second argument. When that argument is a string literal longer than five characters,
 * its characters are put into a set up front; otherwise each call scans the trim characters
 * linearly. The do methods pass side flags to trimCommon. trimCommon handles null, Boolean and
 * array inputs, then hands each string to the chosen strategy.
 */
package com.splunk.commons.ast.nodes.expressions;

import com.splunk.commons.functions.FunctionInfo;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Function node which can be used to represent the trimming functions.
 */
@EqualsAndHashCode(callSuper = true)
@ToString
public class TrimFunctionNode extends FunctionNode {
    private final Trimmer trimmer;

    private static final String DEFAULT_TRIM_CHARS = " \t";
    private static final int CONST_TRIMMER_THRESHOLD = 5;

    public TrimFunctionNode(final String functionName, final List<TypeNode> args, final FunctionInfo functionInfo) {
        super(functionName, args, functionInfo);
        // Example: trim(x, "abcdefg") has a literal of length 7, which exceeds 5, so a
        // ConstTrimmer is built. trim(x, " ") or a non-literal second argument gets a
        // LinearTrimmer.
        if(args.size() > 1 && args.get(1) instanceof StringNode &&
                ((StringNode) args.get(1)).getValue().length() > CONST_TRIMMER_THRESHOLD) {
            this.trimmer = new ConstTrimmer(((StringNode) args.get(1)).getValue());
        } else {
            this.trimmer = new LinearTrimmer();
        }
    }

    // trim (X,Y) returns the string X, removing characters in Y from both sides.
    public Object doTrim(Object arg, Object trimArg) {
        return trimCommon(arg, trimArg, true, true);
    }

    // ltrim (X,Y) returns the string X, removing characters in Y from the left side.
    public Object doLtrim(Object arg, Object trimArg) {
        return trimCommon(arg, trimArg, true, false);
    }

    // rtrim (X,Y) returns the string X, removing characters in Y from the right side.
    public Object doRtrim(Object arg, Object trimArg) {
        return trimCommon(arg, trimArg, false, true);
    }

    private Object trimCommon(Object arg0, Object trimArg, boolean trimLeft, boolean trimRight) {
        // A missing trim argument falls back to space and tab.
        final String trimChars = trimArg == null ? DEFAULT_TRIM_CHARS : trimArg.toString();

        // Null and Boolean inputs give null rather than a string.
        if (arg0 == null || arg0 instanceof Boolean)
            return null;

        // Arrays are trimmed element by element into a new array of the same length; null, Boolean
        // and nested-array elements become null.
        if (arg0 instanceof Object[]) {
            Object[] input = (Object[]) arg0;
            Object[] result = new Object[input.length];
            for (int i = 0; i < input.length; i++)
                result[i] = input[i] == null || (input[i] instanceof Boolean) || (input[i] instanceof Object[]) ? null
                        : trimmer.trimString(input[i].toString(), trimChars, trimLeft, trimRight);
            return result;
        }

        // Any other value is trimmed through its toString form.
        return trimmer.trimString(arg0.toString(), trimChars, trimLeft, trimRight);
    }

    private static interface Trimmer extends Serializable {
        public String trimString(String arg, String trimChars, boolean trimLeft, boolean trimRight);
    }

    private static class LinearTrimmer implements Trimmer {
        @Override
        public String trimString(String arg, String trimChars, boolean trimLeft, boolean trimRight) {
            // left and right close in on the kept range. With both sides trimmed, "  ab " and "
            // \t" give left = 2 and right = 3, so "ab" is returned.
            int left = 0, right = arg.length() - 1;
            if(trimLeft) {
                while(left <= right && trimChars.indexOf(arg.charAt(left)) != -1)
                    ++left;
            }
            if(trimRight) {
                while(left <= right && trimChars.indexOf(arg.charAt(right)) != -1)
                    --right;
            }
            // Returns the input itself when nothing was removed, and an empty string when every
            // character was a trim character. An empty input takes the first branch, since right
            // starts at -1.
            if(left == 0 && right == arg.length() - 1)
                return arg;
            else if(left > right)
                return "";
            return arg.substring(left, right + 1);
        }
    }

    /**
     * A set-based variant whose membership test does not grow with the number of trim characters.
     * It reads the characters captured at construction, not the trimChars parameter.
     */
    private static class ConstTrimmer implements Trimmer {
        final Set<Character> trimCharsSet;

        ConstTrimmer(String trimChars) {
            // Repeated trim characters collapse into one set entry.
            this.trimCharsSet = new HashSet<>();
            for(int i = 0; i < trimChars.length(); ++i) {
                trimCharsSet.add(trimChars.charAt(i));
            }
        }

        @Override
        public String trimString(String arg, String trimChars, boolean trimLeft, boolean trimRight) {
            int left = 0, right = arg.length() - 1;
            if(trimLeft) {
                while(left <= right && trimCharsSet.contains(arg.charAt(left)))
                    ++left;
            }
            if(trimRight) {
                while(left <= right && trimCharsSet.contains(arg.charAt(right)))
                    --right;
            }
            if(left == 0 && right == arg.length() - 1)
                return arg;
            else if(left > right)
                return "";
            return arg.substring(left, right + 1);
        }
    }
}
