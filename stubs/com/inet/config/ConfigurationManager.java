/*
 * Stand-in for the report engine's configuration manager (outside code that no registry serves): it keeps
 * configurations by scope and name, and which one is current.
 */
package com.inet.config;

import java.util.HashMap;
import java.util.Map;

public class ConfigurationManager {

	private static final ConfigurationManager INSTANCE = new ConfigurationManager();

	private final Map<String, Configuration> configurations = new HashMap<String, Configuration>();
	private Configuration current;

	public static ConfigurationManager getInstance() {
		return INSTANCE;
	}

	public synchronized Configuration get(int scope, String name) {
		return configurations.get(scope + "/" + name);
	}

	public synchronized Configuration create(int scope, String name) {
		Configuration config = new Configuration();
		configurations.put(scope + "/" + name, config);
		return config;
	}

	public synchronized void setCurrent(Configuration config) {
		current = config;
	}
}
