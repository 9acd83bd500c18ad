/*
 * Result of an assertion: OK or FAILED, with no detail attached.
 */
package com.splunk.commons.visitors;

public enum AssertionStatus {
    OK,
    FAILED
}
