/*
 * Alignment choices for a timewrap command.
 */
package com.splunk.commons.ast.nodes.commands;

public enum TimewrapAlign
{
    END,
    NOW
}
