/*
 * Points log4j at a properties file when the file exists and can be read, and keeps re-reading it
 * on change; otherwise it falls back to BasicConfigurator.
 */
package obvatia;

import obvatia.util.ExceptionHandler;

import java.io.File;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.PropertyConfigurator;

/**
 * Sets the log4j configuration of the client and station programs from their log4j.properties; the
 * file is watched, so changes take effect while the program runs.
 */
public class InitLoggerClient {

	/**
	 * The time between checks of the file for changes: 30 * 1000 = 30000 ms, so an edit takes
	 * effect within about 30 seconds.
	 */
	private static final long MODIFICATION_CHECK_DELAY = 30 * 1000;

	public static void initLogger(String fileName) {
		File f = new File(fileName);
		if (f.exists() && f.canRead()) {
			ExceptionHandler.addToLog("Set log configuration file " + fileName);
			PropertyConfigurator.configureAndWatch(fileName, MODIFICATION_CHECK_DELAY);
		} else {
			// without a configuration file log4j writes to the console
			ExceptionHandler.addToLog("Log configuration file (" + fileName + ") not found!");
			BasicConfigurator.configure();
		}
	}
}
