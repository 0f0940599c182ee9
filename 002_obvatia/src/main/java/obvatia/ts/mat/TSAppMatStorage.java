/*
 * Starts the touch-screen material storage client and shows its main window. main runs a fixed
 * order: look and feel, ABSTSApplication startup, classpath checks, login, library version check,
 * settings, then absclient.properties to configure the printing engine, and only then builds the
 * frame. The static bundle res is loaded in that printing step and is read by initialize and by
 * the action methods. The frame's action methods open the scan dialogs, and outscan from storage
 * and inscan first check workstation settings.
 */
package obvatia.ts.mat;

import obvatia.ABSTSApplication;
import obvatia.bl.VersionEnum;
import obvatia.bl.applicationaccess.ComportConfiguration;
import obvatia.bl.applicationaccess.ReportServer;
import obvatia.bl.plant.PlantDepartment;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSFaddingLabel;
import obvatia.ts.DialogErrorTS;
import obvatia.ts.HeaderPanelTS;
import obvatia.ts.IScreenTS;
import obvatia.ts.KeypadNumeric;
import obvatia.ts.MainApplicationTS;
import obvatia.ts.OptionPaneTS;
import obvatia.ts.TSSettings;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.LastUserProperties;
import obvatia.util.PropertiesChecked;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.MissingResourceException;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

public final class TSAppMatStorage extends MainApplicationTS {

	/**
	 * Shared by all instances and null until main loads it; jbInit and initialize read it while
	 * the frame is built.
	 */
	static ABSResourceBundle res = null;
	/**
	 * Set by createHeaderPanel, which jbInit calls during initialize.
	 */
	MatStorageChoosePanel startScreen;

	public static void main(String[] args) {
		try {
			System.setProperty("swing.noxp", "true");

			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			ABSTSApplication.startUp(args, new DialogErrorTS());

			//check classpath includes
			String classPath = System.getProperty("java.class.path", ".");
			// Matches the lowercased classpath with a backslash before the name, so it applies to
			// Windows-style path entries.
			if (classPath.toLowerCase().contains("\\server.jar")) {
				JOptionPane.showMessageDialog(null, "Server.jar should NOT be included in CLASSPATH !", "Error", JOptionPane.ERROR_MESSAGE);
				System.exit(1);
			}

			// Both library checks, and the later version check, run only when no manual version is
			// set.
			if (ABSTSApplication.getManualAbsVersion() == null) {
				if (classPath.toLowerCase().indexOf(VersionEnum.SERVER_API.getLibraryName()) == -1) {
					// the resource bundle is not loaded yet at this point
					JOptionPane.showMessageDialog(null, VersionEnum.SERVER_API.getLibraryName() + " should be included in CLASSPATH !", "Error", JOptionPane.ERROR_MESSAGE);
					System.exit(1);
				}
			}

			if (ABSTSApplication.getManualAbsVersion() == null) {
				checkServerJarIncludes();
			}

			boolean noRevision = false;
			// Either flag form, in any letter case and at any position, sets the flag passed to
			// checkLibrariesVersion after login.
			for (int i = 0; i < args.length; i++) {
				if (args[i].equalsIgnoreCase("-NOREVISION") || args[i].equalsIgnoreCase("/NOREVISION")) {
					noRevision = true;
				}
			}

			ABSTSApplication.login();

			if (ABSTSApplication.getManualAbsVersion() == null && !ABSTSApplication.checkLibrariesVersion(noRevision)) {
				System.exit(1);
			}

			ABSTSApplication.retrieveSettings();

			PropertiesChecked prop = new PropertiesChecked(null);
			// This load sits outside the inner try, so a missing properties file reaches the outer
			// catch, which shows a dialog and exits.
			prop.load(new FileInputStream(ABSTSApplication.getFolders().getUserConfigFolder() + "absclient.properties"));
			// An exception raised in this block goes to ExceptionHandler.handle, and startup still
			// goes on to build the frame.
			try {
				res = ABSResourceBundle.getBundle("TSMatStorage_Res");
				String rptSrvClusterLogging = prop.getProperty("ReportServerLogging", "false", false);
				// Only the text "true", in any case, enables cluster logging; a missing key gives
				// "false".
				boolean rptSrvClusterLoggingEnabled = "true".equalsIgnoreCase(rptSrvClusterLogging);
				int asciiCharset = -1;
				// If the server setting cannot be read, -1 is passed on to
				// getCharsetForSystemSetting.
				try {
					asciiCharset = ProxyAppServer.getInstance().getIntegerSettingValue("EXPORTCHARSET");
				} catch (Exception e) {
					asciiCharset = -1;
				}

				// create temporary report server, just for initilisation done purpoce
				ReportServer rs = new ReportServer();
				rs.setActive(false);
				// Host falls back from NSReportServerHost to NSServer and the HTTP port defaults
				// to 9000. The RMI port takes NSReportServerRMIPort, else NSRMIreportport, else
				// 2004; with only NSRMIreportport=2010 it is 2010. A non-numeric port makes
				// parseInt throw and ends the block.
				rs.setHostName(prop.getProperty("NSReportServerHost",
						prop.getProperty("NSServer", false)));
				rs.setDescription(rs.getHostName());
				rs.setPortNumber(Integer.parseInt(
						prop.getProperty("NSReportServerHTTPPort", "9000")));

				rs.setRMIPortNumber(Integer.parseInt(
						prop.getProperty("NSReportServerRMIPort",
						prop.getProperty("NSRMIreportport", "2004"))));

				PrintingEngineManager.DbLoggingInfo dbl = new PrintingEngineManager.DbLoggingInfo(ProxyAppServer.getInstance().getSysUserProfile().getName(), ABSSettings.getWorkstationSettings().getCode(), ABSSettings.getCurrentBusinessUnit().getCode());

				// initializationConfiguration
				PrintingEngineManager.getInstance().initializeConfiguration(
						ProxyAppServer.getInstance(),
						LastUserProperties.getZoomLevelPreviewer(),
						rptSrvClusterLoggingEnabled,
						true,
						ABSUtil.getCharsetForSystemSetting(asciiCharset),
						dbl,
						rs,
						rs.getHostName(),
						Integer.valueOf(rs.getPortNumber()));
				
				// setting Work station Cluster/ Report server group
				PrintingEngineManager.getInstance().setWorkstationCluster(
						ABSSettings.getWorkstationSettings().getReportServerCluster());
				// Runs after setWorkstationCluster, so the default cluster at index 0 is asked for
				// once the workstation's cluster is set.
				rs.setReportServerCluster(
						PrintingEngineManager.getInstance().getDefaultReportServerCluster(0));
				
				String reportServerName = null;
				// Host name for the engine: NSReportServerHost if present, otherwise NSServer.
				reportServerName = prop.getProperty("NSReportServerHost", false);
				if (reportServerName == null) {
					reportServerName = prop.getProperty("NSServer", true);
				}
				PrintingEngineManager.getInstance().setReportServerName(reportServerName);
				Integer reportServerPort = null;
				try {
					// A missing or non-numeric value makes Integer.valueOf throw; the message is
					// logged and 9000 is used.
					reportServerPort = Integer.valueOf(prop.getProperty("NSReportServerHTTPPort", false));
				} catch (Exception ex) {
					ExceptionHandler.addToLog("Cast exception of port. Please check the configuration. \n\n" + ex.toString());
					reportServerPort = 9000;
				}

			} catch (Exception exc) {
				ExceptionHandler.handle(exc, "There was a problem when setting printing engine configuration. Please check.");
			}

			prop = null;

			// The constructor reads res, so the frame is built only after the printing step has
			// run.
			TSAppMatStorage tsApp = new TSAppMatStorage();
			ProxyAppServer.getInstance().setMainFrame(tsApp);
			tsApp.setVisible(true);
			ExceptionHandler.setParentFrame(tsApp);
			ABSTSApplication.splashScreen.setVisible(false);
		} catch (MissingResourceException mre) {
			JOptionPane.showMessageDialog(null, "Resources.jar should be included in classpath!", "Error", JOptionPane.ERROR_MESSAGE);
			ExceptionHandler.addToLogNoDialogMessage("ERROR: " + mre.getMessage() + "\nCheck if resources.jar is included in classpath.");
			System.exit(0);
		} catch (Exception ex) {
			ex.printStackTrace();
			ExceptionHandler.handleWithDialog(ex, "Application cannot be started ");
			ABSTSApplication.shoutDown();
			System.exit(0);
		}
	}

	public TSAppMatStorage() {
		String clientVersion = null;
		// The version is read from the manifest of the obvatia.ts package. In debug mode it stays
		// null.
		if (!ExceptionHandler.isDebugWorkingMode()) {
			Package[] packages = Package.getPackages();
			// Stops at the first package named exactly obvatia.ts; if none is loaded the version
			// stays null.
			for (int i = 0; i < packages.length; i++) {
				if (packages[i].getName().equals("obvatia.ts")) {
					clientVersion = packages[i].getSpecificationVersion();
					break;
				}
			}
		}
		this.setVersion(clientVersion);
		// setVersion runs first, so the version is already stored when the window is built.
		initialize();
	}

	protected HeaderPanelTS createHeaderPanel() {
		// The choose panel gets this frame and becomes the header panel that jbInit places in the
		// centre.
		startScreen = new MatStorageChoosePanel(this, null);
		startScreen.setHighlighted(true);
		return startScreen;
	}

	private void jbInit() {
		titleLabel = new JABSFaddingLabel();
		titleLabel.setFont(TSSettings.TITLE_LABEL_FONT);
		titleLabel.setText(res.getString("titleLabel_Text"));

		headerPanel = createHeaderPanel();
		headerPanel.setBorder(new EmptyBorder(12, 12, 12, 12));

		this.getContentPane().add(titleLabel, BorderLayout.NORTH);
		this.getContentPane().add(headerPanel, BorderLayout.CENTER);
	}

	@Override
	protected void initialize() {
		// Components are added before pack so the packed size includes the title label and header
		// panel.
		jbInit();

		//prepare the frame
		this.addWindowListener(this);
		this.pack();
		this.setTitle(res.getString("titleLabel_Text"));
		this.setResizable(false);
		this.setIconImage(Toolkit.getDefaultToolkit().createImage(getClass().getResource("/obvatia/icons/abslogo.png")));
		// Closing the window does nothing by itself; the close event reaches the window listener
		// registered above.
		this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

		Point p = new Point(0, 0);
		Dimension df = Toolkit.getDefaultToolkit().getScreenSize();
		Dimension dthis = this.getSize();
		// Centres the frame: on a 1920x1080 screen an 800x600 frame goes to (560, 240), using
		// integer division.
		p.move((int) (df.getWidth() - dthis.getWidth()) / 2, (int) (df.getHeight() - dthis.getHeight()) / 2);
		this.setLocation(p);

	}

	protected void createContent() {
	}

	public KeypadNumeric getKeypad() {
		return null;
	}

	@Override
	public void shoutDown() {
		super.shoutDown();
		// Saved after super.shoutDown and read back by getZoomLevelPreviewer in main at the next
		// start.
		LastUserProperties.setZoomLevelPreviewer(PrintingEngineManager.getInstance().getZoom());

	}

	protected void actionStorageScan() {
		try {
			StorageScanDialog dialog = new StorageScanDialog(MainApplicationTS.getInstance(), null);
			dialog.show();
		} catch (Exception e) {
			ExceptionHandler.handleWithDialog(e, "Error");
		}
	}

	protected void actionOutscanFromStorage() {
		// Starts as an empty string, so if the module lookup throws, the serial printer check
		// below is skipped.
		String companyName = "";
		try {
			companyName = ProxyAppServer.getInstance().getModuleValue(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "MATSTORAGE");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		// For the value "HUE", at least one comport configuration must have device type "PRN";
		// every entry is scanned, and with no match an error is shown and no dialog opens.
		if (companyName.equals("HUE")) {
			ArrayList serialDevices = ABSSettings.getWorkstationSettings().getComportConfigurations();
			boolean foundSerialPrinter = false;
			if (serialDevices != null) {
				for (Iterator it = serialDevices.iterator(); it.hasNext();) {
					ComportConfiguration cc = (ComportConfiguration) it.next();
					if (cc.getSerialDevice().getDevicetype().equals("PRN")) {
						foundSerialPrinter = true;
					}
				}
			}
			if (!foundSerialPrinter) {
				JOptionPane.showMessageDialog(this, res.getString("msgNoSerialPrinter"), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
		try {
			// Passes 1; actionOutscanPerRoute opens the same dialog with 2.
			OutscanDialog dialog = new OutscanDialog(MainApplicationTS.getInstance(), null, 1);
			dialog.show();
		} catch (Exception e) {
			ExceptionHandler.handleWithDialog(e, "Error");
		}
	}

	protected void actionOutscanPerRoute() {
		try {
			OutscanDialog dialog = new OutscanDialog(MainApplicationTS.getInstance(), null, 2);
			dialog.show();
		} catch (Exception e) {
			ExceptionHandler.handleWithDialog(e, "Error");
		}
	}

	protected void actionInscan() {
		try {
			// A workstation without a plant department gets an error message and no dialog.
			if (ABSSettings.getWorkstationSettings().getPlantDepartment() == null) {
				OptionPaneTS.showMessageDialog(this, res.getString("msgPlantDepWS"), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
				return;
			}
			// The department is loaded through the plant manager by its ID and stored as current
			// before InscanDialog is created.
			ABSSettings.setCurrentPlantDepartment((PlantDepartment) ProxyAppServer.getInstance().getPlantMgr().genericLoad(ABSSettings.getWorkstationSettings().getPlantDepartment().getID(), PlantDepartment.class));
			InscanDialog dialog = new InscanDialog(MainApplicationTS.getInstance());
			dialog.show();
		} catch (Exception e) {
			ExceptionHandler.handleWithDialog(e, "Error");
		}
	}

	/**
	 * Returns null for every ID.
	 */
	public IScreenTS getScreen(int ID) {
		return null;
	}
}
