package obvatia.forms.customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.exceptions.ServerArchipelException;
import obvatia.forms.plant.JABSEmployeeSearchField;
import obvatia.forms.product.FinishingMethodComboBox;
import obvatia.forms.product.JABSProductSearchField;
import obvatia.forms.product.ProductComboBox;
import obvatia.forms.product.SizeDefinitionComboBox;
import obvatia.models.customer.StandardDeliveryHistoryTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRadioButton;
import obvatia.swing.JABSSpinField;
import obvatia.util.ExceptionHandler;
import javax.swing.JLabel;
import javax.swing.event.TableModelListener;

/**
 * Form to set product order specific data.<P>
 * The data depends on the customer for which the form is opened.<P>
 */
public class JProductListPerCustomer
	extends JABSPresentationObject
	implements TableModelListener
{
	/**
	 * ID of the size definition whose code is "*", looked up once in the constructor; it stays 0
	 * if the lookup fails.
	 */
	private long sizeStar;

	/**
	 * Percentage read from the setting PERCAFTERDEPRECIATION.
	 */
	private int percAfterDepreciation = 0;
	
	/**
	 * True if the setting PERCAFTERDEPRECIATION is not used as default.
	 */
	private boolean percAfterDepreciationFixedValue = false;
	
	/**
	 * Setting REPLACEMENTMETHOD
	 */
	private int replacementMethod = 0;
	
	/**
	 * Setting SRCFREQUENCY
	 */
	private int srcFrequency = 0;
	
	/**
	 * Setting DELIVERYDAYS_US
	 */
	private boolean deliveryDaysUS = false;
	
	/**
	 *Read setting value for on-site inventory count
	 */
	private boolean defaultOnSiteInventoryCount = false;
 
	private JABSProductSearchField srfProduct;
	private ProductComboBox cmbProduct;
	private SizeDefinitionComboBox cmbSizeDefinition;
	private FinishingMethodComboBox cmbFinishingMethod;

	private JABSDateField dfStartDate;
	
	public JABSDateField dfEndDate;

	private JABSOptionsComboBox cmbBillingMethod;
	private JABSRadioButton rbFixedQty;
	private JABSRadioButton rbChangesPerWeek;
	private JABSCheckBox cbDelFreqRelatedPricing;
    private JABSCheckBox cbChargeWashesOnlyCOG1;
    private JABSCheckBox cbChargeWash;
    private JABSCheckBox cbUserFixedNumbersOfWearers;
	
	private obvatia.swing.ABSRBBtnGroup btnGroupInvBillingTypeBM2;
	private JABSRadioButton rbMinTurnArround;  
	private JABSRadioButton rbMinQuantity; 
    
	private JABSOptionsComboBox cmbCalcRentEvery;
 
	private JABSCheckBox cbAutoReplacementDifference;
	private ABSRBBtnGroup rbPriceUsage;
  
	private ABSRBBtnGroup btnGroupInvBillingType;  
	private JABSCheckBox cbChargeLossForNotReturnedPool;
	private JABSCheckBox cbChargeWashesOnlyCOG3;
	private JABSCheckBox cbInvoiceFrequencyRelatedRentPrice;
	private ABSRBBtnGroup btnChargeWashesOnlyCOG4;                         
	private JABSRadioButton rbRealQty5;                       
	private JABSRadioButton rbChangesPerWeek5; 
	private JABSCheckBox cbChargeWashesOnlyCOG5;
    private JABSRadioButton rbDelayedEvenExchange;
    private JABSRadioButton rbFixedDeliveryScheme;
    private JABSCheckBox cbStraightEvenExchange;
    private JABSOptionsComboBox cmbReturnMerchandise;
    private JABSCheckBox cbSeasonRelated;                              
    private SeasonTypeComboBox cmbSeasonType;                             
    private DeliverySchemeComboBox cmbDeliveryScheme;
    private javax.swing.JButton btnDefineDeliveryQuantity;
    private JABSCheckBox cbSoilCounted;
    private JABSOptionsComboBox cmbSoilCountMethod;                     
    private JABSCheckBox cbCodeUniquely;
    private JABSCheckBox cbAllowSales;
    private transient CBRBGroup cbrbSystematicReplacement;
    private JABSCheckBox cbSystematicReplacement;
    private ABSRBBtnGroup btnGroupSystematicReplacement;   
    private JABSCheckBox cbDeliverReplaceQty;
    private JABSCheckBox cbSpecificBundleSize;
    
    private JABSCheckBox cbMaxWashes;
    private JABSSpinField spQtyFreeOfCharge;
    private JABSCheckBox cbBulkPutUp;
    
    private JABSCheckBox cbWashingProcess;    
    private JABSCheckBox cbFinishingCode;
    
    private JABSCheckBox cbWashesSpecialTreatment;
    private JLabel lblSalesPerson;
    private JABSEmployeeSearchField srfSalesPerson;
    
    private JABSCheckBox cbCommissionPayable;
    
    private BusinessUnit bu;
    private JABSCheckBox cbAllowDepositStock;
    private transient MyItemListener myItemListener;
    private transient MyPropertyChangeListener rbGroupListener;
    private transient MyCBListener cbListener;
    private transient MyProductListener myProductListener;
    private transient MyProductActionListener myProductActionListener;
    private transient MySizeFinishingMethodListener mySizeFinishingMethodListener;
    private transient ViewDeliveryQuantitiesListener myViewDeliveryQtysListener;
    private boolean hasUnderUse;
    private boolean settingKeepSalesPerson;
    private boolean washChangesPerWeekModuleActive;
    private boolean hasBM2Excess;
    private boolean hasLossForPool;
    private JProductListPerCustomer thisObj;
    private boolean packWarning;
    private int mandatoryPrices;
    private int underUseMethod = 1;
    private boolean allowPasteEndDate;
    private boolean hasMULTIPLANTSETTING;
    private int allowFreqRelatedPrice;
    private boolean hasZipSalesEmployee;
    private boolean hasCommission;
    private int useTreatmentCheck;
    private int commissionExtension;
    private boolean hasORS;
    private JABSCheckBox cbDeliveryLabelLayout;
    private JABSCheckBox cbTreatmentCheckScheme;
    private ABSRBBtnGroup rbChargeServiceCosts;
    private boolean hasRelatedLoanBilling;
    protected JLabel lblCommissionEndDate;
    private int autoSoilSystemSetting;
    private boolean isDefaultAutoSoilSystemSetting;
    private transient CBRBAutoSoilGroup cbrbAutoSoil;

    /**
	 * Constructor
	 */
	public JProductListPerCustomer() 
	{
		super();
		// Keeps a reference to the form itself for use inside the inner listener classes, where
		// this names the listener.
		thisObj = this;
		try {
			// Reads the full business unit from the application server. If that call fails, the
			// unit cached in the session settings is used instead and the error is only logged, so
			// the form still opens.
			bu = (BusinessUnit) ProxyAppServer.getInstance().getPlantMgr().getBusinessUnitInfo(ABSSettings.getCurrentBusinessUnit().getID());
		}
		catch (Exception ex) {
			bu = ABSSettings.getCurrentBusinessUnit();
			ExceptionHandler.handleWithLogOnly(ex, "");
		}
		allowPasteEndDate = ProxyAppServer.getInstance().getBooleanSettingValue("ALLOWPASTENDDATE");
		percAfterDepreciation = ProxyAppServer.getInstance().getFloatSettingValue(
			"PERCAFTERDEPRECIATION").intValue();
		// The value counts as fixed only when the setting is not used as its default, so a stored
		// value that equals the default still counts as not fixed.
		percAfterDepreciationFixedValue = !(ProxyAppServer.getInstance().isSettingUsedAsDefault("PERCAFTERDEPRECIATION"));
		replacementMethod = ProxyAppServer.getInstance().getIntegerSettingValue("REPLACEMENTMETHOD");
		srcFrequency = ProxyAppServer.getInstance().getIntegerSettingValue("SRCFREQUENCY");
		deliveryDaysUS = ProxyAppServer.getInstance().getBooleanSettingValue("DELIVERYDAYS_US"); 
		
		//Read setting for on-site inventory count
		defaultOnSiteInventoryCount = ProxyAppServer.getInstance().getBooleanSettingValue("DEFAULTONSITEINVCOUNT");
		settingKeepSalesPerson = ProxyAppServer.getInstance().getBooleanSettingValue("KEEPSALESPERSON");
		packWarning = ProxyAppServer.getInstance().getBooleanSettingValue("PACKWARNING");
		try
        {
            // Each module check is wrapped on its own. A failing check switches off only that
            // module and leaves the others as read.
            washChangesPerWeekModuleActive
            = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "WASHCHANGESPERWEEK");
        }
		catch (Exception ex)
		{
	        washChangesPerWeekModuleActive = false;
		}
		try
		{
			// If reading UNDERUSEMETHOD fails, underUseMethod keeps its initial value of 1, which
			// selects rent calculation option 3 when under use is active.
			underUseMethod = ProxyAppServer.getInstance().getIntegerSettingValue("UNDERUSEMETHOD");	
		}
		catch (Exception e)
		{
			ExceptionHandler.handle(e);
		}
		try
        {
            hasBM2Excess
            = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "BM2EXCESS"); 
        }
		catch (Exception ex)
		{
	        hasBM2Excess = false;
		}
		try
        {
            hasLossForPool
            = ProxyAppServer.getInstance().hasModule(ABSSettings.getCurrentBusinessUnit().getPlant().getCode(), "LOSSFORPOOL"); 
        }
		catch (Exception ex)
		{
	        hasLossForPool = false;
		}
		try
		{
			// If the lookup fails, sizeStar stays 0 and the error is only logged.
			sizeStar = ProxyAppServer.getInstance().getHelperMgr().getIDByCode("SIZEDEFINITION",
            		"CODE", "SIZEDEFINITION_ID", "*");
		}
		catch (ServerArchipelException e)
		{
			ExceptionHandler.handleWithLogOnly(e, "");
		}
		
		allowFreqRelatedPrice = ProxyAppServer.getInstance().getIntegerSettingValue("ALLOWFREQRELATEDPRICE");
		
		// The current object must be set before any listener is attached, so that no listener
		// fires against an empty form while the fields are filled.
		setCurrentObject(new ProductListPerCustomer());

		myProductListener = new MyProductListener();
		myProductActionListener = new MyProductActionListener();
		srfProduct.addPropertyChangeListener(myProductListener);
		cmbProduct.addActionListener(myProductActionListener);

		mySizeFinishingMethodListener = new MySizeFinishingMethodListener();
		cmbSizeDefinition.addItemListener(mySizeFinishingMethodListener);
		cmbFinishingMethod.addItemListener(mySizeFinishingMethodListener);
		
		rbGroupListener = new MyPropertyChangeListener();
		btnGroupSystematicReplacement.addPropertyChangeListener(rbGroupListener);
		// The auto-soil controls are wired only when the setting holds a value, or when it is 0
		// and 0 is its default. The null checks cover forms where these controls are not built.
		if (autoSoilSystemSetting != 0
				|| (autoSoilSystemSetting == 0 && isDefaultAutoSoilSystemSetting)) 
		{
			if (btnGroupAutoSoil != null)
			{
				btnGroupAutoSoil.addPropertyChangeListener(rbGroupListener);			
			}				
			if (dfAutoSoilPercentage != null)
			{
				dfAutoSoilPercentage.addPropertyChangeListener(rbGroupListener);
			}
		}                                                                         

		btnGroupInvBillingType.addPropertyChangeListener(rbGroupListener);
		btnGroupInvBillingTypeBM2.addPropertyChangeListener(rbGroupListener);
		// The price usage and service cost groups can be absent, so a listener is added only when
		// the group exists.
		if (rbPriceUsage != null) 
		{
			rbPriceUsage.addPropertyChangeListener(this.rbGroupListener);						
		}
		if (rbChargeServiceCosts != null) 
		{
			rbChargeServiceCosts.addPropertyChangeListener(this.rbGroupListener);						
		}
		cmbSoilCountMethod.addPropertyChangeListener(this.rbGroupListener); 
		
		cbListener = new MyCBListener();
		cbDeliverReplaceQty.addItemListener(cbListener);
		cbSpecificBundleSize.addItemListener(cbListener);
		// With a treatment check active, max washes, special treatment washes and, unless
		// multi-plant or cleanroom batches apply, the washing process are not wired. In that case
		// the treatment check scheme takes their place.
		if (useTreatmentCheck == 0) {
			cbMaxWashes.addItemListener(cbListener);                                     
		}
		cbSoilCounted.addItemListener(cbListener);                
		if (hasRelatedLoanBilling)
		{
			cbAllowSales.addItemListener(cbListener);
		}
		cbSystematicReplacement.addItemListener(cbListener);
		cbBulkPutUp.addItemListener(cbListener);
		if (useTreatmentCheck == 0
		    || hasMULTIPLANTSETTING
		    || hasCleanroomBatches)
		{
			cbWashingProcess.addItemListener(cbListener);
		}
		if (useTreatmentCheck != 0)
		{
			cbTreatmentCheckScheme.addItemListener(cbListener);
		}
		if (hasCleanroomBatches)
		{
			cbSterilisationRequired.addItemListener(cbListener);
		}
		if (hasORS)
		{
			cbDeliveryLabelLayout.addItemListener(cbListener);
		}
		cbFinishingCode.addItemListener(cbListener); 
		if (useTreatmentCheck == 0) {
		    cbWashesSpecialTreatment.addItemListener(cbListener);
		}
		cbSeasonRelated.addItemListener(cbListener);
		cbDelFreqRelatedPricing.addItemListener(cbListener);
		cbStraightEvenExchange.addItemListener(cbListener);  
		cbAllowDepositStock.addItemListener(cbListener);  
		cbCodeUniquely.addItemListener(cbListener);  
		cbChargeWashesOnlyCOG1.addItemListener(cbListener);
		cbChargeWash.addItemListener(cbListener);                  
        cbChargeWashesOnlyCOG3.addItemListener(cbListener);                  	       
        btnChargeWashesOnlyCOG4.addPropertyChangeListener(this.rbGroupListener);               
        cbChargeWashesOnlyCOG5.addItemListener(cbListener);
		cbAutoReplacementDifference.addItemListener(cbListener);   
		cbInvoiceFrequencyRelatedRentPrice.addItemListener(cbListener);
        cbChargeLossForNotReturnedPool.addItemListener(cbListener);
                cbUserFixedNumbersOfWearers.addItemListener(cbListener);
		// All billing method related controls share one item listener, so the order they are
		// registered in does not matter for dispatch.
		myItemListener = new MyItemListener();
		cmbBillingMethod.addItemListener(myItemListener);
		rbFixedQty.addItemListener(myItemListener);
		rbChangesPerWeek.addItemListener(myItemListener);
		rbRealQty5.addItemListener(myItemListener);
		rbChangesPerWeek5.addItemListener(myItemListener);		
		rbMinTurnArround.addItemListener(myItemListener);
		rbMinQuantity.addItemListener(myItemListener);

        rbDelayedEvenExchange.addItemListener(myItemListener);
        rbFixedDeliveryScheme.addItemListener(myItemListener);
        cmbSeasonType.addItemListener(myItemListener);    
        cmbReturnMerchandise.addItemListener(myItemListener);
        cmbDeliveryScheme.addItemListener(myItemListener);        
        cmbCalcRentEvery.addItemListener(myItemListener);
        if (hasCleanroomBatches) {
			cmbSubcontractor.addItemListener(myItemListener);            
        } 
        myViewDeliveryQtysListener = new ViewDeliveryQuantitiesListener();
		btnDefineDeliveryQuantity.addActionListener(myViewDeliveryQtysListener);
		
		spQtyFreeOfCharge.addChangeListener(new MyValueChangeListener());
		
		MyDateListener dateListener = new MyDateListener();
		dfStartDate.addDateChangeListener(dateListener);
		dfEndDate.addDateChangeListener(dateListener);
		
		// The form listens to the shared delivery history model, which is reached through
		// getInstance. The listener is added here, and every form instance that is created adds
		// itself once more.
		StandardDeliveryHistoryTableModel.getInstance().addTableModelListener(this);

		// Option 1 is shown with BM2 excess, without under use, or with under use methods 2 or 4.
		// Option 3 is shown only with under use methods 1 or 3, and options 2, 4 and 5 only
		// without under use. For example, with under use and method 3, only option 3 stays
		// visible.
		cmbCalcRentEvery.setOptionVisible(1, (hasBM2Excess || !hasUnderUse || (hasUnderUse && (underUseMethod == 2 || underUseMethod == 4))));
		cmbCalcRentEvery.setOptionVisible(2, !hasUnderUse);
		cmbCalcRentEvery.setOptionVisible(3, (hasUnderUse && (underUseMethod == 1 || underUseMethod == 3)));  
		cmbCalcRentEvery.setOptionVisible(4, !hasUnderUse);
        cmbCalcRentEvery.setOptionVisible(5, !hasUnderUse);		

       
        // The BM2 invoice billing type group can be used only with under use method 4. The rent
        // calculation interval is locked for method 4 and whenever BM2 excess is active.
        btnGroupInvBillingTypeBM2.setEnabled(underUseMethod == 4);
        cmbCalcRentEvery.setEnabled(!hasBM2Excess && underUseMethod != 4);
        
		// The sales person is hidden and made optional unless one of two things holds: the
		// salesperson is kept, or it comes from the zip code.
		if (!(settingKeepSalesPerson || hasZipSalesEmployee)) {
	        lblSalesPerson.setVisible(false);
	        srfSalesPerson.setVisible(false);   
		    srfSalesPerson.setNotNull(false);
		}  		
		// Commission extension 1 overrides the hiding above. The sales person becomes visible and
		// mandatory again, together with the commission payable flag and end date label.
		if (hasCommission && commissionExtension == 1) {
		    lblSalesPerson.setVisible(true);
		    srfSalesPerson.setVisible(true);
	        srfSalesPerson.setNotNull(true);
	        cbCommissionPayable.setVisible(true);
		    lblCommissionEndDate.setVisible(true);
		}
		// The value is reset before reading, so a failed read leaves mandatory prices switched off
		// (0) rather than holding a stale value.
		mandatoryPrices = 0;					
		try {
			mandatoryPrices = ProxyAppServer.getInstance().getIntegerSettingValue("MANDATORYPRICE");		 
		}
		catch (Exception e) {
			ExceptionHandler.handle(e); 
		} 
        // Default values are applied last, after all listeners are attached. As a result, the
        // defaulting runs through the registered listeners.
        cbrbSystematicReplacement.setDefaultValue(replacementMethod);
        if (autoSoilSystemSetting != 0
        		|| (autoSoilSystemSetting == 0 && isDefaultAutoSoilSystemSetting)) {
        	cbrbAutoSoil.setDefaultValue(autoSoilSystemSetting);
        }					
	}

}
