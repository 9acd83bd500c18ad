/*
 * Implements a regex replace function. The target is searched with the second argument as a Java
 * regex, and each match is replaced by text built from the third argument, where a backslash
 * followed by digits refers to a capture group. makeReplaceParser splits the replacement into
 * constant pieces and group ids. The constructor does this once when the third argument is a
 * string literal; otherwise doReplace does it on every call. A SimpleReplaceParser returns fixed
 * text, while a ComplexReplaceParser interleaves constant pieces with matcher groups.
 */
package com.splunk.commons.ast.nodes.expressions;

import com.google.common.collect.ImmutableMap;
import com.splunk.commons.functions.FunctionInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Equality ignores the precomputed parser, which is derived from the arguments.
 */
@EqualsAndHashCode(callSuper = true, exclude = "replaceParser")
@ToString
public class ReplaceFunctionNode extends FunctionNode {
    /**
     * Null when the call does not have exactly three arguments or the replacement is not a string
     * literal.
     */
    private final ReplaceParser replaceParser;
    /**
     * Lookup table of characters that are escaped in the constant parts
     * of a replacement string.
     */
    private static final Map<Character, String> escapingCharsMap = createEscapingCharsMap();
    public ReplaceFunctionNode(String functionName, List<TypeNode> args, FunctionInfo functionInfo) {
        super(functionName,args,functionInfo);
        if ((args.size() == 3) && (args.get(2) instanceof StringNode)) {
            this.replaceParser = ReplaceParser.makeReplaceParser(((StringNode)args.get(2)).getValue().toCharArray());
        } else {
            this.replaceParser = null;
        }
    }
    private static Map<Character, String> createEscapingCharsMap() {
        Map<Character, String> tmpMap = new HashMap<Character, String>();
        tmpMap.put('\t', "\\t");
        tmpMap.put('\b', "\\b");
        tmpMap.put('\n', "\\n");
        tmpMap.put('\r', "\\r");
        tmpMap.put('\f', "\\f");
        tmpMap.put('\'', "\\'");
        tmpMap.put('\"', "\"");
        return ImmutableMap.copyOf(tmpMap);
    }

    private interface ReplaceParser extends Serializable {
        String getParsedReplaceStr(Matcher matcher);
        /**
         * Parse the replaceString and decide whether it's just a constant string
         * If yes, it's the SimpleReplaceParser. Else it's the ComplexReplaceParser,
         * which may contain multiple groupId '\number', constant strings
         * and characters which have to escaping manually
         */
        public static ReplaceParser makeReplaceParser(char[] replaceArr) {
            // The two lists grow in step: slot k holds constant text, followed by group id k, or
            // -1 when that slot has no group. For "a\1b" they end as ["a", "", "b"] and [-1, 1,
            // -1].
            ArrayList<String> constStrList = new ArrayList<String>();
            ArrayList<Integer> groupIDList = new ArrayList<Integer>();
            StringBuffer constSB = new StringBuffer();

            int i = 0;
            int groupId = -1;
            while (i < replaceArr.length) {
                //clear the StringBuffer
                constSB.setLength(0);
                groupId = -1;   //reset - default value
                // A backslash in the last position is never treated as an escape. It falls through
                // to the constant reading and is kept literally.
                if (i < replaceArr.length - 1 &&
                    replaceArr[i] == '\\') {
                    if (Character.isDigit(replaceArr[i + 1])) {
                        //get number
                        groupId = 0;
                        i++;
                        while (i < replaceArr.length &&
                               Character.isDigit(replaceArr[i])) {
                            // Consecutive digits form one decimal id, so \12 refers to group 12,
                            // not group 1 followed by '2'.
                            groupId = groupId * 10 + (replaceArr[i] - '0');
                            i++;
                        }
                    } else if (replaceArr[i + 1] == '\\') {
                        //skip this two '\\', only add '\'
                        constSB.append(replaceArr[i++]);
                        i++;
                    } else {
                        //"\'  -> \'
                        constSB.append(replaceArr[i++]);
                    }
                }
                //only read the constant string if there's no group id
                if (groupId == -1) {
                    // Stops one short of the end so that replaceArr[i + 1] stays in bounds. The
                    // final character is handled after the loop.
                    while (i < replaceArr.length - 1) {
                        //break if encounter a group Id
                        if (replaceArr[i] == '\\') {
                            if (Character.isDigit(replaceArr[i + 1])) {
                                break;
                            } else if (replaceArr[i + 1] == '\\') {
                                //\\ is taken as a single \
                                i++;
                            }
                        }
                        // Mapped characters are written as their escape text, so a tab in the
                        // replacement comes out as a backslash followed by 't'.
                        if (escapingCharsMap.containsKey(replaceArr[i])) {
                            constSB.append(escapingCharsMap.get(replaceArr[i]));
                        } else {
                            constSB.append(replaceArr[i]);
                        }
                        i++;
                    }
                    //maybe there's something left at the end
                    if (i < replaceArr.length &&
                        escapingCharsMap.containsKey(replaceArr[i])) {
                        constSB.append(escapingCharsMap.get(replaceArr[i]));
                        i++;
                    }
                    // Appends a final unmapped character. When the last character was mapped, it
                    // was already consumed above, so i equals the length and this step is skipped.
                    if (i == replaceArr.length - 1) {
                        constSB.append(replaceArr[i]);
                        i++;
                    }
                }
                constStrList.add(constSB.toString());
                groupIDList.add(groupId);
            }
            // Only a replacement with no group reference at all becomes a SimpleReplaceParser. An
            // empty replacement produces empty lists and a ComplexReplaceParser whose output is
            // empty.
            if ((groupIDList.size() == 1) && (groupIDList.get(0) == -1)) {
                return new SimpleReplaceParser(constStrList.get(0));
            } else {
                return new ComplexReplaceParser(constStrList, groupIDList);
            }
        }
    }

    /**
     * Replays the slots built by makeReplaceParser against each match, appending the constant text
     * and then the referenced group.
     */
    private static class ComplexReplaceParser implements ReplaceParser {
        private ArrayList<String> constStrList;
        private ArrayList<Integer> groupIDList;

        ComplexReplaceParser(ArrayList<String> constStrList, ArrayList<Integer> groupIDList) {
            this.constStrList = constStrList;
            this.groupIDList = groupIDList;
        }
        @Override
        public String getParsedReplaceStr(Matcher matcher) {
            int groupCnt = matcher.groupCount();
            StringBuilder replaceSB = new StringBuilder();
            for (int i = 0; i < constStrList.size(); i++) {
                replaceSB.append(constStrList.get(i));
                int groupId = groupIDList.get(i);
                /**
                 * A group id beyond the pattern's group count is not replaced;
                 * it is kept in the returned string as \number
                 */
                if (groupId == -1) continue;
                // Group 0 is always within range and inserts the whole match. A group that took no
                // part in the match yields null and adds nothing.
                if (groupId <= groupCnt) {
                    String groupStr = matcher.group(groupId);
                    if (groupStr != null) {
                        replaceSB.append(groupStr);
                    }
                } else {
                    replaceSB.append("\\");
                    replaceSB.append(groupId);
                }
            }
            return replaceSB.toString();
        }
    }

    /**
     * Used when the replacement has no group reference: the matcher is ignored and the same text
     * is returned for every match.
     */
    private static class SimpleReplaceParser implements ReplaceParser {
        String constStr;
        SimpleReplaceParser(String constStr) {
            this.constStr = constStr;
        }
        @Override
        public String getParsedReplaceStr(Matcher matcher) {
            return constStr;
        }
    }
    /**
     * Null, Boolean and array arguments are rejected, which makes doReplace return null.
     */
    private boolean isValidArg(Object arg) {
        return ((arg != null) && !(arg instanceof Boolean) &&
                !(arg instanceof Object[]));
    }

    //need to check arg type
    public Object doReplace(Object[] args) {
        if (!isValidArg(args[0]) ||
            !isValidArg(args[1]) ||
            !isValidArg(args[2])) {
            return null;
        }
        String target, lookFor, replace;

        try {
            target = args[0].toString();
            lookFor = args[1].toString();
            replace = args[2].toString();
        } catch (Exception e) {
            return null;
        }
        // When no parser was built from a literal, the runtime replacement is parsed again on each
        // call.
        ReplaceParser localReplaceParser = replaceParser;

        //if replaceParser is not assigned yet
        if (replaceParser == null) {
            localReplaceParser = ReplaceParser.makeReplaceParser(replace.toCharArray());
        }
        boolean containLastMatch = false;
        // Only these two exact end-of-input patterns let a match that starts at the end of the
        // target be replaced.
        if (lookFor.equals("\\z") || lookFor.equals("\\Z")) {
            containLastMatch = true;
        }

        StringBuilder sb = new StringBuilder();
        int start, end;
        int idx = 0;
        Matcher matcher;
        try {
            // The pattern is compiled on every call. An invalid regex makes the function return
            // null instead of throwing.
            Pattern localPattern = Pattern.compile(lookFor);
            matcher = localPattern.matcher(target);
        } catch (Exception e) {
            return null;
        }
        while (matcher.find()) {
            start = matcher.start();
            end = matcher.end();
            // Copies the unmatched text between the previous match end and this match start,
            // before deciding whether to replace.
            sb.append((target.substring(idx, start)));
            idx = end;
            // Without this break, an empty match at the end would add one more replacement.
            // Replacing "x*" with "-" in "ab" gives "-a-b", while lookFor \z gives "ab-".
            if (!containLastMatch) {
                if (start >= target.length()) {
                    break;
                }
            }

            //add regex groups into the returnStr
            String newReplaceStr = localReplaceParser.getParsedReplaceStr(matcher);
            sb.append(newReplaceStr);
        }
        // Copies the tail after the last match, or the whole target when nothing matched.
        if (idx < target.length()) {
            sb.append(target.substring(idx));
        }
        return sb.toString();
    }
}
