package obvatia.forms.scan;
import obvatia.bl.customer.CustomerCode;
import obvatia.forms.customer.JABSCustomerSearchField;
import obvatia.forms.customer.JABSRedisplayCustomer;
import obvatia.forms.garment.JABSWearerEmploymentSearchField;
import obvatia.forms.garment.QualityGradeComboBox;
import obvatia.forms.garment.ReasonCodeComboBox;
import obvatia.forms.garment.RowLocationButton;
import obvatia.forms.product.ProductComboBox;
import obvatia.forms.product.SizeDefinitionComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.scan.JIDCodeField;
import obvatia.scan.JIDCodeLabel;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSComboBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.button.JABSButton;
import obvatia.swing.button.JABSCancelButton;
import obvatia.swing.button.JABSOKButton;
import obvatia.util.ABSProcessListener;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Screen for returning scanned garments to stock or sending them to rag, with one tab for uniquely
 * identified items and one for non-unique items chosen by customer, wearer, product and size.
 */
public class JReturnToStock extends JABSPresentationObject
    implements ABSProcessListener
{
  // Attributes
  private transient ABSResourceBundle res;
  
  JIDCodeLabel lblPrimaryID;
  public JIDCodeField txtPrimaryID;
  public JPanel northPanel;
  JABSFaddingLabel titleItemDetails;
  JABSFaddingLabel titleModifications;
  JLabel lblProductSize;
  JABSRedisplayField txtProduct;
  JABSRedisplayField txtSize;  
  JLabel lblSupplier;
  JABSRedisplayField txtSupplier;
  JLabel lblCustomerU;
  JABSRedisplayCustomer txtCustomerU;  
  JLabel lblWearerU;
  JABSRedisplayField txtWearerU;
  JLabel lblLastScanDate;
  JABSDateField txtLastScanDate;
  JTextField txtCustomerOwned;
  JLabel lblAgeInWeeks;
  JABSRedisplayField txtAgeInWeeks;
  JLabel lblNoWashes;
  JABSRedisplayField txtNoWashes;
  JABSRedisplayField txtModification1;
  JABSRedisplayField txtModification2;
  JABSRedisplayField txtModification3;
  JLabel lblThereticalGrade1;
  JLabel lblThereticalGrade2;
  JABSRedisplayField txtQualityGrade1;
  JABSRedisplayField txtQualityGrade2;
  JABSFaddingLabel titleReason;
  JABSFaddingLabel titleValue;
  JLabel lblReason;
  JABSButton btnReason;
  ReasonCodeComboBox cmbReason;
  JLabel lblResidualValue;
  JABSRealTextField txtResidualValue;
  JLabel lblCalculatedValue;
  JABSRealTextField txtCalculatedValue;
  JLabel lblAction;
  ABSRBBtnGroup btnAction;
  JABSFaddingLabel titleReturn;
  JABSFaddingLabel titleRag;  
  ABSRBBtnGroup btnReturnToStock;
  JLabel lblGrade;
  JABSCheckBox cbRelatedToCustomer;
  QualityGradeComboBox cmbStockGrade;  
  JLabel lblStockGrade;  
  JLabel lblSize;
  SizeDefinitionComboBox cmbSize;
  JLabel lblWaist;
  JABSComboBox cmbWaist;
  JLabel lblLength;
  JABSComboBox cmbLength;
  JLabel lblRagReason;
  JABSButton btnRagReason;
  RagReasonComboBox cmbRagReason;
  JABSCheckBox cbLinearDepreciation;
  JABSOKButton btnReturn;
  JABSCancelButton btnCancel;  
  
  JABSButton btnClearModifications;
  JABSButton btnWorkOrder;
  
  JLabel lblRowLocation;
  JABSRedisplayField txtRow;
  JABSRedisplayField txtLocation;
  JABSRedisplayField txtArea;
  RowLocationButton  btnRowLocation;
  
  ABSGridBagPanel uniquePanel;
  
  JLabel lblReplacePrice;
  JABSRealTextField txtReplacePrice;
  JABSRedisplayField txtCurrency;
  
  JLabel lblCustomer;
  JABSCustomerSearchField srfCustomer;
  JLabel lblWearer;
  JABSWearerEmploymentSearchField srfWearer;
  JLabel lblProduct;
  ProductComboBox cmbProduct;
  JLabel lblSizeDefinition;
  SizeDefinitionComboBox cmbSizeDefinition;
    
  JABSRedisplayField txtModificationNU1;
  JABSRedisplayField txtModificationNU2;
  JABSRedisplayField txtModificationNU3;
    
  NonUniqueItemsTable garmentsTable;  
  JABSFaddingLabel titleReasonNU;
  JABSFaddingLabel titleValueNU;
  JLabel lblReasonNU;
  JABSButton btnReasonNU;
  ReasonCodeComboBox cmbReasonNU;
  JLabel lblResidualValueNU;
  JABSRealTextField txtResidualValueNU;
  JLabel lblCalculatedValueNU;
  JABSRealTextField txtCalculatedValueNU;
  JLabel lblActionNU;
  ABSRBBtnGroup btnActionNU;
  JABSFaddingLabel titleReturnNU;
  JABSFaddingLabel titleRagNU;
  ABSRBBtnGroup btnReturnToStockNU;
  JLabel lblGradeNU;
  JABSCheckBox cbRelatedToCustomerNU;  
  QualityGradeComboBox cmbStockGradeNU;  
  JLabel lblSizeNU;
  SizeDefinitionComboBox cmbSizeNU;
  JLabel lblWaistNU;
  JABSComboBox cmbWaistNU;
  JLabel lblLengthNU;
  JABSComboBox cmbLengthNU;    
  JLabel lblRagReasonNU;
  JABSButton btnRagReasonNU;
  RagReasonComboBox cmbRagReasonNU;    
  JLabel lblStockGradeNU;   
  
  JLabel lblRowLocationNU;
  JABSRedisplayField txtRowNU;
  JABSRedisplayField txtLocationNU;
  JABSRedisplayField txtAreaNU;
  RowLocationButton btnRowLocationNU;  
  
  ABSGridBagPanel nonuniquePanel;   
  
  /**
   * Builds both tabs. All module and setting lookups run first, because the layout below branches
   * on the flags they set. Each lookup has its own try block, so one failed server call leaves
   * only its own flag at the fallback value and the others still load.
   */
  protected void jbInit()
  {    
    //checking if stockroom module implemented
    stockRoomModule = false;
    try {
      stockRoomModule = ProxyAppServer.getInstance().hasModule(ABSSettings.
          getCurrentBusinessUnit().getPlant().getCode(), "MAG");
      
      // This sits in the same try as the stockroom check, so if the stockroom lookup throws, this
      // flag is never read from the server.
      createWearerGarmBudgetTrans = ProxyAppServer.getInstance().hasModule(
          ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
          "WEARERGARMENTSBUDGET");
    } catch (Exception e) {
      // A failed licence lookup shows a dialog to the user, while the other module checks below
      // only log.
      ExceptionHandler.handleWithDialog(e, res.getString("msgLicence_for_stockroom"));
    }
    
    //Determine whether the customer is BNL
    try { 
         // Compared ignoring case, unlike isBNL further down, which uses an exact equals on the
         // same short name. The two flags can differ if the name's case does not match.
         isBNLCustomer = CustomerCode.BNL.getCode().equalsIgnoreCase(ProxyAppServer.getInstance().getCompanyShortName());
      } catch (Exception ex) { 
      	 isBNLCustomer = false;
      	 ExceptionHandler.handle(ex);
      }  
   
      //checking if PHASEINOUTPLPC module implemented
      hasCustomerProductConversion = false;
      try {
        hasCustomerProductConversion = ProxyAppServer.getInstance().hasModule(
            ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
            "PHASEINOUTPLPC");
      } catch (Exception ex) {
        ExceptionHandler.handleWithLogOnly(ex, "Cannot check module PHASEINOUTPLPC");
      }
    
    //checking if module implemented
    hasINTERNALCALC = false;
    try
    {
      hasINTERNALCALC = ProxyAppServer.getInstance().hasModule(ABSSettings
        .getCurrentBusinessUnit().getPlant().getCode(), "INTERNALCALC");
    }
    catch (Exception ex)
    {
      ExceptionHandler.handleWithLogOnly(ex, "Cannot check module INTERNALCALC");
    }
    
    bRedisplayRoute = false;
    try{
      bRedisplayRoute = ProxyAppServer.getInstance().getBooleanSettingValue("SCANBYROUTE");
    } catch (Exception e){
      ExceptionHandler.handle(e); 
    }  
    // True only when INTERNALCALC is licensed and the database uses overall unique garment IDs.
    // Because of &&, the database setting is not queried when the module is missing.
    hasInternalCalcAndOverallUniqueID = false;
    try {
      hasInternalCalcAndOverallUniqueID = ProxyAppServer.getInstance()
          .hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),
      "INTERNALCALC") && ProxyAppServer.getInstance().getAppServerMgr().isDatabaseSettingsOverAllUniqueGarmentID();
    } catch (Exception e) {
      ExceptionHandler.handle(e);
    }
    //checking for Residual Value History Module
    hasResidualValueHistory = false;
    try{
      hasResidualValueHistory = ProxyAppServer.getInstance().hasModule(
          ABSSettings.getCurrentBusinessUnit().getPlant().getCode(),"RESIDUALVALUEHISTORY");
    } catch (Exception e) {
      ExceptionHandler.handle(e);
    }
    
    hasPSPOOS = false;
    try {
      hasPSPOOS = ProxyAppServer.getInstance().hasModule(
          ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "PSPOOS");
    } catch (Exception e) {
      ExceptionHandler.handle(e);
    }
    
    try {
      iItemValue = ProxyAppServer.getInstance().getIntegerSettingValue("ITEMVALUE");
      // This shares a try with ITEMVALUE, so if reading ITEMVALUE throws, the admin flag is never
      // read and the fallback below applies.
      bcurrentUserAdmin = ProxyAppServer.getInstance().getSysUserProfile().isSysadmin();
    }
    catch (Exception e) {
      // Falls back to 1, which shows the replacement price to every user in both tabs.
      iItemValue = 1;
      ExceptionHandler.handle(e);
    }
    
  //get setting OUTOFCIRCACTION and check its default value
    try
    {
      iOutOfCircAction = ProxyAppServer.getInstance()
            .getIntegerSettingValue("OUTOFCIRCACTION");
      // True when OUTOFCIRCACTION has a value set explicitly rather than the default.
      isFixedOutOfCircAction = !ProxyAppServer.getInstance().isSettingUsedAsDefault
                        ("OUTOFCIRCACTION");      
    }
    catch (Exception e)
    {
      ExceptionHandler.handle(e);
    }
    
    try
    {
      iEditModifications = ProxyAppServer.getInstance()
            .getIntegerSettingValue("EDITMODIFICATIONS");
    }
    catch (Exception e)
    {
      ExceptionHandler.handle(e);
    }
    
    try
    {
      SHOWDEFAULTRETURNGRADE = ProxyAppServer.getInstance()
            .getIntegerSettingValue("SHOWDEFAULTRETURNGRADE");
    }
    catch (Exception e)
    {
      ExceptionHandler.handle(e);
    }
    
    try
    {
      settingRECEIVESTOCKROOMSELECTION = ProxyAppServer.getInstance()
            .getIntegerSettingValue("RECEIVESTOCKROOMSELECTION");
    }
    catch (Exception e)
    {
      ExceptionHandler.handle(e);
    }
    
    try{
      isBNL = ProxyAppServer.getInstance().getCompanyShortName().equals("BNL");
    }catch (Exception ex){
      isBNL = false;
      ExceptionHandler.handle(ex);
    }
    
    try{
      // The cast unboxes to boolean. A missing value or a value of another type throws, and the
      // catch turns that into false without logging.
      allowFreeInventorySetting = (Boolean)ProxyAppServer.getInstance().
              getSettingValue(ABSSettings.getCurrentBusinessUnit().getPlant(), "ALLOWFREEINVENTORY");
    }catch (Exception ex){
      allowFreeInventorySetting = false;
    }
    
    try{
      allowReplaceFreeInventorySetting = (Integer)ProxyAppServer.getInstance().
              getSettingValue(ABSSettings.getCurrentBusinessUnit().getPlant(), "ALLOWREPLACEFREEINVENTORY");
      // If the value read above fails, the catch sets 0 and treats the setting as default, so both
      // fields stay consistent with each other.
      isDefaultAllowReplaceFreeInventorySetting = ProxyAppServer.getInstance().
              isSettingUsedAsDefault("ALLOWREPLACEFREEINVENTORY");
    }catch (Exception ex){
    	allowReplaceFreeInventorySetting = 0;
    	isDefaultAllowReplaceFreeInventorySetting = true;
    }
    
    try
    {
      confirmPickNoScan = ProxyAppServer.getInstance().getIntegerSettingValue("CONFIRMPICKNOSCAN");        
    }
    catch (Exception ex)
    {
      // Logged only, with 0 as the fallback, so a failed lookup does not interrupt opening the
      // screen.
      ExceptionHandler.handleWithLogOnly(ex, res.getString("Error"));
      confirmPickNoScan = 0;
    }
    
    try {
      isLST = ProxyAppServer.getInstance().getCompanyShortName().equals("LST");
    } catch (Exception ex) {
      isLST = false;
      ExceptionHandler.handle(ex);
    }
    
    try {
      isDFD = ProxyAppServer.getInstance().getCompanyShortName().equals("DFD");
    } catch (Exception ex) {
      isDFD = false;
      ExceptionHandler.handle(ex);
    } 
    
    try {
      isVEN = ProxyAppServer.getInstance().getCompanyShortName().equals("VEN");
    } catch (Exception ex) {
      isVEN = false;
      ExceptionHandler.handle(ex);
    }
    //------------------------------------------------------------------------------------
    initializeUnique();
    initializeNonUnique();
    
    // Scan field row, placed above the unique tab only.
    northPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));    
    northPanel.add(lblPrimaryID);
    northPanel.add(txtPrimaryID);
    
    uniquePanel = new ABSGridBagPanel(); 
    ABSGridBagPanel pRoute = new ABSGridBagPanel();    
        
    // Grid calls take row, column, then optional width and height in cells. For example, (1, 1, 7,
    // 1) spans columns 1 to 7 of row 1.
    uniquePanel.addFilledComponent(titleItemDetails, 1, 1, 7, 1, GridBagConstraints.HORIZONTAL);
    
    pRoute.addComponent(lblRoute, 4, 7, 1, 1);
    pRoute.addFilledComponent(txtRoute, 4, 8, 1, 1, GridBagConstraints.HORIZONTAL);    
    
    ABSGridBagPanel pCalcValue = new ABSGridBagPanel();
    pCalcValue.addComponent(lblResidualValue, 1, 1);
    pCalcValue.addComponent(txtResidualValue, 1, 2);
    pCalcValue.addComponent(new JLabel("%       "), 1, 3);
    pCalcValue.addComponent(lblCalculatedValue, 1, 4);
    pCalcValue.addFilledComponent(txtCalculatedValue, 1, 5, 1, 1, GridBagConstraints.HORIZONTAL);        
    pCalcValue.addComponent(new JLabel("%"), 1, 6);
        
    //items details
    uniquePanel.addComponent(lblProductSize, 2, 1);
    // With EasyCare, the product field narrows from 5 columns to 3, which frees column 6 for the
    // EasyCare residual value label.
    if (!hasEasyCare)
      uniquePanel.addFilledComponent(txtProduct, 2, 2, 5, 1, GridBagConstraints.HORIZONTAL);
    else
    {
      uniquePanel.addFilledComponent(txtProduct, 2, 2, 3, 1, GridBagConstraints.HORIZONTAL);
      uniquePanel.addComponent(lblEasyCareResidualValueU, 2, 6);
    }
    uniquePanel.addFilledComponent(txtSize, 2, 7, 1, 1, GridBagConstraints.HORIZONTAL);
    uniquePanel.addComponent(lblSupplier, 3, 1);
    uniquePanel.addFilledComponent(txtSupplier, 3, 2, 5, 1, GridBagConstraints.HORIZONTAL);
    uniquePanel.addComponent(lblCustomerU, 4, 1);
    uniquePanel.addFilledComponent(txtCustomerU, 4, 2, 5, 1, GridBagConstraints.HORIZONTAL);
    uniquePanel.addComponent(lblWearerU, 5, 1);
    uniquePanel.addFilledComponent(txtWearerU, 5, 2, 3, 1, GridBagConstraints.HORIZONTAL);
    uniquePanel.addComponent(lblLastScanDate, 6, 1);
    uniquePanel.addFilledComponent(txtLastScanDate, 6, 2, 3, 1, GridBagConstraints.HORIZONTAL);
    uniquePanel.addFilledComponent(txtCustomerOwned, 3, 7, 1, 1, GridBagConstraints.HORIZONTAL);
    // The route panel takes row 4, column 7, which is otherwise free in the item details block.
    if(bRedisplayRoute)
      uniquePanel.addFilledComponent(pRoute, 4, 7, 1, 1, GridBagConstraints.HORIZONTAL);
    uniquePanel.addComponent(lblAgeInWeeks, 5, 5, 1, 1);
    uniquePanel.addFilledComponent(txtAgeInWeeks, 5, 6, 1, 1, GridBagConstraints.HORIZONTAL);
    uniquePanel.addComponent(lblNoWashes, 6, 5, 1, 1);
    uniquePanel.addFilledComponent(txtNoWashes, 6, 6, 1, 1, GridBagConstraints.HORIZONTAL);
    //modifications
    uniquePanel.addFilledComponent(titleModifications, 1, 8, 3, 1, GridBagConstraints.HORIZONTAL);
    uniquePanel.addFilledComponent(txtModification1, 2, 8, 3, 1, GridBagConstraints.HORIZONTAL);
    uniquePanel.addFilledComponent(txtModification2, 3, 8, 3, 1, GridBagConstraints.HORIZONTAL);
    uniquePanel.addFilledComponent(txtModification3, 4, 8, 3, 1, GridBagConstraints.HORIZONTAL);     
    //modifications grade
    uniquePanel.addComponent(lblThereticalGrade1, 5, 7, 1, 1);
    uniquePanel.addFilledComponent(txtQualityGrade1, 5, 8, 3, 1, GridBagConstraints.HORIZONTAL);
    uniquePanel.addComponent(lblThereticalGrade2, 6, 7, 1, 1);
    uniquePanel.addFilledComponent(txtQualityGrade2, 6, 8, 3, 1, GridBagConstraints.HORIZONTAL);
    //reason
    uniquePanel.addFilledComponent(titleReason, 18, 1, 6, 1, GridBagConstraints.HORIZONTAL);
    uniquePanel.addFilledComponent(titleValue, 18, 7, 4, 1, GridBagConstraints.HORIZONTAL);
    
    // The label and the button share one cell, so only one of them is expected to be visible at a
    // time.
    uniquePanel.addComponent(lblReason, 19, 1);
    uniquePanel.addComponent(btnReason, 19, 1);
    uniquePanel.addFilledComponent(cmbReason, 19, 2, 5, 1, GridBagConstraints.HORIZONTAL);
    
    // Residual and calculated value fields, each followed by a percent label, kept as one
    // sub-panel so they stay together under the value title.
    uniquePanel.addComponent(pCalcValue, 19, 7, 6, 1);
    
    uniquePanel.addComponent(lblAction, 20, 1);
    ABSGridBagPanel actionPanel = new ABSGridBagPanel();
    // Action choices 1 to 3 sit side by side in one sub-panel spanning 10 columns.
    actionPanel.addComponent(btnAction.getRBButton(1), 1, 1);    
    actionPanel.addComponent(btnAction.getRBButton(2), 1, 2);    
    actionPanel.addComponent(btnAction.getRBButton(3), 1, 3);     
    uniquePanel.addComponent(actionPanel, 20, 2, 10, 1);
    if(stockRoomModule)
    {
      uniquePanel.addComponent(lblActualStock, 21, 9);
      uniquePanel.addComponent(txtActualStock, 21, 10);
    }
    if(isLST) {
      uniquePanel.addComponent(lblQtyOrdered, 17, 7);
      uniquePanel.addComponent(txtQtyOrdered, 17, 8, 2, 1);
    }
    //return to stock
    uniquePanel.addFilledComponent(titleReturn, 10, 1, 6, 1, GridBagConstraints.HORIZONTAL);
    uniquePanel.addFilledComponent(titleRag, 10, 7, 4, 1, GridBagConstraints.HORIZONTAL);
    
    uniquePanel.addComponent(btnReturnToStock.getRBButton(1), 11, 2, 5, 1);     
    uniquePanel.addComponent(btnReturnToStock.getRBButton(2), 11, 8, 4, 1);
    
    uniquePanel.addComponent(lblCurrentGrade, 12, 1);     
    uniquePanel.addFilledComponent(txtCurrentGrade, 12, 2, 5, 1, GridBagConstraints.HORIZONTAL);     
    uniquePanel.addComponent(lblGrade, 13, 1);     
    uniquePanel.addFilledComponent(cmbStockGrade, 13, 2, 5, 1, GridBagConstraints.HORIZONTAL);     
    
    uniquePanel.addComponent(lblStockGrade, 14, 2, 5, 1);
    
    
    
    // Waist/length and size share row 15 and the same starting cells, so only one of the two sets
    // is expected to show at a time.
    uniquePanel.addComponent(lblWaist, 15, 1);
    uniquePanel.addComponent(cmbWaist, 15, 2, 1, 1);
    uniquePanel.addComponent(lblLength, 15, 3, 1, 1);
    uniquePanel.addFilledComponent(cmbLength, 15, 4, 1, 1, GridBagConstraints.HORIZONTAL);
    
    uniquePanel.addComponent(lblSize, 15, 1);     
    uniquePanel.addFilledComponent(cmbSize, 15, 2, 3, 1, GridBagConstraints.HORIZONTAL);    
    
    uniquePanel.addFilledComponent(btnClearModifications, 15, 5, 2, 1, GridBagConstraints.HORIZONTAL);         
    uniquePanel.addComponent(cbRelatedToCustomer, 16, 2, 5, 1);     
    
    //stockroom location
    if (stockRoomModule)
    {
      // A value of 0 shows row and location only. Any other value also adds an area field in front
      // of them and narrows the button from 3 to 2 columns.
      if (useStockRoomLocationArea == 0)
      {
        uniquePanel.addComponent(lblRowLocation, 17, 1);     
        ABSGridBagPanel pRowLocation = new ABSGridBagPanel();
        pRowLocation.addComponent(txtRow, 1, 2, 1, 1);
        pRowLocation.addComponent(txtLocation, 1, 3, 1, 1);
        pRowLocation.addFilledComponent(btnRowLocation, 1, 5, 3, 1, GridBagConstraints.HORIZONTAL);
        uniquePanel.addFilledComponent(pRowLocation, 17, 2, 5, 1, GridBagConstraints.HORIZONTAL);
      }      
      else
      {
        uniquePanel.addComponent(lblRowLocation, 17, 1);     
        ABSGridBagPanel pRowLocation = new ABSGridBagPanel();
        pRowLocation.addComponent(txtArea, 1, 2, 1, 1);        
        pRowLocation.addComponent(txtRow, 1, 3, 1, 1);
        pRowLocation.addComponent(txtLocation, 1, 4, 1, 1);
        pRowLocation.addFilledComponent(btnRowLocation, 1, 6, 2, 1, GridBagConstraints.HORIZONTAL);
        uniquePanel.addFilledComponent(pRowLocation, 17, 2, 5, 1, GridBagConstraints.HORIZONTAL);
      }
    }   
           
    // The rag reason label and button share a cell, the same as the reason label and button.
    uniquePanel.addComponent(lblRagReason, 12 , 7);
    uniquePanel.addComponent(btnRagReason, 12 , 7);
    uniquePanel.addFilledComponent(cmbRagReason, 12, 8, 3, 1, GridBagConstraints.HORIZONTAL);
    if(isVEN) {
      uniquePanel.addComponent(cbLinearDepreciation, 13, 8, 5, 1);
    }  
    
    // The replacement price is shown when ITEMVALUE is 1, or when it is 2 and the user is a
    // sysadmin. Any other value hides it in both tabs.
    if ((iItemValue == 1) || ((iItemValue == 2) && (bcurrentUserAdmin)))
    {
      uniquePanel.addComponent(lblReplacePrice, 14, 7);
      uniquePanel.addComponent(txtReplacePrice, 14, 8, 2, 1);
      uniquePanel.addComponent(txtCurrency, 14, 10);
    }    
    uniquePanel.addFilledComponent(btnWorkOrder, 20, 10, 1, 1, GridBagConstraints.HORIZONTAL);
    // The Return button is anchored east so it lines up next to Cancel in column 7.
    uniquePanel.addComponent(btnReturn, 22, 2, 5, 1, GridBagConstraints.EAST, 0);
    uniquePanel.addComponent(btnCancel, 22, 7, 2, 1);
    //NON UNIQUE PANEL------------------------------------------------------------------          
    nonuniquePanel = new ABSGridBagPanel();
    
    // The non-unique tab gets its contents only when a parent data entry form exists. Otherwise
    // the tab is added empty.
    if(getParentDataEntryForm() != null) {
      nonuniquePanel.addComponent(lblCustomer, 1, 1);
      nonuniquePanel.addComponent(srfCustomer, 1, 2, 4, 1);  
      nonuniquePanel.addComponent(lblWearer, 2, 1);                  
      nonuniquePanel.addComponent(srfWearer, 2, 2, 4, 1);
      nonuniquePanel.addComponent(lblDateInactive, 2, 6, 1, 1);
      nonuniquePanel.addComponent(txtDateInactive, 2, 7, 2, 1);
      
      nonuniquePanel.addComponent(lblProduct, 3, 1);
      nonuniquePanel.addComponent(cmbProduct, 3, 2, 2, 1);
      if (hasEasyCare)
        nonuniquePanel.addComponent(lblEasyCareResidualValueNU, 3, 4, 1, 1);
      nonuniquePanel.addComponent(lblSizeDefinition, 3, 6, 1, 1);
      nonuniquePanel.addComponent(cmbSizeDefinition, 3, 7, 2, 1);
      //modifications
      nonuniquePanel.addFilledComponent(txtModificationNU1, 1, 9, 4, 1, GridBagConstraints.HORIZONTAL);
      nonuniquePanel.addFilledComponent(txtModificationNU2, 2, 9, 4, 1, GridBagConstraints.HORIZONTAL);
      nonuniquePanel.addFilledComponent(txtModificationNU3, 3, 9, 4, 1, GridBagConstraints.HORIZONTAL);     
      //Table
      nonuniquePanel.addFilledComponent(garmentsTable, 4, 1, 12, 3, GridBagConstraints.BOTH);
      //reason
      nonuniquePanel.addFilledComponent(titleReasonNU, 18, 1, 5, 1, GridBagConstraints.HORIZONTAL);
      nonuniquePanel.addFilledComponent(titleValueNU, 18, 6, 7, 1, GridBagConstraints.HORIZONTAL);
  
      nonuniquePanel.addComponent(lblReasonNU, 19, 1);
      nonuniquePanel.addComponent(btnReasonNU, 19, 1);
      nonuniquePanel.addFilledComponent(cmbReasonNU, 19, 2, 4, 1, GridBagConstraints.HORIZONTAL);
      
      nonuniquePanel.addComponent(lblResidualValueNU, 19, 6);
      nonuniquePanel.addFilledComponent(txtResidualValueNU, 19, 7, 1, 1, GridBagConstraints.HORIZONTAL);        
      JLabel lblPercent3 = new JLabel("%");
      nonuniquePanel.addComponent(lblPercent3, 19, 8, 1, 1);
      nonuniquePanel.addComponent(lblCalculatedValueNU, 19, 9, 2, 1);
      nonuniquePanel.addFilledComponent(txtCalculatedValueNU, 19, 11, 1, 1, GridBagConstraints.HORIZONTAL);                  
      JLabel lblPercent4 = new JLabel("%");
      nonuniquePanel.addComponent(lblPercent4, 19, 12, 1, 1);
      
      nonuniquePanel.addComponent(lblActionNU, 20, 1);
      ABSGridBagPanel actionPanelNU = new ABSGridBagPanel();
      actionPanelNU.addComponent(btnActionNU.getRBButton(1), 1, 1);    
      actionPanelNU.addComponent(btnActionNU.getRBButton(2), 1, 2);    
      actionPanelNU.addComponent(btnActionNU.getRBButton(3), 1, 3);     
      nonuniquePanel.addComponent(actionPanelNU, 20, 2, 10, 1);
      if(stockRoomModule)
      {
        nonuniquePanel.addComponent(lblActualStockNU, 20, 10);
        nonuniquePanel.addComponent(txtActualStockNU, 20, 11, 2, 1);
      }
      if(isLST) {
        nonuniquePanel.addComponent(lblQtyOrderedNU, 17, 7);
        nonuniquePanel.addComponent(txtQtyOrderedNU, 17, 8, 1, 1);
      }
      //return to stock
      nonuniquePanel.addFilledComponent(titleReturnNU, 11, 1, 5, 1, GridBagConstraints.HORIZONTAL);
      nonuniquePanel.addFilledComponent(titleRagNU, 11, 6, 7, 1, GridBagConstraints.HORIZONTAL);
      
      // The button-group indexes start at 1. Button 1 is return to stock and button 2 is rag,
      // placed under the matching titles.
      nonuniquePanel.addComponent(btnReturnToStockNU.getRBButton(1), 12, 2, 4, 1);     
      nonuniquePanel.addComponent(btnReturnToStockNU.getRBButton(2), 12, 7, 4, 1);
      
      nonuniquePanel.addComponent(lblGradeNU, 13, 1);     
      nonuniquePanel.addFilledComponent(cmbStockGradeNU, 13, 2, 4, 1, GridBagConstraints.HORIZONTAL);     
             
      nonuniquePanel.addComponent(lblStockGradeNU, 14, 2, 4, 1); 
      
      nonuniquePanel.addComponent(lblWaistNU, 15, 1);
      nonuniquePanel.addComponent(cmbWaistNU, 15, 2, 1, 1);
      nonuniquePanel.addComponent(lblLengthNU, 15, 3, 1, 1);
      nonuniquePanel.addFilledComponent(cmbLengthNU, 15, 4, 1, 1, GridBagConstraints.HORIZONTAL);
      
      nonuniquePanel.addComponent(lblSizeNU, 15, 1);     
      nonuniquePanel.addFilledComponent(cmbSizeNU, 15, 2, 4, 1, GridBagConstraints.HORIZONTAL);                
               
      nonuniquePanel.addComponent(cbRelatedToCustomerNU, 16, 2, 4, 1);     
      
      if (stockRoomModule)
      {
        if (useStockRoomLocationArea == 0)
        {
          nonuniquePanel.addComponent(lblRowLocationNU, 17, 1);
          nonuniquePanel.addComponent(txtRowNU, 17, 2, 1, 1);
          nonuniquePanel.addFilledComponent(txtLocationNU, 17, 3, 1, 1, GridBagConstraints.HORIZONTAL);
          nonuniquePanel.addFilledComponent(btnRowLocationNU, 17, 4, 2, 1, GridBagConstraints.HORIZONTAL);
        }
        else
        {
          nonuniquePanel.addComponent(lblRowLocationNU, 17, 1);
          nonuniquePanel.addComponent(txtAreaNU, 17, 2, 1, 1);
          nonuniquePanel.addComponent(txtRowNU, 17, 3, 1, 1);
          nonuniquePanel.addFilledComponent(txtLocationNU, 17, 4, 1, 1, GridBagConstraints.HORIZONTAL);
          nonuniquePanel.addFilledComponent(btnRowLocationNU, 17, 5, 2, 1, GridBagConstraints.HORIZONTAL);
        }
      }
      
      nonuniquePanel.addComponent(lblRagReasonNU, 13 , 6, 1, 1);
      nonuniquePanel.addComponent(btnRagReasonNU, 13 , 6, 1, 1);
      nonuniquePanel.addFilledComponent(cmbRagReasonNU, 13, 7, 6, 1, GridBagConstraints.HORIZONTAL);
      
      if ((iItemValue == 1) || ((iItemValue == 2) && (bcurrentUserAdmin)))
      {        
        nonuniquePanel.addComponent(lblReplacePriceNU, 14, 6);
        nonuniquePanel.addFilledComponent(txtReplacePriceNU, 14, 7, 2, 1, GridBagConstraints.HORIZONTAL);        
        nonuniquePanel.addComponent(txtCurrencyNU, 14, 9);
      }      
      
      nonuniquePanel.addComponent(btnReturnNU, 21, 4, 1, 1);
      nonuniquePanel.addComponent(btnCancelNU, 21, 6, 2, 1);
      //waist and length are hidden
            lblWaistNU.setVisible(false);
            cmbWaistNU.setVisible(false);
            lblLengthNU.setVisible(false);
            cmbLengthNU.setVisible(false);
    }    
    //----------------------------------------------------------------------    
        
    this.setLayout(new BorderLayout());
    tabbedPanel = new JTabbedPane();
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(northPanel, BorderLayout.NORTH);
    panel.add(uniquePanel, BorderLayout.CENTER);
    
    // Index 1 is the second tab, the non-unique one, added second below.
    tabbedPanel.addChangeListener(new ChangeListener()
    {
        public void stateChanged(ChangeEvent e)
        {
            if (tabbedPanel.getSelectedIndex()==1)
            {
                srfCustomer.setShowInstructions(true, "ReturnToStock");
            }
            
            //ask again for reason each time the tab is switched
            prevReasonCode = null;
            prevWI = -1;
        }
    });
    // Tab order matters: unique must be index 0 and non-unique index 1, because the change
    // listener above checks for index 1.
    tabbedPanel.addTab(res.getString("tabUnique"), panel);      
    
    tabbedPanel.addTab(res.getString("tabNot_Unique"), nonuniquePanel);    
    this.add(tabbedPanel, BorderLayout.CENTER);    
  }
}
