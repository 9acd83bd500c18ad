/*
 * Lists the compatibility levels handed to the SPL v2 parser with each parse.
 */
package com.splunk.commons;

public enum CompatibilityLevel {
  V2BETA1,
  LATEST,
}
