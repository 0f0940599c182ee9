package obvatia.forms.customer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;

public class JCustomer extends JCustomerAction implements ICustomerComponentNames {
	
	public void actionCustomerSelected() {
		// Controls are enabled when the selected customer has a nonzero ID or the mode is anything
		// other than 3, so a new, unsaved customer in mode 3 gets the disabled branch.
		if ((srfCustomer.getPersistentObject() != null && 
				srfCustomer.getPersistentObject().getID() != 0) || 
				getMode() != 3) {
			// set the previous Customer to be the same as 
			// the currently selected customer		
			srfCustomer.resetPreviousCustomer();
	
			//general
			btnServicePeriods.setEnabled(true);
			btnContracts.setEnabled(true);
			btnContactPersons.setEnabled(true);
			btnSurvey.setEnabled(true);
			
			// billing
			if (settingBillingTab == 2) {			
				btnCommentOnStatement.setEnabled(true);
				btnSpecialCharges.setEnabled(true);
				btnAppendixes.setEnabled(true);
				btnCommentOnInvoice.setEnabled(true);	
			}
			if (settingBillingTab == 1) {
				// RentInvoicing
				extClusterDetails.setEnabled(getAccessLevel() == 0);
				btnSpecialCharges.setEnabled(true);
				btnAppendixes.setEnabled(true);
				btnCommentOnInvoice.setEnabled(true);
				btnCustomerActivities.setEnabled(true);
				if (hasDownPayments) {
					// Down payments are enabled only when the rent-period radio exists and its
					// selected value is 0.
					btnDownPayments.setEnabled(rbRentPeriod != null && rbRentPeriod.getSelectedValue() == 0);
				}
			}
			// In both branches the loss-for-pool checkbox stays disabled; the days field is
			// touched only when lossForPoolMethod is 2.
			if (settingBillingTab > 0 && useLossForPool) {
				cbChargeLossForPoolAfterXDays.setEnabled(false);
				if (lossForPoolMethod == 2)
					sfChargeLossForPoolNoDays.setEnabled(false);
			}
		} else {

			// general
			btnServicePeriods.setEnabled(false);
			btnContracts.setEnabled(false);
			btnContactPersons.setEnabled(false);
			btnSurvey.setEnabled(false);
			
			// billing
			if (settingBillingTab == 2) {
				btnSpecialCharges.setEnabled(false);
				btnCommentOnInvoice.setEnabled(false);
				btnCommentOnStatement.setEnabled(false);
				btnAppendixes.setEnabled(false);
			}
			if (settingBillingTab == 1) {
				// RentInvoicing
				extClusterDetails.setEnabled(false);
				btnSpecialCharges.setEnabled(false);
				btnAppendixes.setEnabled(false);
				btnCommentOnInvoice.setEnabled(false);
				btnCustomerActivities.setEnabled(false);
				if (hasDownPayments) {
					btnDownPayments.setEnabled(false);
				}
			}
			if (settingBillingTab > 0 && useLossForPool) {
				cbChargeLossForPoolAfterXDays.setEnabled(false);
				if (lossForPoolMethod == 2)
					sfChargeLossForPoolNoDays.setEnabled(false);
			}
		}		
	}	
	
	
	/**
	 * Assumes exactly seven day fields, one per weekday; returns false when none is selected.
	 */
	private boolean checkGarmentDeliveryDays() {
		for (int i = 0; i < 7; i++) {
			if (garmentDeliveryDaysInputFields[i].isSelected()) {
				return true;
			}
		}
		return false;
	}
	
	private void actionOptimizeLoadPacking() {
		if(!cbAutoLoadPacking.isSelected()) {
			cbAutoLoadPackingDocument.setSelected(false);
			cbAutoLoadPackingDocument.setEnabled(false);
		} else {
			// When auto load packing is on, a fixed setting locks the document checkbox, and
			// setting 1 preselects it.
			cbAutoLoadPackingDocument.setEnabled(!fixedSettingOptimizedLoadPackingDoc);
			cbAutoLoadPackingDocument.setSelected((settingOptimizedLoadPackingDoc == 1));
		}
	}
	
	/**
	 * The EDI button changes only when useModuleEDIFAKTOIO is set, and it is enabled only when the
	 * resolved send-invoice-by value is 3.
	 */
	private void enableEdiSettingsBtn(CustomerBillingInfo cbi, Customer c) {
		if(useModuleEDIFAKTOIO) {
			int sendInvBy = 0;
			
			//If customer has no payByCustomer, customers send invoice setting should be used
			if(c.getDebtor() != null && c.getID() != c.getDebtor().getID()) { //customer != debtor
				if(cbi != null) {
					if(cbi.getPayByCustomer()!= null) {
						if(cbi.getPayByCustomer().getCustomerBillingInfo() != null) {
							sendInvBy = cbi.getPayByCustomer().getCustomerBillingInfo().getSendInvoiceBy();
						}
					} else {
						sendInvBy = cbi.getSendInvoiceBy(); 
					}
				}
				
			} else {
				//Customer is its own debtor or has no debtor
				if(cbi != null) {
					if(cbi.getPayByCustomer()!= null) {
						if(cbi.getPayByCustomer().getCustomerBillingInfo() != null) {
							sendInvBy = cbi.getPayByCustomer().getCustomerBillingInfo().getSendInvoiceBy();
						}
					} else {
						sendInvBy = cbi.getSendInvoiceBy(); 
					}
				}
				
			}
			
			
			// EDI settings only apply to this send-invoice-by value
			if (sendInvBy == 3) {
				btnEDISettings.setEnabled(true);
			} else {
				btnEDISettings.setEnabled(false);
			}	
		}
	}
	
}/*end of JCustomer*/
