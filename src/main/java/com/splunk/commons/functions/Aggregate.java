/*
 * Declares an empty type that every aggregate function signature takes first and returns.
 */
package com.splunk.commons.functions;

public class Aggregate {}
