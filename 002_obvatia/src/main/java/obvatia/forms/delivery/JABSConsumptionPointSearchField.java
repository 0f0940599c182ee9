/*
 * Search field that finds the consumption points of the customer set, optionally narrowed to one
 * department, and matches typed text against the point number. loadPoints is the single source of
 * points: it asks the delivery manager for the customer's points and keeps those of the
 * department. The code lookup, the search dialog's rows and the single-point preselection all go
 * through it. Rows are handed over as a local list, so no remote data container is kept.
 */
package obvatia.forms.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.callback.CallbackObject;
import obvatia.models.delivery.DistributionPointsTableModelForSearchField;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSExclusiveSearchField;
import obvatia.swing.JABSSearchField;
import obvatia.swing.JABSTable;
import obvatia.swing.table.ABSTableSorter;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Search field for the consumption (distribution) points of one customer, found by number; with a
 * department set only the points of that department.
 */
public class JABSConsumptionPointSearchField extends JABSExclusiveSearchField {

  private transient ABSResourceBundle res = ABSResourceBundle.getBundle("ABSDistributionPointSearchField_Res");

  /**
   * Without a customer, every search finds nothing.
   */
  private Customer customer;
  /**
   * Null means points of every department are found.
   */
  private Department department;

  public JABSConsumptionPointSearchField(Customer customer, Department department) {
    super();
    this.customer = customer;
    this.department = department;
    setTitle(res.getString("srfMessagesFindConsumptionPoint"));
    setFaddingLabelText(getTitle());
    setInnerFaddingLabelText(res.getString("srfMessagesFoundConsumptionPoints"));
  }

  public void setCustomer(Customer customer) {
    this.customer = customer;
  }

  public void setDepartment(Department department) {
    this.department = department;
  }

  /** The department of the point shown, or else the department the points are limited to. */
  public Department getDepartment() {
    // po is the point currently shown; its own department takes precedence over the filter.
    if (po != null && ((DistributionPoint) po).getDepartment() != null) {
      return ((DistributionPoint) po).getDepartment();
    }
    return department;
  }

  /** The points of the customer (and department, if set). */
  private ArrayList loadPoints(SelectionCriteria sc) throws Exception {
    ArrayList points = new ArrayList();
    if (customer == null) {
      return points;
    }
    // A criteria object that is passed in is extended in place with the customer condition.
    if (sc == null) {
      sc = new SelectionCriteria();
    }
    sc.addCondition("customer", 1, Long.valueOf(customer.getID()), 9);
    List<DistributionPoint> all = ProxyAppServer.getInstance().getDeliveryMgr().getCollectionForDistributionPointSearchField(sc);
    for (DistributionPoint dp : all) {
      // Departments are compared by id here, not on the server; when a department is set, points
      // without one are dropped.
      if (department == null || (dp.getDepartment() != null && dp.getDepartment().getID() == department.getID())) {
        points.add(dp);
      }
    }
    return points;
  }

  /** Shows the point of the customer (and department) when there is only one. */
  public void getAndSelectPoIfOneDIP() {
    try {
      ArrayList points = loadPoints(null);
      // With no points or several points nothing changes, so an earlier choice stays.
      if (points.size() == 1) {
        setPersistentObject((DistributionPoint) points.get(0));
      }
    }
    catch (Exception ex) {
      ExceptionHandler.handle(ex);
    }
  }

  public PersistentObject getPersistentObjectForCode(String code) {
    if (ABSUtil.isEmpty(code)) {
      return null;
    }
    long number;
    try {
      // Text that is not a whole number finds nothing, and no message is shown.
      number = Long.parseLong(code.trim());
    }
    catch (NumberFormatException ex) {
      return null;
    }
    try {
      // All points are loaded and scanned, and the first one with the number is returned.
      for (Object o : loadPoints(null)) {
        if (((DistributionPoint) o).getDistributionPointNumber() == number) {
          return (DistributionPoint) o;
        }
      }
    }
    catch (Exception ex) {
      ExceptionHandler.handle(ex);
    }
    return null;
  }

  public void setPersistentObject(PersistentObject object) {
    po = object;
    DistributionPoint dp = (DistributionPoint) object;
    if (dp == null) {
      setDisplayedCode(null);
      setDisplayedDescription(null);
    }
    else {
      // Shows the point number, not its id.
      setDisplayedCode(String.valueOf(dp.getDistributionPointNumber()));
      setDisplayedDescription(dp.getDescription());
    }
    ((JABSSearchField.ABSSearchControlEditor) editor).setItemFocusLost();
  }

  public String getPropertyNameForListIndex(int selectionCriteriaRow) {
    // No property names, and addRowsInListModel adds nothing: this field builds no column
    // selection list.
    return null;
  }

  public void addRowsInListModel() {
  }

  public void initTableModel() {
    tblSearchResultsModel = new DistributionPointsTableModelForSearchField();
  }

  private TableColumnModel getDefaultColumns() {
    DefaultTableColumnModel tcmDefault = new DefaultTableColumnModel();
    // The first column is 100 wide and every further model column is 80, so the column count
    // follows the model.
    tcmDefault.addColumn(new TableColumn(0, 100));
    for (int i = 1; i < tblSearchResultsModel.getColumnCount(); i++) {
      tcmDefault.addColumn(new TableColumn(i, 80));
    }
    return tcmDefault;
  }

  public void installDefaultforDialog() {
    tableColumnModel = getDefaultColumns();
    if (dialog != null && dialog.getGridInfo() != null) {
      try {
        // A layout saved for the dialog is used when present; if it cannot be applied, the
        // defaults are used and the saved layout is deleted so the failure does not repeat.
        tableColumnModel = dialog.getGridInfo().getTableColumnModel(tblSearchResultsModel.getColumnCount());
      }
      catch (Exception e) {
        tableColumnModel = getDefaultColumns();
        dialog.deleteSavedGridInfo();
      }
    }
    tblSearchResults = new JABSTable(tblSearchResultsModel, tableColumnModel);
    // The table's model is cast to the sorter, which is expected to wrap the result model.
    tableSorter = (ABSTableSorter) tblSearchResults.getModel();
  }

  public void addRowsInTableModelForCondition(CallbackObject pl, SelectionCriteria sc) throws Exception {
    // pl is not used; the rows come from loadPoints with the dialog's criteria.
    setDataArrayNoRemoteDataContainer(loadPoints(sc));
  }

  protected void destroyDataRemoteContainer() throws Exception {
  }
}
