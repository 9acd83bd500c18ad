/*
 * Checks a few names against the processor set that the DFSSupportedProcessors singleton reports
 * as supported.
 */
package com.splunk.commons.search;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The processors distributed search runs. */
class DFSSupportedProcessorsTest {

  @Test
  void knowsTheProcessorsDistributedSearchRuns() {
    DFSSupportedProcessors processors = DFSSupportedProcessors.getInstance();
    assertTrue(processors.isProcessorSupported("stats"));
    assertTrue(processors.isProcessorSupported("dedup"));
    assertFalse(processors.isProcessorSupported("rex"));
  }
}
