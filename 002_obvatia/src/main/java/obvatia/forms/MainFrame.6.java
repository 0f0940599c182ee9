package obvatia.forms;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.forms.applicationaccess.WorkstationFrame;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSSearchSideField;
import obvatia.swing.JABSSideButton;
import obvatia.swing.JABSSideIconButton;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.PropertiesChecked;
import java.awt.Dimension;
import java.awt.Point;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import javax.swing.JOptionPane;

// This file is one part of the MainFrame class, which is split across several files.
// It covers the help dialogs, the side bar refresh, and workstation registration at login.
// Members used here but declared in other parts of the class:
//   public static boolean searchSettingsByComputerName()
public class MainFrame extends javax.swing.JFrame implements obvatia.swing.PullDownMenuIC, java.awt.event.AWTEventListener{

    // ***************
    // Static Members 
    // ***************
    static ABSResourceBundle res;
    private JABSSearchSideField searchField;

    // *****************************
    // Single Frame Instance member
    // *****************************
    private static MainFrame mainFrame = null;
    private static java.awt.Frame splashScreen = null;
    
    // *********************************************
    // Application Configuration Properties Access
    // *********************************************
    private static PropertiesChecked prop = null;

    // *****************************
    // Navigation and Sidebar Lists
    // *****************************
    ArrayList<JABSSideButton> sideButtonList = new ArrayList<JABSSideButton>();
    ArrayList<JABSSideIconButton> sideIconButtonList = new ArrayList<JABSSideIconButton>();
    ArrayList<JABSSideButton> sideButtonList2 = new ArrayList<JABSSideButton>();
    ArrayList<JABSSideIconButton> sideIconButtonList2 = new ArrayList<JABSSideIconButton>();
    
    // ************************************************************************************
    // Static Members for Communication with initial UI Frames.
    // These members are used during Start/Login Mechanism.
    // ************************************************************************************
    static String stationNumber = null;
    static String hostName = null;
    static String autoLoginUserName = null;
    
    private static String propertyFileName = "absclient.properties";
    
    private static ABSFolders folders = ABSFolders.getInstance();
    
    private static BusinessUnit businessUnitFromloginScreen = null;
    
    /**
     * Show the modal Windows showing information about the tool.
     */
    public void helpAboutABS() {
        Archipel_AboutBox dlg = new Archipel_AboutBox(this);
        Dimension dlgSize = dlg.getPreferredSize();
        Dimension frmSize = getSize();
        Point loc = getLocation();
        // Centres the dialog over the frame. For example, a frame 800 wide at x=100 with a dialog
        // 400 wide gives x=(800-400)/2+100=300.
        dlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2 + loc.y);
        // Modal, so the call blocks until the about box is closed.
        dlg.setModal(true);
        dlg.setVisible(true);
    }
    
    public void helpDiagnostics() {
        // Obtained through getInstance, so repeated calls reuse one dialog and are not made modal
        // here.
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
        // Fails with a localized message instead of returning null when called before the frame
        // exists.
        if (mainFrame == null){
            throw new NullPointerException(res.getString("msgFrameNotCreated"));
        }
        return mainFrame;
    }
    
    /**
     * Refresh the side bar texts from the menu descriptions and the resource bundle.
     */
    public void refreshSideBar() {
        // Only the first '&' is removed, for example "&File" becomes "File" and "A&&B" becomes
        // "A&B".
        int mnemonicIndex=0;
        int nr = sideButtonList.size();
        for (int i = 0; i < nr; i++) {
            JABSSideButton sideButton = sideButtonList.get(i);
            // The second lists are read by the same index, so they must be at least as long as the
            // first lists and kept in the same order.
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
            // Reloaded before the text is computed so both copies pick up the current resource
            // bundle.
            sideIconButton.reloadResourceFile();
            sideIconButton2.reloadResourceFile();
            String text = null;
            // Text precedence: the factory dialog description when enabled, then the current menu
            // language, then the first description, then the plain item description.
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
    
    /**
     * Resolves the workstation for this client. A known station number is tried first. Failing
     * that, the user may reuse an existing workstation for this host. Otherwise a new one is
     * registered, and the user may overwrite a duplicate code.
     */
    private static void retrieveWorkstationSettings() throws Exception {
        // Try to load the settings of the known workstation from the server
        if (stationNumber != null) {
            try {
                Workstation ws = ProxyAppServer.getInstance().getAppServerMgr().getWsInfoForLogin(stationNumber, searchSettingsByComputerName());
                ABSSettings.setWorkstationSettings(ws);
                ProxyAppServer.getInstance().setStationName(ws.getCode());
            }
            catch (Exception e) {
                // Any lookup failure discards the stored number, so the block below treats this
                // client as unregistered.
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
                // Parented to the splash screen, because the main frame does not exist yet during
                // login.
                int answer = JOptionPane.showConfirmDialog(splashScreen, msg, res.getString("msgWorkstation"), JOptionPane.YES_NO_OPTION);
                if (JOptionPane.YES_OPTION == answer) {
                    stationNumber = dbWkst.getCode();
                    // write to properties file and apply the workstation settings
                    storeActualWorkstation(dbWkst);
                    // Reusing the existing workstation skips registration completely.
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
            // Repeats until a save or an overwrite succeeds. Declining an overwrite shows the
            // dialog again with the user's entries kept.
            while (!saved){
                jws.setVisible(true);
                // The dialog signals Cancel by clearing the code. The session is logged out before
                // the process ends.
                if (jws.ws.getCode() == null) {
                    // "Cancel" has been pressed: log out and exit
                    ProxyAppServer.getInstance().logout();
                    System.exit(0);
                }
                // Plant precedence: the chosen business unit's plant, then the proxy's current
                // plant, else -1.
                long plantID = (jws.ws.getBusinessUnit() != null && jws.ws.getBusinessUnit().getPlant() != null) ? jws.ws.getBusinessUnit().getPlant().getID() :
                    ((ProxyAppServer.getInstance() != null && ProxyAppServer.getInstance().getCurrentPlant() != null) ? ProxyAppServer.getInstance().getCurrentPlant().getID() : -1);
                jws.ws.setPlant(new Plant(plantID));
                stationNumber = jws.ws.getCode();
                try {
                    // With a local session the configuration manager is used. Otherwise the
                    // login-time entry point of the app server manager is used.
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
                    // A failed lookup only leaves the description out of the message. The
                    // overwrite prompt is still shown.
                    try {
                        Workstation ws = ProxyAppServer.getInstance().getAppServerMgr().getWsInfoForLogin(stationNumber);
                        desc = ws.getDescription();
                    } catch (Exception ex) {
                        desc = "";
                    }
                    if (JOptionPane.NO_OPTION == JOptionPane.showConfirmDialog(splashScreen, res.getString("msgWorkstation1") + " " + stationNumber + " " + res.getString("msgAlreadyExists") + " " + desc + "\n"  + res.getString("msgReplace_entry_with"), res.getString("msgWorkstation"), JOptionPane.YES_NO_OPTION)) {
                        // Try again to save the changed user data
                        saved = false;
                    } else {
                        Workstation oldWS = null;
                        try {
                            // The existing record is reloaded so that only description, business
                            // unit and, if missing, timezone are replaced.
                            oldWS = ProxyAppServer.getInstance().getAppServerMgr().getWsInfoForLogin(stationNumber, searchSettingsByComputerName());
                        } catch (Exception ex) {
                            throw new Exception(res.getString("msgInternalApplicationError"));
                        }
                        oldWS.setDescription(jws.ws.getDescription());
                        oldWS.setBusinessUnit(jws.ws.getBusinessUnit());
                        // A timezone that is already set is kept. Otherwise the plant's timezone
                        // is used, and the plant is fetched from the server when its own timezone
                        // is not loaded.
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
    
    /**
     * Writes the code to the properties file first, then applies it to the settings and the proxy.
     * The workstation's business unit must be non-null, since its ID is stored as the last used
     * one.
     */
    private static void storeActualWorkstation(Workstation workstation) throws IOException, ServerArchipelException {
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
        // Plain concatenation with no separator added, so the user config folder string must
        // already end with one.
        return folders.getUserConfigFolder()+propertyFileName;
    }
    
    public static String getPropertyValue(String property) {
        return prop.getProperty("PPCTransferDirectory", false);
    }
    
    /**
     * @return the autoLoginUserName
     */
    public static String getAutoLoginUserName() {
        // Null unless an auto-login user was supplied at startup.
        return autoLoginUserName;
    }
}
