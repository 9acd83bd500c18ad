/*
 * Splits a printf-style format string into an ordered list of SubFormatInfo pieces and counts how
 * many arguments those pieces consume. The constructor does all the work in one left-to-right
 * scan, and the two getters then expose the results. Text that starts with % but does not reach a
 * supported conversion specifier is kept as literal text.
 */
package com.splunk.commons.ast.nodes.expressions;

import com.google.common.collect.ImmutableSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;

public class SubFormats implements Serializable{
  /**
   * 'i', 'z', 'p' and 'F' are stored as 'd', 's', 'X' and 'f', and '%' becomes a literal piece.
   */
  private static final ImmutableSet<Character> CONVERSION_SPECIFIERS =
      ImmutableSet.of('a', 'A', 'c', 'd', 'i', 'e', 'E', 'f', 'F', 'g', 'G',
          'o', 's', 'z', 'u', 'x', 'X', 'p', '%');
  private static final ImmutableSet<Character> FLAG_CHAR =
      ImmutableSet.of('\'', '-', '0', '+', ' ', '#');

  private final ArrayList<SubFormatInfo> subformatsList;
  /**
   * Each conversion needs one argument plus one for each "*" width or precision, e.g. "%*.*f"
   * needs 3 and "%%" needs none.
   */
  private final int argsNeeded;

  public SubFormats(final char[] format) {
    this.subformatsList =  new ArrayList<SubFormatInfo>();
    this.argsNeeded = combineSubFormats(format);
  }

  /**
   * Returns the internal list itself.
   */
  public ArrayList<SubFormatInfo> getSubformatsList() { return subformatsList; }

  public int getArgsNeeded() { return argsNeeded; }

  private int combineSubFormats(final char[] origin) {

    int numArgs = 0;
    // This is the piece being filled. It is added to the list, then replaced, each time a literal
    // run or a conversion completes.
    SubFormatInfo subformatAndArgs = new SubFormatInfo();

    boolean inMatch = false;
    int idx = 0;
    int len = origin.length;
    // tmp collects literal text along with the '%' that opened a possible conversion. matchedSB
    // holds the flag, width and precision characters read since that '%', so they can be put back
    // as text if no specifier follows.
    StringBuilder tmp = new StringBuilder();
    StringBuilder matchedSB = new StringBuilder();
    while (idx < len) {
      if (origin[idx] == '%') {
        // Pending literal text is flushed before a conversion starts, so "x=%d" yields the literal
        // "x=" and then the 'd' conversion.
        if (tmp.length() > 0) {
          subformatAndArgs.setIsLiteral(true);
          subformatAndArgs.setLiteralStr(tmp.toString());

          subformatsList.add(subformatAndArgs);

          tmp.setLength(0);
          subformatAndArgs = new SubFormatInfo();
        }
        inMatch = true;
        tmp.append('%');
        idx++;
      }
      if (inMatch) {
        matchedSB.setLength(0);
        int starArgs = 0;
        HashSet<Character> flags = new HashSet<>();
        // A repeated flag is read but stored once, e.g. "%--5d" gives the flags {'-'}.
        while (idx < len && FLAG_CHAR.contains(origin[idx])) {
          matchedSB.append(origin[idx]);
          if (!flags.contains(origin[idx])) {
            flags.add(origin[idx]);
          }
          idx++;
        }
        subformatAndArgs.setFlags(flags);
        // width
        if (idx < len && origin[idx] == '*') {
          subformatAndArgs.setHasArgWidth(true);
          matchedSB.append('*');
          starArgs++;
          idx++;
        } else if (idx < len && Character.isDigit(origin[idx])) {
          // Digits build up in base ten, so "12" gives 1*10+2 = 12. A leading '0' has already been
          // taken as a flag, so "%05d" has flag '0' and width 5.
          int width = 0;
          while (idx < len && Character.isDigit(origin[idx])) {
            width = width * 10 + (origin[idx] - '0');
            matchedSB.append(origin[idx]);
            idx++;
          }
          subformatAndArgs.setWidth(width);
        }

        // Precision
        if (idx < len && origin[idx] == '.') {
          matchedSB.append('.');
          idx++;
          if (idx < len && origin[idx] == '*') {
            subformatAndArgs.setHasArgPrecision(true);
            matchedSB.append('*');
            starArgs++;
            idx++;
          } else {
            int precision = 0;
            while (idx < len && Character.isDigit(origin[idx])) {
              precision = precision * 10 + origin[idx] - '0';
              matchedSB.append(origin[idx]);
              idx++;
            }
            subformatAndArgs.setPrecision(precision);
          }
        }
        // check the conversion support
        if (idx < len && CONVERSION_SPECIFIERS.contains(origin[idx])) {
          numArgs += starArgs;
          char curSpecifier = origin[idx];

          if (curSpecifier == 'i') {
            curSpecifier = 'd';
          } else if (curSpecifier == 'z') {
            curSpecifier = 's';
          } else if (curSpecifier == 'p') {
            curSpecifier = 'X';
          }

          if (curSpecifier == 'F') {
            curSpecifier = 'f';
          }
          // Traced example: "x=%05.2f%%" yields the literal "x=", then an 'f' conversion with flag
          // '0', width 5 and precision 2, then the literal "%", for one needed argument.
          if (curSpecifier == '%') {
            subformatAndArgs.setIsLiteral(true);
            subformatAndArgs.setLiteralStr("%");
          } else {
            numArgs++;
            subformatAndArgs.setConversionSpecifier(curSpecifier);
          }
          subformatsList.add(subformatAndArgs);
          subformatAndArgs = new SubFormatInfo();
          tmp.setLength(0);
          matchedSB.setLength(0);
          idx++;
        }
        inMatch = false;
      } else if (matchedSB.length() > 0) {
        tmp.append(matchedSB);
        matchedSB.setLength(0);
        tmp.append(origin[idx]);
        idx++;
      } else {
        tmp.append(origin[idx]);
        idx++;
      }
    }

    // Any flag or width characters left from a conversion cut off at the end of the input are
    // kept, so a trailing "%5" survives as literal text.
    tmp.append(matchedSB);
    if (tmp.length() > 0) {
      subformatAndArgs.setIsLiteral(true);
      subformatAndArgs.setLiteralStr(tmp.toString());
      subformatsList.add(subformatAndArgs);
    }

    return numArgs;
  }
}
