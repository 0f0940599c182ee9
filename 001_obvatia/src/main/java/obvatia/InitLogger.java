/*
 * Configures log4j from a properties file that log4j re-reads whenever it changes, logs whether
 * that file can be read, and holds a log folder name that other code sets and reads.
 */
package obvatia;

import obvatia.exceptions.ExceptionHandlerServer;

import java.io.File;

import org.apache.log4j.PropertyConfigurator;

/**
 * This class is a utility class to set the log properties of log4j
 */
public class InitLogger {
	private static String logFolder = null;

	/**
	 * Milliseconds between checks of the properties file for changes: 30 * 1000 = 30000.
	 */
	private static long MODIFICATION_CHECK_DELAY = 30 * 1000; //30 seconds

	public static void initLogger(String fileName) {
		checkLogPropertiesFile(fileName);
		PropertyConfigurator.configureAndWatch(fileName, MODIFICATION_CHECK_DELAY);
	}

	public static void setLogFolder(String folderName) {
		logFolder = folderName;
	}

	public static String getLogFolder() {
		return logFolder;
	}

	/**
	 * Only logs the outcome, so initLogger still passes a missing file's name on to log4j.
	 */
	public static void checkLogPropertiesFile(String fileName) {
		File f = new File(fileName);
		if (f.exists() && f.canRead()) {

			ExceptionHandlerServer.addToLogOnly("Set log configuration file " + fileName + "", 2);

		} else {

			ExceptionHandlerServer.addToLogOnly("Log configuration file (" + fileName + ") not found!", 2);
		}
	}

}
