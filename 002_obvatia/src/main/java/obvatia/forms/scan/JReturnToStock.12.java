package obvatia.forms.scan;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.OOSAction;
import obvatia.bl.garment.OOSRestriction;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.StockroomOOSActions;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.NonUniqueItem;
import obvatia.bl.scan.UniqueItem;
import obvatia.dto.DTONumber;
import obvatia.forms.MainFrame;
import obvatia.forms.customer.JABSRedisplayCustomer;
import obvatia.forms.garment.QualityGradeComboBox;
import obvatia.forms.garment.ReasonCodeComboBox;
import obvatia.forms.garment.RowLocationButton;
import obvatia.forms.product.ProductComboBox;
import obvatia.forms.product.SizeDefinitionComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.button.JABSOKButton;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStyleProperties;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import java.awt.Color;
import java.awt.Frame;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import javax.swing.UIManager;

// Form for returning unique and non-unique items to stock or ragging them.
public class JReturnToStock extends JABSPresentationObject implements ABSProcessListener {

   private transient ABSResourceBundle res;

  private ReasonCode defaultReasonCode = null;
  private boolean isVEN;

  long stockAvailable;
  JABSRedisplayField txtProduct;
  JABSRedisplayField txtSize;
  JABSRedisplayCustomer txtCustomerU;
  ReasonCodeComboBox cmbReason;
  JABSRealTextField txtResidualValue;
  JABSRealTextField txtCalculatedValue;
  ABSRBBtnGroup btnReturnToStock;
  QualityGradeComboBox cmbStockGrade;
  SizeDefinitionComboBox cmbSize;
  RagReasonComboBox cmbRagReason;
  JABSCheckBox cbLinearDepreciation;
  JABSOKButton btnReturn;
  RowLocationButton btnRowLocation;
  UniqueItem uniqueitem;

  // non-unique scan
  ProductComboBox cmbProduct;
  SizeDefinitionComboBox cmbSizeNU;
  NonUniqueItemsTable garmentsTable;
  ReasonCodeComboBox cmbReasonNU;
  ABSRBBtnGroup btnReturnToStockNU;
  QualityGradeComboBox cmbStockGradeNU;
  RagReasonComboBox cmbRagReasonNU;
  RowLocationButton btnRowLocationNU;
  WearerEmployment wearerEmployment;

  JABSOKButton btnReturnNU;

  WearerInventory wearerInventory;

  DetachEmblemDialog detachEmblemDlg;
  ProductListPerCustomer plpcNU;

  private boolean prevLinearDepreciation;

  private int confirmPickNoScan;

  private boolean hasPSPOOS;
  private OOSRestriction oosRestriction;
  private boolean isOutOfService = false;

  private JReasonCodePane reasonPane;

  private Frame parentFrame;


 public void actionDetachEmblemsNU() {
    // Only one emblem dialog is kept; an earlier one is disposed before a new one is built.
    if (detachEmblemDlg != null) {
      detachEmblemDlg.dispose();
    }
    try {
      // The wearer inventory's emblem template wins; the customer product list's template is used
      // only when the inventory has none.
      EmblemTemplate et = wearerInventory.getEmblemTemplate();
      if (et == null) {
        et = plpcNU.getEmblemTemplate();
      }
      ArrayList<NonUniqueItem> dataArray = garmentsTable.getTableModel().getDataArray();
      // Only selected rows count, so qty is 0 when nothing is selected or the table has no data.
      int qty = 0;
      if (dataArray != null) {
        Iterator<NonUniqueItem> it = dataArray.iterator();
        while (it.hasNext()) {
          NonUniqueItem obj = (NonUniqueItem) it.next();
          if (obj.isSelected()) {
            qty++;
          }
        }
      }
      // dialog mode depends on the return-to-stock selection
      detachEmblemDlg = new DetachEmblemDialog(MainFrame.getInstance(),
                                                this,
                                                null, et, qty,
                                                btnReturnToStockNU.
                                                getSelectedValue() == 1 ?
                                                2 : 4);
    }
    catch (Exception e) {
      // If building the dialog fails (including a null wearerInventory, plpcNU or table model),
      // the return still proceeds, with no emblem detachment chosen.
      actionReturnToStockOrRagReasonNU(null);
    }
  }

  public void setCustomerField(Customer customer) {
    txtCustomerU.setCustomer(customer);
  }

  public void setDefaultReasonCode(ReasonCode rc) {
    defaultReasonCode = rc;
    if (rc == null) {
      cmbReason.clearField();
      return;
    }
    cmbReason.setSelectedItem(rc);
  }

  /**
   * Picks the reason code from the flag with the lowest priority number among selected rows,
   * taking the later flag start date on a tie; null when no selected row has a flag with a default
   * reason code.
   */
  private ReasonCode getDefaultReasonCodeForNonUnique() {
    ReasonCode rc = null;
    ArrayList<NonUniqueItem> dataArray = garmentsTable.getTableModel().getDataArray();
    if (dataArray != null) {
      NonUniqueItem obj = null;
      // 99 works as "no priority yet" only for flag priorities below 99; the rc == null test below
      // still lets the first match win whatever its priority.
      short highestFlagPriority = 99;
      Date mostRecentFlagStartDate = ABSUtil.getABSMinDate();
      Iterator<NonUniqueItem> it = dataArray.iterator();
      while (it.hasNext()) {
        Flag flag = null;
        Date flagStartDate = null;
        obj = it.next();
        // A flag on the item itself wins over the wearer's flag, and the wearer's flag wins over
        // the employment's flag.
        if (obj.getFlag() != null) {
          flag = obj.getFlag();
          flagStartDate = obj.getFlagStartDate();
        }
        else if (wearerEmployment != null && wearerEmployment.getWearer() != null && wearerEmployment.getWearer().getFlag() != null) {
          flag = wearerEmployment.getWearer().getFlag();
          flagStartDate = wearerEmployment.getWearer().getFlagStartDate();
        }
        else if (wearerEmployment != null && wearerEmployment.getFlag() != null) {
          flag = wearerEmployment.getFlag();
          flagStartDate = wearerEmployment.getFlagStartDate();
        }
        if (obj.isSelected() && flag != null && flag.getDefaultReasonCode() != null) {
          // Example: flags of priority 3 and 1 give the reason code of the priority 1 flag; two
          // priority 2 flags give the one with the later start date.
          boolean thisIsTheOne =
                rc == null ||
                flag.getPriority() < highestFlagPriority ||
                flag.getPriority() == highestFlagPriority &&
                ABSUtil.compareSQLDates(flagStartDate, mostRecentFlagStartDate) >
                0;
          if (thisIsTheOne) {
            rc = flag.getDefaultReasonCode();
            highestFlagPriority = flag.getPriority();
            mostRecentFlagStartDate = flagStartDate;
          }
        }
      }
    }
    return rc;
  }

  // DTO class
  private static class StockAvailableDTO extends DTONumber {
    private long customerID;
    private boolean customerOwned;
    private long productID;
    private long sizeDefinitionID;
    private int priority;
    private boolean onlyNonUnique;
    private boolean addModif;
    private boolean isBillToCustomer;
    private long prefferedStockroomID;
    private boolean woForWearers;
    private long stockAvailable;

    public StockAvailableDTO(long customerID, boolean customerOwned,
                             long productID, long sizeDefinitionID,
                             int priority, boolean onlyNonUnique,
                             boolean addModif, boolean isBillToCustomer, long prefferedStockroomID, boolean woForWearers) {
      this.customerID = customerID;
      this.customerOwned = customerOwned;
      this.productID = productID;
      this.sizeDefinitionID = sizeDefinitionID;
      this.priority = priority;
      this.onlyNonUnique = onlyNonUnique;
      this.addModif = addModif;
      this.isBillToCustomer = isBillToCustomer;
      this.prefferedStockroomID = prefferedStockroomID;
      this.woForWearers = woForWearers;
    }

    private void setCustomerID(long customerID) {
      this.customerID = customerID;
    }

    private long getCustomerID() {
      return customerID;
    }

    private void setCustomerOwned(boolean customerOwned) {
      this.customerOwned = customerOwned;
    }

    private boolean isCustomerOwned() {
      return customerOwned;
    }

    private void setProductID(long productID) {
      this.productID = productID;
    }

    private long getProductID() {
      return productID;
    }

    private void setSizeDefinitionID(long sizeDefinitionID) {
      this.sizeDefinitionID = sizeDefinitionID;
    }

    private long getSizeDefinitionID() {
      return sizeDefinitionID;
    }

    private void setPriority(int priority) {
      this.priority = priority;
    }

    private int getPriority() {
      return priority;
    }

    private void setOnlyNonUnique(boolean onlyNonUnique) {
      this.onlyNonUnique = onlyNonUnique;
    }

    private boolean isOnlyNonUnique() {
      return onlyNonUnique;
    }

    private void setAddModif(boolean addModif) {
      this.addModif = addModif;
    }

    private boolean isAddModif() {
      return addModif;
    }

    private void setIsBillToCustomer(boolean isBillToCustomer) {
      this.isBillToCustomer = isBillToCustomer;
    }

    private boolean isBillToCustomer() {
      return isBillToCustomer;
    }
    private void setPrefferedStockroomID(long prefferedStockroomID)
    {
       this.prefferedStockroomID = prefferedStockroomID;
    }

    private long getPrefferedStockroomID()
    {
       return prefferedStockroomID;
    }
    private void setWoForWearers(boolean woForWearers)
    {
       this.woForWearers = woForWearers;
    }

    private boolean isWoForWearers()
    {
       return woForWearers;
    }

    private void setStockAvailable(long stockAvailable)
    {
       this.stockAvailable = stockAvailable;
    }

    private long getStockAvailable()
    {
       return stockAvailable;
    }

  }
  // END DTO class

  private long determineOrderedQty(long productId, long sizeDefinitionId,
                                   long srOrBuId, int qgPriority,
                                   long uiId) {
    // Returns 0 when the server call fails, after the error has been reported.
    long ret = 0;
    try {
      ret = ProxyAppServer.getInstance().getGarmentMgr().
          getOrderedQty(productId, sizeDefinitionId, srOrBuId, qgPriority, uiId);
    }
    catch (Exception e) {
      ExceptionHandler.handle(e);
    }

    return ret;
  }

  private long determineOrderedQtyByReservation(long productId,
                                                long sizeDefinitionId,
                                                long stockroomId,
                                                int qualityGradePriority,
                                                long uniqueItemId){

    // Returns 0 when the server call fails, after the error has been reported.
    long quantity = 0;
    try{
      quantity = ProxyAppServer.getInstance().getGarmentMgr()
          .getOrderedQtyByReservation(productId, sizeDefinitionId, stockroomId, qualityGradePriority, uniqueItemId);
    }
    catch (Exception exception){
      ExceptionHandler.handle(exception);
    }

    return quantity;
  }


  /**
   * Carries an ID, a whole number and a double together in one object.
   */
  private static class DTONumberDouble extends DTONumber {
    double numberDouble;

    public DTONumberDouble(long ID, long number, double numberDouble) {
      super.setID(ID);
      super.setNumber(number);
      this.numberDouble = numberDouble;
    }

    private void setNumberDouble(double numberDouble) {
      this.numberDouble = numberDouble;
    }

    private double getNumberDouble() {
      return numberDouble;
    }
  }

  private void actionLinearDepreciation() {
    // The residual value is recomputed before the enabled state changes and is written to the
    // field in every case, even when the checkbox is disabled.
    double resVal = determineResidualValue(uniqueitem);
    if (cbLinearDepreciation.isEnabled()) {

      // Manual entry is locked for linear depreciation, customer-owned items, status 25, and
      // status 10 when confirmPickNoScan is 1; && binds tighter than ||, so the confirmPickNoScan
      // test applies only to status 10.
      if (cbLinearDepreciation.isSelected() || uniqueitem.isCustomerOwned() ||
          uniqueitem.getStatus().getCode().equals("25") ||
          uniqueitem.getStatus().getCode().equals("10") &&
          confirmPickNoScan == 1) {
        txtResidualValue.setEnabled(false);
      }
      else {
        // Otherwise manual entry is allowed only for items without lease weeks.
        txtResidualValue.setEnabled(uniqueitem.getLeaseWeeks() == null &&
                                     !(isVEN && cbLinearDepreciation.isSelected()));
      }
      prevLinearDepreciation = cbLinearDepreciation.isSelected();

    }
    txtResidualValue.setValue(resVal);
    // The calculated value mirrors the residual value as it stands after the update above.
    txtCalculatedValue.setValue(txtResidualValue.getValue());
    displayReplacementPrice();
  }

  /**
   * 0 and 1 are the unique-item reason and rag reason boxes, 2 and 3 their non-unique
   * counterparts.
   */
  private void openReasonPane(int reasonCodeComboBox) {
    switch (reasonCodeComboBox) {
      case 0:
        reasonPane = new JReasonCodePane(getParentFrame(), cmbReason,
                                          cmbReason.getDataArray());
        reasonPane.setTitle(res.getString("lblReason_Text"));
        break;
      case 1:
        reasonPane = new JReasonCodePane(getParentFrame(), cmbRagReason,
                                          cmbRagReason.getDataArray());
        reasonPane.setTitle(res.getString("lblRagReason_Text"));
        break;
      case 2:
        reasonPane = new JReasonCodePane(getParentFrame(), cmbReasonNU,
                                          cmbReasonNU.getDataArray());
        reasonPane.setTitle(res.getString("lblReason_Text"));
        break;
      case 3:
        reasonPane = new JReasonCodePane(getParentFrame(), cmbRagReasonNU,
                                          cmbRagReasonNU.getDataArray());
        reasonPane.setTitle(res.getString("lblRagReason_Text"));
        break;
      // Any other value leaves reasonPane as it was, so the lines below reuse the previous pane,
      // or throw when none exists yet.
      default:
        break;
    }
    reasonPane.setLocationRelativeTo(parentFrame);
    reasonPane.setVisible(true);
  }

  private void colorFieldsForOOSAndDenySaving() {
    txtProduct.setBackgroundNoRestrictions(ABSStyleProperties.NEW_RED_COLOR);
    txtSize.setBackgroundNoRestrictions(ABSStyleProperties.NEW_RED_COLOR);
    // The disabled text colour is set as well because these editors show their text while
    // disabled, and white keeps it readable on red.
    cmbSize.comboBoxEditor.txtEditor.setBackground(ABSStyleProperties.
                                                   NEW_RED_COLOR);
    cmbSize.comboBoxEditor.txtEditor.setDisabledTextColor(Color.WHITE);
    cmbStockGrade.comboBoxEditor.txtEditor.setBackground(ABSStyleProperties.
        NEW_RED_COLOR);
    cmbStockGrade.comboBoxEditor.txtEditor.setDisabledTextColor(Color.WHITE);

    txtProduct.setToolTipText(res.getString("toolTipOutOfService"));
    cmbSize.setToolTipText(res.getString("toolTipOutOfService"));
    cmbStockGrade.setToolTipText(res.getString("toolTipOutOfService"));
  }

  private void colorFieldsForNotOOSAndAllowSaving() {
    txtProduct.setBackgroundNoRestrictions(UIManager.getColor(
        "TextField.backgroundG"));
    txtSize.setBackgroundNoRestrictions(UIManager.getColor(
        "TextField.backgroundG"));
    // Restores the look-and-feel colours, so this undoes colorFieldsForOOSAndDenySaving.
    cmbSize.comboBoxEditor.txtEditor.setBackground(UIManager.getColor(
        "ComboBox.disabledBackground"));
    cmbSize.comboBoxEditor.txtEditor.setDisabledTextColor(UIManager.getColor(
        "TextField.foreground"));
    cmbStockGrade.comboBoxEditor.txtEditor.setBackground(UIManager.getColor(
        "ComboBox.disabledBackground"));
    cmbStockGrade.comboBoxEditor.txtEditor.setDisabledTextColor(UIManager.
        getColor("TextField.foreground"));

    txtProduct.setToolTipText(null);
    cmbSize.setToolTipText(null);
    cmbStockGrade.setToolTipText(null);
  }

  private void checkOOS() {
    // The out-of-service check is skipped when return-to-stock selection 2 is chosen.
    if (btnReturnToStock.getSelectedValue() == 2) {
      return;
    }
    // The check runs only when hasPSPOOS is set and product, size, grade and stockroom are all
    // known; otherwise the field colours and button state are left as they were.
    if (!hasPSPOOS || uniqueitem.getProduct() == null ||
        cmbSize.getSelectedItem() == null ||
        cmbStockGrade.getSelectedItem() == null ||
        btnRowLocation.getStockRoom() == null) {
      return;
    }
    boolean isOOS = false;
    try {
      isOOS = ProxyAppServer.getInstance().getStockRoomMgr()
          .checkOutOfService(btnRowLocation.getStockRoom().getID(),
                             uniqueitem.getProduct().getID(),
                             ( (SizeDefinition) cmbSize.getSelectedItem()).getID(),
                             ( (QualityGrade) cmbStockGrade.getSelectedItem()).
                             getID(),
                             null, -1);
      // Set only when the call succeeds, so a failure leaves the earlier value.
      isOutOfService = isOOS;
    }
    catch (Exception ex) {
      ExceptionHandler.handle(ex);
      ex.printStackTrace();
      isOOS = false;
    }
    if (isOOS) {
      colorFieldsForOOSAndDenySaving();

      oosRestriction = getStockRoomOOSRestriction(btnRowLocation.getStockRoom().
          getID(),
          OOSAction.ACTION_RECEIVE_ITEMS_ON_STOCK);

      // -1 stands for "no restriction configured for receiving items on stock".
      int restriction = oosRestriction != null ?
          (int) oosRestriction.getID() : -1;
      // restriction 2 blocks returning to this stockroom
      if (restriction == 2) {
        // This branch only disables; the button is not re-enabled here when the stockroom is no
        // longer out of service.
        btnReturn.setEnabled(false);
      }
      btnRowLocation.setOosRestriction(restriction);

    }
    else {
      colorFieldsForNotOOSAndAllowSaving();
    }
  }

  /**
   * Returns the restriction configured for the given action in the stockroom, the first match when
   * several exist, or null when none matches or the lookup fails.
   */
  public OOSRestriction getStockRoomOOSRestriction(long stockroomID,
      long oosActionID) {
    try {
      ArrayList<StockroomOOSActions> list = (ArrayList<StockroomOOSActions>) ProxyAppServer.getInstance().
                             getStockRoomMgr().
                             getAllStockroomOOSActions(stockroomID);
      for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
        StockroomOOSActions sooa = (StockroomOOSActions) iterator.next();
        if (sooa.getOOSAction().getID() == oosActionID) {
          return sooa.getOOSRestriction();
        }
      }
    }
    catch (Exception ex) {
      ExceptionHandler.handle(ex);
    }
    return null;
  }

  private void checkOOSForNU() {
    // Same preconditions as checkOOS, with the product taken from the product box; unlike
    // checkOOS, the return-to-stock selection is not checked here.
    if (!hasPSPOOS ||
        (cmbProduct.getSelectedItem() == null ||
         cmbSizeNU.getSelectedItem() == null) ||
        cmbStockGradeNU.getSelectedItem() == null ||
        btnRowLocationNU.getStockRoom() == null) {
      return;
    }
    boolean isOOS = false;
    try {
      isOOS = ProxyAppServer.getInstance().getStockRoomMgr()
          .checkOutOfService(btnRowLocationNU.getStockRoom().getID(),
                             ( (Product) cmbProduct.getSelectedItem()).getID(),
                             ( (SizeDefinition) cmbSizeNU.getSelectedItem()).
                             getID(),
                             ( (QualityGrade) cmbStockGradeNU.getSelectedItem()).
                             getID(),
                             null, -1);
      isOutOfService = isOOS;
    }
    catch (Exception ex) {
      ExceptionHandler.handle(ex);
      ex.printStackTrace();
      isOOS = false;
    }
    if (isOOS) {
      colorFieldsForOOSAndDenySavingNU();
      oosRestriction = getStockRoomOOSRestriction(btnRowLocationNU.
          getStockRoom().getID(),
          OOSAction.ACTION_RECEIVE_ITEMS_ON_STOCK);

      // -1 stands for "no restriction configured for receiving items on stock".
      int restriction = oosRestriction != null ?
          (int) oosRestriction.getID() : -1;

      // restriction 2 blocks returning to this stockroom
      if (restriction == 2) {
        // This branch only disables; the button is not re-enabled here when the stockroom is no
        // longer out of service.
        btnReturnNU.setEnabled(false);
      }
      btnRowLocationNU.setOosRestriction(restriction);

    }
    else {
      // Unlike checkOOS, the non-unique path clears the stored restriction when the stock is in
      // service.
      oosRestriction = null;
      colorFieldsForNotOOSAndAllowSavingNU();
    }
  }

  private void colorFieldsForOOSAndDenySavingNU() {
    // The disabled text colour is set as well because these editors show their text while
    // disabled, and white keeps it readable on red.
    cmbProduct.comboBoxEditor.txtEditor.setBackground(ABSStyleProperties.
        NEW_RED_COLOR);
    cmbProduct.comboBoxEditor.txtEditor.setDisabledTextColor(Color.WHITE);
    cmbSizeNU.comboBoxEditor.txtEditor.setBackground(ABSStyleProperties.
                                                     NEW_RED_COLOR);
    cmbSizeNU.comboBoxEditor.txtEditor.setDisabledTextColor(Color.WHITE);
    cmbStockGradeNU.comboBoxEditor.txtEditor.setBackground(ABSStyleProperties.
        NEW_RED_COLOR);
    cmbStockGradeNU.comboBoxEditor.txtEditor.setDisabledTextColor(Color.WHITE);

    cmbProduct.setToolTipText(res.getString("toolTipOutOfService"));
    cmbSizeNU.setToolTipText(res.getString("toolTipOutOfService"));
    cmbStockGradeNU.setToolTipText(res.getString("toolTipOutOfService"));
  }

  private void colorFieldsForNotOOSAndAllowSavingNU() {
    // Restores the look-and-feel colours, so this undoes colorFieldsForOOSAndDenySavingNU.
    cmbProduct.comboBoxEditor.txtEditor.setBackground(UIManager.getColor(
        "ComboBox.disabledBackground"));
    cmbProduct.comboBoxEditor.txtEditor.setDisabledTextColor(UIManager.
        getColor("TextField.foreground"));
    cmbSizeNU.comboBoxEditor.txtEditor.setBackground(UIManager.getColor(
        "ComboBox.disabledBackground"));
    cmbSizeNU.comboBoxEditor.txtEditor.setDisabledTextColor(UIManager.getColor(
        "TextField.foreground"));
    cmbStockGradeNU.comboBoxEditor.txtEditor.setBackground(UIManager.getColor(
        "ComboBox.disabledBackground"));
    cmbStockGradeNU.comboBoxEditor.txtEditor.setDisabledTextColor(UIManager.
        getColor("TextField.foreground"));

    cmbProduct.setToolTipText(null);
    cmbSizeNU.setToolTipText(null);
    cmbStockGradeNU.setToolTipText(null);
  }

  /**
   * Holds the inputs for a row location lookup; the location list starts as null until set.
   */
  private static class RowLocationFieldsDTO extends DTONumber {
    private Product product;
    private SizeDefinition sizeDefinition;
    private Customer customerRelated;
    private boolean customerOwned;
    private QualityGrade qualityGrade;
    private int qtyRequired;
    private ArrayList<StockRoomLocation> stockRoomLocationList;

    public RowLocationFieldsDTO(Product product,
                                SizeDefinition sizeDefinition,
                                Customer customerRelated, boolean customerOwned,
                                QualityGrade qualityGrade, int qtyRequired) {
      this.product = product;
      this.sizeDefinition = sizeDefinition;
      this.customerRelated = customerRelated;
      this.customerOwned = customerOwned;
      this.qualityGrade = qualityGrade;
      this.qtyRequired = qtyRequired;
    }

    public void setProduct(Product product) {
      this.product = product;
    }

    public Product getProduct() {
      return product;
    }

    public void setSizeDefinition(SizeDefinition sizeDefinition) {
      this.sizeDefinition = sizeDefinition;
    }

    public SizeDefinition getSizeDefinition() {
      return sizeDefinition;
    }

    public void setCustomerRelated(Customer customerRelated) {
      this.customerRelated = customerRelated;
    }

    public Customer getCustomerRelated() {
      return customerRelated;
    }

    public void setCustomerOwned(boolean customerOwned) {
      this.customerOwned = customerOwned;
    }

    public boolean isCustomerOwned() {
      return customerOwned;
    }

    public void setQualityGrade(QualityGrade qualityGrade) {
      this.qualityGrade = qualityGrade;
    }

    public QualityGrade getQualityGrade() {
      return qualityGrade;
    }

    public void setQtyRequired(int qtyRequired) {
      this.qtyRequired = qtyRequired;
    }

    public int getQtyRequired() {
      return qtyRequired;
    }

    public void setStockRoomLocationList(ArrayList<StockRoomLocation> stockRoomLocationList) {
      this.stockRoomLocationList = stockRoomLocationList;
    }

    public ArrayList<StockRoomLocation> getStockRoomLocationList() {
      return stockRoomLocationList;
    }
  }

}
