/*
 * Search field for customers that turns its filter settings into one SelectionCriteria for the
 * customer manager. The criteria are used when a number is typed, when the search dialog lists
 * customers and when the lowest or highest customer is asked for. Setters only store values;
 * nothing reaches the server until createSelectionCriteriaFromFilters runs for the next search.
 * Selecting a customer shows its number and name, may store it as the last customer shared by all
 * fields, may pop up the customer's instructions for a screen, and colours the editor for an
 * inactive customer.
 */
package obvatia.forms.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;
import obvatia.forms.MainFrame;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSExclusiveSearchField;
import obvatia.swing.JABSSearchField;
import obvatia.swing.JABSTable;
import obvatia.swing.JABSTextField;
import obvatia.swing.button.JABSUserInstructionButton;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.ABSTableSorter;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStyleProperties;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Search field for customers. The filters kept here become conditions of the customer search
 * (PDCustomer.getCollectionForSearchField) in createSelectionCriteriaFromFilters; a business
 * unit filter that is not set (-1) adds nothing.
 */
public class JABSCustomerSearchField extends JABSExclusiveSearchField {

  private transient ABSResourceBundle res;

  /** The customer selected last in any field that remembers it. */
  private static Customer lastCustomer;

  /**
   * Fixed when the field is created, so a field kept open past midnight still checks activity and
   * filters against the day it was built.
   */
  private Date today = new Date(System.currentTimeMillis());
  /**
   * Editor background of an inactive customer, used by setColorUponActive.
   */
  private Color COLOR_INACTIVECUSTOMER = ABSStyleProperties.NEW_RED_COLOR;

  private boolean rememberLastCustomer = false;
  private boolean changeBackgroundColorOnInactive = false;
  private boolean showInactiveWarnings = false;
  /**
   * Changed only by resetPreviousCustomer, not by selecting, so a caller can compare a new
   * selection with the one saved earlier.
   */
  private Customer previousCustomer;

  //filters
  private boolean filterForProcessedOrDefaultBU = false;
  private boolean filterForProcessedOrDefaultBUviaSR = false;
  private boolean filterForInvoicedOrDefaultBU = false;
  private boolean filterForInvoicedBU = false;
  private boolean filterForDefaultBU = false;
  private boolean filterForBU_orPBU_OfCurrentUserGroup = false;
  private boolean filterCustomerActivitiesInternalProcessingCurrentBU = false;
  private boolean filterForExistsCustomerActivitiesDefinedinORDeliverBusinessUnit = false;
  private boolean filterForConsolidatedInvoice = false;
  private boolean filterForMasterAccount = false;
  private boolean filterForInactive = false;
  private boolean searchForDebtor = false;
  private boolean customerRagReason = false;
  private boolean filterForRegularOrInternalCustomersOnly = false;
  private boolean filterForFutureActive = false;
  private boolean filterForGarmentCustomers = false;
  /** Whether an inactive customer is coloured also while the field is disabled. */
  private boolean colorInactiveIfDisabled = false;
  private Boolean filterForPWB = null;
  private int filterForCustomerRelated = -1;
  /**
   * These business unit IDs add a condition only when above 0, so -1 leaves them off.
   */
  private long filterCustActivitiesInternalProcessBU = -1;
  private long filterCustActivitiesProcessingBU = -1;
  private long filterCustActivitiesInternalOrProcessBU_ID = -1;
  private long filterDefaultBUOrCustActivitiesProcessingBU = -1;
  private long filterForORProcessingBU = -1;
  /**
   * Starts at -999, which is off: createSelectionCriteriaFromFilters sends this value only when it
   * is -1 or more.
   */
  private long filterForORDeliveryBU = -999;
  private long filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId = -1;
  private long filterForExistCustomerActivProcessorInvoiceBUorDefaultBUorDefaultInvBU_ID = -1;

  /** To whom the bonus of the found customers is paid (BONUSPAIDTO); 0: any. */
  private int filterBonusPaidTo = 0;
  /**
   * The only inactive customer the field accepts (the one stored before); 0 or -2: none, -1:
   * inactive customers are not checked.
   */
  private long onlyAllowThisInactiveCustomer = -1;
  /** The mode of the customer screen the field serves (1: add, 2: modify, 3: view, ...). */
  private int customerMode;
  /** The mode of the field: 1 while its screen only shows the customer, 2 while it is edited. */
  private int mode = 2;

  /** Whether the customer's instructions for the screen (instructionsDialogCode) are shown on selection. */
  private boolean showInstructions = false;
  /** Whether they are shown only when another customer is selected (else on every selection). */
  private boolean instructionsOnlyOnChange = true;
  private String instructionsDialogCode;
  private Component instructionsOwner;
  private JABSUserInstructionButton instructionsButton;
  /**
   * ID of the customer whose instructions were last popped up; -1 means none, so the next valid
   * customer shows them.
   */
  private long instructionsShownForCustomerID = -1;
  // the instructions are shown through the screen's buttons, not as a pop-up on selection
  private boolean supressInstructionsPopUp = false;
  /** Whether the screen of the field was opened from the main window (dialogs belong to it). */
  private boolean calledFromMainFrame = false;

  /** Interval in which the orders of the found customers are counted. */
  private Timestamp ordersFrom;
  private Timestamp ordersTo;

  public JABSCustomerSearchField() {
    super();
    res = ABSResourceBundle.getBundle("Customer_Res");
    setErrorMessageNotFound(res.getString("msgCustomer_not_found"));
    setTitle(res.getString("titleSearch_Customer"));
    setFaddingLabelText(getTitle());
    // Every customer field starts filtered to the current business unit and to customers active
    // today; callers turn these off through the inherited setters.
    setFilterForBusinessUnit(true);
    setFilterForActive(true);
  }

  public Customer getSelectedCustomer() {
    return (Customer) getPersistentObject();
  }

  public void setRememberLastCustomer(boolean rememberLastCustomer) {
    this.rememberLastCustomer = rememberLastCustomer;
    // Turning it on fills an empty field with the customer last selected in any remembering field;
    // a field that already holds a customer keeps it.
    if (rememberLastCustomer && po == null && lastCustomer != null) {
      setPersistentObject(lastCustomer);
    }
  }

  /** The previous customer becomes the one selected now. */
  public void resetPreviousCustomer() {
    // The current selection, possibly null, becomes the one getPreviousCustomer returns.
    previousCustomer = (Customer) po;
  }

  public Customer getPreviousCustomer() {
    return previousCustomer;
  }

  public void setChangeBackgroundColorOnInactive(boolean changeBackgroundColorOnInactive) {
    this.changeBackgroundColorOnInactive = changeBackgroundColorOnInactive;
  }

  public void setShowInactiveWarnings(boolean showInactiveWarnings) {
    this.showInactiveWarnings = showInactiveWarnings;
  }

  public void setFilterForProcessedOrDefaultBU(boolean b) {
    filterForProcessedOrDefaultBU = b;
  }

  public void setFilterForProcessedOrDefaultBUviaSR(boolean b) {
    filterForProcessedOrDefaultBUviaSR = b;
  }

  public void setFilterForInvoicedOrDefaultBU(boolean b) {
    filterForInvoicedOrDefaultBU = b;
  }

  public void setFilterForInvoicedBU(boolean b) {
    filterForInvoicedBU = b;
  }

  public void setFilterForDefaultBU(boolean b) {
    filterForDefaultBU = b;
  }

  public void setFilterForBU_orPBU_OfCurrentUserGroup(boolean b) {
    filterForBU_orPBU_OfCurrentUserGroup = b;
  }

  public void setFilterCustomerActivitiesInternalProcessingCurrentBU(boolean b) {
    filterCustomerActivitiesInternalProcessingCurrentBU = b;
  }

  public void setFilterForExistsCustomerActivitiesDefinedinORDeliverBusinessUnit(boolean b) {
    filterForExistsCustomerActivitiesDefinedinORDeliverBusinessUnit = b;
  }

  public void setFilterForConsolidatedInvoice(boolean b) {
    filterForConsolidatedInvoice = b;
  }

  public void setFilterForMasterAccount(boolean b) {
    filterForMasterAccount = b;
  }

  public void setFilterForInactive(boolean b) {
    filterForInactive = b;
  }

  public void setSearchForDebtor(boolean b) {
    searchForDebtor = b;
  }

  public void setCustomerRagReason(boolean b) {
    customerRagReason = b;
  }

  public void setFilterForRegularOrInternalCustomersOnly(boolean b) {
    filterForRegularOrInternalCustomersOnly = b;
  }

  /** Only customers active today or from a later date on. */
  public void setFilterForFutureActive(boolean b) {
    filterForFutureActive = b;
  }

  /** Only customers with garment delivery days. */
  public void setFilterForGarmentCustomers(boolean b) {
    filterForGarmentCustomers = b;
  }

  public void setSupressInstructionsPopUp(boolean b) {
    supressInstructionsPopUp = b;
  }

  public void setColorInactiveIfDisabled(boolean b) {
    colorInactiveIfDisabled = b;
  }

  public void setFilterForPWB(boolean b) {
    // Stores true or false; the PWB condition is sent only after the first call, since null means
    // not set.
    filterForPWB = Boolean.valueOf(b);
  }

  /** -1 turns the filter off; 0 and above select customers of that related kind. */
  public void setFilterForCustomerRelated(int customerRelated) {
    filterForCustomerRelated = customerRelated;
  }

  public void setFilterCustActivitiesInternalProcessBU(long id) {
    filterCustActivitiesInternalProcessBU = id;
  }

  public void setFilterCustActivitiesProcessingBU(long id) {
    filterCustActivitiesProcessingBU = id;
  }

  public void setFilterCustActivitiesInternalOrProcessBU_ID(long id) {
    filterCustActivitiesInternalOrProcessBU_ID = id;
  }

  public void setFilterDefaultBUOrCustActivitiesProcessingBU(long id) {
    filterDefaultBUOrCustActivitiesProcessingBU = id;
  }

  public void setFilterForORProcessingBU(long id) {
    filterForORProcessingBU = id;
  }

  public void setFilterForORDeliveryBU(long id) {
    filterForORDeliveryBU = id;
  }

  public void setFilterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId(long id) {
    filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId = id;
  }

  public void setFilterForExistCustomerActivProcessorInvoiceBUorDefaultBUorDefaultInvBU_ID(long id) {
    filterForExistCustomerActivProcessorInvoiceBUorDefaultBUorDefaultInvBU_ID = id;
  }

  public void setFilterBonusPaidTo(int bonusPaidTo) {
    this.filterBonusPaidTo = bonusPaidTo;
  }

  public void setOnlyAllowThisInactiveCustomer(long customerID) {
    this.onlyAllowThisInactiveCustomer = customerID;
  }

  public void setCustomerMode(int customerMode) {
    this.customerMode = customerMode;
  }

  public int getCustomerMode() {
    return customerMode;
  }

  public void setMode(int mode) {
    this.mode = mode;
  }

  public int getMode() {
    return mode;
  }

  public void setNumberOfOrdersInDateInterval(Timestamp from, Timestamp to) {
    this.ordersFrom = from;
    this.ordersTo = to;
  }

  /**
   * The customer with the lowest (min true) or highest number among those the filters let
   * through; null if there is none.
   */
  public PersistentObject getMinMaxValue(boolean min) {
    // Loads every customer that passes the filters and scans them on the client. For numbers 12, 5
    // and 40, min gives 5 and max gives 40, and on a tie the first one found stays. A load failure
    // is reported and gives null.
    try {
      ArrayList list = ProxyAppServer.getInstance().getCustomerMgr()
          .getAllCustomersForSearchField(null, createSelectionCriteriaFromFilters(), searchForDebtor, false);
      Customer found = null;
      for (int i = 0; list != null && i < list.size(); i++) {
        Customer c = (Customer) list.get(i);
        if (found == null || (min ? c.getNumber() < found.getNumber() : c.getNumber() > found.getNumber())) {
          found = c;
        }
      }
      return found;
    }
    catch (Exception ex) {
      ExceptionHandler.handle(ex);
      return null;
    }
  }

  public PersistentObject getPersistentObjectForCode(String customerNumber) {

    // Blank input means no customer without asking the server; leading and trailing spaces are
    // ignored.
    if (customerNumber.trim().equals("")) {
      return null;
    }

    ArrayList collection = null;
    try {
      // Starts from the filter criteria, so a number the filters exclude is not found.
      SelectionCriteria sc = createSelectionCriteriaFromFilters();
      // Long.valueOf throws NumberFormatException for text such as "12a", caught below before any
      // server call.
      sc.addCondition("customernumber", 1, Long.valueOf(customerNumber.trim()), 9);
      collection = ProxyAppServer.getInstance().getCustomerMgr()
          .getAllCustomersForSearchField(null, sc, searchForDebtor, false);
    }
    catch (ServerArchipelException sae) {
      // A warning from the server tells why the customer does not pass the filters.
      if (sae instanceof WarningException) {
        JOptionPane.showMessageDialog(this, res.getString("msgCustomer_not_found") + " " + sae.getMessage(),
            res.getString("Error"), JOptionPane.ERROR_MESSAGE);
      }
      else {
        ExceptionHandler.handle(sae);
      }
      // Marks the not-found case as already reported and puts the focus back in the editor so the
      // user can type again.
      notFoundShown = true;
      ((JABSTextField) getEditor().getEditorComponent()).grabFocus();
      return null;
    }
    catch (NumberFormatException ex) {
      // The trimmed text the user typed is shown after the not-found message.
      JOptionPane.showMessageDialog(this, res.getString("msgCustomer_not_found") + " " + customerNumber.trim(),
          res.getString("Error"), JOptionPane.ERROR_MESSAGE);
      return null;
    }
    catch (Exception ex) {
      ExceptionHandler.handle(ex);
      return null;
    }

    if (collection == null || collection.size() == 0) {
      return null;
    }
    // Only the first customer of the result is used.
    Customer c = (Customer) collection.get(0);
    // an inactive customer is accepted only when it is the one the field may keep
    if (onlyAllowThisInactiveCustomer != -1 && !c.isActiveAlsoConsideringDates(today)
        && c.getID() != onlyAllowThisInactiveCustomer) {
      // Example: with onlyAllowThisInactiveCustomer 500, an inactive customer with ID 500 is
      // accepted, and any other inactive one is rejected with its inactive date. -1 skips this
      // check.
      JOptionPane.showMessageDialog(this, res.getString("msgDateInactive") + " " + c.getDateInactive(),
          res.getString("Error"), JOptionPane.ERROR_MESSAGE);
      return null;
    }
    // This is only a warning: the inactive customer is still returned.
    if (showInactiveWarnings && !c.isActiveAlsoConsideringDates(today)) {
      JOptionPane.showMessageDialog(this, res.getString("msgDateInactive") + " " + c.getDateInactive(),
          res.getString("Error"), JOptionPane.WARNING_MESSAGE);
    }
    return c;
  }

  public void setPersistentObject(PersistentObject po) {
    this.po = po;
    // Null clears number and name. A customer shows its number and name and, when remembering is
    // on, becomes the shared last customer.
    Customer c = (Customer) po;
    if (c == null) {
      setDisplayedCode(null);
      setDisplayedDescription(null);
    }
    else {
      setDisplayedCode(String.valueOf(c.getNumber()));
      setDisplayedDescription(c.getName());
      if (rememberLastCustomer) {
        // Static, so every field with remembering on sees this customer as lastCustomer.
        lastCustomer = c;
      }
    }
    ((JABSSearchField.ABSSearchControlEditor) editor).setItemFocusLost();
    // Instructions come after the display is updated, so a pop-up appears with the field already
    // showing the new customer.
    showInstructionsFor(c);
    // The background is normal unless inactive colouring is on and the customer is inactive today.
    setColorUponActive(c == null || !changeBackgroundColorOnInactive || c.isActiveAlsoConsideringDates(today));
  }

  public void setCalledFromMainFrame(boolean calledFromMainFrame) {
    this.calledFromMainFrame = calledFromMainFrame;
  }

  /** Puts the focus on the field with its customer number selected. */
  public void selectFocusValue() {
    selectDefaultValue();
  }

  /**
   * Shows the instructions of a selected customer for the screen of the dialog code; their
   * dialogs belong to the window of the field (the main window when called from it).
   */
  public void setShowInstructions(boolean show, String dialogCode) {
    // Without an owner the frame is found from the field itself, and instructions are shown only
    // when another customer is selected.
    setShowInstructions(show, null, true, dialogCode);
  }

  /**
   * Shows the instructions of a selected customer for the screen of the dialog code, in dialogs
   * that belong to the owner; onlyOnChange: only when another customer is selected.
   */
  public void setShowInstructions(boolean show, Component owner, boolean onlyOnChange, String dialogCode) {
    this.showInstructions = show;
    this.instructionsOwner = owner;
    this.instructionsOnlyOnChange = onlyOnChange;
    this.instructionsDialogCode = dialogCode;
    // The button is dropped so the next use builds one for the new dialog code and owner. The
    // shown ID is reset so the next customer shows its instructions again.
    this.instructionsButton = null;
    this.instructionsShownForCustomerID = -1;
  }

  /** The text the field shows about the instructions: whether the customer has some. */
  public void setInstructionsButtonText(boolean hasInstructions) {
    JABSUserInstructionButton button = getInstructionsButton();
    // Without instructions turned on there is no button, and the tooltip does not change.
    if (button == null) {
      return;
    }
    // The field's tooltip takes the name of the button's action for having or not having
    // instructions.
    Action action = hasInstructions ? button.INSTRUCTION_EXITING : button.INSTRUCTION_NONE_EXITING;
    setToolTipText((String) action.getValue(Action.NAME));
  }

  private JABSUserInstructionButton getInstructionsButton() {
    // Built lazily and only while instructions are on. The owner is the main window when called
    // from it, the owner when it is a Frame, otherwise the nearest Frame above the owner or above
    // this field; that may be null when neither sits in a Frame.
    if (instructionsButton == null && showInstructions) {
      Frame frame = null;
      if (calledFromMainFrame) {
        frame = MainFrame.getInstance();
      } else if (instructionsOwner instanceof Frame) {
        frame = (Frame) instructionsOwner;
      } else {
        frame = (Frame) SwingUtilities.getAncestorOfClass(Frame.class,
            instructionsOwner != null ? instructionsOwner : this);
      }
      instructionsButton = new JABSUserInstructionButton(frame, instructionsDialogCode);
    }
    return instructionsButton;
  }

  /** Shows the customer's instructions for the screen, when asked for (setShowInstructions). */
  private void showInstructionsFor(Customer c) {
    // Nothing happens for customers with an ID of 0 or less, or while the field is not on screen;
    // bringToFrontInstructionsScreenDialog can show them later.
    if (!showInstructions || c == null || c.getID() <= 0 || !isShowing()) {
      return;
    }
    // With onlyOnChange, selecting again the customer already shown does nothing.
    if (instructionsOnlyOnChange && c.getID() == instructionsShownForCustomerID) {
      return;
    }
    JABSUserInstructionButton button = getInstructionsButton();
    setInstructionsButtonText(button.hasUserInstruction(c));
    // With the pop-up suppressed only the tooltip is updated, and the shown ID never changes, so
    // the check above never skips.
    if (supressInstructionsPopUp) {
      return;
    }
    // Recorded so that, with onlyOnChange, selecting this customer again does not show the
    // instructions again.
    instructionsShownForCustomerID = c.getID();
    button.showManualInfo(c);
  }

  /** Enables the instructions button of the field, when it shows instructions. */
  public void enableInstructionButton() {
    JABSUserInstructionButton button = getInstructionsButton();
    if (button != null) {
      button.setEnabled(true);
    }
  }

  /**
   * Shows the instructions screen of the selected customer in front of the window, when they were
   * not shown yet (a field that is not showing, as in a dialog still hidden, shows none).
   */
  public void bringToFrontInstructionsScreenDialog() {
    Customer c = (Customer) po;
    // Unlike showInstructionsFor, this does not need the field to be showing, and it always skips
    // a customer already shown, whatever instructionsOnlyOnChange says.
    if (!showInstructions || c == null || c.getID() <= 0 || c.getID() == instructionsShownForCustomerID) {
      return;
    }
    instructionsShownForCustomerID = c.getID();
    JABSUserInstructionButton button = getInstructionsButton();
    setInstructionsButtonText(button.hasUserInstruction(c));
    button.showManualInfo(c);
  }

  /** Shows the customer; with showInstructions false its instructions are not shown. */
  public void setPersistentObject(Customer customer, boolean showInstructions) {
    boolean show = this.showInstructions;
    // Instructions are off for this call only; the previous flag is restored in finally even when
    // setPersistentObject throws.
    this.showInstructions = show && showInstructions;
    try {
      setPersistentObject(customer);
    } finally {
      this.showInstructions = show;
    }
  }

  public void setEnabled(boolean b) {
    super.setEnabled(b);
    Customer c = (Customer) po;
    // Recoloured because enabling or disabling changes which background setColorUponActive picks.
    setColorUponActive(c == null || !changeBackgroundColorOnInactive || c.isActiveAlsoConsideringDates(today));
  }

  protected void setColorUponActive(boolean stillActive) {
    // Example: an inactive customer in a disabled field keeps the disabled background unless
    // colorInactiveIfDisabled is set; in an enabled field it gets COLOR_INACTIVECUSTOMER.
    if (stillActive || (!searchField.isEnabled() && !colorInactiveIfDisabled)) {
      setEditorBackgroundColor(searchField.isEnabled() ? bgColor : bgColorDisabled);
    }
    else {
      setEditorBackgroundColor(COLOR_INACTIVECUSTOMER);
    }
  }

  public String getPropertyNameForListIndex(int selectionCriteriaRow) {
    // Row order matches the labels added in addRowsInListModel.
    switch (selectionCriteriaRow) {
      case 0:
        return "searchname";
      case 1:
        return "name";
      case 2:
        return "customernumber";
      default:
        // Any row beyond the three listed is rejected.
        throw new IllegalArgumentException(String.valueOf(selectionCriteriaRow));
    }
  }

  public void addRowsInListModel() {
    try {
      // Cleared first so a second call does not repeat the three labels.
      columnSelectionModel.removeAllElements();
      columnSelectionModel.addElement(res.getString("lblSearchName_Text"));
      columnSelectionModel.addElement(res.getString("lblName_Text"));
      columnSelectionModel.addElement(res.getString("lblNumber_Text"));
    }
    catch (Exception e) {
      ExceptionHandler.handle(e);
    }
  }

  public void initTableModel() {
    tblSearchResultsModel = new CustomerSearchTableModel();
  }

  private TableColumnModel getDefaultColumns() {
    DefaultTableColumnModel tcmDefault = new DefaultTableColumnModel();
    // Widths for number, search name, name, city and date inactive, in that order.
    tcmDefault.addColumn(new TableColumn(0, 75));
    tcmDefault.addColumn(new TableColumn(1, 90));
    tcmDefault.addColumn(new TableColumn(2, 200));
    tcmDefault.addColumn(new TableColumn(3, 120));
    tcmDefault.addColumn(new TableColumn(4, 75));
    return tcmDefault;
  }

  public void installDefaultforDialog() {
    tableColumnModel = getDefaultColumns();
    if (dialog != null && dialog.getGridInfo() != null) {
      // A saved grid layout replaces the defaults when it can be read; an unreadable one falls
      // back to the defaults and is deleted.
      try {
        tableColumnModel = dialog.getGridInfo().getTableColumnModel(tblSearchResultsModel.getColumnCount());
      }
      catch (Exception e) {
        tableColumnModel = getDefaultColumns();
        dialog.deleteSavedGridInfo();
      }
    }
    tblSearchResults = new JABSTable(tblSearchResultsModel, tableColumnModel);
    tableSorter = (ABSTableSorter) tblSearchResults.getModel();
  }

  public void addRowsInTableModelForCondition(CallbackObject pl, SelectionCriteria sc) throws Exception {
    // Criteria from the dialog are used as given; only a null one is replaced by the filter
    // criteria.
    if (sc == null) {
      sc = createSelectionCriteriaFromFilters();
    }
    ArrayList list = ProxyAppServer.getInstance().getCustomerMgr()
        .getAllCustomersForSearchField(pl, sc, searchForDebtor, false);
    // A null result shows an empty table.
    setDataArrayNoRemoteDataContainer(list == null ? new ArrayList() : list);
  }

  protected void destroyDataRemoteContainer() throws Exception {
  }

  /**
   * Starts from a copy of the additional criteria, so that object is never changed here.
   */
  public SelectionCriteria createSelectionCriteriaFromFilters() {
    SelectionCriteria sc;
    if (getAdditionalSelectionCriteria() == null) {
      sc = new SelectionCriteria();
    }
    else {
      sc = (SelectionCriteria) getAdditionalSelectionCriteria().makeCopy();
    }
    // The current business unit is read on every call, so switching units changes the next search.
    long currentBU = ABSSettings.getCurrentBusinessUnit().getID();

    if (isFilterForActive()) {
      // Active customers need three conditions together: the active flag, and both the active date
      // and the inactive date compared with today.
      sc.addCondition("active_YN", 1, "Y", 9);
      sc.addCondition("dateactive", 5, today, 9);
      sc.addCondition("dateinactive", 4, today, 9);
    }
    if (filterForInactive) {
      sc.addCondition("active_YN", 1, "N", 9);
    }
    if (isFilterForBusinessUnit()) {
      sc.addCondition("businessunit_id", 1, Long.valueOf(currentBU), 9);
    }
    if (filterForDefaultBU) {
      sc.addCondition("defaultbu_id", 1, Long.valueOf(currentBU), 9);
    }
    if (filterForInvoicedBU) {
      sc.addCondition("invoicedbu_id", 1, Long.valueOf(currentBU), 9);
    }
    if (filterForProcessedOrDefaultBU) {
      sc.addCondition("DPbusinessunit_id", 1, Long.valueOf(currentBU), 9);
    }
    // ID filters like this one add a condition only above 0, so -1 and 0 leave them off.
    if (filterDefaultBUOrCustActivitiesProcessingBU > 0) {
      sc.addCondition("DPbusinessunit_id", 1, Long.valueOf(filterDefaultBUOrCustActivitiesProcessingBU), 9);
    }
    if (filterForProcessedOrDefaultBUviaSR) {
      sc.addCondition("DPbusinessunit_id_sr", 1, Long.valueOf(currentBU), 9);
    }
    if (filterForInvoicedOrDefaultBU) {
      sc.addCondition("DIbusinessunit_id", 1, Long.valueOf(currentBU), 9);
    }
    if (filterCustActivitiesProcessingBU > 0) {
      sc.addCondition("processedbu_id", 1, Long.valueOf(filterCustActivitiesProcessingBU), 9);
    }
    if (filterCustActivitiesInternalProcessBU > 0) {
      sc.addCondition("CAinternalProcesssBU_id", 1, Long.valueOf(filterCustActivitiesInternalProcessBU), 9);
    }
    if (filterCustActivitiesInternalOrProcessBU_ID > 0) {
      sc.addCondition("CAinternalOrProcesssBU_id", 1, Long.valueOf(filterCustActivitiesInternalOrProcessBU_ID), 9);
    }
    if (filterCustomerActivitiesInternalProcessingCurrentBU) {
      sc.addCondition("CAinternalprocesssingbu_id", 1, Long.valueOf(currentBU), 9);
    }
    if (filterForORProcessingBU > 0) {
      sc.addCondition("CAPBUinORDBUforBUbusinessunit_id", 1, Long.valueOf(filterForORProcessingBU), 9);
    }
    // -1 is a real value for the server: customers with activities in any OR deliver BU.
    if (filterForORDeliveryBU >= -1) {
      sc.addCondition("filterForORDeliveryBU", 1, Long.valueOf(filterForORDeliveryBU), 9);
    }
    else if (filterForExistsCustomerActivitiesDefinedinORDeliverBusinessUnit) {
      // The flag counts only while filterForORDeliveryBU is left below -1, and then sends -1. An
      // explicit value of -1 or more wins, so an ID of 7 with the flag on sends 7.
      sc.addCondition("filterForORDeliveryBU", 1, Long.valueOf(-1), 9);
    }
    if (filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId > 0) {
      sc.addCondition("BUSSINESSUNIT_ID_CUST_Def_or_Proc_or_Inv_or_Intern", 1,
          Long.valueOf(filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId), 9);
    }
    if (filterForExistCustomerActivProcessorInvoiceBUorDefaultBUorDefaultInvBU_ID > 0) {
      sc.addCondition("EXIST_CA_PROCESSorINVOICEBUorDEFBUorDEFINVBU", 1,
          Long.valueOf(filterForExistCustomerActivProcessorInvoiceBUorDefaultBUorDefaultInvBU_ID), 9);
    }
    if (filterForBU_orPBU_OfCurrentUserGroup) {
      sc.addCondition("userGroupForFilterBU_orPBU", 1, Boolean.TRUE, 9);
    }
    if (filterForConsolidatedInvoice) {
      sc.addCondition("consolidatedinvoice", 1, "Y", 9);
    }
    if (filterForMasterAccount) {
      sc.addCondition("masteraccount", 1, "Y", 9);
    }
    // -1 turns this filter off; 0 is a real kind.
    if (filterForCustomerRelated >= 0) {
      sc.addCondition("customerRelated", 1, Integer.valueOf(filterForCustomerRelated), 9);
    }
    if (filterForPWB != null) {
      sc.addCondition("filterForPWB", 1, filterForPWB, 9);
    }
    if (searchForDebtor) {
      sc.addCondition("searchForDebtor", 1, Boolean.TRUE, 9);
    }
    if (filterForRegularOrInternalCustomersOnly) {
      sc.addCondition("filterForRegularOrInternalCustomersOnly", 1, Boolean.TRUE, 9);
    }
    if (customerRagReason) {
      sc.addCondition("customerRagReason", 1, Boolean.TRUE, 9);
    }
    if (filterForFutureActive) {
      sc.addCondition("CUSTOMERFUTUREACTIVE", 1, today, 9);
    }
    if (filterForGarmentCustomers) {
      // The condition has no value; its property name alone selects the customers.
      sc.addCondition("selectgarmentcustomers", 1, null, 9);
    }
    // 0 or less means any payee, so no condition is added.
    if (filterBonusPaidTo > 0) {
      sc.addCondition("BONUSPAIDTO", 1, Integer.valueOf(filterBonusPaidTo), 9);
    }
    return sc;
  }

  /** Rows of the search dialog: number, search name, name, city and date inactive. */
  static class CustomerSearchTableModel extends ABSPOTableModel {

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Customer_Res");
    public int getColumnCount() {
      return 5;
    }

    public String getColumnName(int col) {
      switch (col) {
        case 0: return res.getString("lblNumber_Text");
        case 1: return res.getString("lblSearchName_Text");
        case 2: return res.getString("lblName_Text");
        case 3: return res.getString("cbCity_Text");
        default: return res.getString("lblDateInactive_Text");
      }
    }

    /**
     * These are the criteria properties the columns map to; the city column has none.
     */
    public String getColumnProperty(int col) {
      switch (col) {
        case 0: return "customernumber";
        case 1: return "searchname";
        case 2: return "name";
        case 4: return "dateinactive";
        default: return null;
      }
    }

    public Object getValueAt(int row, int col) {
      Customer c = (Customer) getObjectAt(row);
      if (c == null) {
        return null;
      }
      switch (col) {
        case 0: return Long.valueOf(c.getNumber());
        case 1: return c.getSearchName();
        case 2: return c.getName();
        // A customer without a mail address shows an empty city.
        case 3: return c.getMailAddress() == null ? null : c.getMailAddress().getCity();
        default: return c.getDateInactive();
      }
    }
  }
}
