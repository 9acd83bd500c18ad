/*
 * Reads configuration values from a process-wide singleton that checks the environment first and
 * then config.properties on the context class loader. A key such as db.host is looked up as the
 * variable DB_HOST, and the file is consulted only when that variable is unset.
 */
package com.splunk.commons.util;

import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PropertyUtil {
	private static final PropertyUtil instance = new PropertyUtil(System.getenv());
	private static final Logger logger = LoggerFactory.getLogger(PropertyUtil.class);
	@NotNull
	private final Properties props;
	private final Map<String, String> env;

	@NotNull
	public static PropertyUtil getInstance() {
		return instance;
	}

	private PropertyUtil(Map<String, String> environment) {
		String configFile = "config.properties";
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		props = new Properties();
		env = environment;

		// If the resource is missing or unreadable the exception is printed and props stays empty,
		// so lookups fall back to environment variables alone.
		try {
			try (InputStream stream = loader.getResourceAsStream(configFile)) {
				props.load(stream);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	public String getProperty(@NotNull String key) {
		String value = env.get(convertToEnvName(key));
		if (value == null) {
			value = props.getProperty(key);
		}
		logger.debug(String.format("key=%s", key));
		return value;
	}

	private static String convertToEnvName(@NotNull String key) {
		return key.replace('.', '_').toUpperCase();
	}
}
