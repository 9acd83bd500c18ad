package com.splunk.commons.ast.nodes;

import java.util.Set;

/**
 * The execution properties of a plain command: none of the flags is set, and it needs no fields
 * of its own.
 */
public class CommandProperties {
    public boolean supportsRealtime() {
        return false;
    }

    public boolean shouldShortCircuit() {
        return false;
    }

    public boolean allowRemoteTimeline() {
        return false;
    }

    public boolean isOrderSensitive() {
        return false;
    }

    public boolean isCommandExternal() {
        return false;
    }

    public boolean requiresTimeDescOrder() {
        return false;
    }

    public void setRequiredFields(Set<String> requiredFields) {
        // A plain command adds no required fields.
    }

    public boolean requiresPrevStreaming() {
        return false;
    }

    public boolean startPaused() {
        return false;
    }
}
