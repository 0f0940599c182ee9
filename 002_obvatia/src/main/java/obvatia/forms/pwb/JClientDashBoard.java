/*
 * Builds a Swing search screen for clients: filter controls on top, with a results table below,
 * where the filters become a SelectionCriteria that the table fetches. jbInit creates and lays out
 * the controls, and fillDefaults then sets their first state and restores the last saved
 * selections from a per-user properties file. Small check methods keep enabled, cleared and
 * visible states consistent whenever a checkbox, combo or customer field changes. The business
 * unit choice resets the customer and department filters, and the customer choice decides which
 * customer functions and departments apply. On close, actionDestroy writes the current selections
 * back to the same file.
 */
package obvatia.forms.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.garment.Flag;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.Client;
import obvatia.forms.MainFrame;
import obvatia.forms.customer.DepartmentComboBox;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.forms.garment.FlagComboBox;
import obvatia.forms.plant.BusinessUnitComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroupModel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSStringTextField;
import obvatia.swing.JABSTablePanel;
import obvatia.swing.button.JABSButton;
import obvatia.swing.button.JABSFindButton;
import obvatia.util.ABSIconProvider;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

/**
 * Screen that only searches and shows clients: the load, store, create and remove operations are
 * empty, and mode, access level and change tracking are pinned to fixed values below.
 */
public class JClientDashBoard extends JABSPresentationObject {

  /** Resource Bundle */
  transient ABSResourceBundle res;

  /**
   * Each checkbox below enables or clears the combo or field next to it, and only an enabled and
   * filled pair adds a search condition.
   */
  JABSCheckBox cbSelectOnlyBU;
  BusinessUnitComboBox cmbSelectOnlyBU;

  JABSCheckBox cbSelectOnlyCustomer;
  JABSCustomerSearchField srfSelectOnlyCustomer;
  JLabel lblCustomerFunction;
  JABSOptionsComboBox cmbCustomerFunction;

  JABSCheckBox cbDepartment;
  DepartmentComboBox cmbDepartment;

  JABSFaddingLabel titleSearchClient;
  JABSOptionsComboBox cmbSearchField;
  JABSOptionsComboBox cmbSearchOptionStr;
  JABSStringTextField txtValue;

  JLabel lblSelect;
  JABSCheckBox cbClientsActive;
  JABSCheckBox cbClientsWithFlag;
  FlagComboBox cmbFlag;

  JABSFindButton btnFind;
  JABSButton btnReloadSelection;

  /**
   * Results grid; its populate call is what runs a search, and it is registered as a child object
   * so it takes part in the parent's handling.
   */
  ClientDashBoardTable clientsTable;

  /** File for loading & saving selections */
  protected static final String saveSelFileName = "clientdashboard.properties";

  // used in optimization
  private long prevCustID = -1;

  /**
   * Plain flag exposed through its getter and setter; nothing in this class reads it.
   */
  private boolean calledFromDashboard;
  /**
   * Customer id read back from the saved selections; 0 or less means no customer was saved.
   */
  private long lastCustID = -1;

  public JClientDashBoard() {
    // The components must already exist here, since fillDefaults reads and changes them.
    fillDefaults();
  }

  protected void mapObjectToScreen(PersistentObject p) {
  }

  protected void mapScreenToObject(PersistentObject p) {
  }

  public PersistentObject load(long oID)
    throws Exception {
    return null;
  }

  public void store()
    throws Exception {

  }

  public void create()
    throws Exception {

  }

  /**
   * Delete method; does nothing here
   */
  public void remove()
    throws Exception {

  }

  /**
   * Creates every control, wires each one to its check method, and places them in two nested grid
   * panels above the table. res is loaded first because every label and the combo models read it.
   */
  protected void jbInit() {
    res = ABSResourceBundle.getBundle("ClientDashBoard_Res");
    Dimension dim = new Dimension(170, 19);

    cbSelectOnlyBU = new JABSCheckBox();
    cbSelectOnlyBU.setText(res.getString("cbSelectOnlyBU"));
    cbSelectOnlyBU.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        checkSelectOnlyBU();
      }
    });

    cmbSelectOnlyBU = new BusinessUnitComboBox();
    cmbSelectOnlyBU.setPreferredSize(dim);
    // Fills the business unit list now, so checkSelectOnlyBU can later select the current unit in
    // it.
    cmbSelectOnlyBU.refresh();
    cmbSelectOnlyBU.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        checkBU();
      }
    });

    cbSelectOnlyCustomer = new JABSCheckBox();
    cbSelectOnlyCustomer.setText(res.getString("cbSelectOnlyCustomer"));
    cbSelectOnlyCustomer.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        checkSelectOnlyCustomer();
      }
    });

    srfSelectOnlyCustomer = new JABSCustomerSearchField();
    // Limits the customer search with the shown flags and, through checkBU, to the selected
    // business unit.
    srfSelectOnlyCustomer.setFilterForPWB(true);
    srfSelectOnlyCustomer.setPreferredSize(dim);
    srfSelectOnlyCustomer.setFilterForActive(false);
    srfSelectOnlyCustomer.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        checkCustomerSelected();
      }
    });

    lblCustomerFunction = new JLabel();
    lblCustomerFunction.setText(res.getString("lblCustomerFunction"));

    // Options 0, 1 and 2; checkCustomerSelected hides 1 and 2 depending on the chosen customer.
    cmbCustomerFunction = (new CustomerFunctionComboModel()).createComboBox();
    cmbCustomerFunction.setPreferredSize(dim);

    cbDepartment = new JABSCheckBox();
    cbDepartment.setText(res.getString("cbDepartment"));
    cbDepartment.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        checkDepartment();
      }
    });

    cmbDepartment = DepartmentComboBox.createComboBox();
    cmbDepartment.setPreferredSize(dim);

    titleSearchClient = new JABSFaddingLabel();
    titleSearchClient.setText(res.getString("titleSearchClient"));

    // Changing the search field re-runs checkSearchField, which changes the relation options and
    // the text input rules.
    cmbSearchField = (new SearchFieldComboModel()).createComboBox();
    cmbSearchField.setPreferredSize(dim);
    cmbSearchField.addItemListener(new ItemListener() {
      public void itemStateChanged(ItemEvent e) {
        checkSearchField();
      }
    });

    cmbSearchOptionStr = (new SearchOptionComboModel()).createComboBox();
    cmbSearchOptionStr.setPreferredSize(dim);

    txtValue = new JABSStringTextField();
    txtValue.setNoOfChars(40);
    txtValue.setPreferredSize(dim);

    // Enter in the value field starts the same search as the Find button, and consuming the event
    // keeps it from reaching other listeners.
    KeyAdapter keyEnter = new KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
          JClientDashBoard.this.btnFind_actionPerformed();
          e.consume();
        }
      }
    };

    txtValue.addKeyListener(keyEnter);

    lblSelect = new JLabel();
    lblSelect.setText(res.getString("lblSelect"));

    cbClientsActive = new JABSCheckBox();
    cbClientsActive.setText(res.getString("cbClientsActive"));

    cbClientsWithFlag = new JABSCheckBox();
    cbClientsWithFlag.setText(res.getString("cbClientsWithFlag"));
    cbClientsWithFlag.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        checkWearersWithFlag();
      }
    });

    cmbFlag = FlagComboBox.createComboBox();
    cmbFlag.setPreferredSize(dim);
    cmbFlag.refresh(4);


    btnFind = new JABSFindButton();
    btnFind.setText(res.getString("btnSearch"));
    btnFind.setPreferredSize(new Dimension(118, 70));

    AbstractAction findAction = new AbstractAction("find") {
      public void actionPerformed(ActionEvent e) {
        JClientDashBoard.this.btnFind_actionPerformed();
      }
    };

    btnReloadSelection = new JABSButton(false);
    btnReloadSelection.setText(res.getString("btnReloadLast"));
    btnReloadSelection.setIcon(
      ABSIconProvider.getInstance().getImageIcon(
      "/obvatia/icons/RptOpen.gif"));
    AbstractAction reloadAction = new AbstractAction("reload") {
      public void actionPerformed(ActionEvent e) {
        JClientDashBoard.this.btnReload_actionPerformed();
      }
    };

    // Binds F10 to the find action and F5 to the reload action; the true flag makes each key fire
    // on release rather than on press.
    JABSTablePanel.linkActionToButton(findAction,
      btnFind,
      KeyStroke.getKeyStroke(KeyEvent.VK_F10, 0, true));

    JABSTablePanel.linkActionToButton(reloadAction,
      btnReloadSelection,
      KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0, true));

    // Delegates canChangeRecords to canChangeRecords1 so a subclass of this screen can decide it
    // by overriding that one method.
    clientsTable = new ClientDashBoardTable(this) {
      protected boolean canChangeRecords() {
        return canChangeRecords1();
      }
    };
    clientsTable.setPreferredSize(new Dimension(300, 300));

    addChildObject(clientsTable);

    // idx and idx2 advance once per line of controls; the outer panel holds the business unit,
    // customer and department lines and the inner panel2 holds the search lines.
    int idx = 1;
    ABSGridBagPanel panel = new ABSGridBagPanel();
    idx = 1;
    panel.addComponent(cbSelectOnlyBU, idx, 1, 1, 1);
    panel.addComponent(cmbSelectOnlyBU, idx, 2, 1, 1);
    idx++;
    panel.addComponent(cbSelectOnlyCustomer, idx, 1, 1, 1);
    panel.addComponent(srfSelectOnlyCustomer, idx, 2, 1, 1);
    panel.addComponent(lblCustomerFunction, idx, 3, 1, 1);
    panel.addComponent(cmbCustomerFunction, idx, 4, 1, 1);
    idx++;
    panel.addAnchoredComponent(cbDepartment, idx, 1, 1, 1,
      GridBagConstraints.EAST);
    panel.addComponent(cmbDepartment, idx, 2, 1, 1);
    idx++;
    ABSGridBagPanel panel2 = new ABSGridBagPanel();
    int idx2 = 1;
    panel2.addFilledComponent(titleSearchClient, idx2, 1, 5, 1, 2);
    idx2++;
    // Remembers the line where the search inputs start, so Find is placed at that line and Reload
    // two lines further down, each spanning two.
    int savBtnIdx = idx2;
    panel2.addComponent(cmbSearchField, idx2, 1, 1, 1);
    panel2.addComponent(cmbSearchOptionStr, idx2, 2, 1, 1);
    panel2.addComponent(txtValue, idx2, 3, 1, 1);
    idx2++;
    panel2.addComponent(lblSelect, idx2, 1, 1, 1);
    panel2.addComponent(cbClientsActive, idx2, 2, 1, 1);
    idx2++;
    panel2.addComponent(cbClientsWithFlag, idx2, 2, 1, 1);
    panel2.addComponent(cmbFlag, idx2, 3, 1, 1);
    idx2++;
    panel2.addComponent(btnFind, savBtnIdx, 4, 2, 2);
    savBtnIdx += 2;
    panel2.addComponent(btnReloadSelection, savBtnIdx, 4, 2, 2);
    savBtnIdx += 2;
    // Places the whole inner panel after the department line in the outer panel, spanning the same
    // four columns.
    panel.addFilledComponent(panel2, idx, 1, 4, idx2, 1);
    idx += idx2;

    this.setLayout(new BorderLayout());
    this.add(panel, BorderLayout.NORTH);
    this.add(clientsTable, BorderLayout.CENTER);
  }

  /**
   * Sets a fixed starting state and runs each check method so enabled and cleared states match it,
   * then overwrites that state with the saved selections if the file can be read. Business unit
   * filtering starts on, which selects the current business unit.
   */
  public void fillDefaults() {
    cbSelectOnlyBU.setSelected(true);
    checkSelectOnlyBU();
    cbSelectOnlyCustomer.setSelected(false);
    checkSelectOnlyCustomer();
    checkCustomerSelected();
    cmbSearchField.setSelectedOption(1);
    checkSearchField();
    cbClientsActive.setSelected(false);
    cbClientsWithFlag.setSelected(false);
    checkWearersWithFlag();
    loadSelections();
  }

  protected boolean canChangeRecords1() {
    return true;
  }

  public boolean isCalledFromDashboard() {
    return calledFromDashboard;
  }

  public void setCalledFromDashboard(boolean b) {
    calledFromDashboard = b;
  }

  /**
   * Re-reads the saved selections and runs the search with them, replacing the current filter
   * values.
   */
  protected void btnReload_actionPerformed() {
    loadSelections();
    clientsTable.populate(null);
  }

  /**
   * Runs a search with the current filters; populate receives null and the table is expected to
   * ask this screen for createSelectionCriteriaFromFilters. An empty result shows an information
   * message.
   */
  private void btnFind_actionPerformed() {
    clientsTable.populate(null);

    if (clientsTable.getTableModel().getRowCount() == 0)
      JOptionPane.showMessageDialog(this,
        res.getString("msgNoClientFound"),
        res.getString("msgMessage"),
        JOptionPane.INFORMATION_MESSAGE);
  }

  /**
   * Turns each active filter into one condition. For example, with business unit 5 selected and
   * field option 1 with text "abc" and relation 11, the result holds SRCH_BUSINESSUNIT = 5 and the
   * mapped field condition "abc" with relation 11. Returns null when no filter applies.
   */
  public SelectionCriteria createSelectionCriteriaFromFilters() {
    SelectionCriteria sc = new SelectionCriteria();

    if (cbSelectOnlyBU.isSelected() &&
      cmbSelectOnlyBU.getSelectedItem() != null) {
      BusinessUnit bu = (BusinessUnit) cmbSelectOnlyBU.getSelectedItem();
      sc.addCondition("SRCH_BUSINESSUNIT",
        1,
        new Long(bu.getID()),
        9);
    }

    if (cbSelectOnlyCustomer.isSelected() &&
        srfSelectOnlyCustomer.getSelectedCustomer() != null) {
      Customer cust = srfSelectOnlyCustomer.getSelectedCustomer();
      sc.addCondition("SRCH_CUSTOMER",
          1,
          new Long(cust.getID()),
          9);
      // The customer function goes in whenever a customer is chosen, even with option 0.
      sc.addCondition("SRCH_CUSTOMER_FUNCTION",
          1,
          new Integer(cmbCustomerFunction.getSelectedOption()),
          9);
        // A department is only added under customer function 0.
        if (cmbCustomerFunction.getSelectedOption() == 0) {
          if (cbDepartment.isSelected() &&
            cmbDepartment.getSelectedItem() != null) {
            Department dep = (Department) cmbDepartment.getSelectedItem();
            sc.addCondition("SRCH_DEPARTMENT",
              1,
              new Long(dep.getID()),
              9);
          }
        }
    }

    int sf = cmbSearchField.getSelectedOption();
    // If the mapping returns null for this option, the typed value is ignored.
    String fieldName = Client.getSelectionCriteriaFieldName(sf);
    Object value = null;
    String str = txtValue.getText();
    // Blank or whitespace-only text counts as no value.
    if ((str != null) && (!(str.trim()).equals("")))
      value = str;

    int relOption = cmbSearchOptionStr.getSelectedOption();

    // Search field 2 takes a number, so the text is passed as a Long, e.g. "123" becomes 123L.
    if ((sf == 2) && (str != null) && (!(str.trim()).equals(""))) {
      value = new Long( (txtValue.getText()));
    }

    if ( (value != null) && (fieldName != null))
      sc.addCondition(fieldName,
        relOption, // Relational Option
        value,
        9);

    if (cbClientsActive.isSelected())
      sc.addCondition("SRCH_ACTIVECLIENTS",
      1,
      new Boolean(true),
      9);

    if (cbClientsWithFlag.isSelected() && cmbFlag.getSelectedItem() != null) {
      Flag f = (Flag) cmbFlag.getSelectedItem();
      sc.addCondition("SRCH_CLIENTRFLAG",
        1,
        new Long(f.getID()),
        9);
    }
    // Callers get null instead of an empty criteria object.
    if ( (sc.getConditions() == null) || (sc.getConditions().size() == 0)) {
      sc = null;
    }

    return sc;
  }

  /**
   * Keeps the flag combo usable only while its checkbox is ticked, clearing it otherwise so no
   * stale flag is read later.
   */
  private void checkWearersWithFlag() {
    cmbFlag.setEnabled(cbClientsWithFlag.isSelected());
    if (!cmbFlag.isEnabled())
      cmbFlag.clearField();
  }

  /**
   * Adjusts the relation combo and the text field rules to the chosen search field; setting both
   * visible first keeps them shown whatever their earlier state.
   */
  private void checkSearchField() {
    int sf = cmbSearchField.getSelectedOption();

    // always make sure combo and textfield are visible
    cmbSearchOptionStr.setVisible(true);
    txtValue.setVisible(true);

    // hide/unhide option values for search fields 7 and 10
    if ( (sf == 7) || (sf == 10) ) {
      // For fields 7 and 10 only the option keyed lblEqualTo, value 1, stays visible and is
      // selected; every other field shows all three options and starts on 11.
      cmbSearchOptionStr.setOptionVisible(11, false);
      cmbSearchOptionStr.setOptionVisible(12, false);
      cmbSearchOptionStr.setSelectedOption(1);
    }
    else {
      cmbSearchOptionStr.setOptionVisible(11, true);
      cmbSearchOptionStr.setOptionVisible(12, true);
      // Option 1 is also made visible explicitly for the other fields.
      cmbSearchOptionStr.setOptionVisible(1, true);
      cmbSearchOptionStr.setSelectedOption(11);
    }

    switch (sf) {
      case 1:
      case 3:
      case 4:
      case 6:
      case 7:
      case 8:
      // Text fields allow any character and take upper case.
      case 9: // character search
        txtValue.setAllowOnlyDigits(false);
        txtValue.setUppercase(true);
        break;
      case 2:
      case 5:
      case 10: // numeric search
        txtValue.setAllowOnlyDigits(true);
        // Re-sets the current text so it is set again under the digits-only rule; uppercase is
        // left as the previous field set it.
        txtValue.setText(txtValue.getText());
        break;
      default:
        txtValue.setUppercase(false);
        txtValue.setAllowOnlyDigits(false);
        break;
    }

  }

  /**
   * Ticking the business unit checkbox selects the current business unit from ABSSettings, and
   * unticking clears the combo; checkBU then applies the result to the customer filters.
   */
  private void checkSelectOnlyBU() {
    cmbSelectOnlyBU.setEnabled(cbSelectOnlyBU.isSelected());
    if (cmbSelectOnlyBU.isEnabled())
      cmbSelectOnlyBU.setSelectedItem(ABSSettings.getCurrentBusinessUnit());
    else
      cmbSelectOnlyBU.clearField();
    // Called here as well as from the combo's item listener, so the customer filters are updated
    // even when the selected item does not change.
    checkBU();
  }

  /**
   * With a business unit selected, the customer search is limited to it and the customer, function
   * and department filters are unticked, disabled and cleared, so a unit change never keeps a
   * customer from another unit. With none selected, the limit is set to 0.
   */
  private void checkBU() {
    BusinessUnit bu = (BusinessUnit)cmbSelectOnlyBU.getSelectedItem();
    if (bu != null) {
      srfSelectOnlyCustomer.setFilterDefaultBUOrCustActivitiesProcessingBU(
          bu.getID());
      cbSelectOnlyCustomer.setSelected(false);
      cbSelectOnlyCustomer.setEnabled(true);
      srfSelectOnlyCustomer.setEnabled(false);
      srfSelectOnlyCustomer.clearField();
      cbDepartment.setEnabled(false);
      cbDepartment.setSelected(false);
      cmbDepartment.setEnabled(false);
      cmbDepartment.clearField();
      cmbCustomerFunction.setEnabled(false);
      cmbCustomerFunction.clearField();
    }
    else
      srfSelectOnlyCustomer.setFilterDefaultBUOrCustActivitiesProcessingBU(0);
  }

  /**
   * The customer field and function combo follow the customer checkbox, and the function goes back
   * to option 0 when enabled. Unticking also unticks and clears the department filter.
   */
  private void checkSelectOnlyCustomer() {
    srfSelectOnlyCustomer.setEnabled(cbSelectOnlyCustomer.isSelected());
    cmbCustomerFunction.setEnabled(cbSelectOnlyCustomer.isSelected());

    if (!srfSelectOnlyCustomer.isEnabled())
      srfSelectOnlyCustomer.clearField();
    if (cmbCustomerFunction.isEnabled())
      cmbCustomerFunction.setSelectedOption(0);
    if (!cbSelectOnlyCustomer.isSelected()) {
      cbDepartment.setSelected(false);
      cbDepartment.setEnabled(false);
      cmbDepartment.clearField();
    }
  }

  /**
   * Runs after a customer is picked: function 1 stays visible only if the customer is its own
   * debtor (same id), and function 2 only if getUseMasterAccount returns 2. With neither, the
   * combo is disabled and stays on option 0.
   */
  private void checkCustomerSelected() {
    cmbCustomerFunction.setSelectedOption(0);
    boolean isDebtor = false;
    boolean isMA = false;
    Customer cust = srfSelectOnlyCustomer.getSelectedCustomer();
    if (cust != null) {
      isDebtor = cust.getID() == cust.getDebtor().getID();
      isMA = cust.getUseMasterAccount() == 2;
    }

    cmbCustomerFunction.setOptionVisible(1, isDebtor);
    cmbCustomerFunction.setOptionVisible(2,
      isMA);

    // activate combo if at least one is active
    if (!isDebtor && !isMA) {
      cmbCustomerFunction.setEnabled(false);
    }
    else {
      cmbCustomerFunction.setEnabled(true);
    }
    // Department filtering is offered only once a customer is chosen.
    cbDepartment.setEnabled(cust != null);

  }

  /**
   * The department combo follows its checkbox. Departments are reloaded only when the customer
   * differs from prevCustID, and a list with exactly one entry selects it automatically.
   */
  private void checkDepartment() {
    Customer cust = srfSelectOnlyCustomer.getSelectedCustomer();
    cbDepartment.setEnabled(cust != null);
    cmbDepartment.setEnabled(cbDepartment.isSelected());

    if (cmbDepartment.isEnabled()) {
      if ( (cust != null) && (prevCustID != cust.getID())) {
        cmbDepartment.refreshConsiderAllocationMethod(cust.getID(),
          false, false, true);
        prevCustID = cust.getID();
      }
      if (cmbDepartment.getModel().getSize() == 1)
        cmbDepartment.setSelectedIndex(0);
    } // if (cmbDepartment.isEnabled())
    else
      cmbDepartment.clearField();
  }

  /**
   * Always reports mode 2; setMode ignores its argument and sets the same value.
   */
  public int getMode() {
    return 2;
  }

  /**
   * Always passes false to the parent, so changes to the filters are never recorded as unsaved
   * edits.
   */
  public void setSomethingChanged(boolean somethingChanged) {
    super.setSomethingChanged(false);
  }

  /**
   * The screen itself is always given level 0. When the requested level is 1 and a parent form
   * exists, the table instead takes the parent form's access level.
   */
  public void setAccessLevel(int level) {
    super.setAccessLevel(0);
    if ( ( (level == 1) && clientsTable != null) &&
        (getParentDataEntryForm() != null))
      clientsTable.setAccessLevel(getParentDataEntryForm().getAccessLevel());
  }

  public void setMode(int mode) {
    super.setMode(2);
  }

  /**
   * Saves the selections before hiding and destroying, so the next opening restores them.
   */
  public void actionDestroy() {
    canCloseChildDialogs();
    saveSelections();
    this.setVisible(false);
    super.actionDestroy();
  }

  /**
   * Customer function choices 0, 1 and 2 with their texts from the resource bundle; the null guard
   * lets the model be built even if res has not been loaded yet.
   */
  public class CustomerFunctionComboModel extends ABSRBBtnGroupModel {

    public CustomerFunctionComboModel() {
      optionValues = new int[] {
        0,
        1,
        2};

      optionText = new String[3];

      if (res == null)
        res = ABSResourceBundle.getBundle("ClientDashBoard_Res");
      optionText[0] = res.getString(
        "rbCustomerFuntion1");
      optionText[1] = res.getString(
        "rbCustomerFuntion2");
      optionText[2] = res.getString(
        "rbCustomerFuntion3");
    }
  }

  /**
   * Search field options 1 to 10, each stored at index value minus 1; the numbers are the ones
   * checkSearchField and createSelectionCriteriaFromFilters test.
   */
  public class SearchFieldComboModel extends ABSRBBtnGroupModel {

    public SearchFieldComboModel() {
      if (res == null)
        res = ABSResourceBundle.getBundle("ClientDashBoard_Res");
      optionValues = new int[10];
      optionText = new String[10];
      optionValues[0] = 1;
      optionText[0] = res.getString("rbSearchField1");
      optionValues[1] = 2;
      optionText[1] = res.getString("rbSearchField2");
      optionValues[2] = 3;
      optionText[2] = res.getString("rbSearchField3");
      optionValues[3] = 4;
      optionText[3] = res.getString("rbSearchField4");
      optionValues[4] = 5;
      optionText[4] = res.getString("rbSearchField5");
      optionValues[5] = 6;
      optionText[5] = res.getString("rbSearchField6");
      optionValues[6] = 7;
      optionText[6] = res.getString("rbSearchField7");
      optionValues[7] = 8;
      optionText[7] = res.getString("rbSearchField8");
      optionValues[8] = 9;
      optionText[8] = res.getString("rbSearchField9");
      optionValues[9] = 10;
      optionText[9] = res.getString("rbSearchField10");
    }
  }

  /**
   * Relation options, listed in the order 11, 12, 1 with text keys lblBeginsWith, lblContains and
   * lblEqualTo; the chosen value is passed as the relational option of the search condition.
   */
  public class SearchOptionComboModel extends ABSRBBtnGroupModel {

    public SearchOptionComboModel() {
      if (res == null)
        res = ABSResourceBundle.getBundle("ClientDashBoard_Res");
      optionValues = new int[3];
      optionText = new String[3];
      optionValues[0] = 11;
      optionText[0] = res.getString("lblBeginsWith");
      optionValues[1] = 12;
      optionText[1] = res.getString("lblContains");
      optionValues[2] = 1;
      optionText[2] = res.getString("lblEqualTo");
    }
  }

  /**
   * Relation options with values 5, 4 and 1 and text keys lblBefore, lblAfter and lblEqualTo.
   */
  public class SearchOptionDateComboModel extends ABSRBBtnGroupModel {

    public SearchOptionDateComboModel() {
      if (res == null)
        res = ABSResourceBundle.getBundle("ClientDashBoard_Res");
      optionValues = new int[3];
      optionText = new String[3];
      optionValues[0] = 5;
      optionText[0] = res.getString("lblBefore");
      optionValues[1] = 4;
      optionText[1] = res.getString("lblAfter");
      optionValues[2] = 1;
      optionText[2] = res.getString("lblEqualTo");
    }
  }

  /**
   * Only disabling is passed on; a call with true has no effect.
   */
  public void setEnabled(boolean b) {
    if (!b)
      super.setEnabled(b);
  }

  private String getSaveSelFileName() {
    return MainFrame.getFolders().getUserConfigFolder() +
      saveSelFileName;
  }

  /**
   * Restores the filters from the properties file and returns true, or returns false and changes
   * nothing when the file is missing or cannot be read. Combos are restored by stored index, so
   * the result depends on each list having the same order as when it was saved.
   */
  private boolean loadSelections() {
    File f = new File(getSaveSelFileName());
    boolean exists = (f.isFile() && f.exists());
    // Only the existence check is needed here; the stream below opens the file by name again.
    f = null;

    if (!exists) {
      return false;
    }

    Properties props = new Properties();
    FileInputStream fio = null;

    try {
      fio = new FileInputStream(getSaveSelFileName());
      props.load(fio);
    }
    catch (Exception e) {
      ExceptionHandler.handleWithLogOnly(e, "Exception when loading selections");
      return false;
    }
    finally {
      try {
        if (fio != null){
          fio.close();
        }
        fio = null;
      }
      catch (IOException ioe) {
        ExceptionHandler.handleWithLogOnly(ioe, "Input/Output Exception");
      }
    }

    cbSelectOnlyBU.setSelected(props.getProperty(
      "cbSelectOnlyBU",
      "0").equals("1"));
    // If this index change fires the item listener, checkBU clears the customer and department
    // filters, which is why they are restored after it.
    cmbSelectOnlyBU.setSelectedIndex(
      Integer.parseInt(props.getProperty("cmbSelectOnlyBU", "0")));

      cbSelectOnlyCustomer.setSelected(props.getProperty(
      "cbSelectOnlyCustomer",
      "0").equals("1"));
    // saveSelections writes -1 when no customer was chosen, so the lookup below only runs for a
    // positive id.
    lastCustID =
      Long.parseLong(props.getProperty("srfSelectOnlyCustomer", "0"));
    Customer cust = null;
    try {
      if (lastCustID > 0) {
        cust = ProxyAppServer.getInstance().getCustomerMgr().
          getCustomerInfo(lastCustID);
      }
    }
    catch (Exception e) {
      ExceptionHandler.handle(e);
    }
    // Enables the field directly rather than calling checkSelectOnlyCustomer, which would clear
    // the customer being restored here.
    if (cbSelectOnlyCustomer.isSelected()) {
      srfSelectOnlyCustomer.setEnabled(true);
    }
    srfSelectOnlyCustomer.setPersistentObject(cust);
    // Sets which customer functions are visible before the saved function index is applied.
    checkCustomerSelected();

    cmbCustomerFunction.setSelectedIndex(
      Integer.parseInt(props.getProperty("cmbCustomerFunction", "0")));

    cbDepartment.setSelected(props.getProperty(
      "cbDepartment",
      "0").equals("1"));
    // The department combo is enabled first so checkDepartment loads the customer's departments
    // before the saved index is selected.
    if (cbDepartment.isSelected()) {
      cmbDepartment.setEnabled(true);
    }
    checkDepartment();
    cmbDepartment.setSelectedIndex(
      Integer.parseInt(props.getProperty("cmbDepartment", "0")));

    cmbSearchField.setSelectedIndex(Integer.parseInt(props.getProperty(
      "cmbSearchField",
      "0")));
    cmbSearchOptionStr.setSelectedIndex(Integer.parseInt(props.getProperty(
      "cmbSearchOptionStr",
      "0")));
    txtValue.setText(props.getProperty("txtValue"));

    cbClientsActive.setSelected(props.getProperty(
      "cbClientsActive",
      "0").equals("1"));

    cbClientsWithFlag.setSelected(props.getProperty(
      "cbClientsWithFlag",
      "0").equals("1"));
    cmbFlag.setSelectedIndex(Integer.parseInt(props.getProperty("cmbFlag",
      "0")));

    props = null;
    return true;
  }

  /**
   * Writes each control's state as text: checkboxes as "1" or "0", combos as selected index, the
   * customer as its id or -1. A failed write is only printed, and the file handle is closed in
   * every case.
   */
  private void saveSelections() {
    Properties props = new Properties();

    props.setProperty(
      "cbSelectOnlyBU",
      cbSelectOnlyBU.isSelected() ? "1" : "0");
    props.setProperty(
      "cmbSelectOnlyBU",
      String.valueOf(cmbSelectOnlyBU.getSelectedIndex()));

    props.setProperty(
      "cbSelectOnlyCustomer",
      cbSelectOnlyCustomer.isSelected() ? "1" : "0");
    props.setProperty("srfSelectOnlyCustomer",
      srfSelectOnlyCustomer.getSelectedCustomer() != null ?
      String.valueOf(
      srfSelectOnlyCustomer.getSelectedCustomer().getID()) :
      String.valueOf( -1));

    props.setProperty(
      "cmbCustomerFunction",
      String.valueOf(cmbCustomerFunction.getSelectedIndex()));

    props.setProperty(
      "cbDepartment",
      cbDepartment.isSelected() ? "1" : "0");
    props.setProperty(
      "cmbDepartment",
      String.valueOf(cmbDepartment.getSelectedIndex()));

    props.setProperty(
      "cmbSearchField",
      String.valueOf(cmbSearchField.getSelectedIndex()));
    props.setProperty(
      "cmbSearchOptionStr",
      String.valueOf(cmbSearchOptionStr.getSelectedIndex()));
    props.setProperty("txtValue", txtValue.getText());

    props.setProperty(
      "cbClientsActive",
      cbClientsActive.isSelected() ? "1" : "0");

    props.setProperty(
      "cbClientsWithFlag",
      cbClientsWithFlag.isSelected() ? "1" : "0");
    props.setProperty(
      "cmbFlag",
      String.valueOf(cmbFlag.getSelectedIndex()));

    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(getSaveSelFileName());
      props.store(fos, null);
      props = null;
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    finally {
      try {
        if (fos != null){
          fos.close();
        }
        fos = null;
      }
      catch (IOException ioe) {
        ExceptionHandler.handleWithLogOnly(ioe, "Input/Output Exception");
      }
    }
  }
}
