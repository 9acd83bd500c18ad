/*
 * Parses a date string into epoch seconds. The format string is first translated by
 * DateAndTimeFormatParser into a pattern for SimpleDateFormat. When the call has exactly two
 * arguments and the second is a string literal, that translation is done once in the constructor
 * and cached; otherwise doStrpTime translates the format on every call. Unsupported format tokens
 * and parse failures give null rather than an exception.
 */
package com.splunk.commons.ast.nodes.expressions;

import com.google.common.collect.ImmutableSet;
import com.splunk.commons.functions.FunctionInfo;
import com.splunk.commons.visitors.EvaluationContext;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@ToString
@EqualsAndHashCode(callSuper = true)
public class StrptimeFunctionNode extends FunctionNode {

  /**
   * This is non-null only when the format was a literal, and doStrpTime uses it as the sign that
   * finalFormatStr was precomputed.
   */
  private final DateAndTimeFormatParser parser;
  private final String finalFormatStr;
  /**
   * Any of these tokens makes getFinalFormat return null, so strptime with such a format evaluates
   * to null.
   */
  private static final ImmutableSet<String> nonSupportedVarsInStrptime = ImmutableSet.of(
      "n", "SSSSSS", "9N", "%s", "%X", "%x", "%c", "%+");

  public StrptimeFunctionNode(String functionName, List<TypeNode> args, FunctionInfo functionInfo) {
    super(functionName, args, functionInfo);
    if (args.size() == 2 && args.get(1) instanceof StringNode) {
      parser = new DateAndTimeFormatParser();
      List<String> variables = parser.parseFormat(((StringNode) args.get(1)).getValue());
      finalFormatStr = getFinalFormat(variables);
    } else {
      parser = null;
      finalFormatStr = null;
    }

  }

  /**
   * The first argument is the date text and the second is the format; both are turned into strings
   * with toString.
   */
  public Long doStrpTime(Object[] arguments, EvaluationContext evaluationContext) {
    String dateStr = arguments[0].toString();
    String format = arguments[1].toString();
    String localFinalFormatStr;
    if (parser != null) {
      // format was a literal and has already been converted in the constructor
      localFinalFormatStr = finalFormatStr;
    } else {
      DateAndTimeFormatParser localParser = new DateAndTimeFormatParser();
      localFinalFormatStr = getFinalFormat(localParser.parseFormat(format));
    }
    if (localFinalFormatStr == null) {
      return null;
    }

    return generateResultOnVariableList(dateStr, localFinalFormatStr,
        evaluationContext.getLocalTimeZone());
  }

  private Long generateResultOnVariableList(String dateStr, String format, TimeZone timeZone) {
    try {
      // A fresh formatter is built per call, so no formatter state is shared between evaluations.
      // parse may stop before the end of dateStr, leaving trailing text ignored.
      DateFormat dateFormat = new SimpleDateFormat(format);
      dateFormat.setTimeZone(timeZone);
      Date date = dateFormat.parse(dateStr);
      // Milliseconds are cut to whole seconds by integer division, e.g. 1500 ms gives 1 and -1500
      // ms gives -1.
      return date.getTime() / 1000;
    } catch (Exception e) {
      return null;
    }
  }

  private String getFinalFormat(List<String> localVariables) {
    // A null token list from the parser is passed straight through as a null format.
    if (localVariables == null) {
      return null;
    }
    // The exception thrown for an unsupported token is caught just below, which turns the whole
    // format into null.
    try {

      StringBuilder formatSb = new StringBuilder();
      for (String var : localVariables) {
        if (nonSupportedVarsInStrptime.contains(var)) {
          throw new IllegalArgumentException(
              "Date and time variables are not supported in strptime function");
        }
        formatSb.append(var);
      }
      return formatSb.toString();
    } catch (Exception e) {
      return null;
    }
  }
}
