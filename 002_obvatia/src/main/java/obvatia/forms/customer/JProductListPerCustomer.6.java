package obvatia.forms.customer;

import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericWashPrice;
import obvatia.bl.customer.PlpcFixedWearers;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.exceptions.ServerArchipelException;
import obvatia.forms.product.FinishingMethodComboBox;
import obvatia.forms.product.JABSProductSearchField;
import obvatia.forms.product.ProductComboBox;
import obvatia.forms.product.SizeDefinitionComboBox;
import obvatia.models.customer.RentalQtysTableModel;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSFaddingLabel;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealRedisplayField;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSRedisplayField;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.event.TableModelListener;

public class JProductListPerCustomer extends JABSPresentationObject implements TableModelListener {

	transient ABSResourceBundle res; 

	private Customer cust=null;
	private Product product=null;
	private ProductListPerCustomer currentplpc=null;
	private long sizeStar;

	private JABSProductSearchField srfProduct;
	private ProductComboBox cmbProduct;
	private SizeDefinitionComboBox cmbSizeDefinition;
	private FinishingMethodComboBox cmbFinishingMethod;
	private JABSOptionsComboBox cmbBillingMethod;
	private JABSRentalQtysField dfCircInventory1;
	private JABSCheckBox cbUserFixedNumbersOfWearers;
	private JABSRedisplayField txtNumberOfWearer;
	private JABSRedisplayField txtNumberOfChanges;
	private JABSRentalQtysField dfCircInventory2;
	private JABSRentalQtysField dfCircInventory3;
	private JABSCheckBox cbInvWashBasedOnSoil;
	private JABSRentalQtysField dfCircInventory4;
	private ABSRBBtnGroup btnChargeWashesOnlyCOG4;
	private transient PricesContainer pricesContainer;
	private JButton btnDefineDeliveryQuantity;
	private JABSCheckBox cbSoilCounted;
	private JABSOptionsComboBox cmbSoilCountMethod;
	private JABSCheckBox cbGDImportRelevant;
	private JABSFaddingLabel titleRaggedItemActions;
	private JLabel lblRaggedItemAction;
	private JABSOptionsComboBox cmbRaggedItemAction;
	private ProductListPerCustomer parentPLPC;
	protected JABSRealRedisplayField txtWashPriceLOG;
	protected JABSRealRedisplayField txtWashPriceCOG;
	protected JABSCheckBox cbInternalCalcLOG;
	protected JABSCheckBox cbInternalCalcCOG;
	protected JABSRealTextField txtInternalCalcLOG;
	protected JABSRealTextField txtInternalCalcCOG;
	protected JABSRealRedisplayField txtCalcPriceLOG;
	protected JABSRealRedisplayField txtCalcPriceCOG;
	private boolean hasEasyCare;
	private JGenericPriceField easyCarePriceField;
	protected JABSCheckBox cbEasyCare;
	private JLabel lblPlpcInsurance;
	private JGenericPriceField plpcInsurancePriceField;
	private int systemSettingFixedWearersChanges;

	private void emptyRentalTableModelsForBilling(){
		// Rental quantity tables are only emptied in mode 1. In any other mode they keep their
		// rows.
		if ((getMode()== 1)){
			RentalQtysTableModel rentalQtysTableModel = (RentalQtysTableModel)dfCircInventory1.getRentalQtysTable().getTableModel();
			emptyTableModel(rentalQtysTableModel);
			RentalQtysTableModel rentalQtysTableModel2 = (RentalQtysTableModel)dfCircInventory2.getRentalQtysTable().getTableModel();
			emptyTableModel(rentalQtysTableModel2);
			RentalQtysTableModel rentalQtysTableModel3 = (RentalQtysTableModel)dfCircInventory3.getRentalQtysTable().getTableModel();
			emptyTableModel(rentalQtysTableModel3);
			RentalQtysTableModel rentalQtysTableModel4 = (RentalQtysTableModel)dfCircInventory4.getRentalQtysTable().getTableModel();
			emptyTableModel(rentalQtysTableModel4);
		}
	}

	/**
	 * A null model is skipped, so a rental field without a table model does not fail here.
	 */
	private void emptyTableModel(ABSPOTableModel tableModel) {
		if(tableModel != null){
			tableModel.removeAllRows();
		}
	}
	private void enableDefineDeliveryButton(){
		// Defining delivery quantities needs a concrete size and a finishing method. The size
		// whose ID equals sizeStar does not qualify.
		if (cmbSizeDefinition.getSelectedItem() == null || ((SizeDefinition)cmbSizeDefinition.getSelectedItem()).getID()==sizeStar||cmbFinishingMethod.getSelectedItem()== null){
			btnDefineDeliveryQuantity.setEnabled(false);
		}
		else{
			btnDefineDeliveryQuantity.setEnabled(true);
		}
	}
	
	private void mapObjectToScreenPLPCInsurancePrice(ProductListPerCustomer plc)throws ServerArchipelException, Exception {
		// The number format takes its fraction digits from the customer's currency, so prices show
		// exactly that many decimals.
		Currency curr = (Currency)ProxyAppServer.getInstance().getCustomerMgr().genericLoad(plc.getCustomer().getCurrency().getID(), Currency.class);
		NumberFormat nf = NumberFormat.getInstance();           
		nf.setMaximumFractionDigits(curr.getDecimals());
		nf.setMinimumFractionDigits(curr.getDecimals());
		plpcInsurancePriceField.setNumberFormat(nf);
		plpcInsurancePriceField.setAccessLevel(getAccessLevel());
        plpcInsurancePriceField.setParentPO(plc);
        // The current kind-9 price is only looked up again when a product is set, using today's
        // date. Otherwise the price already on plc is shown.
        if(plc.getProduct()!=null)
        	plc.setCurrentPrice(9,ProxyAppServer.getInstance().getContractMgr().findPrice(9, plc,ABSUtil.fromDateToLong(new Date(System.currentTimeMillis()))));
        plpcInsurancePriceField.setGenericPrice(plc.getCurrentPrice(9));
		// Insurance price and label are shown only for merchandise type 2. With no product
		// selected, their visibility is left as it was.
		if(product!=null){
			lblPlpcInsurance.setVisible(product.getTypeOfMerchandise()==2);
			plpcInsurancePriceField.setVisible(product.getTypeOfMerchandise()==2);
		}
		// The insurance price is turned on only when the customer has garment insurance and a
		// nonzero insurance price type.
		if(cust!=null)
			setPLPCInsurancePrice(cust.getGarmentInsurance()!=0 && cust.getInsurancePriceType()!=0);
	}
	private void mapObjectToScreenEasyCare(ProductListPerCustomer plc)throws ServerArchipelException, Exception {
		Currency curr = (Currency)ProxyAppServer.getInstance().getCustomerMgr().genericLoad(plc.getCustomer().getCurrency().getID(), Currency.class);
		NumberFormat nf = NumberFormat.getInstance();           
		nf.setMaximumFractionDigits(curr.getDecimals());
		nf.setMinimumFractionDigits(curr.getDecimals());
		easyCarePriceField.setNumberFormat(nf);
		easyCarePriceField.setAccessLevel(getAccessLevel());
        easyCarePriceField.setParentPO(plc);
        if(plc.getProduct()!=null)
        	plc.setCurrentPrice(9,ProxyAppServer.getInstance().getContractMgr().findPrice(9, plc,ABSUtil.fromDateToLong(new Date(System.currentTimeMillis()))));
        easyCarePriceField.setGenericPrice(plc.getCurrentPrice(9));
        // Easy care controls are only touched when the feature is on and both customer and product
        // are known. The checkbox can only be used by customers with garment insurance.
        if(hasEasyCare){
        	if(cust!=null && product!=null){
		        if (product.getTypeOfMerchandise()!=2){
					cbEasyCare.setVisible(false);
					easyCarePriceField.setVisible(false);
				}
				else{
					cbEasyCare.setVisible(true);
					easyCarePriceField.setVisible(true);
					changeEasyCare(plc.getImageCare()!=0);
					cbEasyCare.setEnabled(cust.getGarmentInsurance()!=0);
				}
		    }
		}  
        
	}
		
	public void enableGDImportRelevant(ProductListPerCustomer plc){
		// When this is the only active row for the product and size, the flag is forced on and
		// locked, so the sole row always stays import relevant.
		if(plc.isTheOnlyActiveRowWithThisProdSize()){
			cbGDImportRelevant.setEnabled(false);
			cbGDImportRelevant.setSelected(true);
		}else{
			cbGDImportRelevant.setEnabled(true);
			cbGDImportRelevant.setSelected(plc.isGdImportRelevant());
		}
	}
	
	private void populateNumberOfWearersAndChangesRedisplayText() {
		if(cbUserFixedNumbersOfWearers.isSelected()){
			List<PlpcFixedWearers> fixedWearersList = getFixedWearersPlpc();
			if(fixedWearersList!=null && !fixedWearersList.isEmpty()){
				// One fixed wearers entry shows its own numbers. Several entries show the
				// "multiple" text in both fields. None, or no fixed wearers at all, shows 0.
				if(fixedWearersList.size()==1){
					txtNumberOfWearer.setText(String.valueOf(fixedWearersList.get(0).getNrOfWearers()));
					txtNumberOfChanges.setText(String.valueOf(fixedWearersList.get(0).getNrOfChanges()));
				}
				else{
					txtNumberOfWearer.setText(res.getString("txtBudgetDefinitionMultiple"));
					txtNumberOfChanges.setText(res.getString("txtBudgetDefinitionMultiple"));
				}
			}else{
				//No records with entry
				txtNumberOfWearer.setText("0");//NO I18N
				txtNumberOfChanges.setText("0");//NO I18N
			}
		}else{
			txtNumberOfWearer.setText("0");//NO I18N
			txtNumberOfChanges.setText("0");//NO I18N
		}
	}

	private List<PlpcFixedWearers> getFixedWearersPlpc() {
		// A system setting of 0 disables fixed wearers, and null here is shown as 0 by the caller.
		if (systemSettingFixedWearersChanges == 0){
			return null;
		}
		// currentplpc must be set when the setting is on, otherwise this throws.
		return currentplpc.getAllPlpcFixedWearers();
	}
	
	/**
	 * This method will populate internal calculation related fields, if any
	 * @param plc
	 */
	private void setInternalCalcFields(ProductListPerCustomer plc) {
		// Nothing is cleared here, so fields keep whatever they last showed when plc is null.
		if(plc == null) {
			//in case plc is null (product size not yet selected, then leave all the fields empty)
			return;
		}
		
		if(cust!=null && cust.getCurrency() !=null){
			// Decimal places follow the customer's currency. Without a currency, the fields keep
			// their previous formatting.
			txtWashPriceLOG.setFractionDigits(cust.getCurrency().getDecimals());
			txtWashPriceCOG.setFractionDigits(cust.getCurrency().getDecimals());
			
			txtCalcPriceLOG.setFractionDigits(cust.getCurrency().getDecimals());
			txtCalcPriceCOG.setFractionDigits(cust.getCurrency().getDecimals());
			
			txtWashPriceLOG.setColumns(10);
			txtWashPriceCOG.setColumns(10);
			
		}
		
		
		//Populate wash prices
		if(pricesContainer.getParentPO() != null && ((ProductListPerCustomer)pricesContainer.getParentPO()).getAllWashCurrentPrices() != null 
				&& ((ProductListPerCustomer)pricesContainer.getParentPO()).getAllWashCurrentPrices().size() > 0) {
			//Go trhough all prices and find price for given COG/LOG
			Double price = getWashPriceCOGLOG(((ProductListPerCustomer)pricesContainer.getParentPO()).getAllWashCurrentPrices(), 1);
			if(price != null) {
				txtWashPriceLOG.setValue(price);
			} else {
				txtWashPriceLOG.clearField();
			}	
		} else if (pricesContainer.getParentPO() != null && (GenericWashPrice) pricesContainer.getParentPO().getCurrentPrice(1) != null) {
			GenericWashPrice gwp = (GenericWashPrice)pricesContainer.getParentPO().getCurrentPrice(1);
			if(gwp != null && gwp.getPriceType() == 1) {
				txtWashPriceLOG.setValue(gwp.getPrice());
			} else {
				txtWashPriceLOG.clearField();
			}
		} else {
			txtWashPriceLOG.clearField();
		}
		
		
		//Check if cog based on that billing method.
		if(cmbBillingMethod.getSelectedOption() == 4 &&
				btnChargeWashesOnlyCOG4.getSelectedValue() == 0) {
			//If charging washes for COG.
			txtWashPriceCOG.setValue(txtWashPriceLOG.getValue());
		} else {
			//If don't charge washes for COG.
			
			if(pricesContainer.getParentPO() != null && ((ProductListPerCustomer)pricesContainer.getParentPO()).getAllWashCurrentPrices() != null && 
					((ProductListPerCustomer)pricesContainer.getParentPO()).getAllWashCurrentPrices().size() > 0) {
				Double price = getWashPriceCOGLOG(((ProductListPerCustomer)pricesContainer.getParentPO()).getAllWashCurrentPrices(), 2);
				if(price != null) {
					txtWashPriceCOG.setValue(price);
				} else {
					txtWashPriceCOG.clearField();
				}
			} else if (pricesContainer.getParentPO() != null && (GenericWashPrice) pricesContainer.getParentPO().getCurrentPrice(1) != null) {
				GenericWashPrice gwp = (GenericWashPrice)pricesContainer.getParentPO().getCurrentPrice(1);
				if(gwp != null && gwp.getPriceType() == 2) {
					txtWashPriceCOG.setValue(gwp.getPrice());
				} else {
					txtWashPriceCOG.clearField();
				}
			} else {
				txtWashPriceCOG.clearField();
			}		 
		}
		//Set include automatic calculation checkboxes initial state
		cbInternalCalcLOG.setSelected(plc.getInternalCalcPercentageLog() != -999.0);
		cbInternalCalcCOG.setSelected(plc.getInternalCalcPercentageCog() != -999.0);
		
		//Populate values for automatic price calculation percentages texfiles
		if(plc.getInternalCalcPercentageLog() != -999.0) {
			txtInternalCalcLOG.setValue(plc.getInternalCalcPercentageLog());
		} else {
			txtInternalCalcLOG.clearField();
		}
		if(plc.getInternalCalcPercentageCog() != -999.0) {
			txtInternalCalcCOG.setValue(plc.getInternalCalcPercentageCog());
		} else {
			txtInternalCalcCOG.clearField();
		}
		
		//set the values for the edit fields above according to the values that the checkboxes are set. 
		txtInternalCalcLOG.setEnabled(cbInternalCalcLOG.isSelected());
		txtInternalCalcCOG.setEnabled(cbInternalCalcCOG.isSelected());
		
		//Populate the prices for final calculation values
		if(txtInternalCalcLOG.isFilled() && txtWashPriceLOG.isFilled()) {
			// Calculated price = percentage / 100 × wash price. For example, 15 and a wash price
			// of 2.40 give 0.36. Both fields must be filled, or the result is cleared rather than
			// left stale.
			txtCalcPriceLOG.setValue((txtInternalCalcLOG.getValue()/100)*txtWashPriceLOG.getValue());
		} else {
			txtCalcPriceLOG.clearField();
		}
		if(txtInternalCalcCOG.isFilled() && txtWashPriceCOG.isFilled()) {
			txtCalcPriceCOG.setValue((txtInternalCalcCOG.getValue()/100)*txtWashPriceCOG.getValue());
		} else {
			txtCalcPriceCOG.clearField();
		}
	}
	
	/**
	 * This method will return price price for COG or LOG from wash prices array.
	 * @param prices
	 * @param priceType
	 * @return
	 */
	private Double getWashPriceCOGLOG(ArrayList prices, int priceType) {
		if(prices == null) {
			return null;
		}
		// The first price whose type matches wins, and later entries of the same type are ignored.
		// Returns null for a null list or no match, which the callers turn into a cleared field.
		for(Iterator it = prices.iterator(); it.hasNext();) {
			GenericWashPrice price = (GenericWashPrice)it.next();
			if(price.getPriceType() == priceType) {
				return price.getPrice();
			}
		}
		return null;
	}
	
	private void makeRaggedItemVisible(Product prod){
		// Ragged item actions apply only to merchandise types 1 and 2. With no product, they are
		// hidden.
		boolean isGarmentOrLinen = prod!=null && (prod.getTypeOfMerchandise()==1 || prod.getTypeOfMerchandise()==2);
		cmbRaggedItemAction.setVisible(isGarmentOrLinen);
		lblRaggedItemAction.setVisible(isGarmentOrLinen);
		titleRaggedItemActions.setVisible(isGarmentOrLinen);
	}

	private boolean imageCareEnabled(int type) {
		return type==1 || type==2;
	}
	
	private boolean imageCareEnabled(Product prod) {
		return prod!=null && imageCareEnabled(prod.getTypeOfMerchandise());
	}
	
	public void setParentPLPC (ProductListPerCustomer plpc){
		parentPLPC = plpc;
	}
	
	public ProductListPerCustomer getParentPLPC (){
		return parentPLPC;
	}
	
	/**
	 * This method checks that if according to masterAccount is it allowed to only 
	 * invoice washes based on soil status. 
	 */
	private void checkInvWashBasedOnSoilCount(){
		Customer c = cust; 
		Product p = null;
        
		// The product comes from the search field unless the master account restricts products, in
		// which case it comes from the combo box.
		if (!hasMasterAccountRestrictOnProduct(cust)) {
			p =  (Product)srfProduct.getPersistentObject();
        }else{
        	p =  (Product) cmbProduct.getSelectedItem(); 
        }
        // Soil count method counts as 0, meaning no method, unless soil counting is ticked and a
        // method is chosen.
        int soilCountMethod = (cbSoilCounted.isSelected() && cmbSoilCountMethod.isFilled()) ? cmbSoilCountMethod.getSelectedOption() : 0;
		
        checkInvWashBasedOnSoilCount(p, c, soilCountMethod);
	}
	
	/**
	 * checks based on configurations and fields selections if the field to enable the
	 * invoice wash based on soil should be enabled or not and sets the field as 
	 * appropriated
	 */
	private void checkInvWashBasedOnSoilCount(Product p, Customer c, int soilCountMethod){
        // The option can only be used with billing method 3, a type 1 or 2 product, a
        // soil-counting customer and a chosen count method. Even then it needs access level 0 and
        // a mode other than 3, otherwise it is disabled.
        if((cmbBillingMethod.getSelectedOption() == 3) && 
        		p != null && 
        		(p.getTypeOfMerchandise() == 1 || p.getTypeOfMerchandise() == 2) && 
        		c != null && c.isSoilCount() && soilCountMethod > 0){
        	cbInvWashBasedOnSoil.setEnabled(getAccessLevel()==0 && 3 != getMode());
        }else{
        	cbInvWashBasedOnSoil.setEnabled(false);
    	}
	}
	
}
