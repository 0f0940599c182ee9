/*
 * Stand-in for the report engine's configuration (outside code that no registry serves): the named
 * settings of one scope.
 */
package com.inet.config;

import java.util.Properties;

public class Configuration {

	private final Properties properties = new Properties();

	public void putAll(Properties values) {
		properties.putAll(values);
	}
}
