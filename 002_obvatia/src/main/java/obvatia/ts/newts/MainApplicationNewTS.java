/*
 * Main Swing window of the client and its startup sequence. The static initialize method sets the
 * look and feel, checks the classpath and command-line switches, connects to the application
 * server to load this workstation's settings, and sets up logging. checkRetrieveServer then
 * configures the printing engine and a report server from absclient.properties, using the
 * workstation settings that getInfo stored. An instance builds a title label and a card-layout
 * panel, keeps screens in a table keyed by integer ID, and showScreen swaps in one screen at a
 * time, passing it a mode and optional named parameters through reflective setters. initialize
 * must run before the constructor because setVersion reads the resource bundle it loads, and
 * complete must run after construction.
 */
package obvatia.ts.newts;

import obvatia.ABSTSApplication;
import obvatia.InitLoggerClient;
import obvatia.bl.VersionEnum;
import obvatia.bl.applicationaccess.ReportServer;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSFaddingLabel;
import obvatia.ts.OptionPaneTS;
import obvatia.ts.UI.JABSOptionPane;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.LastUserProperties;
import obvatia.util.PropertiesChecked;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;

/**
 * The main Application form
 *
 * @see        javax.swing.JFrame
 *
 */
public class MainApplicationNewTS extends JFrame implements WindowListener,
    IMainApplicationNewTS {


  /**
   * Both bundles stay null until initialize loads them, so setTitle, setVersion and shoutDown fail
   * if initialize has not run first.
   */
  private static ABSResourceBundle res_TS_General;
  private static ABSResourceBundle res_TS_CGP;
  /**
   * Shows the application title plus the current screen's title; its east panel holds the version
   * label at the north and an optional COM panel at the south.
   */
  protected JABSFaddingLabel titleLabel;
  protected JLabel lblVersion;
  /** The Card layout for the screen container */
  private CardLayout cardLayout;
  /** The main panel */
  private JPanel screenPanel;
  /** The title of the application */
  private String title = "ABSSolute"; // The title of the window TS form
  /** The version of the Application */
  private String version = null;
  /** Contains the instances of all screens of the application */
  private transient Hashtable < Integer,IScreenTSNewTS > allScreens;
  /** The current screen */
  private transient IScreenTSNewTS currentScreen;
  private HashMap<Integer, Box> screenToolbars = new HashMap<Integer, Box>();

  // ==================================================================================
  //                                  * * * * * *   ** * * * *
  //                                   Application startup
  // ==================================================================================


  static {
    // Runs at class load, before any other code in this class, so sorts of objects in this JVM use
    // the legacy merge sort rather than TimSort, which can throw when a comparator is
    // inconsistent.
    System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
  }

  /**
   * These four values are static, so every instance and every caller of the instance getters and
   * setters share them; regio stays null when the workstation has no district.
   */
  private static String regio = null;
  private static String pc = "";
  private static String user = "";
  private static boolean loggedState = false;

  /**
   * Resolved once at class load; index 0 picks the first screen device the local graphics
   * environment reports.
   */
  static GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment()
      .getScreenDevices()[0];

  /** True if full-screen mode is disabled. */
  private static boolean noFullScreen = false;

  /**
   * Initializes the application
   *
   * @param args    Command line arguments
   *
   * @throws Exception
   */
  public static void initialize(final String[] args) throws Exception {

    // Only MissingResourceException is handled here; any other exception propagates to the caller
    // through the throws clause.
    try {
      // A missing bundle throws MissingResourceException, which leads to the resources.jar dialog
      // and exit below.
      res_TS_General = ABSResourceBundle.getBundle("TSGeneral_Res");
      res_TS_CGP = ABSResourceBundle.getBundle("TSCGP_Res");

      System.setProperty("swing.noxp", "true");
      // Use the Nimbus look and feel if available
      try {
        // Picks Nimbus only if it is installed; otherwise the default look and feel stays. A
        // failure to set it is logged and startup continues.
        for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
          if ("Nimbus".equals(info.getName())) {
            UIManager.setLookAndFeel(info.getClassName());
            break;
          }
        }
      } catch (ClassNotFoundException ex) {
        Logger.getLogger(JABSOptionPane.class.getName()).log(Level.SEVERE, null, ex);
      } catch (InstantiationException ex) {
        Logger.getLogger(JABSOptionPane.class.getName()).log(Level.SEVERE, null, ex);
      } catch (IllegalAccessException ex) {
        Logger.getLogger(JABSOptionPane.class.getName()).log(Level.SEVERE, null, ex);
      } catch (UnsupportedLookAndFeelException ex) {
        Logger.getLogger(JABSOptionPane.class.getName()).log(Level.SEVERE, null, ex);
      }

      // Runs after the look and feel has been chosen.
      TSSettingsNewTS.initUI();

      ABSTSApplication.startUp(args, new TSDlgError());

      // Falls back to "." when the class path property is absent.
      String classPath = System.getProperty("java.class.path", ".");
      // The match is case-insensitive and looks for a backslash before the name, e.g.
      // "C:\lib\Server.jar" lowercases to a string containing "\server.jar" and stops startup with
      // status 1.
      if (classPath.toLowerCase().contains("\\server.jar")) {
        JOptionPane.showMessageDialog(null, "Server.jar should NOT be included in CLASSPATH !",
            "Error", JOptionPane.ERROR_MESSAGE);
        System.exit(1);
      }

      // When no manual version is set, the server API library name must appear in the lowercased
      // class path, or startup stops with status 1.
      if (ABSTSApplication.getManualAbsVersion() == null
          && classPath.toLowerCase().indexOf(VersionEnum.SERVER_API.getLibraryName()) == -1) {
        JOptionPane.showMessageDialog(null, VersionEnum.SERVER_API.getLibraryName() +
            " should be included in CLASSPATH !", "Error", JOptionPane.ERROR_MESSAGE);
        System.exit(1);
      }


      // Also confirms that the server API class can actually be loaded; this is skipped when a
      // manual version is set.
      if (ABSTSApplication.getManualAbsVersion() == null) {
        checkServerJarIncludes();
      }


      boolean noRevision = false;
      // Switches are matched case-insensitively with either a "-" or "/" prefix; other arguments
      // are ignored here and repeating a switch has no extra effect.
      for ( int i = 0; i < args.length; i++ ) {
        if(args[i].equalsIgnoreCase("-NOREVISION") || args[i].equalsIgnoreCase("/NOREVISION")) {
          noRevision = true;
        }
        if(args[i].equalsIgnoreCase("-NOFULLSCREEN") || args[i].equalsIgnoreCase("/NOFULLSCREEN")) {
          // Read later by checkWindowState and by the setExtendedState override.
          noFullScreen = true;
        }
      }

      // The version check gets the NOREVISION flag; a failed check stops startup with status 1.
      if (ABSTSApplication.getManualAbsVersion() == null && !ABSTSApplication.checkLibrariesVersion(noRevision)) {
        System.exit(1);
      }


      // Connects to the application server and stores this workstation's settings; the program
      // exits if either step fails.
      getInfo();

      // The log4j configuration is read from the user config folder, so logging is set up only
      // after the earlier checks pass.
      InitLoggerClient.initLogger(ABSTSApplication.getFolders().getUserConfigFolder() + File.separator + "log4j.properties");

    } catch (MissingResourceException mre) {
      JOptionPane.showMessageDialog(null, "Resources.jar should be included in classpath!",
          "Error", JOptionPane.ERROR_MESSAGE);
      ExceptionHandler.addToLogNoDialogMessage("ERROR: " + mre.getMessage() +
            "\n" + "Check if resources.jar is included in classpath.");
      // Exits with status 0 here, while the classpath and library version checks above exit with
      // 1.
      System.exit(0);
    }
  }

  /**
   * Centres the frame, enforces the minimum size and, unless full screen is disabled, maximizes
   * it. The size is also set to the screen size, so the normal-state bounds match the screen.
   */
  public void checkWindowState() throws IOException, ServerArchipelException {
    setLocationRelativeTo(null);
    setMinimumSize(TSSettingsNewTS.DIM_MINIMUM_WINDOW);
    if(!noFullScreen) {
      setExtendedState(Frame.MAXIMIZED_BOTH);
      Dimension df = Toolkit.getDefaultToolkit ().getScreenSize ();
      setSize(df);

    }
  }

  /**
   * While NOFULLSCREEN is in effect, requests to maximize are ignored; every other state is passed
   * through. Both checkWindowState and the double-click toggle go through this override.
   */
  @Override
  public void setExtendedState(int state) {
    if(MainApplicationNewTS.noFullScreen && state == Frame.MAXIMIZED_BOTH) {
      return;
    }
    super.setExtendedState(state);
  }


  public static void getInfo() throws ServerArchipelException, Exception {

    // The first getInstance call opens the server connection; a NullPointerException from it is
    // treated as a connection failure, shown in a dialog, and ends the program with status 1.
    try {
      ProxyAppServer.getInstance();

    } catch (NullPointerException erse) {
      ExceptionHandler.handleWithDialog(erse,
          "Connection with the application server cannot be established!\nPlease check settings in absclient.properties!");
      System.exit(1);
    }
    Workstation ws = null;

    try {
      // Looks up the workstation by the station number from the client settings;
      // ExhaustedResultSetException means no such station exists.
      ws = ProxyAppServer.getInstance().getAppServerMgr().
          getWorkstationByNumber(ABSTSApplication.getStationNumber());


      // pc is set only after the lookup succeeds.
      MainApplicationNewTS.pc = ABSTSApplication.getStationNumber();

      // Without a district, regio keeps its previous value, which is null at startup.
      if (ws.getCgpDistrict() != null)
        MainApplicationNewTS.regio = ws.getCgpDistrict().getDescription();

      // Stored globally; checkRetrieveServer and shoutDown read these settings later.
      ABSSettings.setWorkstationSettings(ws);


    } catch (ExhaustedResultSetException erse) {
      ExceptionHandler.handleWithDialog(erse,
          "Station Number defined in absclient.properties does not exist!");
      System.exit(1);
    }
  }

  /**
   * Set by mousePressed and read by moveDlg while dragging.
   */
  private Point initialClick;
  private transient MouseAdapter mouseAdapter;
  private transient MouseMotionAdapter mouseMotionAdapter;
  private Dimension newSize;
  /** Invoked when the mouse has been dragged to move the form */
  private void moveDlg(MouseEvent e) {
    // Get location of Window
    int thisX = getLocation().x;
    int thisY = getLocation().y;

    // Determine how much the mouse moved since the initial click
    int xMoved = (thisX + e.getX()) - (thisX + initialClick.x);
    int yMoved = (thisY + e.getY()) - (thisY + initialClick.y);

    // Move window to this position
    int X = thisX + xMoved;
    int Y = thisY + yMoved;
    setLocation(X, Y);

  }


  /**
   * Requires getInfo to have stored the workstation settings, which the DbLoggingInfo and cluster
   * calls below read.
   */
  public static void checkRetrieveServer() throws Exception {
    try {
      ABSTSApplication.retrieveSettings();

      final PropertiesChecked prop = new PropertiesChecked(null);
      prop.load(new FileInputStream(ABSTSApplication.getFolders().getUserConfigFolder() + "absclient.properties"));
      PrintingEngineManager.getInstance().setZoom(LastUserProperties.getZoomLevelPreviewerNew());
      PrintingEngineManager.getInstance().setSwingViewerContextfactory(new TSSwingViewerContextfactory());
      // Cluster logging is enabled only when ReportServerLogging is "true" in any case; it
      // defaults to "false".
      final String rptSrvClusterLogging = prop.getProperty("ReportServerLogging", "false", false);
      final boolean rptSrvClusterLoggingEnabled = "true".equalsIgnoreCase(rptSrvClusterLogging);
      PrintingEngineManager.getInstance().setClosePreviewAfterPrint(true);
      PrintingEngineManager.getInstance().setStartedFromClient(false);
      // Stays -1 when the EXPORTCHARSET setting cannot be read; the value is then mapped to a
      // charset by ABSUtil.getCharsetForSystemSetting.
      int asciiCharset = -1;
      try {
        asciiCharset = ProxyAppServer.getInstance().getIntegerSettingValue("EXPORTCHARSET");
      } catch (Exception e) {
        asciiCharset = -1;
      }
      // Host is NSReportServerHost, else NSServer. The HTTP port defaults to 9000, and the RMI
      // port comes from NSReportServerRMIPort, else NSRMIreportport, else 2004. A non-numeric port
      // makes parseInt throw, which reaches the general catch below and exits.
      ReportServer reportServer = new ReportServer();
      reportServer.setActive(false);
      reportServer.setHostName(prop.getProperty("NSReportServerHost", prop.getProperty("NSServer", false)));
      reportServer.setDescription(reportServer.getHostName());
      reportServer.setPortNumber(Integer.parseInt(prop.getProperty("NSReportServerHTTPPort", "9000")));
      reportServer.setRMIPortNumber(Integer.parseInt(prop.getProperty("NSReportServerRMIPort",
              prop.getProperty("NSRMIreportport","2004"))));

      // Identifies the logged-in user profile, the workstation code and the current business unit.
      PrintingEngineManager.DbLoggingInfo dbl = new PrintingEngineManager.DbLoggingInfo(ProxyAppServer.getInstance().getSysUserProfile().getName(),
              ABSSettings.getWorkstationSettings().getCode(),
              ABSSettings.getCurrentBusinessUnit().getCode());

      PrintingEngineManager.getInstance().initializeConfiguration(ProxyAppServer.getInstance(),
                                                                  LastUserProperties.getZoomLevelPreviewer(),
          rptSrvClusterLoggingEnabled,
          true,
          ABSUtil.getCharsetForSystemSetting(asciiCharset),
          dbl,
          reportServer,
          reportServer.getHostName(),
        reportServer.getPortNumber());

      // These run after initializeConfiguration; the report server is then assigned the engine's
      // default cluster at index 0.
      PrintingEngineManager.getInstance().setWorkstationCluster(ABSSettings.getWorkstationSettings().getReportServerCluster());
      PrintingEngineManager.getInstance().setWorkstationCode(ABSSettings.getWorkstationSettings());
      reportServer.setReportServerCluster(PrintingEngineManager.getInstance().getDefaultReportServerCluster(0));

      // The name prefers NSReportServerHost and falls back to NSServer.
      String reportServerName = null;
      reportServerName = prop.getProperty("NSReportServerHost",false);
      if(reportServerName == null) {
        reportServerName = prop.getProperty("NSServer",true);
      }
      PrintingEngineManager.getInstance().setReportServerName(reportServerName);
      Integer reportServerPort = null;
      // A missing or non-numeric NSReportServerHTTPPort is logged and replaced by 9000.
      try {
        reportServerPort = Integer.valueOf(prop.getProperty("NSReportServerHTTPPort", false));
      } catch(Exception ex) {
        ExceptionHandler.addToLog(
            "Cast exception of port. Please check the configuration. \n\n" + ex.toString());
        reportServerPort = 9000;
      }

    } catch (MissingResourceException mre) {
      JOptionPane.showMessageDialog(null, "Resources.jar should be included in classpath!",
          "Error", JOptionPane.ERROR_MESSAGE);
      ExceptionHandler.addToLogNoDialogMessage("ERROR: " + mre.getMessage() +
            "\n" + "Check if resources.jar is included in classpath.");
      System.exit(0);
    } catch (Exception e) {
      e.printStackTrace();
      JOptionPane.showMessageDialog(null, e.toString(), "Error", JOptionPane.ERROR_MESSAGE);
      ExceptionHandler.addToLogNoDialogMessage("ERROR: " + e.getMessage() + "\n" + e.toString());
      System.exit(0);
    }


  }

  /**
   * This is used mainly to complete the initialization started in the constructor
   */
  public void complete() {
    // Registers this frame with the server proxy and the exception handler, then packs it and
    // hides the splash screen; call it after the constructor.
    ProxyAppServer.getInstance().setMainFrame(this);
    ExceptionHandler.setParentFrame(this);
    pack();
    ABSTSApplication.splashScreen.setVisible(false);
  }

  // ** * * * *  * * * ** * * * * * * * * ** ** ** *
  //
  //    ** ** * * * * ** * Constructor * *
  //
  // ** ** ** * ** * * * * ** * * * * ** *

  /**
   * Creates new MainApplicationNewTS
   */
  public MainApplicationNewTS() {
    ABSSettings.setDeliveryNoteFont();
    String clientVersion = null;
    // Builds the labels and the card panel first, because the title and version setters below use
    // them.
    createAndLayoutComponents();
    // The client version is the specification version of the "obvatia.ts" package. In debug mode,
    // or when that package or its version is absent, it stays null and the title shows "null".
    if (!ExceptionHandler.isDebugWorkingMode()) {
      Package[] packages = Package.getPackages();
      for (int i = 0; i < packages.length; i++) {
        if (packages[i].getName().equals("obvatia.ts")) {
          clientVersion = packages[i].getSpecificationVersion();
          break;
        }
      }
    }

    // Needs res_TS_General, so initialize must already have run.
    setVersion(clientVersion);

    // Add window listener
    addWindowListener(this);
    setIconImage(Toolkit.getDefaultToolkit().createImage(getClass().getResource("/obvatia/icons/abslogo.png")));

    // Set the default window close operation
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

    // Keeps the content pane's preferred size equal to the frame size, so a later pack() works
    // from the current size rather than from the screens' own preferred sizes.
    addComponentListener(new ComponentAdapter() {
        public void componentResized(ComponentEvent e) {
          newSize = getSize();
          getContentPane().setPreferredSize(newSize);
        }
      });

    mouseAdapter = new MouseAdapter() {
        public void mousePressed(MouseEvent e) {
          initialClick = e.getPoint();
          getComponentAt(initialClick);
        }

        // A left double-click toggles between maximized and normal; with NOFULLSCREEN the maximize
        // request is ignored by the override.
        public void mouseClicked(MouseEvent e) {
          if (e.getButton() == MouseEvent.BUTTON1) {
            if (e.getClickCount() == 2) {
              if (getExtendedState() == JFrame.MAXIMIZED_BOTH) {
                setExtendedState(JFrame.NORMAL);
              } else {
                setExtendedState(JFrame.MAXIMIZED_BOTH);
              }
            }
          }
        }
      };
    // Dragging moves the frame only when it is not maximized.
    mouseMotionAdapter = new MouseMotionAdapter() {
        public void mouseDragged(MouseEvent e) {
          if(getExtendedState() != JFrame.MAXIMIZED_BOTH) {
            moveDlg(e);
          }
        }
      };
    // Both listeners are on the content pane, so the drag and double-click behaviour applies to
    // events the pane itself receives.
    getContentPane().addMouseListener(mouseAdapter);
    getContentPane().addMouseMotionListener(mouseMotionAdapter);
  }

  private void createAndLayoutComponents() {
    titleLabel = new JABSFaddingLabel();
    lblVersion = new JLabel();
    // The version text is white and sits at the north of the title label's east panel.
    lblVersion.setText( ABSUtil.getWeighUnitVersion() );
    lblVersion.setForeground(Color.white);
    titleLabel.getEastPanel().setLayout(new BorderLayout());

    titleLabel.getEastPanel().add(lblVersion, BorderLayout.NORTH);

    // The CardLayout is shared; showScreen builds a new screenPanel but reuses this layout.
    cardLayout = new CardLayout();
    screenPanel = new JPanel();

    screenPanel.setLayout(cardLayout);
    JLabel dummyLabel1 = new JLabel();
    dummyLabel1.setPreferredSize(new Dimension(5, 5));

    new ABSGridBagPanel();


  getContentPane().add(screenPanel, BorderLayout.CENTER);
  }

  /**
   * Stores the bare title for the title label and screen headings; the frame title adds the
   * bundle's "super_Title" text and the version.
   */
  @Override
  public void setTitle(String title) {
    this.title = title;
    super.setTitle(title + res_TS_General.getString("super_Title") + version);
    titleLabel.setText(title);
  }

  /**
   * Sets the version of the Application
   */
  public void setVersion(String version) {
    // Rebuilds the frame title from the current title, so setTitle and setVersion can be called in
    // either order.
    this.version = version;
    super.setTitle(title + res_TS_General.getString("super_Title") + version);
  }

  public void setWeighUnitVersionVisible(boolean visible) {
    lblVersion.setVisible(visible);
  }

  // ** ** * * * * ** * * * * * * * * * * *  *
  //
  //  * * * ** * * Screen handling methods * *
  //
  // ** * * * * * * * * * * * * * * * * * * *
  public void setCOMPanel(JPanel panel) {
    // A null panel is ignored; a panel is placed at the south of the title label's east panel.
    if (panel != null) {
      titleLabel.getEastPanel().add(panel, BorderLayout.SOUTH);
    }
  }

  public void removeCOMPanel(JPanel panel) {
    if (panel != null) {
      titleLabel.getEastPanel().remove(panel);
    }
  }

  /**
   * Adds a screen componenet to the application
   *
   * @param screen       The screen component to add
   * @param ID           an integer Identifier for the screen
   */
  public void addScreen(IScreenTSNewTS screen,
                          int ID) {
    // Screens must be JPanels because they are added to the card panel. A repeated ID replaces the
    // table entry, and the table is created on first use.
    if (!(screen instanceof JPanel)) {
      throw new IllegalArgumentException("screen is not instanceof JPanel!");
    }
    screen.setTSParent(this);
    // Init hashtable if needed
    if (allScreens == null) {
      allScreens = new Hashtable < Integer, IScreenTSNewTS > ();
    }
    allScreens.put(ID, screen);
    // The card name is the ID in decimal, matching the String.valueOf(ID) lookup in showScreen.
    screenPanel.add((JPanel) screen, "" + ID);
    // The ID of the screen gets stored here
    screen.setScreenNumber(ID);


  }

  /**
   * Displays a screen
   *
   * @param ID       The ID of the screen to display
   * @param mode          The operational mode
   */
  public void showScreen(int ID, int mode, HashMap params) {
    // Close the current screen before switching
    if (currentScreen != null) {
      // The previous screen is closed even when the same ID is shown again.
      currentScreen.close();
    }

    // First get the screen that we want to show
    IScreenTSNewTS screen = allScreens.get(ID);
    // Now make this the current screen
    currentScreen = screen;

    // Clear the main screen panel because the screens added earlier are still there
    getContentPane().removeAll();
    // The content pane is cleared and a fresh card panel holds only the requested screen. The ID
    // must have been registered with addScreen, since otherwise the screen is null and the add
    // fails.
    screenPanel = new JPanel();
    screenPanel.setLayout(cardLayout);
    getContentPane().add(screenPanel, BorderLayout.CENTER);
    screenPanel.add((JPanel) screen, "" + ID);
    cardLayout.show(screenPanel, String.valueOf(ID));
    // For example, the title "ABSSolute" and a screen titled "Orders" display "ABSSolute -
    // Orders"; a screen with no title shows the bare title.
    if (currentScreen.getTitle() != null)
       titleLabel.setText(title + " - " +
                                 currentScreen.getTitle());
    else titleLabel.setText(title);
    // The mode is set before setInitialMode, so the screen's initial state can depend on it.
    currentScreen.setMode(mode);

    currentScreen.setInitialMode();
    // Keys must be Strings; each entry is applied through setField after the screen is
    // initialised, and null values are skipped.
    if (params != null) {
      Set keys = params.keySet();
      Iterator it = keys.iterator();
      while (it.hasNext()) {
        String key = (String) it.next();
        Object val = params.get(key);
        setField(screen, key, val);
      }
    }
    // The first showScreen call also makes the frame visible.
    revalidate();
    repaint();
    setVisible(true);

  }

  /**
   * Calls the setter named after the parameter on the screen via reflection
   */
  public void setField(Object screen, String paramName, Object paramValue) {
    Class cls;
    try {

      // Builds the setter name from the key, e.g. key "orderId" with an Integer 5 calls
      // setOrderId(int) with 5. Integer, Boolean and Long are matched to primitive parameters, and
      // any other value to its exact runtime class through public methods only. Any failure,
      // including an empty key, is shown in a dialog and not rethrown.
      cls = screen.getClass();
      if (paramValue == null) return;
      Class paramClass = paramValue.getClass();
      if (paramValue instanceof Integer) {
        paramClass = int.class;
      } else if (paramValue instanceof Boolean) {
        paramClass = boolean.class;
      } else if (paramValue instanceof Long) {
        paramClass = long.class;
      }
      Class[] params = new Class[1];
      params[0] = paramClass;
      String methodName = "set" + Character.toUpperCase(paramName.charAt(0)) +
          paramName.substring(1);
      Method m = cls.getMethod(methodName, params);
      Object[] args = new Object[1];
      args[0] = paramValue;
      m.invoke(screen, args);
    } catch (Exception ex) {
      ExceptionHandler.handleWithDialog(ex, "Method set: " + paramName);
    }
  }

  /**
   * Displays a screen
   *
   * @param ID       The ID of the screen to display
   * @param mode          The operational mode
   */
  public void showScreen(int ID, int mode) {
    // Shows the screen without parameters.
    showScreen(ID, mode,null);
  }

  /**
   * Displays a screen
   *
   * @param ID       The ID of the screen to display
   */
  public void showScreen(int ID) {
    // Uses mode 0.
    showScreen(ID, 0);
  }

  // ** * * * * * * * * ** * * * * * * * * * * * * * * * *
  //    WindowListener implementation
  // ** * * * * * * * * * * * * * * * * * * * * * * * * *
  @Override
  public void windowOpened(WindowEvent e) {}

  /**
   * Because the default close operation is DO_NOTHING_ON_CLOSE and this handler is empty, the
   * window's close button does nothing; the program exits through shoutDown.
   */
  @Override
  public void windowClosing(WindowEvent e) {
    // Do nothing
  }

  @Override
  public void windowClosed(WindowEvent e) {}

  @Override
  public void windowIconified(WindowEvent e) {}

  @Override
  public void windowDeiconified(WindowEvent e) {}

  @Override
  public void windowActivated(WindowEvent e) {
    // Repaints whenever the frame is activated.
    repaint();
  }

  @Override
  public void windowDeactivated(WindowEvent e) {}


  /**
   * Always returns 1.
   */
  public int getMode() {
    return 1;
  }

  // ** * * * * * * * * ** * * * * * * * * * * * * * * * * *
  //    Forwards change events to the current screen
  // ** * * * * * * * * * * * * * * * * * * * * * * * * *
  public void stateChanged(ChangeEvent e) {
    // Change events are dropped while no screen is shown.
    if (currentScreen != null) {
      currentScreen.stateChanged(e);
    }
  }

  // ** * * * * * * * * ** * * * * * * * * * * * * * * * * *
  //              Application exit
  // ** * * * * * * * * * * * * * * * * * * * * * * * * *
  public void shoutDown() {

    // Asks for confirmation only when the workstation settings require it; YES is option 0. On
    // confirmation the application shuts down and exits with status 0.
    boolean close = !ABSSettings.getWorkstationSettings().isConfirmClosingClient();
    if (!close) {
        close = 0 == OptionPaneTS.showConfirmDialog(MainApplicationNewTS.
                                                 this,
                                                 res_TS_General.getString("Are_you_sure_you_want"),
                                                 res_TS_General.getString("Warning"),
                                                 JOptionPane.YES_NO_OPTION,
                                                 JOptionPane.QUESTION_MESSAGE);
    }
    if (close) {
        ABSTSApplication.shoutDown();
        System.exit(0);
    }
  }


  public IScreenTSNewTS getCurrentScreen() {
    return currentScreen;
  }

  /**
   * Stops startup with status 0 when the server API class cannot be loaded by name.
   */
  private static void checkServerJarIncludes() {
    boolean hasMissingJars = false;
    try {
      Class.forName(VersionEnum.SERVER_API.getClassToInstantiate());
    } catch (ClassNotFoundException cnfe) {
      hasMissingJars = true;
    }

    if (hasMissingJars) {
      JOptionPane.showMessageDialog(null,
                                    VersionEnum.SERVER_API.getLibraryName() +
                                    " should be included in classpath!", "Error",
          JOptionPane.ERROR_MESSAGE);
      System.exit(0);
    }
  }


  /**
   * Returns null for an unregistered ID; before the first addScreen the table itself is null.
   */
  public IScreenTSNewTS getScreen(int ID) {
    return allScreens.get(ID);
  }

  /**
   * Writes the shared static value, so every instance sees the change.
   */
  public void setRegio(String regio) {
    MainApplicationNewTS.regio = regio;
  }

  public String getRegio() {
    return MainApplicationNewTS.regio;
  }

  public void setPc(String value) {
    MainApplicationNewTS.pc = value;
  }

  public String getPc() {
    return MainApplicationNewTS.pc;
  }

  public void setUser(String user) {
    MainApplicationNewTS.user = user;
  }

  public String getUser() {
    return MainApplicationNewTS.user;
  }

  public void setLoggedState(boolean value) {
    MainApplicationNewTS.loggedState = value;
  }

  public boolean getLoggedState() {
    return MainApplicationNewTS.loggedState;
  }


}
