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

public class MainFrame extends JFrame implements PullDownMenuIC, AWTEventListener {

    /**
     * Custom panel for improvement scan focus
     * F6 and F8 key presses are left to the MainFrame
     */
    private class JABSPanel extends JPanel {

        @Override
        public boolean processKeyBinding(KeyStroke ks, KeyEvent e,
                int condition, boolean pressed) {
            // F6 and F8 presses not sourced from the main frame are consumed here (returning true)
            // so no binding fires on the press. Only the key release reaches the normal bindings,
            // which leaves these keys to the MainFrame's release bindings.
            if ((e.getKeyCode() == KeyEvent.VK_F8 || e.getKeyCode() == KeyEvent.VK_F6) && e.getSource().toString().indexOf("MainFrame") < 0) {
                // redirect to mainframe
                if (ks.isOnKeyRelease()) {
                    return super.processKeyBinding(ks, e, condition, pressed);
                } else {
                    return true;
                }
            } else {
                return super.processKeyBinding(ks, e, condition, pressed);
            }
        }
    }

    public static final int MAX_NO_OF_DIALOGS = 11;
    private static boolean debugForComPorts;
    private static boolean noRevision = false;
    public static final String LOG4J_CONFIG_FILE_NAME = "log4j.properties";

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
    private int currentCardLayoutSideBar;
    private static int SIDEBAR_NORMAL = 0;
    private static int SIDEBAR_WIZARD = 1;
    private boolean exitWorkflowWizard;	// new unsaved Wizard exists
    private transient EmbeddedPanelIC[] rightPanelForm;
    private MenuItem menuItems[]; // The menu-item of each tab
    private int noOfForms = 0;
    private int currentForm = -1;
    private long prevSavedMenuItemId = -1;
    private JDialog dialog;
    private JFrame responseTimeFrame;
    private static MainFrame mainFrame;
    private static Frame splashScreen;
    private static PropertiesChecked prop;
    private static boolean isReplaceForm;
    String user;
    ArrayList<JABSSideButton> sideButtonList = new ArrayList<>();
    ArrayList<JABSSideIconButton> sideIconButtonList = new ArrayList<>();
    ArrayList<JABSSideButton> sideButtonList2 = new ArrayList<>();
    ArrayList<JABSSideIconButton> sideIconButtonList2 = new ArrayList<>();
    MenuItem currentMenuItem;
    String packages[] = new String[]{"erp", "uhf", "customer", "product", "plant", "delivery", "applicationaccess", "contract", "garment", "billing", "scan", "pwb", "ors", "database"};

    static boolean settingsByComputerName = false;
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
    static String portUniqueClient;

    static String installDirFromUserPath = null;
    static String absHomeDir = null;
    static String userDir = null;
    static String printDebug = null;
    JPanel glassPane;
    boolean popupVisible = false;
    static String parameters = "";

    Timer timerContacts;
    private transient ActionListener timerContactsActionListener;
    Timer timerMemoryUsage;
    private transient ActionListener timerMemoryUsageActionListener;
    transient java.util.Timer timerServerShutDownTime;

    private transient CloseTabActionListener closeTabActionListener = new CloseTabActionListener();

    public static boolean append = false;
    private static boolean bCloseOtherForms;
    private boolean frameIsClosing = false;
    public static boolean calledForImportProcess = false;
    public static boolean mainFrameIsHidden = false;
    public static boolean consoleRedirect = true;
    public static VersionDto manualAbsVersion = null;
    /**
     * The BusinessUnit selected from the loginscreen
     */
    private static BusinessUnit businessUnitFromloginScreen = null;

    public static final JPanel PANEL_FOR_TAB_PLUS = new JPanel();
    public static String keysPressed = "";
    
    /**
     * JPanel does not override equals, so this test is identity with the single shared
     * placeholder.
     */
    public static boolean isTabPlus(Component c) {
        return PANEL_FOR_TAB_PLUS.equals(c);
    }
    
    /**
     * @param user login name
     */
    public MainFrame(String user) throws Exception {
        super();
        ExceptionHandler.setParentFrame(this);
        isLinuxOS = System.getProperty("os.name").equalsIgnoreCase("linux");
        this.user = user;
        enableEvents(AWTEvent.WINDOW_EVENT_MASK);
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher() {

            @Override
            public boolean dispatchKeyEvent(KeyEvent e) {
                if (ClientDiagnostics.getInstance().isStarted() && e.getID() == KeyEvent.KEY_PRESSED) {
                    // The key trail is only collected while diagnostics run, and is cleared once
                    // it passes 100 characters so it stays bounded. Returning false lets every key
                    // event continue to its normal target.
                    if (keysPressed.length() > 100) {
                        keysPressed = "";
                    }
                    String s = KeyEvent.getKeyText(e.getKeyCode()) + " ";
                    // Shortens key names, for example "NumPad-5 " becomes "NP-5 ", so more keys
                    // fit in the trail.
                    s = s.replaceAll("NumPad", "NP");
                    keysPressed += s;
                }
                return false;
            }
        });
        // The components must exist before the previous instance is disposed and this frame
        // becomes the shared instance, because ProxyAppServer and the later steps use menuBar and
        // statusBarPanel.
        jbInit();
        try {
            // Only one MainFrame is kept, so the previous window is disposed before the static
            // reference is replaced.
            if (getInstance() != null) {
                getInstance().dispose();
            }
        } catch (NullPointerException npe) {
        }
        mainFrame = this;
        ProxyAppServer.getInstance().setMainFrame(this);
        this.setFocusTraversalPolicy(new ABSContainerOrderFocusTraversalPolicy());

        fileLanguage_action();

        SysUserProfile sysuser = null;
        try {
            sysuser = (SysUserProfile) ProxyAppServer.getInstance().getApplicationAccessMgr().
                    genericLoad(ProxyAppServer.getInstance().getCurrentSysUserID(), SysUserProfile.class);
        } catch (Exception ex) {
            ExceptionHandler.handle(ex);
        }
        setCommonReportingSettings();

        if (!mainFrameIsHidden) {
            checkScheduledFailedProcessess();
            // Contact counters and the pending-contacts popup need the CONTACTMANAGER module for
            // the current plant and an active contact manager in the user's group.
            if (ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "CONTACTMANAGER")) {
                if (sysuser.getUserGroup().isContactManagerActive()) {
                    if (sysuser.isShowContactAtLogin()) {
                        // Check pending contacts. 
                        ArrayList<Integer> counters = ProxyAppServer.getInstance().getApplicationAccessMgr().getCounterPendingContacts();
                        // The popup opens only when the three pending counters add up to more than
                        // zero.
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
                    // 1000 * 60 * 15 = 900000 ms, so the contact counter is refreshed every 15
                    // minutes.
                    timerContacts = new Timer(1000 * 60 * 15, timerContactsActionListener);
                    timerContacts.start();
                }
            }

            timerMemoryUsageActionListener = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    actionRefreshMemoryUsage();
                }
            };
            // The listener must be assigned before this call, since the timer is built with it.
            refreshMemoryUsageTimer();
            viewShowMemoryUsage();
        }

        // Show a popup at screen start when a login message is set.
        String txtMessage = ProxyAppServer.getInstance().getAppServerMgr().getMessageAtLogin();
        if (txtMessage != null && !txtMessage.equals("")) {
            new JABSMessageAtLogin(this, txtMessage).openDialog();
        }

        initializeTimerForServerShutdownCheck();
    }


    private void initializeTimerForServerShutdownCheck() {
        // The check is scheduled only once per frame. The true argument makes it a daemon thread,
        // so it does not keep the JVM alive after the window closes.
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
        if (ABSSettings.isShowMemoryUsage()) {
            startMemoryUsageTimer();
        } else {
            stopMemoryUsageTimer();
        }
    }

    /**
     * A second start is ignored while a timer exists, so two timers never update the status bar at
     * once.
     */
    public synchronized void startMemoryUsageTimer() {
        if (timerMemoryUsage != null) {
            return;
        }
        // The memory display refreshes every 10000 ms, that is every 10 seconds.
        timerMemoryUsage = new Timer(10000, timerMemoryUsageActionListener);
        timerMemoryUsage.start();
    }

    /**
     * The listener is detached before stopping, and both fields are cleared so the next start
     * builds a new timer.
     */
    private synchronized void stopMemoryUsageTimer() {
        if (timerMemoryUsage != null) {
            timerMemoryUsage.removeActionListener(timerMemoryUsageActionListener);
            timerMemoryUsage.stop();
        }
        timerMemoryUsageActionListener = null;
        timerMemoryUsage = null;
    }

    private synchronized void stopTimerContacts() {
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
        String ee = "";
        if (ABSSettings.isEnterpriseMode()) {
            // For example, enterprise mode gives the title "ABSSolute Enterprise Edition".
            ee = " Enterprise Edition";
        }
        return "ABSSolute" + ee;
    }

    private void jbInit() throws Exception {
        splitPane = new JABSPanel();
        splitPane.setLayout(new BorderLayout());
        leftPanel = new JPanel();
        tabPane = new JABSMainTabbedPane();

        internalAppPanel = new JPanel();
        internalAppPanel.setLayout(cardLayout);
        internalAppPanel.add(tabPane, "TAB");

        menuBar = new JABSMenuBar();
        menuBar.setInterfaceControler(this);

        // Remove the F10 and Escape bindings of the menu bar
        this.menuBar.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).getParent().remove(KeyStroke.getKeyStroke(KeyEvent.VK_F10, 0, false));
        // Removing these keystrokes from the parent input map stops F10 and Escape from activating
        // the menu bar, so forms can use those keys.
        this.menuBar.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).getParent().remove(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false));
        setJMenuBar(this.menuBar);

        sideBar = new JABSSideBar(false);
        sideBar2 = new JABSSideBar(true);

        // Set Toggle Animation on/off based on the settings
        viewAnimatedSidebar();

        createSideBar(this.menuBar.defaultMenu);
        sideBarWizard = new JABSSideBarWizard();// part of leftPanel

        leftPanel.setLayout(this.cardLayoutSideBar);
        leftPanel.add(sideBar, "normalSideBar");
        leftPanel.add(sideBarWizard, "wizardSideBar");

        leftPanel.setPreferredSize(new Dimension(160, 400));
        glassPane = (JPanel) getGlassPane();
        glassPane.setLayout(new BorderLayout());
        glassPane.add(sideBar2, BorderLayout.WEST);

        // set default position on the side bar
        if (this.sideBar.getButtons() != null && this.sideBar.getButtons().size() > 1) // select the 2. button from the top
        {
            sideBar.displayInitialPosition(1, true);
            sideBar.displayFinalPosition();
        }
        // Both arrays hold at most MAX_NO_OF_DIALOGS (11) entries. A tab index at or above 11 has
        // no slot.
        rightPanelForm = new EmbeddedPanelIC[MAX_NO_OF_DIALOGS];
        menuItems = new MenuItem[MAX_NO_OF_DIALOGS];
        tabPane.addChangeListener(new ChangeListener() {

            @Override
            public void stateChanged(ChangeEvent e) {
                // The "+" tab is a placeholder panel, not a form. Selecting it must not change
                // currentForm or touch the forms arrays.
                if (tabPane.getSelectedIndex() > 0 && isTabPlus(((JABSMainTabbedPane) e.getSource()).getComponentAt(tabPane.getSelectedIndex()))) {
                    return;
                }
                // currentForm follows the tab index directly, so rightPanelForm and menuItems must
                // stay indexed in the same order as the tabs.
                currentForm = tabPane.getSelectedIndex();
                debugTabChanged("tabChanged for new index", currentForm);
                // Com ports are closed on every tab except the selected one before the selected
                // tab's ports are opened. This keeps a port from being held by two forms at once.
                for (int i = 0; i < tabPane.getTabCount(); i++) {
                    if (i != currentForm) {
                        closeComports(i);
                        refreshStatusBarCounter(i);
                    }
                }

                // The selected index is -1 when no tab is selected, for example after the last tab
                // is removed. In that case no form is activated.
                if (currentForm != -1) {
                    rightPanelForm[currentForm].parentTabSelected();
                    openComports(currentForm);
                    rightPanelForm[currentForm].setFocusFields();
                    // Mark the selected button.
                    markButtonSelected(true);

                    if (menuItems[currentForm] != null) {
                        // Wizard menu items are never remembered as the last used dialog.
                        if (menuItems[currentForm].isForWizard() == false) {
                            saveLastUsedDialog(menuItems[currentForm]);
                        }
                    }
                }
            }
        });
        tabPane.setFont(UIManager.getFont("ABSTitleLabel.font"));

        if (ABSSettings.isShowSidebar()) {
            // The side bar is added only when the settings allow it, but it is still built so the
            // card layout and buttons exist.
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

        this.setSize(new Dimension(ABSSettings.ScreenWidth, ABSSettings.ScreenHeight));

        this.setTitle(getAppName());

        setIconImage(ABSIconProvider.getInstance().getImage("/obvatia/icons/abslogo.png"));

        if (ABSSettings.getCurrentBusinessUnit() == null) {
            menuBar.selectFirstBU();
        }

        // Mouse events from the whole application reach this frame through eventDispatched.
        Toolkit.getDefaultToolkit().addAWTEventListener(this, AWTEvent.MOUSE_EVENT_MASK);

        // The repeating-key fixer is skipped for QF tests.
        if (!forQFTests) {
            // work-around for a bug in awt
            // when keeping a key pressed, sometimes false key released events are fired
            absRepeatingKeyEventsFixer = new ABSRepeatingKeyEventsFixer();
            absRepeatingKeyEventsFixer.install();
        }

        validate();

        //center the JFrame
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // The frame is clamped to the screen before centering. For example, a 1280-wide frame on a
        // 1920-wide screen is placed at x = (1920 - 1280) / 2 = 320.
        Dimension frameSize = this.getSize();
        if (frameSize.height > screenSize.height) {
            frameSize.height = screenSize.height;
        }
        if (frameSize.width > screenSize.width) {
            frameSize.width = screenSize.width;
        }
        // A frame that starts maximized is not centered.
        if (!ABSSettings.getWorkstationSettings().isStartClientMaximized()) {
            this.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
        }

        // splashScreen must be set before construction, because it is hidden here unconditionally.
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
                        // Names match without regard to case, so "OFFLINE_1.TXT" is accepted as
                        // well as "Offline_1.txt".
                        return (pathname.getName().toLowerCase().startsWith(OFFLINESCAN_FILE_PREFIX.toLowerCase()) && pathname.getName().toLowerCase().endsWith(OFFLINE_SCAN_FILE_EXT.toLowerCase()));
                    }
                });

                boolean ok = false;
                if (file.length > 0) {
                    // 0 is the YES option. Processing runs on a separate thread so the window is
                    // not blocked.
                    ok = 0 == JOptionPane.showConfirmDialog(this, res.getString("msgOfflineScan"), res.getString("msgQuestion"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
                }

                if (ok) {
                    new ThreadOfflineScan(file).start();
                }
            }
        }

        // Read settings for flag screen from properties file
        readFlagPositionConfigFile();

        readCustomRuntimePropertiesConfigFile();
        // The stockroom import runs only when the client was started for an import process.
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
        paneOptions[0] = new JABSButton(res.getString("msgOk"));
        paneOptions[0].setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Ok.gif"));
        paneOptions[1] = new JABSButton(res.getString("msgViewReport"));
        paneOptions[1].setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Print.gif"));
        // The failed-processes check applies only to sysadmin users.
        if (ProxyAppServer.getInstance().getSysUserProfile().isSysadmin()) {
            if (!ExceptionHandler.isDebugWorkingMode()) {
                int status = -1;
                try {
                    status = ProxyAppServer.getInstance().getApplicationAccessMgr().queryScheduledProcessesStatus(ProxyAppServer.getInstance().getSysUserProfile().getUserGroup().getID());
                } catch (ServerArchipelException e) {
                    e.printStackTrace();
                }
                // Fires when bit 1 or bit 2 of the status is set. For example, 3 or 6 show the
                // dialog and 4 does not. If the query throws, status stays -1, which has every bit
                // set, so the dialog is shown then too.
                if ((status | 2) == (status) || (status | 1) == (status)) {
                    int paneSelected = JOptionPane.showOptionDialog(mainFrame, res.getString("msgScheduledProcesses") + "\n"
                            + res.getString("msgScheduledProcesses_failed_rescheduled") + "\n",
                            res.getString("msgWarning"), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, null, paneOptions, paneOptions[0]);
                    // Index 1 is the "view report" button in paneOptions. Any other choice,
                    // including closing the dialog, does nothing.
                    if (paneSelected == 1) {
                        ReportFailedProcessesForm.selectParameterizedReport(" ", "ZZZZZZ", " ", "ZZZZZZZZZZ", true, true, 2);
                    }
                }
            }
        }
    }

    private boolean isMySideBarPanel(Component comp) {
        // Compares the exact class, so subclasses of MySideBarPanel do not match.
        return comp != null && comp.getClass().equals(JABSSideBar.MySideBarPanel.class);
    }
    
}
