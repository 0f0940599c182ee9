/*
 * Static store over one properties file. The first read loads the file lazily into a cached
 * Properties, and each setter changes the cache and rewrites the whole file at once;
 * setLastUsedDialogCode and setLastUsedVersion write it twice, once per key. setPath picks the
 * folder and drops the cache, so a later call makes the next access reload from the new folder.
 * Every public method is synchronized on the class, which also guards the unsynchronized helpers
 * they call. Read and write failures are only logged.
 */
package obvatia.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * What the client remembers of its last user (lastuser.properties in the user's config
 * folder): the user name, the last dialog and menu item, the business unit, the version used,
 * the zoom of the report viewers and the choices of some screens. Each change is written at once.
 */
public class LastUserProperties {

	private static final String FILE_NAME = "lastuser.properties";

	private static String path = "";
	private static Properties props;

	private LastUserProperties() {
	}

	/** The folder the file is in. */
	public static synchronized void setPath(String folder) {
		path = folder == null ? "" : folder;
		// Dropping the cache makes props() load from the new folder on the next access.
		props = null;
	}

	private static Properties props() {
		if (props == null) {
			props = new Properties();
			File f = new File(path, FILE_NAME);
			// A missing file leaves the cache empty, so every getter returns its default.
			if (f.isFile()) {
				try (InputStream in = new FileInputStream(f)) {
					props.load(in);
				}
				catch (IOException e) {
					// The failure is only logged; the cache stays in use with whatever was read.
					ExceptionHandler.handleWithLogOnly(e, "Reading " + f);
				}
			}
		}
		return props;
	}

	private static void set(String key, String value) {
		// A null value removes the key, so the getter falls back to its default.
		if (value == null)
			props().remove(key);
		else
			props().setProperty(key, value);
		File f = new File(path, FILE_NAME);
		// Creates the folder on the first write, so the store does not fail when the folder does
		// not exist yet.
		if (f.getParentFile() != null)
			f.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(f)) {
			props().store(out, "last user of the client");
		}
		catch (IOException e) {
			ExceptionHandler.handleWithLogOnly(e, "Writing " + f);
		}
	}

	private static int getInt(String key, int defaultValue) {
		// Each int getter supplies its own default here, e.g. 100 for both zoom levels and 0 for
		// the print timeout.
		return ABSUtil.toInt(props().getProperty(key), defaultValue);
	}

	public static synchronized String getUserName() {
		return props().getProperty("userName");
	}

	public static synchronized void setUserName(String userName) {
		set("userName", userName);
	}

	/** The code of the dialog used last. */
	public static synchronized String getLastUsedDialogCode() {
		return props().getProperty("lastUsedDialogCode");
	}

	/** The ID of the menu item used last. */
	public static synchronized long getLastUsedMenuItem() {
		// -1 is passed as the default for a menu item that was never stored.
		return ABSUtil.toLong(props().getProperty("lastUsedMenuItem"), -1L);
	}

	/** Remembers the dialog and the menu item it was opened from. */
	public static synchronized void setLastUsedDialogCode(String dialogCode, long menuItemID) {
		set("lastUsedDialogCode", dialogCode);
		set("lastUsedMenuItem", String.valueOf(menuItemID));
	}

	public static synchronized void setLastUsedBU(long businessUnitID) {
		set("lastUsedBU", String.valueOf(businessUnitID));
	}

	/** Remembers the version of the client used last and whether it ran as enterprise version. */
	public static synchronized void setLastUsedVersion(String version, boolean enterprise) {
		set("lastUsedVersion", version);
		set("lastUsedVersionEnterprise", String.valueOf(enterprise));
	}

	public static synchronized boolean isLastUsedVersionEnterprise() {
		// An absent key reads as false; Boolean.parseBoolean also gives false for any text other
		// than true, ignoring case.
		return Boolean.parseBoolean(props().getProperty("lastUsedVersionEnterprise", "false"));
	}

	public static synchronized int getZoomLevelPreviewer() {
		return getInt("zoomLevelPreviewer", 100);
	}

	public static synchronized void setZoomLevelPreviewer(int zoom) {
		set("zoomLevelPreviewer", String.valueOf(zoom));
	}

	public static synchronized int getZoomLevelPreviewerNew() {
		return getInt("zoomLevelPreviewerNew", 100);
	}

	public static synchronized void setZoomLevelPreviewerNew(int zoom) {
		set("zoomLevelPreviewerNew", String.valueOf(zoom));
	}

	/** The seconds to wait for a print (0: no limit). */
	public static synchronized int getTimeoutPrinting() {
		return getInt("timeoutPrinting", 0);
	}

	public static synchronized String getLastMultiReadRagReason() {
		return props().getProperty("lastMultiReadRagReason", "");
	}

	public static synchronized String getLastMultiReadReasonCode() {
		return props().getProperty("lastMultiReadReasonCode", "");
	}
}
