/*
 * Runs a report server process that reads its settings files, checks licenses and registers itself
 * over RMI, using either a registry it creates or a given naming context. It then starts an HTTP
 * ReportListener and the reporting engine against an oracle-type or mssql-type database. The
 * constructor drives startup in order: arguments and log, licenses, optional splash screen,
 * ReportServer.properties, the UI proxy, then start(). start() parses crystalclear.properties for
 * connection data, tests the database, imports datasources.xml and launches the listener. All
 * database access goes through a lazily created connection pool whose openCon calls a one-permit
 * semaphore serializes. Remote callers export reports, fetch or delete exported files below a
 * configured export folder, read SQL and state, and can stop and restart the server, while a timer
 * refreshes logging flags every five minutes.
 */
package obvatia.reportserver;

import obvatia.bl.Version;
import obvatia.bl.VersionDto;
import obvatia.bl.session.DatabaseSettingsLoggingInfo;
import obvatia.bl.session.IDatabaseLoggingInfo;
import obvatia.dal.ConnectionPoolHelper;
import obvatia.dal.IAbsConnectionHelper;
import obvatia.reportserver.callback.CallbackManager;
import obvatia.reportserver.callback.CallbackObjectReportServerElements;
import obvatia.reportserver.callback.ICallbackManager;
import obvatia.reportserver.callback.ICallbackObjectReportServerElements;
import obvatia.rmi.ABSUnicastRemoteObject;
import obvatia.util.ABSFolders;
import obvatia.util.ABSUtil;
import obvatia.util.DlgError;
import obvatia.util.ExceptionHandler;
import obvatia.util.PropertiesChecked;
import obvatia.util.StartScreen;
import obvatia.utils.LicenseUtils;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.report.Engine;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.kcmultimedia.service.SCMEvent;
import com.kcmultimedia.service.SCMEventListener;

import java.awt.Cursor;
import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.rmi.ConnectException;
import java.rmi.Naming;
import java.rmi.RemoteException;
import java.rmi.ServerException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.Unreferenced;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.naming.Context;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import net.sourceforge.jtds.jdbcx.JtdsDataSource;

/**
 * Serves as both the remote report service and its management interface, with the live instance
 * kept in thisObj, which startListen binds under both names. start() fills most instance state:
 * database parameters, properties, ports and state. Later remote calls read that state, so they
 * assume start() has got at least as far as loadINETProperties.
 */
public class MainReportServer extends ABSUnicastRemoteObject implements SCMEventListener, IReportServerMgr, IReportServer,
        Unreferenced {
    /**
     * Monitor for setUpConnectionPool, so that threads racing on the first database call create
     * only one pool.
     */
    private Object flagSync = new Object();

    public static final String propertyFilename = "ReportServer.properties";

    /**
     * Connection pool. It stays null until the first getDatabaseConnection call, or the oracle
     * fallback in canConnectToDatabase, creates it. stop() leaves it in place, so a restart reuses
     * the pool built from the first parameters.
     */
    private transient IAbsConnectionHelper helper;

    public static final String inetPropertyFilename = "crystalclear.properties";
    public static final String inetDataSourcesFilename = "datasources.xml";
    public static final int defaultReportServerPort = 2004;

    /**
     * Message bundle loaded by the constructor, or lazily by showHelpUsage. Every user-facing text
     * below comes from it, so it must be loaded before any message is built.
     */
    static ResourceBundle res;
    static final String msgServiceName = "ABSSOLUTE Report Server";
    static final String SP = " ";
    /**
     * Set at the start of the constructor; getInstance and the RMI bind calls use it, so a second
     * construction replaces the published instance.
     */
    private static MainReportServer thisObj;
    private transient ReportListener listener;
    private JFrame splashScreen;
    /**
     * Wraps whatever UI setServerUI received, null included when running without a GUI, so calls
     * to setServerState and addMessage need no null check after initFrame.
     */
    private transient ProxyReportServerUI reportServerUI;
    private static ABSFolders folders = new ABSFolders();
    private String reportsPath;
    /**
     * HTTP port of the ReportListener: 9000 unless NSReportServerHTTPPort overrides it.
     */
    private int reportListenerPort = 9000;
    private PropertiesChecked properties;
    /**
     * Makes readArgsAndInitLog run once per JVM, so later constructions keep the switches from the
     * first call.
     */
    private static boolean argsRead = false;
    private static String resourceFileName;

    private static boolean debugMode = false;
    private static String parameters = "";
    private static boolean startedWithGUI = true;
    private static boolean noRevision = false;
    /**
     * Overwritten by loadProperties from NSReportServerRMIPort; an explicitly empty value gives 0.
     */
    private static int rmiServerPort = defaultReportServerPort;

    /**
     * The code writes 0 after stop or failure, 3 once the RMI names are bound and 2 once the
     * engine runs. getSelfTestStatus only tests the database in state 2.
     */
    private int serverState;
    /**
     * Cache filled by getReportServerVersion; it holds "" rather than null once no version could
     * be found.
     */
    private static String reportServerVersion;
    private String dbServerName = "";
    private String dbSID = "";
    private String dbUser = "";
    private String dbPass = "";
    private String dbDriverType = "";
    /**
     * Raw connection URL from the engine properties; getConnectedDBmessage and setUpConnectionPool
     * split it at '@'.
     */
    private String urlDBConnect = "";
    private String driverClassName = "";
    /**
     * Only the mssql branch of getDBParameters sets it, from the text after the last '/' of the
     * derived SID.
     */
    private String dbCatalog = ""; // MS SQL DB name
    /**
     * writeInfoInLogFile resets it to 1521 before each parse; the mssql branch of getDBParameters
     * replaces it with the parsed port or 1433.
     */
    private int dbPort = 1521;
    /**
     * readArgsAndInitLog sets it true and the first constructor run clears it, so the Delay
     * property only pauses the first startup in a JVM.
     */
    private static boolean firstTimeDelay;
    /**
     * Guards loadProperties; stop() clears it so the next start() rereads the file.
     */
    private boolean propertiesLoaded;
    /**
     * RMI URLs remembered by the bind calls, so stop() can unbind the same names.
     */
    private String strLookupClients = "";
    private String strLookupUIClients = "";
    /**
     * loadProperties derives it from DBServerType; it picks the oracle or mssql branch in every
     * connection routine.
     */
    private boolean serverTypeOracle = true;
    /**
     * When non-null, both names are bound in this context instead of an RMI registry created by
     * this process.
     */
    transient Context context = null;
    transient Timer snmpAgentTimer = null;
    private boolean enterpriseModuleEnabled;

    /**
     * @return ICallbackObjectReportServerElements
     * @throws RemoteException
     */
    public ICallbackObjectReportServerElements getCallbackObjectReportServerElements() throws RemoteException {
        // Copies the current state into the shared callback object before returning it, so callers
        // see the state as of this call.
        callbackObjectReportServerElements.setReportServerState(serverState);
        return callbackObjectReportServerElements;
    }

    /**
     * Cached RMI port shown to the UI, computed once by setPortNumber.
     */
    int portNumber;
    boolean portNumberAlreadySet = false;
    /**
     * One permit, so only one thread at a time calls openCon on the pool.
     */
    private static Semaphore lock = new Semaphore(1);
    private transient Timer timerRptServer = null;
    private transient TaskUpdateDatabaseLoggingInfo timerUpdateDatabaseLoggingInfo;
    private static VersionDto manualAbsVersion = null;
    private ICallbackObjectReportServerElements callbackObjectReportServerElements = new CallbackObjectReportServerElements();

    /**
     * Any exception during startup is shown or logged and ends the JVM. A false result from
     * start() ends it only when there is no GUI; with a GUI the window stays open in state 0.
     */
    public MainReportServer(String args[], Context context) throws RemoteException {
        super();
        try {
            res = ResourceBundle.getBundle("FrameReportServer_Res");
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            boolean existsSnmpLicense = false;
            thisObj = this;
            this.context = context;
            propertiesLoaded = false;
            serverState = 0;
            // Must come first: it sets the folders and log file that the license checks and all
            // logging use, and decides whether a GUI is shown.
            readArgsAndInitLog(args);
            // Runs before the splash screen because StartScreen is built with the enterprise flag.
            checkEnterpriseLicenseInServerFolder();
            if (startedWithGUI == true) {
                splashScreen = new StartScreen(enterpriseModuleEnabled);
                splashScreen.show();
                splashScreen.setCursor(new Cursor(Frame.WAIT_CURSOR));
            } else {
                splashScreen = null;
            }

            // The SNMP agent timer starts only when the SNMP license check passes.
            existsSnmpLicense = checkSnmpLicenseInServerFolder();
            if (existsSnmpLicense) {
                startTimers();
            }

            propertiesLoaded = false;
            // Loaded here so ReportsPath and Delay can be read. start() calls loadProperties
            // again, but propertiesLoaded makes that second call return at once.
            loadProperties();

            reportsPath = getStringPropertyValue("ReportsPath");
            // A missing ReportsPath ends the process, with a dialog when the splash screen exists
            // and a log entry otherwise.
            if (reportsPath == null) {
                if (splashScreen != null)
                    JOptionPane.showMessageDialog(splashScreen, "ReportsPath " + res.getString("msgSettingNot") + "!", res.getString("titleError"),
                            JOptionPane.ERROR_MESSAGE);
                else {
                    String hlp = "ReportsPath " + res.getString("msgSettingNot") + "!";
                    Exception ex = new Exception(hlp);
                    ExceptionHandler.handleWithLogOnly(ex, hlp);
                }
                System.exit(0);
            }

            URLEncoder.encode("file:" + reportsPath, "UTF-8");

            if (firstTimeDelay == true) {
                try {
                    // Delay is in seconds: a value of 30 sleeps 30 * 1000 = 30000 ms. A
                    // non-numeric value is ignored and skips the wait.
                    String sdelay = properties.getProperty("Delay", "0");
                    int delay = Integer.parseInt(sdelay == null ? "0" : sdelay);
                    if (delay > 0) {
                        System.out.println("start Delay for " + delay + " seconds");
                        Thread.sleep(delay * 1000);
                        System.out.println("stop Delay");
                    }
                } catch (NumberFormatException nfe) {
                }
                firstTimeDelay = false;
            }
            // Must precede start(), because start() calls setServerState, which goes through the
            // UI proxy that initFrame creates.
            initFrame();
            if (start() == false) {
                setServerState(0);
                if (startedWithGUI == false)
                    System.exit(0);
            }

        } catch (Exception ex) {
            if (splashScreen != null)
                ExceptionHandler.handleWithDialog(ex, res.getString("msgErrorInit") + "!", splashScreen);
            else
                ExceptionHandler.handleWithLogOnly(ex, res.getString("msgErrorInit") + "!");
            if (splashScreen != null)
                splashScreen = null;
            System.exit(0);
        } finally {
            // Restores the normal cursor on the splash screen whether startup succeeded or not.
            if (splashScreen != null)
                splashScreen.setCursor(new Cursor(Frame.DEFAULT_CURSOR));
        }
    }

    /**
     * Returns true only when a license file could be read and checkLicenseForModule returned no
     * message for the SNMP module. Any other outcome logs the reason and calls stopTimers. In the
     * constructor this runs before startTimers, so snmpAgentTimer is still null and stopTimers
     * does nothing.
     */
    private boolean checkSnmpLicenseInServerFolder() {
        boolean exists = false;
        String licContent = null;

        try {
            try {
                // Marks the folders singleton as a report server instance before the license file
                // is located.
                ABSFolders.getInstance().setReportServerInstance(true);
                licContent = LicenseUtils.getLicenseFileData(ExceptionHandler.getErrorLog(), reportServerVersion, true, folders);
            } catch (Exception ex) {
                ExceptionHandler.handleWithLogOnly(ex, "SNMP: " + ex.getMessage());
                licContent = null;
            }

            String msg = null;

            try {
                if (licContent == null) {
                    msg = "Invalid license file! "
                            + (LicenseUtils.firstFileName == null ? folders.getLicenseFolder() : LicenseUtils.firstFileName);
                } else {
                    msg = LicenseUtils.checkLicenseForModule(licContent, LicenseUtils.firstFileName, "SNMP");
                }
                if (msg != null) {
                    stopTimers();
                    ExceptionHandler.addToLog("SNMP: " + msg + "\n" + "SNMP Agent will be stopped!");

                } else {
                    exists = true;
                }

            } catch (Exception ex) {

                ExceptionHandler.handleWithLogOnly(ex, "SNMP: " + ex.getMessage());
                stopTimers();
            }

        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, "SNMP: " + ex.getMessage());
        }

        return exists;
    }

    /**
     * Performs the same license read as the SNMP check but only records whether the ENTERPRISE
     * module passed. The flag stays false after any failure, including exceptions.
     */
    private void checkEnterpriseLicenseInServerFolder() {
        String licContent = null;
        enterpriseModuleEnabled = false;
        try {
            try {
                ABSFolders.getInstance().setReportServerInstance(true);
                licContent = LicenseUtils.getLicenseFileData(ExceptionHandler.getErrorLog(), reportServerVersion, true, folders);
            } catch (Exception ex) {
                ExceptionHandler.handleWithLogOnly(ex, "ENTERPRISE: " + ex.getMessage());
                licContent = null;
            }

            String msg = null;

            try {
                if (licContent == null) {
                    msg = "Invalid license file! "
                            + (LicenseUtils.firstFileName == null ? folders.getLicenseFolder() : LicenseUtils.firstFileName);
                } else {
                    msg = LicenseUtils.checkLicenseForModule(licContent, LicenseUtils.firstFileName, "ENTERPRISE");
                }
                enterpriseModuleEnabled = msg == null;

            } catch (Exception ex) {
                ExceptionHandler.handleWithLogOnly(ex, "ENTERPRISE: " + ex.getMessage());
            }
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, "ENTERPRISE: " + ex.getMessage());
        }

    }

    private void startTimers() {
        // The returned timer is kept so stopTimers can cancel it later.
        snmpAgentTimer = ABSUtil.createAndScheduleSNMPTimer(ABSUtil.AbsSnmpAgentType.REPORTSERVER);
    }

    private void startTimerDBLoggingInfo() {
        // Daemon timer, so it does not keep the JVM alive. The task first runs after 5 * 60 * 1000
        // = 300000 ms and then every 300000 ms.
        timerRptServer = new Timer(true);
        timerUpdateDatabaseLoggingInfo = new TaskUpdateDatabaseLoggingInfo();
        timerRptServer.scheduleAtFixedRate(timerUpdateDatabaseLoggingInfo, 5 * 60 * 1000, 5 * 60 * 1000);
    }

    private void stopTimers() {
        // Only acts when startTimers has run.
        if (snmpAgentTimer != null) {
            ABSUtil.stopSNMPAgent(ABSUtil.AbsSnmpAgentType.REPORTSERVER);
            snmpAgentTimer.cancel();
        }
    }

    /**
     * Returns -1 when the server is not in state 2 or no connection could be opened, 1 when the
     * DATABASESETTINGS probe succeeds and 2 when it fails. exitIfError is false, so a pool failure
     * here cannot end the process. The connection is closed on every path.
     */
    public int getSelfTestStatus() {
        int status = -1;
        Connection conn = null;
        try {
            try {
                if (serverState == 2) {
                    conn = getDatabaseConnection(false, false);
                }
            } catch (Exception ex) {
                conn = null;
            }
            if (conn != null) {
                try {
                    testDatabaseConnection(conn);
                    status = 1;
                } catch (Exception ex) {
                    status = 2;
                }
            } else {
                status = -1;
            }
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    conn = null;
                }
            }
        }
        return status;
    }

    /**
     * A missing table or a lost connection raises an exception, which getSelfTestStatus maps to
     * status 2. An empty table still counts as success.
     */
    private void testDatabaseConnection(Connection conn) throws Exception {
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.prepareStatement(" SELECT CODE FROM DATABASESETTINGS ");
            rs = stmt.executeQuery();

            if (rs.next()) {
                rs.getString(1);
            }
        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                rs = null;
                stmt = null;
            }
        }
    }

    /**
     * Applies the default folder settings first, then those derived from the folder given with
     * -Install, when one was passed.
     */
    private static void initWorkingFolders(String installFolder) throws Exception {
        folders.initFolderSettings();
        if (installFolder != null)
            folders.initFolderSettings(installFolder);
    }

    /**
     * No separator is inserted between folder and name, so the config folder value must already
     * end with one.
     */
    public String getPropertyFileName() {
        return folders.getConfigFolder() + propertyFilename;
    }

    public String getINETPropertyFilename() {
        return folders.getConfigFolder() + inetPropertyFilename;
    }

    public String getINETDataSourcesFilename() {
        return folders.getConfigFolder() + inetDataSourcesFilename;
    }

    public static String getConfigFolder() {
        return folders.getConfigFolder();
    }

    public static String getResourceFileName() {
        return resourceFileName;
    }

    /**
     * For resourceFileName "Res" and language "de" this returns "Res_de.properties". It returns
     * null until startINETEngine has read LanguageResource, or when that entry is empty.
     */
    public static String getResourceFileName(String localeLanguage) {
        if ((resourceFileName == null) || (resourceFileName.length() == 0))
            return null;
        return resourceFileName + "_" + localeLanguage + ".properties";
    }

    /**
     * Same naming without the extension, for example "Res_de", the form that
     * ResourceBundle.getBundle takes.
     */
    public static String getResourceBundleName(String localeLanguage) {
        if ((resourceFileName == null) || (resourceFileName.length() == 0))
            return null;
        return resourceFileName + '_' + localeLanguage;
    }

    public static MainReportServer getInstance() {
        return thisObj;
    }

    public static boolean isTestVersion() {
        return false;
    }

    /**
     * Reverses start(): it stops the HTTP listener, removes both RMI names, clears
     * propertiesLoaded so the next start rereads ReportServer.properties, resets UI title and
     * state, and cancels the logging timer. The registry, the pool and the SNMP timer stay as they
     * are.
     */
    public void stop() throws Exception {
        if (listener != null) {
            listener.stop();
            listener = null;
        }
        // Must unbind the way startListen bound: by URL without a context, by plain name with one.
        if (context == null) {
            Naming.unbind(strLookupClients);
            Naming.unbind(strLookupUIClients);
        } else {
            context.unbind("ReportServer");
            context.unbind("ReportServerManager");
        }
        propertiesLoaded = false;
        if (reportServerUI != null) {
            setServerState(0);
            reportServerUI.setTitle(null, -1, null, null);
        }
        if (timerRptServer != null) {
            timerRptServer.cancel();
        }
        if (timerUpdateDatabaseLoggingInfo != null) {
            timerUpdateDatabaseLoggingInfo.cancel();
        }
    }

    /**
     * Used at construction and by startServer for restarts. It returns false only when the
     * database test fails; any other problem throws.
     */
    public boolean start() throws Exception {
        // point the reporting engine at its configuration file
        System.setProperty("crystalclear.configfile", getINETPropertyFilename());

        // Does nothing on the first start because the constructor already loaded the file; after
        // stop() it rereads it.
        loadProperties();
        startListen();
        setServerState(3);
        // Runs after the RMI names are bound, so a port clash leaves them bound while state drops
        // to 0 and the exception propagates.
        checkReportListenerPort();
        if (loadINETProperties() == false)
            return false;
        loadINETDataSource();
        startINETEngine();
        return true;
    }

    /**
     * Both names share rmiServerPort. The clients call must come first, because only it creates
     * the registry.
     */
    private void startListen() {
        thisObj.startListenToClients(rmiServerPort);
        thisObj.startListenToUIClient(rmiServerPort);

    }

    /**
     * The listener is created before the engine properties are read, so its port is taken even if
     * later steps fail. The file is read again here, apart from loadINETProperties' copy, to pick
     * up LanguageResource. State 2 is set before logging and locale setup, so remote callers can
     * see 2 while those still run.
     */
    private void startINETEngine() throws Exception {
        listener = new ReportListener(reportServerUI, reportListenerPort);

        Properties propsInet = new Properties();
        try (FileInputStream fis = new FileInputStream(getINETPropertyFilename())) {
            propsInet.load(fis);
            resourceFileName = propsInet.getProperty("LanguageResource");
            setDefaultInetProperties(propsInet);
            setServerState(2);
            writeInfoInLogFile(propsInet);
            updateDBLoggingSettings();
            setDefaultLocale();
            setPortNumber();
            // The title shows the resolved local host name with a GUI, or NSReportServerHost
            // (default localhost) without one.
            reportServerUI.setTitle(startedWithGUI ? InetAddress.getLocalHost().getHostName() : properties.getProperty("NSReportServerHost", "localhost"),
                    portNumber, dbSID, dbUser);
            startTimerDBLoggingInfo();
        }

    }

    /**
     * Imports datasources.xml only when either of the two DLL data source entries is missing. The
     * import is tried with argument 1 and, if that throws, retried with argument 2. A failure of
     * the retry is logged and rethrown, which aborts start().
     */
    private void loadINETDataSource() throws Exception {
        try {
            boolean existsPdsOra7DLL = DataSourceConfigurationManager.exists("pdsora7.dll");
            boolean existsPdsODBCDLL = DataSourceConfigurationManager.exists("pdsodbc.dll");
            File dataSourcesFile = new File(getINETDataSourcesFilename());
            if (!existsPdsOra7DLL || !existsPdsODBCDLL) {
                try {
                    DataSourceConfigurationManager.importDataSourceConfigurations(1, dataSourcesFile);
                } catch (Exception e) {
                    DataSourceConfigurationManager.importDataSourceConfigurations(2, dataSourcesFile);
                }
            }
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, "Exception at importing data source configurations.");
            throw ex;
        }
    }

    /**
     * Parses connection data from the engine properties into the db fields and tests a connection;
     * a failure is shown in the UI and a dialog, and makes start() return false. Otherwise it adds
     * the formula expander entry and registers the properties as configuration "ABS". That happens
     * only when none exists yet, so a restart keeps the first registered set.
     */
    private boolean loadINETProperties() throws Exception {
        Properties propsInetForRDCOnly = new Properties();

        try (FileInputStream fis = new FileInputStream(getINETPropertyFilename())) {
            propsInetForRDCOnly.load(fis);
            getDBParameters(propsInetForRDCOnly);
            if (!canConnectToDatabase()) {
                String msg = res.getString("msgCannotConnect") + " " + (isServerTypeOracle() ? "Oracle" : "SQLServer") + " " + res.getString("msgDatabase") + " "
                        + urlDBConnect + "!";
                reportServerUI.addMessage(msg);
                new DlgError((Frame) null, msg);
                return false;
            }
            setDefaultInetProperties(propsInetForRDCOnly);
            // register the properties as the current "ABS" configuration if none exists yet
            if (ConfigurationManager.getInstance().get(4, "ABS") == null) {
                Configuration config = ConfigurationManager.getInstance().create(4, "ABS");
                config.putAll(propsInetForRDCOnly);
                ConfigurationManager.getInstance().setCurrent(config);

            }

        }
        return true;
    }

    /**
     * Probes the HTTP port by binding and closing a socket. A BindException becomes the
     * msgAlreadyStarted error with state 0; other I/O errors propagate unchanged.
     */
    private void checkReportListenerPort() throws Exception {
        try {
            ServerSocket s = new ServerSocket(reportListenerPort);
            s.close();
        } catch (BindException exc) {
            setServerState(0);
            throw new Exception(res.getString("msgAlreadyStarted") + "!");
        }
    }

    /**
     * Reads the locale column from the first DATABASESETTINGS row and makes it the JVM default
     * only when it equals one of Locale.getAvailableLocales(). An unmatched value is logged and
     * the default stays. Database errors are logged and also leave the default unchanged.
     */
    private void setDefaultLocale() {
        String localeStr = null;
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            conn = getDatabaseConnection(false);
            if (conn != null) {
                stmt = conn.prepareStatement(" SELECT locale FROM DATABASESETTINGS ");
                rs = stmt.executeQuery();

                if (rs.next()) {
                    localeStr = rs.getString(1);
                }
            }
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, "Error reading locale from DatabaseSettings table!");

        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();

            } catch (Exception ex) {
                ExceptionHandler.handleWithLogOnly(ex, " ");
            } finally {
                rs = null;
                stmt = null;
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    conn = null;
                }
            }
        }

        if (localeStr != null) {
            boolean validLocale = false;
            Locale locale = ABSUtil.getLocaleFromString(localeStr);
            Locale availableLocale[] = Locale.getAvailableLocales();
            for (int i = 0; i < availableLocale.length; i++) {
                if (availableLocale[i].equals(locale)) {
                    validLocale = true;
                    Locale.setDefault(locale);
                    break;
                }
            }
            if (!validLocale) {
                ExceptionHandler.addToLog("Invalid Locale found " + localeStr + " in databasesettings table");
            }
        }
    }

    /**
     * Computes portNumber once from NSReportServerRMIPort; a non-numeric value is reported and
     * leaves 2004. Since portNumberAlreadySet then stays true, later property reloads do not
     * change it.
     */
    private void setPortNumber() {
        if (portNumberAlreadySet)
            return;

        portNumber = defaultReportServerPort;
        try {
            portNumber = Integer.parseInt(properties.getProperty("NSReportServerRMIPort", "2004"));

        } catch (NumberFormatException ex) {
            ExceptionHandler.handle(ex);
        }
        portNumberAlreadySet = true;
    }

    /**
     * This method returns the name of local host
     */
    public String getHostName() throws UnknownHostException {
        return InetAddress.getLocalHost().getHostName();
    }

    /**
     * This method returns the name of local host from property file only
     * (service case)
     */
    public String getHostNameFromPropertiesFile() throws UnknownHostException {
        return properties.getProperty("NSReportServerHost", "localhost");
    }

    public static boolean isStartedWithGUI() {
        return startedWithGUI;
    }

    /**
     * Fills portNumber lazily, so callers get a value even before startINETEngine has run,
     * provided the properties are loaded.
     */
    public int getPortNumber() {
        setPortNumber();
        return portNumber;
    }

    /**
     * Writes the startup banner, connection target and environment details to the UI and log. All
     * DB fields are reset before reparsing, so parts missing from a new URL do not keep values
     * from an earlier start. Exceptions while collecting this information are handled here and do
     * not stop startup.
     */
    public void writeInfoInLogFile(Properties propsInet) throws Exception {
        String started = res.getString("msgServerStarted");
        reportServerUI.addMessage(started);
        ExceptionHandler.addToLog("");
        ExceptionHandler.addToLog(ABSUtil.getDateTime() + " " + started);
        System.out.println(started);
        try {
            dbServerName = "";
            dbSID = "";
            dbUser = "";
            dbPass = "";
            dbDriverType = "";
            dbPort = 1521;
            driverClassName = "";
            dbCatalog = "";
            getDBParameters(propsInet);
            String connectedToString = getConnectedDBmessage();
            reportServerUI.addMessage(connectedToString);
            ExceptionHandler.addToLog(ABSUtil.getDateTime() + " " + connectedToString);
            reportServerUI.addMessage(res.getString("msgReportsPath") + "=" + reportsPath);
            Runtime rt = Runtime.getRuntime();
            String classPath = System.getProperty("java.class.path");
            String oraclePath = null;
            // Splits the class path on ';' only. Each entry followed by ';' is listed, and one
            // containing "classes" is noted; with no ';' at all, the whole class path is logged on
            // one line below.
            int index = classPath.indexOf(';');
            String item = null;
            ArrayList alClassPath = new ArrayList();
            while (index > -1) {
                item = classPath.substring(0, index);
                if (item.toLowerCase().indexOf("classes") > -1)
                    oraclePath = item;
                alClassPath.add(item);
                classPath = classPath.substring(index + 1);
                index = classPath.indexOf(';');
            }
            ExceptionHandler.addToLog(ABSUtil.rightPad(res.getString("msgServerVers"), 30, ' ')
                    + ABSUtil.getVersionFromJarFile("reportserver.jar", "obvatia/reportserver/"));
            // The resource module version is logged only outside debug working mode.
            if (!ExceptionHandler.isDebugWorkingMode()) {
                ExceptionHandler.addToLog(ABSUtil.rightPad(res.getString("msgResourceVersion"), 30, ' ') + getVersionResourcesModule());
            }
            ExceptionHandler.addToLog(ABSUtil.rightPad("INET jars version", 30, ' ') + Engine.getVersion());
            ExceptionHandler.addToLog(ABSUtil.rightPad(res.getString("msgOSVers"), 30, ' ') + System.getProperty("os.name") + SP + System.getProperty("os.version"));
            ExceptionHandler.addToLog(ABSUtil.rightPad(res.getString("msgJavaVers"), 30, ' ') + System.getProperty("java.vendor") + SP
                    + System.getProperty("java.version"));
            ExceptionHandler.addToLog(ABSUtil.rightPad(res.getString("msgAvailMem"), 30, ' ') + rt.freeMemory());
            ExceptionHandler.addToLog(ABSUtil.rightPad(res.getString("msgMaxMem"), 30, ' ') + rt.maxMemory() + " = " + (rt.maxMemory() / (1024 * 1024)) + "MB");
            ExceptionHandler.addToLog(ABSUtil.rightPad(res.getString("msgUserDir"), 30, ' ') + System.getProperty("user.dir"));
            if (alClassPath == null || alClassPath.size() == 0)
                ExceptionHandler.addToLog(ABSUtil.rightPad("Classpath", 30, ' ') + System.getProperty("java.class.path"));
            else {
                Iterator it = alClassPath.iterator();
                boolean first = true;
                while (it.hasNext()) {
                    ExceptionHandler.addToLog((first ? ABSUtil.rightPad("Classpath", 30, ' ') : ABSUtil.rightPad(SP, 30, ' ')) + (String) it.next());
                    first = false;
                }
            }

            ExceptionHandler.addToLog(res.getString("msgPropSettings") + ":");
            ExceptionHandler.addToLog(ABSUtil.getPropertiesToString(properties, 30));
            ExceptionHandler.addToLog(res.getString("msgEndProp"));
            ExceptionHandler.addToLog(res.getString("msgStartProp") + ":" + parameters);

        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
    }

    /**
     * Probes for the resources module by loading a known class from it. Returns null when the
     * class is absent or the version lookup throws.
     */
    public String getVersionResourcesModule() throws Exception {
        String versionResources = null;
        try {
            // fails when the resources module is not on the classpath
            Class.forName("obvatia.resources.Dummy");
            versionResources = ABSUtil.getVersionPackage("obvatia.resources", true);
        } catch (Exception e) {
            return null;
        }
        return versionResources;
    }

    public String getReportsPath() {
        return reportsPath;
    }

    /**
     * Reads ReportServer.properties once, until stop() clears propertiesLoaded. The process ends
     * on an invalid NSReportServerHTTPPort or NSReportServerRMIPort. It also ends when
     * DBServerType, trimmed, is not exactly "mssql" or "oracle". An I/O error is only reported and
     * leaves propertiesLoaded false, so the next call tries again.
     */
    public void loadProperties() {
        if (propertiesLoaded == true) {
            return;
        }
        try (FileInputStream fis = new FileInputStream(getPropertyFileName())) {
            properties = null;
            // A fresh object on each load, so no key from an earlier file remains.
            properties = new PropertiesChecked(null);

            properties.load(fis);

            String sPort = getStringPropertyValue("NSReportServerHTTPPort");
            if (sPort != null) {
                try {
                    reportListenerPort = Integer.parseInt(sPort);
                } catch (NumberFormatException nfe) {
                    if (splashScreen != null)
                        JOptionPane.showMessageDialog(splashScreen, "NSReportServerHTTPPort has wrong value!", res.getString("titleError"), JOptionPane.ERROR_MESSAGE);
                    else {
                        Exception ex = new Exception(res.getString("titleError"));
                        ExceptionHandler.handleWithLogOnly(ex, "NSReportServerHTTPPort has wrong value!");
                    }
                    System.exit(0);
                }

            }

            String port = properties.getProperty("NSReportServerRMIPort", "2004");
            try {
                // An explicitly empty RMI port value gives 0 rather than the default 2004.
                rmiServerPort = port != null && port.length() != 0 ? Integer.parseInt(port) : 0;
            } catch (NumberFormatException nfe) {
                if (splashScreen != null)
                    JOptionPane.showMessageDialog(splashScreen, "NSReportServerRMIPort has wrong value!", res.getString("titleError"), JOptionPane.ERROR_MESSAGE);
                else {
                    Exception ex = new Exception(res.getString("titleError"));
                    ExceptionHandler.handleWithLogOnly(ex, "NSReportServerRMIPort has wrong value!");
                }
                System.exit(0);
                throw nfe;
            }

            String dbServerType = properties.getProperty("DBServerType", "");
            if (dbServerType != null) {
                dbServerType = dbServerType.trim();
            }
            if ((dbServerType == null) || dbServerType.length() == 0) {
                if (splashScreen != null)
                    JOptionPane.showMessageDialog(splashScreen, "DBServerType " + res.getString("msgSettingNot") + "!", res.getString("titleError"),
                            JOptionPane.ERROR_MESSAGE);
                else {
                    Exception ex = new Exception(res.getString("titleError"));
                    ExceptionHandler.handleWithLogOnly(ex, "DBServerType " + res.getString("msgSettingNot") + "!");
                }
                System.exit(0);
            }
            if (!dbServerType.equals("mssql") && !dbServerType.equals("oracle")) {
                if (splashScreen != null)
                    JOptionPane.showMessageDialog(splashScreen, "DBServerType has wrong value!", res.getString("titleError"), JOptionPane.ERROR_MESSAGE);
                else {
                    Exception ex = new Exception(res.getString("titleError"));
                    ExceptionHandler.handleWithLogOnly(ex, "DBServerType has wrong value!");
                }
                System.exit(0);
            }
            serverTypeOracle = dbServerType.equals("oracle");
            propertiesLoaded = true;

        } catch (IOException e) {
            String s = res.getString("msgCannotLoad") + " " + e.getMessage() + "!";
            reportServerUI.addMessage(s);
            ExceptionHandler.addToLog(s);
        }
    }

    /**
     * Tries the exact key, then the first key that is equal ignoring case, so "reportspath" finds
     * "ReportsPath". Returns null when neither exists.
     */
    public String getStringPropertyValue(String key) {
        String value = properties.getProperty(key);
        String keyFound;
        if (value != null)
            return value;
        Enumeration enumProps = properties.propertyNames();
        while (enumProps.hasMoreElements()) {
            keyFound = (String) enumProps.nextElement();
            if (keyFound.equalsIgnoreCase(key))
                return properties.getProperty(keyFound);
        }
        return null;
    }

    /**
     * Uses the same lookup, parsed as an int. It returns 0 when the key is absent and -1 when the
     * value is not a number, so a stored 0 or -1 looks the same to callers.
     */
    public int getPropertyValue(String key) {
        try {
            String value = properties.getProperty(key);
            String keyFound;
            if (value != null)
                return Integer.parseInt(value);
            Enumeration enumProps = properties.propertyNames();
            while (enumProps.hasMoreElements()) {
                keyFound = (String) enumProps.nextElement();
                if (keyFound.equalsIgnoreCase(key))
                    return Integer.valueOf(properties.getProperty(keyFound)).intValue();
            }
        } catch (Exception e) {
            return -1;
        }
        return 0;
    }

    /**
     * With a UI proxy the server is stopped but the process keeps running; without one the JVM
     * exits.
     */
    private void stopServerImmediately() {
        if (reportServerUI != null) {
            try {
                stop();
            } catch (Exception e) {
                ExceptionHandler.handle(e);
            }
            setServerState(0);
        } else
            System.exit(0);
    }

    @Override
    public void handleSCMEvent(SCMEvent event) {
        int id = event.getID();
        switch (id) {
            case 1:
                ExceptionHandler.addToLog(msgServiceName + " STOPPED");
                stopServerImmediately();
                break;
            case 2:
                ExceptionHandler.addToLog(msgServiceName + " SHUTDOWN");
                break;
            case 3:
                ExceptionHandler.addToLog(msgServiceName + " CLOSED");
                break;
            case 4:
                ExceptionHandler.addToLog(msgServiceName + " LOGOFF");
                break;
            default:
                break;
        }
    }

    /**
     * Prints and shows the usage text, then ends the process. It loads the bundle itself because
     * it can run during argument parsing, before the constructor loads it.
     */
    private static void showHelpUsage() {
        if (res == null)
            res = ResourceBundle.getBundle("FrameReportServer_Res");
        String usage = res.getString("msgHelp1") + ": obvatia.reportserver.Main " + "-i or -Install, -I d:/reportserver/lib -install " + res.getString("msgHelp2")
                + "\n" + "-h or -Help -" + res.getString("msgHelp3");
        System.out.println(usage);
        JOptionPane.showMessageDialog(null, usage);
        System.exit(0);
    }

    /**
     * On the first call the package manifest version is read, and the manual -ABSVERSION argument
     * overrides it. When both are missing, the development manifest under src/META-INF is tried. A
     * missing version is cached as "", so the first call can return null while later calls return
     * "".
     */
    public static String getReportServerVersion() throws RemoteException {
        if (reportServerVersion != null)
            return reportServerVersion;
        String version = null;
        int index = -1, index2 = -1;

        try {
            version = ABSUtil.getVersionPackage("obvatia.reportserver", true);
        } catch (Throwable e) {
        }

        // manual entry version takes preference
        if (Version.getInstance().getVersionManualArgument() != null) {
            version = Version.getInstance().getVersionManualArgument().getFullAbsVersion();
        }

        if (version == null)
            // try to get from development settings
            try (FileInputStream is = new FileInputStream("src" + File.separatorChar + "META-INF" + File.separatorChar + "Manifest.mf");) {
                Manifest mf = new Manifest();
                mf.read(is);
                Attributes at = mf.getEntries().get("obvatia/reportserver/");
                version = at.getValue(Attributes.Name.SPECIFICATION_VERSION);
            } catch (IOException e) {
            }
        if (version == null) {
            System.out.println("version is null");
        }

        reportServerVersion = (version == null ? "" : version);
        return version;
    }

    /**
     * Set both on the properties registered as configuration "ABS" and on those read in
     * startINETEngine, so report formulas resolve through ReportFormatFunctions.
     */
    private void setDefaultInetProperties(Properties p) {
        p.setProperty("formulaExpanderClass", "obvatia.reportserver.ReportFormatFunctions");
    }

    /**
     * Construction does all the work; the instance stays reachable through thisObj and the RMI
     * bindings.
     */
    public static void mainFunction(String[] args, Context context) {
        try {
            new MainReportServer(args, context);
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    /**
     * Without a GUI, setServerUI receives null, which still yields a proxy, so later code can use
     * reportServerUI without a check.
     */
    private void initFrame() throws Exception {
        if (splashScreen != null)
            splashScreen.hide();
        FrameReportServer frameServer = null;
        if (startedWithGUI == true)
            frameServer = new FrameReportServer(thisObj, getReportServerVersion());
        setServerUI(frameServer);
    }

    /**
     * Without a context, it first creates a registry on the port and then rebinds, replacing any
     * object already bound under that URL. Errors go to the exception handler's dialog and yield
     * false.
     */
    private boolean startListenToClients(int port) {
        rmiServerPort = port;
        if (context == null)
            startRegistry(rmiServerPort);
        strLookupClients = "rmi://localhost:" + rmiServerPort + "/ReportServer";
        boolean ok = false;
        try {
            if (context == null)
                Naming.rebind(strLookupClients, thisObj);
            else
                context.rebind("ReportServer", thisObj);
            ok = true;
        } catch (ConnectException ce) {
            ExceptionHandler.handleWithDialog(ce, res.getString("msgRMIfailed") + " RMIRegistry.");
        } catch (ServerException se) {
            ExceptionHandler.handleWithDialog(se, res.getString("msgClassNotFound1") + " CLASSPATH." + res.getString("msgClassNotFound2") + " CLASSPATH "
                    + res.getString("msgClassNotFound3") + " RMIregistry.");
        } catch (Exception e) {
            ExceptionHandler.handleWithDialog(e, res.getString("msgFailStart"));
        }
        return ok;
    }

    /**
     * Binds the management name. Without a context it relies on the registry that
     * startListenToClients created on the same port.
     */
    private boolean startListenToUIClient(int port) {
        rmiServerPort = port;
        strLookupUIClients = "rmi://localhost:" + rmiServerPort + "/ReportServerManager";
        boolean ok = false;
        try {
            if (context == null)
                Naming.rebind(strLookupUIClients, thisObj);
            else
                context.rebind("ReportServerManager", thisObj);
            ok = true;
        } catch (ConnectException ce) {
            ExceptionHandler.handleWithDialog(ce, res.getString("msgRMIfailed") + " RMIRegistry.");
        } catch (ServerException se) {
            ExceptionHandler.handleWithDialog(se, res.getString("msgClassNotFound1") + " CLASSPATH." + res.getString("msgClassNotFound2") + " CLASSPATH "
                    + res.getString("msgClassNotFound3") + " RMIregistry.");
        } catch (Exception e) {
            ExceptionHandler.handleWithDialog(e, res.getString("msgFailStart"));
        }
        return ok;
    }

    /**
     * Empty, so losing every remote client reference triggers nothing.
     */
    public void unreferenced() {
    }

    /**
     * When the port already hosts a registry, createRegistry throws; the exception is handled and
     * the following rebind uses the existing registry.
     */
    public static void startRegistry(int port) {
        try {
            LocateRegistry.createRegistry(port);
        } catch (RemoteException re) {
            ExceptionHandler.handle(re);
        }
    }

    /**
     * Dereferences reportServerUI, so it can only run once initFrame has created the proxy.
     */
    private void setServerState(int serverState) {
        this.serverState = serverState;
        reportServerUI.showState(serverState);
    }

    @Override
    public int getServerState() throws RemoteException {
        return serverState;
    }

    @Override
    public void setServerUI(IReportServerUI serverUI) throws RemoteException {
        // True only when a previous proxy exists and has no GUI console, that is, when a UI
        // attaches to a server already running. Only then is the connection announced and logged.
        boolean firstTime = reportServerUI != null && reportServerUI.hasGUIconsole() == false ? true : false;
        reportServerUI = new ProxyReportServerUI(serverUI);
        // The running listener gets the new proxy too, so its messages reach the attached UI.
        if (listener != null)
            listener.setReportServerUI(reportServerUI);
        if (firstTime == true) {
            String hostName = null;

            try {
                hostName = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException uhe) {
                // Falls back to NSReportServerHost when the local name cannot be resolved.
                hostName = properties.getProperty("NSReportServerHost", "localhost");

            }

            String s = res.getString("msgGUIconnected") + SP + hostName + ":" + properties.getProperty("NSReportServerRMIPort", "2004");

            reportServerUI.addMessage(s);
            // The database line is shown only once the engine is running (state 2).
            if (getServerState() == 2)
                reportServerUI.addMessage(getConnectedDBmessage());
            ExceptionHandler.addToLog(ABSUtil.getDateTime() + " " + s);
        }
    }

    @Override
    public void startServer() throws RemoteException {
        try {
            start();
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
    }

    @Override
    public boolean stopServer() throws RemoteException {
        try {
            stop();
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
        return true;
    }

    @Override
    public void addToLog(String msg) throws RemoteException {
        String msgToLog = "";
        if (msg.equals("")) {
            msgToLog = "";
        } else {
            msgToLog = ABSUtil.getDateTime() + " " + msg;
        }
        if (debugMode) {
            System.out.println("" + msgToLog);
        }
        ExceptionHandler.addToLog(msgToLog);
    }

    /**
     * Loads the configured driver class and opens one test connection with the parsed credentials.
     * Returns false after logging or showing any failure.
     */
    private boolean canConnectToDatabase() {
        Driver dbDriver = null;
        try {
            dbDriver = (Driver) Class.forName(driverClassName).newInstance();
        } catch (Exception e) {
            ExceptionHandler.handleWithDialog(e, "Cannot load " + (isServerTypeOracle() ? "Oracle" : "SQLServer") + " " + "Database Driver" + " " + driverClassName + "!"
                    + "Please include in classpath ojdbc or jtds-0.9.jar!");
            return false;
        }

        try {
            DriverManager.registerDriver(dbDriver);
            if (isServerTypeOracle()) {

                // Inserts the credentials before '@': "jdbc:oracle:thin:@host:1521:SID" with user
                // u and password p becomes "jdbc:oracle:thin:u/p@host:1521:SID". A URL without '@'
                // fails at once.
                int i = urlDBConnect.indexOf("@");
                if (i == -1)
                    return false;
                try {
                    String s = urlDBConnect.substring(0, i) + dbUser + "/" + dbPass + urlDBConnect.substring(i, urlDBConnect.length());
                    Connection conn = DriverManager.getConnection(s);
                    conn.close();
                    return true;
                } catch (Exception ex) {
                    // When the direct connection fails, the pool is built (ending the process if
                    // that fails) and its test connection decides. An error from it reaches the
                    // outer catch and gives false.
                    setUpConnectionPool(true);
                    Connection conn = helper.openTestConnection();
                    conn.close();
                    return true;
                }

            } else {

                DriverManager.registerDriver((Driver) Class.forName(driverClassName).newInstance());
                // The mssql URL must contain "//"; server and optional port are cut from the text
                // after it.
                int i = urlDBConnect.indexOf("//");
                if (i == -1)
                    return false;
                String s = urlDBConnect + ";user=" + dbUser;
                System.out.println("connect to SQLServer " + s);

                // locate the port separator after the host part
                boolean portFound = false;
                int j = urlDBConnect.indexOf(":", i + 1);
                while (j <= (i + 1) && j > 0) {
                    j = urlDBConnect.indexOf(":", j + 1);
                }
                int kk = j;
                if (j > i && j != -1)
                    portFound = true;
                else {
                    portFound = false;
                    kk = 0;
                }

                int jj = urlDBConnect.indexOf("/", kk);
                while (jj <= (i + 1) && jj > 0) {
                    jj = urlDBConnect.indexOf("/", jj + 1);
                }
                if (jj <= i)
                    return false;
                String srvName = "";
                String dbPortNr = "";

                if (portFound) { // we have the port
                    srvName = urlDBConnect.substring(i + 2, j);
                    dbPortNr = urlDBConnect.substring(j + 1, jj);
                } else { // having no port
                    srvName = urlDBConnect.substring(i + 2, jj);
                }

                int dbPortNrInt = 0;
                if (portFound) {
                    try {
                        dbPortNrInt = Integer.parseInt(dbPortNr);
                    } catch (NumberFormatException nfe) {
                        nfe.printStackTrace();
                        return false;
                    }
                }

                // Only the server name, the credentials and the port (when present) go into the
                // data source; the database name from the URL is not set.
                JtdsDataSource mds;
                mds = new JtdsDataSource();
                mds.setServerName(srvName);

                mds.setUser(dbUser);
                mds.setPassword(dbPass);
                if (portFound)
                    mds.setPortNumber(dbPortNrInt);
                try (Connection c = mds.getConnection();) {
                    // close is repeated until isClosed reports true; try-with-resources then
                    // closes once more.
                    while (!c.isClosed())
                        c.close();
                }

            }

        } catch (Exception e) {
            ExceptionHandler.handleWithLogOnly(e, "Can not connect to database " + urlDBConnect);
            return false;
        }
        dbDriver = null;
        return true;
    }

    /**
     * Fills the db fields for the current server type. A missing URL returns early and leaves the
     * other fields as they were. A URL or property string without the expected separators raises
     * StringIndexOutOfBoundsException. That exception is logged, and the fields parsed so far keep
     * their values.
     */
    private void getDBParameters(Properties propsInet) {
        String s = null;
        try {
            if (isServerTypeOracle()) {
                driverClassName = propsInet.getProperty("oracle.driver");
                s = propsInet.getProperty("oracle.url");
                urlDBConnect = s;

                if (s == null)
                    return;

                // For "jdbc:oracle:thin:@dbhost:1521:ORCL", index2 16 and index1 11 give driver
                // type "thin". The rest, "dbhost:1521:ORCL", gives server "dbhost", port 1521 and
                // SID "ORCL".
                int index2 = s.indexOf(":@");
                int index1 = s.lastIndexOf(":", index2 - 1);
                dbDriverType = s.substring(index1 + 1, index2);
                s = s.substring(s.indexOf("@") + 1);
                int index = s.indexOf(":");
                if (index >= 0)
                    dbServerName = s.substring(0, index);
                try {
                    index2 = s.lastIndexOf(":");
                    index1 = s.lastIndexOf(":", index2 - 1);
                    dbPort = Integer.parseInt(s.substring(index1 + 1, index2));

                    index = s.lastIndexOf(":");
                    if (index >= 0)
                        dbSID = s.substring(index + 1, s.length());
                    // If nothing follows the last ':', the whole remainder after '@' becomes the
                    // SID.
                    if (dbSID == null || dbSID.length() == 0)
                        dbSID = s;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Expects user and password in one string such as "user=u&password=p". The user
                // runs from "user" to the first '&' or the end, giving "u"; the password is
                // everything after "password=", giving "p".
                s = propsInet.getProperty("oracle.properties");
                int endIndex = s.indexOf("&");
                if (endIndex < 0) {
                    endIndex = s.length();
                }
                s = s.substring(s.indexOf("user"), endIndex);
                dbUser = s.substring(s.indexOf("=") + 1);

                s = propsInet.getProperty("oracle.properties");
                s = s.substring(s.indexOf("password"), s.length());
                dbPass = s.substring(s.indexOf("=") + 1);
            } else { // SQL Server
                driverClassName = propsInet.getProperty("sql.driver");
                s = propsInet.getProperty("sql.url");
                urlDBConnect = s;

                if (s == null)
                    return;
                dbCatalog = "";
                int index2 = s.indexOf("://");
                int index1 = s.lastIndexOf(":", index2 - 1);

                // 3. extract server name
                s = s.substring(s.indexOf("//") + 2);
                int index = s.indexOf(":");
                if (index >= 0)
                    dbServerName = s.substring(0, index);

                if (dbServerName != null && dbServerName.length() != 0) {
                    // 5. try to extract the port as well
                    index2 = s.lastIndexOf("/");
                    if (index2 < 0)
                        index2 = s.lastIndexOf(":");
                    index1 = s.lastIndexOf(":", index2 - 1);
                    try {
                        dbPort = Integer.valueOf(s.substring(index1 + 1, index2));
                    } catch (Exception e) {
                        dbPort = 1433;
                        e.printStackTrace();
                    }
                } else { // 4. we have no server name -> set the default values for server and port
                    dbServerName = "localhost";
                    dbPort = 1433;
                }

                // 2. now extract DB name
                index = s.lastIndexOf(":");
                if (index >= 0)
                    dbSID = s.substring(index + 1, s.length());

                if (dbSID == null || dbSID.length() == 0)
                    dbSID = s;

                int idxCat = dbSID.lastIndexOf("/");
                if (idxCat > 0)
                    dbCatalog = dbSID.substring(idxCat + 1, dbSID.length());

                // 1.username and password
                s = propsInet.getProperty("sql.properties");
                int endIndex = s.indexOf("&");
                if (endIndex < 0) {
                    endIndex = s.length();
                }
                s = s.substring(s.indexOf("user"), endIndex);
                dbUser = s.substring(s.indexOf("=") + 1);

                s = propsInet.getProperty("sql.properties");
                s = s.substring(s.indexOf("password"), s.length());
                dbPass = s.substring(s.indexOf("=") + 1);

            }

        } catch (StringIndexOutOfBoundsException siob) {
            ExceptionHandler.addToLog("Failed to retrieve DB connection parameters!");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When both server name and SID are known, the target reads "server:sid:user". Otherwise the
     * user and an '@' are spliced into the URL at its '@'.
     */
    public String getConnectedDBmessage() {

        return res.getString("msgServerConnected") + " " + (isServerTypeOracle() ? "Oracle" : "SQLServer") + " " + res.getString("msgDatabase")
                + " "
                + ("".equals(dbServerName) || "".equals(dbSID) ? urlDBConnect.substring(0, urlDBConnect.indexOf("@")) + dbUser + "@"
                        + urlDBConnect.substring(urlDBConnect.indexOf("@") + 1) : dbServerName + ":" + dbSID + ":" + dbUser);
    }

    public String getDBServerName() {
        return dbServerName;
    }

    @Override
    public String getDBSID() throws RemoteException {
        return dbSID;
    }

    @Override
    public String getDBUser() throws RemoteException {
        return dbUser;
    }

    public String getDBPass() {
        return dbPass;
    }

    public boolean isServerTypeOracle() {
        return serverTypeOracle;
    }

    /**
     * test for connection is server up&running
     */
    public void testPing() throws RemoteException {
    }

    public String exportReport(Properties requestProp, String workstationCode, String pdfExportPath) throws RemoteException, Exception {
        // Exports as "pdf"; the overload below also passes its boolean through to ExportReport.
        return ExportReport.exportReport("pdf", requestProp, workstationCode, pdfExportPath, res);
    }

    public String exportReport(Properties requestProp, String workstationCode, String pdfExportPath, boolean docuWare) throws RemoteException, Exception {
        return ExportReport.exportReport("pdf", requestProp, workstationCode, pdfExportPath, res, docuWare);
    }

    public ArrayList exportReportOnServerAndReturnPageCount(Properties requestProp, String workstationCode, String pdfExportPath, boolean docuWare)
            throws RemoteException, Exception {
        // Delegates with export type 1.
        return exportReportOnServerAndReturnPageCount(requestProp, workstationCode, pdfExportPath, 1);
    }

    /**
     * Returns a two-element list: the export result, then the page count read from
     * PdfPagesExported in the same request properties after the export. The list is empty when the
     * export returned null or "".
     */
    public ArrayList exportReportOnServerAndReturnPageCount(Properties requestProp, String workstationCode, String pdfExportPath, int exportType)
            throws RemoteException, Exception {
        ArrayList list = new ArrayList();
        String s = ExportReport.exportReport("pdf", requestProp, workstationCode, pdfExportPath, res, exportType);
        if (s != null && !s.equals("")) {
            list.add(s);
            list.add(Integer.valueOf(requestProp.getProperty("PdfPagesExported")));
        }
        return list;
    }

    /**
     * Exports as "ps3". Any failure is logged and gives null instead of an exception.
     */
    public String exportReportToPostscript3(Properties requestProp, String workstationCode, String exportPath) throws RemoteException {
        try {
            return ExportReport.exportReport("ps3", requestProp, workstationCode, exportPath, res);
        } catch (Exception e) {
            ExceptionHandler.addToLog("Failed to export report to " + exportPath);
        }
        return null;
    }

    /**
     * Reads an export file only after isInExportFolder accepts it, in 10 KB chunks, each decoded
     * with the platform charset. A rejected path or a read error is logged and returns the text
     * read so far, often "".
     */
    public String getReportData(String filePath) throws RemoteException {
        StringBuilder s = new StringBuilder("");
        try {
            File f = new File(filePath);
            if (!isInExportFolder(f))
                throw new IOException("Not in an export folder: " + filePath);
            FileInputStream io = new FileInputStream(f);
            byte buffer[] = new byte[10 * 1024];
            int len = 0;
            while ((len = io.read(buffer)) != -1) {
                s.append(new String(buffer, 0, len));
                // Clears the buffer after each chunk.
                for (int i = 0; i < buffer.length; i++) {
                    buffer[i] = 0;
                }
            }
            io.close();
            io = null;
            f = null;
        } catch (IOException e) {
            ExceptionHandler.addToLog("Failed to send export file " + filePath);
        }
        return s.toString();
    }

    /**
     * Deletes only files that isInExportFolder accepts. A rejection or a failed database lookup is
     * logged and the file is left in place.
     */
    public void deleteFile(String filePath) throws RemoteException {
        boolean deleted = false;
        try {
            File f = new File(filePath);
            if (!isInExportFolder(f))
                throw new IOException("Not in an export folder: " + filePath);
            deleted = f.delete();
            f = null;
        } catch (Exception e) {
            ExceptionHandler.addToLog("Failed to delete export file " + filePath);
        }
    }

    /**
     * True when the file lies below the folder that a plant's PDFEXPORTPATH (system setting) names,
     * the folder the clients have their reports exported to.
     */
    private boolean isInExportFolder(File file) throws IOException {
        // Canonical paths resolve ".." and links before the comparison.
        Path target = file.getCanonicalFile().toPath();
        Connection conn = getDatabaseConnection(false);
        // Without a database connection no file is accepted.
        if (conn == null)
            return false;
        // The pooled connection is closed through c by try-with-resources.
        try (Connection c = conn; PreparedStatement stmt = c.prepareStatement(" SELECT VALUE FROM SYSTEMSETTING WHERE NAME = ? ")) {
            stmt.setString(1, "PDFEXPORTPATH");
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    String folder = rs.getString(1);
                    if (folder == null || folder.trim().length() == 0)
                        continue;
                    Path base = new File(folder.trim()).getCanonicalFile().toPath();
                    // Path.startsWith compares whole name components. With base /exports,
                    // /exports/a.pdf matches, but /exports itself and /exports2/a.pdf do not; a
                    // match in any row accepts the file.
                    if (!target.equals(base) && target.startsWith(base))
                        return true;
                }
            }
        } catch (SQLException e) {
            throw new IOException(e);
        }
        return false;
    }

    public Connection getDatabaseConnection() {
        return getDatabaseConnection(true);
    }

    public Connection getDatabaseConnection(boolean showErrorDialog) {
        return getDatabaseConnection(showErrorDialog, true);
    }

    /**
     * Builds the pool on first use; with exitIfError true, a failure to create it ends the
     * process. SQL errors from openCon are logged and give null, so every caller must check for
     * null.
     */
    public Connection getDatabaseConnection(boolean showErrorDialog, boolean exitIfError) {
        setUpConnectionPool(exitIfError);
        Connection conn = null;
        try {
            lock.acquire();
            conn = helper.openCon();
        } catch (SQLException j) {

            ExceptionHandler.handleWithLogOnly(j, j.getMessage() + " ");
            if (showErrorDialog)
                j.printStackTrace();
            conn = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
            conn = null;
        } finally {
            lock.release();
        }
        return conn;
    }

    /**
     * For "Invoice.RPT" it looks up "invoiceWidth" and then "invoiceHeight", and the
     * case-insensitive fallback also finds "InvoiceWidth". A positive value for either means the
     * report has its own format; missing or non-numeric values count as not set.
     */
    public boolean hasSpecificFormat(String reportName) {
        if (reportName == null || reportName.trim().equals(""))
            return false;
        String rpt = reportName.trim().toLowerCase();
        if (rpt.endsWith(".rpt"))
            rpt = rpt.substring(0, rpt.length() - 4);
        int w = getPropertyValue(rpt + "Width");
        if (w > 0)
            return true;

        // relevant only if "Width" is not set
        int h = getPropertyValue(rpt + "Height");
        if (h > 0)
            return true;
        return false;
    }

    // returns the SQL Query object corresponding to the reportname
    public String getSQL(Properties requestProp) {
        // Uses the dialog variant to open the connection. No connection, no report file, or any
        // engine error becomes a NullPointerException whose message reaches the remote caller.
        Connection conn = getDatabaseConnection();
        if (conn == null)
            throw new NullPointerException("Cannot connect database !");
        try {
            Engine engine = new Engine("java");

            String report = Utils.getReportPath(RptServerUtils.extractRptName(requestProp.getProperty("report")));
            if (report == null)
                throw new NullPointerException("Report not found !");

            engine.setReportFile(report);
            engine.setConnection(conn);
            ReportListener.setEnginePropertiesFromRequest(engine, requestProp, ReportListener.getReportServerUI());

            // Only the first of the report's default SQL statements is returned, or null when
            // there are none.
            String allSQLStatements[] = engine.getDefaultSqlOfAllStatements(false);
            String sqlStatement = null;
            if (allSQLStatements != null && allSQLStatements.length > 0)
                sqlStatement = allSQLStatements[0];
            return sqlStatement;
        } catch (Exception re) {
            ExceptionHandler.handle(re);
            throw new NullPointerException("Cannot retrieve SQL: " + re.getMessage());
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    conn = null;
                }
            }
        }

    }

    public ICallbackManager getCallbackManager() throws RemoteException {
        return CallbackManager.getInstance();
    }

    /**
     * retrieveDatabaseLoggingSettings already publishes its result in its finally block, so the
     * same object is stored twice.
     */
    public void updateDBLoggingSettings() {
        DatabaseSettingsLoggingInfo dsli = retrieveDatabaseLoggingSettings();
        IDatabaseLoggingInfo dli = DatabaseLoggingInfoForReportServer.getInstance();
        dli.setDatabaseSettingsLoggingInfo(dsli);
    }

    /**
     * Reads four Y/N columns from the first DATABASESETTINGS row; any value other than "Y" (in any
     * case), null included, counts as false. With no connection, no row or an error, the default
     * object is returned. The finally block stores the result in the singleton on every path,
     * early returns included.
     */
    public DatabaseSettingsLoggingInfo retrieveDatabaseLoggingSettings() {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        DatabaseSettingsLoggingInfo dsli = new DatabaseSettingsLoggingInfo();

        try {
            conn = getDatabaseConnection(false);
            if (conn == null)
                return dsli;
            stmt = conn.prepareStatement(" SELECT LOGDBSESSIONAPPSERV, LOGDBSESSIONREPSERV, LOGSTACKTRACEAPPSERV, LOGSTACKTRACEREPSERV "
                    + " FROM DATABASESETTINGS "
            );
            rs = stmt.executeQuery();

            if (rs.next()) {
                int idx = 1;

                dsli.setLogDBSessionAppServer("Y".equalsIgnoreCase(rs.getString(idx++)));
                dsli.setLogDBSessionRepServer("Y".equalsIgnoreCase(rs.getString(idx++)));
                dsli.setLogStackTraceAppServer("Y".equalsIgnoreCase(rs.getString(idx++)));
                dsli.setLogStackTraceRepServer("Y".equalsIgnoreCase(rs.getString(idx++)));

                return dsli;
            }
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, "Error reading Database(Logging)Settings!");

        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();

            } catch (Exception ex) {
                ExceptionHandler.handleWithLogOnly(ex, " ");
            } finally {
                rs = null;
                stmt = null;
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    conn = null;
                }
            }

            DatabaseLoggingInfoForReportServer.getInstance().setDatabaseSettingsLoggingInfo(dsli);
        }
        return dsli;
    }

    /**
     * Catching inside run keeps the Timer alive, because an exception escaping a TimerTask cancels
     * the whole java.util.Timer.
     */
    private class TaskUpdateDatabaseLoggingInfo extends TimerTask {

        @Override
        public void run() {
            try {
                updateDBLoggingSettings();
            } catch (Exception ex) {
                ExceptionHandler.handleWithLogOnly(ex, null);
            }
        }

    }

    /**
     * Returns null when the report path is unknown. For "file:/reports/a.rpt" the folder is
     * "/reports" and the name "a.rpt"; size and date come from File, which gives 0 for both when
     * the file is missing.
     */
    public ReportDetails getReportDetails(String nameOfReport) {
        String pathAndName = Utils.getReportPath(nameOfReport);
        ReportDetails reportDetails = null;
        if (pathAndName != null) {
            reportDetails = new ReportDetails();
            pathAndName = pathAndName.substring(5); // truncate file:
            File file = new File(pathAndName);
            reportDetails.setPath(file.getParent());
            reportDetails.setReportName(file.getName());
            reportDetails.setFileSize(file.length());
            reportDetails.setLastModified(file.lastModified());
        }

        return reportDetails;
    }

    /**
     * Creates the pool once, checking helper again inside the flagSync block. With exitIfError
     * false, an empty URL leaves the pool uncreated instead of failing.
     */
    private void setUpConnectionPool(boolean exitIfError) {

        if (helper != null)
            return;
        synchronized (flagSync) {
            if (helper != null)
                return;

            if (!exitIfError) {
                if (urlDBConnect == null || "".equals(urlDBConnect.trim())) {
                    return;
                }
            }

            String dbSID = "";
            // The text after '@', or the whole URL when it has none, gives the SID. For oci
            // drivers that is the whole remainder; otherwise it is the text after the last ':', so
            // "dbhost:1521:ORCL" gives "ORCL".
            String url = urlDBConnect.substring(urlDBConnect.indexOf("@") + 1, urlDBConnect.length());
            if (url == null || "".equals(url.trim())) {
                return;
            }
            // Any driver type not starting with "oci" becomes "thin", including the empty value
            // the mssql branch leaves; only thin passes the URL to the pool.
            if (dbDriverType.startsWith("oci")) {
                dbDriverType = "oci";
                dbSID = url;
            } else {
                dbDriverType = "thin";
                dbSID = url.substring(url.lastIndexOf(":") + 1, url.length());
            }
            String dbCacheName = urlDBConnect;

            try {
                helper = ConnectionPoolHelper.createConnectionPoolHelper(ExceptionHandler.getErrorLog(), properties, dbDriverType, dbDriverType.equals("thin") ? urlDBConnect
                        : "", dbCacheName, dbSID, dbUser, dbPass, dbServerName, dbPort);
            } catch (SQLException j) {
                ExceptionHandler.handleWithLogOnly(j, j.getMessage() + " ");
                // A creation failure ends the process only when exitIfError is set. Otherwise
                // helper stays null and a later call tries again.
                if (exitIfError) {
                    System.exit(0);
                }
            }
        }
    }

    /**
     * Returns {max pool size, used connections}, or {0, 0} before the pool exists.
     */
    public int[] getConnectionPoolInformation() {
        int[] conns = new int[2];
        if (helper != null) {
            conns[0] = helper.getMaxNumberOfConnectionsInPool();
            conns[1] = helper.getNumberOfUsedConnections();
        }
        return conns;
    }

    @Override
    public boolean isEnterpriseModeEnabled() {
        return enterpriseModuleEnabled;
    }

    /**
     * Parses the switches once per JVM, each in '-', '/' and short form and in any case. -Help, or
     * -Install without a folder, ends the process via showHelpUsage. Afterwards it sets up the
     * folders and the error log file, so it must run before anything logs.
     */
    public static void readArgsAndInitLog(String[] args) throws Exception {

        if (argsRead)
            return;
        argsRead = true;
        int arg = 0;
        String installFolder = null;
        debugMode = false;
        startedWithGUI = true;
        firstTimeDelay = true;
        noRevision = false;
        parameters = "";
        // The raw arguments, joined with spaces, are kept for the startup log.
        for (int i = 0; i < args.length; i++)
            parameters = parameters + args[i] + " ";
        for (arg = 0; arg < args.length; arg++) {
            if (args[arg].equalsIgnoreCase("-Install") || args[arg].equalsIgnoreCase("/Install") || args[arg].equalsIgnoreCase("-I") || args[arg].equalsIgnoreCase("/I")) {
                // The folder is taken from the next argument, so it is not itself tested as a
                // switch.
                if (args.length > arg + 1)
                    installFolder = args[++arg];
                else
                    showHelpUsage();
            }
            if (args[arg].equalsIgnoreCase("-Help") || args[arg].equalsIgnoreCase("/Help") || args[arg].equalsIgnoreCase("-H") || args[arg].equalsIgnoreCase("/H"))
                showHelpUsage();
            if (args[arg].equalsIgnoreCase("-DEBUG") || args[arg].equalsIgnoreCase("/DEBUG") || args[arg].equalsIgnoreCase("-D") || args[arg].equalsIgnoreCase("/D"))
                debugMode = true;
            if (args[arg].equalsIgnoreCase("-NoGui") || args[arg].equalsIgnoreCase("/NoGui") || args[arg].equalsIgnoreCase("-n") || args[arg].equalsIgnoreCase("/n"))
                startedWithGUI = false;
            if (args[arg].equalsIgnoreCase("-NOREVISION") || args[arg].equalsIgnoreCase("/NOREVISION")) {
                noRevision = true;
            }
            // Any argument containing "-absversion:" in any case sets a manual version.
            if (args[arg].toLowerCase().contains("-ABSVERSION:".toLowerCase())
                    || args[arg].toLowerCase().equalsIgnoreCase("/-ABSVERSION:".toLowerCase())) {
                try {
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

                    Version.getInstance().setManualVersionArgument(manualAbsVersion);
                } catch (Exception e) {
                    ExceptionHandler.handleWithLogOnly(e, "ABSVersion argument was not used correctly");
                }
            }
        }
        initWorkingFolders(installFolder);
        ExceptionHandler.setLogFileName(folders.getLogFolder(), "ReportServerErrorLog");
        // Debug mode selects working mode 0, otherwise 1.
        ExceptionHandler.setWorkingMode(debugMode ? 0 : 1);
    }

    public static boolean isNoRevision() {
        return noRevision;
    }

}
