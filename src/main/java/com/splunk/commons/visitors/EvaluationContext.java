/*
 * Immutable holder of the evaluation time zone; the default context uses UTC.
 */
package com.splunk.commons.visitors;

import java.util.TimeZone;

import lombok.Value;

@Value
public class EvaluationContext {
    TimeZone localTimeZone;

    public static EvaluationContext defaultContext() {
        return new EvaluationContext(TimeZone.getTimeZone("UTC"));
    }
}
