/*
 * Turns the earliest and latest query parameters into epoch seconds. Each value is fetched through
 * the QueryParameterResolver, converted by SplQueryParameter.toNode, then resolved in
 * parseAndResolve. Absolute values are returned directly, and relative time modifiers go through
 * RelativeTimeResolver with an anchor instant and zone read from the relativeTimeAnchor and
 * timezone parameters. When a parameter is absent, earliest falls back to a relative expression,
 * latest to the anchor, the anchor to the current instant and the zone to UTC.
 */
package com.splunk.commons;

import com.google.common.base.Preconditions;
import com.splunk.commons.ast.nodes.Node;
import com.splunk.commons.ast.nodes.expressions.NumberNode;
import com.splunk.commons.ast.nodes.expressions.RelativeTimeModifierNode;
import com.splunk.commons.ast.nodes.expressions.StringNode;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Optional;

import org.jetbrains.annotations.NotNull;

public class TimeSpecifierResolver {

  private static final String TIMEZONE_FIELD_NAME = "timezone";
  private static final String EARLIEST_FIELD_NAME = "earliest";
  private static final String LATEST_FIELD_NAME = "latest";
  private static final String RELATIVE_TIME_ANCHOR_FIELD_NAME = "relativeTimeAnchor";

  private static final String EARLIEST_DEFAULT_VALUE = "-24h@h";

  @NotNull private final QueryParameterResolver queryParameterResolver;

  public TimeSpecifierResolver(@NotNull QueryParameterResolver queryParameterResolver) {
    Preconditions.checkNotNull(queryParameterResolver);
    this.queryParameterResolver = queryParameterResolver;
  }

  /**
   * With no earliest parameter, the default string goes through toNode just like a supplied value,
   * so it becomes a relative time node only if RelativeTimeModifierNode.tryParse accepts it.
   */
  public long getResolvedEarliest() {
    // Pull out "earliest" from query parameters
    Node earliestNode = getQueryParameterNode(EARLIEST_FIELD_NAME, EARLIEST_DEFAULT_VALUE);
    // Parse "earliest" into AST nodes (based on its type)
    // resolve against relativeTimeAnchor field
    return parseAndResolve(earliestNode, EARLIEST_FIELD_NAME);
  }

  /**
   * The default here is the anchor's epoch seconds as a Long, which toNode turns into a number
   * node. With no anchor parameter, that is the current time read during this call.
   */
  public long getResolvedLatest() {
    // Pull out "latest" from query parameters
    Node latestNode =
        getQueryParameterNode(LATEST_FIELD_NAME, getRelativeTimeAnchor().getEpochSecond());
    // Parse "latest" into AST nodes (based on its type)
    // resolve against relativeTimeAnchor field
    return parseAndResolve(latestNode, LATEST_FIELD_NAME);
  }

  public long parseAndResolve(Node timeSpecifierNode, String fieldName)
      throws IllegalArgumentException {
    if (timeSpecifierNode instanceof StringNode) {
      // Only the exact lower-case text now maps to the anchor. Numeric strings never arrive here
      // because toNode already made them numbers, so any other string must be an instant
      // Instant.parse accepts.
      if (((StringNode) timeSpecifierNode).getValue().equals("now")) {
        return getRelativeTimeAnchor().getEpochSecond();
      }

      try {
        return Instant.parse(((StringNode) timeSpecifierNode).getValue()).getEpochSecond();
      } catch (DateTimeParseException e) {
        throw new IllegalArgumentException(
            "Could not resolve time specifier field: " + fieldName, e);
      }
    } else if (timeSpecifierNode instanceof NumberNode) {
      try {
        // Round-tripping through Instant leaves the value unchanged but rejects seconds outside
        // Instant's range with a DateTimeException, which is reported as an
        // IllegalArgumentException.
        Instant epochVal =
            Instant.ofEpochSecond(((NumberNode) timeSpecifierNode).getValue().longValue());
        return epochVal.getEpochSecond();
      } catch (DateTimeException e) {
        throw new IllegalArgumentException(
            "Could not resolve time specifier field: " + fieldName, e);
      }
    } else if (timeSpecifierNode instanceof RelativeTimeModifierNode) {
      return resolveRelativeTime((RelativeTimeModifierNode) timeSpecifierNode);
    } else {
      // Other node kinds, for example those built from a boolean or null parameter, are not time
      // specifiers.
      throw new IllegalArgumentException("Could not resolve time specifier field: " + fieldName);
    }
  }

  private long resolveRelativeTime(@NotNull RelativeTimeModifierNode relativeTimeNode) {

    // The anchor and zone are re-read from the parameters on every call. With no anchor parameter,
    // each call therefore sees a fresh current instant.
    Instant relativeTimeAnchor = getRelativeTimeAnchor();
    ZoneId timezone = getTimeZone();

    // Create RelativeTimeResolver,
    RelativeTimeResolver relativeTimeResolver =
        new RelativeTimeResolver(relativeTimeAnchor, timezone);
    // resolve time specifier
    // return the values
    Instant resolved = relativeTimeResolver.resolve(relativeTimeNode.getRelativeTimeModifiers());

    return resolved.getEpochSecond();
  }

  @NotNull
  public Node getQueryParameterNode(String queryParameterName, Object defaultValue) {
    Optional<SplQueryParameter> queryParameterOpt = this.queryParameterResolver.resolve(queryParameterName);
    if (!queryParameterOpt.isPresent()) {
      // The default is wrapped in a temporary parameter so it goes through the same type-based
      // conversion as a supplied value.
      SplQueryParameter queryParameter = new SplQueryParameter(queryParameterName, defaultValue);
      return queryParameter.toNode();
    }
    return queryParameterOpt.get().toNode();
  }

  private Instant getRelativeTimeAnchor() {
    Optional<SplQueryParameter> relativeTimeAnchorOpt =
        queryParameterResolver.resolve(RELATIVE_TIME_ANCHOR_FIELD_NAME);

    // Instant.now() reads the system clock directly; no Clock object is consulted here.
    if (!relativeTimeAnchorOpt.isPresent()) {
      return Instant.now();
    }

    SplQueryParameter relativeTimeAnchor = relativeTimeAnchorOpt.get();

    if (!(relativeTimeAnchor.getValue() instanceof String)) {
      throw new IllegalArgumentException(
          "Unexpected type for " + RELATIVE_TIME_ANCHOR_FIELD_NAME + " in query parameters.");
    }

    String relativeTimeAnchorStr = (String) relativeTimeAnchor.getValue();
    // Check if the value looks like a number, otherwise parse it as ISO time
    if (!relativeTimeAnchorStr.contains("-")) {
      try {
        return Instant.ofEpochSecond(Long.parseLong(relativeTimeAnchorStr));
      } catch (@NotNull DateTimeException | NumberFormatException e) {
        throw new IllegalArgumentException(
                "Unable to parse value for " + RELATIVE_TIME_ANCHOR_FIELD_NAME + " in query parameters.", e);
      }
    }

    try {
      return Instant.parse(relativeTimeAnchorStr);
    } catch (DateTimeParseException e) {
      throw new IllegalArgumentException(
          "Unable to parse value for " + RELATIVE_TIME_ANCHOR_FIELD_NAME + " in query parameters.",
          e);
    }
  }

  private ZoneId getTimeZone() {
    Optional<SplQueryParameter> timeZoneOpt = queryParameterResolver.resolve(TIMEZONE_FIELD_NAME);

    // default to UTC
    if (!timeZoneOpt.isPresent()) {
      return ZoneId.of("Etc/UTC");
    }

    SplQueryParameter timeZone = timeZoneOpt.get();

    if (!(timeZone.getValue() instanceof String)) {
      throw new IllegalArgumentException(
          "Unexpected type for " + TIMEZONE_FIELD_NAME + " in query parameters.");
    }

    // Unknown or malformed zone ids make ZoneId.of throw a DateTimeException, which is rethrown as
    // an IllegalArgumentException.
    try {
      return ZoneId.of((String) timeZone.getValue());
    } catch (DateTimeException e) {
      throw new IllegalArgumentException(
          "Invalid value for " + TIMEZONE_FIELD_NAME + " in query parameters.", e);
    }
  }
}
