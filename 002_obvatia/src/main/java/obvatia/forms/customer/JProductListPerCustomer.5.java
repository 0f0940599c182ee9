package obvatia.forms.customer;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.AutoSoilQuantity;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.CustomerReplacementPrice;
import obvatia.bl.customer.CustomerSalesPrice;
import obvatia.bl.customer.CustomerWashPrice;
import obvatia.bl.customer.DefResidualValueScheme;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductConversion;
import obvatia.bl.customer.ProductConversionSize;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.ors.TreatmentCheckScheme;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WashingProcess;
import obvatia.forms.garment.JABSPriceField;
import obvatia.forms.product.FinishingMethodComboBox;
import obvatia.forms.product.JABSProductSearchField;
import obvatia.forms.product.ProductComboBox;
import obvatia.forms.product.SizeDefinitionComboBox;
import obvatia.models.customer.GenericRentPriceTableModel;
import obvatia.models.customer.StandardDeliveryHistoryTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.ABSSettings;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSComboBox;
import obvatia.swing.JABSDateField;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRadioButton;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.JABSSpinField;
import obvatia.swing.button.JABSButton;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import java.awt.Color;
import java.sql.Date;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import javax.swing.JLabel;
import javax.swing.event.TableModelListener;

/**
 * Form for one product-list-per-customer record; it maps the record onto the screen and listens to
 * table model changes.
 */
public class JProductListPerCustomer extends JABSPresentationObject implements TableModelListener {

	transient ABSResourceBundle res;
	private Customer cust = null;
	private Product product = null;
	private FinishingMethod finishingMethod = null;
	private ProductListPerCustomer currentplpc = null;
	private int fixedQuantity;
	private boolean hasStdDelLines;
	private boolean normalSize;
	private int noOfConsPoints;
	private int noOfActiveConsPoints;
	private int percAfterDepreciation = 0;
	private boolean settlementActive;
	private boolean defaultOnSiteInventoryCount = false;
	private boolean wasAllowDepositStock = false;
	private Date endDate = null;
	private JABSRedisplayField txtCustomer;
	private Color savTxtColor;
	private JABSProductSearchField srfProduct;
	private ProductComboBox cmbProduct;
	private SizeDefinitionComboBox cmbSizeDefinition;
	private FinishingMethodComboBox cmbFinishingMethod;
	private JABSDateField dfStartDate;
	public JABSDateField dfEndDate;
	private JABSOptionsComboBox cmbBillingMethod;

	//residual value
	private ResidualValueSchemeComboBox cmbResidualValueScheme;
	private JABSCheckBox cbResetRvUponReissue;
	private JABSPriceField txtCustomerReissuePrice;
	private JABSOptionsComboBox cmbEndRentDateMethod;
	private JABSCheckBox cbMinResidualValueAmount;
	private JGenericPriceField minResValueAmountField;
	private JLabel lblDepreciationLossScheme;
	private ResidualValueSchemeComboBox cmbDepreciationLossScheme;

	//billing methods
	private JABSRentalQtysField dfCircInventory1;
	private JABSRadioButton rbFixedQty;
	private JABSRedisplayField txtFixedQty;
	private JABSRadioButton rbChangesPerWeek;
	private JABSCheckBox cbChargeOveruse1;
	private JABSCheckBox cbDelFreqRelatedPricing;
	private JABSCheckBox cbChargeWashesOnlyCOG1;
	private JABSCheckBox cbChargeWash;
	private JABSCheckBox cbUserFixedNumbersOfWearers;
	private JABSRedisplayField txtNumberOfChanges;
	private JABSButton btnFixedWearersChanges;

	//BM2
	private ABSRBBtnGroup btnGroupInvBillingTypeBM2;
	private JABSRentalQtysField dfCircInventory2;
	private JABSRealQtyInCircField dfRealCirc;
	private JABSRadioButton rbMinTurnArround;
	private JABSSpinField spMinTurnArround;
	private JABSRealTextField txtMinTurnAround;
	private JABSRadioButton rbMinQuantity;
	private JABSSpinField spMinQuantity;
	private JABSOptionsComboBox cmbCalcRentEvery;
	private JABSCheckBox cbAutoReplacementDifference;
	private JLabel lblChargeExcess;
	private ABSRBBtnGroup rbChargeExcess;
	private JABSCheckBox cbChargeLossForPool;
	private ABSRBBtnGroup rbPriceUsage;
	private ABSRBBtnGroup btnGroupInvBillingType;

	//BM3
	private JABSCheckBox cbChargeLossForNotReturnedPool;
	private JABSRentalQtysField dfCircInventory3;
	private JABSCheckBox cbChargeOveruse3;
	private JABSSpinField spAfterDeprecCharge;
	private JLabel lblChargeWashesFor3;
	private JABSCheckBox cbChargeWashesOnlyCOG3;
	private JABSOptionsComboBox cmbChargeWashesFor3;
	private JABSCheckBox cbInvoiceFrequencyRelatedRentPrice;
	private JABSCheckBox cbInvWashBasedOnSoil;
	private JABSSpinField spAfterWeeks;
	private JABSSpinField spAfterDays;
	private JABSSpinField spAfterDaysBM2;
	private JABSOptionsComboBox cmbChargeRentNotReturned;
	private JABSCheckBox cbFreeCleanChange;
	private boolean hasFreeCleanChange;

	//BM4
	private JABSRentalQtysField dfCircInventory4;
	private JLabel lblChargeWashesFor4;
	private JABSOptionsComboBox cmbChargeWashesFor4;
	private ABSRBBtnGroup btnChargeWashesOnlyCOG4;
	private JABSCheckBox cbChargeLossForNotReturnedPoolCOG4;
	private JLabel lblChargeLossForNotReturnedPoolCOG4;
	private JLabel lblAfterDaysCOG4;
	private JABSSpinField spAfterDaysCOG4;

	//BM5
	private JABSRadioButton rbRealQty5;
	private JABSRadioButton rbChangesPerWeek5;
	private JABSCheckBox cbChargeOveruse5;
	private JABSCheckBox cbChargeWashesOnlyCOG5;
	private JABSCheckBox cbReturnStockAllowed5;

	private transient PricesContainer pricesContainer;
	private boolean matchExactCustomerFrequency = false;

	private JABSRadioButton rbDelayedEvenExchange;
	private JABSRadioButton rbFixedDeliveryScheme;
	private JABSCheckBox cbStraightEvenExchange;
	private JABSCheckBox cbDeeDeliveryFrequency;

	/**
	 *	Shows the given product list per customer on the screen.
	 *	@param po the product list per customer to show.
	 */
	protected void mapObjectToScreen(PersistentObject po) {
		// Stays true until near the end so listeners can tell the fields are being filled from the
		// record, not by the user.
		fetchRecord = true;
		if (dialogMatOrderingInfo != null) {
			dialogMatOrderingInfo.actionDestroy();
			dialogMatOrderingInfo.dispose();
		}
		Date currDate = new Date(System.currentTimeMillis());
		//disable components that should be disabled initially
		dfPercOfSoilCount.setEnabled(false);
		dfPercOfCircInv.setEnabled(false);
		dfFixedQtyInventory.setEnabled(false);
		if(hasRAS){
			dfPercOfBilledQty.setEnabled(false);
		}
		cbDeliverReplaceQty.setEnabled(false);
		cmbCalculateEvery.setEnabled(false);
		rbFixedDeliveryScheme.setEnabled(false);
		cmbSoilCountMethod.setEnabled(false);

		if (getMode() == 1)
		{
			cmbSizeDefinition.removeAllItems();
			cmbFinishingMethod.removeAllItems();
		}
		if (getMode() == 1 && 
			(hasTextileControlling || hasBudgetMGMInvoiceing||hasBudgetBI)) { 
			existsCustomerBudgetDef = ((Customer) getParentObject()).isCustomerBudgetDef();
		}
		
		//reset the ID, else the new objects are not saved
		if (getMode() == 4)
		{
			// In mode 4 the record starts as a copy; an ID of -1 makes it save as a new row
			// instead of overwriting the source.
			po.setID(-1L);
		}
		// Kept so the customer data loaded below is fetched again only when the customer really
		// changes.
		Customer oldCust = cust;
		// cust is reset by the dialog; this is not allowed when editing a plpc (it means that both customer and product change)
		if ( (getParentDataEntryForm() instanceof ProductListPerCustomersTable.ProductListPerCustomerDialog) || (cust == null))
		{
			cust = (Customer) getParentObject();
		}
		
		if (hasEdiFakt)
		{
			if( cust != null && cust.getPaymentType() == 4)
			{
				lblNANNumber.setVisible(true);
				txtNANNumber.setVisible(true);
			}
			else
			{
				lblNANNumber.setVisible(false);
				txtNANNumber.setVisible(false);
			}
		}
		
		if (rbPriceUsage != null)
			rbPriceUsage.deselectAll();
		
		ProductListPerCustomer plc = (ProductListPerCustomer) po;
		currentplpc = plc;
		
		// Internal Calculation
		if (hasInternalCalc) {
			// -999.0 marks "no percentage stored"; the field is then cleared and made optional
			// instead of showing -999.
			if (plc.getInternalCalcPercentageLog() != -999.0) {
				txtInternalCalcLOG.setValue(plc.getInternalCalcPercentageLog());
			} else {
				txtInternalCalcLOG.setNotNull(false);
				txtInternalCalcLOG.clearField();
			}

			if (plc.getInternalCalcPercentageCog() != -999.0) {
				txtInternalCalcCOG.setValue(plc.getInternalCalcPercentageCog());
			} else {
				txtInternalCalcCOG.setNotNull(false);
				txtInternalCalcCOG.clearField();
			}
		}

		// initiate
		lastBillingMethod = -1;	
		setBillingMethodDefault(plc);

		cmbBillingMethod.setSelectedOption(plc.getBillingMethod());

		// The size is saved before the product combo refresh, which can reset it, and is put back
		// right after.
		SizeDefinition sizeDefinition = (SizeDefinition) cmbSizeDefinition.getSelectedItem();
		if(cust != null){
			cmbProduct.refresh(-1L, cust.getMasterAccount().getID(), false, typeOfMerchandise);
		}
	
		cmbSizeDefinition.setSelectedItem(sizeDefinition);

		// When using Master Accounts ...
		if (useMasterAccountManagement && cust != null)
		{
			if (cust.getContractUsage() == 1)
			{
				srfProduct.setFilterForPriceListPerCustomer(cust.getID());				
			} else
			{
				srfProduct.setFilterForPriceListPerCustomer(-1L);
			}
		} else
		{
			srfProduct.setFilterForPriceListPerCustomer(-1L);
		}

		if (!hasMasterAccountRestrictOnProduct(cust))
		{
			srfProduct.setPersistentObject(plc.getProduct());
		} else
		{
			cmbProduct.setSelectedItem(plc.getProduct());
		}
		// reset the combos before filling
		cmbSizeDefinition.setSelectedNullItem();
		cmbFinishingMethod.setSelectedNullItem();
		cmbSizeDefinition.setSelectedItem(plc.getSizeDefinition());
		cmbFinishingMethod.setSelectedItem(plc.getFinishingMethod());
		
		if (getMode() == 4)
		{
			if (plc.getProduct() != null)
			{
				// In mode 4 the lists are reloaded for the copied product so its size and
				// finishing method can be selected.
				cmbSizeDefinition.refresh(plc.getProduct().getID());
				cmbFinishingMethod.refresh(plc.getProduct().getID());
			}
		}
	    
		if (plc.getProduct() != null)
			setTypeOfMerchandise(plc.getProduct());
        
		// This flag is cleared and set around parts of the mapping; code that reads it acts
		// differently while it is set.
		setFromMapObjectToScreen(false);
		
		if (hasORS)
		{
			cbDeliveryLabelLayout.setSelected(plc.getDeliveryLabelLayout() != null);
			cmbDeliveryLabelLayout.setSelectedItem(plc.getDeliveryLabelLayout());
		}
    
		if (useTreatmentCheck != 0)
		{
			cbTreatmentCheckScheme.setSelected(plc.getTreatmentCheckScheme() != null);
			
			TreatmentCheckScheme treatmentCheckScheme = plc.getTreatmentCheckScheme();
			cmbTreatmentCheckScheme.setSelectedItem(treatmentCheckScheme);
		}
	
		if (hasCleanroomBatches){
			cbSterilisationRequired.setSelected(plc.isSterilisationRequired());
			cmbTreatmentsPerSubcontractor.setEnabled(plc.isSterilisationRequired());
			cmbSubcontractor.setEnabled(plc.isSterilisationRequired());
			if(plc.isSterilisationRequired()){
				if(plc.getTreatmentPerSubcontractor() != null)
					cmbSubcontractor.setSelectedItem(plc.getTreatmentPerSubcontractor().getSubcontractor());
				cmbTreatmentsPerSubcontractor.setSelectedItem(plc.getTreatmentPerSubcontractor());
			}
		}
	   
		if(cust != null) {
			cmbBillingMethod.setOptionVisible(1, true);
			cmbBillingMethod.setOptionVisible(2, true);
			cmbBillingMethod.setOptionVisible(3, true);
			cmbBillingMethod.setOptionVisible(4, true);
		
			customerRelated = (cust.getCustomerRelated() != 0);
			cmbBillingMethod.setOptionVisible(5, (customerRelated && !isORPack));
		}

		boolean loadCustomer = false;
      
		// The dialog opened from products in service gives no full customer, so it is loaded from
		// the server with its currency and the price and discount priorities valid today.
		if (getParentDataEntryForm() instanceof ProductsInServiceTable.ProductListPerCustomerDialog)
		{
			try {
				cust = (Customer) ProxyAppServer
						.getInstance().getCustomerMgr().getCustomerInfoWithRestrict(plc.getCustomerID());
				// Tells the customer-change block below that the customer was just loaded, so the
				// master account restriction is not fetched again.
				loadCustomer = true;
				Currency currency = (Currency) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(cust.getCurrency().getID(), Currency.class);
				cust.setCurrency(currency);

				Hashtable pricePriorities = ProxyAppServer.getInstance().getContractMgr().getSpecificPriceListPriorities(cust.getID(), ABSUtil.fromDateToLong(currDate));
				Hashtable discountPriorities = ProxyAppServer.getInstance().getContractMgr().getSpecificDiscountListPriorities(cust.getID(), ABSUtil.fromDateToLong(currDate));
				setPriceSettings(cust.getGarmentRentSpecification(), currency, pricePriorities, discountPriorities);

			} catch (Exception e) {
				ExceptionHandler.handle(e);
			}
		}
			  
		dfStartDate.setDate(plc.getDateActive());
		dfEndDate.setDate(plc.getDateInactive());
		endDate = plc.getDateInactive();
		
		if (getMode() != 1)
			cmbProduct.refreshExtraObjectAndSelect(plc.getProduct());
	    
		if(cust != null){
			// When using Master Accounts ...
			if (!hasMasterAccountRestrictOnProduct(cust))
			{
				srfProduct.setVisible(true);
				srfProduct.setNotNull(true);
				cmbProduct.setVisible(false);
				cmbProduct.setNotNull(false);
			} else
			{
				srfProduct.setVisible(false);
				srfProduct.setNotNull(false);
				cmbProduct.setVisible(true);
				cmbProduct.setNotNull(true);
			}
		}
	    
		setFromMapObjectToScreen(true);
	    
		cmbSizeDefinition.refreshExtraObjectAndSelect(plc.getSizeDefinition());
		cmbFinishingMethod.refreshExtraObjectAndSelect(plc.getFinishingMethod());
		
		// Delivery days, distribution point counts, price priorities and currency are reloaded
		// only when the customer differs from the last record, to avoid server calls.
		if (cust != null && !cust.equals(oldCust))
		{
			try {
				if (!loadCustomer && !cust.isOwnMasterAccount())
				{
					cust.getMasterAccount().setRestrictOnMAProducts(ProxyAppServer.getInstance().getCustomerMgr().isRestrictOnMAProducts(cust.getMasterAccount().getID()));
				}
				
				cust.setLinenDeliveryDays(ProxyAppServer.getInstance().getCustomerMgr().getDeliveryDaysPerCustomer(cust.getID(), 1));
				cust.setGarmentDeliveryDays(ProxyAppServer.getInstance().getCustomerMgr().getDeliveryDaysPerCustomer(cust.getID(), 2));
				
				// Rent specifications 1, 2 and 4 use one changes-per-week label text; every other
				// value uses the other text.
				if ((cust.getGarmentRentSpecification() != 4)
						&& (cust.getGarmentRentSpecification() != 2)
						&& (cust.getGarmentRentSpecification() != 1)) {
					rbChangesPerWeek.setText(res.getString(" rbChangesPerWeek_Text1"));
				} else {
					rbChangesPerWeek.setText(res.getString(" rbChangesPerWeek_Text"));
				}

				cmbEmblemTemplate.refresh(cust.getID());
				noOfConsPoints = ProxyAppServer.getInstance().getCustomerMgr().getNoDistrPointsPerCustomer(cust.getID());
				noOfActiveConsPoints = ProxyAppServer.getInstance().getCustomerMgr().getNoDistrPointsPerCustomer(cust.getID(),true);
                
				currDate = new Date(System.currentTimeMillis());

				Hashtable pricePriorities = ProxyAppServer.getInstance().getContractMgr().getSpecificPriceListPriorities(cust.getID(), ABSUtil.fromDateToLong(currDate));
				Hashtable discountPriorities = ProxyAppServer.getInstance().getContractMgr().getSpecificDiscountListPriorities(cust.getID(), ABSUtil.fromDateToLong(currDate));

				Currency currency = (Currency) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(cust.getCurrency().getID(), Currency.class);
				cust.setCurrency(currency);

				setPriceSettings(cust.getGarmentRentSpecification(), currency, pricePriorities, discountPriorities);

			} catch (Exception ex) {
				ExceptionHandler.handle(ex);
			}
		}
		else
		{
			//make sure that the settings loaded for the previous customer are kept
			if (cust != null)
			{
				// The customer object may be a new instance for the same customer, so settings
				// loaded earlier are copied over instead of being fetched again.
				cust.setMarketSegment(oldCust.getMarketSegment());
				cust.setLinenDeliveryDays(oldCust.getLinenDeliveryDays());
				cust.setGarmentDeliveryDays(oldCust.getGarmentDeliveryDays());
				cust.setSoilCount(oldCust.isSoilCount());
				cust.setCustomerRelated(oldCust.getCustomerRelated());
				cust.setAllowAutomaticSales(oldCust.isAllowAutomaticSales());
			}
		}
		
		//final setting
		if (cust != null)
		{
			// The record is tied to the shown customer here so the price and count fields set up
			// below see the same customer.
			plc.setCustomerID(cust.getID());
			plc.setCustomer(cust);
			
			txtCustomer.setText(String.valueOf(cust.getNumber()), cust.getName());
		}
	    
		if (cust != null && cust.isDisplayInactive())
		{
			txtCustomer.setBackground(ABSSettings.COLOR_INACTIVE);
		}
		else
		{
			txtCustomer.setBackground(savTxtColor);			
		}

		dfCircInventory1.setParentPO(plc, cust);
		dfCircInventory2.setParentPO(plc, cust);
		dfCircInventory3.setParentPO(plc, cust);
		dfCircInventory4.setParentPO(plc, cust);
		dfOnSiteInventory.setParentPO(plc, cust);
		dfOnSiteInventory.setOnSiteInventoryQuantity(plc.getOnSiteInventory());
		dfRealCirc.setParentPO(plc, underUseMethod == 4);
		cmbResidualValueScheme.setSelectedItem(plc.getResidualValueScheme());
		cbResetRvUponReissue.setSelected(plc.getResetRvUponReissue() == 1);

		if (hasMinResidualValueAmount)
		{
			try
			{
				minResValueAmountField.setParentPO(plc);
				cbMinResidualValueAmount.setSelected(plc.isMinResidualValueAmount());
				actionMinResValueAmount();
				
				if (cbMinResidualValueAmount.isSelected())
				{
					if (plc.getCustomer() != null && plc.getCustomer().getCurrency() != null)
					{
						Currency currency = (Currency) ProxyAppServer.getInstance().getCustomerMgr().genericLoad(plc.getCustomer().getCurrency().getID(), Currency.class);
						NumberFormat nf = NumberFormat.getInstance();
						nf.setMaximumFractionDigits(currency.getDecimals());
						nf.setMinimumFractionDigits(currency.getDecimals());
						minResValueAmountField.setNumberFormat(nf);
					}
					// Price type 108 is the minimum residual value amount; it is looked up for
					// today and shown with as many decimals as the customer currency uses.
					plc.setCurrentPrice(108, ProxyAppServer.getInstance().getContractMgr().findPrice(108, plc, ABSUtil.fromDateToLong(new Date(System.currentTimeMillis()))));					
					minResValueAmountField.setGenericPrice(plc.getCurrentPrice(108));
				}
			}
			catch(Exception ex)
			{
				ExceptionHandler.handle(ex);
			}
		}

		if (settingPLPCDETERMINEENDRENTDATE == 1)
		{
			cmbEndRentDateMethod.setSelectedOption(plc.getEndRentDateMethod());
		}
	    
		actionResetRvUponReissu();
		if (plpcResetRvOnReissueSystemSetting == 1 && plc.getCustomer() != null && plc.getCustomer().getCurrency() != null)
		{
			txtCustomerReissuePrice.setFractionDigits(plc.getCustomer().getCurrency().getDecimals());
			txtCustomerReissuePrice.clearField();
			if (txtCustomerReissuePrice.dialog != null)
			{
				txtCustomerReissuePrice.dialog.getTableModel().setDataArray(null);
				txtCustomerReissuePrice.dialog.actionCancel();
			}
			txtCustomerReissuePrice.refresh();
		}
		if (cust != null)
		{
			cmbDepreciationLossScheme.setVisible(cust.isDepreciationLossCharge());
			lblDepreciationLossScheme.setVisible(cust.isDepreciationLossCharge());
		}
		if (plc.getProduct() != null)
			cmbDepreciationLossScheme.setEnabled(plc.getProduct().getTypeOfMerchandise() == 2);
		
		if(getMode()==2){
				DefResidualValueScheme def = getDefaultResidualValueScheme(plc.getProduct());
				if(def!=null){
					//only make persistent value readonly if there is a residual value scheme defined
					if(def.isUseAsDefault()==false&&def.getResidualValueScheme()!=null&&def.getResidualValueScheme().getID()==plc.getResidualValueScheme().getID()){
						cmbResidualValueScheme.setEnabled(false);
					}else {
						cmbResidualValueScheme.setEnabled(getAccessLevel() == 0);
					}
				}else {
					cmbResidualValueScheme.setEnabled(getAccessLevel() == 0);
				}
		}
		cmbDepreciationLossScheme.setSelectedItem(plc.getDepreciationLossScheme());
        
		// -2 is passed when no sales person is set, so no employee number is allowed beyond the
		// search.
		srfSalesPerson.setEmployeeNumberAllowed(
				(plc.getSalesPerson() == null ? -2L : plc.getSalesPerson().getEmployeeNumber()));
		srfSalesPerson.setPersistentObject(plc.getSalesPerson());

		srfSalesEmployee2.setEmployeeNumberAllowed(
				(plc.getSalesEmployee2() == null ? -2L : plc.getSalesEmployee2().getEmployeeNumber()));
		srfSalesEmployee2.setPersistentObject(plc.getSalesEmployee2());

		btnChargeWashesOnlyCOG4.setSelectedValue(plc.getChargeWashesOnlyForCOG());
		
		cbChargeLossForNotReturnedPoolCOG4.setSelected(plc.isChargeLossForPool());

		if(plc.getCustomer() != null) {
			cbChargeLossForNotReturnedPoolCOG4.setVisible(plc.getCustomer().getChargeLossForPoolItems() == 1);
			spAfterDaysCOG4.setVisible((plc.getCustomer().getChargeLossForPoolItems() == 1) && (lossForPoolMethod == 2));
			lblChargeLossForNotReturnedPoolCOG4.setVisible(plc.getCustomer().getChargeLossForPoolItems() == 1);
			if(lossForPoolMethod != 2) {
				lblChargeLossForNotReturnedPoolCOG4.setText(res.getString("cbNotRetAfterDays2"));	
			} 
			lblAfterDaysCOG4.setVisible((plc.getCustomer().getChargeLossForPoolItems() == 1) && (lossForPoolMethod == 2));
		} else {
			cbChargeLossForNotReturnedPoolCOG4.setVisible(false);
			spAfterDaysCOG4.setVisible(false);
			lblChargeLossForNotReturnedPoolCOG4.setVisible(false);
			lblAfterDaysCOG4.setVisible(false);
		}
		
		// A new record takes the customer's default unique-pool days; an existing one keeps its
		// own value.
		if (getMode() == 1)
		{
			spAfterDaysCOG4.setIntValue(cust.getChargeLossUniquePoolDays());
		}
		else
		{
			spAfterDaysCOG4.setIntValue(plc.getChargeLossUniquePoolDays());
		}
		cmbChargeWashesFor4.setEnabled(true);
		cmbChargeWashesFor4.setSelectedOption(plc.getChargeWashesPack());	

		try
		{
			// A copy holds the prices for the price panels so changes there do not touch the
			// mapped record until it is saved.
			ProductListPerCustomer plpc1 = (ProductListPerCustomer)plc.makeCopy();
			// In mode 4 the copy is replaced by the source record loaded by the dialog's ID;
			// parent IDs -1 or 0 per price type make the panels load no stored prices for the new
			// record.
			if ((getParentDataEntryForm() != null) && (getMode() == 4)){
				long parentID = ((ProductListPerCustomersTable.ProductListPerCustomerDialog)getParentDataEntryForm()).getPLPCID();	
				plpc1 = (ProductListPerCustomer)ProxyAppServer.getInstance().getContractMgr().genericLoad(parentID, ProductListPerCustomer.class);
				pricesContainer.setParentID(-1L, 2);
				pricesContainer.setParentID(-1L, 1);				
				pricesContainer.setParentID(0L, 3);
				pricesContainer.setParentID(0L, 4);
				if(hasRelatedLoanBilling) {
					pricesContainer.setParentID(-1L, 104);
				}
				
				if (hasHeavySoil){
					pricesContainer.setParentID(-1L, 105);
				}
			} 
			else {
				pricesContainer.setOnlyActualPrice(false, 1, null);
				pricesContainer.setOnlyActualPrice(false, 2, null);
				pricesContainer.setOnlyActualPrice(false, 3, null);
				pricesContainer.setOnlyActualPrice(false, 4, null);
				if(hasRelatedLoanBilling) {
					pricesContainer.setOnlyActualPrice(false, 104, null);
				}
				if (hasHeavySoil)
				{
					pricesContainer.setOnlyActualPrice(false, 105, null);
				}
				
				pricesContainer.setParentID(0L, 2);
				pricesContainer.setParentID(0L, 1);				
				pricesContainer.setParentID(0L, 3);
				pricesContainer.setParentID(0L, 4);
				if(hasRelatedLoanBilling) {
					pricesContainer.setParentID(0L, 104);
				}
				if (hasHeavySoil)
				{
					pricesContainer.setParentID(0L, 105);
				}
			}
			// Exact frequency matching is used only for billing method 3 with invoice-frequency
			// pricing, split invoices per activity and the invoice-per-activity module.
			if (cust != null && cust.isSplitInvoicesPerActivity() && plc.isInvoiceFreqRelatedRentPrice() && plc.getBillingMethod() == 3 && hasInvoicePerActivity)
			{
				matchExactCustomerFrequency = true;
			} 
			else 
			{
				matchExactCustomerFrequency = false;
			}
			// Change-per-week prices can be read only when customer, product and size are all
			// known and the customer has a saved ID.
			if(plc.getCustomer() != null && plc.getCustomerID()>0L && plc.getProduct() != null &&  plc.getSizeDefinition() != null) {
				plpc1.setAllChangePerWeekCurrentPrices(ProxyAppServer.getInstance().getContractMgr().getCurrentCWRentPrices(plc, matchExactCustomerFrequency));
				plc.setAllChangePerWeekCurrentPrices(plpc1.getAllChangePerWeekCurrentPrices());
			}

			plpc1.setCurrentPrice(2, plc.getCurrentPrice(2));
			plpc1.setCurrentPrice(1, plc.getCurrentPrice(1));
			plpc1.setCurrentPrice(3, plc.getCurrentPrice(3));
			plpc1.setCurrentPrice(4, plc.getCurrentPrice(4));
			if(hasRelatedLoanBilling) {
				plpc1.setCurrentPrice(104, plc.getCurrentPrice(104));
			}
			if(hasHeavySoil) {
				plpc1.setCurrentPrice(105, plc.getCurrentPrice(105));
			}
			
			plpc1.setCurrentDiscount(2, plc.getCurrentDiscount(2));
			plpc1.setCurrentDiscount(1, plc.getCurrentDiscount(1));
			
			plpc1.setAllPrices(2, plc.getAllPrices(2));
			plpc1.setAllPrices(1, plc.getAllPrices(1));
			plpc1.setAllPrices(3, plc.getAllPrices(3));
			plpc1.setAllPrices(4, plc.getAllPrices(4));
			if(hasRelatedLoanBilling) {
				plpc1.setAllPrices(104, plc.getAllPrices(104));
			}
			if (hasHeavySoil) {
				plpc1.setAllPrices(105, plc.getAllPrices(105));
			}
			plpc1.setAllPrices(107, plc.getAllPrices(107));

			if (hasMinResidualValueAmount)
			{									
				plpc1.setCurrentPrice(108, plc.getCurrentPrice(108));
				plpc1.setAllPrices(108, plc.getAllPrices(108));
			}				
			
			setParentPLPC(plpc1);
			
			try {
				if ((plc.getCustomerID() > 0L) && (plc.getProduct() != null))
				{
					invoiceFrequencyNumber =
						ProxyAppServer.getInstance().getCustomerMgr().getInvoiceFrequencyForPLPC(
							plc.getCustomerID(),
							plc.getProduct().getID());
				}
			} catch (Exception ex) {
				ExceptionHandler.handle(ex);
			}
			
			rbPriceFrequencyNumber = GenericRentPriceTableModel.createRBPriceFrequencyNumber();
			
			cbInvoiceFrequencyRelatedRentPrice.setSelected((cust != null && cust.isSplitInvoicesPerActivity() && plc.isInvoiceFreqRelatedRentPrice()));
			
			if (cbInvoiceFrequencyRelatedRentPrice.isSelected() && cust.isSplitInvoicesPerActivity())
			{
				// The rent price columns show the invoice frequency text in braces, e.g. "{" +
				// option text + "}", and filter on its number; "" and -1 turn this off.
				pricesContainer.changeRentPriceFrequency("{"+GenericRentPriceTableModel.createRBPriceFrequencyNumber().getOptionText(invoiceFrequencyNumber)+"}");
				pricesContainer.changeRentPriceFrequency(invoiceFrequencyNumber);
			}
			else
			{
				pricesContainer.changeRentPriceFrequency("");
				pricesContainer.changeRentPriceFrequency(-1L);
			}

			// copy the prices of the source plpc as new prices
			if ((getMode() == 4) && (getParentDataEntryForm() != null))
			{
				try
				{
					JProductListPerCustomer jPLPC = (JProductListPerCustomer)((ProductListPerCustomersTable.ProductListPerCustomerDialog)getParentDataEntryForm()).getPresentationObject();
					ProductListPerCustomer sourcePLPC = jPLPC.getParentPLPC();
					pricesContainer.setParentPO((ProductListPerCustomer)po);
					ArrayList<CustomerWashPrice> sourcePLPCWashCurrentPrices = ProxyAppServer.getInstance().getContractMgr().getAllCustomerPrices(1, sourcePLPC);
					if (sourcePLPCWashCurrentPrices != null && !sourcePLPCWashCurrentPrices.isEmpty())
					{
						for (CustomerWashPrice wp : sourcePLPCWashCurrentPrices)
						{
							wp.setID(-1L);
							wp.setProductListPerCustomer((ProductListPerCustomer)po);
							wp.setDbFlag('I');
						}
					}
					pricesContainer.savePrices(sourcePLPCWashCurrentPrices, 1);
					ArrayList<CustomerRentPrice> sourcePLPCRentCurrentPrices = ProxyAppServer.getInstance().getContractMgr().getAllCustomerPrices(2, sourcePLPC);
					if (sourcePLPCRentCurrentPrices != null && !sourcePLPCRentCurrentPrices.isEmpty())
					{
						for (CustomerRentPrice rp : sourcePLPCRentCurrentPrices)
						{
							rp.setID(-1L);
							rp.setProductListPerCustomer((ProductListPerCustomer)po);
							rp.setDbFlag('I');
						}
					}
					pricesContainer.savePrices(sourcePLPCRentCurrentPrices, 2);
					ArrayList<CustomerReplacementPrice> sourcePLPCReplacementCurrentPrices = ProxyAppServer.getInstance().getContractMgr().getAllCustomerPrices(3, sourcePLPC);
					if (sourcePLPCReplacementCurrentPrices != null && !sourcePLPCReplacementCurrentPrices.isEmpty()) {
						pricesContainer.savePrices(sourcePLPCReplacementCurrentPrices, 3);
					}
					ArrayList<CustomerSalesPrice> sourcePLPCSalesCurrentPrices = ProxyAppServer.getInstance().getContractMgr().getAllCustomerPrices(4, sourcePLPC);
					if (sourcePLPCSalesCurrentPrices != null && !sourcePLPCSalesCurrentPrices.isEmpty()) {
						pricesContainer.savePrices(sourcePLPCSalesCurrentPrices, 4);
					}
				} catch (Exception e){
					ExceptionHandler.handle(e);
				}
			}
			
			if (getMode() != 4){
				pricesContainer.setParentPO(plpc1);
			}
			
			pricesContainer.setShowCopyMsg();
			
			plpc1.setCurrentPrice(9, plc.getCurrentPrice(9));
		
			if((getParentDataEntryForm() != null) && (getMode() == 4)){
				long parentID = ((ProductListPerCustomersTable.ProductListPerCustomerDialog)getParentDataEntryForm()).getPLPCID();    
				plpc1 = (ProductListPerCustomer)ProxyAppServer.getInstance().getContractMgr().genericLoad(parentID, ProductListPerCustomer.class);
				
				if(hasRelatedLoanBilling) {
					pricesContainer.setOnlyActualPrice(true, 104, plpc1);
				}
				if (hasHeavySoil)
				{
					pricesContainer.setOnlyActualPrice(true, 105, plpc1);
				}
			}
            
			// -999 marks "no fixed quantity"; it is replaced only for saved billing method 1
			// records that are not changes-per-week.
			plc.setFixedQuantity(-999);
			// Modes other than 2 and 3 show no standard delivery history, so the shared table
			// model is emptied.
			if ((getMode() != 2) && (getMode() != 3)){
				fixedQuantity = 0;
				StandardDeliveryHistoryTableModel.getInstance().setDataArray(null);
				hasStdDelLines = false;
			} else if (plc.getID() > 0L)
			{
				if ((plc.getBillingMethod() == 1) &&
				    !plc.isChangesPerWeek())
				{
					fixedQuantity = ProxyAppServer.getInstance().getContractMgr()
							 .getFixedRentQuantity(
							 ABSUtil.fromDateToLong(new Date(System.currentTimeMillis())),
							 plc.getCustomerID(),
							 plc.getProduct().getID(),
							 plc.getSizeDefinition().getID(),
							 plc.getFinishingMethod().getID(), true);
							 
					plc.setFixedQuantity(fixedQuantity);
				}
            	
				// Get StandardDeliveryLines
				ArrayList sdlLines =
					ProxyAppServer.getInstance().getContractMgr().getAllStandardDeliveryLinesForPLPC(plc.getID());
				StandardDeliveryHistoryTableModel.getInstance().setDataArray(sdlLines);
				hasStdDelLines = ((sdlLines != null) && (sdlLines.size() != 0));
			}
		} catch (Exception ex) {
			ExceptionHandler.handleWithDialog(ex, res.getString("Cannot_retrieve"));
		}

		if(plc.getProduct() != null){
			lblChargeWashesFor3.setVisible(plc.getProduct().isPack());
			cmbChargeWashesFor3.setVisible(plc.getProduct().isPack());
			
			lblChargeWashesFor4.setVisible(plc.getProduct().isPack());
			cmbChargeWashesFor4.setVisible(plc.getProduct().isPack());
			cmbChargeRentNotReturned.setOptionVisible(0,plc.getProduct().isUniquePoolItem());			
			cmbChargeRentNotReturned.setOptionVisible(1,plc.getProduct().getTypeOfMerchandise() == 2);
			cmbChargeRentNotReturned.setOptionVisible(2,plc.getProduct().getTypeOfMerchandise() == 2);
			cmbChargeRentNotReturned.setEnabled((getAccessLevel() == 0) && (plc.getProduct().getTypeOfMerchandise() == 2) && (btnGroupInvBillingType.getSelectedValue() == 4));
		}
							
		if (getMode() == 2) {
			srfProduct.setEnabled(false);
			cmbProduct.setEnabled(false);
			cmbSizeDefinition.setEnabled(false);
			cmbFinishingMethod.setEnabled(false);
		} else
		{
			srfProduct.setEnabled(getAccessLevel() == 0);
			cmbProduct.setEnabled(getAccessLevel() == 0);
			cmbSizeDefinition.setEnabled(getAccessLevel() == 0);
			cmbFinishingMethod.setEnabled(getAccessLevel() == 0);
		}
		
		cmbBillingMethod.setSelectedOption(plc.getBillingMethod());
		
		// A new record with option 0 selected resets the last billing method so the first real
		// selection applies its defaults.
		if ((getMode() == 1) && (cmbBillingMethod.getSelectedOption() == 0)) lastBillingMethod = -1; 
		
		// initiate panels on billing method
		if (plc.isChangesPerWeek()){
			rbChangesPerWeek.setSelected(true);
			txtFixedQty.setText("" + fixedQuantity);
			if(settlementActive) 
				cbChargeOveruse1.setSelected(plc.isChargeOverUse());		
			
			cbChargeWash.setEnabled(true);
			cbChargeWash.setSelected(plc.getChargeWashesOnlyForCOG()==1);
			if (systemSettingFixedWearersChanges > 0) {
				if (getMode() == 1) {
					cbUserFixedNumbersOfWearers.setEnabled(false);
					btnFixedWearersChanges.setEnabled(false);
					cbUserFixedNumbersOfWearers.setSelected(false);
					txtNumberOfChanges.setEnabled(false);
					txtNumberOfChanges.setEnabled(false);
				}
				else
				{
					cbUserFixedNumbersOfWearers.setEnabled(true);
					btnFixedWearersChanges.setEnabled(cbUserFixedNumbersOfWearers.isSelected());
					cbUserFixedNumbersOfWearers.setSelected(plc.isBm1FixedWearers());
				}
				
				populateNumberOfWearersAndChangesRedisplayText();
			}
		}
		else{
			rbChangesPerWeek.setSelected(false);
			if (!rbFixedQty.isSelected())
				rbFixedQty.setSelected(true);
			
			if(settlementActive)
				cbChargeOveruse1.setSelected(false);
			
			cbUserFixedNumbersOfWearers.setEnabled(false);
			btnFixedWearersChanges.setEnabled(false);
			cbUserFixedNumbersOfWearers.setSelected(false);
			txtNumberOfChanges.setEnabled(false);
			txtNumberOfChanges.setEnabled(false);
		}
		cbDelFreqRelatedPricing.setSelected(plc.isRentPriceFrequency());
		
		// BM2
		if (getMode() == 1) {
			cbChargeLossForPool.setSelected(false);
			spAfterDaysBM2.setIntValue(cust.getChargeLossUniquePoolDays());	
			spAfterDaysBM2.setEditable(false);
		} else {
			cbChargeLossForPool.setSelected(plc.isChargeLossForPool());
			spAfterDaysBM2.setIntValue(plc.getChargeLossUniquePoolDays());
		}
		
		if(plc.getMinimumQuantity() == 0) {
			rbMinTurnArround.setSelected(true);
			
			if (underUseMethod == 4)
				txtMinTurnAround.setValue(plc.getMinimumTurnAround());
			else
				spMinTurnArround.setIntValue(Double.valueOf(plc.getMinimumTurnAround()).intValue());
				
			spMinQuantity.setIntValue(0);
		} else {
			rbMinQuantity.setSelected(true);
			txtMinTurnAround.setValue(0.0);
			spMinTurnArround.setIntValue(0);
			spMinQuantity.setIntValue(plc.getMinimumQuantity());
		}			

		txtMinTurnAround.setVisible(underUseMethod == 4);
		spMinTurnArround.setVisible(underUseMethod != 4);
		
		lblChargeExcess.setVisible(hasBM2Excess);
		
		rbChargeExcess.setSelectedValue(plc.getChargeExcess());
		
		rbChargeExcess.setEnabled(hasBM2Excess && (getAccessLevel() == 0));
		rbChargeExcess.setVisible(hasBM2Excess);
	
		spAfterDaysCOG4.setVisible((plc.getCustomer().getChargeLossForPoolItems() == 1) && (lossForPoolMethod == 2));	
		
		if (bill3PriceType != 0)
		{
			if(((plc.getPriceUsage() == 0) && (plc.getBillingMethod() == 3)) || (getMode() == 1))
			{
				if(bill3PriceType == 1)
					plc.setPriceUsage(1);
				else if(bill3PriceType == 2)
					plc.setPriceUsage(2);
				else if(bill3PriceType == 3)
					plc.setPriceUsage(3);
			}
			if(plc.getPriceUsage() != 0)
				rbPriceUsage.setSelectedValue(plc.getPriceUsage());
			else
				rbPriceUsage.setSelectedValueNone();
			
			if(isFixedBill3PriceType)
				rbPriceUsage.setEnabled(false);
			else
				rbPriceUsage.setEnabled(getAccessLevel() == 0);
		}

		if (hasLossForPool){
			enableChargeLossNonReturnedAfterDays(cust, product);
			enableChargeLossNonReturnedCOG4(product);
		}

		btnGroupInvBillingType.setSelectedValue(plc.getInventoryBillingType());
		
		// fall back to the first option when the stored one is not offered
		if(((btnGroupInvBillingType.getNoOfOptions() == 3) && (plc.getInventoryBillingType() == 3)) ||
		   ((btnGroupInvBillingType.getNoOfOptions() < 5) && (plc.getInventoryBillingType() == 4))	)
			btnGroupInvBillingType.setSelectedValue(1);
			
		cbChargeLossForNotReturnedPool.setSelected(plc.isChargeLossForPool());
		if(plc != null) {
			if(spAfterDays != null && spAfterDays.isVisible()) {
				if (getMode() == 1) {
				spAfterDays.setIntValue(cust.getChargeLossUniquePoolDays());	
				} else {
				// The spinner shows at least 1 day even when the record stores 0 or less.
				spAfterDays.setIntValue(Math.max(plc.getChargeLossUniquePoolDays(),1));
				}
			}
		} else {
			spAfterDays.setIntValue(cust.getChargeLossUniquePoolDays());	
		}
		
		if (getMode() == 1) {
		spAfterDeprecCharge.setIntValue(0);
		} else {
		spAfterWeeks.setIntValue(plc.getChargeRentNoReturnPoolAfterWeeks());	
		}
		
		cmbChargeRentNotReturned.setSelectedOption(plc.getChargeRentNotReturned());
			
		//BM2	
		if (btnGroupInvBillingTypeBM2.isEnabled())
			btnGroupInvBillingTypeBM2.setSelectedValue(plc.getInventoryBillingType());	
			
		if(settlementActive){
			if(plc.getInventoryBillingType() == 1){
				cbChargeOveruse3.setSelected(plc.isChargeOverUse());	
			} else {
				if(plc.getInventoryBillingType() == 0){
					cbChargeOveruse3.setSelected(false);	
				}
			}
		}

		if (getMode() == 1) {
			spAfterDeprecCharge.setIntValue(percAfterDepreciation);
		} else {
			spAfterDeprecCharge.setIntValue(plc.getPercentageAfterDepreciation());
		}

		cmbChargeWashesFor3.setEnabled(true);
		cmbChargeWashesFor3.setSelectedOption(plc.getChargeWashesPack());	
		
		cbChargeWashesOnlyCOG1.setSelected(plc.getChargeWashesOnlyForCOG()==3);
		cbChargeWashesOnlyCOG3.setSelected(plc.getChargeWashesOnlyForCOG()==1);

		if (plc.isChangesPerWeek()) {
			rbChangesPerWeek5.setSelected(true);
			cbChargeOveruse5.setSelected(plc.isChargeOverUse());
		} else {
			rbChangesPerWeek5.setSelected(false);
			if (!rbRealQty5.isSelected())
				rbRealQty5.setSelected(true);
			cbChargeOveruse5.setSelected(false);
		}

		cbChargeWashesOnlyCOG5.setSelected(plc.getChargeWashesOnlyForCOG()==3);
		cbReturnStockAllowed5.setSelected(plc.isReturnStockAllowed());
		
		// Garments (merchandise type 2) use garment delivery days and everything else linen
		// delivery days; garment days are reloaded first.
		ArrayList defaultDeliveryDays =  new ArrayList<>();
		if(cust != null && plc.getProduct() != null){ 
			try {
				cust.setGarmentDeliveryDays(ProxyAppServer.getInstance().getCustomerMgr().getDeliveryDaysPerCustomer(cust.getID(), 2));

			} catch (Exception ex) {
				ExceptionHandler.handle(ex);
			}
		    	
			defaultDeliveryDays = 
				(plc.getProduct().getTypeOfMerchandise()==2 ? cust.getGarmentDeliveryDays() : cust.getLinenDeliveryDays());
			dfAllWeek.setAllowedValues(defaultDeliveryDays, null);						
		}
		dfAllWeek.setDeliveryDays(plc.getDeliveryDays());
        
		cbAutoReplacementDifference.setSelected(plc.isAutoReplacementDifference());
        
		if (plc.getDelayedEvenExchange() != 0) 
		{
			rbDelayedEvenExchange.setSelected(true);
			
			cmbReturnMerchandise.setSelectedOption(plc.getDelayedEvenExchange());
			// The DEE delivery frequency box is ticked only when the return method supports a
			// delivery scheme and the stored frequency is 1.
			cbDeeDeliveryFrequency.setSelected(ProductListPerCustomer.isReturnMerchandiseForDeeDeliveryScheme(plc.getDelayedEvenExchange()) 
					&& plc.getDeeDeliveryFrequency() == 1);
		} 
		else 
		{
			cmbReturnMerchandise.setSelectedItem(null);
			cbDeeDeliveryFrequency.setSelected(false);
			rbFixedDeliveryScheme.setSelected(true); 
		}
		
		cmbCalcRentEvery.setSelectedOption(plc.getMinFrequency());
		
		try {
			// avoid network load of delivery schemes
			// the same for all plcs of a customer
			if (plc.getCustomer() != null && plc.getCustomerID()>0L && cust != null && !cust.equals(oldCust))
			{
				custDeliverySchemes = ProxyAppServer.getInstance().getCustomerMgr().getAllCustomerDeliverySchemes(plc.getCustomer().getID());			
			}
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
			custDeliverySchemes = null;
		}
		
		((ABSPOTableModel)cmbDeliveryScheme.getModel()).setDataArray(custDeliverySchemes);
        
		// Return method 7 asks for a delivery scheme from the combo; other methods show the text
		// field.
		if (rbDelayedEvenExchange.isSelected() && cmbReturnMerchandise.getSelectedOption() == 7) {
			cmbDeliveryScheme.setVisible(true); cmbDeliveryScheme.setNotNull(true);
			txtDeliveryScheme.setVisible(false); 
			cmbDeliveryScheme.setSelectedItem(plc.getDeeDeliveryScheme());
		} else {
			cmbDeliveryScheme.setVisible(false); cmbDeliveryScheme.setNotNull(false);
			txtDeliveryScheme.setVisible(true);
		}			
		
		cbStraightEvenExchange.setSelected(plc.isStraightEvenExchange());
		
		cbSeasonRelated.setSelected(plc.getSeasonType() != null);
		
		if(plc.getSeasonType() != null && !plc.getSeasonType().isActive())
			cmbSeasonType.refreshExtraObjectAndSelect(plc.getSeasonType());
		else
			cmbSeasonType.setSelectedItem(plc.getSeasonType());
		cmbSeasonalRent.setSelectedOption(plc.getSeasonalRent());
		cbChargeRentInactive.setSelected(plc.isChargeRentInactiveSeason());
		setFromMapObjectToScreen(true);
		
		cbCodeUniquely.setSelected(plc.isCodeUniquely());
		
		setFromMapObjectToScreen(false);
		
		cbCleanCounted.setSelected(plc.isCleanCount());
		if (plc.getProduct() == null) { 
			cbSoilCounted.setEnabled(false);
			cbSoilCounted.setSelected(false);
			cbOnSiteInventoryCount.setSelected(false);
			cbOnSiteInventoryCount.setEnabled(false);
		} else {
			// A new record takes the soil count method of the product; an existing one uses its
			// own value. Any value above 0 means soil counted.
			int soilCountMeth = getMode() == 1 ? plc.getProduct().getSoilCountMethod() : plc.getSoilCountMethod();
			if(soilCountMeth > 0) 
			{
				cbSoilCounted.setSelected(true);
				cmbSoilCountMethod.setSelectedOption(soilCountMeth);
			}
			else 
			{
				cbSoilCounted.setSelected(false);
				cmbSoilCountMethod.setSelectedItem(null);
			}
		}
		
		if ((getMode() == 1))
		{
			plc.setOnSiteInventoryCount(defaultOnSiteInventoryCount && cbSoilCounted.isSelected());
		}
		cbOnSiteInventoryCount.setSelected(plc.isOnSiteInventoryCount());
		cbOnSiteInventoryCount.setEnabled(getAccessLevel() == 0 && cbSoilCounted.isSelected());
		
		if (chargeResValueForGrade != 0 && cust != null)
		{
			if (getMode() == 1)
			{
				if (!cust.isChargeResidualValue())
				{
					plc.setChargeResValueNewOnly(false);
				}
				else
				{
					plc.setChargeResValueNewOnly(chargeResValueForGrade == 2);
				}
				
			}
			cbChargeResValueNewOnly.setSelected(plc.isChargeResValueNewOnly());	
			cbChargeResValueNewOnly.setEnabled(getAccessLevel() == 0 && cust.isChargeResidualValue());
		
		}
		
		cbrbSystematicReplacement.setSelectedValue(plc.getSrcMethod());
		dfPercOfSoilCount.setValue(plc.getSrcPercentageSoilCount());
		dfPercOfCircInv.setValue(plc.getSrcPercentageInventory());
		dfFixedQtyInventory.setValue(plc.getSrcQuantity());
		if(hasRAS){
			dfPercOfBilledQty.setValue(plc.getSrcPercentageBilledQty());	
		}
		cbDeliverReplaceQty.setSelected(plc.isDeliverReplaceQty());
		if(cbrbSystematicReplacement.getSelectedValue() > 1){
			cmbCalculateEvery.setSelectedOption(plc.getSrcFrequency());
		} else {
			cmbCalculateEvery.setSelectedItem(null);
		}
		
		txtCode.setText(plc.getCustomCode());
		txtDescription.setText(plc.getCustomDescription());
		txtLocation.setText(plc.getLocation());
		checkLocation();
		cbUniqueLocation.setSelected(plc.isUniqueLocation());
		
		//specific bundle size
		cbSpecificBundleSize.setSelected(plc.getCustomBundleSize() != 0);
		spSpecificBundleSize.setIntValue(plc.getCustomBundleSize());
		
		if(useTreatmentCheck == 0){
			cbMaxWashes.setSelected(plc.getMaxWashes() != 0);
			spMaxWashes.setIntValue(plc.getMaxWashes());
		}
		
		if(useTreatmentCheck == 0){
			cbWashesSpecialTreatment.setSelected(plc.getNumberWashesSpecialTreatment() != 0);
			spWashesSpecialTreatment.setIntValue(plc.getNumberWashesSpecialTreatment());
		}
		
		//Weight per article
		dfAvgWeight.setValue(plc.getSoilWeight());
		spQtyFreeOfCharge.setIntValue(plc.getQtyFreeOfCharge());
		btnGroupFreeOfChargeFreqency.setSelectedValue(plc.getFreeQtyFrequency());
		lblQtyFreeOfCharge.setVisible((cust != null && cust.getSplitInvoices() != 2) && !freeOfChargeInclPerDate);
		spQtyFreeOfCharge.setVisible((cust != null && cust.getSplitInvoices() != 2) && !freeOfChargeInclPerDate);
		btnGroupFreeOfChargeFreqency.getRBButton(0).setVisible((cust != null && cust.getSplitInvoices() != 2) && !freeOfChargeInclPerDate);
		if(!freeOfChargeInclPerDate && hasInvoicePerActivity && cust != null && cust.isSplitInvoicesPerActivity())
		{
			// Invoice frequency 40 is shown as per 4 weeks, 110 as per month, any other value as
			// per week.
			switch (invoiceFrequencyNumber){
				case 40:
					btnGroupFreeOfChargeFreqency.getRBButton(0).setText(res.getString("Per_4weeks"));
					break;
				case 110:
					btnGroupFreeOfChargeFreqency.getRBButton(0).setText(res.getString("Per_month"));
					break;
				default:
					btnGroupFreeOfChargeFreqency.getRBButton(0).setText(res.getString("Per_week"));
					break;
			}
		}
		btnGroupFreeOfChargeFreqency.getRBButton(1).setVisible((cust != null && cust.getSplitInvoices() != 2) && !freeOfChargeInclPerDate);

		cmbEmblemTemplate.refreshExtraObjectAndSelect(plc.getEmblemTemplate());

		if (useMatStorage && plc.getProduct() != null)  {
			cmbBulkPutUp.setOptionVisible(4, !plc.getProduct().isStoreActiveStockLocation());
		}
		long putUpType = plc.getSpecificPutUpType();
		if (putUpType == 0L)
		{
			cbBulkPutUp.setSelected(false);
		} else
		{
			cbBulkPutUp.setSelected(true);
			cmbBulkPutUp.setSelectedOption((int)putUpType);
		}
		
		WashingProcess washingProcess = plc.getWashProcess();
		cbWashingProcess.setSelected(washingProcess != null);
		cmbWashingProcess.setSelectedItem(washingProcess);
		
		cbFinishingCode.setSelected(plc.getFinishingCode() != null);
		cmbFinishingCode.refreshExtraObjectAndSelect(plc.getFinishingCode());
		
		//EAN-number
		setEANValue(plc.getEANNumber());
		if(hasEdiFakt)
		{
			// 0 and -999 mean no NAN number; otherwise it is shown padded to 13 digits.
			if( plc.getNANNumber() != 0L && plc.getNANNumber() != -999L)
				txtNANNumber.setText(ABSUtil.getFixLengthLong(plc.getNANNumber(), 13, true));
			else
				txtNANNumber.setText("");
		}
		
		// A new record with the budget module or budget reallocation is budget relevant by
		// default; otherwise the stored flag is shown.
		if (!hasBudgetModule && !hasBudgetControlReallocate || getMode() != 1)
		{
			cbBudgetRelevant.setSelected(plc.isBudgetRelevant());	
		}
		else
		{
			cbBudgetRelevant.setSelected(true);
		}
	
		if(useWearerGarmentsBudget) {
			
			spValueWearerBudget.clearField();
			if (cust != null && !cust.isWearerGarmentsBudget()) {
				spValueWearerBudget.setEnabled(false);	
				cbAllowModificationsForSales.setEnabled(false);	
				cbAllowModificationsForRent.setEnabled(false);	
			} else {
				spValueWearerBudget.setEnabled(getAccessLevel() == 0 && getMode() != 3);
				spValueWearerBudget.setIntValue(plc.getWearerGarmentsBudgetValue());
				
				cbAllowModificationsForSales.setEnabled(getAccessLevel() == 0 && getMode() != 3);
				cbAllowModificationsForSales.setSelected(plc.isAllowModificationsForSales());
				cbAllowModificationsForRent.setEnabled(getAccessLevel() == 0 && getMode() != 3);
				cbAllowModificationsForRent.setSelected(plc.isAllowModificationsForRent());
			}
		}
	    
		cmbGainReason.setSelectedItem(plc.getGainReason());
		cmbGainCompetitor.setSelectedItem(plc.getGainedFrom());
		cmbLostReason.setSelectedItem(plc.getLostReason());
		cmbLostCompetitor.setSelectedItem(plc.getLostTo());
		
		if (getMode() == 1) {
			cbAllowDepositStock.setEnabled(false);
			cbAllowDepositStock.setSelected(false);
			txtCalculatedRentPrice.setText(null);
			lblCalculatedRentPriceCurrency.setText(null);
			wasAllowDepositStock = false;
		}
		else{
			// Deposit stock needs a uniquely coded record, either a garment of a customer that
			// allows deposit stock, or a passive-stock product under billing method 3 with rent on
			// stock.
			boolean enable =	(hasDepositStock && plc.getCustomer().isDepositStockAllowed() && 
					plc.getProduct().getTypeOfMerchandise() == 2 && plc.isCodeUniquely()) || 
					(hasRentOnStock && plc.getProduct() != null && plc.getProduct().isRecordPassiveStock() && 
					plc.getBillingMethod() == 3 && 
					plc.isCodeUniquely());
			
			cbAllowDepositStock.setEnabled(getAccessLevel() == 0 && enable);
			cbAllowDepositStock.setSelected(plc.isDepositStockAllowed());
			txtDepositStockLocation.setText(plc.getDepositStockLocation());
			dfDepositStockChargePerc.setValue(plc.getDepositStockChargePercentage());
			recalculateDepositStockChargedPrice();
			wasAllowDepositStock = cbAllowDepositStock.isSelected();
		}

		if (getMode() == 1) {
			cbAllowToReplace.setSelected(true);
		} else {
			cbAllowToReplace.setSelected(plc.isAllowToReplace());
		}
		
		txtRemark.setText(plc.getRemark());
		txtSortAddress.setText(plc.getSortAddress());
		
		// Cleared before setSomethingChanged(false) so the changes made while filling the screen
		// are not counted as user edits.
		fetchRecord = false;
		
		setSomethingChanged(false);

		if (getMode() == 4)
		{
			updatePrices(true);	
		}
		
		if(hasTextileControlling || hasBudgetMGMInvoiceing||hasBudgetBI) {
			btnGroupBudgetUsage.setSelectedValue(plc.getBudgetUsage());
			// New and copied records take budget usage 2 when the customer has a budget
			// definition, else 0, instead of the stored value.
			if(getMode() == 1||getMode() == 4) {
				btnGroupBudgetUsage.setSelectedValue(existsCustomerBudgetDef ? 2 : 0);
			}
			btnGroupBudgetUsage.getRBButton(2).setEnabled(existsCustomerBudgetDef);
			if (hasBudgetBI)	{
				((ProductListPerCustomerBudgetsDlg)(srfCustomerBudgetDefinition.getDialog())).setParentPlpcAndSelect(currentplpc);
				if (cust != null) {
					((ProductListPerCustomerBudgetsDlg)(srfCustomerBudgetDefinition.getDialog())).refresh(cust.getID(), dfStartDate.getSQLDate(), dfEndDate.getSQLDate());
					existsCustomerBudgetDef = ((ProductListPerCustomerBudgetsDlg)(srfCustomerBudgetDefinition.getDialog())).existsCustomerBudgetDef();
				}
				srfCustomerBudgetDefinition.setEnabled(btnGroupBudgetUsage.getSelectedValue() == 2);
				srfCustomerBudgetDefinition.setNotNull(btnGroupBudgetUsage.getSelectedValue() == 2);
				
				if (srfCustomerBudgetDefinition.isEnabled())
				{
					((ProductListPerCustomerBudgetsDlg)(srfCustomerBudgetDefinition.getDialog())).setSelectedItems(plc);
				}
				fillCustomerBudgetDefSrf();
			} else if(hasTextileControlling || hasBudgetMGMInvoiceing) {
				cmbCustomerBudgetDef.setParentPlpc(plc);
				if(cust != null) {
					cmbCustomerBudgetDef.refresh(cust.getID(), dfStartDate.getSQLDate(), dfEndDate.getSQLDate(), true);
				}
				cmbCustomerBudgetDef.refreshExtraObjectAndSelect(plc.getCustomerBudegetDef());
				cmbCustomerBudgetDef.setEnabled(btnGroupBudgetUsage.getSelectedValue() == 2);
				cmbCustomerBudgetDef.setNotNull(btnGroupBudgetUsage.getSelectedValue() == 2);
			}
		}

		if (hasSelfPayingClients) {
			rbSelfPayment.setSelectedValue(plc.getSelfPayment());
			if ((plc.getProduct() != null) && (plc.getProduct().getTypeOfMerchandise() == 1)) {
				lblSelfPayment.setVisible(true);
				rbSelfPayment.getRBButton(1).setVisible(true);
				rbSelfPayment.getRBButton(2).setVisible(true);
			} else {
				lblSelfPayment.setVisible(false);
				rbSelfPayment.setSelectedValue(1);	
				rbSelfPayment.getRBButton(1).setVisible(false);
				rbSelfPayment.getRBButton(2).setVisible(false);
			}
		}

		if (getMode() != 1) {
			cbGDImportRelevant.setVisible((plc.getProduct() == null) ? false : ((plc.getProduct().getTypeOfMerchandise() == 2) && plc.isGDWithConditions()));
		}
		
		enableGDImportRelevant(plc);
		
		//automatic sale
		cbAutomaticSales.setEnabled(false); 
		cbCustomerRelated.setEnabled(false); 	
		
		if(cust != null) {
			if(cust.isAllowAutomaticSales()) {
				cbAutomaticSales.setEnabled(getAccessLevel() == 0); 
			}
			
			if((cust.getCustomerRelated() > 0) && (plc.getBillingMethod() != 5) && !isORPack) {
				cbCustomerRelated.setEnabled(getAccessLevel() == 0); 
			}
		}
		
		cbAutomaticSales.setSelected(plc.isAutomaticSales());
		
		if(btnChargeWashesOnlyCOG4.getSelectedValue() == 4) {
			cbAutomaticSales.setEnabled(false);
			cbAutomaticSales.setSelected(true);
		}
		cbCustomerRelated.setSelected(plc.isCustomerRelated());
		
		cbAutoReplAfterLifeTime.setSelected(plc.isAutoReplAfterLifeTime());
	
		if(hasRelatedLoanBilling) {
			cbAllowSales.setSelected(plc.getAllowSales() == 1);
		}
		
		SizeDefinition sdf = (SizeDefinition)cmbSizeDefinition.getSelectedItem();
		// A size code of "*" is not a normal size; such records cannot use a fixed delivery scheme
		// and default to delayed even exchange.
		normalSize = ((sdf != null) && !sdf.getCode().equals("*")) ;

		if (getMode() == 2)
		{
			rbDelayedEvenExchange.setEnabled(normalSize && getAccessLevel() == 0
					&& plc.getProduct().getTypeOfMerchandise() != 3);
			rbFixedDeliveryScheme.setEnabled(normalSize && getAccessLevel() == 0
					&& plc.getProduct().getTypeOfMerchandise() != 3);
		}
		else 
		{
			rbDelayedEvenExchange.setEnabled(normalSize && getAccessLevel() == 0);
			rbFixedDeliveryScheme.setEnabled(normalSize && getAccessLevel() == 0);
			if (!normalSize) {
				rbDelayedEvenExchange.setSelected(true);
			}
		}
		
		//book default distribution points into rental qty table model
		try {
			// With exactly one distribution point it is added to the rental quantities at once,
			// using the customer when the department has none.
			if (getMode() != 2 && noOfConsPoints == 1) {
				ArrayList cpoints = ProxyAppServer.getInstance().getCustomerMgr().getAllDistributionPointsPerCustomer(cust.getID());
				ProductListPerDistributionPoint plpdp = new ProductListPerDistributionPoint(-1L);
				plpdp.setDistributionPoint((DistributionPoint)cpoints.get(0));
				if (plpdp.getDistributionPoint().getDepartment().getCustomer() == null) {
					plpdp.getDistributionPoint().getDepartment().setCustomer(new Customer(cust.getID()));
					plpdp.getDistributionPoint().getDepartment().getCustomer().setNumber(cust.getNumber());
					plpdp.getDistributionPoint().getDepartment().getCustomer().setName(cust.getName());
				}
				if (rentalQtysTableModel != null)
					rentalQtysTableModel.addObject(plpdp);
			}
		} catch (Exception ex) {
			ExceptionHandler.handle(ex);
		}
		
		// Called with null to recompute what depends on the table models after mapping.
		tableChanged(null);
		
		cbChargeRentInactive.setEnabled(cmbSeasonType.getSelectedItem() != null && getAccessLevel() == 0);
		cbCleanCounted.setEnabled(normalSize && getAccessLevel() == 0);
		
		if((rbMinQuantity.isSelected() || rbMinTurnArround.isSelected()) && (2 == getMode()) && hasBM2Excess)
		{
			rbMinQuantity.setEnabled(false);
			rbMinTurnArround.setEnabled(false);
		} else
		{
			if(hasUnderUse || underUseMethod == 4)
			{
				rbMinTurnArround.setEnabled(getAccessLevel() == 0);
				rbMinQuantity.setEnabled(false);
			} else
			{
				rbMinQuantity.setEnabled(true);
				rbMinTurnArround.setEnabled(true);
			}
		}
		
		cbStraightEvenExchange.setEnabled(getAccessLevel() == 0 && rbFixedDeliveryScheme.isSelected());
		
		if(!washChangesPerWeekModuleActive) {
			rbChangesPerWeek5.setVisible(false);
			cbChargeOveruse5.setVisible(false);
		}
		
		if(plc.getBillingMethod() == 5) {
			setDefaultControlsForLease();
		}
		
		btnCustomLogoMatDetails.setVisible(false);
		if (plc.getSizeDefinition() != null) {
			btnCustomLogoMatDetails.setVisible(!"*".equals(plc.getSizeDefinition().getCode()) && plc.getProduct() != null && plc.getProduct().getTypeOfMerchandise() == 1);
		}
		
		checkInvWashBasedOnSoilCount(plc.getProduct(), plc.getCustomer(),plc.getSoilCountMethod());
		if(cbInvWashBasedOnSoil.isEnabled() && (getMode() == 1 || getMode() == 6)){
			cbInvWashBasedOnSoil.setSelected(invWashBasedOnSoilCount);
		} else{
			cbInvWashBasedOnSoil.setSelected(plc.isInvWashBasedOnSoil());
		}
		
		if(hasSRCRent) {
			checkSRCChargeRent();
			if(getMode() != 1 && getMode() != 6) {
				cbSRCChargeRent.setSelected(plc.getSrcChargeRent() != 0);
			} else {
				cbSRCChargeRent.setSelected(false);
			}	
		}
		
		if (hasFillPercentage)
		{
			checkSpecificFillPercentage();
			if (getMode() != 1 && getMode() != 6) {
				cbSpecificFillPercentage.setSelected(plc.getSpecificFillPercentage() != null);	
				selectFillPercentage();		
				spSpecificFillPercentage.setValue(plc.getSpecificFillPercentage());
			} else if (cmbBillingMethod.getSelectedOption() != 2 && cmbBillingMethod.getSelectedOption() != 3
					&& cmbBillingMethod.getSelectedOption() != 4) {
				cbSpecificFillPercentage.setSelected(false);
				selectFillPercentage();
			}
		} 	
		if((cust != null) && (plc.getProduct() != null))
		{
			// Billing method 4 and "*" sizes take the business unit list for billing method 4 and
			// its first entry; otherwise one single unit is selected and the combo locked.
			if (!(plc.getBillingMethod() == 4) && ((plc.getSizeDefinition() == null) || !"*".equals(plc.getSizeDefinition().getCode())))
			{
				cmbRentBU.refreshForResidentialRentBU(cust.getID(), plc.getProduct().getID());
				cmbRentBU.setSelectedItem(plc.getRentBusinessUnit());
				int items = cmbRentBU.getItemCount();
				if (items == 1) {
					cmbRentBU.setSelectedIndex(0); // there is only one choice - select this
					cmbRentBU.setEnabled(false);
				} else 
				if (cmbBillingMethod.getSelectedOption() != 4 &&
						(plc.getSizeDefinition() == null || !"*".equals(plc.getSizeDefinition().getCode()))) {
					cmbRentBU.setEnabled(true);
				}

			} 
			else 
			{
				cmbRentBU.refreshBURentForBillingMethod4();
				cmbRentBU.setSelectedItem(cmbRentBU.getDataArray().get(0));					
			}
		}

		if(hasCommission && commissionExtension == 1) {
			if(plc.isCommissionPayable()) {
				cbCommissionPayable.setSelected(true);
			} else {
				cbCommissionPayable.setSelected(false);
			}
			if (plc.getCommissionEndDate() != null) {
				dfCommissionEndDate.setDate(plc.getCommissionEndDate());
			} else {
				int commissionsWeeks = 0;
				try {
					commissionsWeeks = ProxyAppServer.getInstance().getIntegerSettingValue("COMMISSIONWEEKS");
				} catch (Exception ex) {
					ExceptionHandler.handleWithLogOnly(ex, "");
				}
				// With no commission end date it defaults to the start date plus COMMISSIONWEEKS
				// weeks, e.g. 4 weeks gives 28 days.
				dfCommissionEndDate.setDate(ABSUtil.getDatePlusDays(dfStartDate.getSQLDate(), 7*commissionsWeeks));
			}

			if (getMode() == 1) {
				int val = 0;
				try {
					if(plc.getProduct() != null && plc.getSizeDefinition() != null) {
						val = (Integer)ProxyAppServer.getInstance().getContractMgr().existsProductListPerCustomer(plc).get(0);
					}
				} catch (Exception ex) {
					ExceptionHandler.handleWithLogOnly(ex, "");
				}
				// When a matching record already exists for a new entry, no commission end date is
				// proposed.
				if (val >= 1) {
					dfCommissionEndDate.setDate(null);
				}
			}
		}

		if(hasImageCare) {
			cmbImageCare.setProductListPerCustomer(plc,true);
			cmbImageCare.setEnabled(getAccessLevel() == 0 && cust != null && sizeDefinition!= null && finishingMethod != null && imageCareEnabled(plc.getProduct()));
		}
		
		updateRentPrices();		
		if (hasCustomerProductConversion) {
			ProductConversion pc = plc.getProductConversion();
			if (pc != null) {
				boolean canModify = (getAccessLevel() == 0) && ProxyAppServer.getInstance().getSysUserProfile().isSysadmin() && (pc.getProductCategory() == 0);
				cbConvert.setEnabled(canModify);
				cbConvert.setSelected(true);
				dfConversionStartDate.setDate(pc.getStartDate());
				dfConversionStartDate.setEnabled(false);
				
				Product destProd = pc.getDestinationProduct();
				DescriptionObject dObj = destProd.getDescription(ABSSettings.getCurrentLanguage());
				txtDestProduct.setText(destProd.getCode(), (dObj != null ? dObj.getDescription() : ""));
				dObj = destProd.getSizeType().getDescription(ABSSettings.getCurrentLanguage());
				txtSizeType.setText(destProd.getSizeType().getCode(),(dObj != null ? dObj.getDescription() : ""));
				
				// Only target sizes whose source size is this record's size are listed.
				Iterator it = pc.getAllProductConversionSizes().iterator();
				ArrayList all = new ArrayList<>();
				while (it.hasNext()) {
					ProductConversionSize pcSize = (ProductConversionSize)it.next();
					if (pcSize.getSourceSizeDefinition().equals(plc.getSizeDefinition())) {
						all.add(pcSize.getDestinationSizeDefinition());
					}
				}
				conversionTable.getTableModel().setDataArray(all);
			} else {
				cbConvert.setEnabled(false);
				cbConvert.setSelected(false);
				dfConversionStartDate.setDate(null);
				dfConversionStartDate.setEnabled(false);
				txtDestProduct.setText("");
				txtSizeType.setText("");
				conversionTable.getTableModel().setDataArray(new ArrayList<>());
			}
		}
		
		if (plc.getSizeDefinition() != null && plc.getSizeDefinition().getCode().equals("*")) {
			cmbAllowReturnToStock.setOptionVisible(1, true);
			cmbAllowReturnToStock.setOptionVisible(0, true);
			cmbAllowReturnToStock.setOptionVisible(3, false);
			cmbAllowReturnToStock.setSelectedOption(plc.getAllowReturnToStock());
		} else 
		{
			cmbAllowReturnToStock.setOptionVisible(1, false);
			cmbAllowReturnToStock.setOptionVisible(0, false);
			cmbAllowReturnToStock.setOptionVisible(3, true);
			// For normal sizes option 0 is hidden, so a stored 0 is shown as option 3.
			cmbAllowReturnToStock.setSelectedOption((plc.getAllowReturnToStock() == 0 ? 3 : plc.getAllowReturnToStock()));
		}
         
		if (minMaxQtyToDeliverSetting > 0){			
			spMinQtyToDeliver.setIntValue(plc.getMinQtyToDeliver());
			spMaxQtyToDeliver.setIntValue(plc.getMaxQtyToDeliver());
		}			

		cbShowFOCInv.setVisible(!settlementActive && plc.getProduct() != null && plc.getProduct().getTypeOfMerchandise() == 2);
		cbShowFOCInv.setEnabled(plc.getBillingMethod() == 3
							&& plc.getInventoryBillingType() == 1
							&& plc.getPriceUsage() != 3);
		cbShowFOCInv.setSelected(plc.isShowFOCRentOnInvoice());
        
		if (hasContractPo)
		{
			cbSpecificPurchaseOrderNumber.setSelected(plc.getContractPurchaseOrder() != null);
			actionSpecificPurchaseOrder();
			if (plc.getContractPurchaseOrder() != null)
			{
				cmbPurchaseOrderNumber.refreshExtraObjectAndSelect(plc.getContractPurchaseOrder());
				oldContractPurchaseOrderID = plc.getContractPurchaseOrder().getID();
			}
			else
			{
				cmbPurchaseOrderNumber.clearField();
			}
			actionPurchaseOrderNumber();
			if (plc.getContractPurchaseOrderLine() != null)
			{
				cmbPurchaseOrderLine.refreshExtraObjectAndSelect(plc.getContractPurchaseOrderLine());
			}
			else
			{
				cmbPurchaseOrderLine.clearField();
			}
		}
    	
		cbOrderViaWeb.setEnabled((cust != null) && (cust.isInternetOrdering()) && (plc.getProduct() != null) && (plc.getProduct().getTypeOfMerchandise() == 2));
		cbOrderViaWeb.setSelected(plc.isOrderViaWeb());
		cbOrderViaWeb.setVisible(cbOrderViaWeb.isEnabled());
               
		// AllowPreWash
		boolean productAllowsPrewashDefault = (plc.getProduct() != null) && (plc.getProduct().getTypeOfMerchandise() == 2 || plc.getProduct().getTypeOfMerchandise() == 1) && (plc.getProduct().getAllowPreWash() == 1);
		boolean customerAllowsPrewash = (plc.getCustomer() != null) && (plc.getCustomer().getPreWashForGarments() == 1);
		cbAllowPreWash.setEnabled(productAllowsPrewashDefault && customerAllowsPrewash);       	
		cbAllowPreWash.setSelected(plc.getAllowPreWash() == 1);
		
		if (hasCentralStock)
		{
			cmbDummyAlreadyLoad  = false;
			cmbAlreadyLoad  = false;
			if (plc.getDefaultStockroom() != null) {
				cbStockroom.setSelected((plc.getDefaultStockroom() != null) && (!plc.getDefaultStockroom().isStockroomIsNotOfPLPC()));
				if (!plc.getDefaultStockroom().isStockroomIsNotOfPLPC())
				{
					cmbStockroom.setSelectedItem(plc.getDefaultStockroom());
					cmbStockroom.setForeground(Color.WHITE);	            	
					cmbStockroom.getEditor().getEditorComponent().setBackground(JABSComboBox.BLACK_FONT_BACKGROUND_BLUE);
					cbFixedStockroom.setSelected(plc.isFixedStockRoom());            	
				}
			} else if (getMode() == 1 || 
					(plc.getID() > 0L && plc.getDefaultStockroom() == null)) 
			{
				cbStockroom.setSelected(false);
			}
		}
		// Default supplier for plpc
		if (settingDEFINEDEFAULTSUPPLIERPLPC == 1)
		{
			if (plc.getCustomer() != null) srfDefaultSupplier.setCustomer(plc.getCustomer());
			if (plc.getProduct() != null) srfDefaultSupplier.setProduct(plc.getProduct());
			if (plc.getSizeDefinition() != null) srfDefaultSupplier.setSizeDefinition(plc.getSizeDefinition());
			if (plc.getDefaultSupplier() != null)
			{
				srfDefaultSupplier.setSupplier(plc.getDefaultSupplier());
				cbDefaultSupplier.setSelected(true);
			}
			else
			{
				srfDefaultSupplier.setSupplier(null);
				cbDefaultSupplier.setSelected(false);
			}
		}

		if (hasCustomerCostSpec && cust != null)
		{
			cmbCustomerCostSpecification.refresh(cust.getID());
			cmbCustomerCostSpecification.setSelectedItem(plc.getCustomerCostSpecification());
			int items = cmbCustomerCostSpecification.getItemCount();
			if (getMode() == 1 && items == 1) {
				cmbCustomerCostSpecification.setSelectedIndex(0); // there is only one choice - select this
			}

			cmbCustomerCostSpecification.setNotNull(items >= 1);
			
			if (getMode() == 2 && plc.getCustomerCostSpecification() == null)
			{
				cmbCustomerCostSpecification.setSelectedNullItem();	
			}
		} 
		
		if (hasServiceCosts)
		{
			rbChargeServiceCosts.setSelectedValue(plc.getChargeServiceCosts());
			rbChargeServiceCostsFor.setSelectedValue(plc.getChargeServiceCostsFor());
			if(plc.getCustomer() != null && plc.getCustomer().getCurrency() != null) txtCustomerServiceCostsPrice.setFractionDigits(plc.getCustomer().getCurrency().getDecimals());
		}
		
		// Displays the whole price of the PLPC
		if (totalPriceRedisplayInPLPC != null)
		{
			if(plc.getCustomer() != null && plc.getCustomer().getCurrency() != null)	
				totalPriceRedisplayInPLPC.setFractionDigits(plc.getCustomer().getCurrency().getDecimals());
			
			totalPriceRedisplayInPLPC.setValue(CustomerCostReportPriceDialog.calculatePrice(plc));
		}

		makeRaggedItemVisible(plc.getProduct());
		if (cmbRaggedItemAction.isVisible())
		{
			cmbRaggedItemAction.setSelectedOption(plc.getRaggedItemAction());
		}
        
		//Internal Calculation
		if (hasInternalCalc) {
			setInternalCalcFields(plc);
		}    

		//allow sales flag
		if(hasRelatedLoanBilling) {
			setAllowSalesField();
		}

		if (noOfWashesNoCheckpoint > 0) {
			spNoOfWashesNoCheckPoint.clearField();
			if (getMode() != 1 && getMode() != 6) {
				cbBypassCheckpoint.setEnabled(getAccessLevel() == 0 
						&& plc.getProduct() != null
								&& plc.getProduct().getTypeOfMerchandise() == 2);
				cbBypassCheckpoint.setSelected(getAccessLevel() == 0 
						&& plc.getNoOfWashesNoCheckPoint() != null);
				if (plc.getNoOfWashesNoCheckPoint() != null) {
					spNoOfWashesNoCheckPoint.setIntValue(plc.getNoOfWashesNoCheckPoint());
				}
				spNoOfWashesNoCheckPoint.setEnabled(getAccessLevel() == 0 
						&& cbBypassCheckpoint.isSelected());
			} else {
				spNoOfWashesNoCheckPoint.setIntValue(0);
				spNoOfWashesNoCheckPoint.setEnabled(false);
				cbBypassCheckpoint.setEnabled(false);
				cbBypassCheckpoint.setSelected(false);
			}
		}
	
		if(hasRelatedLoanBilling) {
			if(cust != null && cust.isNotChargeOutstandingLoans()) {
				cbNotChargeOutstandingLoans.setSelected(true);
				cbNotChargeOutstandingLoans.setEnabled(false);
			} else {
				cbNotChargeOutstandingLoans.setSelected(plc.isNotChargeOutstandingLoans());
				cbNotChargeOutstandingLoans.setEnabled(true);
			}
			
			notChargeOutstandingLoansSelected = cbNotChargeOutstandingLoans.isSelected();
		}

		if (hasRouteAssistant) {
			cmbConfirmProductOnPda.setSelectedOption(plc.getConfirmProductOnPda());
		}    	
    	
		if ((autoSoilSystemSetting != 0) || ((autoSoilSystemSetting == 0) && isDefaultAutoSoilSystemSetting))
		{
			setAutoSoilTabVisibility(cust, plc.getProduct());
			cbrbAutoSoil.setSelectedValue(plc.getAutoSoil());
			if((isDefaultAutoSoilSystemSetting) &&
					((!isDefaultAutoSoilSystemSetting) || 
							(cmbSoilCountMethod.getSelectedOption() != 0))) {
				cbAutoSoil.setEnabled(true);
			} else {
				cbAutoSoil.setEnabled(false);
			}
			dfAutoSoilPercentage.setValue(plc.getAutoSoilPercentage());
 
			// reset the quantities of all seven week days
			if(getMode() == 1 || cbrbAutoSoil.getSelectedValue() == 0) {
				// One entry per week day; a new record or auto soil value 0 clears and disables
				// all seven.
				for(int i = 0; i < 7; i++){
					cbAutoSoilDay[i].setEnabled(false);
					cbAutoSoilDay[i].setSelected(false);
					txtAutoSoilQty[i].setValue(0L);
					txtAutoSoilQty[i].setEnabled(false);
				}
			}
        	
			ArrayList autoSoilQuantities = plc.getAutoSoilQuantityLines();
			if (autoSoilQuantities != null && autoSoilQuantities.size()>0){
				Iterator it = autoSoilQuantities.iterator();
				while (it.hasNext()) {
					AutoSoilQuantity asq = (AutoSoilQuantity)it.next();
					// Each stored quantity goes to the day at the same index in days; quantities
					// can be edited only when auto soil value 2 is chosen.
					int index = Arrays.asList(days).indexOf(asq.getDay());
					cbAutoSoilDay[index].setSelected(true);
					txtAutoSoilQty[index].setValue(asq.getQuantity());
				}
			}
        	
			if(cbrbAutoSoil.getSelectedValue() == 2){
				for(int i = 0; i < 7; i++){
					if(cbAutoSoilDay[i].isSelected()) 
						txtAutoSoilQty[i].setEnabled(true);	
				}
			}
		}
            
		try {
			if (hasEasyCare && plc.getCustomer()!=null && plc.getCustomer().getCurrency()!=null) {
				mapObjectToScreenEasyCare(plc);
			}
		} catch (Exception ex) {
			ExceptionHandler.handleWithDialog(ex, res.getString("msgCannot_retrieve"));
		}

		try {
			if (hasCustomerInsurancePriceProduct && plc.getCustomer()!=null && plc.getCustomer().getCurrency()!=null) {
				mapObjectToScreenPLPCInsurancePrice(plc);
			}
		} catch (Exception ex) {
			ExceptionHandler.handleWithDialog(ex, res.getString("msgCannot_retrieve"));
		}

		if (hasFreeCleanChange)
		{
			// Free clean change applies only to billing method 3 and garments; new and copied
			// records start unticked.
			if (cmbBillingMethod.getSelectedOption() == 3)
			{
				cbFreeCleanChange.setVisible(true);
				cbFreeCleanChange.setEnabled(getAccessLevel() == 0 && plc.getProduct() != null
				&& plc.getProduct().getTypeOfMerchandise() == 2);
				if(getMode() != 1 && getMode() != 6) {
					cbFreeCleanChange.setSelected(plc.isFreeCleanChange());
				} else {
					cbFreeCleanChange.setSelected(false);
				}
			}
			else
			{
				cbFreeCleanChange.setVisible(true);
				cbFreeCleanChange.setEnabled(false);
				cbFreeCleanChange.setSelected(false);
			}
		}

		if(hasFlexFields)
		{
			jFlexComp.mapObjectToScreen(plc);
		}

		// Reset again because the steps after the first reset also fire change events.
		setSomethingChanged(false);
		
		linenDeliveryDaysNotDefined = false;
		garmentDeliveryDaysNotDefined = false;
		enableDefineDeliveryButton();
		emptyRentalTableModelsForBilling();
	}
}
