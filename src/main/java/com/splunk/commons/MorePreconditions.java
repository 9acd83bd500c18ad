package com.splunk.commons;

import com.google.common.base.Preconditions;

import java.util.Collection;
import java.util.Objects;

/**
 * Additional static method preconditions on top of Guava's {@link Preconditions#checkNotNull}.
 */
public final class MorePreconditions {

  /**
   * Holds static helpers only and cannot be instantiated.
   */
  private MorePreconditions() {}

  /**
   * Throws {@link NullPointerException} if the passed in String is null and {@link
   * IllegalArgumentException} if the passed in String is empty or whitespace, otherwise returns the
   * String unmodified.
   */
  public static String checkNotEmpty(String argument) {

    Preconditions.checkNotNull(argument);

    // trim() strips all characters up to U+0020, so strings such as "  " or "\t\n" also fail.
    if (argument.trim().isEmpty()) {
      throw new IllegalArgumentException("String argument cannot be empty or whitespace.");
    }

    return argument;
  }

  /**
   * Throws {@link NullPointerException} if the passed in Collection is null and {@link
   * IllegalArgumentException} if the passed in Collection is empty, otherwise returns the
   * Collection unmodified.
   */
  public static <T> Collection<T> checkNotEmpty(Collection<T> argument) {

    Preconditions.checkNotNull(argument);

    // Only emptiness is checked here. Null elements pass; use checkCollectionItemsNotNull for
    // those.
    if (argument.isEmpty()) {
      throw new IllegalArgumentException("Collection argument cannot be empty.");
    }

    return argument;
  }

  /**
   * Throws {@link NullPointerException} if the passed in Collection is null and {@link
   * IllegalArgumentException} if the passed in Collection has at least one element which is null,
   * otherwise returns the Collection unmodified.
   */
  public static <T> Collection<T> checkCollectionItemsNotNull(Collection<T> argument) {

    Preconditions.checkNotNull(argument);

    // An empty collection passes this check; it fails only when at least one element is null.
    if (argument.stream().anyMatch(Objects::isNull)) {
      throw new IllegalArgumentException("Collection argument cannot have null element.");
    }

    return argument;
  }
}
