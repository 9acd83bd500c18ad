package com.splunk.commons.ast.nodes;

import java.util.List;
import java.util.Set;

/**
 * Execution properties of a command in the pipeline.
 */
public interface ICommandProperties {
    boolean supportsRealtime();

    boolean shouldShortCircuit();

    boolean isGenerating();

    boolean allowRemoteTimeline();

    boolean isOrderSensitive();

    boolean isCommandExternal();

    boolean requiresTimeDescOrder();

    /**
     * Receives the fields the later commands need; commands add the fields they read themselves.
     */
    void setRequiredFields(Set<String> requiredFields);

    boolean requiresPrevStreaming();

    boolean startPaused();

    void setOrderInfo(CommandOrderInfo commandOrderInfo);

    void setColumnOrder(List<String> columnOrder);
}
