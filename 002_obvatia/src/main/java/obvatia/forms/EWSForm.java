/*
 * Opens a resizable frame around an ExtendedWearerSearchForm in dashboard mode, capped to 800x600
 * and centered on screen. Whether the embedded form may change records depends on the dashboard
 * license check and the current user's group, and canChangeRecords1 supplies that answer to the
 * form as well. Closing, by window close, Escape or the form's exit button, goes through
 * actionCloseForm. The embedded form can refuse to close, in which case the frame stays open.
 */
package obvatia.forms;

import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.forms.garment.ExtendedWearerSearchForm;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

public class EWSForm extends JFrame {

  ABSResourceBundle res = ABSResourceBundle.getBundle("ExtendedWearerSearchForm_Res");
  JPanel centerPanel2;
  ExtendedWearerSearchForm mainForm;
  SysUserProfile currentUser;

  //Construct the frame

  public EWSForm() {
    // Key events are enabled so the Escape listener added in jbInit receives releases on the
    // frame.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK | AWTEvent.KEY_EVENT_MASK);
    jbInit();

    Image img = ABSIconProvider.getInstance().getImage("/obvatia/icons/abslogo.png");
    setIconImage(img);
    pack();
    // Applied after pack, so the preferred size is kept unless it is larger; a packed 1000x700
    // becomes 800x600.
    if (getWidth() > 800) {
      setSize(800, getHeight());
    }
    if (getHeight() > 600) {
      setSize(getWidth(), 600);
    }
    centerDialog();
    setVisible(true);
  }

  /**
   * Loads the current user's profile once and caches it. A failed load shows a dialog and returns
   * false, and the field stays null so the next call tries again. Users whose group dashboard
   * setting is inquiry-only get false.
   */
  private boolean canChangeRecords1() {
    if (currentUser == null) {
      try {
        currentUser = (SysUserProfile) ProxyAppServer.getInstance().
                getApplicationAccessMgr().
                genericLoad(ProxyAppServer.getInstance().getCurrentSysUserID(),
                SysUserProfile.class);
      }
      catch (Exception ex) {
        ExceptionHandler.handleWithDialog(ex, "");
        return false;
      }
    }
    if (currentUser == null) {
      return false;
    }
    return (currentUser.getUserGroup().getDashboardWearer() != UserGroup.DASHBOARD_INQUIRY_ONLY);
  }

  //Component initialization

  protected void jbInit() {
    BorderLayout borderLayout1 = new BorderLayout();
    JPanel centerPanel1 = new JPanel() {
      public boolean processKeyBinding(KeyStroke ks, KeyEvent e,
              int condition, boolean pressed) {
        return super.processKeyBinding(ks, e, condition, pressed);
      }
    };
    JPanel centerPanel2 = new JPanel();
    BorderLayout borderLayout2 = new BorderLayout();
    JPanel contentPane = (JPanel) getContentPane();
    contentPane.setBorder(BorderFactory.createEmptyBorder(0, 2, 2, 2));
    contentPane.setLayout(borderLayout1);
    setTitle(res.getString("formTitle"));
    setResizable(true);
    setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    centerPanel1.setLayout(borderLayout2);
    contentPane.add(centerPanel1, BorderLayout.CENTER);
    boolean licenseExpired = false;
    // The license counts as expired only when hasModule throws; the warning is shown while the
    // form is still being built.
    try {
      ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().
              getCode(), "DASHBOARD");
    }
    catch (Exception e) {
      licenseExpired = true;
      JOptionPane.showMessageDialog(this, res.getString("msgYour_dashboard_expired"), res.getString("msgWarning"), JOptionPane.ERROR_MESSAGE);
    }
    centerPanel2.setLayout(new BorderLayout());
    mainForm = new ExtendedWearerSearchForm(0, this) {
      protected void btnExitActionPerformed() {
        actionCloseForm();
      }

      protected boolean canChangeRecords() {
        return canChangeRecords1();
      }
    };
    mainForm.setCalledFromDashboard(true);
    mainForm.setMode(2);
    // Either an expired license or an inquiry-only user drops the embedded form to access level 1.
    if (licenseExpired || !canChangeRecords1()) {
      mainForm.setAccessLevel(1);
    }
    centerPanel2.add(mainForm, BorderLayout.CENTER);
    centerPanel1.add(centerPanel2, BorderLayout.CENTER);
    addKeyListener(new java.awt.event.KeyAdapter() {

      public void keyReleased(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
          actionCloseForm();
        }
      }
    });
  }

  // true - form can be closed
  public boolean actionCloseForm() {
    if (mainForm != null && mainForm.actionDestroy()) {
      mainForm = null;
      dispose();
      return true;
    }
    return false;
  }

  protected void processWindowEvent(WindowEvent e) {
    if (e.getID() == WindowEvent.WINDOW_CLOSING) {
      // Returning without calling super swallows the close request, so DISPOSE_ON_CLOSE does not
      // dispose the frame while the embedded form refuses to close.
      if (!actionCloseForm()) {
        return;
      }
    }
    super.processWindowEvent(e);
  }

  public void centerDialog() {
    // center the dialog in the screen
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension frameSize = getSize();
    // Clamped to the screen so the location never goes negative; a 800x600 frame on a 1920x1080
    // screen lands at (560,240).
    if (frameSize.height > screenSize.height) {
      frameSize.height = screenSize.height;
    }
    if (frameSize.width > screenSize.width) {
      frameSize.width = screenSize.width;
    }
    setLocation((screenSize.width - frameSize.width) / 2,
            (screenSize.height - frameSize.height) / 2);
  }

}
