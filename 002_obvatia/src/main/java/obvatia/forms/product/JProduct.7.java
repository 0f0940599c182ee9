package obvatia.forms.product;
import obvatia.bl.customer.CustomerCode;
import obvatia.forms.billing.InvoiceColumnComboBox;
import obvatia.forms.billing.TaxGroupComboBox;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSGridBagPanel;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDescriptionField;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSStringTextField;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ExceptionHandler;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.UIManager;

/**
 * Product maintenance form. The module flags below are filled by loadModulesInfo and read while
 * the sections are built, so that method has to run before initializeGeneral for the flags to be
 * anything but their defaults.
 */
public class JProduct extends JABSPresentationObject
{
  transient ABSResourceBundle res;
  private JLabel lblLongDescription;
  public JABSDescriptionField txtLongDescription;
  private JLabel lblShortDescription;
  private JABSStringTextField txtShortDescription;
  private JLabel lblProductGroup;
  private ProductGroupComboBox cmbProductGroup;
  private JLabel lblWeighingCategory;
  private WeighingCategoryComboBox cmbWeighingCategory;
  private JABSRedisplayField txtParentProduct;
  private JLabel lblRegistrationUnit;
  private RegistrationUnitComboBox cmbRegistrationUnit;
  private JLabel lblMerchandiseType;
  private JABSOptionsComboBox cmbMerchandiseType;
  private JABSFaddingLabel lblSpecification;
  private JABSFaddingLabel lblBilling;
  private JLabel lblColor;
  private ColorComboBox cmbColor;
  private JLabel lblFabric;
  private FabricComboBox cmbFabric;
  private JLabel lblWashingProcess;
  private WashingProcessComboBox cmbWashingProcess;
  private JLabel lblEmblemSpecification;
  private EmblemSpecificationField txtEmblemSpecification;
  private JLabel lblTaxGroup;
  private TaxGroupComboBox cmbTaxGroup;
  private JABSCheckBox cbAutoReplacement;
  private JABSRealTextField txtAutoReplacement;
  private JLabel lblMinTurnAround;
  private JABSRealTextField txtMinTurnAround;
  private JABSCheckBox cbInvoiceAdjustment;
  private JLabel lblInvoiceColumn;
  private InvoiceColumnComboBox cmbInvoiceColumn;
  private JABSFaddingLabel lblGeneralTitle;
  private JABSFaddingLabel lblPurchasingCharacteristics;
  private JLabel lblMRPCode;
  private MRPCodeComboBox cmbMRPCode;
  private JLabel lblSupplier;
  private SupplierComboBox cmbSupplier;
  private boolean useInvoiceColumn;
  private transient MyItemListener myItemListener;
  private transient MyActionListener myActionListener;
  boolean useApparelInterface;
  boolean useMatStorage;
  boolean useLossForPool;
  boolean hasMisInterface;
  private boolean hasINTRASTAT;
  private boolean hasLOADOPTIMIZER;
  boolean hasPwbBasis;
  boolean hasAMTSort;
  boolean hasBATCHJOB;
  boolean isCustomerBNL;
  boolean hasBDE;
  private boolean hasLEANLIFT;
  private boolean hasBudgetBenchmark;
  private boolean hasMicross;
  private boolean hasEdiFakt;
  private boolean hasPWBSort;
  boolean isLST;
  private boolean hasModuleMULTIPLANTSETTING;
  private boolean hasModulePWBBASIS;
  private boolean hasModuleSortingSystem;
  private int addProductPerPlantSetting;
  private boolean bShowRemark;
  private boolean bShowRemarkForWeb;
  private JLabel lblProductRanking;
  private ProductRankingComboBox cmbProductRanking;
  private int minMaxQtyToDeliverSetting;
  private boolean hasModuleBKLINTERNET;
  private boolean hasExtraBags;
  private boolean hasSoilCountSizeSplit;
  private JABSCheckBox cbSizeSplit;
  private boolean hasRouteAssistant;
  private boolean hasCGPWorkspots;
  private boolean hasFlexFields;
  private boolean hasAdvancedPurchasing;

  /**
   * Loads which modules and settings are active for the current plant.
   */
  protected void loadModulesInfo()
  {
    // Each flag is cleared first so that a failed server lookup leaves the feature off, not at a
    // value from an earlier load.
    useApparelInterface = false;
    try {
      // Every module lookup is made for the plant of the current business unit, so the same user
      // can see different fields after switching units.
      useApparelInterface = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "APPARELINTERFACE");
    }
    catch (Exception ex) {
      // A failed lookup is reported but does not stop the remaining flags from loading.
      ExceptionHandler.handle(ex);
    }
    useMatStorage = false;
    try {
      useMatStorage = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "MATSTORAGE");
    }
    catch (Exception ex)
    {
      ExceptionHandler.handle(ex);
    }
    //Module Loss for Pool
    try {
      useLossForPool = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "LOSSFORPOOL");
    }
    catch (Exception e) {
      ExceptionHandler.handle(e);
    }
    hasBudgetBenchmark = false;
    try {
      hasBudgetBenchmark = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "BUDGETBENCHMARK");
    }
    catch (Exception ex)
    {
      ExceptionHandler.handle(ex);
    }
    hasMisInterface = false;
    try {
      hasMisInterface = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "MISINTERFACE");
    }
    catch (Exception e) {
      ExceptionHandler.handle(e);
    }
    hasINTRASTAT = false;
    try {
      hasINTRASTAT = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "INTRASTAT");
    }
    catch (Exception e) {
      ExceptionHandler.handle(e);
    }
    hasMicross = false;
    try{
      hasMicross = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "MICROSS");
    }
    catch (Exception ex)
    {
      ExceptionHandler.handle(ex);
    }
        
    hasEdiFakt = false;
    try{
      hasEdiFakt = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "EDIFAKT");
    }
    catch (Exception ex)
    {
      ExceptionHandler.handle(ex);
    }
    hasLOADOPTIMIZER = false;
    try{
      hasLOADOPTIMIZER = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "LOADOPTIMIZER");
    }
    catch (Exception ex)
    {
      ExceptionHandler.handle(ex);
    }
    hasPwbBasis = false;
    try{
      hasPwbBasis = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "PWBBASIS");
    }
    catch (Exception ex)
    {
      ExceptionHandler.handle(ex);
    }
        
    hasAMTSort = false;
    try {
      hasAMTSort = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "AMTSORT");
    }
    catch (Exception e) {
      ExceptionHandler.handle(e);
    }
    hasBATCHJOB = false;
    try
    {
      hasBATCHJOB = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "BATCHJOB");
    }
    catch (Exception e)
    {
      ExceptionHandler.handle(e);
    }
    isCustomerBNL = false;
    try{
      // This is not a module but the database code of the connection, compared without regard to
      // case. Any failure counts as "not this customer" and is not reported.
      isCustomerBNL = CustomerCode.BNL.getCode().equalsIgnoreCase(ProxyAppServer.getInstance().getDatabaseCode());
    }
    catch (Exception e)
    {
      isCustomerBNL = false;
    }
    hasBDE = false;
    try
    {
      hasBDE = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "BDE");
    }
    catch (Exception e) 
    {
      ExceptionHandler.handle(e);
    }
    hasLEANLIFT = false;
    try
    {
      hasLEANLIFT = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "LEANLIFT");
    }
    catch (Exception e) 
    {
      // Unlike most lookups above, this failure is swallowed without a report and the module is
      // treated as absent.
      hasLEANLIFT = false;
    }

    try{
      isLST = CustomerCode.LST.getCode().equalsIgnoreCase(ProxyAppServer.getInstance().getDatabaseCode());
    }
    catch (Exception e)
    {
      isLST = false;
    }
     
    bShowRemark = false;
    try
    {
      // This is a global boolean setting, not a per-plant module, so the plant code is not passed.
      bShowRemark = ProxyAppServer.getInstance().getBooleanSettingValue("SHOWPRODREMARKTAB");
    }
    catch (Exception e) 
    {
      bShowRemark = false;
    }
    bShowRemarkForWeb = false;
    try
    {
      bShowRemarkForWeb = ProxyAppServer.getInstance().getBooleanSettingValue("SHOWPRODREMARKWEBTAB");
    }
    catch (Exception e) 
    {
      bShowRemarkForWeb = false;
    }

    hasModuleMULTIPLANTSETTING = false;
    try{
      hasModuleMULTIPLANTSETTING = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "MULTIPLANTSETTINGS");
    }
    catch (Exception e) {
      hasModuleMULTIPLANTSETTING = false;
    }
    addProductPerPlantSetting = 0;
    try
    {
      // This is an integer setting. It stays 0 when the lookup fails, and the failure is only
      // logged, not shown to the user.
      addProductPerPlantSetting = ProxyAppServer.getInstance().getIntegerSettingValue("ADDPRODUCTPERPLANT");
    }
    catch (Exception e) {
      ExceptionHandler.handleWithLogOnly(e, e.getMessage());
    }
    // Writes the multi-plant module flag and the per-plant setting to the log, for example "true
    // 1", so their combination can be checked later.
    ExceptionHandler.addToLog(hasModuleMULTIPLANTSETTING + " " + addProductPerPlantSetting);
    minMaxQtyToDeliverSetting = 0;
    try {
      minMaxQtyToDeliverSetting = ProxyAppServer.getInstance().getIntegerSettingValue("MINMAXQTYTODELIVER");
    }
    catch (Exception e){
      // Reset explicitly so that a partly failed call still leaves 0.
      minMaxQtyToDeliverSetting = 0;
      ExceptionHandler.handleWithLogOnly(e, e.getMessage());
    }
          
    hasModulePWBBASIS = false;
    try{
      // This asks for the same module as hasPwbBasis but keeps a separate flag, which is silently
      // false on failure instead of reported.
      hasModulePWBBASIS = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "PWBBASIS");
    }
    catch (Exception e) {
      hasModulePWBBASIS = false;
    }
        
    hasModuleSortingSystem = false;
    try{
      hasModuleSortingSystem = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "SORTINGSYSTEM");
    }
    catch (Exception e) {
      hasModuleSortingSystem = false;
    }
    try {
      hasPWBSort = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "PWBSORT");
    }
    catch (Exception ex)
    {
      ExceptionHandler.handle(ex);
    }
    hasExtraBags = false;
    try
    {
      hasExtraBags = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "EXTRABAGS");
    }
    catch (Exception ex)
    {
      ExceptionHandler.handle(ex);
    }
    hasModuleBKLINTERNET = false;
    try
    {
      hasModuleBKLINTERNET = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "BKLINTERNET");
    }
    catch (Exception e)
    {
      hasModuleBKLINTERNET = false;
    }
    
    hasSoilCountSizeSplit = false;
    try {
        hasSoilCountSizeSplit = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "SOILCOUNTSIZESPLIT");
    }
    catch (Exception ex) {
        ExceptionHandler.handle(ex);
    }
    
    hasCGPWorkspots = false;
    try {
        hasCGPWorkspots = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "CGPWORKSPOTS");
    }
    catch (Exception ex) {
        ExceptionHandler.handle(ex);
    }
    hasRouteAssistant = false;
    try
    {
      // Either variant of the module switches the route-assistant feature on. The second lookup
      // runs only when the first returns false.
      hasRouteAssistant = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ROUTEASSISTANT") ||
                          ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ROUTEASSISTANTANDROID");
    }
    catch (Exception e)
    {
      ExceptionHandler.handle(e);
    }
    
    hasFlexFields = false;
    try{
      hasFlexFields = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "FLEXFIELDS");
    }
    catch (Exception e) {
      hasFlexFields = false;
    }
    
    hasAdvancedPurchasing = false;
    try{
      hasAdvancedPurchasing = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "ADVANCEDPURCHASING");
    }
    catch (Exception e) {
      hasAdvancedPurchasing = false;
    }
    
  }

  /**
   * Creates the components of the general, specification, billing and purchasing sections.
   */
  protected void initializeGeneral()
  {
    // Builds the components only. Placing them on the panel happens elsewhere. res,
    // myActionListener and myItemListener must already be set, otherwise res.getString fails and
    // the listeners added below are null.
    lblGeneralTitle = new JABSFaddingLabel(res.getString("titleGeneral"),
                             UIManager.getFont("FaddingLabel.font"));

    lblLongDescription = new JLabel();
    lblLongDescription.setText(res.getString("lblLongDescription_Text"));
    JButton btnSaveStrings = new JButton("Save translated strings");
    btnSaveStrings.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent ev) {
      }
    });
    
    txtLongDescription = new JABSDescriptionField();
    txtLongDescription.setNotNull(true);
    // The long description accepts at most 60 characters and is mandatory.
    txtLongDescription.setNoOfChars(60);
    txtLongDescription.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    lblLongDescription.setLabelFor(txtLongDescription);
    txtLongDescription.addActionListener(myActionListener);
    // Only focus loss matters here; leaving the long description field hands off to
    // onFocusLostLongDescription.
    txtLongDescription.addFocusListener(new java.awt.event.FocusListener(){
      public void focusGained(FocusEvent e)
      {
      }
      public void focusLost(FocusEvent e)
      {
        onFocusLostLongDescription(e);
      }
    });

    lblShortDescription = new JLabel();
    lblShortDescription.setText(res.getString("lblShortDescription_Text"));
    txtShortDescription = new JABSStringTextField();
    txtShortDescription.setNotNull(false);
    // The short description is optional and limited to 6 characters.
    txtShortDescription.setNoOfChars(6);
    txtShortDescription.setPreferredSize(ABSGridBagPanel.SHORT_2_FIELD);
    lblShortDescription.setLabelFor(txtShortDescription);

    lblRegistrationUnit = new JLabel();
    lblRegistrationUnit.setText(res.getString("lblRegistrationUnit_Text"));
    cmbRegistrationUnit = RegistrationUnitComboBox.createComboBox();
    // The registration units are loaded right away so the list is filled before the product group
    // can push a default into it.
    cmbRegistrationUnit.refresh();
    cmbRegistrationUnit.setNotNull(true);
    cmbRegistrationUnit.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    lblRegistrationUnit.setLabelFor(cmbRegistrationUnit);

    lblProductGroup = new JLabel();
    lblProductGroup.setText(res.getString("lblProductGroup_Text"));
    cmbProductGroup = ProductGroupComboBox.createComboBox(null);
    cmbProductGroup.setNotNull(true);
    cmbProductGroup.setPreferredSize(ABSGridBagPanel.MEDIUM_2_FIELD);
    lblProductGroup.setLabelFor(cmbProductGroup);
    // The product group reports two property changes. "default" triggers the default registration
    // unit, and "description" may prefill the long description with the group's text.
    cmbProductGroup.addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent e) {
        if (e.getPropertyName().equalsIgnoreCase("default")) {
          onDefaultRegistrationUnit();
        }
        if (e.getPropertyName().equalsIgnoreCase("description")) {
          // The prefill happens only when the checked text is non-null and empty, so existing
          // input is not overwritten.
          if (lblLongDescription.getText() != null && lblLongDescription.getText().length() == 0)
          {
            txtLongDescription.setText((String)e.getNewValue());
            txtLongDescription.requestFocus();
            // The caret is put at the end so the user can keep typing after the prefilled group
            // description.
            txtLongDescription.setCaretPosition(txtLongDescription.getText().length());
          }
        }
        
      }
    });

    lblWeighingCategory = new JLabel();
    lblWeighingCategory.setText(res.getString("lblWeighingCategory_Text"));
    cmbWeighingCategory = WeighingCategoryComboBox.createComboBox(true);
    cmbWeighingCategory.setNotNull(false);
    cmbWeighingCategory.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    lblWeighingCategory.setLabelFor(cmbWeighingCategory);

    lblMerchandiseType = new JLabel();
    lblMerchandiseType.setText(res.getString("lblMerchandiseType_Text"));
    cmbMerchandiseType = new MerchandiseTypeRBBtnGroupModel().createComboBox();
    lblMerchandiseType.setLabelFor(cmbMerchandiseType);

    lblSpecification = new JABSFaddingLabel(res.getString("titleSpecification"),
          UIManager.getFont("FaddingLabel.font"));

    lblBilling = new JABSFaddingLabel(res.getString("titleBilling"),
                             UIManager.getFont("FaddingLabel.font"));

    lblColor = new JLabel();
    lblColor.setText(res.getString("cmbColor_Text"));
    cmbColor = ColorComboBox.createComboBox(true);
    cmbColor.setNotNull(true);
    cmbColor.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    lblColor.setLabelFor(cmbColor);

    lblFabric = new JLabel();
    lblFabric.setText(res.getString("cmbFabric_Text"));
    cmbFabric = FabricComboBox.createComboBox();
    cmbFabric.setNotNull(true);
    cmbFabric.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    lblFabric.setLabelFor(cmbFabric);

    lblWashingProcess = new JLabel();
    lblWashingProcess.setText(res.getString("cmbWashingProcess_Text"));
    cmbWashingProcess = WashingProcessComboBox.createComboBox();
    // Option 5 loads the full list of washing processes
    if (cmbMerchandiseType.getSelectedOption() != 5) {
      // Any other merchandise type loads the list filtered with argument 0.
      cmbWashingProcess.refresh((byte)0);
    }
    else {
      cmbWashingProcess.refresh();
    }
    cmbWashingProcess.setNotNull(true);
    cmbWashingProcess.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    // The action listener is added after the refresh, so the initial load does not call
    // cmbWashingProcessOnActionPerformed through this listener.
    cmbWashingProcess.addActionListener(new java.awt.event.ActionListener(){
      public void actionPerformed(ActionEvent ev){
        cmbWashingProcessOnActionPerformed(ev);
      }
    });
    lblWashingProcess.setLabelFor(cmbWashingProcess);

    txtParentProduct = new JABSRedisplayField();
    txtParentProduct.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);


    lblSupplier = new JLabel();
    lblSupplier.setText(res.getString("cmbSupplier_Text"));
    cmbSupplier = SupplierComboBox.createComboBox();
    // The supplier list is loaded in its small-info form.
    cmbSupplier.refreshSmallInfo(true);
    cmbSupplier.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    lblSupplier.setLabelFor(cmbSupplier);

    lblPurchasingCharacteristics = new JABSFaddingLabel(res.getString("lblPurchasingCharacteristics"),
                             UIManager.getFont("FaddingLabel.font"));

    lblMRPCode = new JLabel();
    lblMRPCode.setText(res.getString("lblMRPCode"));
    cmbMRPCode = MRPCodeComboBox.createComboBox();
    cmbMRPCode.refresh(true);
    // With no MRP codes loaded, the combo is disabled so no empty choice can be made.
    if (cmbMRPCode.getModel().getSize() <= 0) {
      cmbMRPCode.setEnabled(false);
    }
    cmbMRPCode.addItemListener(new java.awt.event.ItemListener(){
      public void itemStateChanged(ItemEvent ev) {
        // Item events come in pairs, one for deselect and one for select. Only the SELECTED one is
        // forwarded, so the handler runs once per change.
        if ( ev.getStateChange() == ItemEvent.SELECTED )
          cmbMRPCodeItemStateChanged(ev);
      }
    });
    lblMRPCode.setLabelFor(cmbMRPCode);

    lblEmblemSpecification = new JLabel();
    lblEmblemSpecification.setText(res.getString("lblEmblemSpecification"));
    txtEmblemSpecification = new EmblemSpecificationField();
    txtEmblemSpecification.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    lblEmblemSpecification.setLabelFor(txtEmblemSpecification);
    cbAutoReplacement = new JABSCheckBox(res.getString("cbAutomatic_Replacement"));
    cbAutoReplacement.addItemListener(myItemListener);
    // Like the minimum turnaround field below, this allows 5 digits with 2 fraction digits, for
    // example 123.45.
    txtAutoReplacement = new JABSRealTextField(5,2 );
    txtAutoReplacement.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    // The auto replacement value field is created regardless of the checkbox state; myItemListener
    // on the checkbox reacts to its changes.
    txtAutoReplacement.setFractionDigits(2);

    lblMinTurnAround = new JLabel();
    lblMinTurnAround.setText(res.getString("lblMinTurnAround_Text"));
    txtMinTurnAround = new JABSRealTextField(5, 2);
    txtMinTurnAround.setFractionDigits(2);
    txtMinTurnAround.setPreferredSize(ABSGridBagPanel.SHORT_FIELD);
    lblMinTurnAround.setLabelFor(txtMinTurnAround);

    lblProductRanking = new JLabel();
    lblProductRanking.setText(res.getString("lblRanking"));
    cmbProductRanking = ProductRankingComboBox.createComboBox();
    cmbProductRanking.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    lblProductRanking.setLabelFor(cmbProductRanking);

    // The invoice adjustment checkbox gets no listener here.
    cbInvoiceAdjustment = new JABSCheckBox(res.getString("cbInvoice_Adjustment"));
    
    lblTaxGroup = new JLabel();
    lblTaxGroup.setText( res.getString("lblTaxGroup"));
    cmbTaxGroup = TaxGroupComboBox.createComboBox();
    cmbTaxGroup.setPreferredSize(ABSGridBagPanel.LONG_FIELD);
    lblTaxGroup.setLabelFor(cmbTaxGroup);

    lblInvoiceColumn = new JLabel();
    lblInvoiceColumn.setText(res.getString("cmbInvoiceColumn"));
    // The invoice column combo always exists. Its label link and size are set only when
    // useInvoiceColumn is true, so callers must not assume it is laid out otherwise.
    cmbInvoiceColumn = new InvoiceColumnComboBox();
    if (useInvoiceColumn) {
      lblInvoiceColumn.setLabelFor(cmbInvoiceColumn);
      cmbInvoiceColumn.setPreferredSize(ABSGridBagPanel.MEDIUM_FIELD);
    }
    
    if (hasSoilCountSizeSplit) {
        // cbSizeSplit is created only with the soil count size split module. Without it the field
        // stays null and every use must check the same flag.
        cbSizeSplit = new JABSCheckBox(res.getString("cbSizeSplit"));
    }
    
   
  }
}
