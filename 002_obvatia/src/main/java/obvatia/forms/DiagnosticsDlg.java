/*
 * Shows a dialog where the user picks which diagnostics to collect, then starts and stops them
 * through the shared ClientDiagnostics instance. At construction the check boxes are loaded from
 * ClientDiagnostics, and the enabled state follows whether diagnostics are already running. Start
 * copies the boxes back into ClientDiagnostics, starts it with the TransactionDebugParameters held
 * here, and arms a timer thread. The timer calls the same stop handler as the Stop button once the
 * time to run has passed. Stop writes the settings again, stops collection and reports the
 * resulting zip file name.
 */
package obvatia.forms;

import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.TransactionDebugParameters;
import obvatia.diagnostics.ClientDiagnostics;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.button.JABSButton;
import obvatia.swing.button.JABSCancelButton;
import obvatia.swing.button.JABSOKButton;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

public class DiagnosticsDlg extends JDialog {

  private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Diagnostics_Res");
  JPanel panelCenter = new JPanel();
  JABSOKButton btnStart = new JABSOKButton();
  JABSCancelButton btnCancel = new JABSCancelButton();
  JButton btnStop = new JButton();
  JABSButton btnAdvanced = new JABSButton();

  private JABSCheckBox cbServerHeap;
  private JABSCheckBox cbClientHeap;
  private JABSCheckBox cbServerThread;
  private JABSCheckBox cbClientThread;
  private JABSCheckBox cbTransactionLog;
  private JABSCheckBox cbScansLogging;
  private JABSCheckBox cbMovie;
  private JABSCheckBox cbExportSystemSettings;
  JABSFaddingLabel lblOptions;

  /**
   * Lazily created by getInstance and cleared only by destroyInstance, so closing the dialog with
   * Cancel leaves this reference pointing at the disposed dialog.
   */
  private static DiagnosticsDlg instance = null;
  private AdvancedDiagnosticsDlg advancedDlg;
  /**
   * The same object is handed to AdvancedDiagnosticsDlg, passed to ClientDiagnostics.start, and
   * read by the timer for its sleep length.
   */
  private TransactionDebugParameters tdp;
  /**
   * Bumped on every start and read by timer threads, so each timer can tell whether it still
   * belongs to the latest start; volatile makes the write visible to those threads.
   */
  private volatile int timerRun = 0;


  public DiagnosticsDlg(Frame parent) {
    super(parent);
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    try {
      jbInit();
      pack();
      // Must run after jbInit, which creates the check boxes; enableButtons then overrides the
      // enabled state the boxes get from their defaults.
      selectCheckBoxes();
      enableButtons();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Not synchronized and the parent is used only on first creation; later calls return the
   * existing dialog whatever frame they pass.
   */
  public static DiagnosticsDlg getInstance(Frame parent) {
    if (instance == null) {
      instance = new DiagnosticsDlg(parent);
    }
    return instance;
  }

  public static void destroyInstance() {
    instance = null;
  }

  /**
   * Reloads the current user's profile on every show or hide. The Advanced button is visible only
   * when the user name equals "ABSADM". If the load fails, the error is handled, the profile stays
   * null and the button keeps its current visibility.
   */
  public void setVisible(final boolean visible) {
    SysUserProfile user = null;
    try {
      user = (SysUserProfile) ProxyAppServer.getInstance().getApplicationAccessMgr().
          genericLoad(ProxyAppServer.getInstance().getCurrentSysUserID(),
          SysUserProfile.class);
    } catch (ServerArchipelException e) {
      ExceptionHandler.handle(e);
    }

    if (btnAdvanced != null && user != null) {
      btnAdvanced.setVisible("ABSADM".equals(user.getName()));
    }

    super.setVisible(visible);
  }

  private void jbInit() throws Exception {
    setTitle(res.getString("titleDiagnostics"));
    setIconImage(ABSIconProvider.getInstance().getImage("/obvatia/icons/abslogo.png"));
    setResizable(false);

    panelCenter.setLayout(new BorderLayout());
    ABSGridBagPanel gridBagPanelGroup = new ABSGridBagPanel();
    lblOptions = new JABSFaddingLabel(res.getString("lblOptions"),
        UIManager.getFont("ABSTitleLabel.font"));

    // defining check boxes
    cbServerHeap = new JABSCheckBox();
    cbServerHeap.setText(res.getString("cbServerHeap"));
    cbClientHeap = new JABSCheckBox();
    cbClientHeap.setText(res.getString("cbClientHeap"));
    cbServerThread = new JABSCheckBox();
    cbServerThread.setText(res.getString("cbServerThread"));
    cbClientThread = new JABSCheckBox();
    cbClientThread.setText(res.getString("cbClientThread"));
    cbTransactionLog = new JABSCheckBox();
    // The resource key is spelled "cbTranscationsLog", so the bundle must contain that exact key.
    cbTransactionLog.setText(res.getString("cbTranscationsLog"));
    cbTransactionLog.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Advanced settings only matter for the transaction log, so toggling the box enables or
        // disables the button with it.
        btnAdvanced.setEnabled(cbTransactionLog.isSelected());
      }
    });
    cbScansLogging = new JABSCheckBox();
    cbScansLogging.setText(res.getString("cbScansLogging"));
    cbMovie = new JABSCheckBox();
    cbMovie.setText(res.getString("cbMovie"));
    cbExportSystemSettings  = new JABSCheckBox();
    cbExportSystemSettings.setText(res.getString("cbExportSystemSettings"));
    btnAdvanced.setText(res.getString("btnAdvanced"));
    btnAdvanced.setPreferredSize(new Dimension(80, 25));
    btnAdvanced.setMargin(new Insets(0, 0, 0, 0));
    tdp = new TransactionDebugParameters();
    btnAdvanced.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Created once and reused, so values typed into it persist across openings for the life of
        // this dialog.
        if (advancedDlg == null) {
          advancedDlg = new AdvancedDiagnosticsDlg(null, tdp);
        }
        Dimension dlgSize = advancedDlg.getPreferredSize();
        Dimension frmSize = getSize();
        Point loc = getLocation();
        // Centers the advanced dialog over this one; for example, this dialog at (100,50) sized
        // 400x300 and an advanced dialog of 200x100 gives (100+100, 50+100) = (200,150).
        advancedDlg.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x,
            (frmSize.height - dlgSize.height) / 2 + loc.y);
        advancedDlg.setVisible(true);
      }
    });
    // adding to grid bag panel
    int line = 2;
    gridBagPanelGroup.addFilledComponent(cbServerHeap, line++, 1, 3, 1,
        GridBagConstraints.HORIZONTAL);
    gridBagPanelGroup.addComponent(cbClientHeap, line++, 1);
    gridBagPanelGroup.addComponent(cbServerThread, line++, 1);
    gridBagPanelGroup.addComponent(cbClientThread, line++, 1);
    // line is not incremented here, so the Advanced button lands on the same row as the
    // transaction log box, in column 2.
    gridBagPanelGroup.addComponent(cbTransactionLog, line, 1);
    gridBagPanelGroup.addComponent(btnAdvanced, line++, 2, 2, 1);
    gridBagPanelGroup.addComponent(cbMovie, line++, 1);
    gridBagPanelGroup.addComponent(cbScansLogging, line++, 1);
    gridBagPanelGroup.addComponent(cbExportSystemSettings, line++, 1);
    gridBagPanelGroup.setBorder(new EmptyBorder(5, 10, 0, 0));

    btnStart.setText(res.getString("btnStart"));
    btnStart.setPreferredSize(new Dimension(80, 40));
    btnStart.setHorizontalAlignment(SwingConstants.LEFT);
    btnStart.setIcon(ABSIconProvider.getInstance()
            .getImageIcon("/obvatia/icons/next.gif"));
    btnStart.setMargin(new Insets(0, 0, 0, 0));
    btnStart.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
          btnStart_actionPerformed();
        }
      });
    btnStop.setText(res.getString("btnStop"));
    btnStop.setPreferredSize(new Dimension(80, 40));
    btnStop.setHorizontalAlignment(SwingConstants.LEFT);
    btnStop.setIcon(ABSIconProvider.getInstance()
            .getImageIcon("/obvatia/icons/No.gif"));
    btnStop.setMargin(new Insets(0, 0, 0, 0));
    btnStop.addActionListener(new java.awt.event.ActionListener() {
        public void actionPerformed(ActionEvent e) {
          btnStop_actionPerformed();
        }
      });
    btnCancel.setPreferredSize(new Dimension(80, 40));
    btnCancel.setHorizontalAlignment(SwingConstants.LEFT);
    btnCancel.setIcon(ABSIconProvider.getInstance()
            .getImageIcon("/obvatia/icons/Cancel.gif"));
    btnCancel.setMargin(new Insets(0, 0, 0, 0));
    btnCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
          btnCancel_actionPerformed();
          }
      });
    JPanel freePanel = new JPanel();
    freePanel.setPreferredSize(new Dimension(30, 30));

    ABSGridBagPanel gridBagPanelButtons = new ABSGridBagPanel(new Insets(0, 10,
        0, 0));
    gridBagPanelButtons.addComponent(btnStart, 1, 1);
    gridBagPanelButtons.addComponent(btnStop, 1, 2);
    // Fixed 30x30 spacer that separates Start/Stop from Cancel.
    gridBagPanelButtons.addComponent(freePanel, 1, 3);
    gridBagPanelButtons.addComponent(btnCancel, 1, 4);
    gridBagPanelButtons.setBorder(new EmptyBorder(10, 0, 10, 10));

    panelCenter.add(lblOptions, BorderLayout.NORTH);
    panelCenter.add(gridBagPanelGroup, BorderLayout.CENTER);
    panelCenter.add(gridBagPanelButtons, BorderLayout.SOUTH);
    getContentPane().add(panelCenter, null);
  }

  /**
   * Mirrors ClientDiagnostics' stored choices into the boxes, so reopening or recreating the
   * dialog shows the last options used.
   */
  private void selectCheckBoxes() {
    cbServerHeap.setSelected(ClientDiagnostics.getInstance().getServerHeapStart());
    cbClientHeap.setSelected(ClientDiagnostics.getInstance().getClientHeapStart());
    cbServerThread.setSelected(ClientDiagnostics.getInstance().getServerThreadStart());
    cbClientThread.setSelected(ClientDiagnostics.getInstance().getClientThreadStart());
    cbTransactionLog.setSelected(ClientDiagnostics.getInstance().getTransactionLogStart());
    cbScansLogging.setSelected(ClientDiagnostics.getInstance().getScansLogStart());
    cbMovie.setSelected(ClientDiagnostics.getInstance().getMovieStart());
    cbExportSystemSettings.setSelected(ClientDiagnostics.getInstance().isExportSystemSettings());
  }

  /**
   * While diagnostics run, every option is locked and Cancel reads as Hide, since closing does not
   * stop collection. When idle, server heap and thread capture follow the user's server-debug
   * permission.
   */
  private void enableButtons() {
    boolean diagnosticsStarted = ClientDiagnostics.getInstance().isStarted();
    btnStart.setEnabled(!diagnosticsStarted);
    btnStop.setEnabled(diagnosticsStarted);
    // enable or disable check boxes
    cbServerHeap.setEnabled(!diagnosticsStarted);
    cbClientHeap.setEnabled(!diagnosticsStarted);
    cbServerThread.setEnabled(!diagnosticsStarted);
    cbClientThread.setEnabled(!diagnosticsStarted);
    cbTransactionLog.setEnabled(!diagnosticsStarted);
    btnAdvanced.setEnabled(!diagnosticsStarted);
    cbScansLogging.setEnabled(!diagnosticsStarted);
    cbMovie.setEnabled(!diagnosticsStarted);
    cbExportSystemSettings.setEnabled(!diagnosticsStarted);

    if (diagnosticsStarted){
      btnCancel.setText(res.getString("btnHide"));
    } else {
      try {
        SysUserProfile currentUser = (SysUserProfile)
            ProxyAppServer.getInstance().getApplicationAccessMgr().
            genericLoad(ProxyAppServer.getInstance().getCurrentSysUserID(),
            SysUserProfile.class);
        // Any failure, including a null profile, is only logged; the two server boxes then stay
        // enabled from the lines above.
        cbServerHeap.setEnabled(currentUser.isMayDebugOnServer());
        cbServerThread.setEnabled(currentUser.isMayDebugOnServer());
      } catch ( Exception e ) {
        ExceptionHandler.handleWithLogOnly(e, "Exception, cannot retrieve currentUser: " + e.getMessage());
      }
      btnCancel.setText(res.getString("btnCancel"));
    }

    // when Control + F10 pressed show the advanced button
    Action showAdvancedBtn = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        if (cbTransactionLog.isSelected()) {
          btnAdvanced.setVisible(true);
        }
      }
    };
    // Called on every enableButtons run; put replaces the same key each time, so the binding is
    // not duplicated.
    cbTransactionLog.getInputMap().put(KeyStroke.getKeyStroke("control F10"), "showAdvancedBtn");
    cbTransactionLog.getActionMap().put("showAdvancedBtn", showAdvancedBtn);
  }

  private void btnStart_actionPerformed() {
    // start diagnostics or recording
    if (!cbMovie.isSelected() ||
            (cbMovie.isSelected() && 0 == JOptionPane.showConfirmDialog(this, res.getString("msgMovieOptionSelected") +
            (tdp.getTimeToRun() > 15 ? " " + res.getString("msgRecTimeExceeded") : ""),
            res.getString("msgQuestion"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE))) {
      // Settings must be pushed into ClientDiagnostics before start so it records the boxes the
      // user just chose.
      setDiagnosticsSettings();
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      try {
        ClientDiagnostics.getInstance().start(ABSSettings.getWorkstationSettings(),
                                              ProxyAppServer.getInstance().getUserName(),
                                              tdp);
        enableButtons();
        // Armed only after a successful start; if start throws, no timer is created and the error
        // is shown instead.
        timeout();
        this.setCursor(Cursor.getDefaultCursor());
      } catch (Exception e) {
        ExceptionHandler.handleWithDialog(e, e.getMessage());
      }
    }
  }

  // stop diagnostics or recording
  private void btnStop_actionPerformed() {
    try {
      // Disabled first so a second click cannot re-enter stop while it runs; enableButtons in
      // finally restores the state even when stop fails.
      btnStop.setEnabled(false);
      this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      setDiagnosticsSettings();
      ClientDiagnostics.getInstance().stop();
      enableButtons();
      this.setCursor(Cursor.getDefaultCursor());
      // The zip name is read after stop, so it names the archive produced by this run.
      String message = res.getString("msgDiagnosticsAvailable") + "<" + ClientDiagnostics.getInstance().getAvailableFileZipName() +
          ">.\n" + res.getString("msgMakeAvailable");
      JOptionPane.showMessageDialog(this, message, res.getString("msgMessage"),
          JOptionPane.PLAIN_MESSAGE);
    } catch (Exception e) {
      ExceptionHandler.handleWithDialog(e, e.getMessage());
    } finally {
      enableButtons();
      this.setCursor(Cursor.getDefaultCursor());
    }
  }

  private void btnCancel_actionPerformed() {
    // Only hides the dialog; running diagnostics keep going, which is why the button reads Hide
    // while they are started.
    this.setVisible(false);
    this.dispose();
  }

  // updating diagnostics settings
  private void setDiagnosticsSettings() {
    ClientDiagnostics.getInstance().setServerHeapStart(cbServerHeap.isSelected());
    ClientDiagnostics.getInstance().setClientHeapStart(cbClientHeap.isSelected());
    ClientDiagnostics.getInstance().setServerThreadStart(cbServerThread.isSelected());
    ClientDiagnostics.getInstance().setClientThreadStart(cbClientThread.isSelected());
    ClientDiagnostics.getInstance().setTransactionLogStart(cbTransactionLog.isSelected());
    ClientDiagnostics.getInstance().setScansLogStart(cbScansLogging.isSelected());
    ClientDiagnostics.getInstance().setMovieStart(cbMovie.isSelected());
    ClientDiagnostics.getInstance().setExportSystemSettings(cbExportSystemSettings.isSelected());
  }

  private void timeout() {
    // Each start creates a new, independent timer thread. An earlier timer is not cancelled, but
    // once a later start has begun it stops nothing.
    final int run = ++timerRun;
    Thread thread = new Thread(new Runnable() {
      public void run() {
        try {
          // getTimeToRun is in minutes: for example 15 gives 60*15*1000 = 900000 ms.
          Thread.sleep( ( 60 * tdp.getTimeToRun() ) * 1000 );
          // Stops only if no newer start has bumped timerRun and diagnostics are still running, so
          // a manual stop before the deadline leaves nothing for the timer to do.
          if ( run == timerRun && ClientDiagnostics.getInstance().isStarted() ) {
            btnStop_actionPerformed();
          }
        } catch ( InterruptedException e ) {
          ExceptionHandler.handleWithLogOnly( e, "Encountered InterruptedException" );
        }
      }
    });
    thread.start();
  }
}
