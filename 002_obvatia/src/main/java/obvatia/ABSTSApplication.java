package obvatia;

import obvatia.bl.Version;
import obvatia.bl.VersionDto;
import obvatia.bl.VersionEnum;
import obvatia.bl.applicationaccess.ReportServer;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.JarNotFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.forms.MainFrame;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.ts.DialogErrorTS;
import obvatia.ts.TSSettings;
import obvatia.ts.search.DialogLogin;
import obvatia.util.ABSFolders;
import obvatia.util.ABSUtil;
import obvatia.util.ABSVersions;
import obvatia.util.ExceptionHandler;
import obvatia.util.IABSDialogError;
import obvatia.util.LastUserProperties;
import obvatia.util.PropertiesChecked;
import obvatia.util.SelectionCriteria;
import obvatia.util.ServerConfiguration;
import obvatia.util.StartScreen;
import obvatia.util.UniqueInstanceMonitor;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.UIManager;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Class to deal with the start and shout down of the application
 */
public class ABSTSApplication {
	public static StartScreen splashScreen = null;

	public static String versionTs = null;

	private static PropertiesChecked prop = null;

	private static ABSFolders folders = new ABSFolders();

	private static final String resourcesJar = "resources.jar";

	/**
	 * Name of the configuration file used to initialize log4j
	 */
	public static final String LOG4J_CONFIG_FILE_NAME = "log4j.properties";

	@SuppressWarnings("deprecation")
	public static Logger logger = null;

	/**
	 * ABS version set manually by the -ABSVersion: argument
	 */
	private static VersionDto manualAbsVersion = null;

	/**
	 * Starts the application and displays the login dialog
	 * 
	 * @param args
	 *            command line arguments
	 * @throws Exception
	 */
	public static void startUpAndLogin(final String[] args) throws Exception {
		startUp(args, new DialogErrorTS());

		login();
	}

	/**
	 * Evaluates the command line arguments, initializes folders, logging and properties and starts the client
	 * application.
	 * 
	 * @param args
	 *            command line arguments
	 * @param errorDlg
	 *            dialog used to display errors
	 * @throws Exception
	 */
	@SuppressWarnings("deprecation")
	public static void startUp(final String[] args, final IABSDialogError errorDlg) throws Exception {
		String installDirFromUserPath = null;
		String absHomeDir = null;
		String userDir = null;
		int work;

		folders.initFolderSettings();

		// working mode: 1 = normal, 0 = debug
		work = 1;
		if (args != null) {
			for (int arg = 0; arg < args.length; arg++) {
				// fill/check Install parameter
				if (args[arg].equalsIgnoreCase("-Install") || args[arg].equalsIgnoreCase("-I")) {
					// the value follows the parameter
					userDir = args[++arg];

					installDirFromUserPath = folders.getInstallDirFromUserPath(userDir, "client");
				}

				// Debug parameter
				if (args[arg].equalsIgnoreCase("-DEBUG") || args[arg].equalsIgnoreCase("/DEBUG")
						|| args[arg].equalsIgnoreCase("-D") || args[arg].equalsIgnoreCase("/D")) {
					work = 0;
				}

				if (args[arg].equalsIgnoreCase("-JInstall") || args[arg].equalsIgnoreCase("/JInstall")
						|| args[arg].equalsIgnoreCase("-J") || args[arg].equalsIgnoreCase("/J")) {
					// Unlike -Install, a trailing -JInstall with no value is ignored instead of
					// failing.
					if (args.length > arg + 1) {
						absHomeDir = args[++arg];
					}
				}

				// manually set ABS version for testing:
				if (args[arg].toLowerCase().contains("-ABSVersion:".toLowerCase()) || args[arg].toLowerCase().equalsIgnoreCase("/-ABSVersion:".toLowerCase())) {

					try {
						// sample parameter:
						// -ABSVersion:4.2.0.1

						String tempAbs = args[arg].substring(args[arg].indexOf(":"), args[arg].length());
						int indexFirstDot = tempAbs.indexOf(".");
						manualAbsVersion = new VersionDto();
						manualAbsVersion.setMajor(tempAbs.substring(1, indexFirstDot));
						int indexSecondDot = tempAbs.indexOf(".", indexFirstDot + 1);
						manualAbsVersion.setMinor(tempAbs.substring(indexFirstDot + 1, indexSecondDot));
						int indexThirdDot = tempAbs.indexOf(".", indexSecondDot + 1);
						manualAbsVersion.setMicro(tempAbs.substring(indexSecondDot + 1, indexThirdDot));
						int indexFourthDot = tempAbs.indexOf(".", indexThirdDot);
						manualAbsVersion.setRelease(tempAbs.substring(indexFourthDot + 1, tempAbs.length()));

						// Only reached when all four parts were parsed; a malformed argument may
						// still leave manualAbsVersion set with the parts read before the
						// exception.
						Version.getInstance().setManualVersionArgument(manualAbsVersion);
					} catch (Exception e) {
						// A bad -ABSVersion value is logged and start-up continues without the
						// manual version being passed on.
						ExceptionHandler.handleWithLogOnly(e, "ABSVersion argument was not used correctly");
					}
				}
			}
		}

		// Folders are re-initialized only when a path was given; otherwise the defaults from
		// initFolderSettings() above stay in effect.
		if ((installDirFromUserPath != null) || (absHomeDir != null)) {
			folders.initFolderSettings(installDirFromUserPath, absHomeDir, userDir);
		}

		// set the log file for error log:
		ExceptionHandler.setLogFileName(folders.getUserLogFolder(), "TSErrorLog");

		// The error log file, dialog and working mode must be set before log4j and the splash
		// screen start, so failures in the later steps are reported through them.
		ExceptionHandler.setDialogError(errorDlg);
		LastUserProperties.setPath(folders.getUserConfigFolder());

		// remember working mode:
		ExceptionHandler.setWorkingMode(work);

		// init log4j;
		checkLog4JJarIncludes();

		InitLoggerClient.initLogger(folders.getUserConfigFolder() + LOG4J_CONFIG_FILE_NAME);

		logger = Logger.getLogger(ABSTSApplication.class);
		logger.setLevel(Level.DEBUG);

		ExceptionHandler.addToLog(" ");
		ExceptionHandler.addToLog("isInstalled()=" + folders.isInstalled());
		ExceptionHandler.addToLog("installDir=" + folders.getInstallDir());
		ExceptionHandler.addToLog("parentInstallDir=" + folders.getParentInstallDir());
		ExceptionHandler.addToLog("folderUSER=" + folders.getUserFolder());
		ExceptionHandler.addToLog("getBinFolder=" + folders.getBinFolder());
		ExceptionHandler.addToLog("getCrreportsFolder=" + folders.getCrreportsFolder());
		ExceptionHandler.addToLog("getUserLogFolder=" + folders.getUserLogFolder());

		ExceptionHandler.addToLog("getUserConfigFolder=" + folders.getUserConfigFolder());

		ExceptionHandler.addToLog("getPropertyFileName=" + folders.getUserConfigFolder() + "absclient.properties");

		ExceptionHandler.addToLog(" ");

		splashScreen = new StartScreen();
		splashScreen.setVisible(true);
		splashScreen.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		// Error dialogs raised while reading properties and contacting servers are parented to the
		// splash screen, which exists only from here on.
		ExceptionHandler.setParentFrame(splashScreen);
		// Properties are read from the absclient.properties file here
		prop = new PropertiesChecked(splashScreen);
		prop.load(new FileInputStream(folders.getUserConfigFolder() + "absclient.properties"));

		// check, if the client is already running:
		UniqueInstanceMonitor.monitor(prop.getProperty("PortUniqueClient", true), splashScreen, errorDlg);

		ArrayList<ServerConfiguration> availableServers = MainFrame.getAvailableServers(prop);
		// Create report server from properties
		ReportServer rptSrv = new ReportServer();
		rptSrv.setActive(false);
		// The report server host falls back to NSServer, and the RMI port to NSRMIreportport and
		// then 2004; a non-numeric port value makes parseInt throw and aborts start-up.
		rptSrv.setHostName(prop.getProperty("NSReportServerHost", prop.getProperty("NSServer", false)));
		rptSrv.setDescription(rptSrv.getHostName());
		rptSrv.setPortNumber(Integer.parseInt(prop.getProperty("NSReportServerHTTPPort", "9000")));
		rptSrv.setRMIPortNumber(Integer.parseInt(prop.getProperty("NSReportServerRMIPort", prop.getProperty(
				"NSRMIreportport", "2004"))));

		// comobine the name of the log file:
		String healthCheckFileName = folders.getUserLogFolder() + File.separator + "ABSHealthCheckTS.log";

		// log the health to file:
		ProxyAppServer.logApplicationServers(healthCheckFileName, availableServers, rptSrv);

		// starts the client application when servers will be ready to work:
		ProxyAppServer.startClientApplication(availableServers);

		// start setup object to perform initial settings:
		new ABSSettings();
	}

	/**
	 * Login dialog
	 * 
	 * @throws ServerArchipelException
	 */
	public static void login() throws ServerArchipelException {
		// small patch: the simple usage of UIManager.put don't fix issue with UI for this caption and
		// JOptionPane.showMessageDialog continue to apply the "bad" UI

		UIManager.put("OptionPaneUI", "javax.swing.plaf.basic.BasicOptionPaneUI");

		// Retrieves the workstation for the station number
		String stationNumber = "";

		// The station number must exist on the application server; an unknown number is turned
		// into a ServerArchipelException so login does not proceed.
		stationNumber = prop.getProperty("StationNumber", false);
		Workstation ws = null;
		try {
			ws = ProxyAppServer.getInstance().getAppServerMgr().getWorkstationByNumber(stationNumber);
		} catch (ExhaustedResultSetException erse) {
			throw new ServerArchipelException("Station Number defined in absclient.properties does not exist!",
					erse.getMessage());
		}

		String buDesc = "";
		String wsDesc = "";

		if ((ws != null) && (ws.getBusinessUnit() != null)) {
			buDesc = ws.getBusinessUnit().getDescription();
		}

		if (ws != null) {
			wsDesc = ws.getCode() + " (" + ws.getDescription() + ")";
		}

		// Displays the Login information
		new DialogLogin(splashScreen, prop.getProperty("StationNumber", true), Integer.parseInt(prop
				.getProperty("PortUniqueClient", true)), buDesc, wsDesc);

		UIManager.put("OptionPaneUI", "obvatia.util.ABSOptionPaneUI");
	}

	public static String getStationNumber() {
		return prop.getProperty("StationNumber", false);
	}

	/**
	 * Checks the version of <code>jbcl.jar</code> and, outside the debug working mode, the versions of the other
	 * libraries.
	 * 
	 * @param noRevision
	 *            true means the revision of version is not taken into account
	 * @return true if the versions are correct, otherwise false
	 */
	public static boolean checkLibrariesVersion(final boolean noRevision) {
		// jbcl.jar is checked even in debug mode; a missing or mismatched library throws a
		// RuntimeException instead of returning false.
		checkLibraryVersion(false, "jbcl.jar", "com.borland.jbcl.layout",
				"com.borland.jbcl.layout.VerticalFlowLayout", ABSVersions.getJbclVersion());

		// In debug working mode all other version checks are skipped and the libraries are
		// reported as correct.
		if (!ExceptionHandler.isDebugWorkingMode()) {
			return checkVersions(noRevision);
		}

		return true;
	}

	/**
	 * Check included Log4J libraries
	 */
	private static void checkLog4JJarIncludes() {
		boolean hasMissingJars = false;
		try {
			Class.forName("org.apache.log4j.Logger");
		} catch (ClassNotFoundException cnfe) {
			hasMissingJars = true;
		}
		if (hasMissingJars) {
			throw new RuntimeException("Library log4j-1.2.15.jar should be included in CLASSPATH");
		}
	}

	/**
	 * Check the version of library <code>libraryName</code> corresponds of the current local version.
	 */
	private static void checkLibraryVersion(final boolean specification, final String libraryName,
			final String packageToCheck, final String classToInstantiate, final String requiredVersion) {
		try {
			Class.forName(classToInstantiate);
			String jarVersion = ABSUtil.getVersionPackage(packageToCheck, specification);

			// A jar without version information in its manifest yields null and is treated as a
			// mismatch.
			if ((jarVersion == null) || !jarVersion.equals(requiredVersion)) {
				throw new RuntimeException("Invalid " + libraryName + " version.\nExisting: " + jarVersion
						+ "\nRequired: " + requiredVersion);
			}
		} catch (ClassNotFoundException cnfe) {
			throw new RuntimeException("Library " + libraryName + " should be included in CLASSPATH");
		}
	}

	/**
	 * Retrieves the Forms settings from database
	 * 
	 * @throws Exception
	 */
	public static void retrieveSettings() throws Exception {
		final String stationNumber = prop.getProperty("StationNumber", false);

		try {
			ABSSettings.setWorkstationSettings(ProxyAppServer.getInstance().getConfigurationMgr().getWorkstation(stationNumber, false));
			// Mode 1 marks a connected touch screen, 0 none.
			TSSettings.Mode = (ABSSettings.getWorkstationSettings().isTouchScreenConnected()) ? 1 : 0;
		} catch (ExhaustedResultSetException erse) {
			ExceptionHandler.handleWithDialog(erse, "Station Number defined in absclient.properties does not exist!");
			throw new ServerArchipelException("Station Number defined in absclient.properties does not exist!",
					erse.getMessage());
		}

		// The business unit and language are reloaded in full from the server by ID, since the
		// workstation and user profile objects are used only for their IDs here.
		ABSSettings.setCurrentBusinessUnit((BusinessUnit) ProxyAppServer.getInstance().getPlantMgr().genericLoad(
				ABSSettings.getWorkstationSettings().getBusinessUnit().getID(), BusinessUnit.class));
		ProxyAppServer.getInstance().setCurrentBusinessUnit(ABSSettings.getCurrentBusinessUnit());

		Language lang = ProxyAppServer.getInstance().getSysUserProfile().getLanguage();
		lang = (Language) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(lang.getID(), Language.class);

		ABSSettings.setCurrentLanguageForMenu(lang);

		// Changing the default locale and time zone affects the whole JVM, so all later formatting
		// uses the language and workstation settings loaded here.
		Locale.setDefault(lang.getLocale());
		ProxyAppServer.getInstance().setCurrentLanguage(ABSSettings.getCurrentLanguage());

		// use the time zone of the workstation as default
		TimeZone tz = TimeZone.getTimeZone(ABSSettings.getWorkstationSettings().getTimezone());
		TimeZone.setDefault(tz);

		ABSSettings.setShowToolbarText(true);

		// get all the languages from table LANGUAGE that are allowed to be used for the
		// system user
		SelectionCriteria sc = new SelectionCriteria();
		// Only languages flagged "Y" for the system user are offered in the menu.
		sc.addCondition("useforsystemuser", 1, "Y", 9);
		ArrayList languages = ProxyAppServer.getInstance().getCustomerMgr().genericGetAll(sc, Language.class);

		// keep the whole list:
		ABSSettings.setAllConfiguredLanguagesForMenu(languages);
	}

	/**
	 * System Shout down: logs out from the application server
	 */
	public static void shoutDown() {
		ProxyAppServer.getInstance().logout();
	}

	public static ABSFolders getFolders() {
		return folders;
	}

	/**
	 * This method checks the versions on the Touch-Screen client and on the application server. Compares ts.jar with
	 * resources.jar, ABSCommAPI.jar, icons.jar and the server api, and the client server api with the remote server.
	 * 
	 * @param noRevision
	 *            true means the revision of version is not taken into account
	 * @return true if all versions are correct, otherwise false
	 */
	private static boolean checkVersions(final boolean noRevision) {

		// Each list holds the base version at index 0 and, when present, the patch version at
		// index 1; code that reads index 1 assumes the patch exists.
		ArrayList<VersionDto> tsVersion = null; // 0 - base, 1 - patch
		ArrayList<VersionDto> commApiVersion = null; // 0 - base, 1 - patch
		ArrayList<VersionDto> iconsVersion = null; // 0 - base, 1 - patch
		ArrayList<VersionDto> reportServerVersion = null; // 0 - base, 1 - patch
		ArrayList<VersionDto> serverApiVersion = null; // 0 - base, 1 - patch

		VersionDto resourcesVersion = null;
		VersionDto remoteServerVersion = null;
		VersionDto remoteServerPatchVersion = null;

		try {
			tsVersion = Version.getInstance().fillVersion(ExceptionHandler.getErrorLog(), 5);

			// transform version to string; if revision is 0, remove the revision from the version
			versionTs = tsVersion.get(0).toString().contains("revision: 0") ? tsVersion.get(0).toString()
					.replace("revision: 0", "") : tsVersion.get(0).toString();

			resourcesVersion = Version.getInstance().fillResourcesVersion(ExceptionHandler.getErrorLog());
			commApiVersion = Version.getInstance().fillVersion(ExceptionHandler.getErrorLog(), 11);
			iconsVersion = Version.getInstance().fillVersion(ExceptionHandler.getErrorLog(), 12);
			serverApiVersion = Version.getInstance().fillServerVersion(ExceptionHandler.getErrorLog(),
					VersionEnum.SERVER_API);
			remoteServerVersion = ProxyAppServer.getInstance().getAppServerMgr().getServerVer();
			// the patch version of the remote server is retrieved separately:
			remoteServerPatchVersion = ProxyAppServer.getInstance().getAppServerMgr().getPatchServerVer();

			// The remote base version is always at index 0; the patch is added only when the
			// server reports one, so the list has one or two entries like the local lists.
			ArrayList<VersionDto> remoteServerVerArray = new ArrayList<VersionDto>(2);
			remoteServerVerArray.add(remoteServerVersion);
			if (remoteServerPatchVersion != null) {
				remoteServerVerArray.add(remoteServerPatchVersion);
			}

			// or the the base hashes are different, or patch hashes are different.
			if ((remoteServerVerArray.get(0).getHash() != null && !remoteServerVerArray.get(0).getHash()
					.equals(serverApiVersion.get(0).getHash()))
					|| (remoteServerVerArray.get(0).getHashOfPatch() != null && !remoteServerVerArray.get(0)
							.getHashOfPatch().equals(serverApiVersion.get(0).getHashOfPatch()))) {
				throw new RuntimeException("Invalid " + VersionEnum.SERVER_API.getPatchJarName() + " version." + "\n"
						+ "TouchScreen " + VersionEnum.SERVER_API.getLibraryName() + "version:" + " "
						+ serverApiVersion.get(0).getHash() + VersionEnum.SERVER_API.getLibraryName() + "version: "
						+ serverApiVersion.get(0).getHashOfPatch() + "\n" + "Server " + VersionEnum.SERVER_API.getLibraryName() + ": "
						+ remoteServerVerArray.get(0).getHash() + VersionEnum.SERVER_API.getPatchJarName() + " version: "
						+ remoteServerVerArray.get(0).getHashOfPatch());
			}

			if (!Version.compareBaseAndPatchVersions(tsVersion)) {
				// patch version does not correspond to base version
				throw new RuntimeException("Invalid ts.jar version." + "\nTouchScreen version: "
						+ tsVersion.get(0).toString() + "\n"
						+ "TouchScreen patch version:" + " " + tsVersion.get(1).toString());
			}

			// The resources hash is compared only when revisions count and the hash is known;
			// compatibility of the version numbers is always required.
			if (!resourcesVersion.isVersionCompatibleTo(tsVersion.get(0))
					|| (!noRevision && resourcesVersion.getHash() != null && !resourcesVersion.getHash().equals(
							tsVersion.get(0).getHash()))) {
				throw new RuntimeException("Invalid " + resourcesJar + " version." + "\nResources version: "
						+ resourcesVersion.toString() + "\n" + "TouchScreen version:" + " "
						+ tsVersion.get(0).toString());
			}

			if (!Version.compareBaseAndPatchVersions(commApiVersion)) {
				// patch version does not correspond to base version
				throw new RuntimeException("Invalid ABSCommAPI.jar version." + "\n"
						+ "ABSCommAPI version: " + commApiVersion.get(0).toString() + "\n"
						+ "ABSCommAPI patch version:" + " " + commApiVersion.get(1).toString());
			}

			// compare ts.jar with api.jar
			if (!Version.compareVersions(tsVersion, commApiVersion, noRevision)) {
				// Patch lines are shown only when both sides carry a patch version, avoiding an
				// index error on one-element lists.
				boolean displayPatchInfo = tsVersion.size() == 2 && commApiVersion.size() == 2;
				throw new RuntimeException("Invalid ABSCommAPI.jar version." + "\n"
						+ "ABSCommAPI version: " + commApiVersion.get(0).toString()
						+ (displayPatchInfo ? "\nABSCommAPI patch version: "
								+ commApiVersion.get(1).toString() : "") + "\n" + "TouchScreen version:" + " "
						+ tsVersion.get(0).toString()
						+ (displayPatchInfo ? "\nTouchScreen patch version: " + tsVersion.get(1).toString() : ""));
			}

			// compare ts.jar with icons.jar
			if (!Version.compareBaseAndPatchVersions(iconsVersion)) {
				// patch version does not correspond to base version
				throw new RuntimeException("Invalid icons.jar version." + "\nIcons version: "
						+ iconsVersion.get(0).toString() + "\n"
						+ "Icons patch version:" + " " + iconsVersion.get(1).toString());
			}
			if (!Version.compareVersions(tsVersion, iconsVersion, noRevision)) {
				boolean displayPatchInfo = tsVersion.size() == 2 && iconsVersion.size() == 2;
				throw new RuntimeException("Invalid icons.jar version." + "\nIcons version: "
						+ iconsVersion.get(0).toString()
						+ (displayPatchInfo ? "\nIcons patch version: " + iconsVersion.get(1).toString() : "") + "\n"
						+ "TouchScreen version:" + " " + tsVersion.get(0).toString()
						+ (displayPatchInfo ? "\nTouchScreen patch version: " + tsVersion.get(1).toString() : ""));
			}

			// compare ts.jar with server-api
			if (!Version.compareBaseAndPatchVersions(serverApiVersion)) {
				// patch version does not correspond to base version
				throw new RuntimeException("Invalid " + VersionEnum.SERVER_API.getLibraryName() + " version." + "\n"
						+ "Server-api version:" + " " + serverApiVersion.get(0).toString() + "\n"
						+ "Server-api patch version:" + " " + serverApiVersion.get(1).toString());
			}
			if (!Version.compareVersions(tsVersion, serverApiVersion, noRevision)) {
				boolean displayPatchInfo = tsVersion.size() == 2 && serverApiVersion.size() == 2;
				throw new RuntimeException("Invalid " + VersionEnum.SERVER_API.getLibraryName() + " or "
						+ VersionEnum.TS.getLibraryName() + " version." + "\n" + "Server-api version:" + " "
						+ serverApiVersion.get(0).toString()
						+ (displayPatchInfo ? "\nServer-api patch version: " + serverApiVersion.get(1).toString() : "")
						+ "\n" + "TouchScreen version:" + " " + tsVersion.get(0).toString()
						+ (displayPatchInfo ? "\nTouchScreen patch version: " + tsVersion.get(1).toString() : ""));
			}

			// check the version of remote server:
			if (!Version.compareBaseAndPatchVersions(remoteServerVerArray)) {
				// patch version does not correspond to base version
				throw new RuntimeException("Invalid remote " + VersionEnum.SERVER_API.getLibraryName() + " version." + "\n"
						+ "Remote server version:" + " " + remoteServerVerArray.get(0).toString() + "\n"
						+ "Remote server patch version:" + " " + remoteServerVerArray.get(1).toString());
			}

			// finally, compare the client server api with the server (server api):
			if (!Version.compareVersions(serverApiVersion, remoteServerVerArray, noRevision)) {
				boolean displayPatchInfo = serverApiVersion.size() == 2 && remoteServerVerArray.size() == 2;
				throw new RuntimeException("Invalid remote " + VersionEnum.SERVER_API.getLibraryName() + " version." + "\n"
						+ "Remote server-api version:" + " " + remoteServerVerArray.get(0).toString()
						+ (displayPatchInfo ? "\nRemote server-api patch version: "
								+ remoteServerVerArray.get(1).toString() : "")
						+ "\n"
						+ "Server-api version:"
						+ " "
						+ serverApiVersion.get(0).toString()
						+ (displayPatchInfo ? "\nServer-api patch version: " + serverApiVersion.get(1).toString() : ""));
			}

		} catch (JarNotFoundException jnfe) {
			// Falls back to the original message when the exception message is null or empty, so
			// the dialog never shows a blank text.
			ExceptionHandler.handleWithDialog(jnfe, jnfe.getMessage() != null && !jnfe.getMessage().isEmpty() ? jnfe
					.getMessage() : jnfe.getOriginalMessage());

			// Any failed check is shown in a dialog and reported as false; no exception leaves
			// this method.
			return false;
		} catch (Exception e) {
			ExceptionHandler.handleWithDialog(e, e.getMessage());

			return false;
		}

		return true;
	}

	/**
	 * Function Centers application on the screen
	 * 
	 * @param f
	 *            The frame to be centered
	 */
	public static void centerApplication(final JFrame f) {
		Point p = new Point(0, 0);

		Dimension df = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension dthis = f.getSize();
		// Integer halving of the free space centers the window; for a 1920x1080 screen and an
		// 800x600 frame it is placed at (560, 240). A window larger than the screen gets negative
		// coordinates.
		p.move((int) (df.getWidth() - dthis.getWidth()) / 2, (int) (df.getHeight() - dthis.getHeight()) / 2);
		f.setLocation(p);
	}

	/**
	 * Function Centers application on the screen
	 * 
	 * @param d
	 *            The dialog to be centered
	 */
	public static void centerApplication(final JDialog d) {
		Point p = new Point(0, 0);

		Dimension df = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension dthis = d.getSize();
		p.move((int) (df.getWidth() - dthis.getWidth()) / 2, (int) (df.getHeight() - dthis.getHeight()) / 2);
		d.setLocation(p);
	}

	/**
	 * Getter for the object containing the manually set version of ABS
	 * 
	 * @return manualAbsVersion
	 */
	public static VersionDto getManualAbsVersion() {
		return manualAbsVersion;
	}

}
