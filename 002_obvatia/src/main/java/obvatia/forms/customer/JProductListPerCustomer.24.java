package obvatia.forms.customer;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.forms.garment.JABSPriceField;
import obvatia.forms.product.FinishingMethodComboBox;
import obvatia.forms.product.JABSProductSearchField;
import obvatia.forms.product.ProductComboBox;
import obvatia.forms.product.SizeDefinitionComboBox;
import obvatia.swing.ABSRBBtnGroup;
import obvatia.swing.JABSCheckBox;
import obvatia.swing.JABSOptionsComboBox;
import obvatia.swing.JABSPresentationObject;
import obvatia.swing.JABSRealTextField;
import obvatia.swing.JABSSpinField;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import javax.swing.JButton;
import javax.swing.event.TableModelListener;

public class JProductListPerCustomer
        extends JABSPresentationObject implements TableModelListener {

    private JABSProductSearchField srfProduct;
    private ProductComboBox cmbProduct;
    private SizeDefinitionComboBox cmbSizeDefinition;
    private FinishingMethodComboBox cmbFinishingMethod;
    
    private JABSOptionsComboBox cmbBillingMethod;

    private ABSRBBtnGroup btnGroupInvBillingTypeBM2;
    private JABSRentalQtysField dfCircInventory2;
    private JABSRealQtyInCircField dfRealCirc;

    private ABSRBBtnGroup rbPriceUsage;

    private ABSRBBtnGroup btnGroupInvBillingType;
    private JABSRentalQtysField dfCircInventory3;
    private JABSCheckBox cbChargeOveruse3;
    private JABSSpinField spAfterDeprecCharge;
    private JABSCheckBox cbInvoiceFrequencyRelatedRentPrice;
    private JABSSpinField spAfterWeeks;
    private JABSOptionsComboBox cmbChargeRentNotReturned;
    private ABSRBBtnGroup btnChargeWashesOnlyCOG4;
    private JABSCheckBox cbSoilCounted;
    private JABSOptionsComboBox cmbSoilCountMethod;
    private JABSCheckBox cbCodeUniquely;
    private JButton btnViewUI;
    private JABSCheckBox cbAutomaticSales;
    private ABSRBBtnGroup btnGroupSystematicReplacement;
    private JABSCheckBox cbAllowDepositStock;

    private Customer cust = null;
    
    private boolean percAfterDepreciationFixedValue = false;
    private boolean settlementActive;
    private boolean hasDepositStock;
    private boolean hasRentOnStock;
    private boolean hasLossForPool;
    private boolean isBDECustomer;
    private boolean isORPack = false;
    private boolean isGarmentProduct = false;
    private ABSRBBtnGroup rbChargeServiceCosts;
    JABSPriceField txtCustomerServiceCostsPrice;
    
    private int autoSoilSystemSetting;

    private boolean isDefaultAutoSoilSystemSetting;

    private JABSCheckBox cbAutoSoil;
    private ABSRBBtnGroup btnGroupAutoSoil;
    private JABSRealTextField dfAutoSoilPercentage;

    private JABSCheckBox cbShowFOCInv;

    private class MyPropertyChangeListener implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // This check stands apart from the else-if chain below, so a systematic replacement
            // event is also tested against the later independent checks.
            if (evt.getSource() == btnGroupSystematicReplacement) {
                    setSystematicReplacement((Product) srfProduct.getPersistentObject());
            }
            if (evt.getSource() == btnGroupInvBillingType) {
                if (rbPriceUsage != null && !rbPriceUsage.isSelectedValueNone())
                    ((ProductListPerCustomer) getObject()).setPriceUsage(rbPriceUsage.getSelectedValue());
                ((ProductListPerCustomer) getObject()).setBillingMethod(cmbBillingMethod.getSelectedOption());
                // The FOC invoice checkbox is enabled only when billing method option 3 and
                // invoice billing type 1 are both selected; any other pair disables it.
                cbShowFOCInv.setEnabled((cmbBillingMethod.getSelectedOption() == 3) 
						&& (btnGroupInvBillingType.getSelectedValue() == 1));
                // Every billing type change first disables and zeroes the weeks spinner and
                // disables the not-returned combo; only case 4 turns them back on, so no stale
                // value survives a switch away from it.
                spAfterWeeks.setEnabled(false);
                spAfterWeeks.setValue(0);
                cmbChargeRentNotReturned.setEnabled(false);
                switch (btnGroupInvBillingType.getSelectedValue()) {
                    case 0:
                    	// In case 0, price usage value 3 locks the circulation inventory field
                    	// even at access level 0, and a null price usage group counts as not 3.
                    	dfCircInventory3.setEnabled(getAccessLevel() == 0 &&
		                		(rbPriceUsage == null || rbPriceUsage.getSelectedValue() != 3));
                        // This only disables the overuse checkbox and never re-enables it; case 1
                        // re-enables it, and only while settlement is active.
                        if (settlementActive) {
                        	cbChargeOveruse3.setEnabled(false);
                        }
                        spAfterDeprecCharge.setEnabled(false);
                        cbSoilCounted.setEnabled(getAccessLevel() == 0);
                        cbInvoiceFrequencyRelatedRentPrice.setEnabled(getAccessLevel() == 0 &&
                        		cust != null && cust.isSplitInvoicesPerActivity() &&
                        		(rbPriceUsage == null || rbPriceUsage.getSelectedValue() != 3));
                        break;
                    case 1:
                    	dfCircInventory3.setEnabled(false);
                    	if (settlementActive)
                    		cbChargeOveruse3.setEnabled(getAccessLevel() == 0 &&
                            		(rbPriceUsage == null || rbPriceUsage.getSelectedValue() != 3));
                        // A fixed depreciation percentage keeps this spinner disabled whatever the
                        // billing type.
                        spAfterDeprecCharge.setEnabled(getAccessLevel() == 0 && !percAfterDepreciationFixedValue &&
                        		(rbPriceUsage == null || rbPriceUsage.getSelectedValue() != 3));
                        cbSoilCounted.setEnabled(getAccessLevel() == 0);
        				cbInvoiceFrequencyRelatedRentPrice.setEnabled(false);
        				cbInvoiceFrequencyRelatedRentPrice.setSelected(false);
                        break;
                    case 2:
                    	cbInvoiceFrequencyRelatedRentPrice.setEnabled(false);
        				cbInvoiceFrequencyRelatedRentPrice.setSelected(false);
                        break;
                    case 3:
                    	// Billing type 3 forces soil counting on and locks the checkbox so it
                    	// cannot be cleared.
                    	cbSoilCounted.setSelected(true);
                        cbSoilCounted.setEnabled(false);
        				cbInvoiceFrequencyRelatedRentPrice.setEnabled(false);
        				cbInvoiceFrequencyRelatedRentPrice.setSelected(false);
        				spAfterDeprecCharge.setEnabled(false);
                        break;
                    case 4:
                    	spAfterWeeks.setEnabled(getAccessLevel() == 0 &&
                    			(rbPriceUsage == null || rbPriceUsage.getSelectedValue() != 3));
                        spAfterDeprecCharge.setEnabled(false);
                        // The billing type test here is always true inside case 4, so only access
                        // level and garment product decide.
                        cmbChargeRentNotReturned.setEnabled(getAccessLevel() == 0 && isGarmentProduct &&
                        		btnGroupInvBillingType.getSelectedValue() == 4);
                        break;
                    default:
                        cbSoilCounted.setEnabled(getAccessLevel() == 0);
                        spAfterDeprecCharge.setEnabled(false);
                }
            } else if (evt.getSource() == btnChargeWashesOnlyCOG4) {
                // The code-uniquely checkbox is touched only for BDE customers on billing method
                // 4; otherwise its enabled state is left as it was.
                if (isBDECustomer && cmbBillingMethod.getSelectedOption() == 4) {
                    cbCodeUniquely.setEnabled(getAccessLevel() == 0 &&
                            !isORPack &&
                            (btnChargeWashesOnlyCOG4.getSelectedValue() == 2 || btnChargeWashesOnlyCOG4.getSelectedValue() == 3));
                }
                
            	// Wash charge option 4 forces automatic sales on and locks it; any other option
            	// clears it and enables it only if the customer allows automatic sales.
            	if (btnChargeWashesOnlyCOG4.getSelectedValue() == 4) {
        			cbAutomaticSales.setEnabled(false);
        			cbAutomaticSales.setSelected(true);
            	} else {
        			cbAutomaticSales.setEnabled(cust != null && cust.isAllowAutomaticSales() &&
        					getAccessLevel() == 0);
            		cbAutomaticSales.setSelected(false);
            	}
            	
                // Prices are recalculated after the automatic sales state is set, so they see the
                // new selection.
                updatePrices(true);
            } else if (evt.getSource() == rbPriceUsage) {
                enableControlsForPriceUsage();
                if (hasLossForPool)
                	enableChargeLossNonReturnedAfterDays(cust, (Product) srfProduct.getPersistentObject());
            }
            if (evt.getSource() == rbChargeServiceCosts) {
                // In mode 3 the price field stays disabled; in mode 1 it skips the refresh done
                // for the other modes.
                if (getMode() == 1) {
                	txtCustomerServiceCostsPrice.setEnabled(rbChargeServiceCosts.getSelectedValue() 
                			== 2 && rbChargeServiceCosts.isEnabled());
                } else {
                	txtCustomerServiceCostsPrice.setEnabled(rbChargeServiceCosts.getSelectedValue() 
                			== 2 && rbChargeServiceCosts.isEnabled() && getMode() != 3);
                	txtCustomerServiceCostsPrice.refresh();
                }
                // Leaving option 2 closes any open price dialog, except in mode 3, and empties the
                // field so no old price remains.
                if (rbChargeServiceCosts.getSelectedValue() != 2) {
                	if (txtCustomerServiceCostsPrice.dialog != null && getMode() != 3)
                		txtCustomerServiceCostsPrice.dialog.actionCancel();
			    	txtCustomerServiceCostsPrice.setEnabled(false);
			    	txtCustomerServiceCostsPrice.clearField();
			    	txtCustomerServiceCostsPrice.refresh();
                }
                // The price is required only while option 2 is selected.
                txtCustomerServiceCostsPrice.setNotNull(rbChargeServiceCosts.getSelectedValue() == 2);
            }
            if (evt.getSource() == cmbSoilCountMethod ) {
            	checkInvWashBasedOnSoilCount();
            	// With system setting 0 and a non-default setting, the auto soil checkbox is left
            	// alone; this condition is repeated below for the auto soil events.
            	if (autoSoilSystemSetting != 0 || //for other system setting
            			(autoSoilSystemSetting == 0 && isDefaultAutoSoilSystemSetting)) {
	            	// Soil count method 0 turns auto soil off and clears its values.
	            	if (cmbSoilCountMethod.getSelectedOption() == 0) {
	            		cbAutoSoil.setEnabled(false);
	            		clearAutoSoil();
	            	} else 
	            		cbAutoSoil.setEnabled(true);
            	}
            }
            if (evt.getSource() == btnGroupInvBillingTypeBM2) {
                // Values other than 0 and 1 change nothing here.
                switch (btnGroupInvBillingTypeBM2.getSelectedValue()) {
                    case 0:
                        dfCircInventory2.setEnabled(getAccessLevel() == 0);
                        // Real circulation is disabled for type 0 but not re-enabled for type 1.
                        dfRealCirc.setEnabled(false);
                        break;
                    case 1:
                        dfCircInventory2.setEnabled(false);
                        break;
                }
            }
            
            if (autoSoilSystemSetting != 0 || //for other system setting
            		(autoSoilSystemSetting == 0 && isDefaultAutoSoilSystemSetting)) {
				if (evt.getSource() == btnGroupAutoSoil)
					refreshAutoSoil((Product) srfProduct.getPersistentObject());
				if (evt.getSource() == dfAutoSoilPercentage)
					recalculateAutoSoilQuantities((Product) srfProduct.getPersistentObject(),
									(SizeDefinition) cmbSizeDefinition.getSelectedItem(),
									(FinishingMethod) cmbFinishingMethod.getSelectedItem());
            }
        } //propertyChange
    } //class MyPropertyChangeListener

    /**
     * Code-uniquely plus billing method 4 defaults the wash charge to option 2; every other case
     * resets it to 0.
     */
    public void setDefaultDependingOnCodeUniquelyAndBM() {
    	if (cbCodeUniquely.isSelected() && cmbBillingMethod.getSelectedOption() == 4)
    		btnChargeWashesOnlyCOG4.setSelectedValue(2);
    	else 
    		btnChargeWashesOnlyCOG4.setSelectedValue(0);
    }

    /**
     * This overload changes nothing unless billing method is 4; merchandise type 3 then takes
     * precedence over code-uniquely and selects option 4.
     */
    public void setDefaultDependingOnCodeUniquelyAndBM(int typeOfMerchandise) {
    	if (cmbBillingMethod.getSelectedOption() == 4)
    		if (typeOfMerchandise == 3)
    			btnChargeWashesOnlyCOG4.setSelectedValue(4);
    		else if (cbCodeUniquely.isSelected())
    			btnChargeWashesOnlyCOG4.setSelectedValue(2);
    		else
    			btnChargeWashesOnlyCOG4.setSelectedValue(0);
    } //setDefaultDependingOnCodeUniquelyAndBM
    
	public void checkDepositStockEnabled() {
    	Product prod = null;
    	// With a master account restriction on products, the product comes from the combo box
    	// instead of the search field.
    	if (!hasMasterAccountRestrictOnProduct(cust))
    		prod = (Product) srfProduct.getPersistentObject();
    	else
    		prod = (Product) cmbProduct.getSelectedItem();
		
		// Deposit stock is offered when either the deposit path (customer allows it, merchandise
		// type 2) or the rent-on-stock path (passive stock recorded, billing method 3) holds; both
		// require code-uniquely. Since && binds tighter than ||, each line pair forms one path.
		boolean enable = (hasDepositStock && cust != null && cust.isDepositStockAllowed() && prod != null &&
							prod.getTypeOfMerchandise() == 2 && cbCodeUniquely.isSelected() ||
						hasRentOnStock && prod != null && prod.isRecordPassiveStock() && 
							cmbBillingMethod.getSelectedOption() == 3 && cbCodeUniquely.isSelected()); 
		// Outside access level 0 the checkbox stays disabled even when a path holds.
		cbAllowDepositStock.setEnabled(enable && getAccessLevel() == 0);
		// Viewing items needs code-uniquely and is never allowed in mode 1.
		btnViewUI.setEnabled(cbCodeUniquely.isSelected() && getMode() != 1);
	}
} //class JProductListPerCustomer
