/*
 * Loads the report server's optional settings file from the config folder once and copies each
 * entry into the system properties. The first call to getInstance does the loading, so it must
 * come before anything reads those system properties.
 */
package obvatia.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The settings of the report server (ReportServer.properties in its config folder), read once
 * when the report server starts and made system properties, where the report engine and the
 * report server read them.
 */
public class ReportServerPropertiesImpl {

	private static ReportServerPropertiesImpl instance;

	private final Properties properties = new Properties();

	private ReportServerPropertiesImpl() throws IOException {
		File f = new File(ABSFolders.getInstance().getConfigFolder(), "ReportServer.properties");
		// A missing file is not an error: the instance is still created and no system property is
		// set.
		if (f.isFile()) {
			try (InputStream in = new FileInputStream(f)) {
				properties.load(in);
			}
			// A system property that is already set, for instance by a -D option at start, keeps
			// its value, so the file only fills in what is missing.
			for (String name : properties.stringPropertyNames())
				if (System.getProperty(name) == null)
					System.setProperty(name, properties.getProperty(name));
		}
	}

	/**
	 * Synchronized so that concurrent first calls load the file once; if the constructor throws,
	 * instance stays null and the next call tries again.
	 */
	public static synchronized ReportServerPropertiesImpl getInstance() throws IOException {
		if (instance == null)
			instance = new ReportServerPropertiesImpl();
		return instance;
	}
}
