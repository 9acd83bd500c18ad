/*
 * Holds an eagerly created singleton set of nine processor names and answers whether a given name
 * is in it. The set is filled once in the private constructor and nothing in the class changes it
 * afterwards.
 */
package com.splunk.commons.search;

import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

// Hardcoded set of processor names that DFS supports.
public final class DFSSupportedProcessors {
	private static final DFSSupportedProcessors instance = new DFSSupportedProcessors();

	@NotNull
	private final Set<String> supportedProcessors;

	private DFSSupportedProcessors() {
		this.supportedProcessors = new HashSet<>();
		loadProcessors();
	}

	private void loadProcessors() {
		this.supportedProcessors.add("stats");
		this.supportedProcessors.add("join");
		this.supportedProcessors.add("sort");
		this.supportedProcessors.add("head");
		this.supportedProcessors.add("tail");
		this.supportedProcessors.add("filter");
		this.supportedProcessors.add("eval");
		this.supportedProcessors.add("fields");
		this.supportedProcessors.add("dedup");
	}

	@NotNull
	public static DFSSupportedProcessors getInstance() {
		return instance;
	}

	/**
	 * Exact, case-sensitive match: "Stats" or " stats" give false, and null gives false from
	 * HashSet.
	 */
	public boolean isProcessorSupported(String processorName) {
		return this.supportedProcessors.contains(processorName);
	}
}
