/*
 * Holds a value whose exact runtime class must be one of the subclass's getAlternatives; any other
 * class fails construction.
 */
package com.splunk.commons.functions;

import org.jetbrains.annotations.NotNull;

public abstract class UnionType {

  @NotNull private final Object value;
  @NotNull private final Class<?> concreteType;

  protected UnionType(@NotNull Object object) {
    value = object;
    // getAlternatives runs here, before any subclass fields are set; a null object throws
    // NullPointerException.
    concreteType = check(object.getClass());
  }

  @NotNull
  public abstract Class<?>[] getAlternatives();

  @NotNull
  public Object getValue() {
    return value;
  }

  @NotNull
  public Class<?> getConcreteType() {
    return concreteType;
  }

  @NotNull
  private Class<?> check(@NotNull Class<?> actual) {
    for (Class<?> c : getAlternatives()) {
      // Exact match only: with alternatives {Number}, an Integer value throws
      // IllegalStateException.
      if (c == actual) {
        return actual;
      }
    }

    throw new IllegalStateException(
            "The class " + actual.getName() + " is not part of the UnionType.");
  }
}
