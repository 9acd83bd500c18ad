package com.splunk.commons.ast.nodes;

import org.jetbrains.annotations.NotNull;

/**
 * Kinds of commands, each mapping to a pipeline name.
 */
public enum CommandType {
    SP_STREAM,
    SP_STATEFUL,
    SP_EVENTS,
    SP_STREAMREPORT,
    SP_REPORT,
    // Pseudo types for internal or unknown commands
    INTERNAL,
    UNKNOWN;

    @NotNull
    public String toPipeline() {
        switch (this) {
            case SP_STREAM:
                return "streaming";
            case SP_STATEFUL:
                return "stateful";
            case SP_EVENTS:
                return "events";
            case SP_STREAMREPORT:
                return "streamreport";
            // SP_REPORT, INTERNAL and UNKNOWN all map to "report".
            default:
                return "report";
        }
    }

}
