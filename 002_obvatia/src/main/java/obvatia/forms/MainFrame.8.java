package obvatia.forms;
import obvatia.bl.Version;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.MenuItem;
import obvatia.bl.customer.Language;
import obvatia.bl.ldap.LDAPSettings;
import obvatia.bl.plant.BusinessUnit;
import obvatia.exceptions.ChangePasswordException;
import obvatia.exceptions.InvalidSysUserException;
import obvatia.exceptions.InvalidVersionException;
import obvatia.exceptions.LicenseException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.SysAdminException;
import obvatia.exceptions.SysUserAlreadyLoggedInException;
import obvatia.exceptions.SysUserLockedOutException;
import obvatia.forms.applicationaccess.ContactManagerForm;
import obvatia.forms.scan.TSAppServiceChargeRegistrationDialog;
import obvatia.ldap.LDAPConnectionFactory;
import obvatia.ldap.LDAPInfo;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.EmbeddedPanelIC;
import obvatia.swing.JABSMenuBar;
import obvatia.swing.JABSSearchSideField;
import obvatia.swing.JABSSideBar;
import obvatia.swing.PullDownMenuIC;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.LastUserProperties;
import obvatia.util.PropertiesChecked;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import javax.naming.AuthenticationException;
import javax.naming.ldap.LdapContext;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

public class MainFrame
    extends JFrame
    implements PullDownMenuIC, AWTEventListener {
    private int currentForm = -1;
    private JDialog dialog;
    private transient EmbeddedPanelIC[] rightPanelForm;
    private JFrame responseTimeFrame;

    private static Frame splashScreen;
    private static PropertiesChecked prop;
    static ABSResourceBundle res;
    MenuItem currentMenuItem;
    static boolean settingsByComputerName = false;
    static String stationNumber = null;
    static String autoLoginUserName = null;
    private static boolean isAutoLoginParameter;

    static String portUniqueClient;

    static String parameters = "";
    private static BusinessUnit businessUnitFromloginScreen = null;

    private JABSMenuBar menuBar;
    private JABSSideBar sideBar;
    private JABSSearchSideField searchField;
    private transient CloseTabActionListener closeTabActionListener = new CloseTabActionListener();

    private static String doLogin(String portUniqueClientNr) throws ServerArchipelException {
      ArrayList<LDAPSettings> ldapSettings   = new ArrayList<>();
      String userName = null;
      if(ProxyAppServer.getInstance().getAppServerMgr().isLDAPModule()) {
         ldapSettings = ProxyAppServer.getInstance().getAppServerMgr().getLDAPSettings(null);
      }
      if(!ldapSettings.isEmpty()) {
         LDAPSettings ldapSetting = ldapSettings.get(0);
         LDAPInfo.getInstance().setLdapSettings(ldapSetting);
         authenticateDomainUserSavedInLDAPSettings(ldapSetting);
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
       if (e instanceof AuthenticationException) {
           errorMessage = (ABSResourceBundle.getBundle("MainFrame_Res")).getString(
                   "msgErrorLDAPWrongBindCredential");
       }
       else {
           errorMessage = (ABSResourceBundle.getBundle("MainFrame_Res")).getString(
                   "msgErrorLDAPConnection");
       }
       ExceptionHandler.handleWithLogOnly(e, errorMessage);
       if (LDAPInfo.getInstance().getLdapSettings().getLoginType() != 1) {
           JOptionPane.showMessageDialog(null, errorMessage, "Warning", JOptionPane.WARNING_MESSAGE);
           LDAPInfo.getInstance().getLdapSettings().setLoginType(1);
       }
   }
  }
  private static String loginWithABSUser(String portUniqueClientNr) {
    String userName = null;
    if(ExceptionHandler.isDebugWorkingMode()) {
       userName = loginHidden();
    }
    else {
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
        String workstationFromPropFile  = prop.getProperty("StationNumber",false);
        int loginMode = LDAPInfo.getInstance().getLdapSettings()!=null?LDAPInfo.getInstance().getLdapSettings().getLoginType():1;
        while(!ok) {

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
              businessUnitFromloginScreen = dialog.getSelectedBusinessUnit();
              userName = dialog.getUserName() ;
              ok = true;
           }
           catch (ChangePasswordException cpe) {
              dialog.setVisible(false);
              String uName = JABSLogin.txtUserName.getText();
              try {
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
                 retrieveWorkstationSettings();
              }
              catch (Exception e) {
                 ExceptionHandler.handleWithLogOnly(e, "");
              }
              JABSChangePassword cpwdDialog = new JABSChangePassword(MainFrame.splashScreen, false, uName, null, Integer.parseInt(portUniqueClientNr), cpe.getType());
              cpwdDialog.setVisible(true);
              userName = cpwdDialog.getUserName();
              cpwdDialog.dispose();
              ok = userName != null;
           }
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
            ProxyAppServer.getInstance().login(isAutoLogin?usrName:"SYSADM", isAutoLogin?null:"SYSADM", false, stationNumber, Integer.parseInt(portUniqueClient), false, searchSettingsByComputerName(), isAutoLogin,true);
            ExceptionHandler.setUserName(ProxyAppServer.getInstance().getUserName());
            ok = true;
            return (ProxyAppServer.getInstance().getUserName());
        } catch (SysUserAlreadyLoggedInException alreadyLoggedIn) {
          ExceptionHandler.handleWithDialog(alreadyLoggedIn,"");
        } catch (SysUserLockedOutException userLockedOut) {
          ExceptionHandler.handleWithDialog(userLockedOut,"");
        } catch (ChangePasswordException cpe) {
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





   ContactManagerForm  contactManagerForm;
   public void actionContactManager(){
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

  private TSAppServiceChargeRegistrationDialog serviceChargesForm;
  public void actionServiceRegistration(){
    currentMenuItem = new MenuItem();
    Dialogs dialog = new Dialogs();
    dialog.setCode("Service Charges");
    currentMenuItem.setDialogs(dialog);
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
        if (currentForm == -1)
            return null;
        else
            return rightPanelForm[currentForm];
    }


    private static boolean bCloseOtherForms;
    public static boolean isCloseAllOtherForms() {
        return bCloseOtherForms;
    }

    public void setResponseTimeFrame(JFrame responseTimeFrame) {
        this.responseTimeFrame = responseTimeFrame;
    }

    public JFrame getResponseTimeFrame() {
        return responseTimeFrame;
    }

    public void actionGetFocusOnSearchSideField() {
        searchField.requestFocus();
        searchField.selectAllText();
    }

    public void refreshSideBarForNewLook(){
      if(sideBar.getButtons() != null && sideBar.getButtons().size() > 1 ){
         this.sideBar.displayInitialPosition(1,true);
         this.sideBar.displayFinalPosition();
      }
    }

    public void refreshMenuItemsForNewLook(boolean showFactoryDescription) {
        searchField.populate(showFactoryDescription);
    }

 public void actionCloseTab(ActionEvent ae) {
    JTabbedPane tabbedPane = MainFrame.getInstance().getTabPanes();
    Component component =  tabbedPane.getSelectedComponent();
    int index = tabbedPane.indexOfComponent(component);
    int selectedTabbed = tabbedPane.getSelectedIndex();
    int i=index+1;
    tabbedPane.setSelectedIndex(index);
    if(tabbedPane.getComponentCount() > 1) {
      closeTabActionListener.actionPerformed(ae);
    }

    if(tabbedPane.getComponentCount() > 1) {
     if(tabbedPane.getComponentCount() > index && tabbedPane.getComponent(index) != null) {
        tabbedPane.setSelectedIndex(index == 0? selectedTabbed : index - 1);
     }
     else {
       tabbedPane.setSelectedIndex(0);
     }
    }
    for(i=0;i < tabbedPane.getComponentCount() - 1;i++){
      tabbedPane.setMnemonicAt(i, KeyEvent.VK_1 + i);
    }
    revalidate();
    repaint();
  }
}
