package obvatia.forms;
import obvatia.bl.applicationaccess.Menu;
import obvatia.bl.applicationaccess.MenuItem;
import obvatia.comm.BarCodeReader;
import obvatia.comm.PortManager;
import obvatia.ldap.LDAPInfo;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSRepeatingKeyEventsFixer;
import obvatia.swing.ABSSettings;
import obvatia.swing.ABSStatusBar;
import obvatia.swing.JABSMenuBar;
import obvatia.swing.JABSSideBar;
import obvatia.swing.JABSSideButton;
import obvatia.swing.JABSSideIconButton;
import obvatia.swing.PullDownMenuIC;
import obvatia.util.ABSFolders;
import obvatia.util.ABSProperties;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.ProcessExecuter;
import obvatia.util.PropertiesChecked;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class MainFrame extends JFrame implements PullDownMenuIC, AWTEventListener {
     
	static ABSResourceBundle res = null;
	
    private JABSMenuBar menuBar;
    private JABSSideBar sideBar;
    private JABSSideBar sideBar2;	
    private JABSPanel splitPane;
    private JPanel leftPanel;
    private transient ABSRepeatingKeyEventsFixer absRepeatingKeyEventsFixer;	
    public ABSStatusBar statusBarPanel;
    
    private CardLayout cardLayoutSideBar = new CardLayout();

    //Liste mit allen Menuepunkten
    private MenuItem[] menuItems;
    // aktuell bearbeitendes Menu
    private int currentForm = -1;
    
    private JFrame responseTimeFrame;
    
    private static Frame splashScreen = null;

	private static PropertiesChecked prop;

    //Daten der aktuellen Arbeitsplatzgruppe
    ArrayList<JABSSideButton> sideButtonList = new ArrayList<JABSSideButton>();
    ArrayList<JABSSideIconButton> sideIconButtonList = new ArrayList<JABSSideIconButton>();
    ArrayList<JABSSideButton> sideButtonList2 = new ArrayList<JABSSideButton>();
    MenuItem currentMenuItem;

    static String stationNumber = null;
    static boolean forQFTests = false;

	private static String propertyOfflineFileName = "absoffline.properties";

    private static ABSFolders folders = ABSFolders.getInstance();

    boolean isLinuxOS = false;
    
    static String portUniqueClient = null;
    
	public static boolean append = false;
	
    private String dialogNameForToolTips = null;

	/**
	 * Order matters: settings are saved and listeners, timers and the server session are stopped
	 * before this frame is disposed, and only then does a new frame open for the user who logged
	 * in.
	 */
	public void fileLogin_action() {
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
                // The splash frame is static and shared, so it must exist before any re-login; a
                // null splash fails here and lands in the catch.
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
		JABSChangePassword dialog = new JABSChangePassword(splashScreen, true, userName, userFullName,
                Integer.parseInt(portUniqueClient), exceptionType);
		dialog.setVisible(true);
		return dialog.getUserName();
	}
	
	public void fileChangePassword_action() {
		if (emptyRightPanel() && closeExternalDialogs()) {
			String userName = ProxyAppServer.getInstance().getSysUserProfile().getName();
			String userFullName = ProxyAppServer.getInstance().getSysUserProfile().getFullName();
			// Speichere letzte Flag Werte
			updateFlagPositionConfigFile();
			updateCustomRuntimePropertiesConfigFile();			
			ProxyAppServer.getInstance().logout();
			// This calls dispose() directly, unlike fileLogin_action, which calls actionDispose();
			// the AWT listener and the timers are not stopped on this path.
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
			// A null user name means the password dialog ended without a login, so the normal
			// login flow is run instead. The old frame is already disposed at this point.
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
		// Without the OFFLINESCAN module the offline file is left untouched; a failed module check
		// counts as not having it.
		if (!useOFFLINESCAN) return;
		// update offline properties file
		ABSProperties propOffLine = new ABSProperties();
    	OutputStreamWriter fileOutput;
 
		try {
            // Opening with append=false and closing at once truncates the offline file to empty,
            // so no key from an earlier session survives into the load below.
            fileOutput = new OutputStreamWriter(new FileOutputStream(
            		folders.getUserConfigFolder() + propertyOfflineFileName, false));
            fileOutput.close();
			// Barcodereader, IDCodeLengths und ScanMessageTime in die Offline Properties;
			// die Lengths kommen vom Server
            retrieveWorkstationSettings();
            
            propOffLine.load(folders.getUserConfigFolder() + propertyOfflineFileName);
            
            ArrayList<Integer> lengthsID = ProxyAppServer.getInstance().getConfigurationMgr().getAllDistinctIDLengths(ABSSettings.getCurrentBusinessUnit().getPlant().getID(), 1);
			Iterator<Integer> it = lengthsID.iterator();
			Integer lengthID;
			StringBuilder builder = new StringBuilder();
			String strLengths;
			while (it.hasNext()) {
				lengthID = it.next();
				ABSUtil.concatenateStringsToStringBuilder(builder, new String[]{String.valueOf(lengthID), ","});
			}
			strLengths = builder.toString();
			// substring(0, length()) returns the whole string; the trailing comma is stripped
			// later, where IDCodeLengths is written.
			strLengths = strLengths.substring(0, strLengths.length());

			int scanMessageTime = 0;
			
			try {
				scanMessageTime = ProxyAppServer.getInstance().getIntegerSettingValue("SCANMESSAGETIME");
			} catch (Exception ex) {
				ExceptionHandler.handleWithLogOnly(ex, res.getString("msgError"));
				// If the server setting cannot be read, the offline file still gets a scan message
				// time of 800.
				scanMessageTime = 800;
			}
			
			// Barcodereader in OFFLINE PROPERTIES
			PortManager portMgr = new PortManager();
			ArrayList<BarCodeReader> readers = new ArrayList<BarCodeReader>();
			// Like this because both methods throw an exception and
			// we want to continue with the next if the first one fails
			try {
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
					// One property per COM port, so two readers on the same port leave only the
					// last one read in the file.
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
			if (strLengths != null && !strLengths.equals("")) {
				// Drops the trailing comma left by the loop, e.g. lengths 10 and 14 build "10,14,"
				// and are stored as "10,14".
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
			ProcessExecuter.getInstance().closeAllProcesses();
			System.exit(0);
		}
	}

	public void workspot_action(Menu m) {

		// A running wizard blocks switching the workspot.
		if (isWizardCurrent()) {
			return;
		}
		// Shows the normal side bar card in case a different card was showing.
		cardLayoutSideBar.show(leftPanel, "normalSideBar");

		// Neues Workspot activieren
		ABSSettings.setCurrentWorkspot(m);
		statusBarPanel.refreshBUText();
		currentMenuItem = null;

		sideBar.removeAllSideButton();
		sideBar2.removeAllSideButton();
		// The label font is saved, the default font is used while the side bars are built, and the
		// saved font is put back afterwards, so the user font setting stays as it was.
		Font sav = (Font) UIManager.get("Label.font");
		ABSSettings.setDefaultFont();
		createSideBar(m);
		sideBar.revalidate();
		sideBar2.revalidate();
		ABSSettings.setFont(sav);
	}

	/**
	 * First opens the side bar group of the item, then starts the item through its icon button.
	 * append is a one-shot flag: it is used for the next matching click and then reset to false.
	 */
	public void menuItem_action(MenuItem menuItem) {
		navigateInSideBarOnSideButtonClick(menuItem);
		int nr = sideIconButtonList.size();
		for (int i = 0; i < nr; i++) {
			JABSSideIconButton sideIconButton = sideIconButtonList.get(i);
			// Items are matched by ID, not by object identity.
			if (sideIconButton.getMenuItem().getID() == menuItem.getID()) {
			    actionSideIconButtonClick(menuItem, append, !append);
			    append = false;
			    break;
			}
		}
	}

	public void navigateInSideBarOnSideButtonClick(MenuItem menuItem) {
		int nr = sideButtonList.size();
		for (int i = 0; i < nr; i++) {
			JABSSideButton sideButton = sideButtonList.get(i);
			// Every side button whose group matches is clicked, in both side bars.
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
		if (sideBar != null) {
			sideBar.setUseAnimation(ABSSettings.isAnimatedSideBar());
        }
	    if (sideBar2 != null) {
			sideBar2.setUseAnimation(ABSSettings.isAnimatedSideBar());
		}
	}

	public void viewShowSidebar() {
	    if (ABSSettings.isShowSidebar()) {
			// Adding again to BorderLayout.WEST replaces whatever is there, so repeated calls
			// leave a single side panel.
			splitPane.add(leftPanel, BorderLayout.WEST);
			splitPane.revalidate();
		} else {
			splitPane.remove(leftPanel);
			splitPane.revalidate();
		}
	}

	public void viewShowBigIcons() {
		int maxWidth = sideBar2.getMaxWitdhFromIconsButtons();
		// The icon bar gets a width of the widest icon button plus 40, e.g. 160 becomes 200, and a
		// preferred height of 400.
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
	    // -1 means no form is open, so there is nothing to redraw. Forms that are only dialogs
	    // have no grid view.
	    if (currentForm != -1 && menuItems[currentForm] != null) {
	        if (!menuItems[currentForm].getDialogs().isDialogOnly()) {
	            this.actionSideIconButtonClick(menuItems[currentForm], false, true);
	        }
	    }
	}
		
	public void viewShowToolbar() {
		// The numbers passed to notifyListeners are event codes shared with the listeners; they
		// must match on both sides.
		ABSSettings.getInstance().notifyListeners(4);
	}

	public void viewShowFieldHelp() {
		ABSSettings.getInstance().notifyListeners(5);
	}

	public void viewShowCounter() {
		ABSSettings.getInstance().notifyListeners(7);
	}

	public void viewShowMemoryUsage() {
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
			// The help file name follows the default locale, e.g. abssolute_de_DE.html, and falls
			// back to the en_US file if that one does not exist.
			String helpItem = "abssolute_" + Locale.getDefault() + ".html";
			File file = new File(helpPath + helpItem);
			if (!file.exists()) {
				helpItem = "abssolute_en_US.html";
			}
			try {
				String cmd2Execute = "";
				// On Linux the path is passed without quotes. On other systems it is quoted so
				// paths with spaces still reach the browser as one argument.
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
                            // Every entry in the folder is tried as TrueType, including subfolders
                            // and files that are not fonts; those fail and are logged.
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

	/**
	 * If the properties cannot be read the error is swallowed, and the result is null, the same as
	 * an unset BrowserPath.
	 */
	public static String getBrowserPath() {
		ABSProperties prop = new ABSProperties();
		try {
			prop.load(getPropertyFileName());
		} catch (IOException e) {
		}
	    String browserPath = prop.getProperty("BrowserPath");
	    return browserPath;
	}
	
	public File getHelpContextFile() {
		if (currentForm == -1) return null;
		// Needs a form to be open; returns null when none is.
		return getHelpContextFile(menuItems[currentForm].getDialogs().getCode());
	}

    public File getHelpContextFileForDialogs(String className) {
    	// The dialog name set for tooltips is tried first, and the class name only when that gives
    	// no file.
    	File f = getHelpContextFile(dialogNameForToolTips);
    	if (f == null && className != null) {
    		f = getHelpContextFile(className);
    	}
    	return f;
    }
    
    /**
     * Tries the locale-specific file first, then en_US. Returns null when neither exists or when
     * anything fails.
     */
    public File getHelpContextFile(String dialogName) {
		try {
			ABSProperties prop = new ABSProperties();
			prop.load(getPropertyFileName());
			String helpPath = prop.getProperty("HelpPath");
			String helpItem = dialogName + "_" + Locale.getDefault()
			+ ".html";
			// helpPath and the file name are joined with no separator here, unlike
			// getHelpContextItem, so HelpPath must end with a separator.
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
				// With no open form, currentForm is -1 and the index throws; that is caught and
				// the name becomes null, so the general help page is opened.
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
        
	/**
	 * Falls back from the locale file to the en_US file, then to the general abssolute_en_US.html
	 * page. The last fallback is not checked for existence.
	 */
	private String getHelpContextItem(String helpPath, String dialogName) {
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
			absHomePage = ProxyAppServer.getInstance().getAppServerMgr()
					.getABSHomePage();
			// With no home page configured on the server, nothing is opened and no message is
			// shown.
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
		Dimension dlgSize = dlg.getPreferredSize();
		Dimension frmSize = getSize();
		Point loc = getLocation();
		// Centres the dialog on this frame; a dialog larger than the frame gets a smaller offset
		// and can extend past the frame's top-left corner.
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
		// Made modal so it blocks the frame until it is closed.
		dlg.setModal(true);
		dlg.setVisible(true);
	}
}
