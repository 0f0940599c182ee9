/*
 * Stand-in for the report engine's data source configurations (outside code that no registry serves):
 * configurations are imported from a file in the JDK's XML properties format (an entry a data source, its
 * name as the key) for a scope (1 user, 2 system), and can then be looked up by name.
 */
package com.inet.report.config.datasource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class DataSourceConfigurationManager {

	private static final Map<Integer, Properties> SCOPES = new HashMap<Integer, Properties>();

	public static synchronized boolean exists(String name) {
		for (Properties p : SCOPES.values())
			if (p.containsKey(name))
				return true;
		return false;
	}

	public static synchronized void importDataSourceConfigurations(int scope, File file) throws IOException {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			p.loadFromXML(in);
		}
		SCOPES.computeIfAbsent(scope, k -> new Properties()).putAll(p);
	}
}
