/*
 * Looks up employees by number for a search field and fills its search dialog, building plant and
 * active-date conditions from the filter flags. getPersistentObjectForCode turns typed text into
 * an Employee, retrying without the filters for employeeNumberAllowed. setPersistentObject shows
 * the number and name and, when setChangeBackgroundColorOnInactive is on, colours an employee not
 * active today. The dialog takes labels from addRowsInListModel, columns from
 * installDefaultforDialog and rows from addRowsInTableModelForCondition. Filter setters must run
 * before a lookup, since each query reads them.
 */
package obvatia.forms.plant;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Employee;
import obvatia.callback.CallbackObject;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSExclusiveSearchField;
import obvatia.swing.JABSSearchField;
import obvatia.swing.JABSTable;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.ABSTableSorter;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStyleProperties;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.awt.Color;
import java.sql.Date;
import java.util.ArrayList;

import javax.swing.JOptionPane;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Search field for employees, found by employee number. The filters kept here become conditions
 * on the EMPLOYEE columns in createSelectionCriteriaFromFilters.
 */
public class JABSEmployeeSearchField extends JABSExclusiveSearchField {

  private transient ABSResourceBundle res;

  /**
   * Taken once when the field is built; every date filter and the inactive colouring compare with
   * this moment, even if the field stays open past midnight.
   */
  private Date today = new Date(System.currentTimeMillis());
  private Color COLOR_INACTIVEEMPLOYEE = ABSStyleProperties.NEW_RED_COLOR;

  /** The screen the field is on. */
  private String dialogName;

  private boolean changeBackgroundColorOnInactive = false;

  //filters
  private boolean filterForActivePlantAndDialog = false;
  /**
   * The flags combine: either plant flag adds the plant condition, and any active flag adds the
   * date conditions.
   */
  private boolean filterForCurrentPlantOnly = false;
  private boolean filterForActiveOnly = false;
  /**
   * Above 0 it replaces the current business unit's plant in getPlantIDForFilter; -1 means the
   * current plant is used.
   */
  private long filterForPlantID = -1;

  /**
   * The number of the employee stored on the object shown, found even when the filters would
   * leave it out; -2 when there is none.
   */
  protected long employeeNumberAllowed = -2;

  /** Whether the employee shown was found only because its number is the allowed one. */
  protected boolean employeeDoesNotCorespond = false;

  public JABSEmployeeSearchField(String dialogName) {
    super();
    this.dialogName = dialogName;
    res = ABSResourceBundle.getBundle("Employee_Res");
    setErrorMessageNotFound(res.getString("msgEmployee_not_found"));
    setTitle(res.getString("titleEmployees"));
    setFaddingLabelText(getTitle());
  }

  public Employee getSelectedEmployee() {
    return (Employee) getPersistentObject();
  }

  public void setChangeBackgroundColorOnInactive(boolean changeBackgroundColorOnInactive) {
    this.changeBackgroundColorOnInactive = changeBackgroundColorOnInactive;
  }

  /** Active employees of the plant of the current business unit. */
  public void setFilterForActivePlantAndDialog(boolean b) {
    filterForActivePlantAndDialog = b;
  }

  /** Active employees of the plant given. */
  public void setFilterForActivePlantAndDialogSpecificPlant(long plantID) {
    // Sets both, so this filter alone also limits the search to active employees.
    filterForActivePlantAndDialog = true;
    filterForPlantID = plantID;
  }

  public void setFilterForCurrentPlantOnly(boolean b) {
    filterForCurrentPlantOnly = b;
  }

  public void setFilterForActiveOnly(boolean b) {
    filterForActiveOnly = b;
  }

  public void setEmployeeNumberAllowed(long employeeNumber) {
    employeeNumberAllowed = employeeNumber;
  }

  /** Search requests of the field open the search dialog through here. */
  public void openSearchDialog() {
    // Routed through the protected hook so a subclass can change what a search request does; the
    // hook calls the base class method, not this one, so there is no loop.
    searchRequested();
  }

  protected void searchRequested() {
    super.openSearchDialog();
  }

  public PersistentObject getPersistentObjectForCode(String code) {
    return getPersistentObjectForCode(code, true);
  }

  /**
   * The employee with the number; the allowed employee number is found also outside the
   * filters. showMessage tells whether a number that is not a number is reported.
   */
  public PersistentObject getPersistentObjectForCode(String code, boolean showMessage) {
    // Blank or null text clears the field without a query or message.
    if (code == null || code.trim().equals("")) {
      return null;
    }
    long number;
    try {
      number = Long.parseLong(code.trim());
    }
    catch (NumberFormatException ex) {
      // Non-numeric text never reaches the server; e.g. "12a" shows the not-found message with the
      // text, or nothing when showMessage is false.
      if (showMessage) {
        JOptionPane.showMessageDialog(this, res.getString("msgEmployee_not_found") + " " + code.trim(),
            res.getString("titleEmployees"), JOptionPane.ERROR_MESSAGE);
      }
      return null;
    }
    try {
      SelectionCriteria sc = createSelectionCriteriaFromFilters();
      sc.addCondition("EMPLOYEENUMBER", 1, Long.valueOf(number), 9);
      ArrayList list = ProxyAppServer.getInstance().getPlantMgr().genericGetAll(sc, Employee.class);
      // Reset on each lookup so an earlier fallback result does not carry over.
      employeeDoesNotCorespond = false;
      // Fallback: when the filtered query finds nothing and the number is the allowed one, query
      // again by number and plant only, dropping the date filters and any additional criteria.
      // E.g. allowed number 42 for an employee the filters leave out: the first query is empty,
      // the second finds it and sets employeeDoesNotCorespond.
      if ((list == null || list.isEmpty()) && number == employeeNumberAllowed) {
        sc = new SelectionCriteria();
        sc.addCondition("EMPLOYEENUMBER", 1, Long.valueOf(number), 9);
        sc.addCondition("PLANT_ID", 1, Long.valueOf(getPlantIDForFilter()), 9);
        list = ProxyAppServer.getInstance().getPlantMgr().genericGetAll(sc, Employee.class);
        employeeDoesNotCorespond = list != null && !list.isEmpty();
      }
      // With several matches, the first row returned is used.
      return (list == null || list.isEmpty()) ? null : (Employee) list.get(0);
    }
    catch (Exception ex) {
      ExceptionHandler.handle(ex);
      return null;
    }
  }

  public void setPersistentObject(PersistentObject po) {
    this.po = po;
    Employee emp = (Employee) po;
    if (emp == null) {
      employeeDoesNotCorespond = false;
      setDisplayedCode(null);
      setDisplayedDescription(null);
    }
    else {
      setDisplayedCode(String.valueOf(emp.getEmployeeNumber()));
      setDisplayedDescription(emp.getName());
    }
    ((JABSSearchField.ABSSearchControlEditor) editor).setItemFocusLost();
    // The colour changes only when setChangeBackgroundColorOnInactive was turned on; otherwise the
    // field is treated as active.
    setColorUponActive(!changeBackgroundColorOnInactive || !shouldDisplayInactive(emp));
  }

  public void setEnabled(boolean b) {
    super.setEnabled(b);
    // Reapplied because the colour depends on whether the field is enabled.
    setColorUponActive(!changeBackgroundColorOnInactive || !shouldDisplayInactive((Employee) po));
  }

  /** Whether the employee is shown as inactive: not active today. */
  protected boolean shouldDisplayInactive(Employee emp) {
    // Inactive means starting after today or ending before today; null dates don't count, and a
    // null employee is never inactive. E.g. a dateActive of next week marks the employee inactive.
    return emp != null && ((emp.getDateActive() != null && emp.getDateActive().after(today))
        || (emp.getDateInactive() != null && emp.getDateInactive().before(today)));
  }

  protected void setColorUponActive(boolean stillActive) {
    // A disabled field always gets the disabled colour; an enabled one gets the normal colour when
    // active and COLOR_INACTIVEEMPLOYEE when not.
    if (stillActive || !searchField.isEnabled()) {
      setEditorBackgroundColor(searchField.isEnabled() ? bgColor : bgColorDisabled);
    }
    else {
      setEditorBackgroundColor(COLOR_INACTIVEEMPLOYEE);
    }
  }

  private long getPlantIDForFilter() {
    return filterForPlantID > 0 ? filterForPlantID : ABSSettings.getCurrentBusinessUnit().getPlant().getID();
  }

  public SelectionCriteria createSelectionCriteriaFromFilters() {
    SelectionCriteria sc;
    // The conditions below go on the object makeCopy returns, not on the additional criteria
    // object itself.
    if (getAdditionalSelectionCriteria() == null) {
      sc = new SelectionCriteria();
    }
    else {
      sc = (SelectionCriteria) getAdditionalSelectionCriteria().makeCopy();
    }
    if (filterForActivePlantAndDialog || filterForCurrentPlantOnly) {
      sc.addCondition("PLANT_ID", 1, Long.valueOf(getPlantIDForFilter()), 9);
    }
    // isFilterForActive comes from the base class, so the date conditions can be on without any
    // flag set here.
    if (filterForActivePlantAndDialog || filterForActiveOnly || isFilterForActive()) {
      sc.addCondition("DATEACTIVE", 5, today, 9);
      sc.addCondition("DATEINACTIVE", 4, today, 9);
    }
    return sc;
  }

  public String getPropertyNameForListIndex(int selectionCriteriaRow) {
    // Row order matches the labels added in addRowsInListModel.
    switch (selectionCriteriaRow) {
      case 0:
        return "EMPLOYEENUMBER";
      case 1:
        return "NAME";
      default:
        // Any other index is rejected, as the list holds just these two rows.
        throw new IllegalArgumentException(String.valueOf(selectionCriteriaRow));
    }
  }

  public void addRowsInListModel() {
    try {
      // Cleared first so repeated calls don't add the labels twice.
      columnSelectionModel.removeAllElements();
      columnSelectionModel.addElement(res.getString("lblNumber_Text"));
      columnSelectionModel.addElement(res.getString("lblName_Text"));
    }
    catch (Exception e) {
      ExceptionHandler.handle(e);
    }
  }

  public void initTableModel() {
    tblSearchResultsModel = new EmployeeSearchTableModel();
  }

  private TableColumnModel getDefaultColumns() {
    DefaultTableColumnModel tcmDefault = new DefaultTableColumnModel();
    tcmDefault.addColumn(new TableColumn(0, 75));
    tcmDefault.addColumn(new TableColumn(1, 200));
    tcmDefault.addColumn(new TableColumn(2, 75));
    return tcmDefault;
  }

  public void installDefaultforDialog() {
    tableColumnModel = getDefaultColumns();
    if (dialog != null && dialog.getGridInfo() != null) {
      try {
        // Saved grid settings override the default widths; if they can't be read, the defaults are
        // used and the saved settings are deleted, so the same failure is not hit next time.
        tableColumnModel = dialog.getGridInfo().getTableColumnModel(tblSearchResultsModel.getColumnCount());
      }
      catch (Exception e) {
        tableColumnModel = getDefaultColumns();
        dialog.deleteSavedGridInfo();
      }
    }
    tblSearchResults = new JABSTable(tblSearchResultsModel, tableColumnModel);
    // The cast relies on JABSTable wrapping its model in an ABSTableSorter.
    tableSorter = (ABSTableSorter) tblSearchResults.getModel();
  }

  public void addRowsInTableModelForCondition(CallbackObject pl, SelectionCriteria sc) throws Exception {
    // Without criteria, the field's own filters are used.
    if (sc == null) {
      sc = createSelectionCriteriaFromFilters();
    }
    ArrayList list = ProxyAppServer.getInstance().getPlantMgr().genericGetAll(sc, Employee.class);
    setDataArrayNoRemoteDataContainer(list == null ? new ArrayList() : list);
  }

  protected void destroyDataRemoteContainer() throws Exception {
  }

  /** Rows of the search dialog: number, name and date inactive. */
  static class EmployeeSearchTableModel extends ABSPOTableModel {

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Employee_Res");

    public int getColumnCount() {
      return 3;
    }

    public String getColumnName(int col) {
      switch (col) {
        case 0: return res.getString("lblNumber_Text");
        case 1: return res.getString("lblName_Text");
        default: return res.getString("lblDateInactive_Text");
      }
    }

    /**
     * The same property names as getPropertyNameForListIndex for columns 0 and 1.
     */
    public String getColumnProperty(int col) {
      switch (col) {
        case 0: return "EMPLOYEENUMBER";
        case 1: return "NAME";
        default: return "DATEINACTIVE";
      }
    }

    public Object getValueAt(int row, int col) {
      Employee emp = (Employee) getObjectAt(row);
      if (emp == null) {
        return null;
      }
      switch (col) {
        case 0: return Long.valueOf(emp.getEmployeeNumber());
        case 1: return emp.getName();
        // Column 2 shows the date inactive, which is null when none is set.
        default: return emp.getDateInactive();
      }
    }
  }
}
