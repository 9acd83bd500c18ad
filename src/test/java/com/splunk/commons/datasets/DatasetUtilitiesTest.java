/*
 * Checks the capability string and prevalence parsing. DatasetCapabilities reads each flag from a
 * fixed position in the string, writes the same string back, and compares sets by subset;
 * Prevalence.fromString accepts both codes and names without regard to case.
 */
package com.splunk.commons.datasets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Capability strings and prevalence codes. */
class DatasetUtilitiesTest {

  @Test
  void readsEachCapabilityFromItsPositionInTheString() {
    DatasetCapabilities kafka = new DatasetCapabilities(DatasetCapabilities.KAFKA_PROVIDER);
    assertTrue(kafka.canRead());
    assertFalse(kafka.canReadHistorical());
    assertTrue(kafka.canReadContinuousStream());
    assertTrue(kafka.canReadPartitioned());
    assertFalse(kafka.canReadFiltered());
    assertTrue(kafka.canWrite());
    assertTrue(kafka.canWriteNew());
    assertFalse(kafka.canWriteReplacement());
    assertTrue(kafka.canWriteMore());
    assertFalse(kafka.canWriteDelta());
    // toString returns the string the object was built from.
    assertEquals(DatasetCapabilities.KAFKA_PROVIDER, kafka.toString());

    DatasetCapabilities spl = new DatasetCapabilities(DatasetCapabilities.SPL_PROVIDER);
    // Every capability of the SPL provider is also held by the MSSQL provider, while Kafka has
    // capabilities that SPL lacks.
    assertTrue(spl.isSubsetOf(new DatasetCapabilities(DatasetCapabilities.MSSQL_PROVIDER)));
    assertFalse(kafka.isSubsetOf(spl));
    // A string not in the expected form is rejected when it is constructed.
    assertThrows(IllegalArgumentException.class, () -> new DatasetCapabilities("1100-1111"));
  }

  @Test
  void prevalenceAcceptsCodesAndNamesInAnyCase() {
    // A one-letter code in lower case resolves the same way as a full name.
    assertEquals(Prevalence.SOME, Prevalence.fromString("s"));
    assertEquals(Prevalence.ALL, Prevalence.fromString("all"));
    assertEquals("U", Prevalence.fromString("Unknown").stringValue());
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> Prevalence.fromString("x"));
    // Unknown input fails with a message that quotes the rejected string.
    assertEquals("String \"x\" can't be converted to Prevalence.", e.getMessage());
  }
}
