/*
 * Search field over the SIC codes, each a code and a description. Every lookup loads the complete
 * list from the customer manager: a typed code is matched in it, and the search dialog lists all
 * of it whatever criteria are given. Found rows go through SicCodeSearchTableModel into a sortable
 * table whose column layout comes from the saved grid info when possible.
 */
package obvatia.forms.customer;

import obvatia.bl.PersistentObject;
import obvatia.callback.CallbackObject;
import obvatia.dto.DTOCodeDesc;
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
 * Search field for the SIC codes (industry classification) of a customer, found by code.
 */
public class JABSSicCodeSearchField extends JABSExclusiveSearchField {

  /**
   * Supplies the title and label texts set in the constructor.
   */
  private transient ABSResourceBundle res = ABSResourceBundle.getBundle("SicCodeSearchField_Res");

  public JABSSicCodeSearchField() {
    super();
    setTitle(res.getString("srfMessagesFindSicCode"));
    setFaddingLabelText(getTitle());
    setInnerFaddingLabelText(res.getString("srfMessagesFoundSicCodes"));
  }

  private ArrayList loadSicCodes() throws Exception {
    ArrayList list = ProxyAppServer.getInstance().getCustomerMgr().getAllSicCodes();
    // A null list from the server becomes an empty one, so callers can always iterate.
    return list == null ? new ArrayList() : list;
  }

  public PersistentObject getPersistentObjectForCode(String code) {
    if (ABSUtil.isEmpty(code)) {
      return null;
    }
    try {
      // The list is fetched again for each lookup. The code is trimmed and compared ignoring case,
      // so " a01 " matches "A01", and the first match wins.
      for (Object o : loadSicCodes()) {
        if (code.trim().equalsIgnoreCase(((DTOCodeDesc) o).getCode())) {
          return (DTOCodeDesc) o;
        }
      }
    }
    catch (Exception ex) {
      // On a server failure the handler is called and null is returned, as for an unknown code.
      ExceptionHandler.handle(ex);
    }
    return null;
  }

  public void setPersistentObject(PersistentObject object) {
    // The object is stored before the display is updated; null clears both code and description.
    po = object;
    DTOCodeDesc sic = (DTOCodeDesc) object;
    if (sic == null) {
      setDisplayedCode(null);
      setDisplayedDescription(null);
    }
    else {
      setDisplayedCode(sic.getCode());
      setDisplayedDescription(sic.getDescription());
    }
    ((JABSSearchField.ABSSearchControlEditor) editor).setItemFocusLost();
  }

  /**
   * Returns null for every row, so no selection criterion is tied to a property.
   */
  public String getPropertyNameForListIndex(int selectionCriteriaRow) {
    return null;
  }

  /**
   * Empty: this field fills no criteria list.
   */
  public void addRowsInListModel() {
  }

  public void initTableModel() {
    tblSearchResultsModel = new SicCodeSearchTableModel();
  }

  private TableColumnModel getDefaultColumns() {
    DefaultTableColumnModel tcmDefault = new DefaultTableColumnModel();
    // Column 0 (code) is 80 wide and column 1 (description) 250.
    tcmDefault.addColumn(new TableColumn(0, 80));
    tcmDefault.addColumn(new TableColumn(1, 250));
    return tcmDefault;
  }

  public void installDefaultforDialog() {
    // The defaults are set first, so a dialog without saved grid info still gets columns.
    tableColumnModel = getDefaultColumns();
    if (dialog != null && dialog.getGridInfo() != null) {
      try {
        tableColumnModel = dialog.getGridInfo().getTableColumnModel(tblSearchResultsModel.getColumnCount());
      }
      catch (Exception e) {
        // A saved layout that cannot be read falls back to the defaults and is deleted, so the
        // same failure does not repeat on the next search.
        tableColumnModel = getDefaultColumns();
        dialog.deleteSavedGridInfo();
      }
    }
    tblSearchResults = new JABSTable(tblSearchResultsModel, tableColumnModel);
    // The cast relies on JABSTable putting a sorter between the table and the model.
    tableSorter = (ABSTableSorter) tblSearchResults.getModel();
  }

  public void addRowsInTableModelForCondition(CallbackObject pl, SelectionCriteria sc) throws Exception {
    // Both the callback and the criteria are ignored; every SIC code is listed.
    setDataArrayNoRemoteDataContainer(loadSicCodes());
  }

  /**
   * Empty, because the rows are kept with no remote data container.
   */
  protected void destroyDataRemoteContainer() throws Exception {
  }

  /** Rows of the search dialog: code and description of a SIC code. */
  static class SicCodeSearchTableModel extends ABSPOTableModel {

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("SicCodeSearchField_Res");

    public int getColumnCount() {
      return 2;
    }

    public String getColumnName(int col) {
      // Column 0 takes the code header text and every other column the description header text.
      return res.getString(col == 0 ? "colCode" : "colDescription");
    }

    public Class getColumnClass(int col) {
      return String.class;
    }

    public Object getValueAt(int row, int col) {
      DTOCodeDesc sic = (DTOCodeDesc) getObjectAt(row);
      // A row without an object shows an empty cell instead of failing.
      if (sic == null) {
        return null;
      }
      return col == 0 ? sic.getCode() : sic.getDescription();
    }
  }
}
