/*
 * Series naming modes for a timewrap command.
 */
package com.splunk.commons.ast.nodes.commands;

public enum TimewrapSeries
{
    RELATIVE,
    EXACT,
    SHORT
}
