/*
 * Finds supplier products either by a typed code or through a search dialog. Both go through
 * createSelectionCriteriaFromFilters, so they obey the same limits. The caller sets the supplier
 * and the three ID filters before a search. A typed code is matched by loading the filtered list
 * and comparing codes, while the dialog fills its table with the filtered list plus the dialog's
 * own conditions. setPersistentObject keeps the chosen product in po and shows its code and
 * description.
 */
package obvatia.forms.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.AggSupplierProduct;
import obvatia.bl.product.Supplier;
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
 * Search field for the supplier products, found by code; limited to the supplier, the supplier model
 * and the laundry product and size that are set.
 */
public class JABSAggSupplierProductSearchField extends JABSExclusiveSearchField {

  private transient ABSResourceBundle res = ABSResourceBundle.getBundle("ModelsPerSupplier_Res");

  private Supplier supplier;
  private long filterForSupplierModel = -1;
  private long filterForLaundryProduct = -1;
  private long filterForLaundryProductSize = -1;

  public JABSAggSupplierProductSearchField() {
    super();
    setTitle(res.getString("titleSupplierProducts"));
    setFaddingLabelText(getTitle());
    setErrorMessageNotFound(res.getString("msgSupplierProduct_not_found"));
  }

  public void setSupplier(Supplier supplier) {
    this.supplier = supplier;
  }

  public void setFilterForSupplierModel(long supplierModelID) {
    this.filterForSupplierModel = supplierModelID;
  }

  public void setFilterForLaundryProduct(long productID) {
    this.filterForLaundryProduct = productID;
  }

  public void setFilterForLaundryProductSize(long sizeDefinitionID) {
    this.filterForLaundryProductSize = sizeDefinitionID;
  }

  public SelectionCriteria createSelectionCriteriaFromFilters() {
    // Starts from the makeCopy result of the additional criteria when there are any, otherwise
    // from empty criteria, and then adds each filter that is set.
    SelectionCriteria sc = getAdditionalSelectionCriteria() == null ? new SelectionCriteria()
        : (SelectionCriteria) getAdditionalSelectionCriteria().makeCopy();
    // A supplier limits the search by its ID. The ID filters below apply only when above zero, so
    // both 0 and the start value -1 mean no limit.
    if (supplier != null) {
      sc.addCondition("SUPPLIER", 1, Long.valueOf(supplier.getID()), 9);
    }
    if (filterForSupplierModel > 0) {
      sc.addCondition("SUPPLIERMODEL", 1, Long.valueOf(filterForSupplierModel), 9);
    }
    if (filterForLaundryProduct > 0) {
      sc.addCondition("LAUNDRYPRODUCT", 1, Long.valueOf(filterForLaundryProduct), 9);
    }
    if (filterForLaundryProductSize > 0) {
      sc.addCondition("LAUNDRYPRODUCTSIZE", 1, Long.valueOf(filterForLaundryProductSize), 9);
    }
    return sc;
  }

  public PersistentObject getPersistentObjectForCode(String code) {
    // An empty code finds nothing, without a server call.
    if (ABSUtil.isEmpty(code)) {
      return null;
    }
    try {
      for (AggSupplierProduct asp : ProxyAppServer.getInstance().getProductMgr().getAggSupplierProductListsDynamic(createSelectionCriteriaFromFilters())) {
        // The code is trimmed and compared ignoring case, so " ab12" matches AB12; the first match
        // in the list wins.
        if (code.trim().equalsIgnoreCase(asp.getCode())) {
          return asp;
        }
      }
    }
    catch (Exception ex) {
      // A failed lookup is reported and treated as not found.
      ExceptionHandler.handle(ex);
    }
    return null;
  }

  public void setPersistentObject(PersistentObject object) {
    po = object;
    AggSupplierProduct asp = (AggSupplierProduct) object;
    // Null clears both the displayed code and the description.
    if (asp == null) {
      setDisplayedCode(null);
      setDisplayedDescription(null);
    }
    else {
      setDisplayedCode(asp.getCode());
      setDisplayedDescription(asp.getDescription());
    }
    ((JABSSearchField.ABSSearchControlEditor) editor).setItemFocusLost();
  }

  public String getPropertyNameForListIndex(int selectionCriteriaRow) {
    return null;
  }

  public void addRowsInListModel() {
  }

  public void initTableModel() {
    tblSearchResultsModel = new AggSupplierProductSearchTableModel();
  }

  private TableColumnModel getDefaultColumns() {
    DefaultTableColumnModel tcmDefault = new DefaultTableColumnModel();
    // Widths are 100, 200 and 150 for code, description and supplier.
    tcmDefault.addColumn(new TableColumn(0, 100));
    tcmDefault.addColumn(new TableColumn(1, 200));
    tcmDefault.addColumn(new TableColumn(2, 150));
    return tcmDefault;
  }

  public void installDefaultforDialog() {
    tableColumnModel = getDefaultColumns();
    // The dialog's saved grid settings replace the defaults when present. If they cannot be read,
    // they are deleted and the defaults kept, so a bad saved layout does not come back.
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
    tableSorter = (ABSTableSorter) tblSearchResults.getModel();
  }

  public void addRowsInTableModelForCondition(CallbackObject pl, SelectionCriteria sc) throws Exception {
    SelectionCriteria filters = createSelectionCriteriaFromFilters();
    if (sc != null) {
      // The dialog's conditions are added on top of the filters, so a dialog search never goes
      // beyond the supplier and IDs that are set.
      for (Object co : sc.getConditions()) {
        filters.addCondition((SelectionCriteria.ConditionObject) co);
      }
    }
    ArrayList list = ProxyAppServer.getInstance().getProductMgr().getAggSupplierProductListsDynamic(filters);
    // A null result becomes an empty list, so the table always gets a list.
    setDataArrayNoRemoteDataContainer(list == null ? new ArrayList() : list);
  }

  protected void destroyDataRemoteContainer() throws Exception {
  }

  /** Rows of the search dialog: code, description and supplier. */
  static class AggSupplierProductSearchTableModel extends ABSPOTableModel {

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("ModelsPerSupplier_Res");

    public int getColumnCount() {
      return 3;
    }

    public String getColumnName(int col) {
      switch (col) {
        case 0: return res.getString("colCode");
        case 1: return res.getString("colDescription");
        // Any column after 1 is the supplier.
        default: return res.getString("colSupplier");
      }
    }

    public Object getValueAt(int row, int col) {
      AggSupplierProduct asp = (AggSupplierProduct) getObjectAt(row);
      if (asp == null) {
        return null;
      }
      switch (col) {
        case 0: return asp.getCode();
        case 1: return asp.getDescription();
        // A product without a supplier gives null in the supplier column.
        default: return asp.getSupplier() == null ? null : asp.getSupplier().getName();
      }
    }
  }
}
