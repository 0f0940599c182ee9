/*
 * Builds the client's main window and holds the static start-up steps that run around it.
 * initialize sets the look and feel, checks the CLASSPATH and library versions, and finishes with
 * getInfo, which looks up this workstation on the application server. login signs the user in with
 * the station number from absclient.properties. checkRetrieveServer configures the printing engine
 * and report server from the same file. Each instance keeps screens in a table keyed by ID;
 * addScreen must register an ID before showScreen can show it. showScreen then closes the previous
 * screen, places the new one in a fresh CardLayout panel and passes parameters to it through
 * reflective setters.
 */
package obvatia.ts.cgp;

import obvatia.ABSTSApplication;
import obvatia.bl.VersionEnum;
import obvatia.bl.applicationaccess.ReportServer;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.InvalidSysUserException;
import obvatia.exceptions.InvalidVersionException;
import obvatia.exceptions.LicenseException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSFaddingLabel;
import obvatia.ts.MainApplicationTS;
import obvatia.ts.OptionPaneTS;
import obvatia.ts.UI.JABSOptionPane;
import obvatia.util.ABSFolders;
import obvatia.util.ABSProperties;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.LastUserProperties;
import obvatia.util.PropertiesChecked;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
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
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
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
import javax.swing.event.ChangeEvent;

/**
 * The main window of the client application. The components are laid out in
 * one panel. The screens are shuffled in and out in the center of the frame.
 */
public class MainApplicationCGP extends JFrame implements WindowListener, IMainApplicationCGP
{
    /**
     * Loaded lazily by setTitle, setVersion and shoutDown, whichever runs first. Transient, so it
     * is not serialized with the frame.
     */
    private transient ABSResourceBundle res;
    /**
     * Loaded by initialize; login reads its error texts from it, so initialize must run before
     * login reports a failure.
     */
    private static ABSResourceBundle res1;
    /**
     * Header label: setTitle and showScreen write its text, and its east panel holds lblVersion
     * (NORTH) and any COM panel (SOUTH).
     */
    protected JABSFaddingLabel titleLabel;
    protected JLabel lblVersion;
    
    /**
     * The one CardLayout instance, reused by every new screenPanel that showScreen creates.
     */
    private CardLayout cardLayout;
    
    /* all screens are put in this panel */
    private JPanel screenPanel;
    
    /* reference to the screens */
    private Hashtable allScreens;
    
    /* reference to the current visible screen */
    private transient IScreenTSCGP currentScreen;
    
    /* toolbar boxes, keyed by screen number */
    private HashMap<Integer, Box> screenToolbars;
    
    /* variables voor de titel van de applicatie */
    private String title = "ABSSolute";
    /**
     * Appended to the window title. It stays null if the constructor finds no package version, and
     * string concatenation then writes it as "null".
     */
    private String version = null;
    
    /**
     * Static, like pc, user and loggedState, so every instance shares one value. getInfo sets
     * regio from the workstation's district.
     */
    private static String regio = null;
    private static String pc = "";
    private static String user = "";
    private static boolean loggedState = false;
    
    /**
     * Point of the last mouse press, in content-pane coordinates; null until the first press.
     */
    private Point initialClick;
    
    private transient MouseAdapter mouseAdapter;
    private transient MouseMotionAdapter mouseMotionAdapter;
    
    /**
     * Follows the frame size on every resize and is re-read while the pointer moves.
     */
    private Dimension newSize;
    
    /**
     * Runs once when the class loads, before initialize. The property makes object sorts in Arrays
     * and Collections use the legacy merge sort instead of TimSort, so a comparator that breaks
     * the general contract does not make a sort throw IllegalArgumentException.
     */
    static
    {
        // sort with the legacy merge sort algorithm
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");

    }
    
    /** De GraphicsDevice van het scherm */
    static GraphicsDevice device = GraphicsEnvironment
            .getLocalGraphicsEnvironment().getScreenDevices()[0];
    
    /**
    * start client applications
    *
    * @param args command line parameters
    * @exception Exception 
    */
    public static void initialize(String[] args) throws Exception
    {
        // Order matters: bundle, look and feel, UI settings, startUp, then the classpath and
        // version checks, and getInfo last. A MissingResourceException from any step ends the
        // process with status 0.
        try
        {
            // Loaded first so a missing resources jar fails here and reaches the outer catch
            // before anything else runs.
            res1 = ABSResourceBundle.getBundle("TSCGP_Res");
            
            System.setProperty("swing.noxp", "true");
            try
            {
                // Picks Nimbus if it is installed; if no installed look and feel has that name,
                // the loop ends and the default stays.
                for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels())
                {
                    if ("Nimbus".equals(info.getName()))
                    {
                        UIManager.setLookAndFeel(info.getClassName());
                        break;
                    }
                }
            } catch (ClassNotFoundException ex)
            {
                // Each look-and-feel failure is only logged, under the JABSOptionPane logger name,
                // and start-up continues with the current look and feel.
                Logger.getLogger(JABSOptionPane.class.getName()).log(Level.SEVERE, null, ex);
            } catch (InstantiationException ex)
            {
                Logger.getLogger(JABSOptionPane.class.getName()).log(Level.SEVERE, null, ex);
            } catch (IllegalAccessException ex)
            {
                Logger.getLogger(JABSOptionPane.class.getName()).log(Level.SEVERE, null, ex);
            } catch (UnsupportedLookAndFeelException ex)
            {
                Logger.getLogger(JABSOptionPane.class.getName()).log(Level.SEVERE, null, ex);
            }
            TSSettingsCGP.initUI();
            ABSTSApplication.startUp(args, new TSDlgError());

            // Check if server.jar has been added to CLASSPATH by mistake
            String classPath = System.getProperty("java.class.path", ".");
            // The path is lowercased and searched for a backslash before the name.
            // "C:\lib\Server.jar" matches; "lib/server.jar" does not.
            if (classPath.toLowerCase().contains("\\server.jar"))
            {
                JOptionPane.showMessageDialog(null, "Server.jar should NOT be included in CLASSPATH !", "Error", JOptionPane.ERROR_MESSAGE);
                System.exit(1);
            }
            // Check if server-api.jar has been included in the CLASSPATH
            if (ABSTSApplication.getManualAbsVersion() == null
                    && classPath.toLowerCase().indexOf(VersionEnum.SERVER_API.getLibraryName()) == -1)
            {
                // Checked only when no manual version is set. It is a plain substring test on the
                // lowercased CLASSPATH.
                JOptionPane.showMessageDialog(null, VersionEnum.SERVER_API.getLibraryName() + " should be included in CLASSPATH !", "Error", JOptionPane.ERROR_MESSAGE);
                System.exit(1);
            }

            // Check if the server-api classes can be loaded
            if (ABSTSApplication.getManualAbsVersion() == null)
                MainApplicationCGP.checkServerJarIncludes();

            // Option NOREVISION is passed on to the libraries version check
            boolean noRevision = false;
            // Matches case-insensitively with either prefix, so "/norevision" and "-NoRevision"
            // both set the flag.
            for (int i = 0; i < args.length; i++)
            {
                if (args[i].equalsIgnoreCase("-NOREVISION") || args[i].equalsIgnoreCase("/NOREVISION"))
                    noRevision = true;
            }

            // Check the libraries version
            if (ABSTSApplication.getManualAbsVersion() == null 
                    && !ABSTSApplication.checkLibrariesVersion(noRevision))
                System.exit(1);

            // Runs last, after every classpath and version check has passed.
            MainApplicationCGP.getInfo();
        } catch (MissingResourceException mre)
        {
            // Exits with status 0 here, while the classpath checks above exit with 1.
            JOptionPane.showMessageDialog(null, "Resources.jar should be included in classpath!", "Error", JOptionPane.ERROR_MESSAGE);
            ExceptionHandler.addToLogNoDialogMessage("ERROR: " + mre.getMessage() + "\n" + "Check if resources.jar is included in classpath.");
            System.exit(0);
        }
    }
    
    /**
     * Centres the frame, sets its minimum size and maximises it. The explicit size then becomes
     * the full screen, for example 1920x1080, including any part covered by a taskbar.
     */
    public void checkWindowState() throws IOException, ServerArchipelException
    {
        setLocationRelativeTo(null);
        setMinimumSize(TSSettingsCGP.DIM_MINIMUM_WINDOW);
        setExtendedState(Frame.MAXIMIZED_BOTH);
        
        Dimension df = Toolkit.getDefaultToolkit().getScreenSize();
        setSize(df);
    }

    /**
     * The first getInstance call is inside its own try: a NullPointerException from it is treated
     * as "no connection", shown in a dialog, and ends the process with status 1.
     */
    public static void getInfo() throws ServerArchipelException, Exception
    {
        Workstation ws = null;

        try
        {
            ProxyAppServer.getInstance();
        } catch (NullPointerException erse)
        {
            ExceptionHandler.handleWithDialog(erse, "Connection with the application server cannot be established!\nPlease check settings in absclient.properties!");
            System.exit(1);
        }

        try
        {
            // An ExhaustedResultSetException means no workstation has this station number.
            ws = ProxyAppServer.getInstance().getAppServerMgr().getWorkstationByNumber(ABSTSApplication.getStationNumber());
            // pc is set only after the lookup succeeds.
            pc = ABSTSApplication.getStationNumber();
            // If the workstation has no district, regio keeps its previous value, which starts as
            // null.
            if (ws.getCgpDistrict() != null)
                regio = ws.getCgpDistrict().getDescription();

        } catch (ExhaustedResultSetException erse)
        {
            ExceptionHandler.handleWithDialog(erse, "Station Number defined in absclient.properties does not exist!");
            System.exit(1);
        }
    }

    /**
     * Reads the station number from the user's absclient.properties rather than from
     * ABSTSApplication. Returns true once the server login succeeds; each exception is shown in a
     * dialog, and the method then returns false.
     */
    public static boolean login(String username, String password)
    {
        try
        {
            PropertiesChecked prop = new PropertiesChecked(null);
            prop.load(new FileInputStream(
                    ABSTSApplication.getFolders().getUserConfigFolder() + "absclient.properties"));

            String stationNumber = "";

            stationNumber = prop.getProperty("StationNumber", false);

            Workstation ws = null;
            try
            {
                ws = ProxyAppServer.getInstance().getAppServerMgr().getWorkstationByNumber(stationNumber);
            } catch (ExhaustedResultSetException erse)
            {
                // Rewrapped with a readable text. The generic catch below shows it through its
                // toString.
                throw new ServerArchipelException("Station Number defined in absclient.properties does not exist!", erse.getMessage());
            }
            String buDesc = "";
            String wsDesc = "";
            if (ws != null
                    && ws.getBusinessUnit() != null)
                buDesc = ws.getBusinessUnit().getDescription();
            if (ws != null)
                wsDesc = ws.getCode() + " (" + ws.getDescription() + ")";

            // PortUniqueClient is parsed as an int; a non-numeric value throws
            // NumberFormatException, which lands in the generic catch and gives false.
            ProxyAppServer.getInstance().login(username, password, false,
                    stationNumber, Integer.parseInt(prop.getProperty("PortUniqueClient",
                            true)), false, false, false, false, true);

            // Runs only after the server accepted the credentials, so a failed login leaves the
            // stored user name and flag position unchanged.
            LastUserProperties.setUserName(username);
            MainApplicationCGP.readFlagPositionConfigFile();

            // Check if some messages have to be displayed at login
            String txtMessage = ProxyAppServer.getInstance().getAppServerMgr().getMessageAtLogin();
            // A null or empty message shows no dialog.
            if (txtMessage != null && !txtMessage.equals(""))
            {
                OptionPaneTS.showMessageDialog(MainApplicationTS.getInstance(), txtMessage, "Information", JOptionPane.INFORMATION_MESSAGE);
            }
            return true;
        } catch (InvalidSysUserException invalidUser)
        {
            // The specific catches come before the generic one so each known failure gets its own
            // localized text.
            ExceptionHandler.handleWithDialog(invalidUser, res1.getString("msgInvalidUsernamePassword"));
        } catch (InvalidVersionException invalidVersion)
        {
            ExceptionHandler.handleWithDialog(invalidVersion, res1.getString("msgInvalidVersion"));
        } catch (LicenseException lic)
        {
            ExceptionHandler.handleWithDialog(lic, res1.getString("msgConnectionDenied"));
        } catch (Exception ex)
        {
            ExceptionHandler.handleWithDialog(ex, ex.toString());
        }

        return false;
    }

    /**
     * Read the last position of the "Flag" screen
     */
    private static void readFlagPositionConfigFile()
    {
        // Any failure is passed to ExceptionHandler.handle, and the flag-screen coordinates in
        // ABSSettings are then left as they were.
        try
        {
            ABSFolders folders = new ABSFolders();
            ABSProperties propFlagScreen = new ABSProperties();

            String fileName = folders.getUserConfigFolder() + "FlagPosition.properties";

            // Defaults used when the file or a key is missing, or a value is not a number.
            int x = 0;
            int y = 0;

            try
            {
                // On first run the file does not exist: an empty file is created and loaded, so
                // both coordinates come out as 0.
                propFlagScreen.load(fileName);
            } catch (FileNotFoundException fnf)
            {
                // Append=false creates the file empty, or truncates it.
                OutputStreamWriter fileOutput = new OutputStreamWriter(new FileOutputStream(fileName, false));
                fileOutput.close();
                propFlagScreen.load(fileName);
            }

            try
            {
                // A missing key keeps 0; a non-numeric value such as "12a" is caught and also
                // gives 0.
                String hlp = propFlagScreen.getProperty("FlagScreenPositionX");
                if (hlp != null)
                    x = Integer.parseInt(hlp);
            } catch (NumberFormatException nfe)
            {
                x = 0;
            }

            try
            {
                String hlp = propFlagScreen.getProperty("FlagScreenPositionY");
                if (hlp != null)
                    y = Integer.parseInt(hlp);
            } catch (NumberFormatException nfe)
            {
                y = 0;
            }

            ABSSettings.setFlagScreenXCoordinate(x);
            ABSSettings.setFlagScreenYCoordinate(y);

        } catch (Exception e)
        {
            ExceptionHandler.handle(e);
        }
    }

    private void moveDlg(MouseEvent e)
    {
        // Moves the frame by the drag distance from the press point. With the frame at (100,100),
        // a press at (10,5) and a drag event at (40,25): xMoved=30, yMoved=20, so the frame moves
        // to (130,120). It needs initialClick, set by mousePressed.
        int thisX = this.getLocation().x;
        int thisY = this.getLocation().y;

        // Determine how much the mouse moved since the initial click...
        int xMoved = (thisX + e.getX()) - (thisX + initialClick.x);
        int yMoved = (thisY + e.getY()) - (thisY + initialClick.y);

        // Move window to this position
        int X = thisX + xMoved;
        int Y = thisY + yMoved;

        this.setLocation(X, Y);
    }

    /**
     *
     * @throws Exception
     */
    public static void checkRetrieveServer() throws Exception
    {
        // retrieveSettings runs first; then absclient.properties is read and the printing engine
        // and report server are set up. Any exception other than MissingResourceException is
        // printed, shown in a dialog and ends the process with status 0.
        try
        {
            ABSTSApplication.retrieveSettings();

            PropertiesChecked prop = new PropertiesChecked(null);
            prop.load(new FileInputStream(
                    ABSTSApplication.getFolders().getUserConfigFolder() + "absclient.properties"));

            // Uses the zoom from getZoomLevelPreviewerNew; initializeConfiguration below receives
            // getZoomLevelPreviewer instead.
            PrintingEngineManager.getInstance().setZoom(LastUserProperties.getZoomLevelPreviewerNew());


            // Defaults to "false"; only "true", in any case, turns cluster logging on.
            String rptSrvClusterLogging = prop.getProperty("ReportServerLogging",
                    "false", false);
            boolean rptSrvClusterLoggingEnabled =
                    ("true".equalsIgnoreCase(rptSrvClusterLogging) ? true : false);
            PrintingEngineManager.getInstance().setClosePreviewAfterPrint(true);
            //Get the setting EXPORTCHARSET
            int asciiCharset;
            // If EXPORTCHARSET cannot be read for any reason, -1 is passed on to
            // getCharsetForSystemSetting.
            try
            {
                asciiCharset = ProxyAppServer.getInstance().
                        getIntegerSettingValue("EXPORTCHARSET");
            } catch (Exception e)
            {
                asciiCharset = -1;
            }
            // Built from local properties and marked inactive. Host is NSReportServerHost or else
            // NSServer; HTTP port is NSReportServerHTTPPort or 9000. RMI port is
            // NSReportServerRMIPort, else NSRMIreportport, else 2004; with only
            // NSRMIreportport=2010 set, it is 2010. A non-numeric port throws and ends the
            // process.
            ReportServer rs = new ReportServer();
            rs.setActive(false);
            rs.setHostName(prop.getProperty(
                    "NSReportServerHost", prop.getProperty("NSServer", false)));
            rs.setDescription(rs.getHostName());
            rs.setPortNumber(Integer.parseInt(prop.getProperty(
                    "NSReportServerHTTPPort", "9000")));
            rs.
                    setRMIPortNumber(Integer.parseInt(prop.getProperty(
                            "NSReportServerRMIPort",
                            prop.getProperty("NSRMIreportport", "2004"))));
            // Reads the user profile, workstation settings and current business unit, so these
            // must already be available when this runs.
            PrintingEngineManager.DbLoggingInfo dbl =
                    new PrintingEngineManager.DbLoggingInfo(
                    ProxyAppServer.getInstance().
                    getSysUserProfile().
                    getName(),
                    ABSSettings.getWorkstationSettings().
                    getCode(),
                    ABSSettings.getCurrentBusinessUnit().
                    getCode());
            PrintingEngineManager.getInstance().initializeConfiguration(
                    ProxyAppServer.getInstance(),
                    LastUserProperties.getZoomLevelPreviewer(),
                    rptSrvClusterLoggingEnabled,
                    true,
                    ABSUtil.getCharsetForSystemSetting(asciiCharset),
                    dbl,
                    rs,
                    rs.getHostName(),
                    rs.getPortNumber());
            PrintingEngineManager.getInstance().
                    setWorkstationCluster(ABSSettings.getWorkstationSettings().getReportServerCluster());
            //set its Workstation
            PrintingEngineManager.getInstance().
                    setWorkstationCode(ABSSettings.getWorkstationSettings());
            //and its report cluster
            rs.setReportServerCluster(PrintingEngineManager.getInstance().
                    getDefaultReportServerCluster(0));


            String reportServerName = null;

            // Falls back to NSServer when NSReportServerHost is absent.
            reportServerName = prop.getProperty("NSReportServerHost", false);
            if (reportServerName == null)
                reportServerName = prop.getProperty("NSServer", true);
            PrintingEngineManager.getInstance().
                    setReportServerName(reportServerName);

            Integer reportServerPort = null;
            // A missing or non-numeric NSReportServerHTTPPort is logged and replaced by 9000.
            try
            {
                reportServerPort = Integer.valueOf(prop.getProperty("NSReportServerHTTPPort", false));
            } catch (Exception ex)
            {
                ExceptionHandler.addToLog("Cast exception of port. Please check the configuration. \n\n" + ex.toString());
                reportServerPort = 9000;
            }
        } catch (MissingResourceException mre)
        {
            JOptionPane.showMessageDialog(null, "Resources.jar should be included in classpath!", "Error", JOptionPane.ERROR_MESSAGE);
            ExceptionHandler.addToLogNoDialogMessage("ERROR: " + mre.getMessage() + "\n" + "Check if resources.jar is included in classpath.");
            System.exit(0);
        } catch (Exception e)
        {
            e.printStackTrace();
            JOptionPane.showMessageDialog(null, e.toString(), "Error", JOptionPane.ERROR_MESSAGE);
            ExceptionHandler.addToLogNoDialogMessage("ERROR: " + e.getMessage() + "\n" + e.toString());
            System.exit(0);
        }

    }

    /**
     * Registers the frame, packs it and hides the splash screen
     */
    public void complete()
    {
        // Registers this frame with the proxy and as the parent of ExceptionHandler dialogs, packs
        // it and hides the start-up splash screen.
        ProxyAppServer.getInstance().setMainFrame(this);
        ExceptionHandler.setParentFrame(this);
        pack();

        ABSTSApplication.splashScreen.setVisible(false);
    }
    
    /**
     * Creates a new instance of MainApplicationCGP
     */
    public MainApplicationCGP()
    {
        // The toolbar map starts empty. currentScreen stays null until the first showScreen.
        screenToolbars = new HashMap<>();
        currentScreen = null;
        ABSSettings.setDeliveryNoteFont();

        String clientVersion = null;
        // Must run before setTitle or setWeighUnitVersionVisible, both of which use the labels
        // created there.
        createAndLayoutComponents();
        // Retrieve the build version of the application from the Manifest file
        if (!ExceptionHandler.isDebugWorkingMode())
        {
            // Outside debug mode, takes the Specification-Version of the loaded obvatia.ts
            // package. If the package is not loaded or has no version, clientVersion stays null.
            Package[] packages = Package.getPackages();
            for (int i = 0; i < packages.length; i++)
                if (packages[i].getName().equals("obvatia.ts"))
                {
                    clientVersion = packages[i].getSpecificationVersion();
                    break;
                }
        }
        // Builds the first window title: the default "ABSSolute", the super_Title text and this
        // version.
        setVersion(clientVersion);
        addWindowListener(this);
        setIconImage(Toolkit.getDefaultToolkit().
                createImage(getClass().
                getResource("/obvatia/icons/abslogo.png")));
        // Pressing the close button leaves the frame open, since windowClosing below does nothing.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addComponentListener(new ComponentAdapter()
        {
            @Override
            public void componentResized(ComponentEvent e)
            {
                // Keeps newSize equal to the frame size after each resize.
                newSize = getSize();
            }
        });
        
        mouseAdapter = new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                // Saves the press point that moveDlg and the cursor logic measure from.
                initialClick = e.getPoint();
                getComponentAt(initialClick);
            }
        };
        
        // Listener to move the window and to change the cursor when hovering over one of the 8 resize boxes.
        
        mouseMotionAdapter = new MouseMotionAdapter()
        {
            // Each drag event moves the whole frame through moveDlg.
            public void mouseDragged(MouseEvent e)
            {
                moveDlg(e);
            }

            public void mouseMoved(MouseEvent e)
            {
                if (e.getSource() instanceof MainApplicationCGP)
                {
                    if (initialClick == null || !(e.getSource() instanceof MainApplicationCGP))
                        return;
                    
                    // A maximised frame gets no resize cursor.
                    if (MainApplicationCGP.this.getExtendedState() == Frame.MAXIMIZED_BOTH)
                        return;
                    
                    // Width in pixels of the border band that picks a resize cursor. The checks
                    // test initialClick, not the current pointer, and corners come before edges:
                    // in an 800-wide frame, a press at (798,2) gives NE, and a press at (798,300)
                    // gives E.
                    int resizeZone = 3;
                    // Return if x or y < 0 or > dialog size
                    
                    if (e.getX() < 0 || e.getY() < 0 || e.getX() > getWidth() ||
                            e.getY() > getHeight())
                    {
                        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                        return;
                    }
                    
                    newSize = MainApplicationCGP.this.getSize();
                    
                    // Corners
                    if (initialClick.x <= resizeZone
                            && initialClick.y <= resizeZone)
                    {
                        setCursor(new Cursor(Cursor.NW_RESIZE_CURSOR));
                    } else if (initialClick.x <= resizeZone
                            && initialClick.y >= (newSize.height - resizeZone))
                    {
                        setCursor(new Cursor(Cursor.SW_RESIZE_CURSOR));
                    } else if (initialClick.x >= (newSize.width - resizeZone) &&
                            initialClick.y <= resizeZone)
                    {
                        setCursor(new Cursor(Cursor.NE_RESIZE_CURSOR));
                    } else if (initialClick.x >= (newSize.width - resizeZone) &&
                            initialClick.y >= (newSize.height - resizeZone))
                    {
                        setCursor(new Cursor(Cursor.SE_RESIZE_CURSOR));
                    } else if (initialClick.x <= resizeZone)
                    {
                        setCursor(new Cursor(Cursor.W_RESIZE_CURSOR));
                    } else if (initialClick.x >= (newSize.width - resizeZone))
                    {
                        setCursor(new Cursor(Cursor.E_RESIZE_CURSOR));
                    } else if (initialClick.y <= resizeZone)
                    {
                        setCursor(new Cursor(Cursor.N_RESIZE_CURSOR));
                    } else if (initialClick.y >= (newSize.height - resizeZone))
                    {
                        setCursor(new Cursor(Cursor.S_RESIZE_CURSOR));
                    } else
                    {
                        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                    }
                }
            }
        };
        
        // Both listeners are on the content pane, so event points are relative to it, not to the
        // frame.
        getContentPane().addMouseListener(mouseAdapter);
        getContentPane().addMouseMotionListener(mouseMotionAdapter);
    }
    
    /**
     * Creates and lays out the components.
     */
    private void createAndLayoutComponents()
    {
        titleLabel = new JABSFaddingLabel();
        
        lblVersion = new JLabel();
        // White version text placed NORTH in the header's east panel, which setCOMPanel fills
        // SOUTH.
        lblVersion.setText(ABSUtil.getWeighUnitVersion());
        lblVersion.setForeground(Color.white);
        titleLabel.getEastPanel().setLayout(new BorderLayout());
        titleLabel.getEastPanel().add(lblVersion, BorderLayout.NORTH);
        // screenPanel goes in the CENTER of the content pane; showScreen later replaces it.
        cardLayout = new CardLayout();
        screenPanel = new JPanel();
        screenPanel.setLayout(cardLayout);
        JLabel dummyLabel1 = new JLabel();
        dummyLabel1.setPreferredSize(new Dimension(5, 5));
        ABSGridBagPanel gb = new ABSGridBagPanel();
        this.getContentPane().add(screenPanel,
                BorderLayout.CENTER);
    }
    
    /**
     * Zet de titel van het applicatie-screen
     * @param title De tekst van de titel
     */
    @Override
    public void setTitle(String title)
    {
        // The window title gets title, the super_Title text and version; the header label gets
        // title alone. With title "Weighing" and version "1.2" the frame title is "Weighing", then
        // super_Title, then "1.2".
        this.title = title;
        if (res == null)
        {
            res = ABSResourceBundle.getBundle("TSGeneral_Res");
        }
        super.setTitle(title + res.getString("super_Title") + version);
        titleLabel.setText(title);
    }

    /**
     * Geeft de versie aan door in de titelbar.
     *
     * @param version String
     */
    public void setVersion(String version)
    {
        // Rebuilds the window title with the current title text; the header label is not touched.
        this.version = version;
        if (res == null)
        {
            res = ABSResourceBundle.getBundle("TSGeneral_Res");
        }
        super.setTitle(title + res.getString("super_Title") + version);
    }
    
    /**
     * Shows the weighing unit version at the top of the screen.
     * @param visible boolean
     */
    public void setWeighUnitVersionVisible(boolean visible)
    {
        this.lblVersion.setVisible(visible);
    }

    /** Definieer het scherm waarin de melding voor meekomende teleslag getoond moet worden*/
    public void setCOMPanel(JPanel panel)
    {
        // A null panel is ignored. A non-null one goes SOUTH in the header's east panel, below the
        // version label.
        if (panel != null)
            titleLabel.getEastPanel().add(panel, BorderLayout.SOUTH);
    }

    /** Verwijder het scherm waarin de melding voor meekomende teleslag getoond wordt*/
    public void removeCOMPanel(JPanel panel)
    {
        if (panel != null)
            titleLabel.getEastPanel().remove(panel);
    }

    /**
     * Methode om een scherm toe te voegen aan de hoofdapplicatie.
     * @param screen IScreenTSCGP
     * @param ID int
     */
    public void addScreen(IScreenTSCGP screen, int ID)
    {
        // Only JPanel screens are accepted, because each one is added to a CardLayout panel. The
        // ID is both the table key and the card name: ID 12 becomes card "12". Registering an ID
        // again replaces its table entry.
        if (!(screen instanceof JPanel))
            throw new IllegalArgumentException(
                    "screen is not instanceof JPanel!");
        screen.setTSParent(this);
        if (allScreens == null)
            allScreens = new Hashtable();
        
        allScreens.put(ID,
                screen);
        
        
        screenPanel.add((JPanel) screen,
                "" + ID);
        screen.setScreenNumber(ID);
    }
    
    public void showScreen(int ID, int mode, HashMap params)
    {
        // The previous screen is closed even when the same ID is shown again.
        if (currentScreen!=null)
            currentScreen.close();
        // An ID never passed to addScreen gives null here, and the calls below then fail.
        IScreenTSCGP screen = (IScreenTSCGP) allScreens.get(ID);
        currentScreen = screen;
        // Clears the whole content pane and puts in a fresh panel that holds only this screen, so
        // the other screens no longer sit in the displayed panel.
        getContentPane().removeAll();
        screenPanel= new JPanel();
        screenPanel.setLayout(cardLayout);
        getContentPane().add(screenPanel, BorderLayout.CENTER);
        screenPanel.add((JPanel) screen,
                "" + ID);
        cardLayout.show(screenPanel,
                String.valueOf(ID));
        
        // Header shows "title - screen title", or just title when the screen has none.
        if (currentScreen.getTitle() != null)
            titleLabel.setText(title + " - " + currentScreen.getTitle());
        else
            titleLabel.setText(title);
        // Mode is set before setInitialMode; the parameters are applied afterwards, so the setters
        // they call run last.
        currentScreen.setMode(mode);
        currentScreen.setInitialMode();
        
        // Every key must be a String, or the cast throws ClassCastException; each entry becomes
        // one setter call through setField.
        if (params != null)
        {
            Set keys = params.keySet();
            Iterator it = keys.iterator();
            while (it.hasNext())
            {
                String key = (String) it.next();
                Object val = params.get(key);
                setField(screen, key, val);
            }
        }
        
        revalidate();
        repaint();
        setVisible(true);
    }
    
    /**
     * Calls the public setter named "set" plus the capitalised parameter name: "weight" gives
     * setWeight. A null value is skipped. Other types must match the parameter type exactly,
     * because getMethod does no widening. Any failure, such as an empty name or a missing setter,
     * is shown in a dialog.
     */
    public void setField(Object screen, String paramName, Object paramValue)
    {
        try
        {
            Class cls = screen.getClass();
            if (paramValue==null)
                return;
            Class paramClass = paramValue.getClass();
            // Integer, Boolean and Long are mapped to int, boolean and long: the Integer 5 looks
            // for setX(int). Any other class, such as Double, needs a setter taking exactly that
            // class.
            if (paramValue instanceof Integer)
                paramClass = int.class;
            else if (paramValue instanceof Boolean)
                paramClass = boolean.class;
            else if (paramValue instanceof Long)
                paramClass = long.class;
            
         
            Class params[] = new Class[1];
            params[0] = paramClass;
            
            String methodName = "set" + Character.toUpperCase(paramName.charAt(0)) + paramName.substring(1);
            
            Method m = cls.getMethod(methodName,params);
            Object[] args = new Object[1];
            args[0] = paramValue;
            m.invoke(screen, args);
        } catch (Exception ex)
        {
            ExceptionHandler.handleWithDialog(ex,"Method set: " + paramName);
        }
    }
    
    /**
      * Shows the screen with the given ID.
      * @param ID int
      */
    public void showScreen(int ID, int mode)
    {
        // Shows the screen without parameters.
        showScreen(ID, mode, null);
    }
    
    /**
     * Shows the screen with the given ID.
     * @param ID int
     */
    public void showScreen(int ID)
    {
        // Uses mode 0.
        showScreen(ID, 0);
    }

    /*
     * Invoked the first time a window is made visible.
     */
    public void windowOpened(WindowEvent e)
    {
    }

    /*
     * Invoked when the user attempts to close the window from the window's
     * system menu. If the program does not explicitly hide or dispose the
     * window while processing this event, the window close operation will be
     * cancelled.
     */
    public void windowClosing(WindowEvent e)
    {
    }

    /*
     * Invoked when a window has been closed as the result of calling
     * dispose on the window.
     */
    public void windowClosed(WindowEvent e)
    {
    }

    /*
     * Invoked when a window is iconified.
     */
    public void windowIconified(WindowEvent e)
    {
    }

    /*
     * Invoked when a window is de-iconified.
     */
    public void windowDeiconified(WindowEvent e)
    {
    }

    /*
     * Invoked when a window is activated.
     */
    public void windowActivated(WindowEvent e)
    {
        // Repaints each time the window is activated.
        this.repaint();
    }

    /*
     * Invoked when a window is de-activated.
     */
    public void windowDeactivated(WindowEvent e)
    {
    }

    /**
     * Gets the Mode. Not applicable for this screen.
     * @return int the mode (VIEW/EDIT/DELETE/NEW)
     */
    public int getMode()
    {
        // Returns the constant 1 for this frame.
        return 1;
    }

    public void stateChanged(ChangeEvent e)
    {
        // Forwarded only when a screen is showing; before the first showScreen the event is
        // dropped.
        if (currentScreen != null)
            currentScreen.stateChanged(e);
    }
    
    public void shoutDown()
    {
        if (res == null)
        {
            res = ABSResourceBundle.getBundle("TSGeneral_Res");
        }
        // When the workstation does not require confirmation, the process exits straight away.
        // Otherwise only a Yes answer (return value 0) exits, and No leaves the client running.
        boolean close = !(ABSSettings.getWorkstationSettings().isConfirmClosingClient());
        if (!close)
        {
            close = (0 == OptionPaneTS.showConfirmDialog(this, res.
                    getString("Are_you_sure_you_want"), res.getString(
                    "Warning"), JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE));
        }
        if (close)
        {
            // The application shutdown runs before the JVM exits with status 0.
            ABSTSApplication.shoutDown();
            
            System.exit(0);
        }
    }
    
    /*
     * return the current visible screen
     */
    public IScreenTSCGP getCurrentScreen()
    {
        // Null until the first showScreen.
        return currentScreen;
    }
    

    /**
     * Check if the server-api classes can be loaded
     */
    private static void checkServerJarIncludes()
    {
        boolean hasMissingJars = false;
        try
        {
            // Class.forName also initialises the class. If the class cannot be found, a dialog is
            // shown and the process exits with status 0.
            Class.forName(VersionEnum.SERVER_API.getClassToInstantiate());
        } catch (ClassNotFoundException cnfe)
        {
            hasMissingJars = true;
        }

        if (hasMissingJars)
        {
            JOptionPane.showMessageDialog(null, VersionEnum.SERVER_API.getLibraryName() + " should be included in classpath!", "Error", JOptionPane.ERROR_MESSAGE);
            System.exit(0);
        }
    }

    public IScreenTSCGP getScreen(int ID)
    {
        // Returns null for an unknown ID. Before the first addScreen the table itself is null, so
        // this call throws.
        return (IScreenTSCGP) allScreens.get(ID);
    }

    public void setRegio(String value)
    {
        // Static: setting it on any instance changes the value for all of them; the same holds for
        // pc, user and loggedState below.
        regio = value;
    }

    public String getRegio()
    {
        return regio;
    }

    public void setPc(String value)
    {
        pc = value;
    }

    public String getPc()
    {
        return pc;
    }

    public void setUser(String value)
    {
        user = value;
    }

    public String getUser()
    {
        return user;
    }

    public void setLoggedState(boolean logged)
    {
        loggedState = logged;
    }

    public boolean getLoggedState()
    {
        return loggedState;
    }
}
