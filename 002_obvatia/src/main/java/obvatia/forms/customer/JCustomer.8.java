package obvatia.forms.customer;

import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.PaymentTerms;
import obvatia.exceptions.ServerArchipelException;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import java.util.regex.Matcher;

/**
 * Swing customer form; maps CustomerBillingInfo onto the EU or US billing tab and sets which
 * billing fields are enabled and mandatory.
 */
public class JCustomer extends JCustomerAction implements ICustomerComponentNames {

    // mapping for the EU version of the billing screen
    public void mapObjectToBillingTabEU(CustomerBillingInfo cbi, Customer cust) {

        // Kept before any early branch so later actions see the billing info being shown, even
        // when cbi is null.
        lastCustomerBillingInfo = cbi;

        // Contact persons come from the debtor only when the customer has a separate debtor and
        // invoices go to it; the combo is then read-only.
        if (initialCustomer != null
                && initialCustomer.getDebtor() != null
                && initialCustomer.getDebtor().getID() != initialCustomer.getID()
                && rbSendInvoiceTo.getSelectedValue() == 1) { // TO_DEBTOR

            cmbStatementContactPerson.refresh(initialCustomer.getDebtor().getID(), true);
            cmbStatementContactPerson.setEnabled(false);
        } else {

            cmbStatementContactPerson.refresh(initialCustomer.getID(), true);

            // An empty list leaves nothing to choose, so the combo is disabled whatever the mode
            // or access level.
            if (cmbStatementContactPerson.getModel().getSize() == 0) {

                cmbStatementContactPerson.setEnabled(false);
            } else {

                // Editable only outside mode 3 and for access levels other than 1; the same rule
                // guards most fields below.
                cmbStatementContactPerson.setEnabled(getMode() != 3 && getAccessLevel() != 1);
            }
        }

        // A customer with a negative ID is only loaded from ERP; otherwise the send-invoice-to
        // choice keeps its current value.
        if (initialCustomer != null && (initialCustomer.getID() >= 0 || calledFromErp)) {

            rbSendInvoiceTo.setSelectedValue(initialCustomer.getSendInvoiceTo());
        }

        // Runs after rbSendInvoiceTo is set, because value 0 means the flag is not taken from the
        // customer.
        if (chainPerGeneralPriceListSystemSetting == 1 && rbSendInvoiceTo.getSelectedValue() != 0) {

            cbInformPriceUpdate.setSelected(cust.isInformPriceUpdate());
        }

        // With no billing info every field is reset, so nothing from a previously shown customer
        // stays on screen.
        if (cbi == null) {       // no billing info, set everything to default or null

            cmbPaymentTerms.setSelectedItem(null);
            cbCreditSqueeze.setSelected(false);
            // Called after the checkbox is cleared so the dependent credit squeeze fields follow
            // its new state.
            actionSpecificCreditSqueeze();
            txtCreditSqueeze.setValue(0.0);

            cmbBankInstitution.setSelectedItem(null);
            cbSpecificBankForDeposit.setSelected(false);
            cmbLaundryBankInstitution.setSelectedItem(null);
            txtIbanno.setText("");
            cmbPaymentType.setSelectedOption(defaultPaymentType);

            txtBankAccount.setText("");
            billingAddress.mapObjectToPanel(new Address());
            cmbStatementContactPerson.setSelectedItem(null);

            txtExtraname1.setText("");
            txtExtraname2.setText("");
            txtCreditLimit.setValue(0.0);

            srfCollectionResponsible.setPersistentObject(null);
            sfDelinquentAfter.setIntValue(0);

            srfPayByCustomer.clearField();
            cbPayByCustomer.setSelected(false);
            rbPayByCustomerType.setSelectedValueNone();
            rbPayByCustomerType.setEnabled(false);

            txtSEPAAuthorizationNumber.setText(null);
            dfSEPAEndDate.setDate(null);
        } else {

            // Payment terms are skipped only in mode 1 without the ERP module; with ERP they are
            // also mapped in modes 1 and 6.
            if ((ErpSettings.getInstance().hasErpIntegrationModule() && (getMode() == 1 || getMode() == 6))
                    || getMode() != 1) {

                // we don't want the payment terms in case of create
                cmbPaymentTerms.setSelectedItem(cbi.getPaymentTerms());
            }

            txtCreditSqueeze.setValue(cbi.getCreditSqueezePerc());
            // The checkbox is derived from the percentage, e.g. 2.5 selects it and 0.0 clears it.
            cbCreditSqueeze.setSelected(txtCreditSqueeze.getValue() > 0.0);
            actionSpecificCreditSqueeze();

            cmbBankInstitution.setSelectedItem(cbi.getBankInstitution());
            // The deposit checkbox reflects whether a laundry bank is set, and must match the
            // combo set next.
            cbSpecificBankForDeposit.setSelected(cbi.getLaundryBankInstitution() != null);
            cmbLaundryBankInstitution.setSelectedItem(cbi.getLaundryBankInstitution());
            txtIbanno.setText(cbi.getIbanno());

            // In mode 1 the payment type keeps its default unless the form was opened from ERP.
            if (getMode() != 1 || calledFromErp) {

                cmbPaymentType.setSelectedOption(cust.getPaymentType());
            }

            txtBankAccount.setText(cbi.getBankAccount());

            // StatementTo
            if (rbSendInvoiceTo.getSelectedValue() != 0) {

                txtExtraname1.setText(cbi.getExtraname1());
                txtExtraname2.setText(cbi.getExtraname2());
            }

            // BillTo / Address
            if (settingBillingTab == 1 && customerBillingInfoActivated
                && cust.getDebtor() != null && cust.getDebtor().getID() != cust.getID()) {
                // check mail address if it has to be splitted on number
                Address a = new Address();
                mailAddressPanel.mapPanelToObject(a);
                // When house numbers are kept apart the stored street is split into street, number
                // and extension.
                if (separateHouseNr && cust.getMailAddress() != null && cust.getMailAddress().getStreet() != null) {
                    String street = cust.getMailAddress().getStreet();
                    // Defaults for a street that does not match the pattern: the whole text stays
                    // the street, number 0, no extension.
                    String houseNr = "0";
                    String houseExt = "";

                    Matcher matcher = regExPatternForAddress.matcher(cust.getMailAddress().getStreet());
                    if (matcher.matches()) {
                        street = matcher.group(1);
                        houseNr = matcher.group(2);
                        houseExt = matcher.group(3);
                    }
                    long lHouseNr = 0;
                    try {
                        // A number that cannot be parsed, including one too large for a long, is
                        // stored as 0.
                        lHouseNr = Long.parseLong(houseNr);
                    } catch (NumberFormatException nfe) {
                        lHouseNr = 0;
                    }
                    a.setStreet(street);
                    a.setHouseNr(lHouseNr);
                    a.setHouseNrExt(houseExt);
                }

                billingAddress.mapObjectToPanel(a);
            } else if (getMode() == 1 && !calledFromErp) {
                billingAddress.mapObjectToPanel(cbi.getInvoiceAddress());
            }

            // Contact Person
            if (cbi.getContactPerson() != null) {

                // Same debtor rule as at the top: the debtor's contact person is shown but cannot
                // be changed.
                if (initialCustomer != null
                        && initialCustomer.getDebtor() != null
                        && initialCustomer.getDebtor().getID() != initialCustomer.getID()
                        && rbSendInvoiceTo.getSelectedValue() == 1) { // TO_DEBTOR

                    cmbStatementContactPerson.setEnabled(false);
                } else {

                    cmbStatementContactPerson.setEnabled(getMode() != 3
                                                             && getAccessLevel() != 1);
                }

                // Adds the stored contact person to the list if missing, so a person not in the
                // refreshed list can still be selected.
                cmbStatementContactPerson.refreshExtraObjectAndSelect(cbi.getContactPerson());
            }
            else {

                cmbStatementContactPerson.setSelectedItem(null);
            }

            // Checked after selection, because refreshExtraObjectAndSelect may have been the only
            // thing filling the list.
            if (cmbStatementContactPerson.getItemCount() == 0) {

                cmbStatementContactPerson.setEnabled(false);
            }

            // Attach statement copy of consolidated invoice
            cbConsolidatedReportInvoice.setSelected(cbi.isConsolidatedReportInv());

            cbConsolidatedInvoices.setSelected(cbi.isConsolidatedInvoice());
            cmbConsolidatedInvoiceLayout.setSelectedItem(cbi.getConsolidatedInvoiceLayout());

            txtCreditLimit.setValue(cbi.getCreditLimit());
            // Without a collection responsible, -2 is passed as the allowed employee number.
            srfCollectionResponsible.setEmployeeNumberAllowed(cbi.getCollectionResponsible() == null ? -2L : cbi.getCollectionResponsible().getEmployeeNumber());
            srfCollectionResponsible.setPersistentObject(cbi.getCollectionResponsible());
            sfDelinquentAfter.setIntValue(cbi.getDelinquentMarkAfter());

            // modMode is true only when the tab is editable; reused for every checkbox-dependent
            // field below.
            boolean modMode = (getMode() != 3 && getAccessLevel() != 1);

            // getPrintInvoice is both flag and type: 0 means no printing, any other value is the
            // invoice type.
            cbPrintInvoice.setSelected(cbi.getPrintInvoice() != 0);
            cbPrintInvoice.setEnabled(modMode);
            if (cbPrintInvoice.isSelected()) {

                // The type is mandatory only while printing is on; send-by option 0 is offered
                // only then.
                cmbPrintInvoiceType.setNotNull(true);

                if (getMode() == 1) {

                   // New customers get type 2 or 1 from the useExtInvoiceSMG setting rather than
                   // the stored value.
                   cmbPrintInvoiceType.setSelectedOption(useExtInvoiceSMG ? 2 : 1);
                } else {

                    cmbPrintInvoiceType.setSelectedOption(cbi.getPrintInvoice());
                }

                cmbPrintInvoiceType.setEnabled(modMode);
                cmbSendInvoiceBy.setOptionVisible(0, true);
            } else {

                cmbPrintInvoiceType.setNotNull(false);
                cmbPrintInvoiceType.clearField();
                cmbPrintInvoiceType.setEnabled(false);
                cmbSendInvoiceBy.setOptionVisible(0, false);
            }

            // mapping for select the client Payment Type
            cbPayByCustomer.setSelected(cbi.getPayByCustomerType() != 0);
            if (cbPayByCustomer.isSelected()) {
                rbPayByCustomerType.setSelectedValue(cbi.getPayByCustomerType());
                rbPayByCustomerType.setEnabled(modMode);
            }
            else {
                rbPayByCustomerType.setSelectedValueNone();
                rbPayByCustomerType.setEnabled(false);
            }

            // Payment type 7 is hidden while pay-by-customer is selected.
            cmbPaymentType.setOptionVisible(7, !cbPayByCustomer.isSelected());
            // A customer already on type 7 is reselected, since option visibility may have changed
            // the selection.
            if(!cbPayByCustomer.isSelected() && cust.getPaymentType()==7){
                cmbPaymentType.setSelectedOption(cust.getPaymentType());
            }
            srfPayByCustomer.setPersistentObject(cbi.getPayByCustomer());

            // set Insurance Company for capped client invoices or residential flat rate
            if (hasCappedClientInvoices || hasResidentialFlatRate) {

                // Role 1 marks an insurance company; a customer flagged as one always keeps the
                // box checked and locked.
                cbInsuranceCompany.setSelected(cbi.getCustomerRole() == 1);

                if (initialCustomer != null && initialCustomer.isInsuranceCompany()) {

                    cbInsuranceCompany.setSelected(true);
                    cbInsuranceCompany.setEnabled(false);
                } else {

                    cbInsuranceCompany.setEnabled(getMode() != 3 && getAccessLevel() != 1);
                }
            }

            // In mode 3 the address state is refreshed after all address panels are filled.
            if (getMode() == 3) {

                changeAddress();
            }

            // Fax wins over email, which wins over the stored send-by code; code 3 is shown only
            // with an EDI module on, otherwise the combo keeps its value.
            if (cbi.isSendInvoiceByFax()) {

                cmbSendInvoiceBy.setSelectedOption(1);
            } else if (cbi.isSendInvoiceByEmail()) {

                cmbSendInvoiceBy.setSelectedOption(2);
            } else if (cbi.getSendInvoiceBy() == 0) {

                cmbSendInvoiceBy.setSelectedOption(0);
            } else if ((useModuleEDIFAKTOIO || useModuleEditFakt) && cbi.getSendInvoiceBy() == 3) {

                cmbSendInvoiceBy.setSelectedOption(3);
            }

            // Payment term IDs are compared around the pay-by-customer check; -1 stands for none
            // selected.
            long oldID = -1;
            if (cmbPaymentTerms.getSelectedItem() != null) {

                oldID = ((PaymentTerms)cmbPaymentTerms.getSelectedItem()).getID();
            }

            checkPaymentTermsForPayByCustomer();

            long newID = -1;
            if (cmbPaymentTerms.getSelectedItem() != null) {

                newID = ((PaymentTerms)cmbPaymentTerms.getSelectedItem()).getID();
            }

            // Only in mode 2 does a term replaced by that check mark the form changed, so it is
            // saved.
            if (oldID != newID && getMode() == 2) {

                setSomethingChanged(true);
            }

            // Run last so the dependent fields see every value mapped above.
            actionPaymentTypeEUSelected();
            actionConsolidatedInvoicesSelect();

            // check settings to see whether the checkbox Allow Partial Invoicing on Delivery Sales Notes should be checked.
            if (useTRADE) {

                cbAllowPartialInvoicing.setSelected(cust.isAllowPartialInvoicing());

                // In modes 1 and 4 the system default overrides the customer's partial invoicing
                // flag.
                if (getMode() == 1 || getMode() == 4) {

                    cbAllowPartialInvoicing.setSelected(settingDefPartialInvDelSalesNote == 1);
                }

                if (isFixedDefPartialInvDelSalesNote) {

                    cbAllowPartialInvoicing.setEnabled(false);
                }
            }

            // mapping for SEPA details
            txtSEPAAuthorizationNumber.setText(cbi.getSEPAAuthorizationNumber());
            dfSEPAEndDate.setDate(cbi.getSEPAEndDate());

        }

        // Runs whether or not billing info exists; initialCustomer must not be null outside mode 1
        // here, nor at all for the two lines after this block.
        if (useLossForPool) {

            if (lossForPoolMethod == 2) { //charging after X days

                if (getMode() == 1) { //when creating a new item, take first the setting value

                    sfChargeLossForPoolNoDays.setIntValue(chargeLossUniquePoolDays);
                } else { //in modify mode and later

                    // A stored value of 0 days falls back to the system setting.
                    if (initialCustomer.getChargeLossUniquePoolDays() == 0) {

                        sfChargeLossForPoolNoDays.setIntValue(chargeLossUniquePoolDays);
                    } else sfChargeLossForPoolNoDays.setIntValue(initialCustomer.getChargeLossUniquePoolDays());
                }

                if (isFixedChargeLossUniquePoolDays) {

                    sfChargeLossForPoolNoDays.setEnabled(false);
                }
            }

            cmbLossGraceScheme.setSelectedItem(initialCustomer.getLossGraceScheme());
            cmbLossChargeTrigger.setSelectedIndex(initialCustomer.getLossChargeTrigger());
        }

        // Called on every path, after rbSendInvoiceTo and the price update box are final.
        refreshChainForPriceUpdate();
    }

    // Enable or disable the Payment Info fields, depending if we deal with the customer or with the debtor
    // and also according to details sending information
    public void enableDisableCustomerBillingInfoUS() {

        // US billing tab only
        if (settingBillingTab != 2) return;

        if (useLossForPool) {

            if (isChargeLossForPoolItemsDefault) {

                cbChargeLossForPoolAfterXDays.setEnabled(true);
            }
            else {

                cbChargeLossForPoolAfterXDays.setEnabled(false);
            }

            if (lossForPoolMethod == 2) {

                sfChargeLossForPoolNoDays.setEnabled(cbChargeLossForPoolAfterXDays.isSelected() && !isFixedChargeLossUniquePoolDays);
            }
        }

        // check if we are dealing with the debtor or with the customer
        if (srfAccountReceivable.getSelectedCustomer() != null
                && srfCustomer.getText().equals(String.valueOf(srfAccountReceivable.getSelectedCustomer().getNumber()))) { // Customer

            customerBillingInfoActivated = true;

            rbSendInvoiceTo.setEnabled(false);

            if (getMode() != 3 && getAccessLevel() != 1) {

                rbSendStatement.setEnabled(true);

                cmbFrequencyStatement.setEnabled(true);
                cmbFrequencyStatement.setNotNull(true);

                cbSendByEmailDir.setEnabled(true);
                cbSendByEmailStat.setEnabled(true);
                cbSendByEmail.setEnabled(true);
                cbSendByFaxDir.setEnabled(true);
                cbSendByFaxStat.setEnabled(true);
                cbSendByFax.setEnabled(true);
                cbAttachInvoice.setEnabled(true);
                cbStatementPerCustomer.setEnabled(true);

                cmbStatementLayout.setEnabled(true);
                sfStatementCopies.setEnabled(true);

                billingAddress.setEnabled(true);
                billingAddress2.setEnabled(true);

                cmbStatementContactPerson.setEnabled(true);

                btnCommentOnStatement.setEnabled(true);

                // Aging method 3 switches to the alternative label and hides the days field; the
                // checkbox is locked when the finance charge days setting is fixed.
                if (settingAragingMethod == 3) {
                    // check box only enabled when the setting isn't fixed
                    cbFinancialCharge.setEnabled(!fixedSettingFinanceChargeDays);
                    cbFinancialCharge.setText(res.getString("cbFinancialCharge_Text2"));
                    // hide List Spinner box for days
                    sfFinancialChargeDays.setVisible(false);
                    lblFinancialChargeDays.setVisible(false);
                } else {
                    cbFinancialCharge.setEnabled(true);
                    cbFinancialCharge.setText(res.getString("cbFinancialCharge_Text"));
                    sfFinancialChargeDays.setVisible(true);
                    lblFinancialChargeDays.setVisible(true);
                }
                if (cbFinancialCharge.isSelected()) {
                    if (settingAragingMethod == 3) {
                        sfFinancialChargeDays.setEnabled(false);
                    } else {
                        sfFinancialChargeDays.setEnabled(true);
                    }
                } else {
                    sfFinancialChargeDays.setEnabled(false);
                }

                // check if we've selected "pay by customer" option
                srfPayByCustomer.setEnabled(
                        rbPaymentMethod.getSelectedValue() == 2 &&
                        cmbPaymentType.getSelectedOption() == 7);

                if(!srfPayByCustomer.isEnabled()){
                    srfPayByCustomer.clearField();
                }
                cbPayByCustomer.setEnabled(
                        rbPaymentMethod.getSelectedValue() == 2 &&
                        cmbPaymentType.getSelectedOption() != 7);

                if(!cbPayByCustomer.isEnabled()){
                    cbPayByCustomer.setSelected(false);
                }

                cmbPaymentTerms.setEnabled(true);

                if (getMode() == 1) {

                    cmbPaymentTerms.setDefaultPaymentTerms();
                }

                // check if group has enabled rights to change the payment terms
                if (bnl && getMode() == 2
                        && !userGroup.isAllowChngCustPaymentTerm()
                        && initialCustomer.getDebtor().getID() == initialCustomer.getID()) {

                    cmbPaymentTerms.setEnabled(false);
                }

                rbPutOn.setEnabled(true);
                txtCreditLimit.setEnabled(true);
                srfCollectionResponsible.setEnabled(true);
                sfDelinquentAfter.setEnabled(true);

                cbConsolidatedReportInvoice.setEnabled(true);

                cbConsolidatedInvoices.setEnabled(true);
                cbCreditSqueeze.setEnabled(true);

                actionSpecificCreditSqueeze();
                actionPaymentTypeUSSelected();

                if (getMode() == 1
                     && cmbStatementLayout.getSelectedItem() == null) {

                      cmbStatementLayout.setDefaultFormLayout();
                }

            }

            // set mandatory fields
            cmbStatementLayout.setNotNull(true);
            sfStatementCopies.setNotNull(true);
            cmbPaymentTerms.setNotNull(true);
            txtCreditLimit.setNotNull(true);
            sfFinancialChargeDays.setNotNull(true);
            sfDelinquentAfter.setNotNull(true);
            billingAddress.setNotNull(true);
            txtCreditSqueeze.setNotNull(true);

            // map the billing info, unless creating a customer without one
            if (getMode() != 1
                || initialCustomer.getCustomerBillingInfo() != null) {

                mapObjectToBillingTabUS(initialCustomer.getCustomerBillingInfo(), initialCustomer);
            }

            // In mode 2 consolidated invoicing is locked if other customers billed to this debtor
            // in another business unit exist.
            if (otherBUBillTo
                    && getMode() == 2
                    && !cbConsolidatedInvoices.isSelected()) {

                SelectionCriteria sc = new SelectionCriteria();
                sc.addCondition("customernumber", 2, initialCustomer.getNumber() + "", 9);
                sc.addCondition("debtorID", 1, initialCustomer.getID() + "", 9);
                sc.addCondition("invoicedbu_id", 2, Long.valueOf(ABSSettings.getCurrentBusinessUnit().getID()), 9);

                ArrayList collection = null;
                try {
                    // A failed lookup leaves the checkbox enabled.
                    collection = ProxyAppServer.getInstance().getCustomerMgr().getAllCustomersForSearchField(null,sc,false,false);
                } catch (ServerArchipelException e) {
                    //silently ignore
                } catch (Exception e) {
                    //silently ignore
                }

                if (collection != null && collection.size() > 0) {
                    cbConsolidatedInvoices.setEnabled(false);
                }
            }

        }
        else { // Debtor

            customerBillingInfoActivated = false;

            if (srfAccountReceivable.getSelectedCustomer() != null) { // Debtor found

                // The debtor's billing info is loaded by the debtor's ID; on failure empty billing
                // info is mapped after the error is reported.
                CustomerBillingInfo bi = new CustomerBillingInfo(srfAccountReceivable.getSelectedCustomer().getID());
                try {
                    bi = (CustomerBillingInfo)ProxyAppServer.getInstance().getCustomerMgr().genericLoad(bi.getID(), CustomerBillingInfo.class);

                    mapObjectToBillingTabUS(bi, srfAccountReceivable.getSelectedCustomer());
                } catch (Exception e) {
                    ExceptionHandler.handle(e);

                    mapObjectToBillingTabUS(new CustomerBillingInfo(), initialCustomer);
                }

            }
            else { // no Debtor found

                mapObjectToBillingTabUS(null, initialCustomer);
            }

            // Payment type follows the customer, except when creating outside ERP.
            if (getMode() != 1 || calledFromErp) {

                cmbPaymentType.setSelectedOption(initialCustomer.getPaymentType());
            }

            rbSendStatement.setEnabled(false);

            cmbFrequencyStatement.setEnabled(false);
            cmbFrequencyStatement.setNotNull(false);

            cbSendByEmailDir.setEnabled(false);
            cbSendByEmailStat.setEnabled(false);
            cbSendByEmail.setEnabled(false);
            cbSendByFaxDir.setEnabled(false);
            cbSendByFaxStat.setEnabled(false);
            cbSendByFax.setEnabled(false);
            cbAttachInvoice.setEnabled(false);
            cbStatementPerCustomer.setEnabled(false);

            cmbStatementLayout.setEnabled(false);
            sfStatementCopies.setEnabled(false);

            billingAddress.setEnabled(false);

            cmbStatementContactPerson.setEnabled(false);

            cbFinancialCharge.setEnabled(false);
            sfFinancialChargeDays.setEnabled(false);

            cmbPaymentTerms.setEnabled(false);
            rbPutOn.setEnabled(false);
            txtCreditLimit.setEnabled(false);
            srfCollectionResponsible.setEnabled(false);
            sfDelinquentAfter.setEnabled(false);

            // clear mandatory fields
            cmbStatementLayout.setNotNull(false);
            sfStatementCopies.setNotNull(false);
            cmbPaymentTerms.setNotNull(false);
            txtCreditLimit.setNotNull(false);
            sfFinancialChargeDays.setNotNull(false);
            sfDelinquentAfter.setNotNull(false);
            billingAddress.setNotNull(false);

            rbSendInvoiceTo.setEnabled(getMode() != 3 && getAccessLevel() != 1);
            // The second billing address is editable only when invoices go to the customer itself,
            // value 0.
            billingAddress2.setEnabled(getMode() != 3 && getAccessLevel() != 1
                                       && rbSendInvoiceTo.getSelectedValue() == 0);

            cbConsolidatedReportInvoice.setEnabled(false);

            cbConsolidatedInvoices.setEnabled(false);
            cbCreditSqueeze.setEnabled(false);
            txtCreditSqueeze.setEnabled(false);
            txtCreditSqueeze.setNotNull(false);

            actionPaymentTypeUSSelected();
        }

        // tab StatementTO
        if (!rbSendInvoiceTo.getRBButton(rbSendInvoiceTo.getSelectedValue()).isEnabled()
            && getMode() != 3) {

            rbSendInvoiceTo.setSelectedValue(1); // TO_DEBTOR
        }

    }

}
