/*
 * Finds the employments of wearers by wearer number, either typed into the field or picked in its
 * search dialog. Each lookup begins in createSelectionCriteriaFromFilters, which copies the extra
 * criteria and adds the active-date, customer and dummy-for-pool conditions. The garment manager
 * then returns the matching employments for getPersistentObjectForCode and for the dialog's rows
 * in addRowsInTableModelForCondition. The list labels and getPropertyNameForListIndex share one
 * row order, and WearerEmploymentSearchTableModel shows the wearer and department of each row.
 */
package obvatia.forms.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.callback.CallbackObject;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSExclusiveSearchField;
import obvatia.swing.JABSSearchField;
import obvatia.swing.JABSTable;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.ABSTableSorter;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.util.ArrayList;

import javax.swing.JOptionPane;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Search field for the employments of wearers, by wearer number. The customer to filter for
 * limits the search to that customer's wearers; the dummy for pool filter, once set, to the
 * wearers that are (or are not) dummies for a pool. The filters become conditions of
 * PDWearerEmployment.getCollectionForSearchField in createSelectionCriteriaFromFilters.
 */
public class JABSWearerEmploymentSearchField extends JABSExclusiveSearchField {

  /**
   * Loaded in the constructor, before the not-found message and title are set.
   */
  private transient ABSResourceBundle res;

  /**
   * Fixed when the field is built; every active-date condition compares against this day.
   */
  private Date today = new Date(System.currentTimeMillis());

  //filters
  private Customer customerToFilterFor = null;
  /** null: no filter on dummy for pool wearers. */
  private Boolean dummyForPoolFilterFor = null;

  public JABSWearerEmploymentSearchField() {
    super();
    res = ABSResourceBundle.getBundle("Wearer_Res");
    setErrorMessageNotFound(res.getString("msgWearer_not_found"));
    setTitle(res.getString("titleSearch_Wearer"));
    setFaddingLabelText(getTitle());
  }

  public void setCustomerToFilterFor(Customer customerToFilterFor) {
    this.customerToFilterFor = customerToFilterFor;
  }

  public void setDummyForPoolFilterFor(boolean dummyForPool) {
    // There is no setter that returns this filter to null, so once set it stays on.
    this.dummyForPoolFilterFor = Boolean.valueOf(dummyForPool);
  }

  /** The first employment (lowest sequence number) of the wearer with that number; null if none. */
  public PersistentObject getPersistentObjectForCode(String wearerNumber) {
    // A blank code finds nothing, without asking the server.
    if (wearerNumber.trim().equals("")) {
      return null;
    }
    ArrayList collection = null;
    try {
      SelectionCriteria sc = createSelectionCriteriaFromFilters();
      // A code that is not a number throws here and is reported below as "not found" with the
      // typed code.
      sc.addCondition("wearerNumber", 1, Long.valueOf(wearerNumber.trim()), 9);
      collection = ProxyAppServer.getInstance().getGarmentMgr().getAllWearerEmploymentsForSearchField((CallbackObject) null, sc);
    }
    catch (NumberFormatException ex) {
      JOptionPane.showMessageDialog(this, res.getString("msgWearer_not_found") + " " + wearerNumber.trim(),
          res.getString("Error"), JOptionPane.ERROR_MESSAGE);
      return null;
    }
    catch (Exception ex) {
      ExceptionHandler.handle(ex);
      // Records that an error was already shown for this lookup before returning null.
      notFoundShown = true;
      return null;
    }
    // No match returns null; when there is more than one, the first one returned by the server is
    // taken.
    if (collection == null || collection.size() == 0) {
      return null;
    }
    return (WearerEmployment) collection.get(0);
  }

  public void setPersistentObject(PersistentObject po) {
    this.po = po;
    WearerEmployment we = (WearerEmployment) po;
    // An employment without a wearer clears the field, as null does.
    if (we == null || we.getWearer() == null) {
      setDisplayedCode(null);
      setDisplayedDescription(null);
    }
    else {
      setDisplayedCode(String.valueOf(we.getWearer().getWearerNumber()));
      setDisplayedDescription(we.getWearer().getFullName());
    }
    ((JABSSearchField.ABSSearchControlEditor) editor).setItemFocusLost();
  }

  public String getPropertyNameForListIndex(int selectionCriteriaRow) {
    // Row order matches the labels added in addRowsInListModel.
    switch (selectionCriteriaRow) {
      case 0:
        return "searchName";
      case 1:
        return "fullName";
      case 2:
        return "wearerNumber";
      default:
        throw new IllegalArgumentException(String.valueOf(selectionCriteriaRow));
    }
  }

  public void addRowsInListModel() {
    try {
      columnSelectionModel.removeAllElements();
      columnSelectionModel.addElement(res.getString("lblSearchName_Text"));
      columnSelectionModel.addElement(res.getString("lblFullName_Text"));
      columnSelectionModel.addElement(res.getString("lblWearerNumber_Text"));
    }
    catch (Exception e) {
      ExceptionHandler.handle(e);
    }
  }

  public void initTableModel() {
    tblSearchResultsModel = new WearerEmploymentSearchTableModel();
  }

  private TableColumnModel getDefaultColumns() {
    DefaultTableColumnModel tcmDefault = new DefaultTableColumnModel();
    tcmDefault.addColumn(new TableColumn(0, 75));
    tcmDefault.addColumn(new TableColumn(1, 90));
    tcmDefault.addColumn(new TableColumn(2, 200));
    tcmDefault.addColumn(new TableColumn(3, 150));
    return tcmDefault;
  }

  public void installDefaultforDialog() {
    tableColumnModel = getDefaultColumns();
    if (dialog != null && dialog.getGridInfo() != null) {
      try {
        // Saved grid settings replace the default widths when they can be read.
        tableColumnModel = dialog.getGridInfo().getTableColumnModel(tblSearchResultsModel.getColumnCount());
      }
      catch (Exception e) {
        // If the saved settings cannot be used, the defaults are kept and the saved settings are
        // deleted.
        tableColumnModel = getDefaultColumns();
        dialog.deleteSavedGridInfo();
      }
    }
    tblSearchResults = new JABSTable(tblSearchResultsModel, tableColumnModel);
    // The cast expects JABSTable to wrap the model in an ABSTableSorter.
    tableSorter = (ABSTableSorter) tblSearchResults.getModel();
  }

  public void addRowsInTableModelForCondition(CallbackObject pl, SelectionCriteria sc) throws Exception {
    // With no criteria given, only the field's own filters are used.
    if (sc == null) {
      sc = createSelectionCriteriaFromFilters();
    }
    ArrayList list = ProxyAppServer.getInstance().getGarmentMgr().getAllWearerEmploymentsForSearchField(pl, sc);
    // A null result is shown as an empty list.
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
      // Further conditions are added to the copy.
      sc = (SelectionCriteria) getAdditionalSelectionCriteria().makeCopy();
    }
    if (isFilterForActive()) {
      // Applied only when the filter for active employments is on, using the date held in today.
      sc.addCondition("dateActive", 5, today, 9);
      sc.addCondition("dateInactive", 4, today, 9);
    }
    if (customerToFilterFor != null) {
      sc.addCondition("customer", 1, Long.valueOf(customerToFilterFor.getID()), 9);
    }
    if (dummyForPoolFilterFor != null) {
      // The dummy-for-pool filter is passed to the criteria as "Y" or "N", not as a boolean.
      sc.addCondition("wearer.dummyforpool", 1, dummyForPoolFilterFor.booleanValue() ? "Y" : "N", 9);
    }
    return sc;
  }

  /** Rows of the search dialog: wearer number, search name, full name and department. */
  static class WearerEmploymentSearchTableModel extends ABSPOTableModel {

    /**
     * The model has its own bundle because it is static and cannot use the field's.
     */
    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Wearer_Res");

    public int getColumnCount() {
      return 4;
    }

    public String getColumnName(int col) {
      switch (col) {
        case 0: return res.getString("lblWearerNumber_Text");
        case 1: return res.getString("lblSearchName_Text");
        case 2: return res.getString("lblFullName_Text");
        default: return res.getString("lblDepartment_Text");
      }
    }

    /**
     * Uses the same column order as getColumnName; the department is reached through the property
     * path shown.
     */
    public String getColumnProperty(int col) {
      switch (col) {
        case 0: return "wearerNumber";
        case 1: return "searchName";
        case 2: return "fullName";
        default: return "department.description";
      }
    }

    public Object getValueAt(int row, int col) {
      WearerEmployment we = (WearerEmployment) getObjectAt(row);
      if (we == null) {
        return null;
      }
      Wearer w = we.getWearer();
      switch (col) {
        // An employment without a wearer shows empty wearer columns.
        case 0: return w == null ? null : Long.valueOf(w.getWearerNumber());
        case 1: return w == null ? null : w.getSearchName();
        case 2: return w == null ? null : w.getFullName();
        default:
          // The department comes from the employment's distribution point; it is null when the
          // point or its department is missing.
          return we.getDistributionPoint() == null || we.getDistributionPoint().getDepartment() == null ? null
              : we.getDistributionPoint().getDepartment().getDescription();
      }
    }
  }
}
