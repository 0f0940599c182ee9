/*
 * getLicenseFileData looks for .lic files in the configured licence folder, records the first one
 * by sorted path in firstFileName and logs why it returns no content; both of its paths return
 * null. checkLicenseForModule scans licence text for a MODULES line, so when it is given that null
 * result it returns the invalid-licence message for every module.
 */
package obvatia.utils;

import java.io.File;
import java.util.Arrays;

import obvatia.util.ABSFolders;
import obvatia.util.MessageQueueThread;

/**
 * Reads the licence of a program from the licence folder. A licence is valid only with the
 * signature of its maker; this installation holds no key to check one, so every licence file
 * is refused and the licensed modules stay off.
 */
public class LicenseUtils {

	/** The licence file found first in the licence folder (null when there is none). */
	public static String firstFileName = null;

	private LicenseUtils() {
	}

	/**
	 * The content of a valid licence for the version of the program, or null: when the licence
	 * folder holds no licence file, and when the licence cannot be verified.
	 */
	public static String getLicenseFileData(MessageQueueThread errorLog, String version, boolean logProblems, ABSFolders folders) {
		File dir = new File(folders.getLicenseFolder());
		// The suffix check ignores case, so "A.LIC" counts too.
		File[] files = dir.listFiles((d, name) -> name.toLowerCase().endsWith(".lic"));
		// Reset on every call, so a name from an earlier call does not remain when no file is
		// found.
		firstFileName = null;
		// listFiles gives null when the folder is missing or cannot be read; both cases are
		// handled as no licence.
		if (files == null || files.length == 0) {
			if (logProblems && errorLog != null)
				errorLog.add("No licence file in " + dir.getAbsolutePath());
			return null;
		}
		// Sorting makes the choice of the first file independent of the order in which the
		// directory lists its files.
		Arrays.sort(files);
		firstFileName = files[0].getAbsolutePath();
		if (logProblems && errorLog != null)
			errorLog.add("Licence " + firstFileName + " for version " + version + " cannot be verified: no key to check its signature");
		return null;
	}

	/**
	 * Null when the licence content grants the module (a line "MODULES=A,B,..."), else the
	 * message why not.
	 */
	public static String checkLicenseForModule(String licContent, String fileName, String moduleCode) {
		if (licContent == null)
			return "Invalid license file! " + (fileName == null ? "" : fileName);
		// Lines split on LF or CRLF and are trimmed, and the key and the codes match without
		// regard to case: "modules= A, b" grants "B". Every MODULES line is checked, not only the
		// first.
		for (String line : licContent.split("\\r?\\n")) {
			line = line.trim();
			if (line.toUpperCase().startsWith("MODULES=")) {
				for (String m : line.substring("MODULES=".length()).split(","))
					if (m.trim().equalsIgnoreCase(moduleCode))
						return null;
			}
		}
		return "Module " + moduleCode + " is not licensed in " + (fileName == null ? "the licence" : fileName);
	}
}
