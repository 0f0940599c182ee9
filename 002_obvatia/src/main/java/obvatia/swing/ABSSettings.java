/*
 * Holds the client-wide settings in static fields that any screen reads and writes through static
 * accessors. The single object, made by the constructor or lazily by getInstance, owns only the
 * listener list and the date validation delay. Business units and the UHF readers of the
 * workstation are fetched from the application server on first use and cached, and the report
 * server clusters per dialog are loaded on demand. setWorkstationSettings drops the reader cache
 * and overwrites the plant department, so a plant department set before it is lost. The look
 * helpers write fonts and flags into the UIManager defaults, and the com port helpers reach the
 * main window by reflection.
 */
package obvatia.swing;

import obvatia.bl.applicationaccess.FormPrintConfiguration;
import obvatia.bl.applicationaccess.Menu;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.uhf.WorkstationUHFReader;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import org.apache.log4j.Logger;

/**
 * The settings of the running client: the session (business unit, plant department, language,
 * workstation), the choices of the View menu, window sizes and positions remembered for some dialogs,
 * and the listeners told when a setting changes. Created once at the start of the client.
 */
public class ABSSettings {

	/**
	 * Shared logger of the swing package; this class also uses it for failures that are only
	 * reported, such as a missing main window or scale.
	 */
	public static final Logger SWING_LOGGER = Logger.getLogger("obvatia.swing");

	public static final Color COLOR_INACTIVE = new Color(230, 230, 230);
	public static final Color COLOR_USERINFO = new Color(255, 255, 204);

	/**
	 * Public and writable, so any code may change these defaults and every reader sees the change
	 * at once.
	 */
	public static int ScreenWidth = 1024;
	public static int ScreenHeight = 740;

	/**
	 * The last object constructed: the constructor sets it, so a second construction replaces the
	 * object the listeners were registered on.
	 */
	private static ABSSettings instance;

	private static final String ABS_FONT_NAME = "Dialog";
	private static final int DEFAULT_FONT_SIZE = 12;
	private static final int DELIVERY_NOTE_FONT_SIZE = 11;

	/**
	 * Session state is static, so it is shared by every window of the client and no object has its
	 * own copy.
	 */
	private static BusinessUnit currentBusinessUnit;
	private static PlantDepartment currentPlantDepartment;
	private static Language currentLanguage;
	private static Language currentLanguageForMenu;
	private static Workstation workstationSettings;
	private static Customer currentCustomer;
	/**
	 * Both start as empty lists, so callers can iterate them before anything is loaded.
	 */
	private static Collection allConfiguredLanguages = new ArrayList();
	private static Collection allBusinessUnits = new ArrayList();
	private static FormPrintConfiguration formPrintConfiguration;
	/**
	 * Null means not read yet; getUhfReaderConfiguration fills it and setWorkstationSettings sets
	 * it back to null.
	 */
	private static ArrayList uhfReaderConfigurations;

	private static String currentOpenedForm;
	private static String openedFormForReportEngine;
	/**
	 * Starts empty rather than null; setCurrentWorkspot keeps it non-null because
	 * getWorkspotDescription never returns null.
	 */
	private static String currentWorkspot = "";
	private static String cleanroomBatchNumber;
	private static String lastExportReportsPath;

	/**
	 * Defaults of the View menu choices; the setters only store the value, and notifyListeners
	 * must be called separately for screens to react.
	 */
	private static boolean enterpriseMode = false;
	private static boolean showSidebar = true;
	private static boolean autoOpenSidebar = true;
	private static boolean animatedSideBar = false;
	private static boolean showBigIcons = true;
	private static boolean showSmallIcons1line = false;
	private static boolean showAsGrid = true;
	private static boolean showToolbarText = true;
	private static boolean showFieldHelp = false;
	private static boolean showMemoryUsage = false;
	private static final boolean useElisionalCharacters = false;
	private static boolean useInstructionPerOutscanDialog = false;

	/**
	 * Remembered dialog bounds; they start at zero and stay so until a setter runs.
	 */
	private static int flagScreenXCoordinate;
	private static int flagScreenYCoordinate;
	private static int flagScreenWidth;
	private static int flagScreenHeight;
	private static int woScreenWidth;
	private static int woScreenHeight;
	/**
	 * Fixed, with no setter.
	 */
	private static final int chunkSizeRowLoad = 500;

	/**
	 * Name-to-value pairs filled by setProperty; values are stored as given and interpreted only
	 * when read.
	 */
	private static HashMap properties = new HashMap();

	/** dialog code -> report server cluster of the dialog */
	private static HashMap reportServerClustersByForm = new HashMap();

	/**
	 * Unlike the rest, these two fields are per object and belong to the one getInstance returns.
	 */
	private int dateValidationDelay = 500;

	private ArrayList listeners = new ArrayList();

	/**
	 * Components read these custom keys from UIManager by name, so they see them only after this
	 * constructor has run.
	 */
	public ABSSettings() {
		instance = this;
		UIManager.put("ABSDataEntryField.notNullColor", new Color(255, 255, 204));
		UIManager.put("ABSDataEntryField.notNullText", "Mandatory field");
		UIManager.put("ABSTable.alternateBackground", obvatia.util.ABSStyleProperties.tableAlternateColor);
		UIManager.put("ABSTitleLabel.font", new FontUIResource(ABS_FONT_NAME, Font.BOLD, 14));
		UIManager.put("ABSComboBoxUI", "obvatia.swing.plaf.basic.ABSBasicComboBoxUI");
		UIManager.put("ABSTableUI", "javax.swing.plaf.basic.BasicTableUI");
	}

	public static ABSSettings getInstance() {
		if (instance == null) {
			// The constructor stores itself in instance, so the new object needs no assignment
			// here.
			new ABSSettings();
		}
		return instance;
	}

	// ********** listeners **********

	public void addABSSettingsListener(ABSSettingsListener l) {
		// A listener registered twice is kept once, so it is told once per change.
		if (!this.listeners.contains(l)) {
			this.listeners.add(l);
		}
	}

	public void removeABSSettingsListener(ABSSettingsListener l) {
		this.listeners.remove(l);
	}

	/**
	 * Tells every listener that the setting of the type changed.
	 */
	public void notifyListeners(int type) {
		ABSSettingsEvent ev = new ABSSettingsEvent(this, type);
		// Iterates a copy, so a listener may add or remove listeners inside settingChanged without
		// a ConcurrentModificationException; listeners added during the loop are first told on the
		// next change.
		for (Iterator it = new ArrayList(this.listeners).iterator(); it.hasNext();) {
			((ABSSettingsListener) it.next()).settingChanged(ev);
		}
	}

	public int getDateValidationDelay() {
		return this.dateValidationDelay;
	}

	public void setDateValidationDelay(int dateValidationDelay) {
		this.dateValidationDelay = dateValidationDelay;
	}

	// ********** session **********

	public static BusinessUnit getCurrentBusinessUnit() {
		return currentBusinessUnit;
	}

	public static void setCurrentBusinessUnit(BusinessUnit businessUnit) {
		currentBusinessUnit = businessUnit;
	}

	public static PlantDepartment getCurrentPlantDepartment() {
		return currentPlantDepartment;
	}

	public static void setCurrentPlantDepartment(PlantDepartment plantDepartment) {
		currentPlantDepartment = plantDepartment;
	}

	public static Language getCurrentLanguage() {
		return currentLanguage;
	}

	public static void setCurrentLanguage(Language language) {
		currentLanguage = language;
	}

	public static Language getCurrentLanguageForMenu() {
		// Without a menu language, the menu follows the data language.
		return currentLanguageForMenu == null ? currentLanguage : currentLanguageForMenu;
	}

	public static void setCurrentLanguageForMenu(Language language) {
		currentLanguageForMenu = language;
		// The first menu language also becomes the data language when none was set, but it never
		// replaces a data language already chosen.
		if (currentLanguage == null) {
			currentLanguage = language;
		}
	}

	public static Collection getAllConfiguredLanguages() {
		return allConfiguredLanguages;
	}

	public static void setAllConfiguredLanguagesForMenu(Collection languages) {
		// Null becomes an empty list, so getAllConfiguredLanguages never returns null.
		allConfiguredLanguages = languages == null ? new ArrayList() : languages;
	}

	/**
	 * The business units of the user (read from the server the first time).
	 */
	public static Collection getAllBusinessUnits() {
		// Only an empty list triggers the read. An empty answer or a failed call therefore leads
		// to another server call next time, while a non-empty list is kept for the session.
		if (allBusinessUnits.isEmpty()) {
			try {
				ArrayList units = obvatia.proxy.ProxyAppServer.getInstance().getPlantMgr().getBusinessUnitPerSystemUser();
				allBusinessUnits = units == null ? new ArrayList() : units;
			} catch (Exception e) {
				obvatia.util.ExceptionHandler.handle(e);
			}
		}
		return allBusinessUnits;
	}

	public static Workstation getWorkstationSettings() {
		return workstationSettings;
	}

	public static void setWorkstationSettings(Workstation workstation) {
		workstationSettings = workstation;
		// Drops the cached readers, so the next getUhfReaderConfiguration reads those of the new
		// workstation.
		uhfReaderConfigurations = null;
		// the workstation's plant department is the one the client works in (delivery note search, scans)
		currentPlantDepartment = workstation == null ? null : workstation.getPlantDepartment();
	}

	public static Customer getCurrentCustomer() {
		return currentCustomer;
	}

	public static void setCurrentCustomer(Customer customer) {
		currentCustomer = customer;
	}

	public static FormPrintConfiguration getFormPrintConfiguration() {
		return formPrintConfiguration;
	}

	public static void setFormPrintConfiguration(FormPrintConfiguration configuration) {
		formPrintConfiguration = configuration;
	}

	/**
	 * The UHF reader of the workstation with the index, null if none (the readers are read from the
	 * server the first time).
	 */
	public static WorkstationUHFReader getUhfReaderConfiguration(int index) {
		// Reads at most once per workstation. With no workstation nothing is read and every index
		// gives null, and a failed read leaves the cache null so the next call tries again.
		if (uhfReaderConfigurations == null && workstationSettings != null) {
			try {
				obvatia.util.SelectionCriteria sc = new obvatia.util.SelectionCriteria();
				sc.addCondition("WORKSTATION_ID", 1, Long.valueOf(workstationSettings.getID()), 0);
				uhfReaderConfigurations = obvatia.proxy.ProxyAppServer.getInstance().getApplicationAccessMgr().genericGetAll(sc, WorkstationUHFReader.class);
			} catch (Exception e) {
				obvatia.util.ExceptionHandler.handle(e);
			}
		}
		// Example: with two readers, index 0 and 1 return them, while -1 or 2 return null instead
		// of throwing.
		if (uhfReaderConfigurations == null || index < 0 || index >= uhfReaderConfigurations.size()) {
			return null;
		}
		return (WorkstationUHFReader) uhfReaderConfigurations.get(index);
	}

	// ********** opened forms **********

	public static String getCurrentOpenedForm() {
		return currentOpenedForm;
	}

	public static void setCurrentOpenedForm(String formName) {
		currentOpenedForm = formName;
	}

	public static String getOpenedFormForReportEngine() {
		return openedFormForReportEngine;
	}

	public static void setOpenedFormForReportEngine(String formName) {
		openedFormForReportEngine = formName;
	}

	public static String getCurrentWorkspot() {
		return currentWorkspot;
	}

	public static void setCurrentWorkspot(Menu menu) {
		// Stores the resolved text, not the menu, so a later change of the menu language shows
		// only after this is called again.
		currentWorkspot = getWorkspotDescription(menu);
	}

	/**
	 * The workspot of a menu is its description in the menu language (else the first description it was loaded with).
	 */
	public static String getWorkspotDescription(Menu menu) {
		if (menu == null) {
			return "";
		}
		// Fallback order: the description in the menu language, then the first loaded description,
		// then the menu's own getDescription(), then an empty string, so the result is never null.
		obvatia.bl.DescriptionObject d = menu.getDescription(getCurrentLanguageForMenu());
		if (d == null && menu.getAllDescriptions() != null && !menu.getAllDescriptions().isEmpty()) {
			d = (obvatia.bl.DescriptionObject) menu.getAllDescriptions().get(0);
		}
		String text = d == null ? menu.getDescription() : d.getDescription();
		return text == null ? "" : text;
	}

	public static String getCleanroomBatchNumber() {
		return cleanroomBatchNumber;
	}

	public static void setCleanroomBatchNumber(String batchNumber) {
		cleanroomBatchNumber = batchNumber;
	}

	public static String getLastExportReportsPath() {
		return lastExportReportsPath;
	}

	public static void setLastExportReportsPath(String path) {
		lastExportReportsPath = path;
	}

	// ********** View menu **********

	public static boolean isEnterpriseMode() {
		return enterpriseMode;
	}

	public static void setEnterpriseMode(boolean mode) {
		enterpriseMode = mode;
	}

	public static boolean isShowSidebar() {
		return showSidebar;
	}

	public static void setShowSidebar(boolean show) {
		showSidebar = show;
	}

	public static boolean isAutoOpenSidebar() {
		return autoOpenSidebar;
	}

	public static void setAutoOpenSidebar(boolean autoOpen) {
		autoOpenSidebar = autoOpen;
	}

	public static boolean isAnimatedSideBar() {
		return animatedSideBar;
	}

	public static void setAnimatedSideBar(boolean animated) {
		animatedSideBar = animated;
	}

	public static boolean isShowBigIcons() {
		return showBigIcons;
	}

	public static void setShowBigIcons(boolean show) {
		showBigIcons = show;
	}

	public static boolean isShowSmallIcons1line() {
		return showSmallIcons1line;
	}

	public static void setShowSmallIcons1line(boolean show) {
		showSmallIcons1line = show;
	}

	public static boolean isShowAsGrid() {
		return showAsGrid;
	}

	public static void setShowAsGrid(boolean show) {
		showAsGrid = show;
	}

	public static boolean isShowToolbarText() {
		return showToolbarText;
	}

	public static void setShowToolbarText(boolean show) {
		showToolbarText = show;
	}

	public static boolean isShowFieldHelp() {
		return showFieldHelp;
	}

	public static void setShowFieldHelp(boolean show) {
		showFieldHelp = show;
	}

	public static boolean isShowMemoryUsage() {
		return showMemoryUsage;
	}

	public static void setShowMemoryUsage(boolean show) {
		showMemoryUsage = show;
	}

	public static boolean isUseElisionalCharacters() {
		return useElisionalCharacters;
	}

	public static void setUseInstructionPerOutscanDialog() {
		useInstructionPerOutscanDialog = true;
	}

	public static int getChunkSizeRowLoad() {
		return chunkSizeRowLoad;
	}

	/**
	 * A boolean setting of the client's settings file, the default when it is not there.
	 */
	public static boolean getPropertyBoolean(String name, boolean defaultValue) {
		Object value = properties.get(name);
		// Matches "true" ignoring case and "1" exactly: "TRUE" or "1" give true, "yes" or "0" give
		// false, and only a missing name gives the default.
		return value == null ? defaultValue : "true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString());
	}

	public static void setProperty(String name, String value) {
		properties.put(name, value);
	}

	// ********** dialog positions **********

	public static int getFlagScreenXCoordinate() {
		return flagScreenXCoordinate;
	}

	public static void setFlagScreenXCoordinate(int x) {
		flagScreenXCoordinate = x;
	}

	public static int getFlagScreenYCoordinate() {
		return flagScreenYCoordinate;
	}

	public static void setFlagScreenYCoordinate(int y) {
		flagScreenYCoordinate = y;
	}

	public static int getFlagScreenWidth() {
		return flagScreenWidth;
	}

	public static void setFlagScreenWidth(int width) {
		flagScreenWidth = width;
	}

	public static int getFlagScreenHeight() {
		return flagScreenHeight;
	}

	public static void setFlagScreenHeight(int height) {
		flagScreenHeight = height;
	}

	public static int getWoScreenWidth() {
		return woScreenWidth;
	}

	public static void setWoScreenWidth(int width) {
		woScreenWidth = width;
	}

	public static int getWoScreenHeight() {
		return woScreenHeight;
	}

	public static void setWoScreenHeight(int height) {
		woScreenHeight = height;
	}

	// ********** look **********

	public static String getABSFontName() {
		return ABS_FONT_NAME;
	}

	/**
	 * Sets the font of every Swing component kind.
	 */
	public static void setFont(Font font) {
		FontUIResource f = new FontUIResource(font);
		// Replaces only entries whose value is a FontUIResource and leaves every other entry as it
		// is. ABSTitleLabel.font is skipped so titles keep their bold size 14. Components take the
		// new font when their UI is installed or updated.
		for (Enumeration keys = UIManager.getDefaults().keys(); keys.hasMoreElements();) {
			Object key = keys.nextElement();
			if (UIManager.get(key) instanceof FontUIResource && !"ABSTitleLabel.font".equals(key)) {
				UIManager.put(key, f);
			}
		}
	}

	public static void setDefaultFont() {
		setFont(new Font(ABS_FONT_NAME, Font.PLAIN, DEFAULT_FONT_SIZE));
	}

	/**
	 * The delivery note screens use a smaller font to show their many fields.
	 */
	public static void setDeliveryNoteFont() {
		setFont(new Font(ABS_FONT_NAME, Font.PLAIN, DELIVERY_NOTE_FONT_SIZE));
	}

	/**
	 * The colour halfway between the colour and white.
	 */
	public static Color getLighterColor(Color color) {
		if (color == null) {
			return Color.white;
		}
		// Averages each channel with 255 using integer division: (0, 128, 255) gives (127, 191,
		// 255). A null colour gives white.
		return new Color((color.getRed() + 255) / 2, (color.getGreen() + 255) / 2, (color.getBlue() + 255) / 2);
	}

	public static Color getDisabledColor() {
		Color c = UIManager.getColor("TextField.inactiveBackground");
		// The look and feel's inactive text field colour when it defines one, else COLOR_INACTIVE.
		return c == null ? COLOR_INACTIVE : c;
	}

	/**
	 * Reads for every dialog the report server cluster its reports are made on.
	 */
	public static void readAllReportServerClustersByForm() {
		// Builds a fresh map and swaps it in at the end, so readers never see a half-filled map.
		// Dialogs without a cluster are left out, and for a repeated code the last one read wins.
		HashMap clusters = new HashMap();
		try {
			ArrayList dialogs = obvatia.proxy.ProxyAppServer.getInstance().getApplicationAccessMgr()
					.genericGetAll(new obvatia.util.SelectionCriteria(), obvatia.bl.applicationaccess.Dialogs.class);
			for (Iterator it = dialogs.iterator(); it.hasNext();) {
				obvatia.bl.applicationaccess.Dialogs d = (obvatia.bl.applicationaccess.Dialogs) it.next();
				if (d.getReportServerCluster() != null) {
					clusters.put(d.getCode(), d.getReportServerCluster());
				}
			}
		} catch (Exception e) {
			// The failure is only logged, and the map below still replaces the old one with
			// whatever was collected before it, possibly nothing.
			obvatia.util.ExceptionHandler.handleWithLogOnly(e, "report server clusters");
		}
		reportServerClustersByForm = clusters;
	}

	/**
	 * The report server cluster of the dialog, null when it has none of its own.
	 */
	public static obvatia.bl.applicationaccess.ReportServerCluster getReportServerClusterForForm(String dialogCode) {
		// A null code, an unknown code, or any code before readAllReportServerClustersByForm has
		// run gives null.
		return dialogCode == null ? null : (obvatia.bl.applicationaccess.ReportServerCluster) reportServerClustersByForm.get(dialogCode);
	}

	/**
	 * Folder of the images of the station screens (in the install folder).
	 */
	public static String getImagesDir() {
		// Appends to the install folder without adding a separator first, so the install folder as
		// returned must end with one; the result always ends with a separator.
		return obvatia.util.ABSFolders.getInstance().getInstallDir() + "images" + java.io.File.separator;
	}

	/**
	 * Writes to the client log that a code was scanned (code, item, screen).
	 */
	public static void addToLog(String scannedCode, String itemID, String formName) {
		// Example: form Outscan, code 123 and item 9 give the line "Outscan: scanned 123 item 9".
		obvatia.util.ExceptionHandler.addToLog(formName + ": scanned " + scannedCode + " item " + itemID);
	}

	/**
	 * Switches the signal lights of the scan station off.
	 */
	public static void sendEventSignalLightScanALLOff() {
		obvatia.util.ABSLights.getInstance(obvatia.util.ABSFolders.getInstance().getBinFolder(), false).sendEventSignalLightScanALLOff();
	}

	/**
	 * The Positek LED bar of the workstation; null when it has none.
	 */
	public obvatia.comm.PositekLED searchPositekLED() {
		// Each call makes a new port manager and searches with the current workstation settings,
		// which may be null.
		return new obvatia.comm.PortManager().searchPositekLED(getWorkstationSettings());
	}

	/**
	 * Finds the weighing scale of the workstation and opens its port.
	 *
	 * @return null when the workstation has no weighing scale
	 */
	public obvatia.comm.WeighingScale openWeighingScale() throws Exception {
		obvatia.comm.WeighingScale scale;
		try {
			// Only the search is guarded: a failure there is logged and gives null, while a
			// failure opening the port reaches the caller.
			scale = new obvatia.comm.PortManager().searchWeighingScale(getWorkstationSettings());
		} catch (Exception e) {
			SWING_LOGGER.info(e.getMessage());
			return null;
		}
		scale.openPortWeighing();
		return scale;
	}

	/**
	 * Records in the com port debug log (-DEBUGCOMPORTS) where the ports were opened.
	 */
	public static void openCOM() {
		logComPortOperation("Open COM ports");
	}

	/**
	 * Records in the com port debug log (-DEBUGCOMPORTS) where the ports were closed.
	 */
	public static void closeCOM() {
		logComPortOperation("Close COM ports");
	}

	private static void logComPortOperation(String operation) {
		// the client's main window keeps the log; it is looked up by name, as the settings are
		// also used where there is no main window (the printing engine on the server)
		try {
			// A missing class or method, and an exception thrown inside either invoked method
			// (wrapped as InvocationTargetException), end in the catch below and are only logged.
			Object mainFrame = Class.forName("obvatia.forms.MainFrame").getMethod("getInstance").invoke(null);
			if (mainFrame == null) {
				return;
			}
			ArrayList operations = new ArrayList();
			// The Exception is never thrown: creating it captures the current call stack, which
			// lets the log show where the ports were opened or closed, and its message adds the
			// opened form.
			operations.add(new Exception(operation + " (" + getCurrentOpenedForm() + ")"));
			mainFrame.getClass().getMethod("updateDebugComPortsFile", ArrayList.class).invoke(mainFrame, operations);
		} catch (ReflectiveOperationException e) {
			SWING_LOGGER.info(e.getMessage());
		}
	}

	/**
	 * Whether Enter presses the focused button of an option pane (true) or its default button.
	 */
	public static void enableEnterOnOptionPane(boolean enable) {
		UIManager.put("Button.defaultButtonFollowsFocus", Boolean.valueOf(enable));
	}
}
