/*
 * Finds the install folder and the user folder of the program and builds every other folder from
 * them by adding a fixed subfolder name. One shared instance is kept: getInstance makes it on
 * first use, and each new ABSFolders replaces it, so the last one built wins. The constructor
 * fills defaults from system properties, and the initFolderSettings overloads then overwrite them.
 * The getters build their paths on each call, so they show whatever was set last. withSeparator
 * keeps every folder ending in a separator, so subfolder names can be added directly.
 */
package obvatia.util;

import java.io.File;

import obvatia.InitLogger;

/**
 * The folders of an installation. The install folder holds the program (bin), its settings
 * (config), logs (log), licence files (license), report templates (crreports, template) and
 * the database scripts (sqlscripts); the user folder holds what belongs to the user of a
 * client (config, log, reports, offline). Every folder is returned with a separator at its end.
 *
 * Without a given path the install folder is the folder the program runs in (user.dir) and
 * the user folder is ".abs" in the home folder of the user.
 */
public class ABSFolders {

	/**
	 * Written by the constructor and by getInstance, both under the class lock.
	 */
	private static ABSFolders instance;

	private String installDir;
	private String userFolder;
	/**
	 * Only getLogFolder reads this flag.
	 */
	private boolean reportServerInstance = false;

	/** Makes the folders of the program; they are the ones getInstance gives from then on. */
	public ABSFolders() {
		initFolderSettings();
		// The folders are filled before the instance is published, so getInstance never hands out
		// an object whose folders are still null.
		synchronized (ABSFolders.class) {
			instance = this;
		}
	}

	public static synchronized ABSFolders getInstance() {
		// The first call makes a default instance; later calls return the latest one built.
		if (instance == null)
			instance = new ABSFolders();
		return instance;
	}

	private static String withSeparator(String path) {
		// A null or empty path gives an empty string rather than a lone separator, so the getters
		// then return relative names such as "bin/".
		if (path == null || path.length() == 0)
			return "";
		// Either slash counts as a separator, so a path typed with the other platform's slash does
		// not get a second one.
		return path.endsWith("/") || path.endsWith("\\") ? path : path + File.separator;
	}

	/** The folders by default: the install folder is the current folder, the user folder ~/.abs. */
	public void initFolderSettings() {
		// getAbsolutePath resolves the working folder, so the default folders are always absolute.
		installDir = withSeparator(new File(System.getProperty("user.dir", ".")).getAbsolutePath());
		userFolder = withSeparator(new File(System.getProperty("user.home", "."), ".abs").getAbsolutePath());
	}

	/** The install folder given on the command line. */
	public void initFolderSettings(String installFolder) {
		if (installFolder != null)
			installDir = withSeparator(new File(installFolder).getAbsolutePath());
	}

	/**
	 * The install folder (from the -Install path), the ABS home folder (-JInstall, which holds
	 * the install folders of the programs) and the user folder given on the command line.
	 */
	public void initFolderSettings(String installDirFromUserPath, String absHomeDir, String userDir) {
		// An explicit install path wins over the home folder. With only the home folder, the
		// install folder becomes its "client" subfolder. With neither, the earlier value stays.
		if (installDirFromUserPath != null)
			installDir = withSeparator(new File(installDirFromUserPath).getAbsolutePath());
		else if (absHomeDir != null)
			installDir = withSeparator(new File(absHomeDir, "client").getAbsolutePath());
		// The user folder changes only when one is given, whatever was chosen for the install
		// folder.
		if (userDir != null)
			userFolder = withSeparator(new File(userDir).getAbsolutePath());
	}

	/** The install folder of the program (for instance "client") beside the user folder given. */
	public String getInstallDirFromUserPath(String userDir, String program) {
		// A user folder /x/abs/user with program "client" gives /x/abs/client/. A folder without a
		// parent gets the program folder inside itself.
		File user = new File(userDir).getAbsoluteFile();
		File parent = user.getParentFile();
		return withSeparator(new File(parent == null ? user : parent, program).getAbsolutePath());
	}

	/** Whether the program runs from an installation (its bin folder exists). */
	public boolean isInstalled() {
		// Reads installDir, so the answer depends on the initFolderSettings calls made before it.
		return new File(getBinFolder()).isDirectory();
	}

	public void setReportServerInstance(boolean reportServerInstance) {
		this.reportServerInstance = reportServerInstance;
	}

	public String getInstallDir() {
		return installDir;
	}

	public String getParentInstallDir() {
		// At a root the parent is null, and the install folder itself is returned.
		File parent = new File(installDir).getAbsoluteFile().getParentFile();
		return parent == null ? installDir : withSeparator(parent.getAbsolutePath());
	}

	public String getBinFolder() {
		return installDir + "bin" + File.separator;
	}

	public String getConfigFolder() {
		return installDir + "config" + File.separator;
	}

	/** The log folder: the application server's LogFolder setting, else log of the install folder; the report server writes into a folder of its own. */
	public String getLogFolder() {
		// A log folder set through InitLogger wins over both the install folder and the report
		// server flag.
		if (InitLogger.getLogFolder() != null)
			return withSeparator(new File(InitLogger.getLogFolder()).getAbsolutePath());
		// The report server gets log/reportserver/ under the install folder; every other program
		// gets log/.
		return installDir + (reportServerInstance ? "log" + File.separator + "reportserver" : "log") + File.separator;
	}

	public String getLicenseFolder() {
		return installDir + "license" + File.separator;
	}

	public String getTemplateFolder() {
		return installDir + "template" + File.separator;
	}

	public String getCrreportsFolder() {
		return installDir + "crreports" + File.separator;
	}

	public String getSQLScriptsFolder() {
		return installDir + "sqlscripts" + File.separator;
	}

	public String getSQLScriptsCreateDatabaseFolder() {
		return getSQLScriptsFolder() + "createdatabase" + File.separator;
	}

	public String getSQLScriptsCompletedFolder() {
		return getSQLScriptsFolder() + "completed" + File.separator;
	}

	public String getSQLScriptsLogFolder() {
		return getSQLScriptsFolder() + "log" + File.separator;
	}

	public String getUserFolder() {
		return userFolder;
	}

	public String getUserConfigFolder() {
		return userFolder + "config" + File.separator;
	}

	public String getUserLogFolder() {
		return userFolder + "log" + File.separator;
	}

	public String getUserReportsFolder() {
		return userFolder + "reports" + File.separator;
	}

	public String getUserOfflineFolder() {
		return userFolder + "offline" + File.separator;
	}
}
