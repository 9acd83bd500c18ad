package com.splunk.commons.ast.matchers;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * Pattern matcher for term expressions. Generally used to match search predicates
 * and term nodes.
 */
public class TermMatcher implements IMatcher
{

    private static final long serialVersionUID = 1L;

    // build helpers
    private static final Pattern _patternBuildHelper = Pattern.compile("[^*]+|(\\*)");
    private static final Pattern _patternBuildHelper_like = Pattern.compile("[^%_]+|(\\%)|(\\_)");

    /**
     * The backslashes are doubled because these strings pass through appendReplacement, which
     * consumes one level; the compiled regex receives \Q and \E.
     */
    private static final String regexEscapePrefix = "\\\\Q";
    private static final String regexEscapeSuffix = "\\\\E";

    @NotNull
    private final Pattern pattern;
    private final List<String> parts;

    /**
     * Return a matcher for the given pattern.
     *
     * @param pattern to consruct the matcher from
     * @return a term matcher that can parse the provided pattern
     */
    public static TermMatcher matcher(@NotNull String pattern, boolean caseSensitive)
    {
        // encode the predicate for regex use
        pattern = pattern.replace("\\", "\\\\").replace("$", "\\$");

        // Each find() yields either a run of non-star characters or a single "*" in group 1.
        // Together the two alternatives cover every character of the pattern.
        final Matcher matcher = _patternBuildHelper.matcher(pattern);
        final StringBuffer buffer = new StringBuffer();
        // Example: "*foo*" gives parts ["", "foo", ""] and the regex ".*\Qfoo\E.*". A lone "*" is
        // at both the start and the end, so it adds two empty parts.
        final List<String> parts = new ArrayList<>();

        while (matcher.find())
        {
            if (matcher.group(1) != null)
            {
                // when we have "foo*" or "*bar" or "*baz*", expand the pattern to match any characters
                matcher.appendReplacement(buffer, ".*");

                if (matcher.start(1) == 0) // "*" is at the start, add the empty string
                {
                    parts.add("");
                }
                if (matcher.end(1) == pattern.length()) // "*" is at the end, add the empty string
                {
                    parts.add("");
                }
            } else
            {
                // otherwise it's a raw piece, so quote it
                // and ensure that only exact matches are made
                parts.add(matcher.group(0));
                if (caseSensitive)
                {
                    // Literal runs are quoted so regex metacharacters in them match themselves.
                    // Backslashes and "$" were escaped above, since appendReplacement would otherwise
                    // read a backslash as an escape and "$" as a group reference.
                    matcher.appendReplacement(buffer, regexEscapePrefix + matcher.group(0) + regexEscapeSuffix);
                } else
                {
                    // (?i) ... (?-i) limits case-insensitivity to this quoted run.
                    matcher.appendReplacement(buffer, "(?i)" + regexEscapePrefix + matcher.group(0) + regexEscapeSuffix + "(?-i)");
                }
            }
        }
        matcher.appendTail(buffer);

        return new TermMatcher(Pattern.compile(buffer.toString()), parts);
    }

    /**
     * Return an case insensitive matcher for the given pattern.
     *
     * @param pattern to consruct the matcher from
     * @return a term matcher that can parse the provided pattern
     */
    public static TermMatcher case_insensitive(@NotNull String pattern)
    {
        return matcher(pattern, false);
    }

    public static TermMatcher like(@NotNull String likePattern)
    {
        // "%" becomes ".*" and "_" becomes ".". This form is always case-sensitive, and unlike
        // matcher() it adds no empty parts for leading or trailing wildcards. Example: "a_b%"
        // gives parts ["a", "b"].
        final Matcher matcher = _patternBuildHelper_like.matcher(likePattern);
        final StringBuffer buffer = new StringBuffer();
        final List<String> parts = new ArrayList<>();

        while (matcher.find())
        {
            if (matcher.group(1) != null)
            {
                // when we have "foo%" or "%bar" or "%baz%", expand the pattern to match any characters
                matcher.appendReplacement(buffer, ".*");
            } else if (matcher.group(2) != null)
            {
                // "_" matches any single character
                matcher.appendReplacement(buffer, ".");
            } else
            {
                // otherwise it's a raw piece, so quote it
                // and ensure that only exact matches are made
                parts.add(matcher.group(0));
                matcher.appendReplacement(buffer, regexEscapePrefix + Matcher.quoteReplacement(matcher.group(0)) + regexEscapeSuffix);
            }
        }
        matcher.appendTail(buffer);

        return new TermMatcher(Pattern.compile(buffer.toString()), parts);
    }

    /**
     * Internal use constructor only, use factory methods for instantiation.
     *
     * @param matchPattern pre-processed pattern
     * @param parts        raw parts
     */
    private TermMatcher(@NotNull Pattern matchPattern, @NotNull List<String> parts)
    {
        pattern = matchPattern;
        this.parts = parts;
    }

    /**
     * @return all parts of the matcher
     */
    @NotNull
    public String[] parts()
    {
        // A new array is returned on each call, so callers cannot alter the stored parts.
        return parts.toArray(new String[0]);
    }

    /**
     * Check if a given char sequence matches the pattern used to construct this matcher.
     *
     * @param value to match against
     * @return true if the given value matchest he pattern
     */
    public boolean match(@NotNull CharSequence value)
    {
        // matches() requires the whole value to match, so "foo*" does not match "xfoo".
        return pattern.matcher(value).matches();
    }
}
