package obvatia.forms;
import obvatia.bl.applicationaccess.MenuItem;
import obvatia.bl.applicationaccess.ReportServer;
import obvatia.forms.billing.SendReports;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.ABSStatusBar;
import obvatia.swing.EmbeddedPanelIC;
import obvatia.swing.JABSMainTabbedPane;
import obvatia.swing.JABSSearchSideField;
import obvatia.swing.JABSSideBar;
import obvatia.swing.PullDownMenuIC;
import obvatia.util.ABSFolders;
import obvatia.util.ABSProperties;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.LastUserProperties;
import obvatia.util.PropertiesChecked;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class MainFrame extends javax.swing.JFrame
  implements PullDownMenuIC, java.awt.event.AWTEventListener {

  private JABSSideBar sideBar;
  private JABSMainTabbedPane tabPane;
  public ABSStatusBar statusBarPanel;
  private JABSSearchSideField searchField;
  private CardLayout cardLayout = new CardLayout();
  private JPanel internalAppPanel;      // holds the forms
  // allows closing a wizard form
  private boolean exitWorkflowWizard;
  private transient EmbeddedPanelIC rightPanelForm[];
  private MenuItem menuItems[];
  private int noOfForms = 0; // number of open forms
  private int currentForm = -1;
  private static PropertiesChecked prop;
  private static String flagScreenPropFileName = "FlagPosition.properties";
  private static ABSFolders folders = ABSFolders.getInstance();

  JPanel glassPane;
  boolean popupVisible = false;
  private transient CloseTabActionListener closeTabActionListener = new CloseTabActionListener();

  public static boolean append = false;
  private static boolean bCloseOtherForms; // true, when the actionPerformed was called from  CloseOthersActionListener

  private boolean frameIsClosing = false;

  private final class ModificationInProgressException extends RuntimeException {

    /** Creates a new instance of ModificationInProgressException */
    public ModificationInProgressException() {
      super("There is a modification in progress");
    }
  }

  private class SideSearchFieldKeyListener implements KeyListener {

    public void keyTyped(KeyEvent e) {
    }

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
        // Shift+Enter opens the form in a new tab only while fewer than 10 tabs, not counting
        // TabPlus, are open; otherwise it replaces the current form.
        if (countTabsWithoutTabPlus() < 10) {
          openMenuItem(highlightedButton, true, false);
        } else {
          openMenuItem(highlightedButton, false, true);
        }
        return;
      } else if (e.getKeyCode() == KeyEvent.VK_ENTER && searchField.getHighlightIndex() > -1) {
        MenuItem highlightedButton = getHighlightedButton();
        searchField.resetHighlightIndex();
        // Plain Enter always opens the highlighted entry in place of the current form.
        openMenuItem(highlightedButton, false, true);
        return;
      }
    }

    public void keyReleased(KeyEvent e) {
      sideBar.displayInitialPosition(0, true);
      sideBar.displayFinalPosition();

      // filter only for an empty search text or at least two characters
      if (e.getKeyCode() != KeyEvent.VK_DOWN && e.getKeyCode() != KeyEvent.VK_UP && (searchField.getText().length() >= 2 || searchField.getText().length() == 0)) {
        for (int i = 0; i < searchField.getIconButtons().size(); i++) {
          if (searchField.getIconButtons().get(i).getBtnText().toLowerCase().contains(searchField.getText().toLowerCase())) {
            searchField.getIconButtons().get(i).setVisible(true);
          } else {
            searchField.getIconButtons().get(i).setVisible(false);
          }
        }

        searchField.sortIcons(searchField.getText());


        // The highlight is reset only when the text changed, so a key that leaves the text as it
        // was keeps the selection.
        if (searchField.isSearchTextChanged()) {
          searchField.resetHighlightIndex();
        }
      }
    }

    private MenuItem getHighlightedButton() {
      MenuItem highlightedButton = searchField.findHighlightedMenuItem();
      return highlightedButton;
    }
  }
  // action listener of the side button popup menu items
  private class SideBtnActionListener implements ActionListener {

    private MenuItem mi;
    private boolean append;

    SideBtnActionListener(MenuItem mi, boolean append) {
      super();
      this.mi = mi;
      this.append = append;
    }

    public void actionPerformed(ActionEvent e) {
      // append true opens a new tab; false replaces the current form, so the two flags are always
      // opposite.
      openMenuItem(mi, append, !append);
      popupVisible = false;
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

      if (MainFrame.this.currentForm == -1) {
        return;
      }
      setExitWorkflowWizard(false);

      setReplaceForm(false);
      // This static flag tells the rest of the frame that the tabs are being closed in bulk; it is
      // reset once the loop ends.
      bCloseOtherForms = true;
      int sav = MainFrame.this.currentForm;


      // Walk backwards so that closing form i shifts only the slots above it, and the lower
      // indices still to be visited keep their meaning.
      for (int i = MainFrame.this.noOfForms - 1; i > -1; i--) {
        // The base listener always closes currentForm, so it is pointed at each slot in turn
        // before the call.
        MainFrame.this.currentForm = i;

        // Do not close the form if it is wizard
        MenuItem menuItem = menuItems[i];

        boolean isWizard = (menuItem != null) ? menuItem.isForWizard() : false;
        // The form that was current when the action started and every wizard form stay open.
        if (i != sav && !isWizard) {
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

      if (currentForm == -1) {
        return;
      }

      // Do not close the form if it is wizard
      if ((currentForm < 0 || menuItems[currentForm] == null || !menuItems[currentForm].isForWizard()) || exitWorkflowWizard) {

        setReplaceForm(false);
        int sav = currentForm;

        // close current panel

        if (!rightPanelForm[sav]
          .actionDestroy()) { // close

          // Force checking of a mod in progress
          if (frameIsClosing) {
            throw new ModificationInProgressException();
          }

          return;
        }

        ABSUtil.tryToRunGc();

        markButtonSelected(false);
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
          // Shift the later slots down by one so the open forms stay packed in 0..noOfForms-2, and
          // tell each moved form its new tab index.
          for (int i = sav; i < noOfForms - 1; i++) {
            menuItems[i] = menuItems[i + 1];
            rightPanelForm[i] = rightPanelForm[i + 1];

            if (rightPanelForm[i] != null) {
              rightPanelForm[i].setParentTabbedPane(tabPane, i);
            }
          }

          // After the shift, the old last slot holds a duplicate reference and is cleared.
          if (noOfForms - 1 > 0) {
            cleanUpForm(noOfForms - 1);
          }
        }

        // close the last form
        if (sav == noOfForms - 1) {
          cleanUpForm(sav);
        }

        // clean up the unused slots
        for (int i = noOfForms; i < 11; i++) {
          cleanUpForm(i);
        }

        if (noOfForms > 0) {
          // The guard keeps the count from going below zero.
          noOfForms--;		// what remains is in 0..noForms-1
        }

        // The tab pane has already picked the neighbouring tab, so its index becomes the current
        // form; -1 means no tab is left.
        currentForm = tabPane.getSelectedIndex();

        if (currentForm >= 0 && menuItems[currentForm] != null && !menuItems[currentForm].isForWizard()) {
          ABSSettings.setCurrentOpenedForm(menuItems[currentForm].getDialogs().getCode());
          saveLastUsedDialog(menuItems[currentForm]);
        }

        // only one form is left, so it is shown without the tab pane
        if (noOfForms == 1) {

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

    // Indices outside 0..11 are ignored. With the closing code passing at most 10, a call with 11
    // also requires both arrays to have at least 12 slots.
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
    
    ABSResourceBundle res = ABSResourceBundle.getBundle("MainFrame_Res");

    private JPopupMenu popupMenu = new JPopupMenu();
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
          popupVisible = false;
        }

        public void popupMenuCanceled(PopupMenuEvent e) {
          popupVisible = false;
        }
      });
    }

    public void mousePressed(MouseEvent e) {

      if (e.getButton() == e.BUTTON3) {// for right click mouse

        // item "open new" will be enabled if there less than 10 forms
        items[1].setSelected(true);
        // "Open new" is disabled once 10 tabs, not counting TabPlus, are open, which matches the
        // keyboard limit.
        items[1].setEnabled((countTabsWithoutTabPlus() < 10));

        popupMenu.show((JButton)e.getSource(), 0, 10);
        // glassPane remove when popupMenu is visible
        if (glassPane.isVisible()) {
          glassPane.setVisible(false);
          popupVisible = true;
        }
      }
      if (e.getButton() == e.BUTTON2) {// for middle click mouse           
        // A middle click follows the same 10-tab rule as Shift+Enter.
        if (countTabsWithoutTabPlus() < 10) {
          openMenuItem(mi, true, false);
        } else {
          openMenuItem(mi, false, true);
        }
      }
    }
  }

  /**
   * Panel that consumes the F6 and F8 key bindings
   * not coming from the main frame.
   */
  private class JABSPanel extends JPanel {

    public boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
      // Returning true marks F6 and F8 presses as handled when their source is not the main frame,
      // so this panel's bindings do not see them; key-release strokes still pass.
      if( (e.getKeyCode()==KeyEvent.VK_F8 || e.getKeyCode()==KeyEvent.VK_F6) && e.getSource().toString().indexOf("MainFrame")<0 && !ks.isOnKeyRelease()){
        return true;
      }
      return super.processKeyBinding(ks, e, condition, pressed);

    }
  }

  /** true when class s is c or derives from it */
  public boolean isClassDerivedFrom(Class s, Class c) {

    // Only the superclass chain is walked, so implemented interfaces never match; a null s gives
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

      // -1 is passed on when the EXPORTCHARSET setting cannot be read.
      int asciiCharset = -1;
      try {
        asciiCharset = ProxyAppServer.getInstance().getIntegerSettingValue("EXPORTCHARSET");
      } catch (Exception e) {
        asciiCharset = -1;
      }

      ABSSettings.readAllReportServerClustersByForm();

      String rptSrvClusterLogging = prop.getProperty("ReportServerLogging", "false", false);
      boolean rptSrvClusterLoggingEnabled = "true".equalsIgnoreCase(rptSrvClusterLogging);

      PrintingEngineManager r = PrintingEngineManager.getInstance();

      r.setZoom(LastUserProperties.getZoomLevelPreviewerNew());

      ReportServer rs;


      rs = new ReportServer();
      rs.setActive(false);
      // The host falls back to NSServer, the HTTP port to 9000, and the RMI port to
      // NSRMIreportport and then to 2004. A port value that is not a number throws, and the outer
      // catch reports it.
      rs.setHostName(prop.getProperty("NSReportServerHost", prop.getProperty("NSServer", false)));
      rs.setDescription(rs.getHostName());
      rs.setPortNumber(Integer.parseInt(prop.getProperty("NSReportServerHTTPPort", "9000")));
      rs.setRMIPortNumber(Integer.parseInt(prop.getProperty("NSReportServerRMIPort", prop.getProperty("NSRMIreportport", "2004"))));

      PrintingEngineManager.DbLoggingInfo dbLoggingInfo = new PrintingEngineManager.DbLoggingInfo(ProxyAppServer.getInstance().getSysUserProfile().getName(), ABSSettings.getWorkstationSettings().getCode(), ABSSettings.getCurrentBusinessUnit().getCode());

      r.initializeConfiguration(ProxyAppServer.getInstance(), LastUserProperties.getZoomLevelPreviewer(),
        rptSrvClusterLoggingEnabled, true, ABSUtil.getCharsetForSystemSetting(asciiCharset), dbLoggingInfo, rs, rs.getHostName(), Integer.valueOf(rs.getPortNumber()));
      r.setWorkstationCluster(ABSSettings.getWorkstationSettings().getReportServerCluster());
      r.setClosePreviewAfterPrint(true);
      r.setWorkstationCode(ABSSettings.getWorkstationSettings());

    } catch (Exception exc) {
      ExceptionHandler.handle(exc, "Error.Cannot setup common properties to Report Engine");
    }

    // This runs even when the setup above failed, because it sits outside the try.
    SendReports.setReportServerRMIport(prop);
  }


  /*
  Centers the frame to middle of user screen.
   */
  public static void centerDialog(java.awt.Frame frameToCenter) {

    Dimension screenSize = null;
    screenSize = Toolkit.getDefaultToolkit().getScreenSize();

    Dimension frameSize = frameToCenter.getSize();
    // An oversized frame is treated as screen-sized, so it is placed at 0. For example, an 800x600
    // frame on a 1920x1080 screen goes to (560, 240).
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

    Dimension screenSize = null;
    screenSize = Toolkit.getDefaultToolkit().getScreenSize();

    Dimension frameSize = frameToCenter.getSize();
    // The same clamping applies as for frames. For example, a 400x300 dialog on a 1280x1024 screen
    // goes to (440, 362).
    if (frameSize.height > screenSize.height) {
      frameSize.height = screenSize.height;
    }
    if (frameSize.width > screenSize.width) {
      frameSize.width = screenSize.width;
    }
    frameToCenter.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);
  }

  public static String getPath() {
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
    // When several InScan or OutScanSortBatch forms are open, the one in the highest slot is
    // reopened.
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

    // The matching menu item is kept before the panel is emptied, so that form can be opened again
    // afterwards.
    emptyRightPanel();
    closeExternalDialogs();

    if (mi != null) {
      actionSideIconButtonClick(mi, false, false);
    }
  }

  public void closeTab() {
    // A null event is passed; the close listener does not read its event.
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

      try {
        propFlagScreen.load(fileName);
      } catch (FileNotFoundException fnf) {
        // A missing file is created empty so that the second load succeeds and the stored file
        // holds only these keys.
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

      // The whole file is written again, and any keys already in it are kept.
      propFlagScreen.store(folders.getUserConfigFolder()
        + flagScreenPropFileName, null);

    } catch (Exception e) {
      ExceptionHandler.handle(e);
    }
  }
}
