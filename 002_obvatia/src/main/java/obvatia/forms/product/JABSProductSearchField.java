/*
 * Lets the user pick one product by typing its code or by searching in a dialog, limited by
 * filters the owning screen sets beforehand. A typed code goes through getPersistentObjectForCode
 * and the dialog through addRowsInTableModelForCondition. Both build their criteria with
 * createSelectionCriteriaFromFilters and load through loadProducts, so a setter only takes effect
 * on lookups made after it runs. setPersistentObject shows the chosen product, and it, setEnabled
 * and setColorUponActive paint the editor red for an inactive product. Inside a JProduct screen in
 * mode 1 or 4, the typed code is kept as entered rather than looked up.
 */
package obvatia.forms.product;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.Product;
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
import java.util.ArrayList;

import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Search field for products. The filters kept here go to ProductMgr.getAllProductsForSearchField:
 * the business units, customer and merchandise types as its parameters, the others as conditions
 * of the selection criteria (createSelectionCriteriaFromFilters). A filter id of -1 adds nothing.
 */
public class JABSProductSearchField extends JABSExclusiveSearchField {

  /**
   * Loaded in the constructor and read again by addRowsInListModel for the dialog's column labels.
   */
  private transient ABSResourceBundle res;

  /**
   * Background that setColorUponActive uses for an inactive product, in place of bgColor or
   * bgColorDisabled.
   */
  private Color COLOR_INACTIVEPRODUCT = ABSStyleProperties.NEW_RED_COLOR;

  /** 'P' searches products only, 'B' products and models. */
  private char type = 'P';
  /** Mode 1 lets the field take a code that no product has yet; mode 2 only existing products. */
  private int mode = 2;

  /**
   * Both flags are read only by setColorUponActive's callers and by setColorUponActive itself; the
   * second one only matters while the field is disabled.
   */
  private boolean changeBackgroundColorOnInactive = false;
  private boolean colorInactiveIfDisabled = false;

  //filters
  private ArrayList allowedTypesOfMerchandize;
  /**
   * In loadProducts a positive value here wins over filterForInvoicedBUCustomer as the customer
   * parameter.
   */
  private long filterForCustomer = -1;
  private long excludeConversionOfCustomerID = -1;
  private long filterForPriceListPerCustomer = -1;
  /**
   * Unlike the id filters, 0 is a real filter here: createSelectionCriteriaFromFilters tests >= 0,
   * so only the default -1 adds nothing.
   */
  private int filterForPackType = -1;
  /**
   * filterForInvoicedBU is always passed to the server as a parameter. Its customer is used only
   * when filterForCustomer is not positive.
   */
  private long filterForInvoicedBU = -1;
  private long filterForInvoicedBUCustomer = -1;
  /**
   * Each of these two adds its own condition when positive, so they can be set independently
   * through the shared setter.
   */
  private long filterForInternalBU = -1;
  private long filterForProcessingBU = -1;
  private long filterForDefaultOrProcessingOrInvoiceingBusinessUnitId = -1;
  private long filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId = -1;
  private boolean filterForMultiPlantSetting = false;
  /**
   * Adds a condition on the same property as filterForInternalBU, but with the current business
   * unit's id. If both are set, both conditions are added.
   */
  private boolean filterInternalProcessingCurrentBU = false;
  private boolean searchWithoutProductGroups = false;
  private boolean filterForProdSizeAggSupplProdSize = false;
  private long filterForSupplierForAggSupplierProduct = -1;
  private boolean filterForActiveOnStockProduct = false;
  private boolean searchForRecordPassiveStock = false;
  private long filterForSupplierProduct = -1;

  /**
   * The not-found message and the title come from Product_Res. The fading label reuses the title
   * just set, so the title must be set first.
   */
  public JABSProductSearchField() {
    super();
    res = ABSResourceBundle.getBundle("Product_Res");
    setErrorMessageNotFound(res.getString("msgProduct_not_found"));
    setTitle(res.getString("titleSearch_Product"));
    setFaddingLabelText(getTitle());
  }

  /**
   * In the product screen's add and duplicate modes the code typed is the code of the new product
   * (JProduct.mapScreenToObject reads it): it is kept as typed, not looked up.
   */
  public void selectEnteredItem() {
    // For a new code there is nothing to look up. The trimmed text becomes the displayed code, and
    // no persistent object is set.
    if (isNewCodeEntry()) {
      setDisplayedCode(getCodeField().getText().trim());
      return;
    }
    super.selectEnteredItem();
  }

  /** While a new product's code is entered, the field is filled by the code typed. */
  public boolean isFilled() {
    if (isNewCodeEntry()) {
      // An empty typed code (for example "   " after trimming) does not count as filled.
      return getDisplayedCode() != null && getDisplayedCode().length() > 0;
    }
    return super.isFilled();
  }

  private boolean isNewCodeEntry() {
    // Walks up the component tree, so outside a JProduct screen this is always false and the
    // normal lookup applies.
    JProduct screen = (JProduct) javax.swing.SwingUtilities.getAncestorOfClass(JProduct.class, this);
    return screen != null && (screen.getMode() == 1 || screen.getMode() == 4);
  }

  public Product getSelectedProduct() {
    // The cast holds because setPersistentObject and getPersistentObjectForCode only ever produce
    // Product objects or null.
    return (Product) getPersistentObject();
  }

  public void setType(char type) {
    this.type = type;
  }

  public void setMode(int mode) {
    this.mode = mode;
  }

  /**
   * @param changeBackgroundColorOnInactive an inactive product is shown in red
   * @param colorInactiveIfDisabled also while the field is disabled
   */
  public void setChangeBackgroundColorOnInactive(boolean changeBackgroundColorOnInactive, boolean colorInactiveIfDisabled) {
    this.changeBackgroundColorOnInactive = changeBackgroundColorOnInactive;
    this.colorInactiveIfDisabled = colorInactiveIfDisabled;
  }

  /**
   * Replaces any earlier list, so the last call wins. A call with no arguments leaves an empty
   * list, not null, and that list is passed on to the server.
   */
  public void setAllowedTypesOfMerchandize(int... types) {
    allowedTypesOfMerchandize = new ArrayList();
    for (int i = 0; i < types.length; i++) {
      allowedTypesOfMerchandize.add(Integer.valueOf(types[i]));
    }
  }

  public void setFilterForCustomer(long customerID) {
    filterForCustomer = customerID;
  }

  public void setExcludeConversionOfCustomerID(long customerID) {
    excludeConversionOfCustomerID = customerID;
  }

  public void setFilterForPriceListPerCustomer(long customerID) {
    filterForPriceListPerCustomer = customerID;
  }

  public void setFilterForPackType(int packType) {
    filterForPackType = packType;
  }

  public void setFilterForInvoicedBUperCustomer(long invoicedBUID, long customerID) {
    filterForInvoicedBU = invoicedBUID;
    filterForInvoicedBUCustomer = customerID;
  }

  public void setFilterForInternalANDProcessingBU(long internalBUID, long processingBUID) {
    filterForInternalBU = internalBUID;
    filterForProcessingBU = processingBUID;
  }

  public void setFilterForDefaultOrProcessingOrInvoiceingBusinessUnitId(long id) {
    filterForDefaultOrProcessingOrInvoiceingBusinessUnitId = id;
  }

  public void setFilterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId(long id) {
    filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId = id;
  }

  /** Only products set up for the plants of the current business unit. */
  public void setFilterForMultiPlantSetting() {
    filterForMultiPlantSetting = true;
  }

  public void setFilterInternalProcessingCurrentBU(boolean b) {
    filterInternalProcessingCurrentBU = b;
  }

  /** Only products with a size linked to a supplier product size. */
  public void setFilterForProdSizeAggSupplProdSize(boolean b) {
    filterForProdSizeAggSupplProdSize = b;
  }

  /** Only products linked to a supplier product of the supplier (none with -1). */
  public void setFilterForSupplierForAggSupplierProduct(long supplierID) {
    filterForSupplierForAggSupplierProduct = supplierID;
  }

  /** Only active products kept on stock. */
  public void setFilterForActiveOnStockProduct(boolean b) {
    filterForActiveOnStockProduct = b;
  }

  /** Only products whose passive stock is recorded. */
  public void setSearchForRecordPassiveStock(boolean b) {
    searchForRecordPassiveStock = b;
  }

  /** Only products linked to the supplier product (none with 0 or less). */
  public void setFilterForSupplierProduct(long supplierProductID) {
    filterForSupplierProduct = supplierProductID;
  }

  public void setSearchWithoutProductGroups(boolean b) {
    searchWithoutProductGroups = b;
  }

  private ArrayList loadProducts(CallbackObject pl, SelectionCriteria sc) throws Exception {
    // The current business unit is sent only when the inherited isFilterForBusinessUnit says so;
    // otherwise -1.
    long processedBUID = isFilterForBusinessUnit() ? ABSSettings.getCurrentBusinessUnit().getID() : -1;
    // Example: filterForCustomer -1 and invoiced customer 42 sends 42; filterForCustomer 7 sends 7
    // whatever the invoiced customer is.
    long customerID = filterForCustomer > 0 ? filterForCustomer : filterForInvoicedBUCustomer;
    // The final flag is true only in mode 1, the mode that accepts codes no product has yet.
    return ProxyAppServer.getInstance().getProductMgr().getAllProductsForSearchField(pl, sc, processedBUID, customerID,
        filterForInvoicedBU, -1, -1, 0, allowedTypesOfMerchandize, null, mode == 1);
  }

  public PersistentObject getPersistentObjectForCode(String code) {
    // Blank input returns null without a server call, so clearing the field never triggers a
    // search.
    if (code == null || code.trim().equals("")) {
      return null;
    }
    try {
      SelectionCriteria sc = createSelectionCriteriaFromFilters();
      // The code condition is added on top of every active filter, so a product outside the
      // filters counts as not found.
      sc.addCondition("code", 1, code.trim(), 9);
      ArrayList collection = loadProducts(null, sc);
      if (collection == null || collection.size() == 0) {
        return null;
      }
      // If several products match, the first one the server returns is used.
      return (Product) collection.get(0);
    }
    catch (Exception ex) {
      // Any failure is reported and then treated like a code with no product, so callers only ever
      // see null.
      ExceptionHandler.handle(ex);
      return null;
    }
  }

  public void setPersistentObject(PersistentObject po) {
    // Sets the inherited field directly rather than through the base class, then refreshes code,
    // description and colour from it. A null object clears both texts.
    this.po = po;
    Product p = (Product) po;
    if (p == null) {
      setDisplayedCode(null);
      setDisplayedDescription(null);
    }
    else {
      setDisplayedCode(p.getCode());
      setDisplayedDescription(description(p));
    }
    ((JABSSearchField.ABSSearchControlEditor) editor).setItemFocusLost();
    // Normal colouring applies when there is no product, when colouring is switched off, or when
    // the product is active; only an inactive product with colouring on turns red.
    setColorUponActive(p == null || !changeBackgroundColorOnInactive || p.isActive());
  }

  public void setEnabled(boolean b) {
    // The normal background differs between enabled and disabled, so the colour is computed again
    // after every change.
    super.setEnabled(b);
    Product p = (Product) po;
    setColorUponActive(p == null || !changeBackgroundColorOnInactive || p.isActive());
  }

  protected void setColorUponActive(boolean stillActive) {
    // Example: an inactive product with colouring on, in a disabled field, gets bgColorDisabled
    // when colorInactiveIfDisabled is false and red when it is true.
    if (stillActive || (!searchField.isEnabled() && !colorInactiveIfDisabled)) {
      setEditorBackgroundColor(searchField.isEnabled() ? bgColor : bgColorDisabled);
    }
    else {
      setEditorBackgroundColor(COLOR_INACTIVEPRODUCT);
    }
  }

  public String getPropertyNameForListIndex(int selectionCriteriaRow) {
    // Row order matches the labels added in addRowsInListModel.
    switch (selectionCriteriaRow) {
      case 0:
        return "code";
      case 1:
        return "description";
      default:
        // Only the two rows added by addRowsInListModel exist, so any other index is rejected.
        throw new IllegalArgumentException(String.valueOf(selectionCriteriaRow));
    }
  }

  public void addRowsInListModel() {
    try {
      // Clears the model first, so repeated calls do not add the labels twice.
      columnSelectionModel.removeAllElements();
      columnSelectionModel.addElement(res.getString("lblCode_Text"));
      columnSelectionModel.addElement(res.getString("lblDescription_Text"));
    }
    catch (Exception e) {
      ExceptionHandler.handle(e);
    }
  }

  public void initTableModel() {
    tblSearchResultsModel = new ProductSearchTableModel();
  }

  /**
   * Model columns 0 and 1, code and description, at widths 90 and 250, matching
   * ProductSearchTableModel's two columns.
   */
  private TableColumnModel getDefaultColumns() {
    DefaultTableColumnModel tcmDefault = new DefaultTableColumnModel();
    tcmDefault.addColumn(new TableColumn(0, 90));
    tcmDefault.addColumn(new TableColumn(1, 250));
    return tcmDefault;
  }

  public void installDefaultforDialog() {
    // The defaults stay in place when there is no dialog or no saved grid layout.
    tableColumnModel = getDefaultColumns();
    if (dialog != null && dialog.getGridInfo() != null) {
      try {
        tableColumnModel = dialog.getGridInfo().getTableColumnModel(tblSearchResultsModel.getColumnCount());
      }
      catch (Exception e) {
        // A saved layout that cannot be applied is dropped and deleted, so the next opening starts
        // from the defaults instead of failing again.
        tableColumnModel = getDefaultColumns();
        dialog.deleteSavedGridInfo();
      }
    }
    tblSearchResults = new JABSTable(tblSearchResultsModel, tableColumnModel);
    // Relies on JABSTable wrapping the model in an ABSTableSorter.
    tableSorter = (ABSTableSorter) tblSearchResults.getModel();
  }

  public void addRowsInTableModelForCondition(CallbackObject pl, SelectionCriteria sc) throws Exception {
    // Only a null criteria object gets the field's filters. A criteria object passed in is sent as
    // it is, without them.
    if (sc == null) {
      sc = createSelectionCriteriaFromFilters();
    }
    ArrayList list = loadProducts(pl, sc);
    // A null result from the server shows as an empty table.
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
    // Read once so that both current-business-unit conditions below use the same id.
    long currentBU = ABSSettings.getCurrentBusinessUnit().getID();

    // The inherited active-only switch and type 'P' restrict the search before the optional
    // filters are applied.
    if (isFilterForActive()) {
      sc.addCondition("active_YN", 1, "Y", 9);
    }
    // Type 'B' adds no condition here, so models are found too.
    if (type == 'P') {
      sc.addCondition("model_YN", 1, "N", 9);
    }
    if (excludeConversionOfCustomerID > 0) {
      sc.addCondition("excludeConversionOfCustomerID", 1, Long.valueOf(excludeConversionOfCustomerID), 9);
    }
    if (filterForPriceListPerCustomer > 0) {
      sc.addCondition("priceListPerCustomer_ID", 1, Long.valueOf(filterForPriceListPerCustomer), 9);
    }
    // Example: pack type 0 adds a condition, while the default -1 leaves the search open.
    if (filterForPackType >= 0) {
      sc.addCondition("packType", 1, Integer.valueOf(filterForPackType), 9);
    }
    if (filterForInternalBU > 0) {
      sc.addCondition("internalProcessingBU_ID", 1, Long.valueOf(filterForInternalBU), 9);
    }
    if (filterForProcessingBU > 0) {
      sc.addCondition("processingBU_ID", 1, Long.valueOf(filterForProcessingBU), 9);
    }
    if (filterForDefaultOrProcessingOrInvoiceingBusinessUnitId > 0) {
      sc.addCondition("defaultOrProcessingOrInvoicingBU_ID", 1,
          Long.valueOf(filterForDefaultOrProcessingOrInvoiceingBusinessUnitId), 9);
    }
    if (filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId > 0) {
      sc.addCondition("defaultOrProcessingOrInvoicingOrInternalBU_ID", 1,
          Long.valueOf(filterForDefaultOrProcessingOrInvoiceingOrInternalBusinessUnitId), 9);
    }
    if (filterInternalProcessingCurrentBU) {
      sc.addCondition("internalProcessingBU_ID", 1, Long.valueOf(currentBU), 9);
    }
    if (filterForMultiPlantSetting) {
      sc.addCondition("multiPlantBU_ID", 1, Long.valueOf(currentBU), 9);
    }
    if (searchWithoutProductGroups) {
      sc.addCondition("searchWithoutProductGroups", 1, Boolean.TRUE, 9);
    }
    if (filterForProdSizeAggSupplProdSize) {
      sc.addCondition("prodSizeAggSupplProdSize", 1, Boolean.TRUE, 9);
    }
    if (filterForSupplierForAggSupplierProduct > 0) {
      sc.addCondition("supplierForAggSupplierProduct_ID", 1, Long.valueOf(filterForSupplierForAggSupplierProduct), 9);
    }
    if (filterForActiveOnStockProduct) {
      sc.addCondition("activeOnStockProduct", 1, Boolean.TRUE, 9);
    }
    if (searchForRecordPassiveStock) {
      sc.addCondition("recordPassiveStock", 1, "Y", 9);
    }
    if (filterForSupplierProduct > 0) {
      sc.addCondition("aggSupplierProduct_ID", 1, Long.valueOf(filterForSupplierProduct), 9);
    }
    // The copy is returned with the conditions added. Callers such as getPersistentObjectForCode
    // may add more conditions to it.
    return sc;
  }

  /** Rows of the search dialog: code and description. */
  static class ProductSearchTableModel extends ABSPOTableModel {

    private transient ABSResourceBundle res = ABSResourceBundle.getBundle("Product_Res");

    public int getColumnCount() {
      return 2;
    }

    public String getColumnName(int col) {
      // Any column other than 0 is treated as the description.
      return col == 0 ? res.getString("lblCode_Text") : res.getString("lblDescription_Text");
    }

    public String getColumnProperty(int col) {
      return col == 0 ? "code" : "description";
    }

    public Object getValueAt(int row, int col) {
      Product p = (Product) getObjectAt(row);
      // A row without an object shows as empty rather than failing.
      if (p == null) {
        return null;
      }
      return col == 0 ? p.getCode() : description(p);
    }
  }

  /** The description of the product in the user's language (products have no description of their own row). */
  static String description(Product p) {
    // Returns null when the product has no description in the current language; the description is
    // looked up twice.
    return p.getDescription(ABSSettings.getCurrentLanguage()) != null ? p.getDescription(ABSSettings.getCurrentLanguage()).getDescription() : null;
  }
}
