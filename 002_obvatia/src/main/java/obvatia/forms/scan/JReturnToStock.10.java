package obvatia.forms.scan;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.Product;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.NonUniqueItem;
import obvatia.bl.scan.ScanException;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueORPack;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.forms.garment.QualityGradeComboBox;
import obvatia.forms.garment.ReasonCodeComboBox;
import obvatia.forms.garment.RowLocationButton;
import obvatia.forms.product.ProductComboBox;
import obvatia.forms.product.SizeDefinitionComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.JIDCodeField;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.button.JABSOKButton;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStyleProperties;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import java.beans.PropertyChangeEvent;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * Screen for returning scanned unique items and selected non-unique items to stock or to rag.
 * Fields ending in NU belong to the non-unique tab and mirror the unique-tab fields of the same
 * name.
 */
public class JReturnToStock extends JABSPresentationObject implements ABSProcessListener {

  private transient ABSResourceBundle res;
  public JIDCodeField txtPrimaryID;
  JTextField txtCustomerOwned;
  ReasonCodeComboBox cmbReason;
  JABSRealTextField txtResidualValue;
  ABSRBBtnGroup btnReturnToStock;
  JABSCheckBox cbRelatedToCustomer;
  QualityGradeComboBox cmbStockGrade;
  SizeDefinitionComboBox cmbSize;
  JABSComboBox cmbWaist;
  JABSComboBox cmbLength;
  RagReasonComboBox cmbRagReason;
  JABSOKButton btnReturn;
  JABSRedisplayField txtRow;
  JABSRedisplayField txtLocation;
  JABSRedisplayField txtArea;
  RowLocationButton btnRowLocation;
  ArrayList<QualityGrade> qualityGrades;
  UniqueItem uniqueitem;
  boolean pants;
  boolean pantsNU;
  JABSRealTextField txtReplacePrice;
  JABSRedisplayField txtCurrency;
  StockAvailableDTO currentStockAvailableDTO;
  JABSCustomerSearchField srfCustomer;
  ProductComboBox cmbProduct;
  SizeDefinitionComboBox cmbSizeDefinition;
  NonUniqueItemsTable garmentsTable;
  ReasonCodeComboBox cmbReasonNU;
  JABSRealTextField txtResidualValueNU;
  ABSRBBtnGroup btnReturnToStockNU;
  JABSCheckBox cbRelatedToCustomerNU;
  QualityGradeComboBox cmbStockGradeNU;
  SizeDefinitionComboBox cmbSizeNU;
  JABSComboBox cmbWaistNU;
  JABSComboBox cmbLengthNU;
  RagReasonComboBox cmbRagReasonNU;
  JABSRedisplayField txtRowNU;
  JABSRedisplayField txtLocationNU;
  JABSRedisplayField txtAreaNU;
  RowLocationButton btnRowLocationNU;
  JABSOKButton btnReturnNU;
  WearerInventory wearerInventory;
  boolean isFlagPrevReasonCode = false;
  JTabbedPane tabbedPanel;
  JABSRealTextField txtReplacePriceNU;
  JABSRedisplayField txtCurrencyNU;
  boolean stockRoomModule;
  private ArrayList<StockRoomLocation> stockRoomLocations;
  ArrayList scanFlags;
  ReasonCode prevReasonCode;
  int prevAction = 1;
  private boolean hasCustomerProductConversion;
  private boolean isProductConverted;
  private boolean isLST;
  JABSRedisplayField txtQtyOrdered;
  long stockAvailable;
  private int useStockRoomLocationArea;
  private boolean hasResidualValueHistory;

  /**
   * This Method is invoked when a GUI field is changed
   *
   * @param evt the event that is fired
   */
  @Override
  public void propertyChange(PropertyChangeEvent evt) {
    // evt may be null when this is called directly to refresh button states. Only the checks that
    // don't depend on a source or property name run then.
    if (evt != null) {
      super.propertyChange(evt);
    }
    // Both row-location buttons start disabled on every change. Any state they had from an earlier
    // event is reset before the fields are re-evaluated.
    if (btnRowLocation != null) {
      btnRowLocation.setEnabled(false);
    }
    if (btnRowLocationNU != null) {
      btnRowLocationNU.setEnabled(false);
    }
    // Components are not built yet. Everything below dereferences the unique-tab controls.
    if (btnReturn == null) {
      return;
    }
    if (stockRoomModule) {
      // A row-location choice on the unique tab is copied into stockRoomLocations. The Return
      // button check below depends on that list.
      if (evt != null && evt.getPropertyName().equals("rowLocation")) {
        stockRoomLocations = btnRowLocation.getSelectedLocations();
        displayRowLocationInfo(stockRoomLocations, true);

        // For LST, the quantity ordered against reservations for this product, size, stockroom and
        // grade priority is shown. It is highlighted when it exceeds stockAvailable, for example 5
        // ordered against 3 available.
        if (isLST && btnRowLocation.getStockRoom() != null && cmbStockGrade.getSelectedItem() != null) {
          long qtyOrdered = determineOrderedQtyByReservation(uniqueitem.getProduct().getID(), uniqueitem.getSizeDefinition().getID(), btnRowLocation.getStockRoom().getID(), ((QualityGrade)cmbStockGrade.getSelectedItem()).getPriority(), uniqueitem.getID());
          txtQtyOrdered.setText(qtyOrdered + "");
          if (qtyOrdered > stockAvailable) {
            txtQtyOrdered.setBackground(ABSStyleProperties.NEW_YELLOW_COLOR);
          }
        }
      }
      if (evt != null && evt.getPropertyName().equals("rowLocationNU")) {
        stockRoomLocations = btnRowLocationNU.getSelectedLocations();
        displayRowLocationInfo(stockRoomLocations, false);
      }


      // The row-location picker receives its search criteria only when returning to stock and
      // every mandatory grade and size field is set. For pants both length and waist must be
      // chosen.
      if (btnReturnToStock.getSelectedValue() == 1 &&  //to stock
          uniqueitem != null &&    // the item is valid
          cmbStockGrade.getSelectedItem() != null &&    // All non nullable fields have been filled
          ((pants && cmbLength.getSelectedItem() != null &&
          cmbWaist.getSelectedItem() != null) || (!pants && cmbSize.getSelectedItem() != null))) {

        Customer custRelated = null;
        if (cbRelatedToCustomer.isSelected()) {
          custRelated = uniqueitem.getRelatedCustomer();
        }
        // For pants the size definition passed on is the length selection, not the waist. The
        // quantity is always 1 for a unique item.
        btnRowLocation.setFields(uniqueitem.getProduct(), (SizeDefinition)
                                 (pants ? cmbLength.getSelectedItem() : cmbSize.getSelectedItem()), custRelated,
                                 txtCustomerOwned.isVisible(),
                                 (QualityGrade)cmbStockGrade.getSelectedItem(),
                                 1);

      }


    }
    if (evt != null && evt.getSource() == txtResidualValue &&
        evt.getPropertyName().equals("text")) {
      displayReplacementPrice();
    }
    if (evt != null && evt.getSource() == txtResidualValueNU &&
        evt.getPropertyName().equals("text")) {
      displayReplacementPriceNU();
    }

    // Changing the stock grade may change dependent fields. That runs before the Return button is
    // re-evaluated so the check sees the result.
    if (evt != null && evt.getSource() == cmbStockGrade) {
      actionStockGradeSelected();
    }
    // Return stays disabled unless every check below passes. Value 1 of the action group means to
    // stock; any other value means rag, which needs only a rag reason.
    btnReturn.setEnabled(false);
    boolean allFilled = true;
    if (cmbReason.getSelectedItem() == null) {
      allFilled = false;
    }
    if (btnReturnToStock.getSelectedValue() == 1) {
      if (cmbStockGrade.getSelectedItem() == null) {
        allFilled = false;
      }
      if (pants && cmbWaist.getSelectedItem() == null) {
        allFilled = false;
      }
      if (pants && cmbLength.getSelectedItem() == null) {
        allFilled = false;
      }
      if (!pants && cmbSize.getSelectedItem() == null) {
        allFilled = false;
      }
      // With the stock room module, at least one location must be selected before a to-stock
      // return.
      if (stockRoomModule && (stockRoomLocations == null ||
                              stockRoomLocations.size() == 0)) {
        allFilled = false;
      }
    }
    else {
      if (cmbRagReason.getSelectedItem() == null) {
        allFilled = false;
      }
    }
    if (allFilled) {
      btnReturn.setEnabled(true);
    }

    // The non-unique tab may not exist. The unique-tab state above is already final by this point.
    if (btnReturnNU == null) {
      return;
    }
    if (stockRoomModule && garmentsTable != null) {
      // Quantity is the number of ticked rows in the garments table. It is passed to the location
      // picker, so 3 ticked rows ask for room for 3 items.
      int quantity = 0;
      ArrayList dataArray = garmentsTable.getTableModel().getDataArray();
      if (dataArray != null) {
        Iterator it = dataArray.iterator();
        while (it.hasNext()) {
          NonUniqueItem obj = (NonUniqueItem) it.next();
          if (obj.isSelected()) {
            quantity++;
          }
        }
      }
      // Needs a selected wearer inventory as well as the same grade and size rules as the unique
      // tab.
      if (btnRowLocationNU != null && //component exists
          wearerInventory != null && //Wearer has been selected
          btnReturnToStockNU.getSelectedValue() == 1 && //to stock
          cmbStockGradeNU.getSelectedItem() != null && //All non nullable fields have been filled
          ((pantsNU && cmbLengthNU.getSelectedItem() != null && cmbWaistNU.getSelectedItem() != null) ||
          (!pantsNU && cmbSizeNU.getSelectedItem() != null))) {

        btnRowLocationNU.setFields(wearerInventory.getProduct(),
                                   (SizeDefinition)
                                   (pantsNU ? cmbLengthNU.getSelectedItem() : cmbSizeNU.getSelectedItem()),
                                   cbRelatedToCustomerNU.isSelected() ? srfCustomer.getSelectedCustomer() : null,
                                   false,
                                   (QualityGrade)cmbStockGradeNU.getSelectedItem(),
                                   quantity);


      }
    }
    btnReturnNU.setEnabled(false);
    boolean allFilledNU = true;
    if (cmbReasonNU.getSelectedItem() == null) {
      allFilledNU = false;
    }
    if (btnReturnToStockNU.getSelectedValue() == 1) {
      if (cmbStockGradeNU.getSelectedItem() == null) {
        allFilledNU = false;
      }
      if (pantsNU && cmbWaistNU.getSelectedItem() == null) {
        allFilledNU = false;
      }
      if (pantsNU && cmbLengthNU.getSelectedItem() == null) {
        allFilledNU = false;
      }
      if (!pantsNU && cmbSizeNU.getSelectedItem() == null) {
        allFilledNU = false;
      }
      if (stockRoomModule && btnRowLocationNU.getSelectedLocations() == null) {
        allFilledNU = false;
      }
    }
    else {
      if (cmbRagReasonNU.getSelectedItem() == null) {
        allFilledNU = false;
      }
    }
    if (allFilledNU) {
      btnReturnNU.setEnabled(true);
    }
  }

  /**
   * unique chooses which tab's fields are filled. Fields are cleared first, so an empty or null
   * list leaves them blank. The area field is touched only when useStockRoomLocationArea is 1.
   */
  protected void displayRowLocationInfo(ArrayList<StockRoomLocation> stockRoomLocations, boolean unique) {
    if (unique) {
      txtRow.setText("");
      txtLocation.setText("");
      if (useStockRoomLocationArea == 1) txtArea.setText("");
      if (stockRoomLocations != null && stockRoomLocations.size() > 0) {
        // The unique tab shows only the first location of the list.
        StockRoomLocation srl = stockRoomLocations.get(0);
        txtRow.setText(srl.getRowCode());
        txtLocation.setText(srl.getLocationCode());
        if (useStockRoomLocationArea == 1) txtArea.setText(srl.getAreaCode());
      }
    }
    else {
      txtRowNU.setText("");
      txtLocationNU.setText("");
      if (useStockRoomLocationArea == 1) txtAreaNU.setText("");
      if (stockRoomLocations != null && stockRoomLocations.size() > 0) {
        if (stockRoomLocations.size() == 1) {
          StockRoomLocation srl = stockRoomLocations.get(0);
          txtRowNU.setText(srl.getRowCode());
          txtLocationNU.setText(srl.getLocationCode());
          if (useStockRoomLocationArea == 1) txtAreaNU.setText(srl.getAreaCode());
        }
        else { //more than 1
          txtRowNU.setText(res.getString(" txtRowNU_Text"));
          txtLocationNU.setText(res.getString(" txtRowNU_Text"));
          if (useStockRoomLocationArea == 1)
            txtAreaNU.setText(res.getString(" txtRowNU_Text"));
        }
      }
    }
  }

  /**
   * Receives a unique item, requests the full item for return to stock from the server and displays it
   * @param ui UniqueItem - the item to display
   * @return true if the object can be displayed,false otherwise
   */
  public boolean setUniqueItemFromMaintainUnique(UniqueItem ui) {
    // The ID field is made editable so it can be set programmatically, then locked again below.
    txtPrimaryID.setEditable(true);
    try {
      UniqueItem uniqueItem = (UniqueItem) ProxyAppServer.getInstance().
          getScanMgr().getUniqueItemForReturnToStock(ui.getPrimaryID());
      setCurrentObject(uniqueItem);
      txtPrimaryID.setText(uniqueItem.getPrimaryID());
    }
    catch (Exception e) {
      // A ScanException means the item cannot be returned. The form is cleared and the caller gets
      // false. Any other failure falls back to showing the item as passed in.
      if (e instanceof ScanException) {
        JOptionPane.showMessageDialog(this, e.getMessage(),
                                      res.getString("msgError"),
                                      JOptionPane.ERROR_MESSAGE);
        setCurrentObject(null);
        txtPrimaryID.setText("");
        ExceptionHandler.handle(e);
        return false;
      }
      setCurrentObject(ui);
      txtPrimaryID.setText(ui.getPrimaryID());
      ExceptionHandler.handle(e);
    }
    // Once an item comes from maintenance, tab 1 is disabled and scanning stops by locking the ID
    // field and closing the com ports. A failure to close the ports is only logged.
    tabbedPanel.setEnabledAt(1, false);
    txtPrimaryID.setEditable(false);
    try {
      txtPrimaryID.closeComPorts();
    }
    catch (Exception ex) {
      ExceptionHandler.handleWithLogOnly(ex, "Error");
    }

    if (getParentDataEntryForm() instanceof ReturnToStockForm) {
      ReasonCode rc = ( (ReturnToStockForm)getParentDataEntryForm()).
          getDefaultReasonCodeFromFlags(ui.getAllUniqueItemFlags());
      // Once any item has produced a flag-based reason code, the flag stays set. From then on a
      // null result is also applied, replacing the earlier default instead of reusing the previous
      // reason.
      if (rc != null) {
        isFlagPrevReasonCode = true;
      }
      if ( (rc == null && isFlagPrevReasonCode) ||
          rc != null) {
        setDefaultReasonCode(rc);
      }
      else {
        // With no flag-based code, the last chosen reason is reused only when the selected action
        // matches the one it was chosen for.
        if (prevAction == btnReturnToStock.getSelectedValue()) {
          setDefaultReasonCode(prevReasonCode);
        }
      }
    }
    return true;
  }

  /**
   * Forces rag. To-stock is disabled and rag is kept enabled so the user cannot switch back.
   */
  public void selectRagAndDisableOptions() {
    btnReturnToStock.getRBButton(2).setSelected(true);
    btnReturnToStock.getRBButton(1).setEnabled(false);
    btnReturnToStock.getRBButton(2).setEnabled(true);
  }

  /**
   * @param scanFlags ArrayList
   */
  public void setAllScanFlags(ArrayList scanFlags) {
    this.scanFlags = scanFlags;
  }

  /**
   * For each item scanned checks the PLPC
   * @param ui UniqueItem
   * @return int, 0 = Ok; -1 = No Plpc or return to stock not allowed; -2 = special size, rag only; -3 = rag only
   */
  protected int checkPLPC(UniqueItem ui) {
    if (ui.getCustomer() == null) {
      return 0;
    }
    ProductListPerCustomer plpc = null;
    long productID = ui.getProduct().getID();
    try {
      // If the item is part of an OR pack with its own product, the pack product is used for the
      // price list lookup.
      UniqueORPack uniqueORPack =
          ProxyAppServer.getInstance().getOrsMgr().isORPackContents(true, ui
          .getID(), true);
      if (uniqueORPack != null && uniqueORPack.getProduct() != null) {
        productID = uniqueORPack.getProduct().getID();
      }

      // A list entry for the item's finishing method is preferred. Without one, the lookup is
      // repeated with -1 as the finishing method.
      if (ui.getFinishingMethod() != null) {
        plpc = ProxyAppServer.getInstance().getContractMgr().
            getProductListPerCustomerAndProductSize(
            ui.getCustomer().getID(),
            productID,
            ui.getSizeDefinition().getID(),
            ui.getFinishingMethod().getID(),
            ABSUtil.fromDateToLong(null));
      }

      if (plpc == null) {
        plpc = ProxyAppServer.getInstance().getContractMgr().
            getProductListPerCustomerAndProductSize(
            ui.getCustomer().getID(),
            productID,
            ui.getSizeDefinition().getID(),
            -1L,
            ABSUtil.fromDateToLong(null));
      }
      if (plpc != null && hasCustomerProductConversion) {
        isProductConverted = ProxyAppServer.getInstance().getProductMgr().
            existsProductConversionForSourcePlpc(plpc.getID());
      }

      // Leased or customer-owned items are refused when the entry has billing method 5 and does
      // not allow return to stock.
      if ((ui.getLeaseWeeks() != null || ui.isCustomerOwned()) &&
          plpc != null &&
          plpc.getBillingMethod() == 5 &&
          !plpc.isReturnStockAllowed()) {
        return -1;
      }

      // With no list entry, an item with a substitute product is still accepted.
      if (plpc == null) {
        if (ui.getSubstituteProduct() != null) {
          return 0;
        }
        return -1;
      }
      if (plpc.getAllowReturnToStock() == 2) {
        return -3;
      }
      if (plpc.getAllowReturnToStock() == 1) {
        // Value 1 restricts return for special sizes only. Value 2 always restricts to rag.
        ProductSize ps = (ProductSize) (Object) plpc.getSizeDefinition();
        if (ps.isSpecialSize()) {
          return -2;
        }
      }
    }
    catch (Exception e) {
      ExceptionHandler.handle(e);

    }

    return 0;

  }

  /**
   * Displays the replacement price of the scanned unique item
   */
  public void displayReplacementPrice() {
    Customer cust = uniqueitem.getCustomer();
    boolean loadCurrency = false;
    // An unassigned pool item uses its last customer. That customer's currency is loaded from the
    // server before use.
    if (cust == null && uniqueitem.getPoolItem() == 1 &&
        uniqueitem.getRelatedCustomer() == null) {
      cust = uniqueitem.getLastCustomer();
      loadCurrency = true;
    }
    txtReplacePrice.setEnabled(false);
    // To stock shows a price only when residual value history exists. Rag computes it from the
    // residual percentage.
    switch (btnReturnToStock.getSelectedValue()) {
      case 1: {
        if (hasResidualValueHistory) {
          txtReplacePrice.setValue(determineReplacementPrice());
          txtCurrency.setText(cust != null ? cust.getCurrency().getCode() : "");
        }
        else {
          txtReplacePrice.setText("");
          txtCurrency.setText("");
        }
        break;
      }
      case 2: {
        // No price is shown for a zero residual value, a customer-owned item or an item with no
        // customer.
        if (txtResidualValue.getValue() == 0 ||
            uniqueitem.isCustomerOwned() ||
            cust == null) {
          txtReplacePrice.setText("");
          txtCurrency.setText("");
        }
        else {
          if (loadCurrency) {
            try {
              cust.setCurrency(ProxyAppServer.getInstance().getCustomerMgr().
                               getCustomerCurrency(cust.getID()));
            }
            catch (Exception e) {
              ExceptionHandler.handleWithLogOnly(e, "Error");
            }
          }
          txtCurrency.setText(cust.getCurrency().getCode());
          txtReplacePrice.setFractionDigits(cust.getCurrency().getDecimals());
          // Leased items take the stored residual amount. Other items take the type-3 price times
          // the residual percentage, so a price of 40 at 25 gives 10. With no price the value is
          // 0.
          if (uniqueitem.getLeaseWeeks() != null) { //Product is billed by leasing
            txtReplacePrice.setValue(uniqueitem.getResidualValueAmount()); //take the value from the uniqueitem
          }
          else { //Not billed by leasing
            ProductListPerCustomer plpc = new ProductListPerCustomer();
            plpc.setBillingMethod(1);
            plpc.setCustomer(cust);
            plpc.setProduct(uniqueitem.getProduct());
            plpc.setSizeDefinition(uniqueitem.getSizeDefinition());
            if (uniqueitem.getFinishingMethod() != null) {
              plpc.setFinishingMethod(uniqueitem.getFinishingMethod());
            }
            GenericPrice price = null;
            try {
              price = ProxyAppServer.getInstance().getContractMgr().
                  findPrice(3, plpc,
                            ABSUtil.fromDateToLong( (new Date(System.
                  currentTimeMillis()))));
            }
            catch (Exception e) {
              ExceptionHandler.handle(e);
            }
            if (price != null) {
              txtReplacePrice.setValue(price.getPrice() * txtResidualValue.getValue() / 100.0);
            }
            else {
              txtReplacePrice.setValue(0.0);
            }
            // When history exists it overrides the computed value. The percentage result is only
            // an intermediate value.
            if (hasResidualValueHistory) {
              txtReplacePrice.setValue(determineReplacementPrice());
            }
          }
        }
        break;

      }
      default:
        break;
    }

  }

  /**
   * Displays the replacement price of the selected non unique items
   */
  public void displayReplacementPriceNU() {
    switch (btnReturnToStockNU.getSelectedValue()) {
      case 1: {
        txtReplacePriceNU.setText("");
        txtCurrencyNU.setText("");
        break;
      }
      case 2: {
        if (txtResidualValueNU.getValue() == 0 ||
            srfCustomer.getSelectedCustomer() == null) {
          txtReplacePriceNU.setText("");
          txtCurrencyNU.setText("");
        }
        else {
          // A currency lookup failure is reported, but the price is still computed with the
          // field's current decimals.
          try {
            Currency currency = ProxyAppServer.getInstance().getCustomerMgr().
                getCustomerCurrency(srfCustomer.getSelectedCustomer().getID());
            txtCurrencyNU.setText(currency.getCode());
            txtReplacePriceNU.setFractionDigits(currency.getDecimals());
          }
          catch (Exception e) {
            ExceptionHandler.handle(e);
          }

          ProductListPerCustomer plpc = new ProductListPerCustomer();
          plpc.setBillingMethod(1);
          plpc.setCustomer(srfCustomer.getSelectedCustomer());
          plpc.setProduct( (Product) cmbProduct.getSelectedItem());
          plpc.setSizeDefinition( (SizeDefinition) cmbSizeDefinition.
                                 getSelectedItem());

          GenericPrice price = null;
          try {
            price = ProxyAppServer.getInstance().getContractMgr().findPrice(
                3,
                plpc,
                ABSUtil.fromDateToLong( (new Date(System.
                currentTimeMillis()))));

          }
          catch (Exception e) {
            ExceptionHandler.handle(e);
          }
          if (price != null) {
            txtReplacePriceNU.setValue(price.getPrice() * txtResidualValueNU.
                                       getValue() / 100.0);
          }
          else
            txtReplacePriceNU.setValue(0.0);
        }
        break;

      }
      default:
        break;
    }
  }

  private QualityGrade determineNextGrade(QualityGrade currentGrade) {
    // A product default grade always wins over stepping to the next grade.
    if (uniqueitem != null &&
        uniqueitem.getProduct().getDefaultQualityGrade() != null) {
      return uniqueitem.getProduct().getDefaultQualityGrade();
    }
    if (currentGrade == null) {
      return null;
    }
    QualityGrade grade = null;
    // The next grade has priority one higher than the current grade. If several grades match, the
    // last one in the list is used. If none matches, the grade stays the same, which also covers
    // the last grade.
    for (Iterator<QualityGrade> it = qualityGrades.iterator(); it.hasNext(); ) {
      QualityGrade qg = it.next();
      if (qg.getPriority() == currentGrade.getPriority() + 1) {
        grade = qg;
      }
    }
    if (grade == null) {
      grade = currentGrade;
    }
    return grade;
  }

  protected boolean isSameStockAvailableDTO(long customerID, boolean customerOwned, long productID,
      long sizeDefinitionID, int priority, boolean onlyNonUnique, boolean addModif, boolean isBillToCustomer,
      long prefferedStockroomID, boolean woForWearers) {
    // With no cached DTO this always reports false, so the caller has to load one. All ten
    // criteria must match exactly for the cached result to be reused.
    if (currentStockAvailableDTO == null) {
      return false;
    }
    boolean b = currentStockAvailableDTO.getCustomerID() == customerID
        && currentStockAvailableDTO.isCustomerOwned() == customerOwned
        && currentStockAvailableDTO.getProductID() == productID
        && currentStockAvailableDTO.getSizeDefinitionID() == sizeDefinitionID
        && currentStockAvailableDTO.getPriority() == priority
        && currentStockAvailableDTO.isOnlyNonUnique() == onlyNonUnique
        && currentStockAvailableDTO.isAddModif() == addModif
        && currentStockAvailableDTO.isBillToCustomer() == isBillToCustomer
        && currentStockAvailableDTO.getPrefferedStockroomID() == prefferedStockroomID
        && currentStockAvailableDTO.isWoForWearers() == woForWearers;
    return b;
  }

}
