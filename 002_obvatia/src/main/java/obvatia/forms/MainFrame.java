/*
 * Runs the desktop client's main window and its startup. mainFunction reads the command-line
 * switches, prepares folders, logging and properties, checks the client version, logs the user in
 * (locally or through LDAP), resolves the workstation and then constructs MainFrame. The
 * constructor builds the menu bar, two synchronized side bars (one in the left panel, one as a
 * glass-pane overlay) and a tab pane. Opening a screen goes openMenuItem →
 * actionSideIconButtonClick → setMasterTableOrForm → updateForm, which finds the screen class by
 * reflection and places it in a slot of the parallel arrays rightPanelForm and menuItems. A lone
 * form is shown as card "UNU", and two or more become tabs followed by a "+" tab.
 * CloseTabActionListener compacts those slots when a form closes, and emptyRightPanel closes them
 * all before logout, relogin or exit.
 */
package obvatia.forms;

import obvatia.bl.VersionDto;
import obvatia.bl.applicationaccess.MenuItem;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.plant.BusinessUnit;
import obvatia.diagnostics.ClientDiagnostics;
import obvatia.exceptions.ServerArchipelException;
import obvatia.forms.applicationaccess.ContactManagerForm;
import obvatia.forms.applicationaccess.ReportFailedProcessesForm;
import obvatia.forms.applicationaccess.TaskCheckServerShutDownTime;
import obvatia.forms.customer.DepartmentSwitchBoardForm;
import obvatia.forms.scan.ImportStockroomHandling;
import obvatia.forms.scan.TSAppServiceChargeRegistrationDialog;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSContainerOrderFocusTraversalPolicy;
import obvatia.swing.ABSRepeatingKeyEventsFixer;
import obvatia.swing.ABSSettings;
import obvatia.swing.ABSStatusBar;
import obvatia.swing.EmbeddedPanelIC;
import obvatia.swing.JABSMainTabbedPane;
import obvatia.swing.JABSMenuBar;
import obvatia.swing.JABSSearchSideField;
import obvatia.swing.JABSSideBar;
import obvatia.swing.JABSSideBarWizard;
import obvatia.swing.JABSSideButton;
import obvatia.swing.JABSSideIconButton;
import obvatia.swing.PullDownMenuIC;
import obvatia.swing.button.JABSButton;
import obvatia.util.ABSFolders;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.PropertiesChecked;
import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.TimerTask;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import obvatia.bl.applicationaccess.Menu;
import obvatia.bl.applicationaccess.MenuGroup;
import obvatia.forms.delivery.DeliveryNoteForm;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.scan.JIDCodeField;
import obvatia.scan.JScanButton;
import obvatia.swing.ABSDataEntryField;
import obvatia.swing.DataEntryFormIC;
import obvatia.swing.JABSComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSTable;
import obvatia.swing.JDataEntryPanel;
import obvatia.util.ABSUtil;
import obvatia.util.LastUserProperties;
import java.awt.Point;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.net.URL;
import java.util.Iterator;
import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.forms.garment.WorkOrderReferenceNumberTable;
import java.awt.Cursor;
import java.lang.reflect.InvocationTargetException;
import java.util.Calendar;
import java.util.Date;
import obvatia.forms.garment.WorkOrderStatusControlForm;
import obvatia.ldap.LDAPInfo;
import obvatia.scan.JGenericScanPanel;
import obvatia.scan.JGenericScanPanelORS;
import obvatia.swing.JABSTablePanel;
import obvatia.util.ABSLights;
import java.lang.reflect.Constructor;
import obvatia.comm.BarCodeReader;
import obvatia.comm.PortManager;
import obvatia.util.ABSProperties;
import obvatia.util.ProcessExecuter;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Locale;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.plant.Plant;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.forms.applicationaccess.WorkstationFrame;
import java.net.InetAddress;
import obvatia.InitLoggerClient;
import obvatia.api.ManifestApiDummy;
import obvatia.bl.IVersionCheckEnabled;
import obvatia.bl.Version;
import obvatia.bl.VersionEnum;
import obvatia.bl.applicationaccess.ReportServer;
import obvatia.exceptions.ChangePasswordException;
import obvatia.exceptions.InvalidVersionException;
import obvatia.exceptions.JarNotFoundException;
import obvatia.rmi.log.ClientSocketLogger;
import obvatia.swing.ABSHelpKeysGenerator;
import obvatia.swing.ABSPrintGrid;
import obvatia.swing.JABSSearchDialog;
import obvatia.util.EnvironmentException;
import obvatia.util.ServerConfiguration;
import obvatia.util.StartScreen;
import obvatia.util.UniqueInstanceMonitor;
import java.net.ServerSocket;
import java.rmi.server.RMISocketFactory;
import java.util.MissingResourceException;
import java.util.TimeZone;
import javax.swing.AbstractAction;
import javax.swing.PopupFactory;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.customer.Language;
import obvatia.bl.ldap.LDAPSettings;
import obvatia.exceptions.InvalidSysUserException;
import obvatia.exceptions.LicenseException;
import obvatia.exceptions.SysAdminException;
import obvatia.exceptions.SysUserAlreadyLoggedInException;
import obvatia.exceptions.SysUserLockedOutException;
import obvatia.ldap.LDAPConnectionFactory;
import java.io.FileInputStream;
import java.util.Properties;
import javax.naming.AuthenticationException;
import javax.naming.ldap.LdapContext;
import obvatia.forms.billing.SendReports;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.io.FileNotFoundException;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import obvatia.bl.applicationaccess.Workflow;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSTextArea;

/**
 * Implements PullDownMenuIC so the menu bar can call back into it (see
 * menuBar.setInterfaceControler in jbInit), and AWTEventListener so every mouse event in the
 * application reaches eventDispatched, which shows or hides the overlay side bar. Only one frame
 * is live at a time: each constructor disposes the instance returned by getInstance and then
 * replaces the static mainFrame with itself.
 */
public class MainFrame extends JFrame implements PullDownMenuIC, AWTEventListener {

    /**
     * Custom panel for improvement scan focus
     * F6 and F8 key presses are left to the MainFrame
     */
    private class JABSPanel extends JPanel {

        /**
         * Used as the root panel (splitPane) so that F6 and F8 bindings of the panel only run on
         * key release when the event came from a component whose toString does not contain
         * "MainFrame".
         */
        @Override
        public boolean processKeyBinding(KeyStroke ks, KeyEvent e,
                int condition, boolean pressed) {
            // The source test is a plain substring search on toString, so any component whose
            // string form contains "MainFrame" skips the redirect and gets normal processing for
            // both press and release.
            if ((e.getKeyCode() == KeyEvent.VK_F8 || e.getKeyCode() == KeyEvent.VK_F6) && e.getSource().toString().indexOf("MainFrame") < 0) {
                // redirect to mainframe
                if (ks.isOnKeyRelease()) {
                    return super.processKeyBinding(ks, e, condition, pressed);
                } else {
                    // Returning true reports the pressed stroke as handled without running a
                    // binding, so no other component processes the press either; only the release
                    // stroke reaches the bindings.
                    return true;
                }
            } else {
                return super.processKeyBinding(ks, e, condition, pressed);
            }
        }
    }

    /**
     * Sizes the slot arrays rightPanelForm and menuItems. setMasterTableOrForm refuses an index of
     * 11 or more, and the cleanup loop in CloseTabActionListener and the bound in cleanUpForm use
     * the literal 11, so these places must stay in step with this value.
     */
    public static final int MAX_NO_OF_DIALOGS = 11;
    private static boolean debugForComPorts;
    private static boolean noRevision = false;
    public static final String LOG4J_CONFIG_FILE_NAME = "log4j.properties";

    /**
     * Shared MainFrame_Res bundle. It is loaded in mainFunction and reloaded on every language
     * change by fileLanguage_action. getInstance uses it for its exception text, so it must be
     * loaded before getInstance is called while no frame exists.
     */
    static ABSResourceBundle res;
    private JABSMenuBar menuBar;
    private JABSSideBar sideBar;
    private JABSSideBar sideBar2;
    private JABSSideBarWizard sideBarWizard;
    private JABSPanel splitPane;
    private JPanel leftPanel;
    private JABSMainTabbedPane tabPane;
    private transient ABSRepeatingKeyEventsFixer absRepeatingKeyEventsFixer;
    public ABSStatusBar statusBarPanel;
    private JABSSearchSideField searchField;
    private CardLayout cardLayout = new CardLayout();
    private JPanel internalAppPanel;
    private CardLayout cardLayoutSideBar = new CardLayout();
    /**
     * Holds SIDEBAR_NORMAL or SIDEBAR_WIZARD to mirror the card that showSideBarWizard last showed
     * in leftPanel. isWizardCurrent reads it, and workspot_action refuses to change the workspot
     * while it equals SIDEBAR_WIZARD.
     */
    private int currentCardLayoutSideBar;
    private static int SIDEBAR_NORMAL = 0;
    private static int SIDEBAR_WIZARD = 1;
    /**
     * When true, CloseTabActionListener also closes tabs whose menu item is a wizard.
     * emptyRightPanel sets it after the user agrees to abandon a workflow, and
     * CloseOthersActionListener clears it so wizard tabs survive "close others".
     */
    private boolean exitWorkflowWizard;	// new unsaved Wizard exists
    /**
     * Slot i holds the form embedded in tab i, or the lone form shown as card "UNU" at slot 0.
     * menuItems[i] is the item that form was opened from. Both arrays are shifted together on
     * close, so the same index always refers to the same open form in both.
     */
    private transient EmbeddedPanelIC[] rightPanelForm;
    private MenuItem menuItems[]; // The menu-item of each tab
    /**
     * noOfForms counts the filled slots 0..noOfForms-1, and currentForm is the selected slot, or
     * -1 when nothing is selected. Most methods index the arrays with currentForm, so it must be
     * set before calling the close listener.
     */
    private int noOfForms = 0;
    private int currentForm = -1;
    /**
     * ID of the menu item last written by saveLastUsedDialog. It lets repeated switches to the
     * same tab skip rewriting LastUserProperties. -1 means nothing has been saved by this frame
     * yet.
     */
    private long prevSavedMenuItemId = -1;
    private JDialog dialog;
    private JFrame responseTimeFrame;
    /**
     * Static singleton behind getInstance. It is reassigned in every constructor, so after a
     * relogin all callers see the new frame.
     */
    private static MainFrame mainFrame;
    private static Frame splashScreen;
    private static PropertiesChecked prop;
    /**
     * Set by setMasterTableOrForm from its replace argument before the form class is constructed,
     * and cleared by the close listeners. A form can read it through isReplaceForm while it is
     * being built.
     */
    private static boolean isReplaceForm;
    String user;
    /**
     * sideButtonList and sideIconButtonList feed sideBar, and the lists ending in 2 feed the
     * overlay sideBar2. refreshSideBar and markButtonSelected walk each pair by the same index, so
     * createSideBar always adds to both lists of a pair in the same order.
     */
    ArrayList<JABSSideButton> sideButtonList = new ArrayList<>();
    ArrayList<JABSSideIconButton> sideIconButtonList = new ArrayList<>();
    ArrayList<JABSSideButton> sideButtonList2 = new ArrayList<>();
    ArrayList<JABSSideIconButton> sideIconButtonList2 = new ArrayList<>();
    /**
     * Last item passed to actionSideIconButtonClick, or a stand-alone MenuItem built by the action
     * methods that open separate windows. It is used as the open item when the tab pane has no
     * selection, and is cleared on language and workspot changes.
     */
    MenuItem currentMenuItem;
    /**
     * Package names searched in this order when a screen is opened. The first package holding a
     * class named dialogName plus "Table" or "Form" wins, so a class with the same name in an
     * earlier package hides one in a later package.
     */
    String packages[] = new String[]{"erp", "uhf", "customer", "product", "plant", "delivery", "applicationaccess", "contract", "garment", "billing", "scan", "pwb", "ors", "database"};

    static boolean settingsByComputerName = false;
    /**
     * Workstation code used at login. With -C it is the host name, otherwise the StationNumber
     * property, upper-cased either way. retrieveWorkstationSettings sets it to null when the
     * server does not know it and then replaces it with a confirmed or newly registered code.
     */
    static String stationNumber = null;
    static String hostName = null;
    static String autoLoginUserName = null;
    private static boolean isAutoLoginParameter;
    public static final boolean newLook = true; // true => use new look and feel
    static boolean forQFTests = false; // true => skip fixing of repeating key events
    final static String stationNumberKey = "StationNumber";
    private static String propertyFileName = "absclient.properties";
    private static String propertyOfflineFileName = "absoffline.properties";
    private static String flagScreenPropFileName = "FlagPosition.properties";
    private static String customPropFileName = "CustomSettings.properties";
    private static ABSFolders folders = ABSFolders.getInstance();
    ContactManagerForm contactManagerForm;
    DashBoardForm dashBoardForm;
    ClientDashBoardForm clientDashBoard;
    DepartmentSwitchBoardForm departmentDashBoard;
    EWSForm extendedWearerSearchForm;
    private TSAppServiceChargeRegistrationDialog serviceChargesForm;
    boolean isLinuxOS;
    /**
     * Value of the PortUniqueClient property. It is given to UniqueInstanceMonitor and parsed with
     * Integer.parseInt by the login and change-password dialogs, so a non-numeric value makes
     * those calls throw NumberFormatException.
     */
    static String portUniqueClient;

    static String installDirFromUserPath = null;
    static String absHomeDir = null;
    static String userDir = null;
    static String printDebug = null;
    JPanel glassPane;
    boolean popupVisible = false;
    static String parameters = "";

    /**
     * The two Swing timers fire on the event dispatch thread, so their listeners may update the
     * status bar directly. timerServerShutDownTime is a java.util.Timer, so its task runs on that
     * timer's own thread.
     */
    Timer timerContacts;
    private transient ActionListener timerContactsActionListener;
    Timer timerMemoryUsage;
    private transient ActionListener timerMemoryUsageActionListener;
    transient java.util.Timer timerServerShutDownTime;

    /**
     * A single listener shared by emptyRightPanel, closeTab, actionCloseTab and
     * CloseOthersActionListener. It always acts on currentForm, so every caller points currentForm
     * at the slot to close before invoking it.
     */
    private transient CloseTabActionListener closeTabActionListener = new CloseTabActionListener();

    /**
     * Static one-shot flag read by openMenuItem(MenuItem) and menuItem_action. Each of them resets
     * it to false after opening, so setting it to true makes only the next open go into a new tab.
     */
    public static boolean append = false;
    /**
     * True only while CloseOthersActionListener is closing the other tabs; forms can read it
     * through isCloseAllOtherForms.
     */
    private static boolean bCloseOtherForms;
    /**
     * True only inside emptyRightPanel. While it is set, saveLastUsedDialog does nothing, and
     * CloseTabActionListener throws ModificationInProgressException when a form refuses to close,
     * which breaks emptyRightPanel's closing loop.
     */
    private boolean frameIsClosing = false;
    /**
     * Both flags are set together by -IMPORTSHUTTLEPROCESS. A hidden frame is never made visible
     * and skips the contact-manager checks and the timers, and jbInit then runs
     * ImportStockroomHandling.
     */
    public static boolean calledForImportProcess = false;
    public static boolean mainFrameIsHidden = false;
    public static boolean consoleRedirect = true;
    /**
     * Version parsed from -ABSVERSION:. When it is set, a missing version jar is tolerated,
     * checkVersion is skipped and writeInfoInLogFile is not called.
     */
    public static VersionDto manualAbsVersion = null;
    /**
     * The BusinessUnit selected from the loginscreen
     */
    private static BusinessUnit businessUnitFromloginScreen = null;

    /**
     * One shared panel used as the component of every "+" tab. isTabPlus compares with equals, so
     * any tab whose component is this panel counts as the plus tab, whatever its title.
     */
    public static final JPanel PANEL_FOR_TAB_PLUS = new JPanel();
    /**
     * Rolling trace of key names and "[CLICK] " markers, collected only while ClientDiagnostics is
     * started. Once it grows past 100 characters it is emptied before the next append, so it keeps
     * only the most recent input.
     */
    public static String keysPressed = "";
    
    public static boolean isTabPlus(Component c) {
        return PANEL_FOR_TAB_PLUS.equals(c);
    }
    
    /**
     * @param user login name
     */
    public MainFrame(String user) throws Exception {
        super();
        // Registers this frame as parent with ExceptionHandler before anything else, so error
        // dialogs raised while the frame is being built already have it as owner.
        ExceptionHandler.setParentFrame(this);
        // Exact, case-insensitive comparison with "linux". It decides whether the help and browser
        // commands quote the path.
        isLinuxOS = System.getProperty("os.name").equalsIgnoreCase("linux");
        this.user = user;
        // Makes processWindowEvent receive window events; it intercepts WINDOW_CLOSING.
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        // Logs each KEY_PRESSED while diagnostics are running; any "NumPad" in the key text is
        // shortened to "NP". Returning false lets every key event continue to normal dispatch.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher() {

            @Override
            public boolean dispatchKeyEvent(KeyEvent e) {
                if (ClientDiagnostics.getInstance().isStarted() && e.getID() == KeyEvent.KEY_PRESSED) {
                    if (keysPressed.length() > 100) {
                        keysPressed = "";
                    }
                    String s = KeyEvent.getKeyText(e.getKeyCode()) + " ";
                    s = s.replaceAll("NumPad", "NP");
                    keysPressed += s;
                }
                return false;
            }
        });
        // jbInit builds the whole component tree and also hides the splash screen, shows the
        // frame, offers pending offline scans and reads the user config files. It runs before this
        // frame becomes the singleton.
        jbInit();
        try {
            // The old frame, for example the one left over from a relogin, is disposed only after
            // the new one is built. On first start getInstance throws NullPointerException because
            // no frame exists, and the empty catch absorbs it.
            if (getInstance() != null) {
                getInstance().dispose();
            }
        } catch (NullPointerException npe) {
        }
        // From here on getInstance returns this frame, and ProxyAppServer holds the same
        // reference.
        mainFrame = this;
        ProxyAppServer.getInstance().setMainFrame(this);
        this.setFocusTraversalPolicy(new ABSContainerOrderFocusTraversalPolicy());

        // Loads the language-dependent texts of the menu bar, status bar and side bars, and
        // reloads res.
        fileLanguage_action();

        SysUserProfile sysuser = null;
        // Loads the full profile of the logged-in user; its user group supplies the
        // contact-manager flags tested below.
        try {
            sysuser = (SysUserProfile) ProxyAppServer.getInstance().getApplicationAccessMgr().
                    genericLoad(ProxyAppServer.getInstance().getCurrentSysUserID(), SysUserProfile.class);
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
        // Configures PrintingEngineManager from properties, settings and the workstation; see
        // setCommonReportingSettings.
        setCommonReportingSettings();

        // A hidden (import) frame skips the failed-process check, the contact popup and both
        // timers.
        if (!mainFrameIsHidden) {
            checkScheduledFailedProcessess();
            if (ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "CONTACTMANAGER")) {
                if (sysuser.getUserGroup().isContactManagerActive()) {
                    if (sysuser.isShowContactAtLogin()) {
                        // Check pending contacts. 
                        ArrayList<Integer> counters = ProxyAppServer.getInstance().getApplicationAccessMgr().getCounterPendingContacts();
                        // Sums the first three counters returned by the server; the popup opens
                        // only for a positive total. For example counters 0, 2, 1 give 3 and open
                        // ContactManagerPendingContactFrame.
                        if ((counters.get(0).intValue() + counters.get(1).intValue() + counters.get(2).intValue()) > 0) {
                            ContactManagerPendingContactFrame frame = new ContactManagerPendingContactFrame(this, sysuser, counters);
                            frame.setVisible(true);
                        }
                    }
                }
            }
            if (ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "CONTACTMANAGER")) {
                if (sysuser.getUserGroup().isContactManagerActive()) {
                    statusBarPanel.addCounterContacts();
                    timerContactsActionListener = new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent e) {
                            actionRefreshContactsCounter();
                        }
                    };
                    // 1000 * 60 * 15 = 900000 ms, so the contact counter in the status bar
                    // refreshes every 15 minutes for as long as the timer runs.
                    timerContacts = new Timer(1000 * 60 * 15, timerContactsActionListener);
                    timerContacts.start();
                }
            }

            // The listener is created here, but refreshMemoryUsageTimer starts the timer only when
            // the memory-usage setting is on.
            timerMemoryUsageActionListener = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    actionRefreshMemoryUsage();
                }
            };
            refreshMemoryUsageTimer();
            viewShowMemoryUsage();
        }

        // Show a popup at screen start when a login message is set.
        String txtMessage = ProxyAppServer.getInstance().getAppServerMgr().getMessageAtLogin();
        // A null or empty message shows nothing. Otherwise a modal dialog blocks the constructor
        // until the user closes it.
        if (txtMessage != null && !txtMessage.equals("")) {
            new JABSMessageAtLogin(this, txtMessage).openDialog();
        }

        // Runs in hidden mode as well.
        initializeTimerForServerShutdownCheck();
    }


    /**
     * The null guard means each frame creates at most one timer. The timer is a daemon (argument
     * true), so it does not keep the JVM alive. The task first runs after 10000 ms and then every
     * 60000 ms, and it receives the static mainFrame, which already refers to this frame when the
     * constructor calls this.
     */
    private void initializeTimerForServerShutdownCheck() {
        if (timerServerShutDownTime == null) {
            timerServerShutDownTime = new java.util.Timer(true);
            TimerTask timerTask = new TaskCheckServerShutDownTime(mainFrame, menuBar);
            //schedule the timer, first time 10 sec., repeat every 60 sec.
            timerServerShutDownTime.schedule(timerTask, 10000, 60000);
        }
    }

    /**
     * Starts or stops the memory usage timer according to the settings.
     */
    public void refreshMemoryUsageTimer() {
        // Called at startup and when the setting changes; both branches tolerate being called
        // repeatedly.
        if (ABSSettings.isShowMemoryUsage()) {
            startMemoryUsageTimer();
        } else {
            stopMemoryUsageTimer();
        }
    }

    public synchronized void startMemoryUsageTimer() {
        // Does nothing when the timer already exists. The listener may have been nulled by
        // stopMemoryUsageTimer, so it is recreated before the 10000 ms (10 second) repeating timer
        // is built.
        if (timerMemoryUsage != null) {
            return;
        }
        if (timerMemoryUsageActionListener == null) {
            timerMemoryUsageActionListener = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    actionRefreshMemoryUsage();
                }
            };
        }
        timerMemoryUsage = new Timer(10000, timerMemoryUsageActionListener);
        timerMemoryUsage.start();
    }

    private synchronized void stopMemoryUsageTimer() {
        // Detaches the listener before stopping, then nulls both fields so a later
        // startMemoryUsageTimer builds fresh ones. It also works when the timer was never started.
        if (timerMemoryUsage != null) {
            timerMemoryUsage.removeActionListener(timerMemoryUsageActionListener);
            timerMemoryUsage.stop();
        }
        timerMemoryUsageActionListener = null;
        timerMemoryUsage = null;
    }

    private synchronized void stopTimerContacts() {
        // Same pattern as stopMemoryUsageTimer. Once stopped, the contact timer is only created
        // again by a new MainFrame.
        if (timerContacts != null) {
            timerContacts.removeActionListener(timerContactsActionListener);
            timerContacts.stop();
        }
        timerContactsActionListener = null;
        timerContacts = null;
    }

    public void actionRefreshContactsCounter() {
        statusBarPanel.refreshCounterContacts();
    }

    public void actionRefreshMemoryUsage() {
        statusBarPanel.updateMemoryUsage();
    }

    public static ABSFolders getFolders() {
        return folders;
    }

    private static String getAppName() {
        // The title depends on ABSSettings.isEnterpriseMode at call time. jbInit sets the title
        // before mainFunction reads the enterprise flag from the server, so mainFunction sets it
        // again afterwards.
        String ee = "";
        if (ABSSettings.isEnterpriseMode()) {
            ee = " Enterprise Edition";
        }
        return "ABSSolute" + ee;
    }

    private void jbInit() throws Exception {
        // The root panel has BorderLayout: leftPanel (the side bar cards) at West,
        // internalAppPanel at Center.
        splitPane = new JABSPanel();
        splitPane.setLayout(new BorderLayout());
        leftPanel = new JPanel();
        tabPane = new JABSMainTabbedPane();

        internalAppPanel = new JPanel();
        // internalAppPanel switches between card "TAB", which holds tabPane, and card "UNU", which
        // holds the lone form that updateForm adds without a tab.
        internalAppPanel.setLayout(cardLayout);
        internalAppPanel.add(tabPane, "TAB");

        menuBar = new JABSMenuBar();
        // Gives the menu bar this frame as controller, so menu actions arrive in methods such as
        // fileExit_action and workspot_action.
        menuBar.setInterfaceControler(this);

        // Remove the F10 and Escape bindings of the menu bar
        this.menuBar.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).getParent().remove(KeyStroke.getKeyStroke(KeyEvent.VK_F10, 0, false));
        // The bindings are removed from the parent map of the WHEN_IN_FOCUSED_WINDOW input map,
        // not from the map itself.
        this.menuBar.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).getParent().remove(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false));
        setJMenuBar(this.menuBar);

        // sideBar (false) goes into leftPanel, and sideBar2 (true) goes onto the glass pane as an
        // overlay. createSideBar fills both with matching buttons.
        sideBar = new JABSSideBar(false);
        sideBar2 = new JABSSideBar(true);

        // Set Toggle Animation on/off based on the settings
        viewAnimatedSidebar();

        // Fills both side bars from the menu bar's groups; the two side bars and glassPane must
        // already exist for the listeners wired there.
        createSideBar(this.menuBar.defaultMenu);
        sideBarWizard = new JABSSideBarWizard();// part of leftPanel

        // leftPanel swaps between card "normalSideBar" and card "wizardSideBar"; showSideBarWizard
        // and workspot_action choose the card.
        leftPanel.setLayout(this.cardLayoutSideBar);
        leftPanel.add(sideBar, "normalSideBar");
        leftPanel.add(sideBarWizard, "wizardSideBar");

        leftPanel.setPreferredSize(new Dimension(160, 400));
        // The glass pane is the overlay for sideBar2 on the West edge. The transparent 300x21
        // labels at North and South keep the overlay 21 pixels clear of the top and bottom.
        glassPane = (JPanel) getGlassPane();
        glassPane.setLayout(new BorderLayout());
        glassPane.add(sideBar2, BorderLayout.WEST);

        // set default position on the side bar
        if (this.sideBar.getButtons() != null && this.sideBar.getButtons().size() > 1) // select the 2. button from the top
        {
            sideBar.displayInitialPosition(1, true);
            sideBar.displayFinalPosition();
        }
        rightPanelForm = new EmbeddedPanelIC[MAX_NO_OF_DIALOGS];
        menuItems = new MenuItem[MAX_NO_OF_DIALOGS];
        // Runs on every selection change. Selecting the "+" tab at an index above 0 is ignored.
        // For any other tab it closes the COM ports and refreshes the counter of every other tab,
        // then activates the selected form and opens its ports, so only the selected form keeps
        // its ports open.
        tabPane.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                if (tabPane.getSelectedIndex() > 0 && isTabPlus(((JABSMainTabbedPane) e.getSource()).getComponentAt(tabPane.getSelectedIndex()))) {
                    return;
                }
                // Becomes -1 when the tab pane has no selection, which skips the activation block
                // below.
                currentForm = tabPane.getSelectedIndex();
                debugTabChanged("tabChanged for new index", currentForm);
                for (int i = 0; i < tabPane.getTabCount(); i++) {
                    if (i != currentForm) {
                        closeComports(i);
                        refreshStatusBarCounter(i);
                    }
                }

                if (currentForm != -1) {
                    rightPanelForm[currentForm].parentTabSelected();
                    openComports(currentForm);
                    rightPanelForm[currentForm].setFocusFields();
                    // Mark the selected button.
                    markButtonSelected(true);

                    // Wizard items are not recorded as the last used dialog.
                    if (menuItems[currentForm] != null) {
                        if (menuItems[currentForm].isForWizard() == false) {
                            saveLastUsedDialog(menuItems[currentForm]);
                        }
                    }
                }
            }
        });
        tabPane.setFont(UIManager.getFont("ABSTitleLabel.font"));

        // The side bar is only added when the setting is on; viewShowSidebar adds or removes it
        // later.
        if (ABSSettings.isShowSidebar()) {
            splitPane.add(leftPanel, "West");
        }
        splitPane.add(internalAppPanel, "Center");

        statusBarPanel = new ABSStatusBar(user);

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(splitPane, java.awt.BorderLayout.CENTER);
        getContentPane().add(statusBarPanel, java.awt.BorderLayout.SOUTH);
        JLabel dummyLabel = new JLabel("         ");
        dummyLabel.setOpaque(false);
        dummyLabel.setPreferredSize(new Dimension(300, 21));
        JLabel dummyLabel2 = new JLabel("         ");
        dummyLabel2.setOpaque(false);
        dummyLabel2.setPreferredSize(new Dimension(300, 21));
        glassPane.add(dummyLabel, java.awt.BorderLayout.NORTH);
        glassPane.add(dummyLabel2, java.awt.BorderLayout.SOUTH);

        // ABSSettings.ScreenWidth and ScreenHeight were already set by mainFunction to the screen
        // size when the workstation starts maximized.
        this.setSize(new Dimension(ABSSettings.ScreenWidth, ABSSettings.ScreenHeight));

        this.setTitle(getAppName());

        setIconImage(ABSIconProvider.getInstance().getImage("/obvatia/icons/abslogo.png"));

        // Selects the first business unit when none is current, because code further down and in
        // the constructor reads the current business unit's plant.
        if (ABSSettings.getCurrentBusinessUnit() == null) {
            menuBar.selectFirstBU();
        }

        // MOUSE_EVENT_MASK delivers presses, releases, clicks, enters and exits from every
        // component to eventDispatched. fileLogin_action removes this listener before the frame is
        // replaced.
        Toolkit.getDefaultToolkit().addAWTEventListener(this, AWTEvent.MOUSE_EVENT_MASK);

        if (!forQFTests) {
            // work-around for a bug in awt
            // when keeping a key pressed, sometimes false key released events are fired
            absRepeatingKeyEventsFixer = new ABSRepeatingKeyEventsFixer();
            absRepeatingKeyEventsFixer.install();
        }

        validate();

        //center the JFrame
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frameSize = this.getSize();
        // The frame size is clamped to the screen so the centering offset is never negative. For
        // example a 1024x768 frame on a 1920x1080 screen is placed at (448, 156).
        if (frameSize.height > screenSize.height) {
            frameSize.height = screenSize.height;
        }
        if (frameSize.width > screenSize.width) {
            frameSize.width = screenSize.width;
        }
        if (!ABSSettings.getWorkstationSettings().isStartClientMaximized()) {
            this.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
        }

        // splashScreen is static and set by mainFunction before the first construction, so it must
        // exist here.
        splashScreen.setVisible(false);

        if (!mainFrameIsHidden) {
            setVisible(true);
        }
        if (ABSSettings.getWorkstationSettings().isStartClientMaximized()) {
            setExtendedState(MAXIMIZED_BOTH);
        }

        // Offer to process pending offline scan files
        if (!ExceptionHandler.isDebugWorkingMode() && ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "OFFLINESCAN")) {
            final String OFFLINE_SCAN_FILE_EXT = ".txt";
            final String OFFLINESCAN_FILE_PREFIX = "Offline_";
            String dirOffLine = folders.getUserOfflineFolder();

            File dir = new File(dirOffLine);

            if (dir.exists()) {
                File[] file = dir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        return (pathname.getName().toLowerCase().startsWith(OFFLINESCAN_FILE_PREFIX.toLowerCase()) && pathname.getName().toLowerCase().endsWith(OFFLINE_SCAN_FILE_EXT.toLowerCase()));
                    }
                });

                boolean ok = false;
                if (file.length > 0) {
                    // showConfirmDialog returns 0 for YES_OPTION. With no matching file no
                    // question is asked and ok stays false.
                    ok = 0 == JOptionPane.showConfirmDialog(this, res.getString("msgOfflineScan"), res.getString("msgQuestion"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                }

                if (ok) {
                    // Matching files are handled by ThreadOfflineScan on its own thread, so the
                    // constructor does not wait for them.
                    new ThreadOfflineScan(file).start();
                }
            }
        }

        // Read settings for flag screen from properties file
        readFlagPositionConfigFile();

        readCustomRuntimePropertiesConfigFile();
        // Runs the stockroom import right away; only -IMPORTSHUTTLEPROCESS sets this flag.
        if (calledForImportProcess) {
            ImportStockroomHandling process = new ImportStockroomHandling(1);
            process.doImport();
        }

        // Destroy the diagnostics dialog
        DiagnosticsDlg.destroyInstance();
    }

    public void checkScheduledFailedProcessess() {
        //Spawning a scheduled processes check status dialog
        //if failed processes found, show dialog with queued status and running status processes, else do nothing.
        JABSButton[] paneOptions = new JABSButton[2];
        // Two custom buttons: index 0 (OK) and index 1 (view report). showOptionDialog returns the
        // index of the button pressed.
        paneOptions[0] = new JABSButton(res.getString("msgOk"));
        paneOptions[0].setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Ok.gif"));
        paneOptions[1] = new JABSButton(res.getString("msgViewReport"));
        paneOptions[1].setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Print.gif"));
        // Only system administrators outside debug working mode get the check.
        if (ProxyAppServer.getInstance().getSysUserProfile().isSysadmin()) {
            if (!ExceptionHandler.isDebugWorkingMode()) {
                // status stays -1 when the query throws.
                int status = -1;
                try {
                    status = ProxyAppServer.getInstance().getApplicationAccessMgr().queryScheduledProcessesStatus(ProxyAppServer.getInstance().getSysUserProfile().getUserGroup().getID());
                } catch (ServerArchipelException e) {
                    e.printStackTrace();
                }
                // Tests two bits of status: true when the bit with value 2 or the bit with value 1
                // is set. For example status 2 or 3 shows the dialog, while 0 or 4 does not.
                if ((status | 2) == (status) || (status | 1) == (status)) {
                    int paneSelected = JOptionPane.showOptionDialog(mainFrame, res.getString("msgScheduledProcesses") + "\n"
                            + res.getString("msgScheduledProcesses_failed_rescheduled") + "\n",
                            res.getString("msgWarning"), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, null, paneOptions, paneOptions[0]);
                    // Choosing the second button opens ReportFailedProcessesForm with the fixed
                    // parameter range passed here.
                    if (paneSelected == 1) {
                        ReportFailedProcessesForm.selectParameterizedReport(" ", "ZZZZZZ", " ", "ZZZZZZZZZZ", true, true, 2);
                    }
                }
            }
        }
    }

    private boolean isMySideBarPanel(Component comp) {
        // Exact class comparison, so a subclass of MySideBarPanel does not count.
        return comp != null && comp.getClass().equals(JABSSideBar.MySideBarPanel.class);
    }
    

	public void eventDispatched(AWTEvent event) {
		// Appends "[CLICK] " to the diagnostic trace for mouse clicks and nothing for other mouse
		// events.
		if(ClientDiagnostics.getInstance().isStarted()) {
			if(keysPressed.length() > 100) {
				keysPressed = "";
			}
			keysPressed += getMouseEventAsString(event);
		}
		// With auto-open, any mouse event on a side-bar button or panel shows the overlay, and
		// events on most work-area components hide it. Without auto-open, only clicks on the side
		// bar toggle it, see the else branch.
		if (ABSSettings.isAutoOpenSidebar()) {
			// Events with ID 505 whose source is a JIDCodeField are ignored entirely.
			if (event.getSource().getClass() == JIDCodeField.class
					&& event.getID() == 505) {
				return;
			}
			// The source is cast to Component without a check; the listener is registered only for
			// mouse events.
			Component comp = (Component) event.getSource();
			if ((comp.getClass() == JABSSideIconButton.class
					|| comp.getClass() == JABSSideButton.class
					|| isMySideBarPanel(comp))
					&& !glassPane.isVisible() && !popupVisible) {
				// Closes open pull-down menus before the overlay appears. The overlay is not shown
				// while a side-button popup menu is open (popupVisible).
				menuBar.closeAllOpenMenus();
				glassPane.setVisible(true);
			} else if ((comp.getClass() == JMenu.class
					|| comp.getClass() == JTabbedPane.class
					|| comp.getClass() == JABSTable.class
					|| comp.getClass() == DeliveryNoteForm.class
					|| comp.getClass() == JToolBar.class
					|| comp.getClass().isAssignableFrom(DataEntryFormIC.class)
					|| comp.getClass().isAssignableFrom(JABSButton.class)
                    || comp.getClass().isAssignableFrom(ABSDataEntryField.class)
					|| comp.getClass().isAssignableFrom(MainFrame.class)
					|| comp.getClass().isAssignableFrom(
							JABSRedisplayField.class)
					|| comp.getClass().isAssignableFrom(JScanButton.class)
					|| comp.getClass().getSuperclass() == JABSComboBox.class
					|| comp.getClass().getSuperclass() == JDataEntryPanel.class
					|| isClassDerivedFrom(comp.getClass(),JDataEntryPanel.class)
					|| isClassDerivedFrom(comp.getClass(),JTextField.class)
					|| comp.getClass().getSuperclass() == JABSTable.class
					|| comp.getClass().getSuperclass() == JABSButton.class)
					&& glassPane.isVisible()) {
				glassPane.setVisible(false);
			}
		} else {
			Component comp = (Component) event.getSource();
			// A press on a JMenu always hides the overlay, so a pull-down menu is never covered by
			// it.
			if ((event.getID() == MouseEvent.MOUSE_PRESSED)
					&& (comp.getClass() == JMenu.class)) {
				if (glassPane.isVisible()) {
					glassPane.setVisible(false);
				}
			}
			// Everything below reacts only to MOUSE_CLICKED.
			if (event.getID() != MouseEvent.MOUSE_CLICKED) {
				return;
			}
			// Reads as: (source is a side-bar panel, or its parent is a JScrollPane whose parent
			// is a JABSSideBar) and the overlay state. A click there shows the overlay when it is
			// hidden and no popup is open, and hides it when it is visible.
			if (((isMySideBarPanel(comp))
					|| (comp.getParent() != null)
					&& (comp.getParent().getClass() == JScrollPane.class)
					&& (comp.getParent().getParent().getClass() == JABSSideBar.class))
					&& !glassPane.isVisible() && !popupVisible) {
				menuBar.closeAllOpenMenus();
				glassPane.setVisible(true);
			} else if ((isMySideBarPanel(comp)
					|| (comp.getParent() != null)
					&& (comp.getParent().getClass() == JScrollPane.class)
					&& (comp.getParent().getParent().getClass() == JABSSideBar.class))
					&& glassPane.isVisible()) {
				glassPane.setVisible(false);
			}
		}
	}

	/**
	 * Opens its menu item on click. append false means replace the current tab (replace is the
	 * negation of append), and true means add a new tab. The field append shadows the static
	 * MainFrame.append.
	 */
	private class SideBtnActionListener implements ActionListener {
		private MenuItem mi;
		private boolean append;

		SideBtnActionListener(MenuItem mi, boolean append) {
			this.mi = mi;
			this.append = append;
		}

		public void actionPerformed(ActionEvent e) {
			openMenuItem(mi, append, !append);
			// Clears the popup flag so the next mouse event can show the overlay again after a
			// popup entry was chosen.
			popupVisible = false;
		}
	}

	/**
	 * Unchecked, so it can travel out of CloseTabActionListener.actionPerformed. It is thrown only
	 * while frameIsClosing is true, and emptyRightPanel catches it to stop closing the remaining
	 * forms.
	 */
	private final class ModificationInProgressException extends
			RuntimeException {
		public ModificationInProgressException() {
			super("There is a modification in progress");
		}
	}

	private void disposeIconList(ArrayList<JABSSideIconButton> list) {
		// Destroys the children of each button; the caller clears the list afterwards.
		if (list != null && list.size() > 0) {
			for (Iterator<JABSSideIconButton> it = list.iterator(); it
					.hasNext();) {
				JABSSideIconButton btn = it.next();
				JABSPresentationObject.destroyComponents(btn);
				btn = null;
			}
		}
	}

	private void disposeBtnList(ArrayList<JABSSideButton> list) {
		if (list != null && list.size() > 0) {
			for (Iterator<JABSSideButton> it = list.iterator(); it.hasNext();) {
				JABSSideButton btn = it.next();
				// Removes the first action listener and the first mouse listener only, so each
				// button must have at least one of each (createSideBar always adds both) or the
				// [0] index throws.
				btn.removeActionListener(btn.getActionListeners()[0]);
				btn.removeMouseListener(btn.getMouseListeners()[0]);
				JABSPresentationObject.destroyComponents(btn);
				btn.actionDestroy();
				btn = null;				
			}
			// Asks for a GC once per non-empty list rather than once per button.
			ABSUtil.tryToRunGc();
		}
	}

	public void createSideBar(Menu menu) {
		// With the side bar switched off, leftPanel is removed from the layout, but both side bars
		// are still rebuilt so they are ready when it is turned back on.
		if (!ABSSettings.isShowSidebar()) {
			splitPane.remove(leftPanel);
		}

		disposeBtnList(sideButtonList);
		disposeBtnList(sideButtonList2);
		disposeIconList(sideIconButtonList);
		disposeIconList(sideIconButtonList2);
		sideButtonList.clear();
		sideIconButtonList.clear();
		sideButtonList2.clear();
		sideIconButtonList2.clear();

		String textSideIconButton = null;
		String textSideButton = null;
		try {
			// A new search field is built on every rebuild; isShowDialogCode decides whether
			// button texts come from dialog descriptions or from menu-item descriptions.
			searchField = new JABSSearchSideField(menuBar.isShowDialogCode());
			ArrayList<MenuItem> allDialogs = searchField.getMenuItems();
			int nrSearchField = allDialogs.size();
			// Numbers the groups in list order (0, 1, 2, ...) before any button is built.
			for (int i = 0; i < menuBar.menugroups.size(); i++) {
				((MenuGroup) menuBar.menugroups.get(i))
						.setSequenceNumber(i);
			}
			for (int i = 0; i < nrSearchField; i++) {
				// Fallback chain for the text: dialog description when dialog codes are shown;
				// otherwise the first description, then on NullPointerException the description in
				// the current menu language, then the dialog description.
				if (menuBar.isShowDialogCode()) {
					textSideIconButton = allDialogs.get(i).getDialogs()
							.getDescription();
				} else {
					try {
						textSideIconButton = allDialogs.get(i)
								.getFirstDescription().getDescription();
					} catch (NullPointerException npe) {
						try {
							textSideIconButton = allDialogs
									.get(i)
									.getDescription(
											ABSSettings
													.getCurrentLanguageForMenu())
									.getDescription();
						} catch (NullPointerException npe2) {
							textSideIconButton = allDialogs.get(i).getDialogs()
									.getDescription();
						}
					}
				}

				// Removes only the first "&" mnemonic marker: "&Customers" becomes "Customers",
				// and "A&B&C" becomes "AB&C".
				int mnemonicIndex = textSideIconButton.indexOf("&");
				if (mnemonicIndex >= 0) {
					textSideIconButton = textSideIconButton.substring(0,
							mnemonicIndex)
							+ textSideIconButton.substring(mnemonicIndex + 1);
				}
				
				final MenuItem mi = allDialogs.get(i);
				// The same icon is used for the big and the small images, or null when the
				// resource is missing, in which case the button is built without an icon.
				URL urlBigImage = getClass().getResource("/obvatia/icons/NewLook/bullet-blue-icon.png");
				ImageIcon bigImage = (urlBigImage == null) ? null :	new ImageIcon(urlBigImage);
				URL urlSmallImage = urlBigImage;
				ImageIcon smallImage = (urlSmallImage == null) ? null :	new ImageIcon(urlSmallImage);
				final JABSSideIconButton sideIconButton = new JABSSideIconButton(
						textSideIconButton, textSideIconButton, bigImage,
						bigImage, bigImage, smallImage, smallImage, smallImage);

				sideIconButton.addActionListener(new SideBtnActionListener(mi,
						false));
				sideIconButton.addMouseListener(new SideBtnIconMouselistener(
						mi));
				sideIconButton.setMenuItem(mi);

				// The same search-field button object is added to both icon lists. This keeps the
				// two lists the same length so markButtonSelected and refreshSideBar can pair them
				// by index.
				sideIconButtonList.add(sideIconButton);

				sideIconButtonList2.add(sideIconButton);

				searchField.addSideIconButton(sideIconButton);
			}
			searchField.addKeyListener(new SideSearchFieldKeyListener());
			sideBar.addSearchField(searchField);
			int i = 0;
			// For each menu group, one group button is built per side bar, and every menu item
			// gets one icon button in each side bar.
			int nr = menuBar.menugroups.size();
			for (i = 0; i < nr; i++) {
				MenuGroup mg = ((MenuGroup) menuBar.menugroups.get(i));
				try {
					textSideButton = mg.getFirstDescription().getDescription();
				} catch (NullPointerException e) {
					// Groups without a description are shown with the literal placeholder.
					textSideButton = "????????";
				}

				int mnemonicIndex = textSideButton.indexOf("&");
				if (mnemonicIndex >= 0) {
					textSideButton = textSideButton.substring(0, mnemonicIndex)
							+ textSideButton.substring(mnemonicIndex + 1);
				}

				final JABSSideButton sideButton = new JABSSideButton(
						textSideButton);
				sideButton.setMenuGroup(mg);
				final JABSSideButton sideButton2 = new JABSSideButton(
						textSideButton);
				sideButton2.setMenuGroup(mg);

				// Overwrites the menu bar's shared miList with this group's items; after the loop
				// it still holds the last group's items.
				menuBar.miList = mg.getMenuItems();
				int j = 0;
				int nr1 = menuBar.miList.size();
				for (j = 0; j < nr1; j++) {
					final MenuItem mi = (MenuItem) menuBar.miList.get(j);
					try {
						if (menuBar.isShowDialogCode()) {
							textSideIconButton = mi.getDialogs()
									.getDescription();
						} else {
							textSideIconButton = mi.getFirstDescription()
									.getDescription();
						}
					} catch (NullPointerException e) {
						textSideIconButton = "????????";
					}

					int mnemonicIndex1 = textSideIconButton.indexOf("&");
					if (mnemonicIndex1 >= 0) {
						textSideIconButton = textSideIconButton.substring(0,
								mnemonicIndex1)
								+ textSideIconButton
										.substring(mnemonicIndex1 + 1);
					}

					mi.getDialogs().getCode().toLowerCase();

					String resourceIconNameBig = "/obvatia/icons/bullet-blue-icon.png";
					URL urlBigImage = getClass().getResource(
							resourceIconNameBig);
					ImageIcon bigImage = (urlBigImage == null) ? null
							: new ImageIcon(urlBigImage);
					String resourceIconNameSmall = "/obvatia/icons/bullet-blue-icon.png";
					URL urlSmallImage = getClass().getResource(
							resourceIconNameSmall);
					ImageIcon smallImage = (urlSmallImage == null) ? null
							: new ImageIcon(urlSmallImage);

					// This copy is attached to the sideBar group button and added to
					// sideIconButtonList.
					final JABSSideIconButton sideIconButton = new JABSSideIconButton(
							textSideIconButton, textSideIconButton, bigImage,
							bigImage, bigImage, smallImage, smallImage,
							smallImage);
					sideIconButton.addActionListener(new SideBtnActionListener(
							mi, false));

					sideIconButton
							.addMouseListener(new SideBtnIconMouselistener(mi));
					sideIconButton.setMenuItem(mi);
				

					sideIconButtonList.add(sideIconButton);
					// very important to add also to SideButton (and not only to
					// SideBar2)
					sideButton.addSideIconButton(sideIconButton);

					// The overlay copy places its tooltip to the right of sideBar2, at the widest
					// button width plus 40 and the mouse Y. For a widest button of 200 the tooltip
					// starts at x 240, beside the overlay rather than over it.
					final JABSSideIconButton sideIconButton2 = new JABSSideIconButton(
							textSideIconButton, textSideIconButton, bigImage,
							bigImage, bigImage, smallImage, smallImage,
							smallImage) {
						public Point getToolTipLocation(MouseEvent e) {
							Point p = new Point(sideBar2
									.getMaxWitdhFromIconsButtons()+40, (int) e.getPoint().getY());
							return p;
						}
					};

					sideIconButton2.addActionListener(new SideBtnActionListener(
							mi, false));
					sideIconButton2
							.addMouseListener(new SideBtnIconMouselistener(mi));
					sideIconButton2.setMenuItem(mi);

					sideIconButtonList2.add(sideIconButton2);

					sideButton2.addSideIconButton(sideIconButton2);
				}
				// Final copies so the anonymous listeners below can click the partner button in
				// the other side bar.
				final JABSSideButton btn = sideButton;
				final JABSSideButton btn2 = sideButton2;

				// keep both side bars on the same group
				sideButton.addActionListener(new ActionListener() {

					public void actionPerformed(ActionEvent e) {
						// The visibility guard stops the two listeners from clicking each other in
						// a loop. A click on sideBar while the overlay is hidden clicks btn2,
						// whose own guard then finds the overlay still hidden and does nothing.
						// The listener on sideButton2 mirrors this.
						if (!glassPane.isVisible()) {
							btn2.doClick();
							searchField.selectAllText();
						}

					}
				});
			
				sideButton2.addActionListener(new ActionListener() {

					public void actionPerformed(ActionEvent e) {
						if (glassPane.isVisible()) {
							btn.doClick();
							searchField.selectAllText();
						}

					}
				});
				// Both lists grow in the same order as the side bars, which refreshSideBar and
				// navigateInSideBarOnSideButtonClick rely on.
				sideButtonList.add(sideButton);
				sideBar.addSideButton(sideButton);

				sideButtonList2.add(sideButton2);
				sideBar2.addSideButton(sideButton2);

			}

		} catch (java.lang.NullPointerException e) {
			// A NullPointerException anywhere in the build is shown in a dialog, and whatever
			// buttons were built up to that point stay in the side bars.
			ExceptionHandler.handleWithDialog(e,
					res.getString("msgMenu_tables"));
		}

		// Scroll syncing: each bar's listener copies its value to the other bar only while the
		// other bar is hidden. The visible bar drives and the hidden one follows, and the
		// follower's own listener does nothing because its guard fails.
		sideBar.scrollPaneCenter.getVerticalScrollBar().addAdjustmentListener(
				new AdjustmentListener() {

					public void adjustmentValueChanged(AdjustmentEvent e) {
						adjustScrollBar2();

					}
				});

		sideBar2.scrollPaneCenter.getVerticalScrollBar()
				.addAdjustmentListener(new AdjustmentListener() {

					public void adjustmentValueChanged(AdjustmentEvent e) {
						adjustScrollBar();

					}
				});

		// The overlay is as wide as its widest icon button plus 40 pixels, with a preferred height
		// of 400, and starts out not visible.
		int maxWidth = sideBar2.getMaxWitdhFromIconsButtons();
		sideBar2.setPreferredSize(new Dimension(maxWidth+40, 400));
		sideBar2.setVisible(false);

	}

	private void adjustScrollBar() {
		// Runs for sideBar2's scroll events; it copies the overlay's position to sideBar while the
		// overlay is showing.
		if (glassPane.isVisible()) {
			sideBar.scrollPaneCenter.getVerticalScrollBar().setValue(sideBar2.scrollPaneCenter.getVerticalScrollBar().getValue());			
		}
	}

	private void adjustScrollBar2() {
		// Runs for sideBar's scroll events; it copies the position to the overlay while the
		// overlay is hidden.
		if(!glassPane.isVisible()) {
			sideBar2.scrollPaneCenter.getVerticalScrollBar().setValue(sideBar.scrollPaneCenter.getVerticalScrollBar().getValue());
		}
	}

	/**
	 * Method to display the About box.
	 * 
	 * @param e
	 *            An unused parameter is received, E.g.
	 *            ActionEvent(Mouse Click), MouseEvent(Mouse Pass), etc.
	 */
	public void helpAbout_actionPerformed(ActionEvent e) {
		Archipel_AboutBox dlg = new Archipel_AboutBox(this);
		Dimension dlgSize = dlg.getPreferredSize();
		Dimension frmSize = getSize();
		Point loc = getLocation();
		// Centers the dialog over this frame: x = (frame width - dialog width) / 2 + frame x. For
		// a 1200-wide frame at x 100 and a 400-wide dialog, x is 500.
		dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x,
				(frmSize.height - dlgSize.height) / 2 + loc.y);
		dlg.setModal(true);
		dlg.setVisible(true);
	}

	/** Overridden so we can exit when window is closed */
	@Override
	protected void processWindowEvent(WindowEvent e) {
		int nr = 0;
		// WINDOW_CLOSING is never passed to super, so the default close operation never runs; the
		// program ends only through fileExit_action, and returning here keeps the window open.
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			// confirm on exit if this has been set to true
			if (ABSSettings.getWorkstationSettings()
					.isConfirmClosingClient()) {

				if ((nr = PrintingEngineManager.getInstance()
						.getBatchedInProgress()) > 0) {
					String message = "";
					// Singular or plural text. For nr 3 the message is msgThereAre + " 3 " +
					// msgPrintingJobsInProgress, then the closing question.
					if (nr == 1)
						message = res.getString("msgThereIsAPrintingJobInProgress")
								+ "\n"
								+ res.getString("msgAre_you_sure_to_close");
					else
						message = res.getString("msgThereAre") + " " + nr
								+ " " + res.getString("msgPrintingJobsInProgress")
								+ "\n"
								+ res.getString("msgAre_you_sure_to_close");
					int r = JOptionPane.showConfirmDialog(this, message,
							res.getString("msgQuestion"), 
							JOptionPane.YES_NO_OPTION);
					if (r != JOptionPane.YES_OPTION) {
						return;
					}
				} else {
					int op = JOptionPane.showConfirmDialog(this,
							res.getString("msgAre_you_sure_to_close"),
							res.getString("msgQuestion"), JOptionPane.YES_NO_OPTION);
					if (op != JOptionPane.YES_OPTION) {
						return;
					}
				}

			} else {
				if ((nr = PrintingEngineManager.getInstance()
						.getBatchedInProgress()) > 0) {
					String message = "";
					if (nr == 1)
						message = res.getString("msgThereIsAPrintingJobInProgress")
								+ "\n"
								+ res.getString("msgAre_you_sure_to_close");
					else
						message = res.getString("msgThereAre") + " " + nr
								+ " " + res.getString("msgPrintingJobsInProgress")
								+ "\n"
								+ res.getString("msgAre_you_sure_to_close");
					int r = JOptionPane.showConfirmDialog(this, message,
							res.getString("msgQuestion"), 
							JOptionPane.YES_NO_OPTION);
					if (r != JOptionPane.YES_OPTION) {
						return;
					}
				}
			}
			// The previewer zoom is saved before fileExit_action, which may still refuse to exit
			// when a form will not close.
			LastUserProperties.setZoomLevelPreviewerNew(PrintingEngineManager.getInstance().getZoom());
			fileExit_action();
		} else {
			super.processWindowEvent(e);
		}
	}

	public boolean emptyRightPanel() {
		try {
			// The flag is reset in finally, so it stays set only for the duration of this call
			// even when the method returns early or throws.
			frameIsClosing = true;
			// Moves the focus to the side bar before the forms are destroyed.
			sideBar.requestFocus();
			if (rightPanelForm != null) {
				if (menuItems != null) {
					for (MenuItem menuItem : menuItems) {
						// For each open wizard item while the workflow toolbar is disabled, the
						// user is asked. YES keeps the workflow and cancels the whole close
						// (returns false). NO allows wizard tabs to close, re-enables the toolbar
						// and switches back to the normal side bar.
						if (menuItem !=null && menuItem.isForWizard()&& !menuBar.isWorkflowToolbarEnabled()) {
							int ret = JOptionPane.showConfirmDialog(this,
									res.getString("msgWorkflowInProgress"),
									res.getString("msgWarning"), JOptionPane.YES_NO_OPTION);
							if (ret == JOptionPane.YES_OPTION) {
								return false;
							}
							setExitWorkflowWizard(true);
							getABSMenuBar().enableWorkflowToolbar(true);
							showSideBarWizard(false);
						}
					}
				}
				// (tabCount - 1) > 0 means two or more tabs. A trailing "+" tab is removed first
				// so it is not treated as a form.
				if ((tabPane.getTabCount() - 1) > 0
						&& (MainFrame
								.isTabPlus(tabPane
										.getComponentAt(tabPane.getTabCount() - 1)))) {
					tabPane.remove(tabPane.getTabCount() - 1);
				}
				// A single form is the card "UNU" rather than a tab, so it is destroyed and
				// removed from internalAppPanel directly instead of through the tab listener.
				if (noOfForms == 1) {					
					boolean destroyed = rightPanelForm[0].actionDestroy();
					// actionDestroy returning false is a veto (typically a pending modification),
					// and the whole close is cancelled.
					if (!destroyed) {
						//cancel tabs closing
						return false;
					}					
					ABSUtil.tryToRunGc();
					markButtonSelected(false);
					internalAppPanel.remove((Component) rightPanelForm[0]);					
					tabPane.repaint();
					MainFrame.getInstance().statusBarPanel.resetCounterLines();
					tabPane.repaint();
					if (ABSSettings.getCurrentOpenedForm() != null) {
						if (ABSSettings.getCurrentOpenedForm()
								.equals("DeliveryNote") || ABSSettings
								.getCurrentOpenedForm().equals(
										"BulkDeliveryNote")) {
							// Delivery-note screens switch to a special font when opened (see
							// setMasterTableOrForm), so the default font is restored when one of
							// them closes.
							ABSSettings.setDefaultFont();
							this.repaint();
						}
						try {
							ProxyAppServer r = ProxyAppServer.getInstance();
							// Tells the server the form is no longer open for this user. A failure
							// is only logged.
							r.getAppServerMgr().registerFormName(
									r.getCurrentSysUserID(), false,
									ABSSettings.getCurrentOpenedForm());
						} catch (Exception ex) {
							ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
						}
					}
					noOfForms = 0;
				} else {
					int max = noOfForms;
					try {
						// Closes from the last slot down. Each close then removes the last slot,
						// so CloseTabActionListener never has to shift a slot that is still
						// waiting to be closed. For example with three forms the order is 2, 1, 0.
						for (int i = max - 1; i >= 0; i--) {
							currentForm = i;
							closeTabActionListener.actionPerformed(null);
						}
					} catch (ModificationInProgressException e) {
						frameIsClosing = false;
						// A vetoed close leaves some forms open. The "+" tab is restored only
						// below nine forms, matching the limit in updateForm, and the last tab is
						// selected.
						if (noOfForms < 9) {
							addTabPlus();
							tabPane.setSelectedIndex(noOfForms - 1);
						}
						return false;
					}
				}
				currentForm = -1;
				return true;
			}
			tabPane.repaint();
		} finally {
			frameIsClosing = false;
		}

		return true;
	}

	

	
	protected void debugUserAction(String actionName) {
		if (ABSSettings.SWING_LOGGER.isDebugEnabled()) {
			ABSSettings.SWING_LOGGER.debug("MainFrame "+ actionName +" ");
		}
	}

	
	
	private void debugTabChanged(String actionName, int currentForm) {
		// Logs, for example, `MainFrame tabChanged for new index 2 "Customers" `. A failed title
		// lookup leaves the title empty.
		if (ABSSettings.SWING_LOGGER.isDebugEnabled()) {
			String tabName ="";
			try {
				if(currentForm >= 0){
					tabName = this.tabPane.getTitleAt(currentForm);
				}
			}
			catch (Exception ex) {
				// silent try to get title of the tab
			}
			debugUserAction(actionName + " "+currentForm+" \""+tabName+"\"");
		}
	}

	
	
	private void debugSideIconButtonClick(MenuItem menuItem, boolean append, boolean replace) {
		if (ABSSettings.SWING_LOGGER.isDebugEnabled()) {
			// Logs the dialog code when present, otherwise the item's toString.
			debugUserAction("actionSideIconButtonClick "+((menuItem != null && menuItem.getDialogs() != null) ? menuItem.getDialogs().getCode() : menuItem.toString()) + " append="+append+" replace="+replace);
		}
	}

	
	
	public void saveLastUsedDialog(MenuItem menuItem){
		// Does nothing while emptyRightPanel runs, so the tabs that get selected in turn as others
		// close are not recorded.
		if(this.frameIsClosing) {
			return;
		}
		if (menuItem != null) {
			if (ABSSettings.getWorkstationSettings().isPreferenceOpenLastUsed()) { 
				// Writes the dialog code and the menu item ID only when the ID differs from the
				// last one saved; the preference "open last used" must be on.
				if(this.prevSavedMenuItemId != menuItem.getID()){
					LastUserProperties.setLastUsedDialogCode(menuItem.getDialogs().getCode(), menuItem.getID());
					this.prevSavedMenuItemId = menuItem.getID();
				}
				return;
			}
		}
	}

	
	public void openLastUsedDialog() {
		// Reopens at startup or relogin the dialog recorded by saveLastUsedDialog, if the
		// preference is on.
		if (!ABSSettings.getWorkstationSettings().isPreferenceOpenLastUsed()) { 
			return;
		}
		
		ArrayList<MenuItem> items = null;
		try {
			String dialogCode = LastUserProperties.getLastUsedDialogCode();	
			if (dialogCode == null || "".equals(dialogCode)) {
				return;
			}
			SysUserProfile user = (SysUserProfile)ProxyAppServer.getInstance().getApplicationAccessMgr().genericLoad(ProxyAppServer.getInstance().getCurrentSysUserID(), SysUserProfile.class);
			// For the group named "ABSADM" the group ID sent to the server is -999; every other
			// group sends its own ID.
			long userGroupId = ((user.getUserGroup().getGroupName().equals("ABSADM")) ? -999 : user.getUserGroup().getID());
			items = ProxyAppServer.getInstance().getApplicationAccessMgr().getAllLicensedMenuItemsForCode(userGroupId, ABSSettings.getCurrentBusinessUnit().getPlant().getID(), dialogCode);
		}
		catch(Exception ex){
			ExceptionHandler.handle(ex);
		}

		MenuItem item = null;
		// Several licensed menu items can share one dialog code. The item with the stored ID is
		// preferred, and the first item is used when no ID is stored or none matches.
		if (items != null && items.size() > 0) {
			item = items.get(0);
			long lastUsedMenuItemId = LastUserProperties.getLastUsedMenuItem();
			if (lastUsedMenuItemId > 0) {
				for (MenuItem i : items) {
					if (i.getID() == lastUsedMenuItemId) {
						item = i;
						break;
					}
				}
			}
		}
		
		if (item != null) {
			try {
				final MenuItem fItem = item;
				// The open runs on the event dispatch thread. The checked exceptions that call can
				// throw are only logged.
				ABSUtil.executeOnEventDispatchThread(new Runnable() {
					public void run() {
						openMenuItem(fItem);
					}
				});
			} catch (InvocationTargetException | InterruptedException e) {
				ExceptionHandler.handleWithLogOnly(e, "");
			}
			
		}
	}

	
	
	
	public void openMenuItem(MenuItem menuItem){
		// Uses the static append flag; replace is always its negation.
		openMenuItem(menuItem,append,!append);
	}

	//Method used when an opening option from the top menu is used
	public void openMenuItem(MenuItem menuItem, boolean append, boolean replace){
		// menuBar here is the singleton's menu bar and res is a local boolean; both shadow the
		// fields of the same name.
		JABSMenuBar menuBar = getInstance().getABSMenuBar();
		// The item in the selected tab, or currentMenuItem when no tab is selected (lone card or
		// no form).
		MenuItem openMenuItem = currentMenuItem;
		int index = this.tabPane.getSelectedIndex();
		if(index >= 0) {
			openMenuItem = this.menuItems[index];
		}
		// true when at most one tab exists, the open item is a wizard and the new screen is
		// dialog-only. In that case the workspot is not switched, so opening a dialog from inside
		// a lone wizard form keeps the wizard's workspot.
		boolean res = this.tabPane.getTabCount() <= 1 && openMenuItem != null && openMenuItem.isForWizard() && menuItem.getDialogs().isDialogOnly();
		if(!res ){	
			// Otherwise the workspot is switched to the menu of the item's group when it differs
			// from the current one.
			if(!ABSSettings.getCurrentWorkspot().equals(ABSSettings.getWorkspotDescription(menuItem.getMenuGroup().getMenu()))){
				menuBar.actionWorkspotChanged(menuItem.getMenuGroup().getMenu());
				menuBar.setSelectedWorkspot(menuItem.getMenuGroup().getMenu());
				
			}
		}

		// Side-bar navigation happens before the open, so the group of the item is expanded even
		// when opening is then refused.
		navigateInSideBarOnSideButtonClick(menuItem);
		actionSideIconButtonClick(menuItem,append,replace);
		MainFrame.append = false;
	
}

	
	
	//method to open a form
	public boolean actionSideIconButtonClick(MenuItem menuItem, boolean append, boolean replace) {
		// Central open routine. It applies the access rules, then searches the packages for the
		// screen class and builds it through setMasterTableOrForm. It returns false when a rule
		// refuses the screen or a form refuses to close.
		debugSideIconButtonClick(menuItem, append, replace);
		// Without auto-open the overlay is hidden on every open.
		if (!ABSSettings.isAutoOpenSidebar()) {
			this.glassPane.setVisible(false);
		}
		if (menuItem.getDialogs() != null && !menuItem.getDialogs().isActive()) {
			ExceptionHandler.handleWithDialog(new Exception(menuItem.getDialogs().getCode() + " " + res.getString("msgDialog_inactive_detail")), res.getString("msgDialog_inactive"));
			return false;
		}
		boolean readOnly;
		boolean gridOnly;
		boolean dialogOnly;
		String dialogName;
		String title;
		boolean showAsGrid = ABSSettings.isShowAsGrid();
		
		// Wizard items are never shown as grid.
		if(menuItem.isForWizard()){
			showAsGrid = false;
		}

		
		MenuItem openMenuItem = currentMenuItem;
		int index = this.tabPane.getSelectedIndex();
		if(index >= 0) {
			openMenuItem = this.menuItems[index];
		}
		// Applies only when neither the open item nor the new item is dialog-only. Wizard
		// replacing wizard forces replace; any mix of wizard and non-wizard forces a new tab, so
		// the wizard tab survives. Non-wizard on non-wizard keeps the caller's append and replace.
		if( openMenuItem != null && (!openMenuItem.getDialogs().isDialogOnly()) && (!menuItem.getDialogs().isDialogOnly())){
			if(menuItem.isForWizard() && openMenuItem.isForWizard()){
				append = false;
				replace = true;
			}else if(!menuItem.isForWizard() && openMenuItem.isForWizard()){
				append = true;
				replace = false;
			}else if(menuItem.isForWizard() && !openMenuItem.isForWizard()){
				append = true;
				replace = false;
			}
		}
		currentMenuItem = menuItem;
		readOnly = menuItem.isReadOnly();
		gridOnly = menuItem.getDialogs().isGridOnly();
		dialogOnly = menuItem.getDialogs().isDialogOnly();
		dialogName = menuItem.getDialogs().getCode();
		title = null;
		// The tab title is the item's first description with its first "&" removed.
		title = menuItem.getFirstDescription().getDescription();
		int mnemonicIndex = title.indexOf("&");
		if(mnemonicIndex >= 0) {
			title = title.substring(0, mnemonicIndex) + title.substring(mnemonicIndex + 1);
		}
		// A user group marked single-task opens dialogs not marked single-task as read-only.
		if(ProxyAppServer.getInstance().getSysUserProfile().getUserGroup().isSingleTask() && !menuItem.getDialogs().isSingleTask()){
			readOnly = true;
		}
		
		// demo dialogs become read only the day after their demo end date
		Date demoEndDate = menuItem.getDialogs().getDemoEndDate();
		// cal becomes the end date plus one day. With an end date of the 10th at 00:00, a demo
		// dialog turns read-only from the 11th at 00:00 on.
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.setTime(demoEndDate);
		cal.add(Calendar.DAY_OF_YEAR, 1);
		Calendar currentDate = Calendar.getInstance();
		if (menuItem.getDialogs().isDemo() && cal.before(currentDate)) {
			readOnly = true;
		}
		
		// These three dialogs need the USETURNOVERGROUP setting; without it each shows the same
		// message and the open is refused.
		if(dialogName.equals("TurnoverGroup") || dialogName.equals("TurnoverGroupsPerProduct") || dialogName.equals("SalesJournalGroup")) {
			boolean settingUseTurnoverGroup = ProxyAppServer.getInstance().getBooleanSettingValue("USETURNOVERGROUP");
			if(!settingUseTurnoverGroup){
				if(dialogName.equals("TurnoverGroup")){
					ExceptionHandler.handleWithDialog(new Exception(res.getString("msgLaundry_not_use_turnover")), res.getString("msgForm_cannot_be_loaded"));
				}
				if(dialogName.equals("TurnoverGroupsPerProduct")){
					ExceptionHandler.handleWithDialog(new Exception(res.getString("msgLaundry_not_use_turnover")), res.getString("msgForm_cannot_be_loaded"));
				}
				if(dialogName.equals("SalesJournalGroup")){
					ExceptionHandler.handleWithDialog(new Exception(res.getString("msgLaundry_not_use_turnover")), res.getString("msgForm_cannot_be_loaded"));
				}
				return false;
			}
		}
		else if (dialogName.equals("ARTransactionType") && (!ProxyAppServer.getInstance().getSysUserProfile().isSysadmin())){
			ExceptionHandler.handleWithDialog(new Exception(res.getString("msgForm_for_admin_only")), res.getString("msgForm_cannot_be_loaded"));
			return false;
		}
		else if(dialogName.equals("Contact")) {
			try {
				// Contact needs the CONTACTMANAGER module. An inactive contact manager in the
				// user's group opens it read-only, and any exception here also opens it read-only
				// after a license message.
				if(!ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "CONTACTMANAGER")) {
					ExceptionHandler.handleWithDialog(new Exception(res.getString("msgContactManagerLicense")), res.getString("msgForm_cannot_be_loaded"));
					return false;
				}
				UserGroup ug = (UserGroup) ProxyAppServer.getInstance().getApplicationAccessMgr().genericLoad(ProxyAppServer.getInstance().getSysUserProfile().getUserGroup().getID(), UserGroup.class);
				if(!ug.isContactManagerActive()) {
					readOnly = true;
				}
			}
			catch (Exception ex) {
				readOnly = true;	
				ExceptionHandler.handleWithDialog(new Exception(""), res.getString("msgContactManagerLicenseExpired") + " !");
			}
		}
		// These dialogs are refused outright rather than opened read-only.
		if(readOnly && (dialogName.equals("GenerateInvoices") || 
				dialogName.equals("GenerateStatements") || 
				dialogName.equals("GeneratePackingNote") || 
				dialogName.equals("ExportCountSeqToHHT") || 
				dialogName.equals("ExportFixedInfoToHHT") || 
				dialogName.equals("RecordLostBusiness") || 
				dialogName.equals("ReturnToStock") || 
				dialogName.equals("PutRemoveFlagsInBatch") || 
				dialogName.equals("DeletePackingNote")  || 
				dialogName.equals("CleanUpDeliveryVariations")  || 
				dialogName.equals("CleanUpDeliveryNotes")  || 
				dialogName.equals("CleanUpWeighingTicket")  || 
				dialogName.equals("CleaningUpInvoices") ||
				dialogName.equals("CancelWeighingTicket") ||
				dialogName.equals("PriceUpdate")||
				dialogName.equals("ImportInOutScans")		
				)){
			ExceptionHandler.handleWithDialog(new Exception(res.getString("msgReadOnly")), res.getString("msgForm_cannot_be_loaded"));
			return false;
		}
		try{
			// InScan, OutScan and OutScanSortBatch with the BATCHJOB module first close every open
			// form, and a veto aborts the open. Exceptions here are only reported and opening
			// continues.
			if (((dialogName.equals("InScan")) || (dialogName.equals("OutScan")) || (dialogName.equals("OutScanSortBatch"))) && 
				ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),"BATCHJOB") 
			){
              if(!emptyRightPanel()){
            	  return false;
              }
			}
		}catch(Exception ex){
			ExceptionHandler.handle(ex);
		}
		try{
			// OutScanSortBatch always, and OutScan with BATCHJOB, need a current plant department.
			// Without one, all forms are closed and the open is then refused with a message; both
			// outcomes return false.
			if ((dialogName.equals("OutScanSortBatch")) || 
					(dialogName.equals("OutScan") && ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),"BATCHJOB"))){
				if (ABSSettings.getCurrentPlantDepartment() == null){
					if(!emptyRightPanel()){
						return false;
					}
					else  {
						ExceptionHandler.handleWithDialog(new Exception(res.getString("msgNoPlantDept")), res.getString("msgForm_cannot_be_loaded"));
						return false;
					}
				}
			}
		}
		catch(Exception ex){
			ExceptionHandler.handle(ex);
		}
		
		try{
			// With ADVANCEDPURCHASING, Purchasing and ReceiveItemsFromPO are not available. Open
			// forms are closed first, then a message explains the refusal.
			boolean hasAdvancedPurchasing = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),"ADVANCEDPURCHASING");
			if (dialogName.equals("Purchasing") && hasAdvancedPurchasing) {
				if(!emptyRightPanel()){
					return false;
				}
				else  {
					ExceptionHandler.handleWithDialog(new Exception(res.getString("msgPurchasingFormNotAvailable")), res.getString("msgForm_cannot_be_loaded"));
					return false;
				}
			}
			else if (dialogName.equals("ReceiveItemsFromPO") && hasAdvancedPurchasing) {
				if(!emptyRightPanel()){
					return false;
				}
				else  {
					ExceptionHandler.handleWithDialog(new Exception(res.getString("msgReceiveItemsFromPOFormNotAvailable")), res.getString("msgForm_cannot_be_loaded"));
					return false;
				}
			}
		}
		catch(Exception ex){
			ExceptionHandler.handle(ex);
		}
		
		// These operating-room screens open only in a business unit flagged as OR servicing.
		if ((dialogName.equals("LoadCarts") || dialogName.equals("AssemblePackScan") || dialogName.equals("ORPackStatusControl") || dialogName.equals("ConfirmSterilization") || dialogName.equals("SterilizationRunStatusControl")) && !ABSSettings.getCurrentBusinessUnit().isOrServicingBU()) {
			ExceptionHandler.handleWithDialog(new Exception(""), res.getString("msgOnlyORServicingBU"));
			return false;
		}
		if (dialogName.equals("WorkOrderReferenceNumber") && !WorkOrderReferenceNumberTable.canBeOpen()) {
			ExceptionHandler.handleWithDialog(new Exception(""), res.getString("msgNoWORefereceSequenceDefined"));
			return false;
		}
		// the department switch board is a window of its own beside the screens
		if (dialogName.equals("DepartmentSwitchBoard")) {
			// Opens the department switch board as its own window and returns before the package
			// search, so no slot is used.
			actionDepartmentDashBoard();
			return true;
		}
		
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));		
		int nrPackages = packages.length;
		boolean found = false;
		String pack = null;
		int i = 0;
		boolean result = true;
		// Tries each package in turn until a screen class is found or an error stops the search.
		// dialogOnly screens (except ContractPOImportDlg) are built as dialogs. Screens that are
		// not gridOnly open as a table when showAsGrid is on and they are not in the exclusion
		// list, otherwise as a form. gridOnly screens open as a form for the listed names,
		// otherwise as a table.
		while (!found && i < nrPackages) {			
			try {
				pack = packages[i];
				if(dialogOnly && !dialogName.equals("ContractPOImportDlg")){
					result = setMasterTableOrForm(menuItem,pack,dialogName,false,dialogOnly,readOnly,title,append,replace);
				}
				// show as grid unless the dialog is an exception that always opens as form
				else if(!gridOnly) {
					if(showAsGrid && !dialogName.equals("CustomerInventoryCount")&& 
							!dialogName.equals("ProductsInStock") && 
							!dialogName.equals("ERPLogMessages")  && 
							!dialogName.equals("BagTagStatusControl") &&
							!dialogName.equals("PickListStatusControl") && 
							!dialogName.equals("ContractPOImportDlg") &&
							!dialogName.equals("IssueItemsFromSDO") &&
							!dialogName.equals("PriceRatification")  && 
							!dialogName.equals("Machine") && 
							!dialogName.equals("CleanroomBatchPacking") && 
							!dialogName.equals("CheckInItemsFromPO") ) {
						result = setMasterTableOrForm(menuItem,pack,dialogName,true,false,readOnly,title,append,replace);
					}	
					else {
						result = setMasterTableOrForm(menuItem,pack,dialogName,false,false,readOnly,title,append,replace);
					}
				}
				else {//gridOnly
					// these dialogs open as form
					if(dialogName.equals("WorkOrderStatusControl")   || 
							dialogName.equals("PatientDaysPerMonth") || 
							dialogName.equals("Employee")            || 
							dialogName.equals("Flag")                || 
							dialogName.equals("SortBatchControl")    || 
							dialogName.equals("AutomaticFlag")       || 
							dialogName.equals("WorkOrderApproval")   || 
							dialogName.equals("TargetUsagePerBudgetUnit")   || 
							dialogName.equals("Client")             || 
							dialogName.equals("Locker") || 
							dialogName.equals("PickListStatusControl") || 
							dialogName.equals("RagReason") || 
							dialogName.equals("CustomerBudgetDefinition") || 
							dialogName.equals("SupplierProductRange") || 
							dialogName.equals("ReasonCode") 
					) {
						result = setMasterTableOrForm(menuItem,pack,dialogName,false,false,readOnly,title,append,replace);
					}
					// else show as table
					else {
						result = setMasterTableOrForm(menuItem,pack,dialogName,true,false,readOnly,title,append,replace);
					}	
				}
				// Reached only when the class was found and built without exception: the form is
				// recorded as current and registered at the server for this user.
				ABSSettings.setCurrentOpenedForm(dialogName);
				ProxyAppServer r = ProxyAppServer.getInstance();
				r.getAppServerMgr().registerFormName(r.getCurrentSysUserID(), true, dialogName);
				found = true;
				validate();
			}
			catch (ClassNotFoundException cnfex) {
				if (gridOnly || dialogOnly) {					
					i++;
					continue;
				}
				try {
					result = setMasterTableOrForm(menuItem,pack,dialogName,false,false,readOnly,title,append,replace);
					found = true;
					ABSSettings.setCurrentOpenedForm(dialogName);
					ProxyAppServer r = ProxyAppServer.getInstance();
					r.getAppServerMgr().registerFormName(r.getCurrentSysUserID(), true, dialogName);
					validate();
					if (dialogName.equals("DeliveryNote") || dialogName.equals("BulkDeliveryNote")) {
						repaint();
					}
					// found is now true, so continue ends the loop.
					continue;
				}	
				catch (ClassNotFoundException cnfex2) {
					i++;
					continue;
				}
				catch (Exception ex2) {
					// Any other failure while building the Form fallback is reported, and found is
					// set so the search stops without the "not yet implemented" message.
					ex2.printStackTrace(); 
					ExceptionHandler.handleWithDialog(ex2, res.getString("msgForm_cannot_be_loaded"));
					found = true;
					continue;
				}		
			}
			catch (Exception ex) {
				// Any other failure in the first attempt, including a missing Frame constructor,
				// is reported and stops the search.
				ex.printStackTrace(); 
				ExceptionHandler.handleWithDialog(ex, res.getString("msgForm_cannot_be_loaded"));
				found = true;
			}
		}
	
		// Shown only when no package held a matching class.
		if (!found) {
			JOptionPane.showMessageDialog(this,res.getString("msgForm")+ dialogName + res.getString("msgnot_yet_implemented_"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
		}
		else {
			this.saveLastUsedDialog(menuItem);
		}
		markButtonSelected(true);
		setCursor(Cursor.getDefaultCursor());

		// Focus goes to the current form's fields only when the slot is valid and filled.
		if (this.rightPanelForm != null && this.currentForm >= 0 && this.rightPanelForm.length > this.currentForm && this.rightPanelForm[this.currentForm] != null) {
			this.rightPanelForm[this.currentForm].setFocusFields();
		}
		return result;

	}

	public void markButtonSelected(boolean markSelected){
		// Walks both icon lists by the same index. Buttons whose item ID equals the current form's
		// item ID are marked selected, and previously selected buttons are deselected and redrawn
		// with the lower-cased search text. When markSelected is true and currentForm >= 0,
		// menuItems[currentForm] must be non-null.
		for(int i=0;i<this.sideIconButtonList.size();i++){
			JABSSideIconButton sideIconButton = this.sideIconButtonList.get(i);
			if (this.currentForm >= 0 && markSelected && sideIconButton.getMenuItem().getID() == this.menuItems[this.currentForm].getID()) {
				sideIconButton.setText(sideIconButton.getBtnText(), true, true);
				sideIconButton.setSelected(true);
			} 
			else if (sideIconButton.isSelected()) {
				sideIconButton.setSelected(false);
				sideIconButton.setText(sideIconButton.getBtnText(), false, false, false, this.searchField.getText().toLowerCase());
			}
			JABSSideIconButton sideIconButton2 = sideIconButtonList2.get(i);
			if (this.currentForm >= 0 && markSelected && sideIconButton2.getMenuItem().getID() == this.menuItems[this.currentForm].getID()) {
				sideIconButton2.setText(sideIconButton2.getBtnText(), true, true);;
				sideIconButton2.setSelected(true);
			} 
			else if (sideIconButton2.isSelected()) {
				sideIconButton2.setSelected(false);
				sideIconButton2.setText(sideIconButton2.getBtnText(), false, false, false, this.searchField.getText().toLowerCase());
			}
		}
	}

	
	public static boolean isReplaceForm() {
		return isReplaceForm;
	}

	
	public static void setReplaceForm(boolean bReplace){
		isReplaceForm = bReplace;
	}

	private boolean setMasterTableOrForm(MenuItem menuItem,  String pack,  String dialogName,  boolean isTable,  boolean isDialog,  boolean readOnly,
			                             String title,  boolean append,  boolean replace)throws Exception{
		// Set first so the form's constructor can read isReplaceForm.
		setReplaceForm(replace);
		Class<?> cl = null;
		if (isTable){
			// The class name is built from its parts. For pack "garment", dialogName
			// "WorkOrderStatusControl" and isTable false it is
			// obvatia.forms.garment.WorkOrderStatusControlForm. A missing class throws
			// ClassNotFoundException, which the caller uses to try other names.
			cl = Class.forName("obvatia.forms."+pack+"."+dialogName+"Table");
		}else{
			cl = Class.forName("obvatia.forms."+pack+"."+dialogName+"Form");
		}
		Class<?>[] parameter = new Class[]{Frame.class};
		// Every screen class needs a public constructor taking a Frame, otherwise getConstructor
		// throws and the caller reports the error.
		Constructor<?> constr = cl.getConstructor(parameter);
		//============== beim Oeffnen der Picking Scan Form in der Menuleiste: pruefen, ob ein gueltiger Reason Code als
		//============== Systemeinstellung definiert worden ist
		if (!isDialog && !isTable && dialogName.equals("PickingScan")) {
			// PickingScan opened as a form is refused when PickingScanForm.isSystemConfigured
			// reports false.
			boolean sysSettingDefined = obvatia.forms.scan.PickingScanForm.isSystemConfigured();
			if (!sysSettingDefined) {
				String msg = "No (valid) reason code defined for confirmation of picking via system setting REASONCODEFORPICKING.\n" +
						     "Please contact your system administrator!";
				JOptionPane.showMessageDialog(getParent(), msg, getAppName(), JOptionPane.ERROR_MESSAGE);
				return(false);
			}
		}
		//============== beim Oeffnen des OutScanSortBatch Screens in der Menuleiste: pruefen, ob zwei gueltige Reason Codes fuer Ersatz und RAG-Waschung vorhanden sind
		//============== nur wenn System-Einstellung RAGAFTERREPLACEMENT auf 1 gesetzt ist
		if (!isDialog && dialogName.equals("OutScanSortBatch")) {
			int sysSettingRagAfterReplacement = ProxyAppServer.getInstance().getIntegerSettingValue("RAGAFTERREPLACEMENT");
			// Only when RAGAFTERREPLACEMENT is 1, both reason codes named in system settings must
			// exist. A lookup exception or a negative ID counts as missing and refuses the screen.
			if (sysSettingRagAfterReplacement == 1) {
				// Pruefung, ob gueltige Einträge für die System-Einstellungen REPLACEMENTREASONCODE und REPLACEMENTRAGREASON vorhanden sind
				String replacementReasonCodeFromSysSetting = ProxyAppServer.getInstance().getStringSettingValue("REPLACEMENTREASONCODE");
				String ragReasonCodeFromSysSetting = ProxyAppServer.getInstance().getStringSettingValue("REPLACEMENTRAGREASON");
				long rcID=-1;
				long rcID1=-1;
				try 
				{
					rcID = ProxyAppServer.getInstance().getHelperMgr().getIDByCode("REASONCODE", "CODE", "REASONCODE_ID", replacementReasonCodeFromSysSetting);
				} catch (Exception ex) {rcID=-1;}
				
				if (rcID<0)
				{
					String msg = "No existing Reason Code specified for system setting REPLACEMENTREASONCODE.\n" +
							     "Please contact your system administrator!";
					JOptionPane.showMessageDialog(getParent(), msg, getAppName(), JOptionPane.ERROR_MESSAGE);
					return(false);
				}
				try 
				{
					rcID1 = ProxyAppServer.getInstance().getHelperMgr().getIDByCode("RAGREASON", "CODE", "RAGREASON_ID", ragReasonCodeFromSysSetting);
				} catch (Exception ex) 
				{
					rcID1=-1;
				}
				if (rcID1<0)
				{
					String msg = "No existing Reason Code specified for system setting REPLACEMENTRAGREASON.\n" +
							     "Please contact your system administrator!";
					JOptionPane.showMessageDialog(getParent(), msg, getAppName(), JOptionPane.ERROR_MESSAGE);
					return(false);
				}
			}
		}		
		
		
		//============== bei Oeffnen der Maske pruefen, ob passender MultiRead-Scanner als ABS-Systemeinstellung definiert ist
		if (!isDialog && (dialogName.toLowerCase().contains("multiread") || dialogName.contains("SendToLaundry") || dialogName.contains("ReceiveFromLaundry")) && !dialogName.equalsIgnoreCase("MultiReadExceptionReason")) {
			// Applies to names containing "multiread" in any case, or containing SendToLaundry or
			// ReceiveFromLaundry, except MultiReadExceptionReason. Either the workstation setting
			// or a UHF multi reader must be present.
			if (!ABSSettings.getWorkstationSettings().isMultiReadScannerAttached() && !obvatia.forms.scan.MultiReadScanPanel.existsUHFMultiReader()) {
				JOptionPane.showMessageDialog(getParent(), res.getString("msgErrorNoMultiReadConfigAvailable"), getAppName(), JOptionPane.ERROR_MESSAGE);
				return(false);
			}
		}
		///////////////////////////
		int index =  noOfForms;
		if (noOfForms == 0) replace = false;
		if ( ! isDialog){
			if (! append && ! replace){
			  		if (! emptyRightPanel())
			  			return(false);
			  		else
			  			index = 0;
			}else if (replace){
				  	if (  rightPanelForm != null  && rightPanelForm[currentForm] != null)
				  		if (! rightPanelForm[currentForm].actionDestroy())
				  			return(false);
				  ABSUtil.tryToRunGc();		
				  if (ABSSettings.getCurrentOpenedForm() != null){
					  ProxyAppServer r = ProxyAppServer.getInstance();
					  r.getAppServerMgr().registerFormName(r.getCurrentSysUserID(), false, ABSSettings.getCurrentOpenedForm());
				  }
				  index = currentForm;
				  // Example: three tabs, currentForm 1, replace: tab 1 is removed here and
				  // updateForm inserts the new tab at index 1.
				  if (tabPane.getTabCount() > 0){
					  tabPane.removeTabAt(index);
				  }
				  else{
					  if (rightPanelForm[0] != null){
			    	      internalAppPanel.remove((Component)rightPanelForm[0]);
					  }
				  }
			}
			// Slot 11 or above would be outside the arrays, so the open is refused without a
			// message.
			if (index >= 11)
				return(false);
			currentForm = index;
		    // The menu item is stored before construction so openComports, called from updateForm,
		    // can read the slot's dialog code.
		    menuItems[index] =   menuItem;
		    ///// destroy old frame
			if (rightPanelForm[index] != null && rightPanelForm[index].cleanUpAllComponents())
				rightPanelForm[index] = null;
		}
		/////////////////////////////////////////////////////////////////////////////////
		
		// den Menuepunkt "Refresh Screen" standardmaessig disablen und anschliessend nur einschalten, wenn
		// wirklich eine Tabellenmaske geroffnet wird 
		menuBar.enableRefreshGrid(false);
		// Resets the font for every open; delivery-note forms switch to their own font further
		// down.
		ABSSettings.setDefaultFont();
		// The single constructor argument: this frame.
		Object[] p = new Object[]{this};
		ABSSettings.setOpenedFormForReportEngine(dialogName);
		if (isDialog){
			
			
			if ( dialogName.equals("TSPickWorkOrder") ) {  
		            // TSPickWorkOrder needs the USEWORKORDERPICKING setting.
		            boolean useWorkOrderPicking = ProxyAppServer.getInstance().getBooleanSettingValue("USEWORKORDERPICKING");
		            if (!useWorkOrderPicking) {
		            	JOptionPane.showMessageDialog(getParent(), "System is not configured for PO based on picked work order!", getAppName(), JOptionPane.INFORMATION_MESSAGE);
		            	return(false);
		            } 
		    } 

			if ( dialogName.equals("ReportReturnRentIncome") || dialogName.equals("ReportMinimumRentIncome") ) {  
	            // These two reports are unavailable while SETTLEMENTACTIVE is on.
	            boolean settlementActive = ProxyAppServer.getInstance().getBooleanSettingValue("SETTLEMENTACTIVE");
	            if (settlementActive) {
	            	JOptionPane.showMessageDialog(getParent(), "System Setting SETTLEMENTACTIVE is set to YES. Form is not available!", getAppName(), JOptionPane.INFORMATION_MESSAGE);
	            	return(false);
	            } 
		    } 
			
			
			// Releases the COM ports of every form before a dialog opens; closeComports skips
			// empty or out-of-range slots.
			for (int i=0;i<noOfForms+1;i++){
				closeComports(i);
			}
			// While the dialog is constructed, getHelpContextFileForDialogs finds help by this
			// dialog name. The field is cleared right after.
			dialogNameForToolTips = dialogName;
		    Object screen = constr.newInstance(p);
		    dialogNameForToolTips = null;
		    // a screen that is a window of its own (a frame, e.g. the route stops) is shown beside the main window
		    if (screen instanceof Frame) {
		    	((Frame) screen).setVisible(true);
		    	// A Frame screen returns before the slot bookkeeping, so noOfForms and currentForm
		    	// stay unchanged.
		    	return true;
		    }
		    // Any screen that is not a Frame must be a JDialog. It is kept in dialog for
		    // disposeLastDlg and getDialog.
		    dialog = (JDialog) screen;
		    dialog.setTitle(title);
		    dialog.requestFocus();
		    // The menu flag is set now and again from a task queued on the event dispatch thread,
		    // so it also holds after events already queued by the dialog have run.
		    if (dialog instanceof ABSSelectionDialog) {
		    	((ABSSelectionDialog)dialog).setFormOpenedFromMenu(true);
		    }
		    javax.swing.SwingUtilities.invokeLater(new Runnable() {
		    	public void run() {
		    		if (dialog != null && dialog instanceof ABSSelectionDialog) {
		    			((ABSSelectionDialog)dialog).setFormOpenedFromMenu(true);
		    		}
		    	}
		    });
		    // a selection dialog that did not show itself in its constructor is shown over the main window
		    if (dialog instanceof ABSSelectionDialog && dialog.isDisplayable() && !dialog.isVisible()) {
		    	((ABSSelectionDialog) dialog).openDialog();
		    }
		 
		}else{
			if (isTable){
				for (int i=0;i<noOfForms+1;i++){
					closeComports(i);
				}
				try{
				   // Tables get access level 1 when read-only, otherwise 0. If construction or
				   // embedding throws, the slot's COM ports are closed and the exception goes on
				   // to the caller, which reports it.
				   rightPanelForm[index] = (EmbeddedPanelIC)constr.newInstance (p);
				   if (readOnly)
					  rightPanelForm[index].setAccessLevel(1);
				   else
					  rightPanelForm[index].setAccessLevel(0);  
				   updateForm(title,  (Component)rightPanelForm[index],  index,   replace);  
				   rightPanelForm[index].setFocusFields();
				   rightPanelForm[index].displayCounter();
				   rightPanelForm[index].setTitle(title);
				   // Refresh Grid is enabled only after a table was built successfully.
				   menuBar.enableRefreshGrid(true);
				}catch(Exception e){
				   	closeComports(index);
					throw e;
				}
			}else{
				for (int i=0;i<noOfForms+1;i++){
					closeComports(i);
				}
				// The delivery-note font is set before construction so the new form's components
				// pick it up; closing the form restores the default.
				if (dialogName.equals("DeliveryNote")  ||  dialogName.equals("BulkDeliveryNote")) 
					ABSSettings.setDeliveryNoteFont();
			
				try{
					   rightPanelForm[index] = (EmbeddedPanelIC)constr.newInstance (p);
					   if (readOnly)
						  rightPanelForm[index].setAccessLevel(1);
					   else
						  rightPanelForm[index].setAccessLevel(0);
					   // Das readOnly-Flag schon beim Oeffnen der Maske in der WorkOrderStatusControlForm setzen
					   if (dialogName.equals("WorkOrderStatusControl") && rightPanelForm[index] instanceof WorkOrderStatusControlForm) {
						   ((WorkOrderStatusControlForm)rightPanelForm[index]).setAccessLevelFromMenu(readOnly ? 1 : 0);
					   }
					   // Scan panels build their tooltips while dialogNameForToolTips names the
					   // dialog, so help lookups during that call find this dialog's help file.
					   if (rightPanelForm[index] instanceof JGenericScanPanel) {
						   dialogNameForToolTips = dialogName;
						   ((JGenericScanPanel)rightPanelForm[index]).initializeTooltips();
						   dialogNameForToolTips = null;
					   }
					   if (rightPanelForm[index] instanceof JGenericScanPanelORS) {
						   ((JGenericScanPanelORS)rightPanelForm[index]).initializeTooltips();
					   }
					   updateForm(title,  (Component)rightPanelForm[index],  index,   replace);
				       rightPanelForm[index].setFocusFields();
					   rightPanelForm[index].displayCounter();
					   rightPanelForm[index].setTitle(title);
					}catch(Exception e){
					   	closeComports(index);
						throw e;
					}  
			}
		}
		if (! isDialog){
		   // Shows the tab pane when it has tabs, otherwise the lone card "UNU". noOfForms grows
		   // unless a slot was reused by replace. For example, the first form opens into slot 0
		   // and card "UNU", and noOfForms becomes 1.
		   if (tabPane.getTabCount() > 0){
		       tabPane.setSelectedIndex(index);	
		       cardLayout.show(internalAppPanel, "TAB");
		   }
		   else
			   cardLayout.show(internalAppPanel, "UNU");
		   currentForm = index;
		   if (! replace)
			   noOfForms++;
		}
		// The status bar memory figure is refreshed after every open.
		updateClientMemoryUsageInformation();
		return(true);
	}

	
	/**
	 * Non-null only while a dialog or a scan panel is being built.
	 */
	private String dialogNameForToolTips = null;

	public void disposeLastDlg(){
		// Disposes the last dialog opened from the menu, if any, and forgets it.
		if (dialog != null){
			dialog.dispose();
			dialog = null;
		}
		updateClientMemoryUsageInformation();
	}

	private void updateForm(String title,  Component component,  int index,   boolean replace){
		// noOfForms is still the count before this form is added. The "+" tab is removed first so
		// new tabs go before it, and it is re-added last.
		closeComPortsOfPreviousOpenedForms();
		removeTabPlus();
		if (replace){
			// Replacing the lone form: the new form becomes card "UNU" without a tabbed parent.
			if (noOfForms == 1){
				internalAppPanel.add(component, "UNU");
				((EmbeddedPanelIC)component).setParentTabbedPane(null,  index);
				openComports(index);
			}else{
			   // Replacing among several: the new tab is inserted at the freed index, and "+"
			   // returns only below nine forms.
			   tabPane.insertTab(title, null, (Component)rightPanelForm[index],null, index);
			   rightPanelForm[index].setParentTabbedPane(tabPane, index);
			   if (noOfForms < 9)
			       addTabPlus();
			}
		}else{
		   // First form: shown as card "UNU" with no tabbed parent, ports opened at once.
		   if (noOfForms == 0){
			 	
			internalAppPanel.add(component, "UNU");
			((EmbeddedPanelIC)component).setParentTabbedPane(null,  index);
			openComports(index);
		   }else
			  if (noOfForms == 1){
		   		 // Second form: the lone form leaves card "UNU" and becomes tab 0, the new form
		   		 // becomes tab 1, then "+". Result: tabs old, new, "+".
		   		 internalAppPanel.remove((Component)rightPanelForm[0]);
		   		 closeComports(0);
		   		 tabPane.addTab(rightPanelForm[0].getTitle(), (Component)rightPanelForm[0]);
		   		 rightPanelForm[0].setParentTabbedPane(tabPane, 0);
		   		 tabPane.addTab(title,component);
		   		 ((EmbeddedPanelIC)component).setParentTabbedPane(tabPane, index);
		   		 addTabPlus();
				
		   }else{
			   // Third or later form: appended as a tab, and "+" is re-added only below nine
			   // forms.
			   tabPane.addTab(title, component);
			   ((EmbeddedPanelIC)component).setParentTabbedPane(tabPane, index);
			   if (noOfForms < 9)
			     addTabPlus();
			
		   }
		}
		// The workflow toolbar stays enabled only while no wizard form is open.
		boolean existsWizardTab = existsOpenedWizardTab();
		menuBar.enableWorkflowToolbar(!existsWizardTab);
		closeComPortsOfPreviousOpenedForms();
		openComPortsForCurrentOpenedForm(index);
		updateClientMemoryUsageInformation();
	}

	
	
	
	private void removeTabPlus(){
		// Removes each tab found holding the shared plus panel during a forward scan.
		for (int j = 0;j < tabPane.getTabCount();j++){
	    	if (isTabPlus(tabPane.getComponentAt(j))){
	    		tabPane.remove(j);
		    }
		}
		
	}

	
	private void addTabPlus(){
		// Always appends, so "+" ends up last when this is called after the form tabs.
		tabPane.addTab("+", PANEL_FOR_TAB_PLUS);
	}

	public int countTabsWithoutTabPlus(){
		// With a lone form shown as card "UNU" the tab pane is empty and this returns 0. Callers
		// open a new tab only while it is below 10.
		int noOfTabs = 0;
		for (int i=0;i<tabPane.getTabCount();i++){
		  Component tab = tabPane.getComponentAt(i);
		  if ((tab != null) && (! isTabPlus(tab)))
			  noOfTabs++;
		}
		return(noOfTabs);
	}

	private void closeComPortsOfPreviousOpenedForms(){
	   	// Covers slots 0..noOfForms, one past the last filled slot, so a form just placed at index
	   	// noOfForms is included.
	   	for (int i=0;i<noOfForms+1;i++){
			closeComports(i);
		}
	}

	private void openComPortsForCurrentOpenedForm(int index){
		// Opens ports only for index, and only when it lies within 0..noOfForms.
		for (int i=0;i<(noOfForms+1);i++){
			if (i == index)
			   openComports(i);	
		}
	}

	private synchronized void openComports(int index){
		// Returns for indexes outside the array and for items without dialogs. Otherwise it marks
		// the slot's dialog as the current form and opens its ports. Failures are shown in a
		// dialog. synchronized together with closeComports, so open and close of one frame never
		// interleave.
		if (menuItems.length <= index)
			return;
		if (menuItems[index].getDialogs() == null)
			return;
		if (menuItems[index] != null)
			ABSSettings.setCurrentOpenedForm(menuItems[index].getDialogs().getCode());
		try{
		   if (rightPanelForm[index] != null)
			   rightPanelForm[index].openComports();
		}catch(Exception ex){
			ex.printStackTrace();
			ExceptionHandler.handleWithDialog(ex, "Error");
		}
	}

	public void openComportsOnCurrentForm(){
		if (tabPane != null){
			// With no selected tab (lone card or empty pane) slot 0 is used.
			int index = tabPane.getSelectedIndex();
			try{
			   if (rightPanelForm != null && rightPanelForm.length > 0){	
			    	if (index == -1){
			    	   if (rightPanelForm[0] != null)
						   rightPanelForm[0].openComports();
			    	}else{
			           if (rightPanelForm[index] != null)
						   rightPanelForm[index].openComports();
			    	}
			    	
			   }
			}catch(Exception ex){
				ExceptionHandler.handleWithDialog(ex, "Error");
			}
		}
	}

	private void refreshStatusBarCounter(int formIndex){
		 // Works on the current form: a data entry panel redisplays the counter of its counter
		 // table when it has one, and a table panel either shows its counter or clears the status
		 // bar counter lines.
		 if (rightPanelForm == null) return;
		 if (currentForm == -1) return;
		 if (rightPanelForm[currentForm] instanceof JDataEntryPanel){
		   if (  ((JDataEntryPanel)rightPanelForm[currentForm]).getPresentationObject() != null
				  && ((JDataEntryPanel)rightPanelForm[currentForm]).getPresentationObject().getTableForCounter() != null)
			  ((JDataEntryPanel)rightPanelForm[currentForm]).getPresentationObject().getTableForCounter().displayCounter();
		 }else
			 if (rightPanelForm[currentForm] instanceof JABSTablePanel){
			  if (((JABSTablePanel)rightPanelForm[currentForm]).isDisplayCounterInStatusBar())
			    ((JABSTablePanel)rightPanelForm[currentForm]).displayCounter();
			  else
				 MainFrame.getInstance().statusBarPanel.resetCounterLines();
			 }
	}

	

	private synchronized void closeComports(int index){
		// Does nothing for indexes beyond the array or empty slots.
		if (rightPanelForm.length > index){
		   if (rightPanelForm[index] != null){		
			  rightPanelForm[index].closeComports();
		   }
		}
	}

	public void setCurrentOpenForm(){
		int index = tabPane.getSelectedIndex();
		// No selection counts as slot 0, the lone card.
		if (index < 0) index = 0;
		if (index >= 0 && menuItems[index] != null)
			ABSSettings.setCurrentOpenedForm(menuItems[index].getDialogs().getCode());
	}

	public   MenuItem []  getMenuItems(){
		return(menuItems);
	}

	public void fileLanguage_action(){
		// Refreshes texts of the menu bar, status bar and side bars, then reloads res, so messages
		// shown afterwards use the new language.
		menuBar.refresh();
		statusBarPanel.reloadResourceFile();
		statusBarPanel.refreshBUText();
		refreshSideBar();
		currentMenuItem = null;
		LDAPInfo.getInstance().languageChanged();
		res = ABSResourceBundle.getBundle("MainFrame_Res");
		if (tabPane != null){
			tabPane.clearResourceBundle();
		}
	}

	public void filePrint_action(){
		// Needs a current form that exposes a table; otherwise the user is told there is nothing
		// to print.
		if (rightPanelForm == null || currentForm == -1){
		  JOptionPane.showMessageDialog(this, res.getString("msgThere_is_no_table_to"));
		  return;
		}
		if (rightPanelForm[currentForm].getTableToExport() == null){
			JOptionPane.showMessageDialog(this, res.getString("msgThere_is_no_table_to"));
		    return;
		}
	    JABSTablePanel table = rightPanelForm[currentForm].getTableToExport();
	  	// Wait cursor only for the duration of actionPrint.
	  	setCursor(new Cursor(Cursor.WAIT_CURSOR));
	  	table.actionPrint(true);
	  	setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	  	
	}

	/*
	 * Voraussetzung: Es muss eine TableForm offen sein und angezeigt werden
	 * */
	public void viewRefreshGrid()  {
		// Works only when the current form is a JABSTablePanel.
		if (rightPanelForm == null || currentForm == -1 || !(rightPanelForm[currentForm] instanceof JABSTablePanel)){
			  JOptionPane.showMessageDialog(this, "There is no table to refresh!", res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
			  return;
		}
		
		
		((JABSTablePanel)rightPanelForm[currentForm]).actionRefreshGrid();

		
	}

	public   void fileExport_action(){
		// Three cases end in a message: no current form, a form without an exportable table, and a
		// table with zero rows (the last message is anchored to the table).
		if (rightPanelForm == null || currentForm == -1)
		  JOptionPane.showMessageDialog(this, res.getString("msgThere_is_no_table_to1"));
		else{
		  if (rightPanelForm[currentForm].getTableToExport() == null)
		  	JOptionPane.showMessageDialog(this, res.getString("msgExportTable"));
		  else{
			 JABSTablePanel table = rightPanelForm[currentForm].getTableToExport();
			 if (table.getTableModel().getRowCount() == 0)
			    JOptionPane.showMessageDialog(table, res.getString("msgNoRecords"));
			 else{
			    
				table.exportTableToFile();
			 }
		  } 
		}
	}

	public   void actionDispose(){
		// Tears down this frame for a relogin. tabPane is set to null, so nothing may use this
		// frame's tabs afterwards. The shutdown timer is cancelled and the key fixer removed. The
		// caller stops the contact and memory timers before calling this.
		ABSLights.setInstanceNull();
		if (tabPane != null){
			tabPane.removeAll();
			tabPane = null;
		}
		if (menuBar != null) {
			menuBar.menugroups.clear();
			menuBar.miList.clear();
			menuBar.menus.clear();
			JABSPresentationObject.destroyComponents(menuBar);
		} 
		if (sideBar != null){
			sideBar.removeAllSideButton();
			JABSPresentationObject.destroyComponents(sideBar);
		}
		if (sideBar2 != null){
			sideBar2.removeAllSideButton();
			JABSPresentationObject.destroyComponents(sideBar2);
		}
		
		disposeBtnList(sideButtonList);
		disposeBtnList(sideButtonList2);
		
		disposeIconList(sideIconButtonList);
		disposeIconList(sideIconButtonList2);
		
		sideButtonList.clear();
		sideIconButtonList.clear();
		
		sideButtonList2.clear();
		sideIconButtonList2.clear();
		
		 
		
		if (searchField != null){
			searchField.actionDestroy();
			searchField = null;
		}
		if (dashBoardForm != null)
			dashBoardForm.actionClose();
		
		if (timerServerShutDownTime != null){
		  timerServerShutDownTime.cancel();
		  timerServerShutDownTime = null;
		}
		if (absRepeatingKeyEventsFixer != null) {
			absRepeatingKeyEventsFixer.remove();
			absRepeatingKeyEventsFixer = null;
		}
		
		dispose();
		
	}

	public void fileLogin_action() {
		// Runs only after every form closed and the side windows were closed. It saves both config
		// files, detaches the mouse listener so the old frame stops receiving events, stops the
		// timers, logs out and disposes this frame. It then shows the splash, runs the login
		// dialog, builds a new MainFrame, which becomes the singleton, and reopens the last used
		// dialog.
		if (emptyRightPanel() && closeExternalDialogs()) {
			// Speichere letzte Flag Werte
			updateFlagPositionConfigFile();
			updateCustomRuntimePropertiesConfigFile();
			// Deaktiviere die selbstinitialisierten AWTEventListeners
            Toolkit.getDefaultToolkit().removeAWTEventListener(this);
			// Stoppe den ContactServer
			stopTimerContacts();
			// Stoppe den MemoryUsageServer
			stopMemoryUsageTimer();
			// Logout Window					
			ProxyAppServer.getInstance().logout();
			actionDispose();
			try {
				// Start Startup Splash.
				splashScreen.setVisible(true);
                // Exceptions from the login or the new frame are reported; the splash screen is
                // only hidden on success.
                splashScreen.setCursor(new Cursor(Cursor.WAIT_CURSOR));

				// User re-login
				String usrName =  doLoginAndChangePassword(portUniqueClient, 
						LDAPInfo.getInstance().getLdapSettings());
								
				// Starte Applikation mit dem letzten Programm
				new MainFrame(usrName).openLastUsedDialog();				

				// Stop Startup Splash.
				splashScreen.setVisible(false);
			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}
		}
	}

	private String changePassword(String portUniqueClient, 
								  String userName, 
								  String userFullName,
								  int exceptionType) {
		// Modal (true) change-password dialog owned by the splash screen. The returned user name
		// is null when no change was completed, as the caller treats it.
		JABSChangePassword dialog = new JABSChangePassword(splashScreen, true, userName, userFullName,
                Integer.parseInt(portUniqueClient), exceptionType);
		dialog.setVisible(true);
		return dialog.getUserName();
	}

	
	public void fileChangePassword_action() {
		// Logs out and disposes this frame first, then asks for the new password. On success a new
		// MainFrame starts with the last used dialog; when no name comes back, fileLogin_action
		// runs a full relogin instead.
		if (emptyRightPanel() && closeExternalDialogs()) {
			String userName = ProxyAppServer.getInstance().getSysUserProfile().getName();
			String userFullName = ProxyAppServer.getInstance().getSysUserProfile().getFullName();
			// Speichere letzte Flag Werte
			updateFlagPositionConfigFile();
			updateCustomRuntimePropertiesConfigFile();			
			ProxyAppServer.getInstance().logout();
			dispose();
			String usrName = null;
			try {
				// Start Startup Splash.
				splashScreen.setVisible(true);
                splashScreen.setCursor(new Cursor(Cursor.WAIT_CURSOR));
				// User re-login
				usrName = changePassword(portUniqueClient, userName, userFullName, -1); // -1 = no exception. Manual change password
				
				if (usrName != null) {
					// Starte Applikation mit dem letzten Programm
					new MainFrame(usrName).openLastUsedDialog();
				}
			} catch (Exception e) {
				ExceptionHandler.handle(e);
			} finally {
				if (splashScreen != null) {
					// Stop Startup Splash.
					splashScreen.setVisible(false);
				}					
			}
			if (usrName == null) {
				fileLogin_action();
			}
		}
	}

	
	private void updateOffLineProperties() {
		// Offline Properties Reset
		boolean useOFFLINESCAN = false;
		try {
			useOFFLINESCAN = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),"OFFLINESCAN");
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		if (!useOFFLINESCAN) return;
		// update offline properties file
		ABSProperties propOffLine = new ABSProperties();
    	OutputStreamWriter fileOutput;
 
		try {
            // Opening with append false and closing at once leaves an empty file, so the load
            // below starts from nothing.
            fileOutput = new OutputStreamWriter(new FileOutputStream(
            		folders.getUserConfigFolder() + propertyOfflineFileName, false));
            fileOutput.close();
			// Barcodereader, IDCodeLengths und ScanMessageTime in die Offline Properties;
			// die Lengths kommen vom Server
            retrieveWorkstationSettings();
            
            // Workstation settings are refreshed from the server before the readers are read from
            // them.
            propOffLine.load(folders.getUserConfigFolder() + propertyOfflineFileName);
            
            ArrayList<Integer> lengthsID = ProxyAppServer.getInstance().getConfigurationMgr().getAllDistinctIDLengths(ABSSettings.getCurrentBusinessUnit().getPlant().getID(), 1);
			Iterator<Integer> it = lengthsID.iterator();
			Integer lengthID;
			StringBuilder builder = new StringBuilder();
			String strLengths;
			// Joins the ID lengths with trailing commas. For example 10 and 12 give "10,12,", and
			// the last comma is dropped when the property is written.
			while (it.hasNext()) {
				lengthID = it.next();
				ABSUtil.concatenateStringsToStringBuilder(builder, new String[]{String.valueOf(lengthID), ","});
			}
			strLengths = builder.toString();
			strLengths = strLengths.substring(0, strLengths.length());

			int scanMessageTime = 0;
			
			try {
				// When the setting cannot be read, the error is logged and 800 is used.
				scanMessageTime = ProxyAppServer.getInstance().getIntegerSettingValue("SCANMESSAGETIME");
			} catch (Exception ex) {
				ExceptionHandler.handleWithLogOnly(ex, res.getString("msgError"));
				scanMessageTime = 800;
			}
			
			// Barcodereader in OFFLINE PROPERTIES
			PortManager portMgr = new PortManager();
			ArrayList<BarCodeReader> readers = new ArrayList<BarCodeReader>();
			// Like this because both methods throw an exception and
			// we want to continue with the next if the first one fails
			try {
				// BAR and CHP readers are collected in separate try blocks, so a failure for one
				// type does not lose the other.
				readers.addAll(portMgr.getAllDevicesOfType(ABSSettings
						.getWorkstationSettings(), "BAR"));
			} catch (Exception e) { // do nothing
			}
			try {
				readers.addAll(portMgr.getAllDevicesOfType(ABSSettings
						.getWorkstationSettings(), "CHP"));
			} catch (Exception e) { // do nothing
			}

			if (readers != null && readers.size() > 0) {
				Iterator<BarCodeReader> it2 = readers.iterator();
				BarCodeReader reader;
				while (it2.hasNext()) {
					reader = it2.next();
					// One property per reader. A reader on COM port 3 gives key "COM3" with the
					// comma-separated device type, baud rate, parity, data bits, stop bits, end
					// char 1 and end char 2.
					String comKey = "COM" + reader.getComportConfiguration().getComport();
					String comValue = reader.getSerialDevice().getDevicetype() + ","
							+ String.valueOf(reader.getSerialDevice().getBaudrate()) + ","
							+ reader.getSerialDevice().getParity() + ","
							+ String.valueOf(reader.getSerialDevice().getDatabits()) + ","
							+ String.valueOf(reader.getSerialDevice().getStopbits()) + ","
							+ reader.getSerialDevice().getEndchar1() + "," + reader.getSerialDevice().getEndchar2();
					propOffLine.setProperty(comKey, comValue);
				}
			}
			propOffLine.setProperty("ScanMessageTime", String.valueOf(scanMessageTime));
			// IDCodeLengths is written only when at least one length exists.
			if (strLengths != null && !strLengths.equals("")) {
				propOffLine.setProperty("IDCodeLengths", strLengths.substring(0,
						strLengths.length() - 1));
			}

			propOffLine.setProperty("StationNumber", stationNumber);

			// Offline Properties Werte werden ins File geschrieben
			propOffLine.store(folders.getUserConfigFolder() 
					+ propertyOfflineFileName, null);
			
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

	
	/**
	 * Alle notwendigen Massnahmen zum Beenden des Programms.
	 */
	public void fileExit_action() {
		// Runs only after every form closed and the side windows were closed; when a form refuses,
		// the method returns and the program keeps running. Any exception during the saving steps
		// or server shutdown is ignored so the exit still happens.
		if (emptyRightPanel() && closeExternalDialogs()) {
			try {
				// update Offline Properties File
				updateOffLineProperties();
				// Speichere letzte Flag Werte
				updateFlagPositionConfigFile();
				updateCustomRuntimePropertiesConfigFile();
				// Deaktiviere die selbstinitialisierten AWTEventListeners
				if (!forQFTests && absRepeatingKeyEventsFixer!= null) {
                    absRepeatingKeyEventsFixer.remove();
				}
				ProxyAppServer.shutdown();
			} catch (Exception e) {
				// Just ignore...
			}
			// Stoppe den ContactServer
			stopTimerContacts();
			// Stoppe den MemoryUsageServer
			stopMemoryUsageTimer();
			//destroy responsetime frame
			if (responseTimeFrame != null) {
				responseTimeFrame.dispose();
			}
			// Closes processes started through ProcessExecuter, such as help browsers, before
			// System.exit(0).
			ProcessExecuter.getInstance().closeAllProcesses();
			System.exit(0);
		}
	}

	public void workspot_action(Menu m) {

		// A workspot change is ignored while the wizard side bar is shown.
		if (isWizardCurrent()) {
			return;
		}
		cardLayoutSideBar.show(leftPanel, "normalSideBar");

		// Neues Workspot activieren
		ABSSettings.setCurrentWorkspot(m);
		// Shows the normal side bar, sets the workspot, and forgets the current item before both
		// side bars are rebuilt.
		statusBarPanel.refreshBUText();
		currentMenuItem = null;

		sideBar.removeAllSideButton();
		sideBar2.removeAllSideButton();
		// The Label font is saved, the default font is used while createSideBar builds buttons,
		// and the saved font is restored afterwards, so the buttons always use the default font
		// whatever screen is open.
		Font sav = (Font) UIManager.get("Label.font");
		ABSSettings.setDefaultFont();
		createSideBar(m);
		sideBar.revalidate();
		sideBar2.revalidate();
		ABSSettings.setFont(sav);
	}

	public void menuItem_action(MenuItem menuItem) {
		// Opens the item only when one of the icon buttons holds an item with the same ID; the
		// static append flag applies once and is then reset.
		navigateInSideBarOnSideButtonClick(menuItem);
		int nr = sideIconButtonList.size();
		for (int i = 0; i < nr; i++) {
			JABSSideIconButton sideIconButton = sideIconButtonList.get(i);
			if (sideIconButton.getMenuItem().getID() == menuItem.getID()) {
			    actionSideIconButtonClick(menuItem, append, !append);
			    append = false;
			    break;
			}
		}
	}

	public void navigateInSideBarOnSideButtonClick(MenuItem menuItem) {
		// Clicks the group button with the item's group ID in both side bars so both expand the
		// same group.
		int nr = sideButtonList.size();
		for (int i = 0; i < nr; i++) {
			JABSSideButton sideButton = sideButtonList.get(i);
			if (sideButton.getMenuGroup().getID() == menuItem.getMenuGroup().getID()) {
			    sideBar.actionClick(new ActionEvent(sideButton, 0, ""));
			}
		}
		nr = sideButtonList2.size();
		for (int i = 0; i < nr; i++) {
			JABSSideButton sideButton2 = sideButtonList2.get(i);
			if (sideButton2.getMenuGroup().getID() == menuItem.getMenuGroup().getID()) {
			    sideBar2.actionClick(new ActionEvent(sideButton2, 0, ""));
			}
		}
	}

	public void businessUnit_action() {
		statusBarPanel.refreshBUText();

	}

	public void viewAnimatedSidebar() {
		// The null checks let this run before the side bars exist.
		if (sideBar != null) {
			sideBar.setUseAnimation(ABSSettings.isAnimatedSideBar());
        }
	    if (sideBar2 != null) {
			sideBar2.setUseAnimation(ABSSettings.isAnimatedSideBar());
		}
	}

	public void viewShowSidebar() {
	    // Adds or removes leftPanel from the root layout to match the setting.
	    if (ABSSettings.isShowSidebar()) {
			splitPane.add(leftPanel, BorderLayout.WEST);
			splitPane.revalidate();
		} else {
			splitPane.remove(leftPanel);
			splitPane.revalidate();
		}
	}

	public void viewShowBigIcons() {
		// The overlay width is recomputed from the current icon buttons plus 40 before the icon
		// size is switched.
		int maxWidth = sideBar2.getMaxWitdhFromIconsButtons();
		sideBar2.setPreferredSize(new Dimension(maxWidth + 40, 400));
		if (ABSSettings.isShowBigIcons()) {
			sideBar.setBigIcons();
			sideBar2.setBigIcons();
		} else {
			sideBar.setSmallIcons();
			sideBar2.setSmallIcons();
		}
	}

	public void viewShowSmallIcons1line() {
		int maxWidth = sideBar2.getMaxWitdhFromIconsButtons();
		sideBar2.setPreferredSize(new Dimension(maxWidth + 40, 400));
		if (ABSSettings.isShowSmallIcons1line()) {
			sideBar.setSmallIcons();
			sideBar2.setSmallIcons();
		}
	}

	public void viewShowAsGrid() {
	    // Reopens the current item in place (replace) so the changed grid setting takes effect;
	    // dialog-only items are left as they are.
	    if (currentForm != -1 && menuItems[currentForm] != null) {
	        if (!menuItems[currentForm].getDialogs().isDialogOnly()) {
	            this.actionSideIconButtonClick(menuItems[currentForm], false, true);
	        }
	    }
	}

		
	public void viewShowToolbar() {
		// Each of these view methods only passes a numeric code to ABSSettings' listeners.
		ABSSettings.getInstance().notifyListeners(4);
	}

	public void viewShowFieldHelp() {
		ABSSettings.getInstance().notifyListeners(5);
	}

	public void viewShowCounter() {
		ABSSettings.getInstance().notifyListeners(7);
	}

	public void viewShowMemoryUsage() {
        // Shows or removes the memory label to match the setting; the timer is handled by
        // refreshMemoryUsageTimer.
        ABSSettings.getInstance().notifyListeners(10);
        if (ABSSettings.isShowMemoryUsage()) {
            statusBarPanel.addMemoryUsageLabel();
    	} else {
    	    statusBarPanel.removeMemoryUsageLabel();
    	}
	}

	public void updateClientMemoryUsageInformation() {
	    statusBarPanel.updateMemoryUsage();
	}

	
	public void viewSave() {
	    menuBar.actionSaveViewSettings();
	}

	public void viewUserInstruction() {
	    menuBar.actionUserInstructions();
	}

	
	public void helpGeneral() {
		// BrowserPath and HelpPath are read from the property file on each call. The help file is
		// "abssolute_" plus the default locale plus ".html", for example abssolute_de_DE.html,
		// with abssolute_en_US.html used when that file does not exist. HelpPath is joined to the
		// file name without a separator.
		ABSProperties prop = new ABSProperties();
		try {
			prop.load(getPropertyFileName());
			String browserPath = prop.getProperty("BrowserPath");
			if (browserPath == null) {
				JOptionPane.showMessageDialog(this, res
						.getString("msgBrowser_Path_not"));
				return;
			}
			String helpPath = prop.getProperty("HelpPath");
			String helpItem = "abssolute_" + Locale.getDefault() + ".html";
			File file = new File(helpPath + helpItem);
			if (!file.exists()) {
				helpItem = "abssolute_en_US.html";
			}
			try {
				String cmd2Execute = "";
				// On Linux the path is passed unquoted; elsewhere it is wrapped in double quotes
				// so spaces survive.
				if (isLinuxOS) {
					cmd2Execute = browserPath + " " + helpPath + helpItem;
				} else {
					cmd2Execute = browserPath + " " + "\"" + helpPath + helpItem + "\"";
				}
				ProcessExecuter.getInstance().executeProcess(cmd2Execute);
			} catch (Exception exp) {
			    ExceptionHandler.handleWithDialog(exp, res.getString("msgCannot_start_browser"));
			}
		} catch (Exception e) {
		    ExceptionHandler.handle(e);
		}
	}

	/**
	 * Registers the font files found in the folder given by the "Fonts"
	 * property, so that fonts not installed in the system can be used.
	 */
	private static void loadFontsFromSpecificLocation() {
        try {
            ABSProperties prop = new ABSProperties();
            prop.load(getPropertyFileName());

            String fontsPath = prop.getProperty("Fonts");
            // If fontsPath is null nothing happens
            if (fontsPath != null) {
                File fontPathDir = new File(fontsPath);
                // Gets all entries that are inside the specified directory
                String[] fontFilesList = fontPathDir.list();
                // Every entry in the folder is tried as a TrueType font, without descending into
                // subfolders. An entry that is not a usable font is logged and skipped.
                if (fontFilesList != null && fontFilesList.length > 0) {
                    // Font to be created
                    Font font;
                    // GraphicsEnvironment necessary to register font
                    GraphicsEnvironment ge = GraphicsEnvironment
                            .getLocalGraphicsEnvironment();
                    for (String fontFilePath : fontFilesList) {
                        // For each entry, we try to get a new font.
                        // If an IOException or a FontFormatException are thrown
                        // then the font cannot be loaded in the system (either
                        // its not a font file or this kind of font file is not
                        // supported)
                        try {
                            font = Font.createFont(Font.TRUETYPE_FONT, new File(
                                    fontsPath + File.separator + fontFilePath));
                            // Once the font is created is necessary to register
                            // it
                            ge.registerFont(font);
                        } catch (IOException e) {
                            ExceptionHandler
                                .addToLog("Font "
                                        + fontFilePath
                                        + " was not loaded. Please check if it is a valid font and if it is a true type font.");
                        } catch (FontFormatException e) {
                            ExceptionHandler
                                .addToLog("Font "
                                        + fontFilePath
                                        + " was not loaded. Please check if it is a valid font and if it is a true type font.");
                        }
                    }
                } else {
                    // No fonts to be loaded in the specified folder.
                    ExceptionHandler
                            .addToLog("There are no fonts to be loaded in the specified folder.");
                }
            }
        } catch (Exception e) {
            ExceptionHandler.handle(e);
        }
	}

	public static String getBrowserPath() {
		ABSProperties prop = new ABSProperties();
		try {
			// A load failure is ignored and the lookup runs anyway.
			prop.load(getPropertyFileName());
		} catch (IOException e) {
		}
	    return prop.getProperty("BrowserPath");
	}

	
	public File getHelpContextFile() {
		// Help file for the current form's dialog code, or null when no form is selected.
		if (currentForm == -1) return null;
		return getHelpContextFile(menuItems[currentForm].getDialogs().getCode());
	}

    public File getHelpContextFileForDialogs(String className) {
    	// Prefers the name of the dialog currently being built; when that finds no file and a
    	// class name is given, the class name is tried.
    	File f = getHelpContextFile(dialogNameForToolTips);
    	if (f == null && className != null) {
    		f = getHelpContextFile(className);
    	}
    	return f;
    }

    
    public File getHelpContextFile(String dialogName) {
		try {
			ABSProperties prop = new ABSProperties();
			prop.load(getPropertyFileName());
			String helpPath = prop.getProperty("HelpPath");
			// For "Customer" and locale en_GB this looks for Customer_en_GB.html, then
			// Customer_en_US.html. It returns null when neither exists or when reading the
			// properties fails.
			String helpItem = dialogName + "_" + Locale.getDefault()
			+ ".html";
			File file = new File(helpPath + helpItem);
			if (!file.exists()) {
				helpItem = dialogName + "_en_US.html";
			}
			file = new File(helpPath + helpItem);
			if (file.exists()) {
				return file;
			} else {
				return null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		    ExceptionHandler.handleWithLogOnly(ex, res.getString("msgHelpContext"));
			return null;
		}
    }

    public void helpContextForDialogs(String dialogName) {
		ABSProperties prop = new ABSProperties();
		try {
			prop.load(getPropertyFileName());
			// Same as helpContext but for a named dialog; missing pages fall back through
			// getHelpContextItem.
			String browserPath = prop.getProperty("BrowserPath");
			if (browserPath == null) {
				JOptionPane.showMessageDialog(this, res.getString("msgBrowser_Path_not"));
				return;
			}
			String helpPath = prop.getProperty("HelpPath");
			String helpItem = getHelpContextItem(helpPath, dialogName);
            startBrowser(browserPath, helpPath, helpItem);
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
	}

        
	public void helpContext() {
		ABSProperties prop = new ABSProperties();
		try {
			prop.load(getPropertyFileName());
			String browserPath = prop.getProperty("BrowserPath");
			if (browserPath == null) {
				JOptionPane.showMessageDialog(this, res
						.getString("msgBrowser_Path_not"));
				return;
			}
			String helpPath = prop.getProperty("HelpPath");
			String dialogName = null;
			try {
				// Any failure to read the current form's code, including having no form selected,
				// leaves dialogName null.
				dialogName = menuItems[currentForm].getDialogs().getCode();
			} catch (Exception e) {
				dialogName = null;
		    }
			String helpItem = getHelpContextItem(helpPath, dialogName);
            startBrowser(browserPath, helpPath, helpItem);
		} catch (Exception e) {
            ExceptionHandler.handle(e);
		}
	}

        
	private String getHelpContextItem(String helpPath, String dialogName) {
        // Three-step fallback: the dialog's page for the default locale, then its en_US page, then
        // the general abssolute_en_US.html, which is used without checking that it exists.
        // Existence is checked with File.separator between path and name.
        String helpItem = dialogName + "_" + Locale.getDefault() + ".html";
        File file = new File(helpPath + File.separator + helpItem);
        if (!file.exists()) {
            helpItem = dialogName + "_en_US.html";
        }
        file = new File(helpPath + File.separator + helpItem);
        if (!file.exists()) {
            helpItem = "abssolute_en_US.html";
        }
        return helpItem;
	}

	
	private void startBrowser(String browserPath, String helpPath, String helpItem) {
	    try {
            String cmd2Execute = "";
            // Quoting differs by platform as in helpGeneral; a failure to start the browser is
            // shown in a dialog.
            if (isLinuxOS) {
                cmd2Execute = browserPath + " " + helpPath + helpItem;
            } else {
                cmd2Execute = browserPath + " " + "\"" + helpPath + helpItem + "\"";
            }
            ProcessExecuter.getInstance().executeProcess(cmd2Execute);
        } catch (Exception exp) {
            ExceptionHandler.handleWithDialog(exp, res.getString("msgCannot_start_browser"));
        }
	}

	
	public void helpABSHomePage() {
		ABSProperties prop = new ABSProperties();
		try {
			prop.load(getPropertyFileName());
			String browserPath = prop.getProperty("BrowserPath");
			if (browserPath == null) {
				JOptionPane.showMessageDialog(this, res
						.getString("msgBrowser_Path_not"));
				return;
			}
			String absHomePage;
			// The home page address comes from the server; null means nothing is opened.
			absHomePage = ProxyAppServer.getInstance().getAppServerMgr()
					.getABSHomePage();
			if (absHomePage == null) {
				return;
			}
			try {
				String cmd2Execute = "";
				if (isLinuxOS) {
					cmd2Execute = browserPath + " " + absHomePage;
				} else {
					cmd2Execute = browserPath + " " + "\"" + absHomePage + "\"";
				}
				ProcessExecuter.getInstance().executeProcess(cmd2Execute);
			} catch (Exception exp) {
			    ExceptionHandler.handleWithDialog(exp, res.getString("msgCannot_start_browser"));
			}
		} catch (Exception e) {
		    ExceptionHandler.handle(e);
		}
	}

	public void helpSystemInformation() {
		SystemInformation dlg = new SystemInformation(this);
		// Both info dialogs are centered over this frame; only the license dialog is made modal
		// here.
		Dimension dlgSize = dlg.getPreferredSize();
		Dimension frmSize = getSize();
		Point loc = getLocation();
		dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x,
				(frmSize.height - dlgSize.height) / 2 + loc.y);
		dlg.setVisible(true);
	}

	public void helpLicenseInfo() {
		JLicenseInfo dlg = new JLicenseInfo(this);
		Dimension dlgSize = dlg.getPreferredSize();
		Dimension frmSize = getSize();
		Point loc = getLocation();
		dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x,
				(frmSize.height - dlgSize.height) / 2 + loc.y);
		dlg.setModal(true);
		dlg.setVisible(true);
	}

    
    /**
     * Show the modal Windows showing information about the tool.
     */
    public void helpAboutABS() {
        // Same centering formula as helpAbout_actionPerformed.
        Archipel_AboutBox dlg = new Archipel_AboutBox(this);
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = getSize();
        Point loc = getLocation();
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        dlg.setModal(true);
        dlg.setVisible(true);
    }

    
    public void helpDiagnostics() {
        // DiagnosticsDlg is a singleton dialog; jbInit destroys any earlier instance when a frame
        // is built.
        DiagnosticsDlg dlg = DiagnosticsDlg.getInstance(this);
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = getSize();
        Point loc = getLocation();
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        dlg.setVisible(true);
    }

    
    /**
     * Return the instance of the Frame.
     * @return Instance of the Frame as Singleton.
     */
    public static MainFrame getInstance(){
        // Throws a NullPointerException with a localized message while no frame has been built;
        // the constructor relies on catching it on first start.
        if (mainFrame == null){
            throw new NullPointerException(res.getString("msgFrameNotCreated"));
        }
        return mainFrame;
    }

    
    /**
     * Refresh the side bar texts from the menu descriptions and the resource bundle.
     */
    public void refreshSideBar() {
        int mnemonicIndex=0;
        // Updates the texts of both side bars in place. Group buttons take their group's first
        // description. Icon buttons take, in order of preference, the factory description (when
        // the search field shows it), the current menu-language description, the first
        // description, then the plain description. The first "&" is removed from each text.
        int nr = sideButtonList.size();
        for (int i = 0; i < nr; i++) {
            JABSSideButton sideButton = sideButtonList.get(i);
            JABSSideButton sideButton2 = sideButtonList2.get(i);
            
            String text = null;
            // Get text
            text = sideButton.getMenuGroup().getFirstDescription().getDescription();
            // Remove Mnemnic Identifiers
            mnemonicIndex = text.indexOf("&");
            if (mnemonicIndex >= 0) {
                text = text.substring(0, mnemonicIndex) + text.substring(mnemonicIndex + 1);
            }
            // Set new Text
            sideButton.setText(text);
            sideButton2.setText(text);
        }
        nr = sideIconButtonList.size();
        for (int i = 0; i < nr; i++) {
            JABSSideIconButton sideIconButton = sideIconButtonList.get(i);
            JABSSideIconButton sideIconButton2 = sideIconButtonList2.get(i);
            sideIconButton.reloadResourceFile();
            sideIconButton2.reloadResourceFile();
            String text = null;
            if (searchField.isShowFactoryDescription() && sideIconButton.getMenuItem().getDialogs().getDescription() != null) {
                text = sideIconButton.getMenuItem().getDialogs().getDescription();
            } else if (sideIconButton.getMenuItem().getDescription(ABSSettings.getCurrentLanguageForMenu()) != null) {
                text = sideIconButton.getMenuItem().getDescription(ABSSettings.getCurrentLanguageForMenu()).getDescription();
            } else if (sideIconButton.getMenuItem().getFirstDescription() != null) {
                text = sideIconButton.getMenuItem().getFirstDescription().getDescription();
            } else {
                text = sideIconButton.getMenuItem().getDescription();
            }
            // Remove Mnemnic Identifiers
            mnemonicIndex = text.indexOf("&");
            if (mnemonicIndex >= 0) {
                text = text.substring(0, mnemonicIndex) + text.substring(mnemonicIndex + 1);
            }
            sideIconButton.setText(text);
            sideIconButton2.setText(text);
        }
    }

    
    private static void retrieveWorkstationSettings() throws Exception {
        // Try to load the settings of the known workstation from the server
        if (stationNumber != null) {
            try {
                Workstation ws = ProxyAppServer.getInstance().getAppServerMgr().getWsInfoForLogin(stationNumber, searchSettingsByComputerName());
                ABSSettings.setWorkstationSettings(ws);
                ProxyAppServer.getInstance().setStationName(ws.getCode());
            }
            catch (Exception e) {
                stationNumber = null;
            }
        }
        if (stationNumber == null) {
            // check if any workstation already exists for this host
            String workstationDescription = (hostName == null) ? InetAddress.getLocalHost().getHostName() : hostName;
            Workstation dbWkst = null;
            try {
                dbWkst = ProxyAppServer.getInstance().getExistingWorkstation(workstationDescription);
            } catch (Exception e) {
                dbWkst = null;
                obvatia.util.ExceptionHandler.handle(e);
            }
            if (dbWkst != null) {
                // a workstation already exists for this host ask user, whether to use this workstation again
                String msg = dbWkst.getCode() + "  " + dbWkst.getDescription() + "\n" + res.getString("msgWorkstation2");
                int answer = JOptionPane.showConfirmDialog(splashScreen, msg, res.getString("msgWorkstation"), JOptionPane.YES_NO_OPTION);
                if (JOptionPane.YES_OPTION == answer) {
                    stationNumber = dbWkst.getCode();
                    // write to properties file and apply the workstation settings
                    storeActualWorkstation(dbWkst);
                    return;
                }
            }
            
            // Request a candidate ID for a new workstation
            stationNumber = ProxyAppServer.getInstance().getAppServerMgr().getCandidateWorkstationIdentifier();
            WorkstationFrame jws = new WorkstationFrame(splashScreen);
            jws.setBusinessUnit(businessUnitFromloginScreen);
            jws.ws.setCode(stationNumber);
            jws.ws.setDescription(workstationDescription);
            boolean saved = false;
            while (!saved){
                jws.setVisible(true);
                // A null code means the dialog was cancelled: the user is logged out and the JVM
                // exits.
                if (jws.ws.getCode() == null) {
                    // "Cancel" has been pressed: log out and exit
                    ProxyAppServer.getInstance().logout();
                    System.exit(0);
                }
                // The plant comes from the chosen business unit, then from the current plant, else
                // -1.
                long plantID = (jws.ws.getBusinessUnit() != null && jws.ws.getBusinessUnit().getPlant() != null) ? jws.ws.getBusinessUnit().getPlant().getID() :
                    ((ProxyAppServer.getInstance() != null && ProxyAppServer.getInstance().getCurrentPlant() != null) ? ProxyAppServer.getInstance().getCurrentPlant().getID() : -1);
                jws.ws.setPlant(new Plant(plantID));
                stationNumber = jws.ws.getCode();
                try {
                    // With a local session the configuration manager saves the workstation;
                    // otherwise the login-time manager does.
                    if (ProxyAppServer.getInstance().getLocalSessionUUID() != null) {
                        jws.ws.setID(ProxyAppServer.getInstance().getConfigurationMgr().addWorkstation(jws.ws));
                    } else {
                        jws.ws.setID(ProxyAppServer.getInstance().getAppServerMgr().addWorkstationForLogin(jws.ws));
                    }
                    // write to properties file and apply the workstation settings
                    storeActualWorkstation(jws.ws);
                    saved = true;
                } catch (UniqueConstrainedException e) {
                    String desc = "";
                    try {
                        Workstation ws = ProxyAppServer.getInstance().getAppServerMgr().getWsInfoForLogin(stationNumber);
                        desc = ws.getDescription();
                    } catch (Exception ex) {
                        desc = "";
                    }
                    // The code already exists. NO shows the frame again for new data. YES loads
                    // the existing workstation, copies the description and business unit, fills a
                    // missing time zone from the plant (loaded from the server if the plant lacks
                    // it) and updates it.
                    if (JOptionPane.NO_OPTION == JOptionPane.showConfirmDialog(splashScreen, res.getString("msgWorkstation1") + " " + stationNumber + " " + res.getString("msgAlreadyExists") + " " + desc + "\n"  + res.getString("msgReplace_entry_with"), res.getString("msgWorkstation"), JOptionPane.YES_NO_OPTION)) {
                        // Try again to save the changed user data
                        saved = false;
                    } else {
                        Workstation oldWS = null;
                        try {
                            oldWS = ProxyAppServer.getInstance().getAppServerMgr().getWsInfoForLogin(stationNumber, searchSettingsByComputerName());
                        } catch (Exception ex) {
                            throw new Exception(res.getString("msgInternalApplicationError"));
                        }
                        oldWS.setDescription(jws.ws.getDescription());
                        oldWS.setBusinessUnit(jws.ws.getBusinessUnit());
                        if (oldWS.getTimezone() == null) {
                            Plant p = jws.ws.getBusinessUnit().getPlant();
                            if (p.getTimezone() == null) {
                                p= ProxyAppServer.getInstance().getAppServerMgr().getPlantInfoForLogin(p.getID());
                            }
                            oldWS.setTimezone(p.getTimezone());
                        }
                        if (ProxyAppServer.getInstance().getLocalSessionUUID() != null) {
                            ProxyAppServer.getInstance().getConfigurationMgr().updateWorkstation(oldWS);
                        } else {
                            ProxyAppServer.getInstance().getAppServerMgr().updateWorkstationForLogin(oldWS);
                        }
                        // write to properties file and apply the workstation settings
                        storeActualWorkstation(oldWS);
                        saved = true;
                    }
                } catch (Exception e) {
                    throw e;
                }
            }
        }
    }

    
    private static void storeActualWorkstation(Workstation workstation) throws IOException, ServerArchipelException {
        // Persists the code under StationNumber in the user's absclient.properties, applies the
        // settings and remembers the workstation's business unit as the last used one.
        prop.setProperty("StationNumber", workstation.getCode());
        prop.store(getPropertyFileName(), null);
        ABSSettings.setWorkstationSettings(workstation);
        ProxyAppServer.getInstance().setStationName(workstation.getCode());
        obvatia.util.LastUserProperties.setLastUsedBU(workstation.getBusinessUnit().getID());
    }

    
    /**
     * @return the full path of the property file
     */
    public static String getPropertyFileName() {
        // The folder string and the file name are concatenated directly.
        return folders.getUserConfigFolder()+propertyFileName;
    }

    
    public static String getPropertyValue(String property) {
        return prop.getProperty("PPCTransferDirectory", false);
    }

    
    /**
     * @return the autoLoginUserName
     */
    public static String getAutoLoginUserName() {
        // Set by -U:; null when absent or blank.
        return autoLoginUserName;
    }

	
	/**
	 * Starts the client: parses the command-line arguments, prepares folders,
	 * logging and settings, checks the client version, logs the user in and
	 * opens the main window.
	 *
	 * @param args command-line arguments
	 */
	public static void mainFunction(String[] args)
	{
		// take the GUI look and feel from OS
		boolean outside = false;
		// Static state is reset here so a second call starts from defaults for these switches.
		debugForComPorts = false;
		try 
		{
			// Uses the platform look and feel and a fresh shared PopupFactory. A failure exits
			// with status 1.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
			PopupFactory.setSharedInstance(new PopupFactory());
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			JOptionPane.showMessageDialog(null, res.getString("msgUnsupportedLookAndFeel") + " !", res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}

		try 
		{
			// Default folders first; -I and -J may override them further down.
			folders.initFolderSettings();

			// Becomes 0 with -DEBUG and is passed to ExceptionHandler.setWorkingMode.
			int work = 1;
			settingsByComputerName = false;
			autoLoginUserName = null;
			isAutoLoginParameter = false;
			parameters = "";
			if(null != args && args.length > 0)
			{
				// Reading parameters
				for(int arg = 0; arg < args.length; ++arg) 
				{
					// Joined with trailing spaces, for example "-C -D ", and written to the
					// startup log.
					parameters += args[arg] + " ";
				}
				for(int arg = 0; arg < args.length; ++arg) 
				{
					// Every switch is matched case-insensitively and accepts both "-" and "/"
					// prefixes; many also have a one-letter short form.
					if( args[arg].equalsIgnoreCase("-DEBUG") || 
						args[arg].equalsIgnoreCase("/DEBUG") || 
						args[arg].equalsIgnoreCase("-D") || 
						args[arg].equalsIgnoreCase("/D")) 
					{
						work = 0;
					}
					if( args[arg].equalsIgnoreCase("-SearchByComputerName") || 
						args[arg].equalsIgnoreCase("/SearchByComputerName") || 
						args[arg].equalsIgnoreCase("-C") || 
						args[arg].equalsIgnoreCase("/C")) 
					{
						settingsByComputerName = true;
					}
					if( args[arg].equalsIgnoreCase("-QFTEST") || 
						args[arg].equalsIgnoreCase("/QFTEST")) 
					{
						forQFTests = true;
					}
					if( args[arg].equalsIgnoreCase("-JInstall") || 
						args[arg].equalsIgnoreCase("/JInstall") || 
						args[arg].equalsIgnoreCase("-J") || 
						args[arg].equalsIgnoreCase("/J")) 
					{
						// The next argument is the home folder; without one, usage is shown and
						// the program exits.
						if(args.length > arg+1)
						{
							absHomeDir = args[++arg];
						}
						else
						{
							MainFrame.showHelpUsage();
						}
					}

					if (args[arg].toUpperCase().startsWith("-U:") ||
						args[arg].toUpperCase().startsWith("/U:"))
					{
						isAutoLoginParameter = true;
						// Everything after the three-character prefix is the user name. A blank
						// name becomes null, and the last logged-in user is used later.
						autoLoginUserName = args[arg].substring(3,args[arg].length());
						if(autoLoginUserName != null)
						{
							autoLoginUserName = autoLoginUserName.trim();
							if (autoLoginUserName.equalsIgnoreCase(""))
							{
								autoLoginUserName = null;
							}
						}
					}
					if( args[arg].equalsIgnoreCase("-Install") || 
						args[arg].equalsIgnoreCase("/Install") || 
						args[arg].equalsIgnoreCase("-I") || 
						args[arg].equalsIgnoreCase("/I")) 
					{
						// The next argument is the user folder, from which the install folder is
						// derived; without one, usage is shown and the program exits.
						if(args.length > arg + 1)
						{
							userDir = args[++arg];
							installDirFromUserPath = folders.getInstallDirFromUserPath(userDir, "client");
						}
						else
						{
							MainFrame.showHelpUsage();
						}
					}

					// -OUTSIDE: connect through the RMI HTTP tunnel socket factory
					if( args[arg].equalsIgnoreCase("-OUTSIDE") || 
						args[arg].equalsIgnoreCase("/OUTSIDE") || 
						args[arg].equalsIgnoreCase("-O") || 
						args[arg].equalsIgnoreCase("/O")) 
					{
						// Makes RMI use the callback socket factory set up further down.
						outside = true;
					}

					if( args[arg].equalsIgnoreCase("-DEBUGCOMPORTS") || 
						args[arg].equalsIgnoreCase("/DEBUGCOMPORTS")) 
					{
						debugForComPorts = true;
					}
					if( args[arg].equalsIgnoreCase("-NOREVISION") || 
						args[arg].equalsIgnoreCase("/NOREVISION")) 
					{
						noRevision = true;
					}
					
					if( args[arg].equalsIgnoreCase("-IMPORTSHUTTLEPROCESS") || 
						args[arg].equalsIgnoreCase("/IMPORTSHUTTLEPROCESS")) 
					{
						calledForImportProcess = true;
						mainFrameIsHidden = true;
					}
					
					if( args[arg].equalsIgnoreCase("-NOCONSOLEREDIRECT") || 
						args[arg].equalsIgnoreCase("/NOCONSOLEREDIRECT")) 
					{
						consoleRedirect = false;
					}

					if( args[arg].equalsIgnoreCase("-Help") || 
						args[arg].equalsIgnoreCase("/Help") || 
						args[arg].equalsIgnoreCase("-H") || 
						args[arg].equalsIgnoreCase("/H")) 
					{
						MainFrame.showHelpUsage();
					}
					// The next argument is the host name used instead of the local host name; a
					// value starting with "-" is not taken as a host name.
					if( args[arg].equalsIgnoreCase("-W")) 
					{
						// the next argument is the host name
						hostName = args[++arg];
						if ((hostName != null) && (hostName.indexOf("-") == 0))
						{
							hostName = null;
						}
					}
					if (args[arg].toLowerCase().contains("-ABSVERSION:".toLowerCase())  ||
							args[arg].toLowerCase().equalsIgnoreCase("/-ABSVERSION:".toLowerCase()) )
					{
						try
						{
							String tempAbs = args[arg].substring(args[arg].indexOf(":"),args[arg].length());
							
							int indexFirstDot = tempAbs.indexOf(".");
							manualAbsVersion = new VersionDto();
							manualAbsVersion.setMajor(tempAbs.substring(1,indexFirstDot));
							
							int indexSecondDot = tempAbs.indexOf(".", indexFirstDot+1);
							manualAbsVersion.setMinor(tempAbs.substring(indexFirstDot+1,indexSecondDot));
							
							int indexThirdDot = tempAbs.indexOf(".", indexSecondDot+1);
							manualAbsVersion.setMicro(tempAbs.substring(indexSecondDot+1,indexThirdDot));
							
							int indexFourthDot = tempAbs.indexOf(".", indexThirdDot );
							manualAbsVersion.setRelease(tempAbs.substring(indexFourthDot+1,tempAbs.length()));

							Version.getInstance().setManualVersionArgument(manualAbsVersion);

						}
						catch (Exception e) 
						{
							ExceptionHandler.handleWithLogOnly(e, "ABSVersion argument was not used correctly");
						}
					}
				}
			}
			
			// Reapplies the folder settings when -I or -J supplied overrides.
			if((null != installDirFromUserPath) || (null != absHomeDir))
			{
				folders.initFolderSettings(installDirFromUserPath, absHomeDir, userDir);
			}
			

			// Logging is set up before the resource bundle and log4j, so errors in later steps are
			// logged to the user log folder.
			ExceptionHandler.setWorkingMode(work);
			ExceptionHandler.setLogFileName(folders.getUserLogFolder(),"ClientErrorLog");
			if(consoleRedirect)
			{
				ExceptionHandler.redirectConsoleOutput(folders.getUserLogFolder(),"ClientJavaConsoleLog");
			}

			res = ABSResourceBundle.getBundle("MainFrame_Res");
			
			InitLoggerClient.initLogger(folders.getUserConfigFolder() + "log4j.properties");
			LastUserProperties.setPath(folders.getUserConfigFolder());
			ABSPrintGrid.setPathReports(folders.getUserReportsFolder());
			JABSMenuBar.setPath(folders.getUserConfigFolder());
			JABSTablePanel.setPath(folders.getUserConfigFolder());
			JABSSearchDialog.setPath(folders.getUserConfigFolder());
			ABSPrintGrid.setPathTemplate(folders.getTemplateFolder());
			LastUserProperties  .isLastUsedVersionEnterprise();
			
			// Fonts are registered before any UI is built so they are available to the forms.
			loadFontsFromSpecificLocation();

			// The splash layout follows the edition used in the previous run.
			splashScreen = new StartScreen(LastUserProperties.isLastUsedVersionEnterprise());
			splashScreen.setVisible(true); // show the startup splash screen
			splashScreen.setCursor(new Cursor(Cursor.WAIT_CURSOR));

			// Constructed for its side effects; the instance is not kept.
			new ABSSettings();
			
			// Load the property file
			prop = new PropertiesChecked(splashScreen);
			prop.load(getPropertyFileName());
			ClientSocketLogger.getInstance().configure(prop, folders.getUserLogFolder());

			ArrayList<ServerConfiguration> availableServers=getAvailableServers(prop);
			
			
			// Report server defaults: host NSReportServerHost or else NSServer, HTTP port 9000,
			// RMI port NSReportServerRMIPort, then NSRMIreportport, then 2004. Here it is only
			// used for the health-check log.
			ReportServer rptSrv=new ReportServer();

			rptSrv.setActive(false);
			rptSrv.setHostName(prop.getProperty("NSReportServerHost",prop.getProperty("NSServer",false)));
			rptSrv.setDescription(rptSrv.getHostName());
			rptSrv.setPortNumber(Integer.parseInt(prop.getProperty("NSReportServerHTTPPort","9000")));
			rptSrv.setRMIPortNumber(Integer.parseInt(prop.getProperty("NSReportServerRMIPort",prop.getProperty("NSRMIreportport","2004"))));
			
			String healthCheckFileName = folders.getUserLogFolder() + File.separator + "ABSHealthCheckClient.log";
			ProxyAppServer.logApplicationServers(healthCheckFileName,availableServers,rptSrv);

			if (outside)
			{
				try 
				{
					 // FixedCallbackPort is read with the required flag; a value that is missing
					 // or not a number shows a message, and startup continues without the custom
					 // factory.
					 final int callbackPort = Integer.parseInt(prop.getProperty("FixedCallbackPort", true));
					 // With -OUTSIDE, RMI uses this socket factory (the HTTP tunnel left the JDK). Callback server
					 // sockets requested with port 0 (any free port) are bound to
					 // FixedCallbackPort instead, so that a known port can be opened for
					 // callbacks.
					 RMISocketFactory factory = new RMISocketFactory(){
					 @Override public java.net.Socket createSocket(String host, int port) throws IOException { return getDefaultSocketFactory().createSocket(host, port); }
					 @Override
					 public ServerSocket createServerSocket(int port) throws IOException
					 {
					 // With FixedCallbackPort 6000, a server socket requested for port 0 binds
					 // 6000, while an explicit port such as 1099 is kept.
					 port = port == 0 ? callbackPort : port;
					 return getDefaultSocketFactory().createServerSocket(port);
					 }
					 
					 };
				
					RMISocketFactory.setSocketFactory(factory);
				}
				catch (NumberFormatException | IOException e) 
				{
					JOptionPane.showMessageDialog(splashScreen,
						"FixedCallbackPort should be defined in absclient.properties");
				}


				
			}

			// Only one client instance is allowed.
			portUniqueClient = prop.getProperty("PortUniqueClient", true);
			// Monitors the unique-instance port given by PortUniqueClient.
			UniqueInstanceMonitor.monitor( portUniqueClient, splashScreen );

			printDebug = prop.getProperty("PrintDebug", false);
			// PrintDebug is passed on only when it is set and not empty.
			if(null != printDebug && printDebug.length() > 0)
			{
				ExceptionHandler.setDebugPrint(printDebug);
			}


			// Connects to the servers listed in NSServer and NSPort.
			ProxyAppServer.startClientApplication(availableServers);

			
			// The same checker is handed to ProxyAppServer through setClientApp, which lets
			// ProxyAppServer run these checks and this error handling again later; the handler's
			// messages speak of a reconnect.
			IVersionCheckEnabled ivce=new IVersionCheckEnabled() 
			{
				@Override
				public void fillAndCheckVersion() throws ABSUtil.WrongClassPathOrder,
						InvalidVersionException, ServerArchipelException 
				{
					// Checks the library order on the class path for the server API and the
					// client; a wrong order ends startup with a dialog.
					ABSUtil.checkOrderOfPatch(VersionEnum.SERVER_API.getLibraryName());
					ABSUtil.checkOrderOfPatch(VersionEnum.CLIENT.getLibraryName());
					
					try 
					{
						new ManifestApiDummy();
						Version.getInstance().fillClientGeneralVersion(ProxyAppServer.getInstance().getAppServerMgr(), ExceptionHandler.getErrorLog(), null, VersionEnum.CLIENT);
					} 
					catch (JarNotFoundException jarE)
					{
						// A missing version jar is tolerated only when -ABSVERSION supplied a
						// version.
						if(manualAbsVersion == null)
						{
							throw new JarNotFoundException(jarE.getMessage());
						}
					}
					// The version comparison with the server is skipped in debug working mode and
					// with a manual version.
					if(!ExceptionHandler.isDebugWorkingMode() && manualAbsVersion == null)
					{
						Version.getInstance().checkVersion(0, noRevision);	
					}
				}
				
				public void handleWithLogOnly(Exception e, String message)
				{
					ExceptionHandler.handleWithLogOnly(e, "");
				}
				
				public void handleException(Exception e,boolean logOnly,boolean exitOnFinally) 
				{
					// Invalid versions are logged, then shown again as a new exception carrying
					// only the original message and jar version. logOnly decides between log and
					// dialog in each branch.
					if (e instanceof InvalidVersionException)
					{
						String details = ((InvalidVersionException) e).getOriginalMessage();
						String jarVersion = ((InvalidVersionException) e).getJarVersion();
						ExceptionHandler.handleWithLogOnly(e, "");
						InvalidVersionException ev = new InvalidVersionException("", details, jarVersion );
						if(logOnly)
						{
							ExceptionHandler.handleWithLogOnly(ev, res.getString("msgInvalidVersionAfterReconnect1")+"\n"+res.getString("msgInvalidVersionAfterReconnect2"));
						}
						else
						{
							ExceptionHandler.handleWithDialog(ev, res.getString("msgInvalidVersionAfterReconnect1")+"\n"+res.getString("msgInvalidVersionAfterReconnect2"));
						}
					}
					else if (e instanceof EnvironmentException )
					{
						if(logOnly)
						{
							ExceptionHandler.handleWithLogOnly(e, e.getMessage());
						}
						else
						{
							ExceptionHandler.handleWithDialog(e, e.getMessage());
						}		
					}
					else
					{
						if(logOnly)
						{
							ExceptionHandler.handleWithLogOnly(e, res.getString("msgInvalidVersionAfterReconnect1")+"\n"+res.getString("msgInvalidVersionAfterReconnect2"));
						}
						else
						{
							ExceptionHandler.handleWithDialog(e, res.getString("msgInvalidVersionAfterReconnect1")+"\n"+res.getString("msgInvalidVersionAfterReconnect2"));
						}
					}
					
				}
			};
			ivce.fillAndCheckVersion();
			ProxyAppServer.setClientApp(ivce);

			// Placeholder overwritten by doLogin.
			String userName = "SYSADM";

			// With -C the station is the host name (from -W or the local host), otherwise the
			// StationNumber property.
			stationNumber = (searchSettingsByComputerName() ? (null == hostName ? InetAddress.getLocalHost().getHostName() : hostName) : prop.getProperty("StationNumber", false));

			if(null != stationNumber) 
			{
				stationNumber = stationNumber.toUpperCase();
			}

			// Default 500; a value that cannot be parsed also falls back to 500.
			String dateValidationDelayStr = prop.getProperty("DateValidationDelay", String.valueOf(500), false);
			
			try
			{
				ABSSettings.getInstance().setDateValidationDelay(Integer.parseInt(dateValidationDelayStr));
			}
			catch (Exception e) 
			{
				// fall back to the default delay
				ABSSettings.getInstance().setDateValidationDelay(500);
				e.printStackTrace();
			}
			// Login must succeed before the workstation is resolved, because
			// retrieveWorkstationSettings asks the server.
			userName = doLogin(portUniqueClient);


			retrieveWorkstationSettings();
			// Maximized clients use the full screen width and the height minus 25 pixels, for
			// example 1920x1055 on a 1920x1080 screen.
			if(ABSSettings.getWorkstationSettings().isStartClientMaximized())
			{
				ABSSettings.ScreenWidth  = (int)Toolkit.getDefaultToolkit().getScreenSize().getWidth();
				ABSSettings.ScreenHeight = (int)(Toolkit.getDefaultToolkit().getScreenSize().getHeight() - 25);
			}



			// set the workstation time zone
			TimeZone tz = TimeZone.getTimeZone(ABSSettings.getWorkstationSettings().getTimezone());
			// The workstation's time zone becomes the JVM default before the frame is built, so
			// all later date handling uses it.
			TimeZone.setDefault(tz);
			
			if (manualAbsVersion == null)
			{
				// The startup summary is logged only when no manual version was given.
				writeInfoInLogFile();
			}
			MainFrame mainFrame = new MainFrame(userName);

			// REPORT_PATH gets a trailing separator when it lacks one; a failure is reported and
			// startup continues.
			String reportPath = "";
			try 
			{
				reportPath = ProxyAppServer.getInstance().getStringSettingValue("REPORT_PATH");
				if(!reportPath.endsWith("" + java.io.File.separatorChar))
				{
					reportPath += java.io.File.separatorChar;
				}
			}
			catch (Exception e) 
			{
				ExceptionHandler.handle(e);
			}


			// Add the ABS TOOL TIP Option
			if(null != args && args.length > 0 && args[0].toUpperCase().equals("/ABSTOOLTIP"))
			{
				// Only when the first argument is /ABSTOOLTIP, a menu is added whose two entries
				// run ABSHelpKeysGenerator for a US or an EU keyboard.
				JMenu tooltipGenMenu = new JMenu(res.getString("msgToolTipSpec"));			
				getInstance().menuBar.add(tooltipGenMenu);
				getInstance().menuBar.refresh();
				tooltipGenMenu.add(new AbstractAction("US Settings")
				{
					public void actionPerformed(ActionEvent e) 
					{
						try 
						{
							new ABSHelpKeysGenerator(true /*isUSKeyboard*/);								
						}
						catch (Exception e1)
						{
							e1.printStackTrace();
						}
					}
				});
				tooltipGenMenu.add(new AbstractAction("EU Settings")
				{
					public void actionPerformed(ActionEvent e) 
					{
						try 
						{
							new ABSHelpKeysGenerator(false /*isUSKeyboard*/);								
						}
						catch (Exception e1)
						{
							e1.printStackTrace();
						}
					}
				});
			}

			// preload the server managers
			ProxyAppServer.getInstance().getBillingMgr();
			// Each manager getter is called once at startup; the results are discarded.
			ProxyAppServer.getInstance().getConfigurationMgr();
			ProxyAppServer.getInstance().getContractMgr();
			ProxyAppServer.getInstance().getCustomerMgr();
			ProxyAppServer.getInstance().getDeliveryMgr();
			ProxyAppServer.getInstance().getGarmentMgr();
			ProxyAppServer.getInstance().getHelperMgr();
			ProxyAppServer.getInstance().getPlantMgr();
			ProxyAppServer.getInstance().getProductMgr();
			ProxyAppServer.getInstance().getSelectionCriteriaMgr();
			ProxyAppServer.getInstance().getStockCountingMgr();
			ProxyAppServer.getInstance().getScanMgr();
			ProxyAppServer.getInstance().getApplicationAccessMgr();


			
			// The enterprise flag comes from the server, and the title is set again because jbInit
			// used the earlier value.
			boolean enterpriseMode = ProxyAppServer.getInstance().getAppServerMgr().isEnterpriseModeEnabled();
			ABSSettings.setEnterpriseMode(enterpriseMode);

			getInstance().setTitle(getAppName());

			String version = Version.getInstance().getClientVersion();
			
			// Stored so the next start's splash screen shows the right edition.
			LastUserProperties.setLastUsedVersion(version, enterpriseMode);
			mainFrame.openLastUsedDialog();	
	    }
		catch (ABSUtil.WrongClassPathOrder e) 
		{
			// A wrong class-path order, an invalid version and a missing jar each end the program
			// after a dialog.
			ExceptionHandler.handleWithDialog(e, "");
			System.exit(0);
		}
	    catch (InvalidVersionException e)
	    {
			ExceptionHandler.handleWithDialog(e, "");
			System.exit(0);
		}
		catch (JarNotFoundException e) 
		{
			e.printStackTrace();
			String userFriendlyMessage = "";
			if(res != null)
			{
				userFriendlyMessage =  res.getString("Client_fail_to");
			}
			ExceptionHandler.handleWithDialog(e, userFriendlyMessage);
			System.exit(0);
		} 
	    catch (ChangePasswordException e) 
	    {	    	
		}
	    catch (MissingResourceException mre)
	    {
	    	// A missing resource is reported without the bundle, since it may be the bundle itself
	    	// that is missing.
	    	JOptionPane.showMessageDialog(null, "Resources.jar should be included in classpath!", "Error", JOptionPane.ERROR_MESSAGE);
			ExceptionHandler.addToLogNoDialogMessage("ERROR: "+ mre.getMessage() +"\nCheck if resources.jar is included in classpath.");
	    	System.exit(0);
	    }
	    catch (Exception e) 
		{
			// Any other failure is shown, a logout is attempted and the program exits.
			e.printStackTrace();
			ExceptionHandler.handleWithDialog(e, res.getString("Client_fail_to"));
			try 
			{
				if(ProxyAppServer.getInstance() != null)
				{
					ProxyAppServer.getInstance().logout();
				}	
			} 
			catch (Exception e1) 
			{				
			}
			System.exit(0);	
		}
		finally 
		{
			// The splash cursor is reset in every outcome.
			if(splashScreen != null)
			{
				splashScreen.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		}
	}

    private static String doLogin(String portUniqueClientNr) throws ServerArchipelException {
      ArrayList<LDAPSettings> ldapSettings   = new ArrayList<>();
      String userName = null;
      // The LDAP path is used only when the server has the LDAP module and returns at least one
      // setting. Only the first setting is used.
      if(ProxyAppServer.getInstance().getAppServerMgr().isLDAPModule()) {
         ldapSettings = ProxyAppServer.getInstance().getAppServerMgr().getLDAPSettings(null);
      }
      if(!ldapSettings.isEmpty()) {
         LDAPSettings ldapSetting = ldapSettings.get(0);
         LDAPInfo.getInstance().setLdapSettings(ldapSetting);
         // The bind attempt may switch the setting's login type to 1 on failure, so the switch
         // below already sees the fallback.
         authenticateDomainUserSavedInLDAPSettings(ldapSetting);
         // Type 1 uses a local account. Types 2 and 3 both show the login dialog with the LDAP
         // settings. Any other type leaves userName null.
         switch(ldapSetting.getLoginType()) {
            case 1:
               userName = loginWithABSUser(portUniqueClientNr);
               break;
            case 2:
               userName  = doLoginAndChangePassword(portUniqueClientNr, ldapSetting);
               break;
            case 3:
               userName  = doLoginAndChangePassword(portUniqueClientNr, ldapSetting);
               break;
            default:
               break;
         }
      }
      else {
        userName = loginWithABSUser(portUniqueClientNr);
      }
      return userName;
    }

  public static void authenticateDomainUserSavedInLDAPSettings(LDAPSettings ldapSetting) {
    try {
       // Binds with the stored bind user to hostname:portnumber; for host "h" and port 389 the
       // address is "h:389". On success the context is kept in LDAPInfo.
       LdapContext ctx = new LDAPConnectionFactory().
           getLDAPConnection().
           authenticate(ldapSetting.getHostname() + ":" + ldapSetting.getPortnumber(),
                        ldapSetting.getBindUsername(),
                        ldapSetting.getBindPassword(),
                        ldapSetting.getRdnAttribute(),
                        ldapSetting.getFqDomainName(),
                        ldapSetting.getDomain()
           );
       LDAPInfo.getInstance().setLdapContext(ctx);
   }
   catch (Exception e) {
       String errorMessage;
       // Wrong bind credentials and other connection errors get different messages; both are
       // logged.
       if (e instanceof AuthenticationException) {
           errorMessage = (ABSResourceBundle.getBundle("MainFrame_Res")).getString(
                   "msgErrorLDAPWrongBindCredential");
       }
       else {
           errorMessage = (ABSResourceBundle.getBundle("MainFrame_Res")).getString(
                   "msgErrorLDAPConnection");
       }
       ExceptionHandler.handleWithLogOnly(e, errorMessage);
       // Reads the settings back from LDAPInfo, so setLdapSettings must have run first. A login
       // type other than 1 is switched to 1 after a warning, so login falls back to local
       // accounts.
       if (LDAPInfo.getInstance().getLdapSettings().getLoginType() != 1) {
           JOptionPane.showMessageDialog(null, errorMessage, "Warning", JOptionPane.WARNING_MESSAGE);
           LDAPInfo.getInstance().getLdapSettings().setLoginType(1);
       }
   }
  }

  private static String loginWithABSUser(String portUniqueClientNr) {
    String userName = null;
    // Debug working mode always shows the login dialog.
    if(ExceptionHandler.isDebugWorkingMode()) {
       userName = doLoginAndChangePassword(portUniqueClientNr, null);
    }
    else {
      // With -U the hidden login runs with the given user or, when none was given, the last user.
      // A failed hidden login clears isAutoLoginParameter, so the check below then shows the
      // dialog.
      if(isAutoLoginParameter) {
         if(autoLoginUserName == null) {
            autoLoginUserName = LastUserProperties.getUserName();
         }
         userName = doAutoLoginHidden();
      }
      if(!isAutoLoginParameter) {
         userName  = doLoginAndChangePassword(portUniqueClientNr, null);
      }
    }
    return userName;
  }

  private static String doLoginAndChangePassword(String portUniqueClientNr, LDAPSettings ldapSettings) {
        String userName = null ;
        boolean ok = false;
        // The workstation code stored in the property file is passed to the login dialog.
        String workstationFromPropFile  = prop.getProperty("StationNumber",false);
        // Without LDAP settings the login mode is 1.
        int loginMode = LDAPInfo.getInstance().getLdapSettings()!=null?LDAPInfo.getInstance().getLdapSettings().getLoginType():1;
        while(!ok) {

           // The dialog subclass puts the -U user name into the user field instead of the
           // remembered user.
           JABSLogin dialog = new JABSLogin(MainFrame.splashScreen, false, false, Integer.parseInt(MainFrame.portUniqueClient),true,workstationFromPropFile, loginMode, ldapSettings) {
              @Override
              protected void restoreLastUser() {
                 if(MainFrame.autoLoginUserName != null) {
                    lastUser = MainFrame.autoLoginUserName;
                    JABSLogin.txtUserName.setText(MainFrame.autoLoginUserName);
                 }
                 else {
                    super.restoreLastUser();
                 }
              }
           };
           businessUnitFromloginScreen = dialog.getSelectedBusinessUnit();
           try {
              // getUserName throws ChangePasswordException when the password must be changed
              // first.
              businessUnitFromloginScreen = dialog.getSelectedBusinessUnit();
              userName = dialog.getUserName() ;
              ok = true;
           }
           catch (ChangePasswordException cpe) {
              dialog.setVisible(false);
              String uName = JABSLogin.txtUserName.getText();
              try {
                  // The user's language is applied before the change-password dialog so it appears
                  // in that language.
                  Language systemUserLanguage = ProxyAppServer.getInstance().getApplicationAccessMgr().getLanguageFromSystemUser(uName);

                  ABSSettings.setCurrentLanguageForMenu(systemUserLanguage);
                  ProxyAppServer.getInstance().setCurrentLanguage(ABSSettings.getCurrentLanguage());
                  Locale.setDefault(systemUserLanguage.getLocale());
              }
              catch (Exception e) {
                 ExceptionHandler.handle(e);
              }
              if (uName != null) {
                 uName = uName.toUpperCase();
              }
              try {
                 // Workstation settings are loaded now because the change-password dialog runs
                 // before the normal startup path reaches this step.
                 retrieveWorkstationSettings();
              }
              catch (Exception e) {
                 ExceptionHandler.handleWithLogOnly(e, "");
              }
              JABSChangePassword cpwdDialog = new JABSChangePassword(MainFrame.splashScreen, false, uName, null, Integer.parseInt(portUniqueClientNr), cpe.getType());
              cpwdDialog.setVisible(true);
              userName = cpwdDialog.getUserName();
              cpwdDialog.dispose();
              // The loop ends when a name comes back; a cancelled change shows the login dialog
              // again.
              ok = userName != null;
           }
           // Each round lowers the login mode by one until it reaches 1. For example mode 3
           // becomes 2 and then 1 over repeated rounds.
           if(loginMode != 1) {
               loginMode--;
           }
        }
        return userName;
    }

    private static String doAutoLoginHidden() {
        return loginHidden(true);
    }

    private static String loginHidden() {
        return loginHidden(false);
    }

    private static String loginHidden(boolean isAutoLogin) {
        // "0" is used as the station number unless the property file can be opened, in which case
        // the static station number is used.
        String stationNumber = "0";
        boolean ok = false;
        try {
            ok = false;
            try {
              Properties prop = new Properties();
              FileInputStream fis = new FileInputStream(MainFrame.getPropertyFileName());
              prop.load(fis);
              fis.close();
              stationNumber = MainFrame.getStationNumber();
              prop = null;
            }catch (IOException ex) {
            }
            String usrName = MainFrame.autoLoginUserName;
            if(usrName  != null) {
               usrName = usrName.trim().toUpperCase();
            }
            // Auto-login logs in as the -U user with a null password; otherwise it logs in as
            // SYSADM with password SYSADM.
            ProxyAppServer.getInstance().login(isAutoLogin?usrName:"SYSADM", isAutoLogin?null:"SYSADM", false, stationNumber, Integer.parseInt(portUniqueClient), false, searchSettingsByComputerName(), isAutoLogin,true);
            ExceptionHandler.setUserName(ProxyAppServer.getInstance().getUserName());
            ok = true;
            return (ProxyAppServer.getInstance().getUserName());
        } catch (SysUserAlreadyLoggedInException alreadyLoggedIn) {
          // Each failure type gets its own dialog. An invalid user during auto-login instead
          // quietly turns auto-login off so the dialog login follows.
          ExceptionHandler.handleWithDialog(alreadyLoggedIn,"");
        } catch (SysUserLockedOutException userLockedOut) {
          ExceptionHandler.handleWithDialog(userLockedOut,"");
        } catch (ChangePasswordException cpe) {
            // During auto-login a required password change is offered right away; ok follows
            // whether a name came back.
            if(isAutoLogin) {
               String usrName = MainFrame.autoLoginUserName;
               if(usrName  != null) {
                  usrName = usrName.trim().toUpperCase();
               }

               JABSChangePassword cpwdDialog = new JABSChangePassword(MainFrame.splashScreen, false, usrName, null, Integer.parseInt(portUniqueClient), cpe.getType());
               cpwdDialog.setVisible(true);
               usrName = cpwdDialog.getUserName();
               ok = usrName != null;

               cpwdDialog.dispose();
            }
        } catch (InvalidSysUserException invalidUser) {
            if(isAutoLogin) {
              isAutoLoginParameter = false;
            }
            else {
              ExceptionHandler.handleWithDialog(invalidUser,res.getString("msgInvalidUserPass"));
            }
        } catch (InvalidVersionException invalidVersion) {
           ExceptionHandler.handleWithDialog(invalidVersion,res.getString("msgInvalidVersion"));
        } catch (SysAdminException sysAdmin) {
           ExceptionHandler.handleWithDialog(sysAdmin,res.getString("msgInvalidUserSysadmin"));
        } catch (LicenseException lic) {
           ExceptionHandler.handleWithDialog(lic,res.getString("msgConn"));
        }catch (Exception ex) {
           ExceptionHandler.handleWithDialog(ex,res.getString("msgInvalidUserPass"));
        }
        // Without auto-login any failure exits the program. With auto-login a failure only clears
        // isAutoLoginParameter. The method returns the server's user name on success and ""
        // otherwise.
        if(!isAutoLogin) {
            if (!ok) {
                System.exit(0);
            }
        }
        else {
          if (!ok) {
            isAutoLoginParameter = false;
          }
        }
        return "";
    }

  public static boolean searchSettingsByComputerName() {
        return settingsByComputerName;
    }

    public static String getStationNumber() {
        return stationNumber;
    }

   public void actionContactManager(){
     // currentMenuItem is replaced by a stand-alone item whose dialog code names this window. The
     // existing form is reused and refreshed rather than rebuilt.
     currentMenuItem = new MenuItem();
     Dialogs dialog = new Dialogs();
     dialog.setCode("Contact Manager");
     currentMenuItem.setDialogs(dialog);
     if (contactManagerForm == null) {
       contactManagerForm = new ContactManagerForm();
     } else {
       contactManagerForm.refresh();
     }
     contactManagerForm.setVisible(true);
   }

  public void actionServiceRegistration(){
    currentMenuItem = new MenuItem();
    Dialogs dialog = new Dialogs();
    dialog.setCode("Service Charges");
    currentMenuItem.setDialogs(dialog);
    // Unlike the contact manager, the service-charge dialog is always rebuilt; construction
    // failures are reported.
    if (serviceChargesForm != null) {
      serviceChargesForm.dispose();
      serviceChargesForm = null;
    }
    try {
      serviceChargesForm = new TSAppServiceChargeRegistrationDialog(getInstance(),
          -1L,
          -1L,
          -1L, null, null, null, null, null);
    }
    catch (Exception ex) {
      ExceptionHandler.handle(ex);
    }
  }

    private static void showHelpUsage() {
        String usage = "";
        // Builds 14 usage entries. Entries 2, 3, 4, 9 and 10 are indented four spaces, entries 5
        // and 6 are left out, and entry 3 and any other unlisted index use the message key
        // "msgHelp" plus the index. The usage is shown and the program exits.
        for(int i = 0; i < 14; i++){
            if(i == 2 || i == 3 || i == 4 || i == 9 || i == 10){
               usage = usage + "    ";
            }
            switch(i){
                case 0: usage = usage + res.getString("msgHelp0") + ": java obvatia.forms.Main <"+res.getString("msgHelp01")+">\n";break;
                case 1: usage = usage + "-c or -SearchByComputerName - "+res.getString("msgHelp1")+" StationNumber\n";break;
                case 2: usage = usage + res.getString("msgHelp2")+" absclient.properties "+res.getString("msgHelp21")+"\n";break;
                case 5:
                case 6:
                    break;
                case 4: usage = usage + res.getString("msgHelp4")+" StationNumber=1 " + res.getString("msgHelp41") + " StationNumber=computer1 " + res.getString("msgHelp42") + "\n";break;
                case 7: usage = usage + "-o or -OUTSIDE - " + res.getString("msgHelp7") + "\n"; break;
                case 8: usage = usage + "-i or -Install - " + res.getString("msgHelp8") + ".\n"; break;
                case 9: usage = usage + res.getString("msgHelp9")+": java obvatia.forms.Main -I K:/abss/Users/User1 "+res.getString("msgHelp91")+" K:/abss/client/lib "+res.getString("msgHelp92")+"\n";break;
                case 10: usage = usage + res.getString("msgHelp10")+". K:/abss/Users/User1 "+res.getString("msgHelp101")+"\n";break;
                case 11: usage = usage + "-d or -DEBUG - "+res.getString("msgHelp11")+"\n";break;
                case 12: usage = usage + "-h or -Help -"+res.getString("msgHelp12")+"\n";break;
                case 13: usage = usage + "-w <hostName> "+res.getString("msgHelp13")+"\n";
                            break;
                default: usage = usage + res.getString("msgHelp"+i) + "\n";
            }
        }
        JOptionPane.showMessageDialog(null,usage);
        System.exit(0);
    }

    private static void writeInfoInLogFile() throws Exception {
        Runtime rt = Runtime.getRuntime();
        String classPath = System.getProperty("java.class.path");
        ArrayList<String> alClassPath = new ArrayList<>();
        // Class path entries are split on ";", and the Class-Path of client.jar's manifest is
        // split on spaces. Every non-blank entry is logged, marked "not found!" when the file is
        // missing or unreadable.
        int index = classPath.indexOf(";");
        String item = null;
        while (index > -1) {
            item = classPath.substring(0, index);
            alClassPath.add(item);
            classPath = classPath.substring(index + 1);
            index = classPath.indexOf(";");
        }
        String classPathManifest = ABSUtil.getClassPathFromManifestFile(ExceptionHandler.getErrorLog(), "client.jar");
        index = classPathManifest.indexOf(" ");
        while (index > -1) {
            item = classPathManifest.substring(0, index);
            alClassPath.add(item);
            classPathManifest = classPathManifest.substring(index + 1);
            index = classPathManifest.indexOf(" ");
        }
        ExceptionHandler.addToLog("");
        ExceptionHandler.addToLog(ABSUtil.getDateTime());
        ExceptionHandler.addToLog("Client version        " + Version.getInstance().getClientVersion());
        ExceptionHandler.addToLog("Resources version     " + Version.getInstance().getResourcesVersion());
        ExceptionHandler.addToLog("Server version        " + Version.getInstance().getServerVersion());
        ExceptionHandler.addToLog("Remote Server version " + Version.getInstance().getRemoteServerVersion());
        ExceptionHandler.addToLog("OS version            " + System.getProperty("os.name") + " " + System.getProperty("os.version"));
        ExceptionHandler.addToLog("Java JRE version      " + System.getProperty("java.vendor") + " " + System.getProperty("java.version"));
        ExceptionHandler.addToLog("Available memory      " + ABSUtil.getAvailableFreeMemoryInMegaBytes());
        ExceptionHandler.addToLog("Maximum memory        " + rt.maxMemory());
        ExceptionHandler.addToLog("getPropertyFileName   " + MainFrame.getPropertyFileName());
        if (alClassPath != null && alClassPath.size() != 0) {
            Iterator<String> it = alClassPath.iterator();
            boolean first = true;
            while (it.hasNext()) {
                String jarName = it.next();
                if (jarName != null && jarName.trim().length() != 0) {
                    File f = new File(jarName);
                    String exists = f.exists() && f.canRead() ? "" : "not found!";
                    ExceptionHandler.addToLog((first ? "Classpath             " : "                      ") + jarName + " " + exists);
                    first = false;
                }
            }
        } else {
            ExceptionHandler.addToLog("Classpath             " + System.getProperty("java.class.path"));
        }
        ExceptionHandler.addToLog("Workstation number    " + MainFrame.getStationNumber());
        ExceptionHandler.addToLog("Timezone              " + TimeZone.getDefault().getID());
        // The loaded properties are written with a column width of 30, followed by the command
        // line.
        ExceptionHandler.addToLog(res.getString("msgPropSettings") + ":");
        ExceptionHandler.addToLog(ABSUtil.getPropertiesToString(prop, 30));
        ExceptionHandler.addToLog(res.getString("msgEndProp"));
        ExceptionHandler.addToLog(res.getString("msgStartProp") + ":" + parameters);

        ExceptionHandler.addToLog(" ");
    }

    public JABSMenuBar getABSMenuBar() {
        return menuBar;
    }

   public static Point getCenterPoint(Component componentToCenter, Component abssoluteComponent) {
        // Centers relative to the reference component, not the screen, and returns a point in its
        // coordinates. A 200x100 child in an 800x600 parent gives (300, 250). The child size is
        // clamped to the parent first.
        Dimension screenSize = abssoluteComponent.getSize();
        Dimension frameSize = componentToCenter.getSize();
        if (frameSize.height > screenSize.height) {
            frameSize.height = screenSize.height;
        }
        if (frameSize.width > screenSize.width) {
            frameSize.width = screenSize.width;
        }
        return new Point((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
    }

    public EmbeddedPanelIC getInstanceCurrentForm() {
        // null when no form is selected.
        if (currentForm == -1)
            return null;
        else
            return rightPanelForm[currentForm];
    }

    public static boolean isCloseAllOtherForms() {
        // Forms can check it during actionDestroy to tell a "close others" from a single close.
        return bCloseOtherForms;
    }

    public void setResponseTimeFrame(JFrame responseTimeFrame) {
        this.responseTimeFrame = responseTimeFrame;
    }

    public JFrame getResponseTimeFrame() {
        return responseTimeFrame;
    }

    public void actionGetFocusOnSearchSideField() {
        // Moves the focus to the side search field with its text selected for typing over.
        searchField.requestFocus();
        searchField.selectAllText();
    }

    public void refreshSideBarForNewLook(){
      // Reopens the second group from the top, as at startup, when there are at least two.
      if(sideBar.getButtons() != null && sideBar.getButtons().size() > 1 ){
         this.sideBar.displayInitialPosition(1,true);
         this.sideBar.displayFinalPosition();
      }
    }

    public void refreshMenuItemsForNewLook(boolean showFactoryDescription) {
        // Reloads the search field's items, using factory descriptions when asked.
        searchField.populate(showFactoryDescription);
    }

 public void actionCloseTab(ActionEvent ae) {
    // Closes the selected tab and then selects a neighbour. It relies on currentForm already
    // matching the selected tab.
    JTabbedPane tabbedPane = MainFrame.getInstance().getTabPanes();
    Component component =  tabbedPane.getSelectedComponent();
    int index = tabbedPane.indexOfComponent(component);
    int selectedTabbed = tabbedPane.getSelectedIndex();
    int i=index+1;
    tabbedPane.setSelectedIndex(index);
    if(tabbedPane.getComponentCount() > 1) {
      closeTabActionListener.actionPerformed(ae);
    }

    // When a tab still exists at the closed index, the previous one is selected (or the old
    // selection when the first tab was closed); otherwise tab 0. For tabs A, B, C, "+", closing B
    // selects A.
    if(tabbedPane.getComponentCount() > 1) {
     if(tabbedPane.getComponentCount() > index && tabbedPane.getComponent(index) != null) {
        tabbedPane.setSelectedIndex(index == 0? selectedTabbed : index - 1);
     }
     else {
       tabbedPane.setSelectedIndex(0);
     }
    }
    // Gives all components except the last one, the "+" tab, mnemonics starting at key 1: A gets
    // 1, C gets 2.
    for(i=0;i < tabbedPane.getComponentCount() - 1;i++){
      tabbedPane.setMnemonicAt(i, KeyEvent.VK_1 + i);
    }
    revalidate();
    repaint();
  }

  private class SideSearchFieldKeyListener implements KeyListener {

    public void keyTyped(KeyEvent e) {
    }

    /**
     * Up and Down move the highlight in the search list. Shift+Enter opens the highlighted item in
     * a new tab while there are fewer than 10 tabs, and otherwise replaces the current tab. Enter
     * alone always replaces.
     */
    public void keyPressed(KeyEvent e) {

      if (e.getKeyCode() == KeyEvent.VK_DOWN) {
        searchField.increaseHighlightPosition();
        return;
      } else if (e.getKeyCode() == KeyEvent.VK_UP) {
        searchField.decreaseHighlightPosition();
        return;
      } else if (e.getKeyCode() == KeyEvent.VK_ENTER && e.isShiftDown() && searchField.getHighlightIndex() > -1) {
        MenuItem highlightedButton = getHighlightedButton();
        searchField.resetHighlightIndex();
        if (countTabsWithoutTabPlus() < 10) {
          openMenuItem(highlightedButton, true, false);
        } else {
          openMenuItem(highlightedButton, false, true);
        }
        return;
      } else if (e.getKeyCode() == KeyEvent.VK_ENTER && searchField.getHighlightIndex() > -1) {
        MenuItem highlightedButton = getHighlightedButton();
        searchField.resetHighlightIndex();
        openMenuItem(highlightedButton, false, true);
        return;
      }
    }

    public void keyReleased(KeyEvent e) {
      // Reopens the first group at every key release.
      sideBar.displayInitialPosition(0, true);
      sideBar.displayFinalPosition();

      // filter only for an empty search text or at least two characters
      if (e.getKeyCode() != KeyEvent.VK_DOWN && e.getKeyCode() != KeyEvent.VK_UP && (searchField.getText().length() >= 2 || searchField.getText().length() == 0)) {
        // Filters only when the search text is empty or at least two characters long, so a single
        // character leaves the previous filter. Buttons whose text contains the text,
        // case-insensitively, stay visible: "cu" keeps "Customer" and "Customer Contract".
        for (int i = 0; i < searchField.getIconButtons().size(); i++) {
          if (searchField.getIconButtons().get(i).getBtnText().toLowerCase().contains(searchField.getText().toLowerCase())) {
            searchField.getIconButtons().get(i).setVisible(true);
          } else {
            searchField.getIconButtons().get(i).setVisible(false);
          }
        }

        searchField.sortIcons(searchField.getText());


        // The highlight resets only when the text changed, so arrow keys keep it.
        if (searchField.isSearchTextChanged()) {
          searchField.resetHighlightIndex();
        }
      }
    }

    private MenuItem getHighlightedButton() {
      return searchField.findHighlightedMenuItem();
    }
  }

  /**
   * Closes all forms except the current one and the wizard forms.
   */
  public class CloseOthersActionListener extends CloseTabActionListener {

    public CloseOthersActionListener() {
      super();
    }

    /**
     * @param e for the ActionListener interface
     */
    public void actionPerformed(ActionEvent e) {

      // Does nothing when no form is selected.
      if (MainFrame.this.currentForm == -1) {
        return;
      }
      // exitWorkflowWizard is cleared so the base close also keeps wizard tabs.
      setExitWorkflowWizard(false);

      setReplaceForm(false);
      bCloseOtherForms = true;
      int sav = MainFrame.this.currentForm;


      // Closes from the last slot down, skipping the saved slot and wizards. With four forms and
      // slot 2 kept, it closes 3, skips 2, then closes 1 and 0, and each close below the kept form
      // shifts it down one slot. Wizard checks read slots below i, which the downward order has
      // not shifted yet.
      for (int i = MainFrame.this.noOfForms - 1; i > -1; i--) {
        MainFrame.this.currentForm = i;

        // Do not close the form if it is wizard
        MenuItem menuItem = menuItems[i];

        boolean isWizard = (menuItem != null) ? menuItem.isForWizard() : false;
        if (i != sav && !isWizard) {
          // A vetoed close simply returns, because frameIsClosing is false here, and the loop
          // continues with the next slot.
          super.actionPerformed(e);
        }
      }
      bCloseOtherForms = false;
      updateClientMemoryUsageInformation();
    }
  }

  public class CloseTabActionListener implements ActionListener {

    /**
     *
     * @param e for the ActionListener interface
     */
    public void actionPerformed(ActionEvent e) {
      debugTabChanged("CloseTabActionListener", currentForm);

      // Closes the form in slot currentForm. Wizard forms close only while exitWorkflowWizard is
      // set.
      if (currentForm == -1) {
        return;
      }

      // Do not close the form if it is wizard
      if ((currentForm < 0 || menuItems[currentForm] == null || !menuItems[currentForm].isForWizard()) || exitWorkflowWizard) {

        // sav is the slot being closed.
        setReplaceForm(false);
        int sav = currentForm;

        // close current panel

        if (!rightPanelForm[sav]
          .actionDestroy()) { // close

          // Force checking of a mod in progress
          if (frameIsClosing) {
            // Inside emptyRightPanel a veto must stop the whole loop, so it is thrown; otherwise
            // the single close is just cancelled.
            throw new ModificationInProgressException();
          }

          return;
        }

        ABSUtil.tryToRunGc();

        markButtonSelected(false);
        // With tabs, the form's tab is removed; the "+" tab is re-added at the end when at least
        // two tabs remain, the frame is not closing and the last tab is not already "+". Without
        // tabs the lone card is removed instead.
        if (tabPane.getTabCount() > 0) {
          // remove the tab for the right panel menu item
          tabPane.removeTabAt(sav);

          // put the TabPlus tab at the last position
          if (tabPane.getTabCount() >= 2 && !frameIsClosing && !isTabPlus(tabPane.getComponentAt(tabPane.getTabCount() - 1))) {
            addTabPlus();
          }

          tabPane.repaint();

          // close comports after closing dialog
          closeComports(sav);
          refreshStatusBarCounter(sav);
        } else {
          // remove the card for the right panel menu item
          if (rightPanelForm[0] != null) {
            internalAppPanel.remove((Component) rightPanelForm[0]);
          }
        }

        // A closing delivery-note screen restores the default font, and the server is told the
        // form is closed; a failure of that call is only logged.
        if (ABSSettings.getCurrentOpenedForm() != null) {

          if (ABSSettings.getCurrentOpenedForm().equals("DeliveryNote") || ABSSettings.getCurrentOpenedForm().equals("BulkDeliveryNote")) {
            ABSSettings.setDefaultFont();
            repaint();
          }

          try {
            ProxyAppServer r = ProxyAppServer.getInstance();
            r.getAppServerMgr().registerFormName(r.getCurrentSysUserID(), false, ABSSettings.getCurrentOpenedForm());
          } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
          }
        }

        // move the contents to the previous form 
        // if it were not in the last entry
        if (sav < noOfForms - 1) {
          // Slots above sav move down by one, and each moved form learns its new tab index.
          // Closing B in A, B, C leaves A in slot 0 and C in slot 1, and the old last slot is
          // cleaned.
          for (int i = sav; i < noOfForms - 1; i++) {
            menuItems[i] = menuItems[i + 1];
            rightPanelForm[i] = rightPanelForm[i + 1];

            if (rightPanelForm[i] != null) {
              rightPanelForm[i].setParentTabbedPane(tabPane, i);
            }
          }

          if (noOfForms - 1 > 0) {
            cleanUpForm(noOfForms - 1);
          }
        }

        // close the last form
        if (sav == noOfForms - 1) {
          // When the last slot was closed there is nothing to shift, and it is cleaned directly.
          cleanUpForm(sav);
        }

        // clean up the unused slots
        for (int i = noOfForms; i < 11; i++) {
          // Slots from the old count up to 10 are also cleaned.
          cleanUpForm(i);
        }

        if (noOfForms > 0) {
          noOfForms--;		// what remains is in 0..noForms-1
        }

        // The new current form follows the tab pane's selection.
        currentForm = tabPane.getSelectedIndex();

        // The newly selected non-wizard form becomes the current form and the last used dialog.
        if (currentForm >= 0 && menuItems[currentForm] != null && !menuItems[currentForm].isForWizard()) {
          ABSSettings.setCurrentOpenedForm(menuItems[currentForm].getDialogs().getCode());
          saveLastUsedDialog(menuItems[currentForm]);
        }

        // only one form is left, so it is shown without the tab pane
        if (noOfForms == 1) {

          // With one form left, it moves from the tab pane back to card "UNU", gets its ports and
          // becomes slot 0.
          tabPane.remove((Component) rightPanelForm[0]);
          internalAppPanel.add((Component) rightPanelForm[0], "UNU");	// add the last
          rightPanelForm[0].setParentTabbedPane(null, 0);

          cardLayout.show(internalAppPanel, "UNU");
          openComports(0);
          currentForm = 0; 	// back in the first
          markButtonSelected(true);
        }

        // update memory usage information
        updateClientMemoryUsageInformation();
      }
    }
  }

  private void cleanUpForm(int i) {

    // Skips negative indexes and indexes above 11.
    if (i < 0 || i > 11) { // index does not exist
      return;
    }

    if (rightPanelForm[i] != null) {
      rightPanelForm[i].cleanUpAllComponents();
    }

    // throw away called every time to allow full garbage collector to find unused
    rightPanelForm[i] = null;
    menuItems[i] = null;
    ABSUtil.tryToRunGc();
  }

  private class SideBtnIconMouselistener extends MouseAdapter {
    
    /**
     * Each listener loads its own copy of MainFrame_Res.
     */
    ABSResourceBundle res = ABSResourceBundle.getBundle("MainFrame_Res");

    private JPopupMenu popupMenu = new JPopupMenu();
    /**
     * items[0] opens in place (replace) and items[1] opens in a new tab; the popup lists "open
     * new" first.
     */
    private JMenuItem[] items = new JMenuItem[2];

    private MenuItem mi;

    SideBtnIconMouselistener(MenuItem mi) {
      super();
      items[0] = new JMenuItem();
      items[0].setText(res.getString("lblOpen"));
      items[0].addActionListener(new SideBtnActionListener(mi, false));
      items[1] = new JMenuItem();
      items[1].setText(res.getString("lblOpenNew"));
      items[1].addActionListener(new SideBtnActionListener(mi, true));
      this.mi = mi;
      popupMenu.add(items[1]);
      popupMenu.add(items[0]);
      popupMenu.addPopupMenuListener(new PopupMenuListener() {

        public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
        }

        public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
          // Closing or cancelling the popup clears popupVisible so the overlay can appear again.
          popupVisible = false;
        }

        public void popupMenuCanceled(PopupMenuEvent e) {
          popupVisible = false;
        }
      });
    }

    public void mousePressed(MouseEvent e) {

      // Right click shows the popup just below the button. "Open new" is enabled only while there
      // are fewer than 10 tabs. A visible overlay is hidden and popupVisible keeps eventDispatched
      // from showing it again while the popup is open.
      if (e.getButton() == e.BUTTON3) {// for right click mouse

        // item "open new" will be enabled if there less than 10 forms
        items[1].setSelected(true);
        items[1].setEnabled((countTabsWithoutTabPlus() < 10));

        popupMenu.show((JButton)e.getSource(), 0, 10);
        // glassPane remove when popupMenu is visible
        if (glassPane.isVisible()) {
          glassPane.setVisible(false);
          popupVisible = true;
        }
      }
      // Middle click opens directly: a new tab while fewer than 10 tabs exist, otherwise it
      // replaces the current tab.
      if (e.getButton() == e.BUTTON2) {// for middle click mouse           
        if (countTabsWithoutTabPlus() < 10) {
          openMenuItem(mi, true, false);
        } else {
          openMenuItem(mi, false, true);
        }
      }
    }
  }

  /** true when class s is c or derives from it */
  public boolean isClassDerivedFrom(Class s, Class c) {

    // Walks the superclass chain, so X derives from itself and from Object; null for s returns
    // false.
    while (s != null) {
      if (s == c) {
        return true;
      }
      s = s.getSuperclass();
    }
    return false;
  }

  private void setCommonReportingSettings() {

    try {

      // EXPORTCHARSET falls back to -1 when it cannot be read.
      int asciiCharset = -1;
      try {
        asciiCharset = ProxyAppServer.getInstance().getIntegerSettingValue("EXPORTCHARSET");
      } catch (Exception e) {
        asciiCharset = -1;
      }

      ABSSettings.readAllReportServerClustersByForm();

      // Report-server logging is on only for the text "true" in any case.
      String rptSrvClusterLogging = prop.getProperty("ReportServerLogging", "false", false);
      boolean rptSrvClusterLoggingEnabled = "true".equalsIgnoreCase(rptSrvClusterLogging);

      PrintingEngineManager r = PrintingEngineManager.getInstance();

      r.setZoom(LastUserProperties.getZoomLevelPreviewerNew());

      ReportServer rs;


      // Same report-server defaults as in mainFunction: host NSReportServerHost or NSServer, HTTP
      // 9000, RMI NSReportServerRMIPort, NSRMIreportport or 2004.
      rs = new ReportServer();
      rs.setActive(false);
      rs.setHostName(prop.getProperty("NSReportServerHost", prop.getProperty("NSServer", false)));
      rs.setDescription(rs.getHostName());
      rs.setPortNumber(Integer.parseInt(prop.getProperty("NSReportServerHTTPPort", "9000")));
      rs.setRMIPortNumber(Integer.parseInt(prop.getProperty("NSReportServerRMIPort", prop.getProperty("NSRMIreportport", "2004"))));

      // Print logging records the user name, the workstation code and the business unit code.
      PrintingEngineManager.DbLoggingInfo dbLoggingInfo = new PrintingEngineManager.DbLoggingInfo(ProxyAppServer.getInstance().getSysUserProfile().getName(), ABSSettings.getWorkstationSettings().getCode(), ABSSettings.getCurrentBusinessUnit().getCode());

      r.initializeConfiguration(ProxyAppServer.getInstance(), LastUserProperties.getZoomLevelPreviewer(),
        rptSrvClusterLoggingEnabled, true, ABSUtil.getCharsetForSystemSetting(asciiCharset), dbLoggingInfo, rs, rs.getHostName(), Integer.valueOf(rs.getPortNumber()));
      r.setWorkstationCluster(ABSSettings.getWorkstationSettings().getReportServerCluster());
      r.setClosePreviewAfterPrint(true);
      r.setWorkstationCode(ABSSettings.getWorkstationSettings());

    } catch (Exception exc) {
      // Any failure is reported, and the SendReports RMI port is still set from the properties
      // afterwards.
      ExceptionHandler.handle(exc, "Error.Cannot setup common properties to Report Engine");
    }

    SendReports.setReportServerRMIport(prop);
  }

  /*
  Centers the frame to middle of user screen.
   */
  public static void centerDialog(java.awt.Frame frameToCenter) {

    // Centers on the screen after clamping the frame to the screen size; an 800x600 frame on
    // 1920x1080 goes to (560, 240).
    Dimension screenSize = null;
    screenSize = Toolkit.getDefaultToolkit().getScreenSize();

    Dimension frameSize = frameToCenter.getSize();
    if (frameSize.height > screenSize.height) {
      frameSize.height = screenSize.height;
    }
    if (frameSize.width > screenSize.width) {
      frameSize.width = screenSize.width;
    }
    frameToCenter.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
  }

  /**
   * Centers the dialog to middle of user screen.
   * @param frameToCenter the dialog to center
   */
  public static void centerDialog(java.awt.Dialog frameToCenter) {

    // Same formula as the Frame version.
    Dimension screenSize = null;
    screenSize = Toolkit.getDefaultToolkit().getScreenSize();

    Dimension frameSize = frameToCenter.getSize();
    if (frameSize.height > screenSize.height) {
      frameSize.height = screenSize.height;
    }
    if (frameSize.width > screenSize.width) {
      frameSize.width = screenSize.width;
    }
    frameToCenter.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
  }

  public static String getPath() {
    // The user config folder, also used as the directory of absclient.properties.
    return folders.getUserConfigFolder();
  }

  /**
   * Refreshes the business unit text, closes the open dialogs and
   * reopens an InScan or OutScanSortBatch form if one was open.
   */
  public void actionPlantDepartment() {

    statusBarPanel.refreshBUText();
    // used to lookup for InScan or OutScan forms
    MenuItem mi = null;
    // Finds an open InScan or OutScanSortBatch form; when several exist, the highest slot wins.
    if (noOfForms > 0) {
      int nr = menuItems.length;
      for (int i = 0; i < nr; i++) {
        if (menuItems[i] != null) {
          if (menuItems[i].getDialogs().getCode().equals("InScan") || menuItems[i].getDialogs().getCode().equals("OutScanSortBatch")) {
            mi = menuItems[i];
          }
        }
      }
    }

    // All forms and side windows are closed whatever they return, and the scan form found is then
    // reopened on its own (neither append nor replace) for the new plant department.
    emptyRightPanel();
    closeExternalDialogs();

    if (mi != null) {
      actionSideIconButtonClick(mi, false, false);
    }
  }

  public void closeTab() {
    // Closes whatever slot currentForm points to.
    closeTabActionListener.actionPerformed(null);
  }

  /**
   * if the workflow wizard was closed, then the last form opened must be closed
   */
  public void removeLastForm() {
    // close current panel
    if (!rightPanelForm[currentForm].actionDestroy()) { // close

      return;
    }

    // Reached only when the current form agreed to close. The form is unregistered at the server,
    // its tab (or the lone card) is removed and the count drops by one.
    ABSUtil.tryToRunGc();

    if (ABSSettings.getCurrentOpenedForm() != null) {
      ProxyAppServer r = ProxyAppServer.getInstance();
      r.getAppServerMgr().registerFormName(r.getCurrentSysUserID(), false, ABSSettings.getCurrentOpenedForm());
    }

    // remove the tab for the right panel menu item
    int index = currentForm;

    if (tabPane.getTabCount() > 0) {
      tabPane.removeTabAt(index);
    } else {
      // remove the card for the right panel menu item
      internalAppPanel.remove((Component) rightPanelForm[0]);
    }

    noOfForms--;
  }

  /**
   * Registers or unregisters the form name for the current user
   * at the application server.
   */
  public void registerFormName(boolean register, String formName) {
    // Tells the server that the current user opened (true) or closed (false) the named form.
    ProxyAppServer r = ProxyAppServer.getInstance();
    r.getAppServerMgr().registerFormName(r.getCurrentSysUserID(), register, formName);
  }

  /**
   * Writes the flag screen and work order screen position and size
   * to the user config file.
   */
  public void updateFlagPositionConfigFile() {
    try {
      ABSProperties propFlagScreen = new ABSProperties();
      String fileName = folders.getUserConfigFolder() + flagScreenPropFileName;

      // A missing file is created empty so the load succeeds; then the six geometry keys are
      // overwritten and other keys in the file are kept.
      try {
        propFlagScreen.load(fileName);
      } catch (FileNotFoundException fnf) {
        OutputStreamWriter fileOutput = new OutputStreamWriter(new FileOutputStream(fileName, false));
        fileOutput.close();
        propFlagScreen.load(fileName);
      }

      propFlagScreen.setProperty("FlagScreenPositionY",
        String.valueOf(ABSSettings.getFlagScreenYCoordinate()));
      propFlagScreen.setProperty("FlagScreenPositionX",
        String.valueOf(ABSSettings.getFlagScreenXCoordinate()));
      propFlagScreen.setProperty("FlagScreenWidth",
        String.valueOf(ABSSettings.getFlagScreenWidth()));
      propFlagScreen.setProperty("FlagScreenHeight",
        String.valueOf(ABSSettings.getFlagScreenHeight()));
      propFlagScreen.setProperty("WOScreenWidth",
        String.valueOf(ABSSettings.getWoScreenWidth()));
      propFlagScreen.setProperty("WOScreenHeight",
        String.valueOf(ABSSettings.getWoScreenHeight()));

      propFlagScreen.store(folders.getUserConfigFolder()
        + flagScreenPropFileName, null);

    } catch (Exception e) {
      ExceptionHandler.handle(e);
    }
  }

	
	
	private void readFlagPositionConfigFile()
	{
		try
		{
			ABSProperties propFlagScreen = new ABSProperties();
			String fileName = folders.getUserConfigFolder() + flagScreenPropFileName;

			// Defaults: 0 for every flag-screen value and 750x550 for the work-order screen. Each
			// key is parsed on its own, so a bad value such as "abc" only resets that one field to
			// its default.
			int x = 0;
			int y = 0;
			int height = 0;
			int width = 0;
			int woWidth = 750;
			int woHeight = 550;
			
			try
			{
				propFlagScreen.load(fileName);
			}

			// file doesn't exists
			catch (FileNotFoundException fnf)
			{
				// A missing file is created empty and read, which leaves all defaults in place.
				OutputStreamWriter fileOutput = new OutputStreamWriter(
						new FileOutputStream(fileName, false));
				fileOutput.close();
				propFlagScreen.load(fileName);
			}

			try
			{
				String hlp = propFlagScreen.getProperty("FlagScreenPositionX");
				if (hlp != null)
					x = Integer.parseInt(hlp);
			}

			catch (NumberFormatException nfe)
			{
				x = 0;
			}
			
			try
			{
				String hlp = propFlagScreen.getProperty("FlagScreenPositionY");
				if (hlp != null)
					y = Integer.parseInt(hlp);
			}

			catch (NumberFormatException nfe)
			{
				y = 0;
			}
			
			try
			{
				String hlp = propFlagScreen.getProperty("FlagScreenHeight");
				if (hlp != null)
					height = Integer.parseInt(hlp);
			}

			catch (NumberFormatException nfe)
			{
				height = 0;
			}
			
			try
			{
				String hlp = propFlagScreen.getProperty("FlagScreenWidth");
				if (hlp != null)
					width = Integer.parseInt(hlp);
			}

			catch (NumberFormatException nfe)
			{
				width = 0;
			}

			try
			{
				String hlp = propFlagScreen.getProperty("WOScreenWidth");
				if (hlp != null)
					woWidth = Integer.parseInt(hlp);
			}

			catch (NumberFormatException nfe)
			{
				woWidth = 750;
			}
			
			try
			{
				String hlp = propFlagScreen.getProperty("WOScreenHeight");
				if (hlp != null)
					woHeight = Integer.parseInt(hlp);
			}

			catch (NumberFormatException nfe)
			{
				woHeight = 550;
			}
			
			ABSSettings.setFlagScreenXCoordinate(x);
			ABSSettings.setFlagScreenYCoordinate(y);
			ABSSettings.setFlagScreenHeight(height);
			ABSSettings.setFlagScreenWidth(width);
			
			ABSSettings.setWoScreenHeight(woHeight);
			ABSSettings.setWoScreenWidth(woWidth);
			
		}
		catch(Exception e)
		{
		  ExceptionHandler.handle(e);
		}
	}

	
	private void readCustomRuntimePropertiesConfigFile()
	{
		try
		{
			ABSProperties propCustomProps = new ABSProperties();
			// Same create-if-missing step as the flag file.
			String fileName = folders.getUserConfigFolder() + customPropFileName;

			try
			{
				propCustomProps.load(fileName);
			}

			// file doesn't exists
			catch (FileNotFoundException fnf)
			{
				OutputStreamWriter fileOutput = new OutputStreamWriter(
						new FileOutputStream(fileName, false));
				fileOutput.close();
				propCustomProps.load(fileName);
			}

			// The path is null when the key is absent.
			String hlp = propCustomProps.getProperty("LastExportReportsPath");
			ABSSettings.setLastExportReportsPath(hlp);
			
		}
		catch(Exception e)
		{
		  ExceptionHandler.handle(e);
		}
	}

	
	public void updateCustomRuntimePropertiesConfigFile()
	{
		try
		{
			ABSProperties propCustomProps = new ABSProperties();
			String fileName = folders.getUserConfigFolder() + customPropFileName;

			try
			{
				propCustomProps.load(fileName);
			}

			// file doesn't exists
			catch (FileNotFoundException fnf)
			{
				OutputStreamWriter fileOutput = new OutputStreamWriter(
						new FileOutputStream(fileName, false));
				fileOutput.close();
				propCustomProps.load(fileName);
			}

			//export reports last path
			String hlp = ABSSettings.getLastExportReportsPath();
			// A null path is stored as an empty string, so after one save the next read returns ""
			// rather than null.
			if (hlp == null)
				hlp = "";
			propCustomProps.setProperty("LastExportReportsPath", String.valueOf(hlp));

			
			propCustomProps.store(fileName, null);
		}
		catch(Exception e)
		{
		  ExceptionHandler.handle(e);
		}
	}

	
	public static boolean isDebugForComPorts() {
		// Set only by -DEBUGCOMPORTS.
		return debugForComPorts;
	}

	/**
	 * Running number of logged exceptions, kept for the life of the frame, so numbering continues
	 * across calls.
	 */
	private int noOfExceptionWritten = 0;

	public void updateDebugComPortsFile(ArrayList operations) 
	{
		// Writes only with -DEBUGCOMPORTS and a non-empty list. Every element must be an
		// Exception, since each is cast.
		if (!debugForComPorts || operations == null || operations.size() == 0)
			return;
		FileOutputStream fos = null;
		OutputStreamWriter osw = null;
		try
		{
			File logFolder=new File(ABSFolders.getInstance().getUserLogFolder());
			String printFileName="DebugComPorts" + ".log";
			File file = new File(logFolder, printFileName);
			// createNewFile makes sure the file exists, so the stream always opens in append mode
			// and earlier entries are kept.
			file.createNewFile();
			
			fos = new FileOutputStream(file.getAbsolutePath(), file.exists());
			osw = new OutputStreamWriter(fos);
			
			StringBuilder builder = new StringBuilder();
			Iterator it = operations.iterator(); 
			Exception ex = null;
			StackTraceElement[] tr = null;
			StackTraceElement el = null;
			String hlp = "";
			while (it.hasNext()) {
				ex = (Exception)it.next();
				noOfExceptionWritten++;
				tr = ex.getStackTrace();
				// Each exception gets a line with its padded number and message, followed by its
				// frames.
				hlp = ABSUtil.LeftPad("" + noOfExceptionWritten, 4);  
				ABSUtil.concatenateStringsToStringBuilder(builder, new String[]{hlp, " " , ex.getMessage(), " \n "});
				for (int k = 0; k < tr.length; k++) {
					el = tr[k];
					// Only frames whose class name contains "obvatia" are written, which keeps
					// library and JDK frames out of the log. Each line carries the same four-wide
					// number as its exception.
					if (el != null && el.getClassName() != null && el.getClassName().indexOf("obvatia") >= 0) {
						ABSUtil.concatenateStringsToStringBuilder(builder, new String[]{hlp, "      ", el.getClassName(), ".", el.getMethodName() , "(", String.valueOf(el.getLineNumber()), ") \n " });
					}
				}
			}
			// The whole batch is written at once; an IOException is only logged, and both streams
			// are closed in finally.
			osw.write(builder.toString());
			osw.flush();
		}
		catch (IOException ex)
		{
		  ExceptionHandler.handleWithLogOnly(ex, "");
		}
		finally
		{
			try {
				if (osw != null) {
					osw.close();
				}
				
				if (fos != null) {
					fos.close();
				}
			} catch (Exception e) {
			}
		}
	}

	public void actionDashBoard(){
		// Replaces currentMenuItem with a stand-alone item for the dashboard. A dashboard without
		// a table is closed and rebuilt; otherwise it is refreshed and shown again.
		currentMenuItem=new MenuItem();
		Dialogs dialog=new Dialogs();
		dialog.setCode("Dashboard");
		currentMenuItem.setDialogs(dialog);
			if(dashBoardForm!=null){
				if(dashBoardForm.getDashboardTable()==null){
					dashBoardForm.actionClose();
					dashBoardForm=null;
				}
			}
		if(dashBoardForm==null){
			dashBoardForm=new DashBoardForm();
		}
		else dashBoardForm.refresh();
		dashBoardForm.setVisible(true);
	}

	public void actionExtendedWearerSearch(){
		currentMenuItem=new MenuItem();
		Dialogs dialog=new Dialogs();
		dialog.setCode("ExtendedWearerSearch");
		currentMenuItem.setDialogs(dialog);
		// The wearer search window is always closed and rebuilt, so the null check below always
		// creates a new one.
		if(extendedWearerSearchForm!=null){
			extendedWearerSearchForm.actionCloseForm();
			extendedWearerSearchForm=null;
		}

		if(extendedWearerSearchForm==null){
			extendedWearerSearchForm=new EWSForm();
		}
		
		extendedWearerSearchForm.setVisible(true);	
	}

	
	public void actionClientDashBoard(){
		currentMenuItem=new MenuItem();
		Dialogs dialog=new Dialogs();
		dialog.setCode("ClientSwitchBoard");
		currentMenuItem.setDialogs(dialog);
		// The client switch board is always closed and rebuilt.
		if(clientDashBoard!=null){
			clientDashBoard.actionCloseForm();
			clientDashBoard=null;
		}
		
		if(clientDashBoard==null)
		{
			clientDashBoard=new ClientDashBoardForm();
		}
		clientDashBoard.setVisible(true);
	}

	
	public void actionDepartmentDashBoard(){
		currentMenuItem=new MenuItem();
		Dialogs dialog=new Dialogs();
		dialog.setCode("DepartmentSwitchBoard");
		currentMenuItem.setDialogs(dialog);
		// The department switch board is always closed and rebuilt; actionSideIconButtonClick also
		// opens it through this method.
		if(departmentDashBoard!=null){
			departmentDashBoard.actionCloseForm();
			departmentDashBoard=null;
		}
		
		if(departmentDashBoard==null)
		{
			departmentDashBoard=new DepartmentSwitchBoardForm();
		}
		departmentDashBoard.setVisible(true);
	}

	
	/**
	 * Returneaza numarul de taburi deschise.
	 */
	public byte getOpenedTabNumber()
	{
		// Includes the "+" tab.
		return (byte) tabPane.getTabCount();
	}

	/**
	 * Returneaza numarul tab-ului selectat.
	 */
	public byte getSelectedTabNumber()
	{
		// -1 when nothing is selected.
		return (byte) tabPane.getSelectedIndex();
	}

	public void increaseNoOfForms(){
		// These change only the counter, not the slot arrays, so callers must keep rightPanelForm
		// and menuItems consistent themselves.
		noOfForms++;
	}

	public void decreaseNoOfForms(){
		noOfForms--;
	}

	public int getNoOfForms() {
		return noOfForms;
	}

	public void setNoOfForms(int noOfForms) {
		this.noOfForms = noOfForms;
	}

	
	public JABSMainTabbedPane getTabPanes() {
		return tabPane;
	}

	
	protected static ArrayList<ServerConfiguration> getAvailableServers() {
		return getAvailableServers(prop);
	}

	
	public static ArrayList<ServerConfiguration> getAvailableServers(PropertiesChecked prop) {
		// Both NSServer and NSPort are read with the required flag, and ABSUtil turns them into
		// the server list.
		String nsServer = prop.getProperty("NSServer", true);
		String nsPort = prop.getProperty("NSPort", true);
		
		return ABSUtil.parseAvailableServers(nsServer, nsPort);
	}

	public boolean closeExternalDialogs() {
		// Closes every side window that was opened and always returns true. The fields are not
		// cleared, so the next action method reuses or rebuilds each window.
		if(dashBoardForm!=null)
				dashBoardForm.actionClose();
		if(contactManagerForm!=null)
				contactManagerForm.actionClose();
		
		if(clientDashBoard!=null)
				clientDashBoard.actionCloseForm();
		
		if(departmentDashBoard!=null)
				departmentDashBoard.actionCloseForm();
		
		if(extendedWearerSearchForm!=null)
				extendedWearerSearchForm.actionCloseForm();
		
		if(serviceChargesForm!=null)
			serviceChargesForm.dispose();
		
		return true;
	}

	

	
	public class JABSMessageAtLogin extends ABSSelectionDialog
	{
		private JABSTextArea txtMessage;
		private String message=null;
		
		ABSResourceBundle res = ABSResourceBundle.getBundle("MainFrame_Res");
		
		public JABSMessageAtLogin(Frame frame, String message)
		{
			// A modal message dialog with only an OK button and no fading title.
			super(frame);
			btnCancel.setVisible(false);
			titleFaddingLabel.setVisible(false);
			this.setModal(true);
			this.setTitle(res.getString("msgLogin_message"));
			this.message=message;
		}

		public void openDialog()
		{
			// txtMessage is created in initializeMainPanel, which must have run before this.
			this.setLocationRelativeTo(this);
			this.txtMessage.setText(message);
			this.setVisible(true);
		}
		
		
		public boolean actionOk()
		{
			dispose();
			return true;
		}
		
		public void initializeMainPanel() throws Exception 
		{
			// The text area is disabled so the message cannot be edited.
			txtMessage=new JABSTextArea();
			txtMessage.setNoOfChars(1000);
			txtMessage.setEnabled(false);
			mainPanel = new ABSGridBagPanel();
			JScrollPane scrollPaneMessage = new JScrollPane(txtMessage);
			scrollPaneMessage.setPreferredSize(new Dimension(500, 120));
			mainPanel.addFilledComponent(scrollPaneMessage, 1, 1, 3, 6, 1);
			
		}
	}

	

	public void actionRefreshUserText(String fullName) {
		statusBarPanel.refreshUserText(fullName);
	}

	/**
	 * Shows the message to the user as an error.
	 */
	public void showErrorDlg(String msg) {
		JOptionPane.showMessageDialog(this, msg, getAppName(), JOptionPane.ERROR_MESSAGE);
	}

	public void showSideBarWizard(boolean workflow) {
		// Also records the shown card in currentCardLayoutSideBar.
		if (workflow) {	
			cardLayoutSideBar.show(leftPanel, "wizardSideBar");
			currentCardLayoutSideBar = SIDEBAR_WIZARD;
		} else {
			cardLayoutSideBar.show(leftPanel, "normalSideBar");
			currentCardLayoutSideBar = SIDEBAR_NORMAL;
		}
	}

	
	//Executa Actiunea Navigare Urmatorul Pas din SidebarWizard
	public void actionNextStepWizardWorkflow() {
		sideBarWizard.getBtnNavigation().actionNext(null);
	}

	
	public boolean existsOpenedWizardTab() {
		// Scans every slot; any non-null wizard item counts.
		if (menuItems != null && menuItems.length > 0) {
			for (MenuItem menuItem : menuItems) {
				if (menuItem != null && menuItem.isForWizard()) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isWizardCurrent() {
		return currentCardLayoutSideBar == SIDEBAR_WIZARD;
	}

	
	public void setExitWorkflowWizard(boolean exitWorkflowWizard) {
		this.exitWorkflowWizard = exitWorkflowWizard;
	}

	
	public void setSideBarWizardCurrentWorkflow(Workflow workflow) {
		sideBarWizard.setCurrentWorkflow(workflow);
	}

	
	public JDialog getDialog() {
		return dialog;
	}

	public String getMouseEventAsString(AWTEvent e) {
		// Only clicks produce text; every other mouse event adds nothing to the trace.
		switch (e.getID()) {
		case MouseEvent.MOUSE_CLICKED:
			return "[CLICK] ";
		default:
			return "";
		}
	}
}
