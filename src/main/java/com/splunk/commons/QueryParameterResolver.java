/*
 * Looks up a query parameter by name and returns an empty Optional when none matches.
 */
package com.splunk.commons;

import java.util.Optional;

import org.jetbrains.annotations.NotNull;

@FunctionalInterface
public interface QueryParameterResolver {

  @NotNull
  Optional<SplQueryParameter> resolve(@NotNull String parameterName);
}
