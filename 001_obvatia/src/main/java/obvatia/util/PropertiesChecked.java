/*
 * Properties with checked lookups. load(String) remembers the file name that the missing-setting
 * message quotes. Both getProperty overloads trim the values they find and send a missing
 * mandatory key to missing, which logs it, shows a dialog unless the environment is headless, and
 * always throws.
 */
package obvatia.util;

import java.awt.Component;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.MissingResourceException;
import java.util.Properties;

import javax.swing.JOptionPane;

/**
 * The settings file of a program. A setting asked for as mandatory that the file does not hold
 * is reported to the user (over the given window) and to the log, and ends the start with a
 * MissingResourceException.
 */
public class PropertiesChecked extends Properties {

	private static final long serialVersionUID = 1L;

	private final transient Component parent;
	private String fileName = "";

	public PropertiesChecked(Component parent) {
		this.parent = parent;
	}

	/** Loads the settings file. */
	public void load(String fileName) throws IOException {
		// Kept even if opening fails, so the messages name the file that was tried.
		this.fileName = fileName;
		try (InputStream in = new FileInputStream(fileName)) {
			load(in);
		}
	}

	/** Writes the settings to the file. */
	public void store(String fileName, String comments) throws IOException {
		// Writing does not change the remembered file name.
		try (OutputStream out = new FileOutputStream(fileName)) {
			store(out, comments);
		}
	}

	/** The setting, trimmed; a missing mandatory setting is reported and throws MissingResourceException. */
	public String getProperty(String key, boolean mandatory) {
		String value = super.getProperty(key);
		if (value == null) {
			if (mandatory)
				missing(key);
			// Reached only when the setting is not mandatory, since missing always throws.
			return null;
		}
		return value.trim();
	}

	/** The setting, trimmed, or the default; with mandatory a missing setting is reported as well. */
	public String getProperty(String key, String defaultValue, boolean mandatory) {
		String value = super.getProperty(key);
		if (value == null) {
			if (mandatory)
				missing(key);
			return defaultValue;
		}
		return value.trim();
	}

	private void missing(String key) {
		String msg = "The setting " + key + " is missing in the settings file " + fileName;
		ExceptionHandler.addToLog(msg);
		// The check avoids a HeadlessException where there is no display; the throw still follows.
		if (!java.awt.GraphicsEnvironment.isHeadless())
			JOptionPane.showMessageDialog(parent, msg, "Error", JOptionPane.ERROR_MESSAGE);
		throw new MissingResourceException(msg, fileName, key);
	}
}
