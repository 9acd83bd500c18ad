/*
 * Bundles what one SPL parse needs: the query text, a metadata catalog, a compatibility level, a
 * deduplicated read-only set of query parameters and a clock. The shorter constructors supply an
 * empty parameter list, an empty query string or the system UTC clock, and all of them end in the
 * five-argument constructor. withSpl builds a copy around new text. Other code looks up parameters
 * by name through resolve, the QueryParameterResolver method that TimeSpecifierResolver depends
 * on.
 */
package com.splunk.commons;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.splunk.commons.functions.FunctionCatalog;

import java.time.Clock;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class SplParseContext implements QueryParameterResolver {
  @NotNull private final String spl;
  @NotNull private final MetadataCatalog metadataCatalog;
  @NotNull private final FunctionCatalog functionCatalog;
  @NotNull private final CompatibilityLevel compatibilityLevel;
  @NotNull private final Set<SplQueryParameter> queryParameters;
  @NotNull private final Clock clock;

  public SplParseContext(
      @NotNull String spl,
      @NotNull MetadataCatalog metadataCatalog,
      @NotNull CompatibilityLevel compatibilityLevel) {
    this(spl, metadataCatalog, compatibilityLevel, Collections.emptyList());
  }

  public SplParseContext(
      @NotNull String spl,
      @NotNull MetadataCatalog metadataCatalog,
      @NotNull CompatibilityLevel compatibilityLevel,
      @NotNull Iterable<SplQueryParameter> queryParameters) {
    this(spl, metadataCatalog, compatibilityLevel, queryParameters, Clock.systemUTC());
  }

  public SplParseContext(
      @NotNull MetadataCatalog metadataCatalog,
      @NotNull CompatibilityLevel compatibilityLevel,
      @NotNull Iterable<SplQueryParameter> queryParameters) {
    this("", metadataCatalog, compatibilityLevel, queryParameters, Clock.systemUTC());
  }

  public SplParseContext(
      @NotNull String spl,
      @NotNull MetadataCatalog metadataCatalog,
      @NotNull CompatibilityLevel compatibilityLevel,
      @NotNull Iterable<SplQueryParameter> queryParameters,
      @NotNull Clock clock) {
    Preconditions.checkNotNull(metadataCatalog);
    Preconditions.checkNotNull(compatibilityLevel);
    Preconditions.checkNotNull(queryParameters);
    Preconditions.checkNotNull(clock);

    this.spl = spl;
    this.metadataCatalog = metadataCatalog;
    this.compatibilityLevel = compatibilityLevel;
    // SplQueryParameter equality uses the name alone. When two parameters share a name, the
    // HashSet keeps the first one the iterable yields and drops the later one, and the result is
    // then wrapped read-only.
    this.queryParameters = Collections.unmodifiableSet(Sets.newHashSet(queryParameters));
    // Each instance, including every copy made by withSpl, gets its own new FunctionCatalog.
    this.functionCatalog = new FunctionCatalog();
    this.clock = clock;
  }

  @NotNull
  public String getSpl() {
    return spl;
  }

  @NotNull
  public SplParseContext withSpl(@NotNull String spl) {
    return new SplParseContext(spl, metadataCatalog, compatibilityLevel, queryParameters, clock);
  }

  @NotNull
  public MetadataCatalog getMetadataCatalog() {
    return metadataCatalog;
  }

  @NotNull
  public FunctionCatalog getFunctionCatalog() {
    return functionCatalog;
  }

  @NotNull
  public CompatibilityLevel getCompatibilityLevel() {
    return compatibilityLevel;
  }

  @NotNull
  public Set<SplQueryParameter> getQueryParameters() {
    return queryParameters;
  }

  @NotNull
  public Clock getClock() {
    return clock;
  }

  @NotNull
  @Override
  public Optional<SplQueryParameter> resolve(@NotNull String name) {
    MorePreconditions.checkNotEmpty(name);

    // The set holds at most one parameter per name, so findFirst returns that one or empty. Names
    // are compared case-sensitively with equals.
    return getQueryParameters().stream()
        .filter(qp -> qp.getName().equals(name))
        .findFirst();
  }
}
