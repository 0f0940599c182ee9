/*
 * Starts and runs a touch-screen application that records clean or soil weighing tickets from a
 * serial weighing scale, keypad and optional barcode-type readers. main checks the classpath, logs
 * in, loads settings and absclient.properties, sets up the printing engine and opens the frame;
 * any unhandled failure ends the process. The constructor reads module and setting flags, sets up
 * the screens, shows screen 1, opens the scale and, when container recording is on, opens the
 * reader ports. Scale weights and reader messages reach keypadTextEntered only while screen 2 is
 * current. The scale, the reader list and the openComports flag are shared by the open, close and
 * event methods, and shoutDown closes them all.
 */
package obvatia.ts.weighing;

import obvatia.ABSTSApplication;
import obvatia.bl.VersionEnum;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.ReportServer;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.WeighingTicket;
import obvatia.comm.BarCodeReader;
import obvatia.comm.DeviceEvent;
import obvatia.comm.DeviceListener;
import obvatia.comm.PortManager;
import obvatia.comm.WeighingScale;
import obvatia.comm.WeighingScaleEvent;
import obvatia.comm.WeighingScaleListener;
import obvatia.comm.WeightFormatException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.ABSScanSettings;
import obvatia.swing.ABSSettings;
import obvatia.ts.DialogErrorTS;
import obvatia.ts.HeaderPanelTS;
import obvatia.ts.IScreenTS;
import obvatia.ts.KeypadNumeric;
import obvatia.ts.MainApplicationTS;
import obvatia.ts.OptionPaneTS;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.LastUserProperties;
import obvatia.util.PropertiesChecked;

import java.awt.Color;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.MissingResourceException;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;

/**
 * It's the main class of the Weighing Ticket Terminal Server Application
 */
@SuppressWarnings("serial")
public final class TSAppWeighingTicket extends MainApplicationTS implements WeighingScaleListener, DeviceListener {

	/**
	 * Set in main from the WEIGHTDECIMALSMANUALINPUT setting, then replaced by the scale's
	 * configured decimals whenever openWeighingScale succeeds; being static, the last writer wins.
	 */
	public static int NUMBER_OF_DECIMALS;
	/**
	 * Loaded first in main, so a missing bundle goes straight to the MissingResourceException
	 * branch; the constructor and the port methods read their texts from it.
	 */
	private static ABSResourceBundle res;

	private Screen2 screen2;
    /**
     * True only when the plant has the KNT module, CONTAINERRECORDINGACTIVE is set and the
     * workstation allows container scans; it decides whether reader devices are set up at all.
     */
    public boolean containerRecording;
    
    /**
     * Becomes true only after the scale port is opened and this listener is registered; the result
     * is handed to screen2.
     */
    private boolean weighingScaleAttached;
    public boolean hasSoilToDeliveryNoteModule;
	// recording to export file flag
	private boolean hasSoilWeightExportModule = false;

	// export values
	private String expDirSoilWeights;

	/**
	 * Set in the constructor only when containerRecording is true; otherwise these stay null.
	 */
	private javax.swing.JPanel COMDevicesPanel;
	private java.util.ArrayList readers, deviceLabels;
	/**
	 * Keeps openComPorts from opening the readers twice; closeComPorts clears it again.
	 */
	private boolean openComports;

	private boolean soilTicket = false;
	/**
	 * Created by createHeaderPanel; setDataObject and setInfoHeaderToTransfer write into it.
	 */
	private WeighingTicketInfo wtInfo;

	private PortManager portMgr; // keep the port Manager
	/**
	 * Stays null until openWeighingScale finds a scale; the event helpers below check for null
	 * before using it.
	 */
	private WeighingScale weighingScale; // keep the weighing scale

	/**
	 * Starts the weighing ticket application
	 *
	 * @param args
	 *            arguments
	 */
	public static void main(String args[]) {
		try {
			// The bundle is fetched first so that a missing resources jar is caught before any
			// other work.
			res = ABSResourceBundle.getBundle("TSWeighing_Res");
			System.setProperty("swing.noxp", "true");
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());

			ABSTSApplication.startUp(args, new DialogErrorTS());
			String classPath = System.getProperty("java.class.path", ".");
			// The check uses a backslash, so it matches Windows-style classpath entries only; the
			// process exits with status 1.
			if (classPath.toLowerCase().contains("\\server.jar")) {
				JOptionPane.showMessageDialog(null, "Server.jar should NOT be included in CLASSPATH !", "Error",
						JOptionPane.ERROR_MESSAGE);
				System.exit(1);
			}

			// check that the server API library is in the classpath
			if (ABSTSApplication.getManualAbsVersion() == null
					&& classPath.toLowerCase().indexOf(VersionEnum.SERVER_API.getLibraryName()) == -1) {
				JOptionPane.showMessageDialog(null, VersionEnum.SERVER_API.getLibraryName()
						+ " should be included in CLASSPATH !", res.getString("Error1"), JOptionPane.ERROR_MESSAGE);
				System.exit(1);
			}

			// Without a manual version the server jar contents are checked as well.
			if (ABSTSApplication.getManualAbsVersion() == null) {
				checkServerJarIncludes();
			}

			// parameter for No Revision handling
			boolean noRevision = false;
			// Either switch, in any letter case, turns on no-revision handling for the library
			// version check below.
			for (int i = 0; i < args.length; i++) {
				if (args[i].equalsIgnoreCase("-NOREVISION") || args[i].equalsIgnoreCase("/NOREVISION")) {
					noRevision = true;
				}
			}

			// Launch the client application
			ABSTSApplication.login();
			// check if the server API and client version are the same
			if (ABSTSApplication.getManualAbsVersion() == null
					&& !ABSTSApplication.checkLibrariesVersion(noRevision)) {
				System.exit(1);
			}

			// load application setting
			ABSTSApplication.retrieveSettings();

			PropertiesChecked prop = new PropertiesChecked(null);
			// A missing properties file throws here and reaches the general catch, which ends the
			// process.
			prop.load(new java.io.FileInputStream(ABSTSApplication.getFolders().getUserConfigFolder()
					+ "absclient.properties"));
			// set the printing engine configuration
			try {
				PrintingEngineManager.getInstance().setZoom(LastUserProperties.getZoomLevelPreviewerNew());

				String rptSrvClusterLogging = prop.getProperty("ReportServerLogging", "false", false);
				boolean rptSrvClusterLoggingEnabled = "true".equalsIgnoreCase(rptSrvClusterLogging);

				int asciiCharset = -1;
				// Any failure to read EXPORTCHARSET leaves -1, which is passed on to
				// getCharsetForSystemSetting.
				try {
					asciiCharset = ProxyAppServer.getInstance().getIntegerSettingValue("EXPORTCHARSET");
				} catch (Exception ex) {
					asciiCharset = -1;
				}

				// The host is taken from NSReportServerHost, else NSServer; the HTTP port defaults
				// to 9000; the RMI port comes from NSReportServerRMIPort, else NSRMIreportport,
				// else 2004. With only NSRMIreportport=2005 set, the RMI port is 2005. A
				// non-numeric port throws here and skips the rest of this block.
				ReportServer rs = new ReportServer();
				rs.setActive(false);
				rs.setHostName(prop.getProperty("NSReportServerHost", prop.getProperty("NSServer", false)));
				rs.setDescription(rs.getHostName());
				rs.setPortNumber(Integer.parseInt(prop.getProperty("NSReportServerHTTPPort", "9000")));
				rs.setRMIPortNumber(Integer.parseInt(prop.getProperty("NSReportServerRMIPort", prop.getProperty(
						"NSRMIreportport", "2004"))));

				PrintingEngineManager.DbLoggingInfo dbl = new PrintingEngineManager.DbLoggingInfo(
						ProxyAppServer.getInstance().getSysUserProfile().getName(),
						ABSSettings.getWorkstationSettings().getCode(), 
						ABSSettings.getCurrentBusinessUnit().getCode());

				PrintingEngineManager.getInstance().initializeConfiguration(ProxyAppServer.getInstance(),
						LastUserProperties.getZoomLevelPreviewer(), rptSrvClusterLoggingEnabled, true,
						ABSUtil.getCharsetForSystemSetting(asciiCharset), dbl, rs, rs.getHostName(),
						rs.getPortNumber());
				
				// set the report server cluster of the local workstation configuration
				PrintingEngineManager.getInstance().setWorkstationCluster(ABSSettings.getWorkstationSettings().getReportServerCluster());
				// The workstation cluster is set first, so the default cluster at index 0 is taken
				// after that setting.
				rs.setReportServerCluster(PrintingEngineManager.getInstance().getDefaultReportServerCluster(0));
				
				String reportServerName = null;
				reportServerName = prop.getProperty("NSReportServerHost", false);

				// Without NSReportServerHost the name falls back to NSServer.
				if (reportServerName == null) {
					reportServerName = prop.getProperty("NSServer", true);
				}
				PrintingEngineManager.getInstance().setReportServerName(reportServerName);
				
				Integer reportServerPort = null;
				// A missing or non-numeric NSReportServerHTTPPort is logged and the port falls
				// back to 9000.
				try {
					reportServerPort = Integer.valueOf(prop.getProperty("NSReportServerHTTPPort", false));
				} catch (Exception ex) {
					ExceptionHandler.addToLog("Cast exception of port. Please check the configuration. \n\n" + ex.toString());
					reportServerPort = 9000;
				}
				
			} catch (Exception exc) {
				// A printing setup failure is reported, but startup goes on without it.
				ExceptionHandler.handle(exc, "There was a problem when setting printing engine configuration. Please check.");
			}

			prop = null;

			// Defaults to 1 before the setting lookup; if that lookup throws, the outer catch ends
			// the process.
			NUMBER_OF_DECIMALS = 1;
			NUMBER_OF_DECIMALS = ProxyAppServer.getInstance().getIntegerSettingValue("WEIGHTDECIMALSMANUALINPUT");

			// create and show main GUI
			TSAppWeighingTicket tsApp = new TSAppWeighingTicket(ABSSettings.getWorkstationSettings().isWeightSoil());
			ProxyAppServer.getInstance().setMainFrame(tsApp);

			// The frame is shown, sized and completed before it becomes the parent of error
			// dialogs and the splash screen is hidden.
			tsApp.setVisible(true);
			tsApp.pack();
			tsApp.complete();
			tsApp.show();
			ExceptionHandler.setParentFrame(tsApp);
			ABSTSApplication.splashScreen.setVisible(false);
		} catch (MissingResourceException mre) {
			// program was launched without resources.jar in classpath exit with message
			javax.swing.JOptionPane.showMessageDialog(null, "Resources.jar should be included in classpath!",
					"Error", javax.swing.JOptionPane.ERROR_MESSAGE);
			ExceptionHandler.addToLogNoDialogMessage("ERROR: " + mre.getMessage()
					+ "\nCheck if resources.jar is included in classpath.");
			// The process exits with status 0 here, even though startup failed.
			System.exit(0);
		} catch (Exception ex) {
			ex.printStackTrace();
			ExceptionHandler.handleWithDialog(ex, res.getString("Application_cannot_be"));
			System.exit(0);
		}
	}

	/**
	 * Creates a new instance of TSAppWeighingTicket
	 */
	public TSAppWeighingTicket() {
	}

	/**
	 * Builds the frame for a soil ticket when soilTicket is true, otherwise for a clean ticket. If
	 * any setting read throws, the flags keep their false defaults and wRules stays 0, so no
	 * version label and no export check appear.
	 */
	public TSAppWeighingTicket(boolean soilTicket) {
		this.soilTicket = soilTicket;

		String clientVersion = null;
		// the client version is read from the package only outside debug mode
		if (!ExceptionHandler.isDebugWorkingMode()) {
			// In debug mode the version stays null; otherwise it is the specification version of
			// the first package named obvatia.ts, or null if there is none.
			Package[] packages = Package.getPackages();

			// Stops at the first package named obvatia.ts; without one the version stays null.
			for (int i = 0; i < packages.length; i++) {
				if (packages[i].getName().equals("obvatia.ts")) {
					clientVersion = packages[i].getSpecificationVersion();
					break;
				}
			}
		}

		setVersion(clientVersion);

		boolean weighingCertification = false;
		boolean containerModule = false;
		boolean containerRecordingActive = false;
		int wRules = 0;
		try {           
			
            // Module checks use the plant of the current business unit.
            hasSoilToDeliveryNoteModule = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "SOILTODELIVERYNOTE");
            
			weighingCertification = ProxyAppServer.getInstance().getBooleanSettingValue("WEIGHINGCERTIFICATION");

			containerModule = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "KNT");
			containerRecordingActive = ProxyAppServer.getInstance().getBooleanSettingValue("CONTAINERRECORDINGACTIVE");
			containerRecording = containerModule && containerRecordingActive
					&& ABSSettings.getWorkstationSettings().isAllowScanContainers();
 
			wRules = ProxyAppServer.getInstance().getIntegerSettingValue("WEIGHINGRULES");
 
			// The export folder is read only for a soil ticket whose plant has SOILWEIGHTEXPORT;
			// in every other case it is null, so getCSVExportFolder returns null.
			if (soilTicket) {
				hasSoilWeightExportModule = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "SOILWEIGHTEXPORT");

				if (hasSoilWeightExportModule) {
					expDirSoilWeights = ProxyAppServer.getInstance().getStringSettingValue("EXPDIRSOILWEIGHINGS");
				} else {
					expDirSoilWeights = null;
				}

			} else {
				hasSoilWeightExportModule = false;
				expDirSoilWeights = null;
			}

		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}

		initialize();

		// show the weigh unit version when weighing is certified
		if (weighingCertification || wRules == 2) {            
			JLabel lblVersion = new JLabel();
			lblVersion.setText(ABSUtil.getWeighUnitVersion());
			lblVersion.setForeground(Color.white);
			titleLabel.getEastPanel().setLayout(new FlowLayout());
			titleLabel.getEastPanel().add(lblVersion);
		}

		if (soilTicket) {
			setTitle(res.getString("Soil_Weighing_Ticket"));
		} else {
			setTitle(res.getString("Clean_Weighing_Ticket"));
		}

		// An empty or unwritable export folder only shows an error message; the application still
		// starts.
		if (this.hasSoilWeightExportModule) {
			boolean fileOK = false;
			// check the configured path
			if ((expDirSoilWeights != null) && (!expDirSoilWeights.equals(""))) {
				fileOK = checkFolder(expDirSoilWeights, ABSSettings.getWorkstationSettings().getCode());
			}

			if (!fileOK) {
				// the configured path isn't accessible
				OptionPaneTS.showMessageDialog(MainApplicationTS.getInstance(),
					res.getString("msgExpDirSoilWeights"), res.getString("Error"), JOptionPane.ERROR_MESSAGE);
			}
		}
		// Failures while showing screen 1 are only reported, so the constructor goes on to open
		// the scale.
		try {
			// show the first screen
			displayScreen(1);
		} catch (ServerArchipelException sae) {
			ExceptionHandler.handleWithDialog(sae, "");
		} catch (Throwable ex) {
			ExceptionHandler.handleWithDialog(ex, ex.getMessage());
		}

		// This runs after the screens exist, because openWeighingScale passes its result to
		// screen2.
		openWeighingScale();

		if (!containerRecording) {
			return;
		}

		COMDevicesPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 0));
		COMDevicesPanel.setOpaque(false);
		COMDevicesPanel.setBorder(null);
		deviceLabels = new ArrayList();
		// open barcode ports
		PortManager portMgr = new PortManager();

		// getAllDevicesOfType returns an empty list on failure, so addAll never meets null here.
		readers = getAllDevicesOfType(portMgr, "BAR");
		readers.addAll(getAllDevicesOfType(portMgr, "CHP"));
		readers.addAll(getAllDevicesOfType(portMgr, "MAT"));
		readers.addAll(getAllDevicesOfType(portMgr, "SRT"));

		// The labels are added in this sorted order.
		Collections.sort(readers, new MyDeviceComparator());

		Iterator it = readers.iterator();

		while (it.hasNext()) {
			BarCodeReader reader = (BarCodeReader) it.next();
			// A reader on port 3 of type BAR gives the label "COM3  BAR".
			JLabel lblDevice = new JLabel("COM" + reader.getComportConfiguration().getComport() + "  "
					+ reader.getSerialDevice().getDevicetype());
			// set the label font
			lblDevice.setFont(ABSScanSettings.COM_LABEL_FONT);
			lblDevice.setBorder(null);
			deviceLabels.add(lblDevice);
			COMDevicesPanel.add(lblDevice);
		}

		// The flag is cleared so that openComPorts really opens the ports; the panel then goes
		// first in the title's east panel, ahead of any version label.
		openComports = false;
		openComPorts();
		titleLabel.getEastPanel().add(COMDevicesPanel, 0);
	}

	/**
	 * Open com ports used by the reader devices
	 */
	public void openComPorts() {

		// Returns at once if the readers are already open.
		if (openComports) {
			return;
		}

		// show the device labels
		Iterator it = deviceLabels.iterator();

		while (it.hasNext()) {
			JLabel lblDevice = (JLabel) it.next();
			lblDevice.setVisible(true);
		}

		boolean ok = true;

		// Opening stops at the first reader that throws; readers opened before it stay open with
		// this listener, and every label is colored as an error.
		try {
			it = readers.iterator();

			while (it.hasNext()) {
				BarCodeReader reader = (BarCodeReader) it.next();
				reader.openPortBarCode();
				reader.addBarCodeReaderListener(this);
			}

			openComports = true;
		} catch (Exception e) {
			ok = false;
			ExceptionHandler.handleWithDialog(e, res.getString("msgErrorComport"));
			openComports = false;
		}

		// All labels get the same color, for success or failure.
		it = deviceLabels.iterator();

		while (it.hasNext()) {
			JLabel lblDevice = (JLabel) it.next();
			lblDevice.setForeground(ok ? ABSScanSettings.COLOR_OK : ABSScanSettings.COLOR_ERROR);
		}
	}

	/**
	 * Open the weighing scale port
	 */
	public void openWeighingScale() {
		// search the weighing scale using the workstation setting
		weighingScale = null;
		// Both are reset first, so attached stays false if any step below throws; weighingScale
		// may still hold the scale found before a failed open.
		weighingScaleAttached = false;
		try {
			PortManager portMgr = new PortManager();
			weighingScale = portMgr.searchWeighingScale(ABSSettings.getWorkstationSettings());
			weighingScale.openPortWeighing();
			weighingScale.addWeighingScaleListener(this);
			weighingScaleAttached = true;
			// The scale's own decimal count replaces the value read from the server setting.
			NUMBER_OF_DECIMALS = weighingScale.getSerialDevice().getWeightdecimals();
			// Events stay stopped until startSendingEvents is called.
			stopSendingEvents();
		} catch (Throwable ex) {
			ExceptionHandler.handleWithDialog(ex, ex.getMessage());
		}

		screen2.setWeighingScaleAttached(weighingScaleAttached);
	}

	/**
	 * Check CSV export folder and also the permission to write in it
	 * @param expPath
	 * @param workstationCode
	 * @return true if the export file can be written
	 */
	public boolean checkFolder(String expPath, String workstationCode)
	{
		// Null or blank paths fail at once without touching the disk.
		if ((expPath == null) || (expPath.trim().equals("")))
		{
			return false;
		}
		
		boolean fileOK = false;

		try
		{
			// A folder that doesn't exist makes the check fail.
			ABSUtil.checkFolderExists(expPath);
			fileOK = true;
		}
		catch (java.io.FileNotFoundException ex)
		{
			fileOK = false;
			return false;
		}

		if (fileOK)
		{
			java.io.FileOutputStream fos = null;
			java.io.OutputStreamWriter osw = null;

			fileOK = false;
			try
			{
				String code = (workstationCode == null) ? "" : workstationCode;
				// Workstation "WS01" gives WEIGHDATA_WS01.csv; a null code gives WEIGHDATA_.csv.
				String fileName = "WEIGHDATA_" + code + ".csv";

				java.io.File dir = new java.io.File(expPath);
				java.io.File file = new java.io.File(dir, fileName);

				// An existing file is opened in append mode so its data is kept; otherwise an
				// empty file is created. Opening it is what proves write permission.
				fos = new java.io.FileOutputStream(file.getAbsolutePath(), file.exists());
				osw = new java.io.OutputStreamWriter(fos);
				osw.close();
				osw = null;
				fos.close();
				fos = null;

				fileOK = true;
			}
			catch (java.io.IOException ioe)
			{
				fileOK = false;
			}
			finally
			{
				// Closes any stream still open after an IOException; errors while closing are
				// ignored.
				try
				{
					if (osw != null)
					{
						osw.close();
					}
					if (fos != null)
					{
						fos.close();
					}
				}
				catch (Exception ex)
				{
				}
			}
		}

		return fileOK;
	}

	/**
	 * Each scale helper below does nothing, or returns false, while no scale is set.
	 */
	void sendInitStringWScale() {

		if (weighingScale == null) {
			return;
		}

		weighingScale.init();
	}

	void startSendingEvents() {
		if (weighingScale == null) {
			return;
		}

		weighingScale.startSendingEvents();
	}

	void stopSendingEvents() {
		if (weighingScale == null) {
			return;
		}

		weighingScale.stopSendingEvents();
	}

	boolean hasEventsAllowed() {
		if (weighingScale == null) {
			return false;
		}

		return weighingScale.hasEventsAllowed();
	}

	/**
	 * @return true for a soil weighing ticket
	 */
	public boolean isSoilTicket() {
		return soilTicket;
	}

	public String getCSVExportFolder() {
		// The folder is returned only for a soil ticket with the export module and a non-empty
		// folder; otherwise null.
		if (this.hasSoilWeightExportModule && this.isSoilTicket() && (expDirSoilWeights != null)
				&& (!expDirSoilWeights.equals(""))) {
			return expDirSoilWeights;
		}

		return null;
	}

	protected HeaderPanelTS createHeaderPanel() {
		// The header is a WeighingTicketInfo, kept in wtInfo for later updates.
		wtInfo = new WeighingTicketInfo(this, null);
		wtInfo.setHighlighted(true);

		return wtInfo;
	}

	/**
	 * Adds the application screens
	 */
	protected void createContent() {
		// Screen 1 is added before screen 2, and screen2 is kept for openWeighingScale.
		addScreen(new Screen1());
		screen2 = new Screen2();
		addScreen(screen2);
	}

	@Override
	public void setDataObject(Object dataObject) {
		super.setDataObject(dataObject);
		WeighingTicket wt = (WeighingTicket) dataObject;
		// A ticket without a status sets no mode and doesn't fill the header.
		if (wt.getStatus() == null) {
			return;
		}
		
		// if weight change in the past isn't allowed at the workstation,
		// the ticket cannot be edited when the weighing date is in the past
		boolean canChange = true;
		if (!ABSSettings.getWorkstationSettings().isWeightChangePast()) {
			// If past changes aren't allowed, editing depends on comparing today with the weighing
			// date: the result must be zero or less.
			canChange = (ABSUtil.compareSQLDates(new java.sql.Date(System.currentTimeMillis()), wt.getWeighingDate()) <= 0);
		}
		
		// Mode 1 only for status code "20" that may still change; any other case gives mode 2.
		if (wt.getStatus().getCode().equals("20") && canChange) {
			setMode(1);
		} else {
			setMode(2);
		}

		wtInfo.mapObjectToScreen(dataObject);
	}

	public void setInfoHeaderToTransfer(boolean transfer) {
		// update the weighing ticket data
		wtInfo.setTransfer(transfer);
	}

	/**
	 * Stores the ticket number and business unit ID as report parameters on the server, then
	 * passes the returned run ID and the reprint flag to the soil or clean report.
	 */
	public void printReport(boolean reprint) throws Exception {
		WeighingTicket wt = (WeighingTicket) getDataObject();
		String report = soilTicket ? "SoilWeighingTicket.rpt" : "CleanWeighingTicket.rpt";
		ReportEngineNew ren = new ReportEngineNew(report);
		ArrayList parameters = new ArrayList();

		ReportParam rp = new ReportParam(wt.getTicketNumber());
        rp.setNumber9Value(ABSSettings.getCurrentBusinessUnit().getID());
		parameters.add(rp);
		long reportRunID = ProxyAppServer.getInstance().getApplicationAccessMgr().createReportParams(parameters);
		ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
		// reprint flag
		ren.setParameter("{?REPRINT}", "" + reprint);

		// If Customer language has Translate Description flag active we print
		// the report in customer language
		Language language = null;
		language = (Language) ProxyAppServer.getInstance().getCustomerMgr()
				.genericLoad(wt.getCustomer().getLanguage().getID(), Language.class);
		boolean filterOnLanguage = false;
		String languageCode = null;

		// Uses the customer's language with filtering when that language translates descriptions;
		// otherwise the plant language without filtering.
		if (language.isTranslateDescription()) {
			languageCode = language.getCode();
			filterOnLanguage = true;
		} else {
			languageCode = ABSSettings.getCurrentBusinessUnit().getPlant().getLanguage().getCode();
		}

		ren.setParameter("{?PARAM_FILTER_ON_CUST_LANGUAGECODE}", filterOnLanguage + "");
		ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode + "");

		PrintingEngineManager.getInstance().print(ren);
	}

	public KeypadNumeric getKeypad() {
		return keypad;
	}

	public void receiveWeight(WeighingScaleEvent wse) {
		// Weights that arrive while events aren't allowed are ignored.
		if (!hasEventsAllowed()) {
			return;
		}

		// Events stop after each weight, so only one reading is used until they are started again.
		stopSendingEvents();

		try {
			if (currentScreenNo == 2) {
				// Weight 1250 with sequence 17 gives the text "1250 17"; without a sequence it is
				// "1250 ". On any other screen the weight is dropped.
				keypadTextEntered(wse.getWeight() + " " + (wse.getSequenceNumber() == null ? "" : wse.getSequenceNumber()));
			}
		} catch (WeightFormatException e) {
			ExceptionHandler.handleWithDialog(e, "Weight Format Exception");
		}
	}

	public void receiveMessage(DeviceEvent event) {
		// Reader text counts as keypad input only on screen 2.
		if (currentScreenNo == 2) {
			keypadTextEntered(event.getString());
		}
	}

	public void receiveMessageRFID(DeviceEvent deviceEvent) {
		// dummy
	}

	public void receiveMessage(WeighingScaleEvent wse) {
		// dummy
	}

	@Override
	public void shoutDown() {
		// Closes the readers and the scale after the superclass shutdown, then saves the previewer
		// zoom.
		super.shoutDown();
		closeComPorts(true); // close also weighing scale
		LastUserProperties.setZoomLevelPreviewer(PrintingEngineManager.getInstance().getZoom());
	}

	/**
	 * Close com ports
	 */
	public void closeComPorts(boolean closeweighingScale) {
		// The scale is closed only on request, but the readers are always closed and the open flag
		// is always cleared.
		if (closeweighingScale && weighingScale != null) {
			weighingScale.removeWeighingScaleListener(this);
			weighingScale.close();
		}

		if (readers != null) {
			Iterator it = readers.iterator();

			while (it.hasNext()) {
				BarCodeReader reader = (BarCodeReader) it.next();
				reader.removeBarCodeReaderListener(this);
				reader.close();
			}
		}

		openComports = false;
	}

	@Override
	public IScreenTS getScreen(int ID) {
		// Always returns null.
		return null;
	}
	
	
	
	/**
	 * Returns the workstation's devices of the given type code, or an empty list if the lookup
	 * throws.
	 */
	private ArrayList getAllDevicesOfType(PortManager portMgr, String type)
    {
        ArrayList devicesList = null;
        try {
        	devicesList = portMgr.getAllDevicesOfType(ABSSettings.getWorkstationSettings(), type);
        }
        catch (Exception ex) {
        	devicesList = new ArrayList();
        } 
        
        return devicesList;
    }
}
