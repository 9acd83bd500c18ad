/*
 * Name and value pair marked with SplParameterSet; the name must be non-empty, while the value may
 * be any object, including null.
 */
package com.splunk.commons.functions;

import com.splunk.commons.MorePreconditions;

import org.jetbrains.annotations.NotNull;

@SplParameterSet
public class JsonKeyValuePair {
  @NotNull public final String name;
  public final Object value;

  public JsonKeyValuePair(@NotNull String name, Object value) {
    MorePreconditions.checkNotEmpty(name);
    this.name = name;
    this.value = value;
  }
}
