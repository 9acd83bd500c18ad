/*
 * Builds quoted and escaped text for generated SPL, regular expressions and single-quoted strings,
 * and joins values into delimited lists. Each escaping method uses a regex whose group 1 is the
 * character to protect and the replacement \\$1, which puts one backslash before it; some patterns
 * come from SplV1Formatter and SplV2Formatter. The StreamStats variants escape an already quoted
 * result a second time so it can sit inside another double-quoted string.
 */
package com.splunk.commons.util;

import com.splunk.commons.visitors.SplV1Formatter;
import com.splunk.commons.visitors.SplV2Formatter;

import java.util.Iterator;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

final public class StringUtils {
	/**
	 * Matches any string holding a character outside letters, digits and underscore.
	 */
	private static final Pattern PATTERN_TO_QUOTE = Pattern.compile(".*[^0-9a-zA-Z_].*");
	private static final Pattern PATTERN_LEADING_AND_TRAILING_SINGLE_QUOTES = Pattern.compile("^'|'$");
	/**
	 * Finds ' and \ to escape, but the lookahead skips a backslash that starts \*, so an escaped
	 * wildcard keeps its single backslash: it's becomes it\'s while a\* stays a\*.
	 */
	private static final Pattern PATTERN_CHARACTERS_TO_ESCAPE_GROUP_SINGLE_QUOTE = Pattern.compile("((?!\\\\\\*)(['\\\\]))");
	/**
	 * Reverses that escaping, keeping only the captured character: \' becomes ' and \\ becomes \.
	 */
	private static final Pattern PATTERN_CHARACTERS_TO_UNESCAPE_GROUP_SINGLE_QUOTE = Pattern.compile("\\\\((?!\\\\\\*)(['\\\\]))");
	public static final Pattern PATTERN_CHARACTERS_TO_ESCAPE_GROUP_DOUBLE_QUOTE = Pattern.compile("([\"\\\\])");
	public static final Pattern PATTERN_CHARACTERS_TO_UNESCAPE_GROUP_DOUBLE_QUOTE = Pattern.compile("\\\\([\"\\\\])");
	private static final Pattern PATTERN_CHARACTERS_TO_ESCAPE_GROUP_REGEX = Pattern.compile("(\")");
	public static final Pattern PATTERN_WHITESPACE = Pattern.compile("\\s");

	private StringUtils() { }

	@NotNull
	public static <T> String commaSeparate(@NotNull Iterable<T> parts) {
		return join(", ", parts, false);
	}

	@NotNull
	public static <T> String commaSeparate(@NotNull Iterable<T> parts, boolean quote) {
		return join(", ", parts, quote);
	}

	@NotNull
	public static <T> String join(String delimiter, @NotNull Iterable<T> parts) {
		return join(delimiter, parts, false);
	}

	/**
	 * The delimiter goes only between elements, so an empty iterable gives an empty string; a null
	 * element throws NullPointerException from toString.
	 */
	private static <T> String join(String delimiter, @NotNull Iterable<T> parts, boolean quote) {
		StringBuilder sb = new StringBuilder();

		Iterator<T> iterator = parts.iterator();
		while (iterator.hasNext()) {
			T part = iterator.next();
			sb.append(quote ? applyDoubleQuotingSplV2(part.toString()) : part.toString());

			if (iterator.hasNext()) {
				sb.append(delimiter);
			}
		}

		return sb.toString();
	}

	public static String escapeDoubleQuotesAndBackslashes(@NotNull String s) {
		return PATTERN_CHARACTERS_TO_ESCAPE_GROUP_DOUBLE_QUOTE.matcher(s).replaceAll("\\\\$1");
	}

	@NotNull
	public static String applyRegexQuoting(@NotNull String s) {
		return '"' + escapeStringSpecialCharsRegex(s) + '"';
	}

	/**
	 * For example a"b becomes "a\"b" and then \"a\\\"b\".
	 */
	public static String applyStreamStatsRegexQuoting(@NotNull String s) {
		return PATTERN_CHARACTERS_TO_ESCAPE_GROUP_DOUBLE_QUOTE.matcher(applyRegexQuoting(s)).replaceAll("\\\\$1");
	}

	@NotNull
	public static String applyDoubleQuotingSplV2(@NotNull String s) {
		return '"' + escapeStringSpecialCharsSplV2(s) + '"';
	}

	@NotNull
	public static String applyDoubleQuotingSplV1Eval(@NotNull String s) {
		return '"' + escapeStringSpecialCharsSplV1Eval(s) + '"';
	}

	public static String applyDoubleQuotingSplV1StreamStatsEval(@NotNull  String s) {
		return PATTERN_CHARACTERS_TO_ESCAPE_GROUP_DOUBLE_QUOTE.matcher(applyDoubleQuotingSplV1Eval(s)).replaceAll("\\\\$1");
	}

	@NotNull
	public static String applyDoubleQuotingSplV1Search(@NotNull String s) {
		// Text already wrapped in double quotes is returned as is, without escaping its inside.
		return hasDoubleQuotes(s) ? s : '"' + escapeStringSpecialCharsSplV1Search(s) + '"';
	}

	@NotNull
	public static String applyDoubleQuotingSplV1Rex(@NotNull String s) {
		// Turns 'abc' into "abc" without escaping the inner text; anything not wrapped in single
		// quotes comes back unchanged.
		return hasSingleQuotes(s) ? '"' + s.substring(1, s.length() - 1) + '"' : s;
	}

	@NotNull
	public static String applySingleQuoting(@NotNull String s) {
		return '\'' + escapeStringSpecialCharsSingleQuote(s) + '\'';
	}

	@NotNull
	public static String unapplySingleQuoting(@NotNull String s) {
		// Only text wrapped in single quotes changes: the outer quotes are removed, then \' and \\
		// are unescaped.
		return hasSingleQuotes(s) ? unescapeStringSpecialCharsSingleQuote(PATTERN_LEADING_AND_TRAILING_SINGLE_QUOTES.matcher(s).replaceAll("")) : s;
	}

	private static String escapeStringSpecialCharsSplV2(@NotNull String s) {
		return SplV2Formatter.PATTERN_CHARACTERS_TO_ESCAPE_GROUP_DOUBLE_QUOTE_SPLV2.matcher(s).replaceAll("\\\\$1");
	}

	private static String escapeStringSpecialCharsSplV1Eval(@NotNull String s) {
		return SplV1Formatter.PATTERN_CHARACTERS_TO_ESCAPE_GROUP_DOUBLE_QUOTE_SPLV1_EVAL.matcher(s).replaceAll("\\\\$1");
	}

	private static String escapeStringSpecialCharsSplV1Search(@NotNull String s) {
		return SplV1Formatter.PATTERN_CHARACTERS_TO_ESCAPE_GROUP_DOUBLE_QUOTE_SPLV1_SEARCH.matcher(s).replaceAll("\\\\$1");
	}

	public static String escapeStringSpecialCharsSingleQuote(@NotNull String s) {
		return PATTERN_CHARACTERS_TO_ESCAPE_GROUP_SINGLE_QUOTE.matcher(s).replaceAll("\\\\$1");
	}

	private static String escapeStringSpecialCharsRegex(@NotNull String s) {
		return PATTERN_CHARACTERS_TO_ESCAPE_GROUP_REGEX.matcher(s).replaceAll("\\\\$1");
	}

	public static String escapeStringSpecialCharsIndexed(@NotNull String s) {
		return SplV1Formatter.PATTERN_CHARACTERS_TO_ESCAPE_GROUP_INDEXED.matcher(s).replaceAll("\\\\$1");
	}

	public static String unescapeStringSpecialCharsSingleQuote(@NotNull String s) {
		return PATTERN_CHARACTERS_TO_UNESCAPE_GROUP_SINGLE_QUOTE.matcher(s).replaceAll("$1");
	}

	public static boolean hasDoubleQuotes(@NotNull String s) {
		// Needs at least two characters, so a lone " does not count as quoted.
		return (s.length() >= 2 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"');
	}

	public static boolean hasSingleQuotes(@NotNull String s) {
		return (s.length() >= 2 && s.charAt(0) == '\'' && s.charAt(s.length() - 1) == '\'');
	}

	/**
	 * Empty text never needs quotes; a leading digit or any non-word character does, e.g. 1a and a
	 * b give true while a_b gives false.
	 */
	public static boolean isQuoteNeeded(@NotNull String input) {
		return !input.isEmpty()
				&& (Character.isDigit(input.charAt(0))
				|| Pattern.matches(PATTERN_TO_QUOTE.pattern(), input));
	}

	/**
	 * Each backslash toggles escaped, so pairs cancel: a\*b has no wildcard, but a\\*b does
	 * because the second backslash undoes the first. Any other character clears the flag, and an
	 * escaped star resets it.
	 */
	public static boolean hasWildcard(final String name) {
		boolean escaped = false;
		for (char ch : name.toCharArray()) {
			if (ch == '\\') {
				escaped = !escaped;
			} else if (ch != '*') {
				escaped = false;
			}

			if (ch == '*') {
				if (!escaped) {
					return true;
				} else {
					escaped = false;
				}
			}
		}
		return false;
	}

	public static String escapeMetaCharacters(String str) {
		// The backslash comes first so backslashes added for later characters are not escaped
		// again; e.g. a.b becomes a\.b.
		String[] metaCharacters = {"\\","^","$","{","}","[","]","(",")",".","*","+","?","|","<",">","-","&","%"};

		for (int i = 0 ; i < metaCharacters.length ; i++) {
			if (str.contains(metaCharacters[i])) {
				str = str.replace(metaCharacters[i], "\\" + metaCharacters[i]);
			}
		}

		return str;
	}
}
