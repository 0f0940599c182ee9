/*
 * Builds a modal dialog where the user edits transaction debugging settings and, on OK, copies
 * them into the TransactionDebugParameters object passed to the constructor. The constructor runs
 * jbInit to create and lay out every control, then setDefaults to fill them, so setDefaults must
 * never run before jbInit. The Reset button reruns setDefaults. OK first runs validateSettings,
 * and only when that passes calls saveSettings, which writes each control into the parameters and
 * closes the dialog. All Yes/No combos share one array whose index 0 is Yes and index 1 is No,
 * matching the OPTION constants.
 */
package obvatia.forms;

import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.TransactionDebugParameters;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSSpinField;
import obvatia.swing.button.JABSButton;
import obvatia.swing.button.JABSOKButton;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

public class AdvancedDiagnosticsDlg extends JDialog 
{
  private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Diagnostics_Res");
  JPanel panelCenter = new JPanel();
  JABSOKButton btnOK = new JABSOKButton();
  JABSButton btnReset = new JABSButton();
  /**
   * Parameters owned by the caller. Only saveSettings writes to them and the dialog never reads
   * them back, so the controls always open with the setDefaults values rather than the current
   * settings.
   */
  private TransactionDebugParameters tdp;
  private JLabel lblTD;
  private JComboBox<String> cmbTD;
  private JLabel lblTDSysUser;
  private JComboBox<String> cmbTDSysUser;
  private JTextField txtTDSysUser;
  private JLabel lblTDExclude;
  private JTextField txtTDExclude;
  private JLabel lblTDInclude;
  private JTextField txtTDInclude;
  private JLabel lblTDExecTimeMin;
  private JABSSpinField spTDExecTimeMin;
  private JLabel lblTDShowDetails;
  private JComboBox<String> cmbTDShowDetails;
  private JLabel lblTDShowDetailsRow;
  private JComboBox<String> cmbTDShowDetailsRow;
  private JLabel lblTDShowDetailsBeforeExec;
  private JComboBox<String> cmbTDShowDetailsBeforeExec;
  private JLabel lblTDShowRowCount;
  private JComboBox<String> cmbTDShowRowCount;
  private JLabel lblTDShowRS;
  private JComboBox<String> cmbTDShowRS;
  private JLabel lblTDShowRSMaxLimit;
  private JABSSpinField spTDShowRSMaxLimit;
  private JLabel lblTDShowGETimeMin;
  private JABSSpinField spTDShowGETimeMin;
  private JLabel lblTDShowGroupedCountMin;
  private JABSSpinField spTDShowGroupedCountMin;
  private JLabel lblTDShowGroupedMax;
  private JABSSpinField spTDShowGroupedMax;
  private JLabel lblTime;
  private JABSSpinField spTime;
  JABSFaddingLabel lblTDParameters;
  /**
   * Display name of the logged-in user, loaded in jbInit. It becomes the first entry of the user
   * combo and is what saveSettings stores for the current-user choice.
   */
  private String sysUserName;
  private JLabel lblNotWorking;
  private JLabel lblNotWorking2;
  private JLabel lblNotWorking3;
  private JLabel lblModes;
  private JLabel lblExecTimeMinDesc;
  
  /**
   * Indexes into the user combo built from {current user, all, other user}. Index 1 (all) has no
   * constant and falls into the empty-user branch of saveSettings.
   */
  private static final int OPTION_CURRENT_USER = 0;
  private static final int OPTION_OTHER_USER = 2;
  /**
   * Indexes into yesNoValues, whose order is Yes then No.
   */
  private static final int OPTION_YES = 0;
  private static final int OPTION_NO = 1;


  /**
   * Builds and fills the dialog but does not show it. Because it is modal, the caller's
   * setVisible(true) blocks until OK or a window close hides it. Any exception from jbInit or
   * setDefaults is only printed, so the dialog can come back partly built.
   */
  public AdvancedDiagnosticsDlg(Frame parent, TransactionDebugParameters tdp)
  {
    super(parent);
    setModal(true);
    enableEvents(AWTEvent.WINDOW_EVENT_MASK);
    // Closing with the window button only hides the dialog, so nothing reaches tdp. Only the OK
    // path writes settings and disposes.
    setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
    this.tdp = tdp;

    try
    {
      jbInit();
      
      setDefaults();
      
      pack();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }
  

  private void jbInit() throws Exception
  {
    setTitle(res.getString("titleAdvancedDiagnostics"));

    setIconImage(ABSIconProvider.getInstance().getImage("/obvatia/icons/abslogo.png"));
    
    setResizable(false);
    
    panelCenter.setLayout(new BorderLayout());
    
    ABSGridBagPanel gridBagPanelGroup = new ABSGridBagPanel();
    lblTDParameters = new JABSFaddingLabel(res.getString("lblTDParameters"), UIManager.getFont("ABSTitleLabel.font"));
    
    lblTD = new JLabel(res.getString("lblTD") + "=");
    
    String[] yesNoValues = { res.getString("optionYES"), res.getString("optionNO") };
    
    cmbTD = new JComboBox<String>(yesNoValues);
    cmbTD.setSelectedIndex(0);
    cmbTD.setEnabled(false);

    try
    {
      // Loads the current user's profile from the application server to get a name for the first
      // user choice. On any failure a fixed name is used and the error is only logged, so the
      // dialog still opens.
      SysUserProfile sysUser = (SysUserProfile) ProxyAppServer.getInstance().getApplicationAccessMgr().genericLoad(ProxyAppServer.getInstance().getCurrentSysUserID(), SysUserProfile.class);
      sysUserName = sysUser.getName();
    } 
    catch(Exception ex)
    {
      sysUserName = "ABSADM";
      ExceptionHandler.handleWithLogOnly(ex, "Failed to get sysuser name !!!");
    }
    
    String[] users = { sysUserName, res.getString("lblAll"), res.getString("lblOtherUser") };

    lblTDSysUser = new JLabel(res.getString("lblTDSysUser") + "=");
    cmbTDSysUser = new JComboBox<String>(users);
    cmbTDSysUser.setEnabled(true);
    // Enables the free-text user field only for the other-user choice and clears it otherwise, so
    // a name typed earlier cannot reach saveSettings. The listener reads txtTDSysUser, which is
    // created a few lines below. This works because no selection change happens until setDefaults
    // runs after jbInit.
    cmbTDSysUser.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        txtTDSysUser.setEnabled(cmbTDSysUser.getSelectedIndex() == OPTION_OTHER_USER);
        if (cmbTDSysUser.getSelectedIndex() != OPTION_OTHER_USER)
        {
          txtTDSysUser.setText("");
        }
      }
    });

    txtTDSysUser = new JTextField();
    txtTDSysUser.setPreferredSize(new Dimension(100, 20));
    txtTDSysUser.setEnabled(false);

    lblTDExclude = new JLabel(res.getString("lblTDExclude") + "=");
    txtTDExclude = new JTextField();
    txtTDExclude.setPreferredSize(new Dimension(500, 20));

    lblTDInclude = new JLabel(res.getString("lblTDInclude") + "=");
    txtTDInclude = new JTextField();
    txtTDInclude.setPreferredSize(new Dimension(500, 20));

    lblTDExecTimeMin = new JLabel(res.getString("lblTDExecTimeMin") + "=");
    spTDExecTimeMin = new JABSSpinField();
    spTDExecTimeMin.setMinMaxValues(0, 9999999);
    lblExecTimeMinDesc = new JLabel(res.getString("lblExecTimeMinDesc"));
    
    lblTDShowDetails = new JLabel(res.getString("lblTDShowDetails") + "=");
    cmbTDShowDetails = new JComboBox<String>(yesNoValues);
    cmbTDShowDetails.setEnabled(true);

    lblTDShowDetailsRow = new JLabel(res.getString("lblTDShowDetailsRow") + "=");
    cmbTDShowDetailsRow = new JComboBox<String>(yesNoValues);
    cmbTDShowDetailsRow.setEnabled(true);
    // Row-level details imply details. Choosing Yes (index 0) forces Show details to Yes and locks
    // it; choosing No unlocks it without changing its value.
    cmbTDShowDetailsRow.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        if (cmbTDShowDetailsRow.getSelectedIndex() == 0)
        {
          cmbTDShowDetails.setSelectedIndex(0);
          cmbTDShowDetails.setEnabled(false);
        }
        else
        {
          cmbTDShowDetails.setEnabled(true);
        }
      }
    });

    lblModes = new JLabel(res.getString("lblModes"));

    lblTDShowDetailsBeforeExec = new JLabel(res.getString("lblTDShowDetailsBeforeExec") + "=");
    cmbTDShowDetailsBeforeExec = new JComboBox<String>(yesNoValues);
    cmbTDShowDetailsBeforeExec.setEnabled(true);
    
    // Row count, result set and its limit start disabled, so the user cannot change them, and
    // saveSettings passes on the values setDefaults gave them.
    lblTDShowRowCount = new JLabel(res.getString("lblTDShowRowCount") + "=");
    cmbTDShowRowCount = new JComboBox<String>(yesNoValues);
    cmbTDShowRowCount.setEnabled(false);
    lblNotWorking = new JLabel("Not working.");

    lblTDShowRS = new JLabel(res.getString("lblTDShowRS") + "=");
    cmbTDShowRS = new JComboBox<String>(yesNoValues);
    cmbTDShowRS.setEnabled(false);
    lblNotWorking2 = new JLabel("Not working.");

    lblTDShowRSMaxLimit = new JLabel(res.getString("lblTDShowRSMaxLimit") + "=");
    spTDShowRSMaxLimit = new JABSSpinField();
    spTDShowRSMaxLimit.setMinMaxValues(0, 9999999);
    spTDShowRSMaxLimit.setIntValue(100);
    spTDShowRSMaxLimit.setEnabled(false);
    lblNotWorking3 = new JLabel("Not working.");

    lblTDShowGETimeMin = new JLabel(res.getString("lblTDShowGETimeMin") + "=");
    spTDShowGETimeMin = new JABSSpinField();
    spTDShowGETimeMin.setMinMaxValues(0, 9999999);
    
    lblTDShowGroupedCountMin = new JLabel(res.getString("lblTDShowGroupedCountMin") + "=");
    spTDShowGroupedCountMin = new JABSSpinField();
    spTDShowGroupedCountMin.setMinMaxValues(0, 9999999);

    lblTDShowGroupedMax = new JLabel(res.getString("lblTDShowGroupedMax") + "=");
    spTDShowGroupedMax = new JABSSpinField();
    spTDShowGroupedMax.setMinMaxValues(0, 9999999);

    lblTime = new JLabel(res.getString("lblTime") + "=");
    spTime = new JABSSpinField();
    // The spin ranges bound what saveSettings can pass on: the thresholds accept 0 to 9999999, and
    // the run time accepts 1 to 120.
    spTime.setMinMaxValues(1, 120);
    
    // Rows start at 2. Within each row every component except the last uses the current row
    // number, and the post-increment on the last one moves on to the next row. A new row therefore
    // needs only a new group written the same way.
    int line = 2;
    gridBagPanelGroup.addComponent(lblTD, line, 1);
    gridBagPanelGroup.addComponent(cmbTD, line++, 2);

    gridBagPanelGroup.addComponent(lblTDSysUser, line, 1);
    gridBagPanelGroup.addComponent(cmbTDSysUser, line, 2);
    gridBagPanelGroup.addComponent(txtTDSysUser, line++, 3);

    gridBagPanelGroup.addComponent(lblTDExclude, line, 1);
    gridBagPanelGroup.addComponent(txtTDExclude, line++, 2, 2, 1);

    gridBagPanelGroup.addComponent(lblTDInclude, line, 1);
    gridBagPanelGroup.addComponent(txtTDInclude, line++, 2, 2, 1);

    gridBagPanelGroup.addComponent(lblTDExecTimeMin, line, 1);
    gridBagPanelGroup.addComponent(spTDExecTimeMin, line, 2);
    gridBagPanelGroup.addComponent(lblExecTimeMinDesc, line++, 3);

    gridBagPanelGroup.addComponent(lblTDShowDetails, line, 1);
    gridBagPanelGroup.addComponent(cmbTDShowDetails, line++, 2);
    
    gridBagPanelGroup.addComponent(lblTDShowDetailsRow, line, 1);
    gridBagPanelGroup.addComponent(cmbTDShowDetailsRow, line, 2);
    gridBagPanelGroup.addComponent(lblModes, line++, 3, 2, 1);

    gridBagPanelGroup.addComponent(lblTDShowDetailsBeforeExec, line, 1);
    gridBagPanelGroup.addComponent(cmbTDShowDetailsBeforeExec, line++, 2);
    
    gridBagPanelGroup.addComponent(lblTDShowRowCount, line, 1);
    gridBagPanelGroup.addComponent(cmbTDShowRowCount, line, 2);
    gridBagPanelGroup.addComponent(lblNotWorking, line++, 3);

    gridBagPanelGroup.addComponent(lblTDShowRS, line, 1);
    gridBagPanelGroup.addComponent(cmbTDShowRS, line, 2);
    gridBagPanelGroup.addComponent(lblNotWorking2, line++, 3);

    gridBagPanelGroup.addComponent(lblTDShowRSMaxLimit, line, 1);
    gridBagPanelGroup.addComponent(spTDShowRSMaxLimit, line, 2);
    gridBagPanelGroup.addComponent(lblNotWorking3, line++, 3);

    gridBagPanelGroup.addComponent(lblTDShowGETimeMin, line, 1);
    gridBagPanelGroup.addComponent(spTDShowGETimeMin, line++, 2);
    
    gridBagPanelGroup.addComponent(lblTDShowGroupedCountMin, line, 1);
    gridBagPanelGroup.addComponent(spTDShowGroupedCountMin, line++, 2);
    
    gridBagPanelGroup.addComponent(lblTDShowGroupedMax, line, 1);
    gridBagPanelGroup.addComponent(spTDShowGroupedMax, line++, 2);

    gridBagPanelGroup.addComponent(lblTime, line, 1);
    gridBagPanelGroup.addComponent(spTime, line++, 2);

    gridBagPanelGroup.setBorder(new EmptyBorder(5,10,0,0));
    
    // ok button
    btnOK.setText(res.getString("btnOK"));
    btnOK.setPreferredSize(new Dimension(80, 40));
    btnOK.setHorizontalAlignment(SwingConstants.CENTER);
    btnOK.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/Ok.gif"));
    btnOK.setMargin(new Insets(0, 0, 0, 0));
    btnOK.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // Settings are written and the dialog closed only when validation passes. On failure an
        // error is shown and the dialog stays open for correction.
        if (validateSettings())
        {
          saveSettings();
        }
      }
    });

    // reset button
    btnReset.setText(res.getString("btnReset"));
    btnReset.setPreferredSize(new Dimension(80, 40));
    btnReset.setHorizontalAlignment(SwingConstants.CENTER);
    btnReset.setIcon(ABSIconProvider.getInstance().getImageIcon("/obvatia/icons/RefreshGrid.gif"));
    btnReset.setMargin(new Insets(0, 0, 0, 0));
    btnReset.addActionListener(new ActionListener()
    {
      @Override
      public void actionPerformed(ActionEvent e)
      {
        // Reset only restores the controls; tdp stays untouched until OK.
        setDefaults();
      }
    });

    JPanel freePanel = new JPanel();
    freePanel.setPreferredSize(new Dimension(30, 30));

    ABSGridBagPanel gridBagPanelButtons = new ABSGridBagPanel(new Insets(0, 10, 0, 0));
    gridBagPanelButtons.addComponent(btnOK, 1, 1);
    gridBagPanelButtons.addComponent(btnReset, 1, 2);
    gridBagPanelButtons.addComponent(freePanel, 1, 3);
    gridBagPanelButtons.setBorder(new EmptyBorder(10, 0, 10, 10));
    
    panelCenter.add(lblTDParameters, BorderLayout.NORTH);
    panelCenter.add(gridBagPanelGroup, BorderLayout.CENTER);
    panelCenter.add(gridBagPanelButtons, BorderLayout.SOUTH);
    
    getContentPane().add(panelCenter, null);
  }

  
  /**
   * Puts every editable control back to its starting value: current user, DBMS_SESSION and DUAL
   * excluded, no include list, zero thresholds, details on, row details and before-exec details
   * off, 500 grouped entries and a run time of 5. Selecting the user and row-details combos also
   * runs their listeners. These disable and clear the user text field and re-enable the details
   * combo.
   */
  private void setDefaults()
  {
    cmbTDSysUser.setSelectedIndex(OPTION_CURRENT_USER);

    txtTDExclude.setText("DBMS_SESSION;DUAL");
    txtTDInclude.setText("");

    spTDExecTimeMin.setIntValue(0);

    cmbTDShowDetails.setSelectedIndex(OPTION_YES);
    cmbTDShowDetailsRow.setSelectedIndex(OPTION_NO);
    cmbTDShowDetailsBeforeExec.setSelectedIndex(OPTION_NO);

    cmbTDShowRowCount.setSelectedIndex(OPTION_NO);

    cmbTDShowRS.setSelectedIndex(OPTION_NO);
    spTDShowRSMaxLimit.setIntValue(-1);

    spTDShowGETimeMin.setIntValue(0);
    spTDShowGroupedCountMin.setIntValue(0);
    spTDShowGroupedMax.setIntValue(500);
    
    spTime.setIntValue(5);
  }


  /**
   * Rejects one combination: row-level details together with details before execution. For
   * example, Yes in both combos shows the incompatible-parameters message and returns false; any
   * other pairing returns true.
   */
  private boolean validateSettings()
  {
    if ((cmbTDShowDetailsRow.getSelectedIndex() == OPTION_YES) &&
        (cmbTDShowDetailsBeforeExec.getSelectedIndex() == OPTION_YES))
    {
      JOptionPane.showMessageDialog(this, res.getString("msgIncompatibleParameters"), 
                                          res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
      return false;
    }
    
    return true;
  }


  /**
   * Copies every control into tdp, turning each Yes/No combo index into a boolean by comparing it
   * with OPTION_YES. It then hides and disposes the dialog, which lets a modal caller continue.
   */
  private void saveSettings()
  {
    // For the user filter, the current-user choice stores the loaded name and the other-user
    // choice stores the typed name. The all choice, or other user with an empty field, stores an
    // empty string; for example, choosing other user and leaving the field blank saves an empty
    // string.
    if (cmbTDSysUser.getSelectedIndex() == OPTION_CURRENT_USER)
    {
      tdp.setSysUser(cmbTDSysUser.getSelectedItem().toString());
    }
    else if ((cmbTDSysUser.getSelectedIndex() == OPTION_OTHER_USER) && (!txtTDSysUser.getText().isEmpty()))
    {
      tdp.setSysUser(txtTDSysUser.getText());
    }
    else
    {
      tdp.setSysUser("");
    }

    tdp.setExcludedTables(txtTDExclude.getText());
    tdp.setIncludedTables(txtTDInclude.getText());

    tdp.setExecTimeMin(spTDExecTimeMin.getIntValue());

    tdp.setShowDetails((cmbTDShowDetails.getSelectedIndex() == OPTION_YES));
    tdp.setShowDetailsRow((cmbTDShowDetailsRow.getSelectedIndex() == OPTION_YES));
    tdp.setShowDetailsBeforeExec((cmbTDShowDetailsBeforeExec.getSelectedIndex() == OPTION_YES));

    tdp.setShowRowCount((cmbTDShowRowCount.getSelectedIndex() == OPTION_YES));

    tdp.setShowResultSet((cmbTDShowRS.getSelectedIndex() == OPTION_YES));
    tdp.setShowResultSetMaxLimit(spTDShowRSMaxLimit.getIntValue());

    tdp.setShowGroupedExecTimeMin(spTDShowGETimeMin.getIntValue());
    tdp.setShowGroupedCountMin(spTDShowGroupedCountMin.getIntValue());
    tdp.setShowGroupedMaxEntries(spTDShowGroupedMax.getIntValue());

    tdp.setTimeToRun(spTime.getIntValue());
    
    setVisible(false);
    dispose();
  }
  
}
