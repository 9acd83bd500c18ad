package com.splunk.commons.util;

/**
 * Partitioning methods of rdout. The names are mixed-case, as written.
 */
public enum RDPartition {
    Hash,
    Range,
    VirtualPartitioning,
    Serial
}
