/*
 * Search field that finds contact persons of the customer set with setCurrentCustomer. A typed
 * number is looked up in that customer's list from the customer manager, and the search dialog
 * shows the whole list in a four-column table. setCurrentCustomer must come before a lookup:
 * without a saved customer (ID 0 or less) every lookup finds nothing and the dialog stays empty.
 * The list is fetched again for each lookup and each search.
 */
package obvatia.forms.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.callback.CallbackObject;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.JABSExclusiveSearchField;
import obvatia.swing.JABSSearchField;
import obvatia.swing.JABSTable;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.swing.table.ABSTableSorter;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Search field for the active contact persons of the current customer, found by number.
 */
public class JABSContactPersonSearchFields extends JABSExclusiveSearchField {

  private transient ABSResourceBundle res = ABSResourceBundle.getBundle("ContactPersonSearchField_Res");

  /**
   * Null until setCurrentCustomer is called; changing it does not clear a contact person already
   * shown.
   */
  private Customer currentCustomer;

  public JABSContactPersonSearchFields() {
    super();
    setTitle(res.getString("srfMessagesFindContactPerson"));
    setFaddingLabelText(getTitle());
    setInnerFaddingLabelText(res.getString("srfMessagesFoundContactPersons"));
  }

  /** The customer whose contact persons are searched. */
  public void setCurrentCustomer(Customer customer) {
    this.currentCustomer = customer;
  }

  private ArrayList loadContactPersons() throws Exception {
    // A customer with an ID of 0 or less gives an empty list without asking the server.
    if (currentCustomer == null || currentCustomer.getID() <= 0) {
      return new ArrayList();
    }
    ArrayList list = ProxyAppServer.getInstance().getCustomerMgr().getAllContactPersonsPerCustomer(currentCustomer.getID(), true);
    // A null result becomes an empty list so callers can iterate without a check.
    return list == null ? new ArrayList() : list;
  }

  public PersistentObject getPersistentObjectForCode(String code) {
    if (ABSUtil.isEmpty(code)) {
      return null;
    }
    int number;
    // The code must be a whole number after trimming: "12 " finds number 12, while "A1" or a
    // number beyond the int range returns null without a message.
    try {
      number = Integer.parseInt(code.trim());
    }
    catch (NumberFormatException ex) {
      return null;
    }
    try {
      // Scans the full list and returns the first contact person with that number. A failed load
      // is reported and then returns null, like a miss.
      for (Object o : loadContactPersons()) {
        if (((ContactPerson) o).getContactPersonNumber() == number) {
          return (ContactPerson) o;
        }
      }
    }
    catch (Exception ex) {
      ExceptionHandler.handle(ex);
    }
    return null;
  }

  public void setPersistentObject(PersistentObject object) {
    // po is set first so the field holds the object even when it is null; the editor then shows
    // number and name, or is cleared.
    po = object;
    ContactPerson cp = (ContactPerson) object;
    if (cp == null) {
      setDisplayedCode(null);
      setDisplayedDescription(null);
    }
    else {
      setDisplayedCode(String.valueOf(cp.getContactPersonNumber()));
      setDisplayedDescription(cp.getName());
    }
    ((JABSSearchField.ABSSearchControlEditor) editor).setItemFocusLost();
  }

  /**
   * No criteria rows are offered (addRowsInListModel adds none), so no row maps to a property
   * name.
   */
  public String getPropertyNameForListIndex(int selectionCriteriaRow) {
    return null;
  }

  public void addRowsInListModel() {
  }

  public void initTableModel() {
    tblSearchResultsModel = new ContactPersonSearchTableModel();
  }

  private TableColumnModel getDefaultColumns() {
    DefaultTableColumnModel tcmDefault = new DefaultTableColumnModel();
    // The number column is 80 wide and every further model column 150.
    tcmDefault.addColumn(new TableColumn(0, 80));
    for (int i = 1; i < tblSearchResultsModel.getColumnCount(); i++) {
      tcmDefault.addColumn(new TableColumn(i, 150));
    }
    return tcmDefault;
  }

  public void installDefaultforDialog() {
    tableColumnModel = getDefaultColumns();
    // A saved grid layout replaces the defaults when it can be read. An unreadable one falls back
    // to the defaults and is deleted, so the next opening does not fail on it again.
    if (dialog != null && dialog.getGridInfo() != null) {
      try {
        tableColumnModel = dialog.getGridInfo().getTableColumnModel(tblSearchResultsModel.getColumnCount());
      }
      catch (Exception e) {
        tableColumnModel = getDefaultColumns();
        dialog.deleteSavedGridInfo();
      }
    }
    tblSearchResults = new JABSTable(tblSearchResultsModel, tableColumnModel);
    // The cast relies on JABSTable wrapping the model in an ABSTableSorter.
    tableSorter = (ABSTableSorter) tblSearchResults.getModel();
  }

  public void addRowsInTableModelForCondition(CallbackObject pl, SelectionCriteria sc) throws Exception {
    // The callback and criteria are not used: the dialog always shows every contact person
    // loadContactPersons returns.
    setDataArrayNoRemoteDataContainer(loadContactPersons());
  }

  protected void destroyDataRemoteContainer() throws Exception {
  }

  /** Rows of the search dialog: number, name, phone and email of a contact person. */
  static class ContactPersonSearchTableModel extends ABSPOTableModel {

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("ContactPersonSearchField_Res");

    public int getColumnCount() {
      return 4;
    }

    public String getColumnName(int col) {
      switch (col) {
        case 0: return res.getString("colNumber");
        case 1: return res.getString("colName");
        case 2: return res.getString("colPhone");
        default: return res.getString("colEMail");
      }
    }

    public Class getColumnClass(int col) {
      // Column 0 holds Integer numbers so it sorts as numbers; the other columns are text.
      return col == 0 ? Integer.class : String.class;
    }

    public Object getValueAt(int row, int col) {
      ContactPerson cp = (ContactPerson) getObjectAt(row);
      if (cp == null) {
        return null;
      }
      switch (col) {
        case 0: return Integer.valueOf(cp.getContactPersonNumber());
        case 1: return cp.getName();
        case 2: return cp.getPhone();
        default: return cp.getEMail();
      }
    }
  }
}
