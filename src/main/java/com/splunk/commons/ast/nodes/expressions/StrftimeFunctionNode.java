package com.splunk.commons.ast.nodes.expressions;

import com.splunk.commons.functions.FunctionInfo;
import com.splunk.commons.visitors.EvaluationContext;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@ToString
@EqualsAndHashCode(callSuper = true)
public class StrftimeFunctionNode extends FunctionNode {

  private final DateAndTimeFormatParser parser;
  private final List<String> variables;

  public StrftimeFunctionNode(String functionName, List<TypeNode> args, FunctionInfo functionInfo) {
    super(functionName, args, functionInfo);
    // A literal format is parsed once here; a non-null parser marks that case. Any other format is
    // parsed on every call.
    if (args.size() == 2 && args.get(1) instanceof StringNode) {
      parser = new DateAndTimeFormatParser();
      variables = parser.parseFormat(((StringNode) args.get(1)).getValue());
    } else {
      parser = null;
      variables = null;
    }
  }

  /**
   * Formats epoch seconds, which may have a fraction, in the context's time zone. Returns null
   * when the time is not a number or the format has an unsupported variable.
   */
  public String doStrftime(Object[] arguments, EvaluationContext evaluationContext) {
    final BigDecimal time;
    try {
      time = new BigDecimal(arguments[0].toString());
    } catch (Exception e) {
      return null;
    }
    List<String> localVariables = variables;
    if (parser == null) {
      localVariables = new DateAndTimeFormatParser().parseFormat(arguments[1].toString());
    }
    if (localVariables == null) {
      return null;
    }

    return format(time, localVariables, evaluationContext.getLocalTimeZone());
  }

  private static String format(BigDecimal time, List<String> localVariables, TimeZone timeZone) {
    final BigDecimal seconds = time.setScale(0, RoundingMode.FLOOR);
    final long nanos = time.subtract(seconds).movePointRight(9).longValue();
    final Date date = new Date(seconds.longValue() * 1000 + nanos / 1000000);
    final StringBuilder sb = new StringBuilder();
    // Each variable is a SimpleDateFormat pattern, except the ones SimpleDateFormat cannot
    // express, which are written here: epoch seconds, sub-second digits and the C-locale date and
    // time forms.
    for (String var : localVariables) {
      switch (var) {
        case "%s":
          sb.append(seconds.longValue());
          break;
        case "SSSSSS":
          sb.append(String.format("%06d", nanos / 1000));
          break;
        case "n":
          sb.append(String.format("%09d", nanos));
          break;
        case "%x":
          sb.append(format(date, "MM/dd/yy", timeZone));
          break;
        case "%X":
          sb.append(format(date, "HH:mm:ss", timeZone));
          break;
        case "%c":
          sb.append(format(date, "EEE MMM d HH:mm:ss yyyy", timeZone));
          break;
        case "%+":
          sb.append(format(date, "EEE MMM d HH:mm:ss zzz yyyy", timeZone));
          break;
        default:
          sb.append(format(date, var, timeZone));
      }
    }
    return sb.toString();
  }

  private static String format(Date date, String pattern, TimeZone timeZone) {
    // A new SimpleDateFormat is built per call because the class is not thread-safe.
    DateFormat dateFormat = new SimpleDateFormat(pattern, Locale.ENGLISH);
    dateFormat.setTimeZone(timeZone);
    return dateFormat.format(date);
  }
}
