/*
 * Reports whether a field name is _time, host, source or sourcetype; null and any other name give
 * false.
 */
package com.splunk.commons.util;

import org.jetbrains.annotations.Nullable;

public final class IndexingUtils {
	private IndexingUtils() {}

	public static boolean isIndexedField(@Nullable String fieldName)
	{
		if (fieldName == null) {
			return false;
		}

		switch (fieldName) {
			case "_time":
			case "host":
			case "source":
			case "sourcetype":
				return true;

			default:
				return false;
		}
	}
}
