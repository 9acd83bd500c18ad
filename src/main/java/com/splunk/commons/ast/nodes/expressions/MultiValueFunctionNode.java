/*
 * Evaluates multivalue functions over field values held as Object arrays, with a scalar argument
 * treated as a one-element multivalue. Each public do-method takes the already-evaluated argument
 * array and returns a new array or scalar, typically returning null for null or empty input and
 * dropping null elements. doIndex parses its index arguments with convertToInteger and then hands
 * slicing to index. Construction only forwards to FunctionNode, so the node holds no state beyond
 * what it inherits.
 */
package com.splunk.commons.ast.nodes.expressions;

import com.splunk.commons.functions.FunctionInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.ToString;

@ToString
@EqualsAndHashCode(callSuper = true)
public class MultiValueFunctionNode extends FunctionNode {

  public MultiValueFunctionNode(final String functionName, final List<TypeNode> args,
      final FunctionInfo functionInfo) {
    super(functionName, args, functionInfo);
  }

  /**
   * Flattens one level: array arguments contribute their non-null elements and scalar arguments
   * are added as they are, so (["a", null], null, "b") yields ["a", "b"]. An all-null or empty
   * input gives null rather than an empty array.
   */
  public Object[] doAppend(final Object[] args) {
    final List<Object> result = new ArrayList<>();
    for (final Object arg : args) {
      if (arg instanceof Object[]) {
        result.addAll(Arrays.stream((Object[]) arg).filter(x -> x != null).collect(Collectors.toList()));
      } else if (arg != null) {
        result.add(arg);
      }
    }
    return result.size() > 0 ? result.stream().toArray(Object[]::new) : null;
  }

  /**
   * Counts the non-null elements of the first argument as a Long, so ["a", null, "b"] gives 2 and
   * [null] gives 0. An empty array or a null scalar gives null, and any other scalar counts as 1.
   */
  public Object doCount(final Object[] args) {
    if (args[0] instanceof Object[]) {
      return ((Object[]) args[0]).length == 0 ? null : Long.valueOf(Arrays.stream((Object[]) args[0]).filter(x -> x != null).count());
    } else {
      return args[0] != null ? 1L : null;
    }
  }

  public Object[] doDedup(final Object[] args) {
    if (args[0] == null) {
      return null;
    } else if (!(args[0] instanceof Object[])) {
      return new Object[]{args[0]};
    } else {
      final Object[] toDedup = (Object[]) args[0];
      final Set<String> existingElements = new HashSet<>();
      final List<Object> result = new ArrayList<>();

      for (final Object val : toDedup) {
        // Duplicates are detected by toString, so Integer 1 and String "1" count as the same value
        // and only the first one seen is kept; order of first appearance is preserved.
        if (val != null && !existingElements.contains(val.toString())) {
          result.add(val);
          existingElements.add(val.toString());
        }
      }

      final Object[] retVal = new Object[result.size()];
      return result.toArray(retVal);
    }
  }

  /**
   * Returns the slice of the first argument from the second argument to the optional third, both
   * inclusive. With only two arguments, the single element at that index comes back as a
   * one-element array, and a scalar first argument comes back wrapped whatever the indexes are.
   */
  public Object[] doIndex(final Object[] args) {
    if (!(args[0] instanceof Object[])) {
      return new Object[]{args[0]};
    }

    final Object[] multiValues = (Object[]) args[0];

    if (multiValues == null || multiValues.length == 0) {
      return null;
    }

    Integer startIndex = 0;
    Integer endIndex = 0;
    // Non-Integer indexes such as a Long or the String "2" are parsed through their text; anything
    // unparsable, like "2.5", makes the whole call return null.
    if (!(args[1] instanceof Integer)) {
      startIndex = convertToInteger(args[1]);
      if (startIndex == null) { return null; }
    } else {
      startIndex = (Integer) args[1];
    }

    if (args.length == 3) {
      if (!(args[2] instanceof Integer)) {
        endIndex = convertToInteger(args[2]);
        if (endIndex == null) { return null; }
      } else {
        endIndex = (Integer) args[2];
      }
    } else {
      endIndex = startIndex;
    }

    return index(multiValues, startIndex, endIndex);
  }

  /**
   * Returns null instead of throwing for unparsable text, and also for a null argument, since its
   * toString throws inside the try.
   */
  private Integer convertToInteger(final Object obj) {
    try {
      return Integer.parseInt(obj.toString());
    } catch (final Exception ex) {
      return null;
    }
  }

  /**
   * Negative indexes count from the end: with five values, start -2 and end -1 become 3 and 4 and
   * select the last two. A start still negative after shifting is clamped to 0, and an end past
   * the last element is clamped to length minus one. If the start then lies beyond the end, as
   * with start 7 on five values, the result is null.
   */
  private Object[] index(final Object[] multiValues, int startIndex, int endIndex) {
    final int length = multiValues.length;

    if (startIndex < 0) {
      startIndex += length;
      if (startIndex < 0) {
        startIndex = 0;
      }
    }

    if (endIndex < 0) {
      endIndex += length;
    }

    if (endIndex >= length) {
      endIndex = length - 1;
    }

    if (startIndex > endIndex) {
      return null;
    }

    return Arrays.copyOfRange(multiValues, startIndex, endIndex + 1);
  }

  public Object doJoin(final Object[] args) {
    if (args[0] == null || args[1] == null) {
      return null;
    } else if (!(args[0] instanceof Object[])) {
      return args[0];
    } else {
      final Object[] multiValues = ((Object[]) args[0]);
      final String delimiter = args[1].toString();

      if (multiValues.length == 0) {
        return null;
      } else if (multiValues.length == 1) {
        // A single element is returned unconverted, while two or more are stringified and joined
        // after dropping nulls, so ["a", null, "b"] with "-" gives "a-b".
        return multiValues[0];
      } else {
        final Object[] nullFiltered = Arrays.stream((multiValues)).filter(x -> x != null).toArray(Object[]::new);
        return String.join(delimiter, Arrays.stream(nullFiltered).map(Object::toString).toArray(String[]::new));
      }
    }
  }

  public Object[] doSort(final Object[] args) {
    if (args[0] == null) {
      return null;
    } else if (!(args[0] instanceof Object[])) {
      return new Object[]{args[0]};
    } else {
      final Object[] argValues = ((Object[]) args[0]);
      if (argValues.length == 0) {
        return null;
      } else {
        // Sorting compares toString values, so numbers order as text, putting 10 before 9; null
        // elements are dropped.
        return Arrays.stream(argValues).filter(val -> val != null).sorted(Comparator.comparing(Object::toString)).toArray(Object[]::new);
      }
    }
  }

  /*
   * Either argument may be a multivalue or a single value;
   * a single value (non-array type) is treated as a one-element multivalue.
   * */
  public Object[] doZip(final Object[] args) {
    final String defaultDelimiter = ",";
    String delimiter = null;

    // A third argument overrides the default comma delimiter, and an explicit null delimiter makes
    // the whole result null.
    if (args.length == 3) {
      if (args[2] == null) {
        return null;
      }
      delimiter = args[2].toString();
    } else {
      delimiter = defaultDelimiter;
    }

    // A null argument becomes a one-element array holding null, which the loop renders as an empty
    // string.
    final Object[] left = args[0] instanceof Object[] ? ((Object[]) args[0]) : new Object[]{args[0]};
    final Object[] right = args[1] instanceof Object[] ? ((Object[]) args[1]) : new Object[]{args[1]};
    // Pairs stop at the shorter side, so ["a", "b", "c"] and [1, 2] with the default delimiter
    // give ["a,1", "b,2"].
    final int resultLength = Math.min(left.length, right.length);
    final String[] result = new String[resultLength];

    for (int i = 0; i < resultLength; i++) {
      result[i] = String.join(delimiter, left[i] != null ? left[i].toString() : "", right[i] != null ? right[i].toString() : "");
    }

    return result;
  }

}
