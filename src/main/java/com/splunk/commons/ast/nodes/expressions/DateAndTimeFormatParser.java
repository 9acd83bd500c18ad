/*
 * Walks the format once, turning runs of literal text into quoted tokens and each % directive into
 * a pattern fragment looked up in static tables built when the class loads. The token list and
 * both flags are instance state that is never reset, so a second parseFormat call on the same
 * instance appends to the earlier tokens and keeps any earlier failure. Directives in the
 * unsupported set fail the whole parse, while those in the special set are accepted but flagged.
 */
package com.splunk.commons.ast.nodes.expressions;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Parses a %-style datetime format string into a list of date/time pattern tokens.
 * Literal text is returned quoted; an invalid or unsupported format yields null.
 */
public class DateAndTimeFormatParser {

    /**
     * Tokens in format order; parseFormat returns this same list, not a copy.
     */
    private final List<String> variables;
    /**
     * Starts true and only ever flips to false, at the first directive that cannot be mapped or is
     * unsupported.
     */
    private boolean isValidFormat;
    private boolean hasSpecialChars;
    private static Map<String, String> variableMap;
    private static Set<String> specialVarsSet;
    private static Set<String> nonSupportedVars;

    public DateAndTimeFormatParser() {
        this.variables = new ArrayList<String>();
        this.isValidFormat = true;
        this.hasSpecialChars = false;
    }

    public List<String> parseFormat(String dateAndTimeFormat) {
        this.parseFormatHelper(dateAndTimeFormat);
        if (isValidFormat) {
            return variables;
        }
        return null;
    }

    public boolean hasSpecialChars() {
        return this.hasSpecialChars;
    }

    private void parseFormatHelper(String dateAndTimeFormat) {
        int len = dateAndTimeFormat.length();
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < len; i++) {
            if (dateAndTimeFormat.charAt(i) != '%') {
                sb.append(dateAndTimeFormat.charAt(i));
                continue;
            }

            if (sb.length() > 0) {
                // Pending literal text is flushed before each directive and wrapped in single
                // quotes with embedded quotes doubled, so it is not read as pattern letters: it's
                // becomes 'it''s'.
                variables.add("'" + sb.toString().replace("'", "''") + "'");
                sb.setLength(0);
            }

            String target;
            i++; //skip '%'
            // Keys are tried shortest first, one to four characters: "%3N" misses on "3" and then
            // matches "3N", and "%:z" misses on ":" and then matches ":z". A lone % at the end, or
            // an unknown directive such as %q, matches nothing and fails the parse.
            if (i <= len-1 && variableMap.containsKey(dateAndTimeFormat.substring(i, i+1)))
                target = dateAndTimeFormat.substring(i, i+1);
            else if (i <= len-2 && variableMap.containsKey(dateAndTimeFormat.substring(i, i+2))) {
                target = dateAndTimeFormat.substring(i, i+2);
                i++; // point to the last char of target
            }
            else if (i <= len-3 && variableMap.containsKey(dateAndTimeFormat.substring(i, i+3))) {
                target = dateAndTimeFormat.substring(i, i+3);
                i += 2; // point to the last char of target
            }
            else if (i <= len-4 && variableMap.containsKey(dateAndTimeFormat.substring(i, i+4))) {
                target = dateAndTimeFormat.substring(i, i+4);
                i += 3; // point to the last char of target
            }
            else {
                // Returning early leaves the token list partly filled, but parseFormat then
                // returns null instead of it.
                isValidFormat = false;
                return;
            }

            // These directives have a table entry so they are recognized, yet they still fail the
            // parse here.
            if (nonSupportedVars.contains(target)) {
                isValidFormat = false;
                return;
            }
            variables.add(variableMap.get(target));
            // Once set, the flag stays true; the contains check is skipped after the first special
            // directive.
            if (!hasSpecialChars && specialVarsSet.contains(target)) {
                hasSpecialChars = true;
            }
        }

        // Flushes literal text that follows the last directive, for example the trailing " UTC" in
        // "%H:%M UTC".
        if (isValidFormat && sb.length() > 0) {
            variables.add("'" + sb.toString().replace("'", "''") + "'");
            sb.setLength(0);
        }
    }

    /**
     * Fills one map from four key/value tables; a later put would replace an earlier one with the
     * same key, but every key across the tables is distinct, so all entries survive.
     */
    private static Map<String, String> createVariableMap() {
        Map<String, String> vars = new HashMap<String, String> ();
        // time
        String[][] sameTimeVariables = {
                {"Ez", "%Ez"}, {"M", "mm"}, {"s", "%s"},
                {"k", " H"}, {"I", "hh"}, {"p", "a"}, {"H", "HH"}, {"S", "ss"}, {"T", "HH:mm:ss"}, {"Z", "zzz"},
                {"z", "Z"}, {"X", "%X"}, {":z", "XXX"}, {"::z", "%::z"}, {":::z", "X"}, {"N", "n"}};
        for (int i = 0; i < sameTimeVariables.length; i++) {
            vars.put(sameTimeVariables[i][0], sameTimeVariables[i][1]);
        }

        String[][] timeVariables = {
                {"3N", "SSS"}, {"6N", "SSSSSS"}, {"9N", "n"}, {"Q", "%Q"}, {"3Q", "%3Q"}, {"6Q", "%6Q"}, {"9Q", "%9Q"},
                {"%", "%"}};
        for (int i = 0; i < timeVariables.length; i++) {
            vars.put(timeVariables[i][0], timeVariables[i][1]);
        }

        // day
        String[][]sameDayVariables = {
              {"F", "yyyy-MM-dd"}, {"x", "%x"}, {"A", "EEEE"}, {"d", "dd"}, {"b", "MMM"},
              {"B", "MMMM"}, {"m", "MM"}, {"y", "yy"}, {"Y", "yyyy"}, {"c", "%c"}, {"+", "%+"}};
        for (int i = 0; i < sameDayVariables.length; i++) {
            vars.put(sameDayVariables[i][0], sameDayVariables[i][1]);
        }
        String[][]dayVariables = {
                {"a", "E"}, {"e", " d"}, {"j", "DDD"}, {"w", "%w"}, {"V", "w"}};
        for (int i = 0; i < dayVariables.length; i++) {
            vars.put(dayVariables[i][0], dayVariables[i][1]);
        }

        return vars;
      }

      private static Set<String> createSpecialCharsSet() {
          Set<String> specialVarsSet = ImmutableSet.of("s", "X", "x", "c", "+");
          return specialVarsSet;
      }

      private static Set<String> createNonSupportedSet() {
           Set<String> nonSupportedVars = ImmutableSet.of("Ez", "Q", "3Q", "6Q", "9Q", "w", "::z");
           return nonSupportedVars;
      }

      static {
          // Runs once at class load, before any instance exists, so every parse sees filled
          // tables; copyOf makes the map unmodifiable.
          variableMap = ImmutableMap.copyOf(createVariableMap());
          specialVarsSet = createSpecialCharsSet();
          nonSupportedVars = createNonSupportedSet();
      }
}
