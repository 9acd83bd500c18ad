/*
 * Checks that PropertyUtil reads a setting from the environment under its upper-cased name and
 * returns null when neither the environment nor config.properties has it.
 */
package com.splunk.commons.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** Settings from the environment, then from config.properties. */
class PropertyUtilTest {

  @Test
  void readsTheEnvironmentUnderTheUpperCasedNameThenTheShippedConfigFile() {
    // The properties file must be on the test classpath.
    assertNotNull(PropertyUtil.class.getClassLoader().getResource("config.properties"));
    PropertyUtil properties = PropertyUtil.getInstance();
    // Asking for "path" returns the PATH environment variable.
    assertEquals(System.getenv("PATH"), properties.getProperty("path"));
    assertNull(properties.getProperty("no.such.setting"));
  }
}
