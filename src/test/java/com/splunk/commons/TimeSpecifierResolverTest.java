/*
 * Checks how earliest and latest times are worked out from query parameters and how relative time
 * strings resolve against an anchor instant and time zone. The resolver helper builds a
 * TimeSpecifierResolver over a map of named parameters, so those tests go through parameter
 * lookup, parsing and resolution together. The resolve helper skips parameters and applies parsed
 * relative-time modifiers straight to a fixed anchor and zone. Bad parameter values are expected
 * to surface as IllegalArgumentException when earliest is read.
 */
package com.splunk.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.splunk.commons.ast.nodes.expressions.RelativeTimeModifierNode;

import java.time.Instant;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class TimeSpecifierResolverTest {

  private static final ZoneId NEW_YORK = ZoneId.of("America/New_York");

  /**
   * Takes alternating names and values, so an odd count fails on the missing value, and a repeated
   * name keeps its last value because HashMap.put replaces it; names not given come back from the
   * lookup as an empty Optional.
   */
  private static TimeSpecifierResolver resolver(Object... nameValuePairs) {
    Map<String, SplQueryParameter> parameters = new HashMap<>();
    for (int i = 0; i < nameValuePairs.length; i += 2) {
      String name = (String) nameValuePairs[i];
      parameters.put(name, new SplQueryParameter(name, nameValuePairs[i + 1]));
    }
    return new TimeSpecifierResolver(name -> Optional.ofNullable(parameters.get(name)));
  }

  /**
   * The anchor is parsed as an ISO instant, so tests using this helper control "now" exactly and
   * never depend on the clock.
   */
  private static Instant resolve(String anchor, ZoneId zone, String relativeTime) {
    return new RelativeTimeResolver(Instant.parse(anchor), zone)
        .resolve(RelativeTimeModifierNode.parse(relativeTime).getRelativeTimeModifiers());
  }

  /** Earliest given as relative, ISO and epoch values, against ISO and epoch anchors. */
  @Test
  void resolvesEarliestAndLatestFromQueryParameters() {
    // The ISO anchor and the epoch 1577882096 are the same instant: 1577836800 is midnight and
    // 12:34:56 adds 45296 seconds.
    String anchor = "2020-01-01T12:34:56Z";
    // -1d moves the anchor to the previous day and @d snaps to its midnight in UTC, since no time
    // zone is given.
    assertEquals(
        Instant.parse("2019-12-31T00:00:00Z").getEpochSecond(),
        resolver("relativeTimeAnchor", anchor, "earliest", "-1d@d").getResolvedEarliest());
    // In New York the anchor is 07:34:56 local time, so @d snaps to local midnight, which is 05:00
    // UTC.
    assertEquals(
        Instant.parse("2020-01-01T05:00:00Z").getEpochSecond(),
        resolver("relativeTimeAnchor", anchor, "timezone", "America/New_York", "earliest", "@d")
            .getResolvedEarliest());
    assertEquals(
        1577836800L,
        resolver("earliest", "2020-01-01T00:00:00Z").getResolvedEarliest());
    // The same instant is accepted as an ISO string, a Long and a numeric string.
    assertEquals(1577836800L, resolver("earliest", 1577836800L).getResolvedEarliest());
    assertEquals(1577836800L, resolver("earliest", "1577836800").getResolvedEarliest());
    // With the epoch anchor, -1h gives 11:34:56 and @h drops the minutes and seconds to give
    // 11:00.
    assertEquals(
        Instant.parse("2020-01-01T11:00:00Z").getEpochSecond(),
        resolver("relativeTimeAnchor", "1577882096", "earliest", "-1h@h").getResolvedEarliest());
    assertEquals(
        1577882096L, resolver("relativeTimeAnchor", anchor, "latest", "now").getResolvedLatest());
    // With no latest parameter, latest resolves to the anchor itself, the same as "now".
    assertEquals(1577882096L, resolver("relativeTimeAnchor", anchor).getResolvedLatest());
  }

  @ParameterizedTest
  @CsvSource({
    "earliest, yesterday",
    "earliest, true",
    "timezone, Mars/Base",
    "relativeTimeAnchor, 2020-13-45",
    "relativeTimeAnchor, soon",
  })
  void badTimeSpecifierIsRejected(String name, String value) {
    // "true" becomes a Boolean so a value that is not a string is also tested.
    Object parameterValue = value.equals("true") ? (Object) Boolean.TRUE : value;
    // The later pair wins, so "earliest" is replaced when it is the parameter under test.
    TimeSpecifierResolver resolver = resolver("earliest", "-1h", name, parameterValue);
    // Bad time zones and anchors also fail through getResolvedEarliest, because resolving "-1h"
    // needs both.
    assertThrows(IllegalArgumentException.class, resolver::getResolvedEarliest);
  }

  /** Each unit kind as an amount followed by a snap to the same unit. */
  @ParameterizedTest
  @CsvSource({
    "-1s@s,     2020-05-20T12:34:55Z",
    "-1m@m,     2020-05-20T12:33:00Z",
    "-1h@h,     2020-05-20T11:00:00Z",
    "-1d@d,     2020-05-19T00:00:00Z",
    "-1w@w,     2020-05-10T00:00:00Z",
    "-1mon@mon, 2020-04-01T00:00:00Z",
    "-1q@q,     2020-01-01T00:00:00Z",
    "-1y@y,     2019-01-01T00:00:00Z",
    "-1ms@ms,   2020-05-20T12:34:56.788Z",
    "-1us@us,   2020-05-20T12:34:56.788999Z",
    "-1cs@cs,   2020-05-20T12:34:56.770Z",
    "-1ds@ds,   2020-05-20T12:34:56.600Z",
  })
  void resolvesEachTimeUnit(String relativeTime, String expected) {
    // Against 12:34:56.789 UTC each row first subtracts one unit, then truncates to that unit; for
    // example -1cs gives .779 and @cs gives .770, while -1w lands on a Wednesday and @w goes back
    // to Sunday the 10th.
    assertEquals(
        Instant.parse(expected),
        resolve("2020-05-20T12:34:56.789Z", ZoneId.of("UTC"), relativeTime));
  }

  /** Snaps are taken in the given time zone, including the day-of-week snap. */
  @Test
  void snapsInTimeZone() {
    // Subtracting a day and snapping happen in New York time, so midnight there is 05:00 UTC.
    assertEquals(
        Instant.parse("2019-12-31T05:00:00Z"),
        resolve("2020-01-01T12:34:56Z", NEW_YORK, "-1d@d"));
    // @w1 snaps to Monday midnight in New York: the Wednesday anchor goes back to the 30th at
    // 05:00 UTC.
    assertEquals(
        Instant.parse("2019-12-30T05:00:00Z"),
        resolve("2020-01-01T12:34:56Z", NEW_YORK, "@w1"));
  }
}
