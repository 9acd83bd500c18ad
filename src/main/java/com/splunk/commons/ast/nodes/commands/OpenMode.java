/*
 * Six modes: create, read, three update variants, and delete.
 */
package com.splunk.commons.ast.nodes.commands;

public enum OpenMode {
    CREATE,
    READ,
    UPDATE_AND_APPEND,
    UPDATE_AND_APPLY_DELTA,
    UPDATE_AND_REPLACE,
    DELETE
}
