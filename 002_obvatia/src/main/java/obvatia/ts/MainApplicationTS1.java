/*
 * The main touch-screen window of the client, plus the startup sequence that must succeed before
 * it is built. The static initialize method checks the class path, logs in, loads settings and
 * configures the printing engine from absclient.properties. The constructor builds a frame with a
 * title strip, a card-layout area for screens and a matching card-layout toolbar strip. Screens
 * are registered under integer IDs, and showScreen switches both card areas, moves the shared
 * numeric keypad to the new screen and applies parameters through reflective setters. A daemon
 * timer runs a server shutdown-time check every minute until shoutDown exits the process.
 */
package obvatia.ts;

import obvatia.ABSTSApplication;
import obvatia.bl.VersionEnum;
import obvatia.bl.applicationaccess.ReportServer;
import obvatia.forms.applicationaccess.TaskCheckServerShutDownTime;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSFaddingLabel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.LastUserProperties;
import obvatia.util.PropertiesChecked;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;

/**
 * Title: ABS
 * Description: Main Application
 */

public class MainApplicationTS1 extends JFrame implements WindowListener, IMainApplicationTS {
    private ABSResourceBundle res;

    protected JABSFaddingLabel titleLabel;
    protected JLabel lblVersion;
    protected KeypadNumeric keypad;

    private CardLayout cardLayout;
    private JPanel screenPanel;
    /**
     * Maps each screen ID to its IScreenTS; created on the first addScreen call, and both
     * getScreen and showScreen read it.
     */
    private Hashtable allScreens;
    private IScreenTS currentScreen;
    private CardLayout cardLayoutToolBar;
    private JPanel toolBarPanel;private JPanel toolBar;
    /**
     * Stores the toolbar each screen returned, including null. showScreen treats null as "hide the
     * toolbar strip" even though a placeholder card exists for that ID.
     */
    private HashMap<Integer,Box> screenToolbars;
    /**
     * Base title without the per-screen suffix; showScreen builds the title label text from it
     * each time a screen is shown.
     */
    private String title = null;
    private String version = null;

    /**
     * Runs in a fixed order: look-and-feel, startUp, class-path checks, login, library version
     * check, settings, then printing engine setup. A class-path problem ends the process. A
     * printing-engine failure is only reported through ExceptionHandler, and startup continues.
     */
    public static void initialize(String[] args) throws Exception{
        try{
            System.setProperty("swing.noxp", "true");
            // Set before any Swing component or dialog is created, so every dialog below uses the
            // system look-and-feel.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            ABSTSApplication.startUp(args, new DialogErrorTS());
            // When a manual version is set, the server API checks here and at the library-version
            // step are skipped.
            if(ABSTSApplication.getManualAbsVersion() == null)
                checkServerJarIncludes();
            String classPath = System.getProperty("java.class.path", ".");
            // Case-insensitive match on a backslash-separated path, so an entry such as
            // C:\lib\Server.jar is rejected.
            if(classPath.toLowerCase().contains("\\server.jar")) {
                JOptionPane.showMessageDialog(null, "Server.jar should NOT be included in CLASSPATH !", "Error", JOptionPane.ERROR_MESSAGE);
                System.exit(1);
            }
            if(ABSTSApplication.getManualAbsVersion() == null && classPath.toLowerCase().indexOf(VersionEnum.SERVER_API.getLibraryName())==-1){
                JOptionPane.showMessageDialog(null, VersionEnum.SERVER_API.getLibraryName()+" should be included in CLASSPATH !", "Error", JOptionPane.ERROR_MESSAGE);
                System.exit(1);
            }

            boolean noRevision = false;
            // Either -NOREVISION or /NOREVISION, in any case, sets the flag passed to
            // checkLibrariesVersion.
            for(int i = 0; i < args.length; i++){
                if(args[i].equalsIgnoreCase("-NOREVISION") || args[i].equalsIgnoreCase("/NOREVISION")){
                    noRevision = true;
                }
            }
            // Login comes before retrieveSettings and before any ProxyAppServer setting or
            // user-profile lookup below, since those depend on a session.
            ABSTSApplication.login();
            if(ABSTSApplication.getManualAbsVersion() == null && !ABSTSApplication.checkLibrariesVersion(noRevision)){
                System.exit(1);
            }
            ABSTSApplication.retrieveSettings();
            PropertiesChecked prop = new PropertiesChecked(null);
			// Sits outside the inner try, so a missing or unreadable properties file propagates
			// out of initialize instead of being reported as a printing problem.
			prop.load(new FileInputStream(ABSTSApplication.getFolders().getUserConfigFolder() + "absclient.properties"));
            try {
                PrintingEngineManager.getInstance().setZoom(LastUserProperties.getZoomLevelPreviewerNew());
                //set report server logging
                String rptSrvClusterLogging = prop.getProperty("ReportServerLogging", "false",false);
                // Only the text "true", in any case, enables cluster logging; a missing key gives
                // "false".
                boolean rptSrvClusterLoggingEnabled =  "true".equalsIgnoreCase(rptSrvClusterLogging);

                PrintingEngineManager.getInstance().setClosePreviewAfterPrint(true);

                // -1 is kept when the EXPORTCHARSET setting cannot be read, and that value is
                // passed to getCharsetForSystemSetting.
                int asciiCharset=-1;
                try{
                    asciiCharset=ProxyAppServer.getInstance().getIntegerSettingValue("EXPORTCHARSET");
                }
                catch (Exception e){
                    asciiCharset=-1;
                }
                // The report server is built inactive. Its host is NSReportServerHost, falling
                // back to NSServer, and the HTTP port defaults to 9000. The RMI port tries
                // NSReportServerRMIPort, then NSRMIreportport, then 2004. A non-numeric port makes
                // parseInt throw, and the outer catch then skips the rest of the engine setup.
                ReportServer rs = new ReportServer();
	            rs.setActive(false);
                rs.setHostName(prop.getProperty("NSReportServerHost",prop.getProperty("NSServer",false)));
                rs.setDescription(rs.getHostName());
                rs.setPortNumber(Integer.parseInt(prop.getProperty("NSReportServerHTTPPort","9000")));
                rs.setRMIPortNumber(Integer.parseInt(prop.getProperty("NSReportServerRMIPort", prop.getProperty("NSRMIreportport","2004"))));

                // Database logging is identified by the logged-in user profile name, the
                // workstation code and the current business unit code.
                PrintingEngineManager.DbLoggingInfo dbl = new PrintingEngineManager.DbLoggingInfo(
                        ProxyAppServer.getInstance().getSysUserProfile().getName(),
                        ABSSettings.getWorkstationSettings().getCode(),
                        ABSSettings.getCurrentBusinessUnit().getCode() );

                PrintingEngineManager.getInstance().initializeConfiguration(ProxyAppServer.getInstance(), LastUserProperties.getZoomLevelPreviewer(),
                        rptSrvClusterLoggingEnabled, true, ABSUtil.getCharsetForSystemSetting(asciiCharset), dbl, rs, rs.getHostName(), rs.getPortNumber());
                PrintingEngineManager.getInstance().setWorkstationCluster(ABSSettings.getWorkstationSettings().getReportServerCluster());
                PrintingEngineManager.getInstance().setWorkstationCode(ABSSettings.getWorkstationSettings());
	            // Runs after initializeConfiguration and the workstation cluster setup because it
	            // reads the engine's default cluster at index 0.
	            rs.setReportServerCluster(PrintingEngineManager.getInstance().getDefaultReportServerCluster(0));
                String reportServerName=null;
                reportServerName =  prop.getProperty("NSReportServerHost",false);
                if(reportServerName==null)
                    reportServerName=prop.getProperty("NSServer", true);
                PrintingEngineManager.getInstance().setReportServerName(reportServerName);

                Integer reportServerPort=null;
                try {
                    // A missing key or non-numeric value throws here. The problem is logged and
                    // 9000 is used instead.
                    reportServerPort = Integer.valueOf(prop.getProperty("NSReportServerHTTPPort",false));
                } catch (Exception ex) {
                    ExceptionHandler.addToLog("Cast exception of port. Please check the configuration. \n\n" + ex.toString());
                    reportServerPort=9000;
                }

            } catch (Exception exc) {
                ExceptionHandler.handle(exc,"There was a problem when setting printing engine configuration. Please check.");
            }
        }catch(MissingResourceException mre){
            // A missing resource bundle is taken to mean resources.jar is absent; the process
            // exits with status 0 after showing a message and writing to the log.
            JOptionPane.showMessageDialog(null, "Resources.jar should be included in classpath!", "Error", JOptionPane.ERROR_MESSAGE);
            ExceptionHandler.addToLogNoDialogMessage("ERROR: " + mre.getMessage() + "\nCheck if resources.jar is included in classpath.");
            System.exit(0);
        }
    }

    /**
     * Call after construction. It registers the frame as the parent for the proxy and exception
     * dialogs, packs it, and then either maximizes it or uses 800x600 as the workstation setting
     * says. It then centers and shows the frame and hides the splash screen.
     */
    public void complete(){
        ProxyAppServer.getInstance().setMainFrame(this);
        ExceptionHandler.setParentFrame(this);
        pack();
        if(ABSSettings.getWorkstationSettings().isStartClientMaximized())
            setExtendedState( JFrame.MAXIMIZED_BOTH );
        else
            setSize(800, 600);
        ABSTSApplication.centerApplication(this);
        setVisible(true);
        ABSTSApplication.splashScreen.setVisible(false);
    }

    static {
        // Runs when the class is loaded, so the legacy sort behaviour is set before initialize or
        // the constructor executes.
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
    }

    public MainApplicationTS1() {
        screenToolbars = new HashMap<Integer, Box>();
        currentScreen = null;
        ABSSettings.setDeliveryNoteFont();

        String clientVersion = null;
        // In debug working mode the version stays null and the title shows "null". Otherwise it is
        // read from the obvatia.ts package manifest, if one is present.
        if(!ExceptionHandler.isDebugWorkingMode()) {
            Package[] packages = Package.getPackages();
            for(int i = 0; i < packages.length; i++){
                if(packages[i].getName().equals("obvatia.ts")){
                    clientVersion = packages[i].getSpecificationVersion();
                    break;
                }
            }
        }
        setVersion(clientVersion);

        createAndLayoutComponents();
        addWindowListener(this);
        setIconImage(Toolkit.getDefaultToolkit().createImage(getClass().getResource("/obvatia/icons/abslogo.png")));
        // The window close button does nothing here and windowClosing is empty, so the application
        // is left through shoutDown.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        // Started once per frame; see initializeTimerForServerShutdownCheck.
        initializeTimerForServerShutdownCheck();
    }

    /**
     * The title strip goes at the top, the screen cards in the center and the toolbar strip at the
     * bottom. The toolbar strip holds a spacer label, the toolbar cards and a 130x20 rigid area.
     */
    private void createAndLayoutComponents() {
        titleLabel = new JABSFaddingLabel();
        titleLabel.setFont(TSSettings.TITLE_LABEL_FONT);

        lblVersion = new JLabel();
        lblVersion.setText(ABSUtil.getWeighUnitVersion());
        lblVersion.setForeground(Color.white);

        // The version label sits at the north of the title's east panel; setCOMPanel uses the
        // south of the same panel.
        titleLabel.getEastPanel().setLayout(new BorderLayout());
        titleLabel.getEastPanel().add(lblVersion, BorderLayout.NORTH);

        cardLayout = new CardLayout();
        screenPanel = new JPanel();
        screenPanel.setLayout(cardLayout);

        cardLayoutToolBar = new CardLayout();
        toolBarPanel = new JPanel();
        toolBarPanel.setLayout(cardLayoutToolBar);

        // Creates the keypad that showScreen later moves between screens; it must not be null by
        // the time a screen is shown.
        initializeKeypad();
        JLabel dummyLabel1 = new JLabel();
        dummyLabel1.setPreferredSize(new Dimension(5, 5));

        ABSGridBagPanel kb = new ABSGridBagPanel();

        toolBar = new JPanel();
        toolBar.setLayout(new BorderLayout());
        JABSFaddingLabel dummy = new JABSFaddingLabel();
        dummy.setText("  ");
        toolBar.add(dummy, BorderLayout.NORTH);
        toolBar.add(toolBarPanel, BorderLayout.CENTER);
        toolBar.add(Box.createRigidArea(new Dimension(130, 20)), BorderLayout.SOUTH);

        getContentPane().add(titleLabel, BorderLayout.NORTH);
        getContentPane().add(screenPanel, BorderLayout.CENTER);
        getContentPane().add(toolBar, BorderLayout.SOUTH);
    }

    /**
     * The window title is the title, the "super_Title" resource and the version joined together,
     * while the label shows the title alone. The resource bundle is loaded lazily and shared with
     * setVersion and shoutDown.
     */
    public void setTitle(String title) {
        this.title = title;
        if(res == null) res = ABSResourceBundle.getBundle("TSGeneral_Res");
        super.setTitle(title + res.getString("super_Title") + version);
        this.titleLabel.setText(title);
    }
    
    public void setVersion(String version) {
        this.version = version;
        if(res == null) res = ABSResourceBundle.getBundle("TSGeneral_Res");
        super.setTitle(title + res.getString("super_Title") + version);
    }    

    
    public void setWeighUnitVersionVisible(boolean visible){
        lblVersion.setVisible(visible);
    }

    public void setCOMPanel(JPanel panel){
        // A null panel is ignored.
        if(panel != null)
            titleLabel.getEastPanel().add(panel, BorderLayout.SOUTH);
    }

    public void removeCOMPanel(JPanel panel){
        if(panel != null)
            titleLabel.getEastPanel().remove(panel);
    }

    /**
     * The card name is the decimal text of the ID, which matches String.valueOf(ID) in showScreen.
     * The screen object must also be a JPanel, or the cast throws. Registering an ID again
     * replaces its entries in both maps.
     */
    protected void addScreen(IScreenTS screen, int ID) {
        screen.setTSParent(this);
        if (allScreens == null)
            allScreens = new Hashtable();
        allScreens.put(ID, screen);
        screenPanel.add((JPanel) screen, "" + ID);
        screen.setScreenNumber(ID);

        Box localToolBar = screen.getToolBar();
        // An empty box stands in for a missing toolbar so that every ID has a toolbar card, while
        // the map still records null.
        toolBarPanel.add(localToolBar == null ? (Box.createHorizontalBox()) : localToolBar, "" + ID);
        screenToolbars.put(ID, localToolBar);
    }

    /**
     * The ID must have been registered with addScreen. The previous screen loses the keypad and is
     * closed before the keypad is cleared and given to the new one. The listener is attached only
     * after the cards are switched and validated. setMode and setInitialMode run before the
     * parameters, so the setters can override initial values.
     */
    public void showScreen(int ID, int mode, HashMap params) {
        if (currentScreen != null) {
            keypad.removeKeypadListener(currentScreen);
            currentScreen.removeKeyadNumeric(keypad);
            currentScreen.close();
        }
        keypad.clear();
        IScreenTS screen = (IScreenTS)allScreens.get(ID);
        currentScreen = screen;
        screen.addKeyadNumeric(keypad);
        cardLayout.show(screenPanel, String.valueOf(ID));
        if(screenToolbars.get(ID) != null) {
            toolBar.setVisible(true);
            cardLayoutToolBar.show(toolBarPanel, String.valueOf(ID));
        } else
            toolBar.setVisible(false);
        this.validate();
        this.repaint();
        keypad.addKeypadListener(currentScreen);
        if(currentScreen.getTitle() != null)
            this.titleLabel.setText(this.title + " - " + currentScreen.getTitle());
        else
            this.titleLabel.setText(this.title);
        currentScreen.setMode(mode);
        currentScreen.setInitialMode();
        
        //Set parameters to screen
        if(params != null){
            // Keys are cast to String, so every parameter name must be a String.
            Set keys = params.keySet();
            Iterator it = keys.iterator();
            while(it.hasNext()){
                String key = (String)it.next();
                Object val = params.get(key);
                setField(screen, key, val);
            }
        }        
    }

    /**
     * Converts a name into a public setter and invokes it. For example, key "quantity" with
     * Integer 5 calls setQuantity(int). Integer, Boolean and Long values look for int, boolean and
     * long parameters; any other value needs a parameter of exactly its runtime class. A null
     * value is skipped. Any failure, including an empty name, is shown in a dialog and not
     * rethrown.
     */
    public void setField(Object screen, String paramName, Object paramValue){
        try{
            Class cls = screen.getClass();
            if(paramValue == null){//SKIP
                return;
            }
            Class paramClass = paramValue.getClass();
            if(paramValue instanceof Integer){
                paramClass = Integer.TYPE;
            }else if(paramValue instanceof Boolean){
                paramClass = Boolean.TYPE;
            }else if(paramValue instanceof Long){
                paramClass = Long.TYPE;
            }
            Class[] params = new Class[1];
            params[0] = paramClass;
            String methodName = "set" + Character.toUpperCase(paramName.charAt(0)) + paramName.substring(1);
            Method m = cls.getMethod( methodName, params);
            Object[] args = new Object[1];
            args[0] = paramValue;
            m.invoke( screen, args);    
        }catch(Exception ex){
            ExceptionHandler.handleWithDialog(ex, "Method set: " + paramName);
        }    
    }

    public void showScreen(int ID, int mode) {
        showScreen(ID, mode, null);
    }

    public void showScreen(int ID) {
        // Mode 0 is the default used by the shorter overloads.
        showScreen(ID, 0);
    }

    public void windowOpened(WindowEvent e) {
    }

    public void windowClosing(WindowEvent e) {
    }

    public void windowClosed(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    /**
     * Repaints whenever the window regains focus.
     */
    public void windowActivated(WindowEvent e) {
        repaint();
    }

    public void windowDeactivated(WindowEvent e) {
    }

    public int getMode() {
        // Always 1, whatever screen is shown.
        return 1;
    }

    public void setKeypadEnabled(boolean enabled) {
        keypad.setEnabled(enabled);
    }

    public void setKeypadType(int type) {
        keypad.setType(type);
    }

    public void stateChanged(ChangeEvent e) {
      // Events arriving before any screen is shown are dropped.
      if(currentScreen != null)
        currentScreen.stateChanged(e);
    }

    /**
     * Asks for confirmation only when the workstation requires it, and 0 is the Yes answer. The
     * order is application shutdown, then cancelling the timer, then exit with status 0.
     */
    public void shoutDown() {
        if(res == null) res = ABSResourceBundle.getBundle("TSGeneral_Res");
        boolean close = !ABSSettings.getWorkstationSettings().isConfirmClosingClient();
        if(!close)
            close = 0 == OptionPaneTS.showConfirmDialog(this,
                     res.getString("Are_you_sure_you_want"), res.getString("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (close) {
            ABSTSApplication.shoutDown();
            stopTimerServerShutdownCheck();
            System.exit(0);
        }
    }

    /**
     * Safe to call twice, since the field is cleared after cancel.
     */
    private void stopTimerServerShutdownCheck() {
        if (timerServerShutDownTime != null) {
            timerServerShutDownTime.cancel();
            timerServerShutDownTime = null;
        }
    }

    protected void initializeKeypad() {
        keypad = new KeypadNumeric();
    }

    public KeypadNumeric getKeypad() {
        return keypad;
    }


    public IScreenTS getCurrentScreen() {
      return currentScreen;
    }

    /**
     * Checks for the server API by loading its class by name. When the class is absent, it shows a
     * message and exits with status 0.
     */
    private static void checkServerJarIncludes(){
        boolean hasMissingJars = false;
        try{
            Class.forName(VersionEnum.SERVER_API.getClassToInstantiate());
        }catch(ClassNotFoundException cnfe){
            hasMissingJars = true;
        }
        if(hasMissingJars){
            JOptionPane.showMessageDialog(null, VersionEnum.SERVER_API.getLibraryName() + " should be included in classpath!", "Error", JOptionPane.ERROR_MESSAGE);
            System.exit(0);
        }
    }

    public IScreenTS getScreen(int ID) {
      // Returns null for an ID that was never registered.
      return (IScreenTS)allScreens.get(ID);
    }
    
    // Timer to check for server offline scheduling
    protected transient Timer timerServerShutDownTime;

    /**
     * Runs once per frame because of the null guard. The timer is a daemon, so it does not keep
     * the JVM alive. The task receives this frame; it first runs after 10 seconds and then every
     * 60 seconds.
     */
    private void initializeTimerForServerShutdownCheck() {
        if (timerServerShutDownTime == null) {
            timerServerShutDownTime = new Timer(true);
            TimerTask timerTask = new TaskCheckServerShutDownTime(this, null);
            timerServerShutDownTime.schedule(timerTask, 10 * 1000, 1 * 60 * 1000);
        }
    }    
}
