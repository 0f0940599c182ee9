package obvatia.forms.customer;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.table.ABSPOTableModel;
import obvatia.util.ExceptionHandler;

public class JCustomer extends JCustomerAction implements ICustomerComponentNames {

	/**
	 * Maps the customer's billing information onto the billing tab of the form.
	 */
	public void mapObjectToBillingTabUS(CustomerBillingInfo cbi, Customer cust) {
		lastCustomerBillingInfo = cbi;
		// The debtor's contact persons are shown only when a debtor other than the customer exists
		// and 'send invoice to' has value 1; the combo is then locked.
		if (cust.getDebtor() != null && cust.getDebtor().getID() != cust.getID() && rbSendInvoiceTo.getSelectedValue() == 1) {
			// if 'send invoice to' is set to debtor
			// do not allow customer to set statement contact person
			cmbStatementContactPerson.refresh(cust.getDebtor().getID(), true);
			cmbStatementContactPerson.setEnabled(false);
		}
		else {
			// if "send invoice to" is set to customer
			// allow to choose a statement contact person
			cmbStatementContactPerson.refresh(cust.getID(), true);
			// With an empty contact list the combo stays disabled whatever the mode or access
			// level.
			if (cmbStatementContactPerson.getModel().getSize() == 0) // no
				// contact
				// persons
				// exist
				cmbStatementContactPerson.setEnabled(false);
			else
				cmbStatementContactPerson.setEnabled(getMode() != 3 && getAccessLevel() != 1);

		}

		// take 'send invoice to' from the customer
		if (initialCustomer != null && (initialCustomer.getID() >= 0 || calledFromErp))
			rbSendInvoiceTo.setSelectedValue(initialCustomer.getSendInvoiceTo());

		// No billing info: every billing field is reset to its empty or zero state.
		if (cbi == null) {
			if (!rbSendStatementIsSelected)
				cmbFrequencyStatement.setSelectedItem(null); // Blank object
			// per default in
			// the CMB
			// object
			cbSendByEmail.setSelected(false);
			cbSendByEmailDir.setSelected(false);
			cbSendByEmailStat.setSelected(false);
			cbSendByFax.setSelected(false);
			cbSendByFaxDir.setSelected(false);
			cbSendByFaxStat.setSelected(false);
			cbAttachInvoice.setSelected(false);
			cbStatementPerCustomer.setSelected(false);
			cmbStatementLayout.setSelectedItem(null);
			sfStatementCopies.setIntValue(0);

			billingAddress.mapObjectToPanel(new Address());
			cmbStatementContactPerson.setSelectedItem(null);

			// Financial charge starts checked only when the billing setting gives a positive
			// number of days.
			cbFinancialCharge.setSelected(settingFinanceChargeDays > 0); // only
																			// true
																			// if
																			// the
																			// setting
																			// is
																			// enabled
																			// in
																			// billing
																			// settings
			sfFinancialChargeDays.setIntValue(0);
			cmbPaymentTerms.setSelectedItem(null);
			txtCreditLimit.setValue(0.0);

			srfCollectionResponsible.setPersistentObject(null);
			sfDelinquentAfter.setIntValue(0);
			txtExtraname1.setText("");
			txtExtraname2.setText("");

			cbConsolidatedReportInvoice.setSelected(false);
			cbConsolidatedInvoices.setSelected(false);

			cbCreditSqueeze.setSelected(false);
			// Called after the checkbox is cleared and before the value is zeroed, so dependent
			// fields follow the unchecked state.
			actionSpecificCreditSqueeze();
			txtCreditSqueeze.setValue(0.0);

			if (cust != null) {
				// Option 7 is always visible for the form's own customer; for another customer it
				// is visible only if that customer already uses payment type 7.
				if (cust.getID() == initialCustomer.getID())
					cmbPaymentType.setOptionVisible(7, true);
				else
					cmbPaymentType.setOptionVisible(7, cust.getPaymentType() == 7);
			}
			if ((getMode() != 1) || calledFromErp) {// change or
													// read-only

				cmbPaymentType.setSelectedOption(cust.getPaymentType());
			}

			// Runs after the payment type is chosen so that dependent fields match it.
			actionPaymentTypeUSSelected();

			if (hasCreditCardInterface) {
				rbCreditCardPayment.setSelectedValue(0);
				txtCreditCardProfileNumber.clearField();
				txtCreditCardInternalInfo.clearField();
			}

		}
		else {
			// The squeeze percentage is set before the checkbox, because the checkbox state is
			// derived from the field's value: 0 leaves it unchecked, 2.5 checks it.
			txtCreditSqueeze.setValue(cbi.getCreditSqueezePerc());
			cbCreditSqueeze.setSelected((txtCreditSqueeze.getValue() > 0));// unselected
																			// if
																			// 0%
			actionSpecificCreditSqueeze();

			// US Team
			rbSendStatement.setSelectedValue(cbi.getSendStatement());

			// Only when billing info is not yet activated and the combo shows nothing, the stored
			// frequency is loaded from the billing manager and added to the combo model, so a
			// frequency outside the current filter can still be selected.
			if (!customerBillingInfoActivated && (cbi.getStatementFrequency() != null) && (cmbFrequencyStatement.getSelectedItem() == null)) {
				// make sure that selected statement frequency shows up even if
				// not a member of current filter
				try {

					InvoiceFrequency freq = (InvoiceFrequency) ProxyAppServer.getInstance().getBillingMgr().genericLoad(cbi.getStatementFrequency().getID(), InvoiceFrequency.class);
					((ABSPOTableModel) cmbFrequencyStatement.getModel()).addObject(freq);
					cmbFrequencyStatement.setSelectedItem(cbi.getStatementFrequency());
				}
				catch (Exception ex) {
					// A failed load is passed to the exception handler and the method goes on, so
					// the frequency combo may stay empty.
					ExceptionHandler.handle(ex);

				}

			}
			else if (cbi.getStatementFrequency() != null)
				cmbFrequencyStatement.setSelectedItem(cbi.getStatementFrequency());

			// Frequency becomes enabled and required only if option 1 is selected and its button
			// is enabled; any other selection disables it and drops the requirement.
			if (rbSendStatement.getSelectedValue() == 1) {
				if (rbSendStatement.getRBButton(1).isEnabled()) {
					cmbFrequencyStatement.setEnabled(true);
					cmbFrequencyStatement.setNotNull(true);
				}
			}
			else {
				cmbFrequencyStatement.setEnabled(false);
				cmbFrequencyStatement.setNotNull(false);
			}
			// EndUS

			cbSendByEmail.setSelected(cbi.isSendInvoiceByEmail());
			cbSendByEmailStat.setSelected(cbi.isSendStatementByEMail());
			cbSendByEmailDir.setSelected(cbi.isSendDirectInvoiceByEmail());
			cbSendByFax.setSelected(cbi.isSendInvoiceByFax());
			cbSendByFaxStat.setSelected(cbi.isSendStatementByFax());
			cbSendByFaxDir.setSelected(cbi.isSendDirectInvoiceByFax());
			cbAttachInvoice.setSelected(cbi.isAttachInvoiceCopies());
			cbStatementPerCustomer.setSelected(cbi.isStatementPerCustomer());

			if (!calledFromErp) {
				cmbStatementLayout.setSelectedItem(cbi.getStatementLayout());
			}
			sfStatementCopies.setIntValue(cbi.getStatementCopies());
			billingAddress.mapObjectToPanel(cbi.getInvoiceAddress());

			// US Team to check
			if (cbi.getContactPerson() != null) {
				cmbStatementContactPerson.setEnabled(getMode() != 3 && getAccessLevel() != 1);

				cmbStatementContactPerson.refreshExtraObjectAndSelect(cbi.getContactPerson());

			}
			else
				cmbStatementContactPerson.setSelectedItem(null);

			// Even with a stored contact person, an empty list disables the combo again.
			if (cmbStatementContactPerson.getItemCount() == 0) {
				cmbStatementContactPerson.setEnabled(false);
			}

			// Mode 1 takes the default from billing settings; other modes take it from the stored
			// finance charge days.
			if (getMode() == 1)
				// US Team to check
				// also if this setting is empty then maybe we should not
				// activate
				// financial charges
				cbFinancialCharge.setSelected(settingFinanceChargeDays > 0); // only
																				// true
																				// if
																				// the
																				// setting
																				// is
																				// enabled
																				// in
																				// billing
																				// settings
			else
				cbFinancialCharge.setSelected(cbi.getFinanceChargeDays() > 0);
			sfFinancialChargeDays.setIntValue(cbi.getFinanceChargeDays());

			// Aging method 3 uses another checkbox label and hides the days field and its label.
			if (settingAragingMethod == 3) {
				cbFinancialCharge.setText(res.getString("cbFinancialCharge_Text2"));
				sfFinancialChargeDays.setVisible(false);
				lblFinancialChargeDays.setVisible(false);
			}
			else {
				cbFinancialCharge.setText(res.getString("cbFinancialCharge_Text"));
				sfFinancialChargeDays.setVisible(true);
				lblFinancialChargeDays.setVisible(true);
			}
			// The days field is editable only while the checkbox is both checked and enabled.
			if (cbFinancialCharge.isSelected() && cbFinancialCharge.isEnabled())
				sfFinancialChargeDays.setEnabled(true);
			else
				sfFinancialChargeDays.setEnabled(false);

			cmbPaymentTerms.setSelectedItem(cbi.getPaymentTerms());
			if (cust != null) {
				// For the form's own customer, option 7 is visible only when no pay-by-customer
				// type is set.
				if (cust.getID() == initialCustomer.getID())
					cmbPaymentType.setOptionVisible(7, cbi.getPayByCustomerType() == 0);
				else
					cmbPaymentType.setOptionVisible(7, cust.getPaymentType() == 7);
			}
			if ((getMode() != 1) || calledFromErp) // change or
													// read-only
				cmbPaymentType.setSelectedOption(cust.getPaymentType());

			if (cbi.getPayByCustomer() != null)
				srfPayByCustomer.setPersistentObject(cbi.getPayByCustomer());
			cbPayByCustomer.setSelected(cbi.getPayByCustomerType() != 0);
			// Payment method can be changed only in modes 1 and 2 and only when no pay-by-customer
			// is selected.
			rbPaymentMethod.setEnabled(((getMode() == 2) || (getMode() == 1)) && !cbPayByCustomer.isSelected());

			rbPutOn.setSelectedValue(cbi.getFinanceChargePutOn());
			txtCreditLimit.setValue(cbi.getCreditLimit());
			// With no collection responsible, -2 is passed as the allowed employee number;
			// otherwise the responsible's own number is used, before the object itself is set.
			srfCollectionResponsible.setEmployeeNumberAllowed((cbi.getCollectionResponsible() == null) ? -2L : cbi.getCollectionResponsible().getEmployeeNumber());
			srfCollectionResponsible.setPersistentObject(cbi.getCollectionResponsible());
			sfDelinquentAfter.setIntValue(cbi.getDelinquentMarkAfter());

			cbConsolidatedReportInvoice.setSelected(cbi.isConsolidatedReportInv());
			cbConsolidatedInvoices.setSelected(cbi.isConsolidatedInvoice());

			txtExtraname1.setText(cbi.getExtraname1());
			txtExtraname2.setText(cbi.getExtraname2());

			billingAddress2.mapObjectToPanel(cbi.getInvoiceAddress());

			// For frequency value 2 with billing info not activated, the customer's own invoice
			// address and extra names replace the ones just mapped from the billing info.
			if ((rbFrequency.getSelectedValue() == 2) && !customerBillingInfoActivated && (initialCustomer.getInvoiceAddress() != null)) {
				// use the customer's own invoice address and extra names
				billingAddress2.mapObjectToPanel(initialCustomer.getInvoiceAddress());
				billingAddress2.setEnabled(getMode() != 3 && getAccessLevel() != 1);

				txtExtraname1.setText(initialCustomer.getExtraname1());
				txtExtraname2.setText(initialCustomer.getExtraname2());
			}

			if (hasCreditCardInterface) {
				rbCreditCardPayment.setSelectedValue(cbi.getGeneratePayment());
				txtCreditCardProfileNumber.setText(cbi.getProfileNumber());
				txtCreditCardInternalInfo.setText(cbi.getCreditCardInfo());
			}
		}
		// Pool-loss fields are filled from the customer being edited, in both branches above.
		if (useLossForPool)
		{
			// In mode 1, and when the customer's own value is 0, the global day count is used;
			// otherwise the customer's value, e.g. 0 gives the default and 14 stays 14.
			if (lossForPoolMethod == 2) {
				if (getMode() == 1) {
					sfChargeLossForPoolNoDays.setIntValue(chargeLossUniquePoolDays);
				}
				else {
					if (initialCustomer.getChargeLossUniquePoolDays() == 0) {
						sfChargeLossForPoolNoDays.setIntValue(chargeLossUniquePoolDays);
					}
					else {
						sfChargeLossForPoolNoDays.setIntValue(initialCustomer.getChargeLossUniquePoolDays());
					}
				}
				// A fixed day count locks the field after it is filled.
				if (isFixedChargeLossUniquePoolDays) {
					sfChargeLossForPoolNoDays.setEnabled(false);
				}
			}
			cmbLossGraceScheme.setSelectedItem(initialCustomer.getLossGraceScheme());
			cmbLossChargeTrigger.setSelectedIndex(initialCustomer.getLossChargeTrigger());
		}

		// Runs last so consolidation-dependent fields follow the checkboxes set above.
		actionConsolidatedInvoicesSelect();
	}

}
