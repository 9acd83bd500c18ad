package com.splunk.commons.search;

import lombok.Value;

import org.jetbrains.annotations.NotNull;

/**
 * Address of a DFS worker node.
 */
@Value
public class HostPort {
	String host;
	int port;

	/**
	 * Prints host:port, the form SPL lists workers in.
	 */
	@NotNull
	@Override
	public String toString() {
		return host + ':' + port;
	}
}
