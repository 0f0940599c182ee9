/*
 * Properties that are loaded and stored by file name. Each method opens and closes its own stream
 * with try-with-resources, so the file is closed even when reading or writing fails.
 */
package obvatia.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/** A settings file of the user (the last choices made in a screen): read from and written to a file. */
public class ABSProperties extends Properties {

	private static final long serialVersionUID = 1L;

	public ABSProperties() {
		super();
	}

	/** Reads the file. */
	public void load(String fileName) throws IOException {
		try (InputStream in = new FileInputStream(fileName)) {
			load(in);
		}
	}

	/** Writes the file. */
	public void store(String fileName, String comments) throws IOException {
		try (OutputStream out = new FileOutputStream(fileName)) {
			store(out, comments);
		}
	}
}
