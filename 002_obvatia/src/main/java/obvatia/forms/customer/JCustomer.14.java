package obvatia.forms.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ComplianceRuleDTO;
import obvatia.bl.customer.Contract;
import obvatia.bl.customer.Customer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.ProxyAppServer;
import java.util.HashMap;

/**
 * Form for a customer; this part binds compliance rules from the customer's active contract onto
 * the billing and statement controls.
 */
public class JCustomer extends JCustomerAction implements ICustomerComponentNames {
	
	/**
	 * Initializes Compliancy Rules
	 * @param po 
	 */
	protected void initializeCompliancyRules(PersistentObject po) {
		
		// Check if there is no current exisiting object
		if (po == null || po.getID() <= 0) 
			return;
		
		// get the current contract applied to the customer
		boolean isSameUserGroup = false;
		
		// Stays null when there is no active contract or the server call fails, which sends every
		// control to the else branch and clears its rule.
		HashMap<String, Integer> compliancyRules = null;
		Contract contract = null;
		String tooltipForComponentDisabled = "";
		
		// Any ServerArchipelException is only printed, so a failed lookup looks the same to the
		// form as a customer without a contract.
		try {
			contract = ProxyAppServer.getInstance().getCustomerMgr().getActiveBillingOrAllInclusiveContractIDForCustomer(po.getID());
			
			if (contract != null) {
				// Built only when a contract exists; with no contract it stays empty, but it is
				// then never used because the rule map is also null.
				tooltipForComponentDisabled = res.getString("fieldDisabledByContract") + " " + contract.getCode() + " - " + contract.getDescription();
				// Whether the current system user is in the contract's maintenance group is passed
				// into every rule built below.
				isSameUserGroup = ProxyAppServer.getInstance().getContractMgr().isSystemUserInMaintenanceGroup(contract.getID(), ProxyAppServer.getInstance().getCurrentSysUserID());
				compliancyRules = ProxyAppServer.getInstance().getCustomerMgr().getComplianceRulesForContractAttribute(contract.getID());
			}
			
		} catch (ServerArchipelException e) {
			e.printStackTrace();
		}
		
		if (compliancyRules != null) {
			
			if (txtMinInvoiceAmount != null) {
				// The map is keyed by component name, so renaming a control breaks its rule
				// lookup; a missing key yields a null Integer inside the DTO.
				ComplianceRuleDTO complianceRuleDTO = new ComplianceRuleDTO(compliancyRules.get(txtMinInvoiceAmount.getName()), isSameUserGroup, tooltipForComponentDisabled);
				txtMinInvoiceAmount.setComplianceRuleDTO(complianceRuleDTO);
			}
			
			if (btnCommentOnInvoice != null) {
				ComplianceRuleDTO complianceRuleDTO = new ComplianceRuleDTO(compliancyRules.get(btnCommentOnInvoice.getName()), isSameUserGroup, tooltipForComponentDisabled);
				btnCommentOnInvoice.setComplianceRuleDTO(complianceRuleDTO);
			}
			
			if (btnCommentOnStatement != null) {
				ComplianceRuleDTO complianceRuleDTO = new ComplianceRuleDTO(compliancyRules.get(btnCommentOnStatement.getName()), isSameUserGroup, tooltipForComponentDisabled);
				btnCommentOnStatement.setComplianceRuleDTO(complianceRuleDTO);
			}
			
			if (cbAttachInvoice != null) {
				ComplianceRuleDTO complianceRuleDTO = new ComplianceRuleDTO(compliancyRules.get(cbAttachInvoice.getName()), isSameUserGroup, tooltipForComponentDisabled);
				cbAttachInvoice.setComplianceRuleDTO(complianceRuleDTO);
			}
	
			if (cbSendByEmailStat != null) {
				ComplianceRuleDTO complianceRuleDTO = new ComplianceRuleDTO(compliancyRules.get(cbSendByEmailStat.getName()), isSameUserGroup, tooltipForComponentDisabled);
				cbSendByEmailStat.setComplianceRuleDTO(complianceRuleDTO);
			}
	
			if (cbSendByFaxStat != null) {
				ComplianceRuleDTO complianceRuleDTO = new ComplianceRuleDTO(compliancyRules.get(cbSendByFaxStat.getName()), isSameUserGroup, tooltipForComponentDisabled);
				cbSendByFaxStat.setComplianceRuleDTO(complianceRuleDTO);
			}
	
			if (cbStatementPerCustomer != null) {
				ComplianceRuleDTO complianceRuleDTO = new ComplianceRuleDTO(compliancyRules.get(cbStatementPerCustomer.getName()), isSameUserGroup, tooltipForComponentDisabled);
				cbStatementPerCustomer.setComplianceRuleDTO(complianceRuleDTO);
			}
	
			if (cmbFrequencyStatement != null) {
				ComplianceRuleDTO complianceRuleDTO = new ComplianceRuleDTO(compliancyRules.get(cmbFrequencyStatement.getName()), isSameUserGroup, tooltipForComponentDisabled);
				cmbFrequencyStatement.setComplianceRuleDTO(complianceRuleDTO);
			}
	
			if (cmbInvoiceFrequency != null) {
				ComplianceRuleDTO complianceRuleDTO = new ComplianceRuleDTO(compliancyRules.get(cmbInvoiceFrequency.getName()), isSameUserGroup, tooltipForComponentDisabled);
				cmbInvoiceFrequency.setComplianceRuleDTO(complianceRuleDTO);
				
				// The frequency radio group and its buttons 1 and 2 share the invoice-frequency
				// rule instead of having their own map entry.
				if (rbFrequency != null){
					rbFrequency.setComplianceRuleDTO(complianceRuleDTO);
					rbFrequency.getRBButton(1).setComplianceRuleDTO(complianceRuleDTO);
					rbFrequency.getRBButton(2).setComplianceRuleDTO(complianceRuleDTO);
				}
			}
	
			if (cmbPaymentTerms != null) {
				ComplianceRuleDTO complianceRuleDTO = new ComplianceRuleDTO(compliancyRules.get(cmbPaymentTerms.getName()), isSameUserGroup, tooltipForComponentDisabled);
				cmbPaymentTerms.setComplianceRuleDTO(complianceRuleDTO);
			}
	
			if (rbSendStatement != null) {
				ComplianceRuleDTO complianceRuleDTO = new ComplianceRuleDTO(compliancyRules.get(rbSendStatement.getName()), isSameUserGroup, tooltipForComponentDisabled);
				rbSendStatement.setComplianceRuleDTO(complianceRuleDTO);
				// Buttons 1 to 3 get the same rule as their group; adding a button to the group
				// needs another line here.
				rbSendStatement.getRBButton(1).setComplianceRuleDTO(complianceRuleDTO);
				rbSendStatement.getRBButton(2).setComplianceRuleDTO(complianceRuleDTO);
				rbSendStatement.getRBButton(3).setComplianceRuleDTO(complianceRuleDTO);
				
				if (rbPutOn != null){
					// Assumes po is a Customer; a customer without billing info gets no rule on
					// the put-on radio group, which then stays unrestricted.
					rbPutOn.setComplianceRuleDTO(((Customer)po).getCustomerBillingInfo() != null ? complianceRuleDTO : null);
					rbPutOn.getRBButton(1).setComplianceRuleDTO(((Customer)po).getCustomerBillingInfo() != null ? complianceRuleDTO : null);
					rbPutOn.getRBButton(2).setComplianceRuleDTO(((Customer)po).getCustomerBillingInfo() != null ? complianceRuleDTO : null);
				}
			}
			
			if (sfFinancialChargeDays != null) {
				ComplianceRuleDTO complianceRuleDTO = new ComplianceRuleDTO(compliancyRules.get(sfFinancialChargeDays.getName()), isSameUserGroup, tooltipForComponentDisabled);
				// The checkbox is not null-checked here, unlike in the else branch, and takes its
				// rule from the days field's name key.
				cbFinancialCharge.setComplianceRuleDTO(complianceRuleDTO);
				sfFinancialChargeDays.setComplianceRuleDTO(complianceRuleDTO);
			}
	
			if (txtPrepChargePrice != null) {
				ComplianceRuleDTO complianceRuleDTO = new ComplianceRuleDTO(compliancyRules.get(txtPrepChargePrice.getName()), isSameUserGroup, tooltipForComponentDisabled);
				// Same pattern: the prep-charge checkbox is driven by the price field's rule and
				// is not null-checked.
				cbGeneralPrepCharge.setComplianceRuleDTO(complianceRuleDTO);
				txtPrepChargePrice.setComplianceRuleDTO(complianceRuleDTO);	
			}
			
		} else {
			// Clearing every rule resets controls that a previously loaded customer's contract may
			// have restricted; the set cleared must match the set assigned above.
			if (txtMinInvoiceAmount != null)
				txtMinInvoiceAmount.setComplianceRuleDTO(null);
			
			if (btnCommentOnInvoice != null)
				btnCommentOnInvoice.setComplianceRuleDTO(null);
			
			if (btnCommentOnStatement != null)
				btnCommentOnStatement.setComplianceRuleDTO(null);
			
			if (cbAttachInvoice != null)
				cbAttachInvoice.setComplianceRuleDTO(null);
			
			if (cbFinancialCharge != null)
				cbFinancialCharge.setComplianceRuleDTO(null);
	
			if (cbSendByEmailStat != null)
				cbSendByEmailStat.setComplianceRuleDTO(null);
	
			if (cbSendByFaxStat != null)
				cbSendByFaxStat.setComplianceRuleDTO(null);
	
			if (cbStatementPerCustomer != null)
				cbStatementPerCustomer.setComplianceRuleDTO(null);
	
			if (cmbFrequencyStatement != null)
				cmbFrequencyStatement.setComplianceRuleDTO(null);
	
			if (cmbInvoiceFrequency != null)
				cmbInvoiceFrequency.setComplianceRuleDTO(null);
						
			if (rbFrequency != null){
				rbFrequency.setComplianceRuleDTO(null);
				rbFrequency.getRBButton(1).setComplianceRuleDTO(null);
				rbFrequency.getRBButton(2).setComplianceRuleDTO(null);
			}
			
			if (cmbPaymentTerms != null)
				cmbPaymentTerms.setComplianceRuleDTO(null);
	
			if (rbSendStatement != null){
				rbSendStatement.setComplianceRuleDTO(null);
				rbSendStatement.getRBButton(1).setComplianceRuleDTO(null);
				rbSendStatement.getRBButton(2).setComplianceRuleDTO(null);
				rbSendStatement.getRBButton(3).setComplianceRuleDTO(null);
			}
				
			if (rbPutOn != null){
				rbPutOn.setComplianceRuleDTO(null);
				rbPutOn.getRBButton(1).setComplianceRuleDTO(null);
				rbPutOn.getRBButton(2).setComplianceRuleDTO(null);
			}
			
			if (sfFinancialChargeDays != null)
				sfFinancialChargeDays.setComplianceRuleDTO(null);
	
			if (cbGeneralPrepCharge != null)
				cbGeneralPrepCharge.setComplianceRuleDTO(null);
	
			if (txtPrepChargePrice != null)
				txtPrepChargePrice.setComplianceRuleDTO(null);
			
		}
	}

	
}
