package obvatia.forms.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.BankInstitution;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerDeliveryScheme;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.CustomerEDIInfo;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dto.DTONumber;
import obvatia.dto.delivery.DTORoute;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.proxy.ProxyAppServer;
import obvatia.swing.ABSSettings;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import javax.swing.JOptionPane;

// Customer maintenance form: save-time validation of the entered data and cleanup on destroy.
public class JCustomer
    extends JCustomerAction
    implements ICustomerComponentNames {

    private String oldPassword; //value for old password before changing in db

    @Override
    protected boolean validateObject() {
        // remember the not-null flag of the service costs price and clear it for the generic validation
        boolean customerServiceCostsNotNullCheck = txtCustomerServiceCostsPrice != null &&
            txtCustomerServiceCostsPrice.isNotNull();
        if (txtCustomerServiceCostsPrice != null) {
            txtCustomerServiceCostsPrice.setNotNull(false);
        }
        // set default values for cmbRentSpec if empty
        boolean enabledRentSpecification = false;
        // The rent specification counts as in use when at least one of the seven garment delivery
        // day check boxes is selected.
        for (int i = 0; i < 7; i++) {
            if (garmentDeliveryDaysInputFields[i].isSelected()) {
                enabledRentSpecification = true;
                break;
            }
        }
        // When the combo is disabled or no delivery day is selected, an empty selection is filled
        // from the setting, and the first entry is used if the setting does not match any option.
        if ( (!cmbRentSpecification.isEnabled() || !enabledRentSpecification) &&
            (cmbRentSpecification.getSelectedItem() == null ||
             cmbRentSpecification.getSelectedIndex() == -1)) {
            cmbRentSpecification.setSelectedOption(settingRentSpecification);
            if (cmbRentSpecification.getSelectedItem() == null ||
                cmbRentSpecification.getSelectedIndex() == -1) {
                cmbRentSpecification.setSelectedIndex(0);
            }
        }

        // emblem specification is not mandatory when it is disabled
        if (cmbEmblemSpecification.getSelectedItem() == null && !cmbEmblemSpecification.isEnabled()) {
            cmbEmblemSpecification.setNotNull(false);
        }

        if (hasFlexFields) {
            boolean isValidateObject = jFlexComp.validateObject();
            if (!isValidateObject) {
                return false;
            }

        }
        // if not valid
        if (!super.validateObject()) {
            return false;
        }

        // This check only warns; custNo stays -1 when the server call fails, so then no message is
        // shown and saving goes on.
        if (settingInternalBU && (cmbInternalBU.getSelectedItem() != null)) {
            long custNo = -1;
            try {

                custNo = ProxyAppServer.getInstance().getCustomerMgr().
                    getHighstCustNoForInternalBU(
                        ( (PersistentObject) cmbInternalBU.getSelectedItem()).
                        getID(), (srfCustomer.getSelectedCustomer()).getNumber());

            }
            catch (Exception ex) {
                ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
            }

            if (custNo != -1) {
                JOptionPane.showMessageDialog(this,
                                              (res.getString("msgBUAlready") +
                                               " " + custNo),
                                              res.getString("msgWarning"),

                                              JOptionPane.WARNING_MESSAGE);
            }
        }

        if (!isAUS) {
            if (!emailAddressPanel.validateEmailAddress(this)) {
                return false;
            }
        }

        if (txtPassword != null && txtPassword.isVisible() && txtPassword.isEnabled()) {
            String emailAddress = emailAddressForWebTabPanel.getEmailAddress().trim();
            // The web tab needs exactly one valid address; any text split by ";" into more than
            // one part is rejected.
            if (emailAddress.trim().split(";").length != 1 || !ABSUtil.isValidEmail(emailAddress.trim()) ||
                emailAddress.trim().equals("")) {
                JOptionPane.showMessageDialog(this,
                                              res.getString("errorEmailMessage"),
                                              res.getString(
                    "msgError"),
                                              JOptionPane.ERROR_MESSAGE);
                return false;
            }
            // Always true at this point because of the check above; it strips a trailing ';' and
            // the spaces before storing the address.
            if (emailAddress.trim().split(";").length == 1) {
                emailAddressForWebTabPanel.setEmailAddress(emailAddress.replace(";", "").replace(" ", ""));
            }
        }

        long custNr = initialCustomer.getNumber();

        // For a new customer (mode 1) the number typed in the field is used, because the initial
        // customer's number may not be final.
        if (getMode() == 1 && (srfCustomer.getText() != null && !srfCustomer.getText().isEmpty())) {
            custNr = Long.parseLong(srfCustomer.getText());
        }

        long billtoNr = srfAccountReceivable.getSelectedCustomer().getNumber();
        long billToID = srfAccountReceivable.getSelectedCustomer().getID();
        BusinessUnit defaultInvoiceBU = (BusinessUnit) cmbDefaultInvoiceBU.getSelectedItem();

        long debtDefaultBUID = -1;
        try {

            debtDefaultBUID = ProxyAppServer.getInstance().getCustomerMgr().getCustomerDefaultBusinessUnitID(billToID);
        }
        catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
        }

        // A customer that is not its own debtor may differ from the debtor's default business unit
        // only if the user confirms; answering No (1) cancels the save.
        if (custNr != billtoNr && (debtDefaultBUID != defaultInvoiceBU.getID())) {
            if (JOptionPane.showConfirmDialog(this,
                                              res.getString("msgDefInvNotBUDebt"),
                                              res.getString("msgWarning"),
                                              JOptionPane.YES_NO_OPTION) == 1) {
                return false;

            }
        }

        boolean isPayByCustomerForOthers = false;

        try {
            isPayByCustomerForOthers = ProxyAppServer.getInstance().getCustomerMgr().isPayByCustomerForOthers( (srfCustomer.getSelectedCustomer()).getID());
        }
        catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
        }

        Date currentDate = new Date(System.currentTimeMillis());
        // A pay-by customer for others cannot get an activation date in the future or an inactive
        // date of today or earlier.
        if (dfDateActive.getSQLDate() != null && dfDateInactive.getSQLDate() != null &&
            currentObject != null && ( (Customer) currentObject).getCustomerBillingInfo() != null &&
            ( (ABSUtil.compareSQLDates(dfDateActive.getSQLDate(), currentDate) > 0) ||
             (ABSUtil.compareSQLDates(dfDateInactive.getSQLDate(), currentDate) <= 0)) &&
            ( (Customer) currentObject).getCustomerBillingInfo().getPayByCustomerType() > 0 &&
            isPayByCustomerForOthers) {
            JOptionPane.showMessageDialog(this,
                                          res.getString("msgIsPayBy"),
                                          res.getString("msgError"),
                                          JOptionPane.ERROR_MESSAGE);
            return false;
        }

        if (prevDebtor != null && srfAccountReceivable.getSelectedCustomer() != null &&
            prevDebtor.getID() != srfAccountReceivable.getSelectedCustomer().getID()) {
            if (getMode() == 2) {
                boolean existsInvBUForCustButNotDebtor = false;
                try {
                    existsInvBUForCustButNotDebtor = ProxyAppServer.getInstance().getCustomerMgr().existsInvBUForCustButNotDebtor((srfCustomer.getSelectedCustomer()).getID(),
                        (srfAccountReceivable.getSelectedCustomer()).getID());
                }
                catch (Exception ex) {
                    ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
                }

                if (existsInvBUForCustButNotDebtor) {
                    JOptionPane.showMessageDialog(this,
                                                  res.getString("msgCustomerAndDebtorDifferentInvoicedBU"),
                                                  res.getString("msgError"),
                                                  JOptionPane.ERROR_MESSAGE);
                    return false;
                }

                boolean existsARTransactions = false;
                try {
                    existsARTransactions = ProxyAppServer.getInstance().getBillingMgr().existsARTransactionsForCustomer((srfCustomer.getSelectedCustomer()).getID());
                }
                catch (Exception ex) {
                    ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
                }

                if (existsARTransactions) {
                    if (settingDebtorChange > 0) {
                        if (settingDebtorChange == 2) {
                            JOptionPane.showMessageDialog(this,
                                                          res.getString("msgExistsARTrans"),
                                                          res.getString("msgError"),
                                                          JOptionPane.ERROR_MESSAGE);
                            return false;
                        }
                        else {
                            int op = JOptionPane.showConfirmDialog(this, res.getString("msgExistsARTransContinue"), res.getString("msgWarning"), JOptionPane.YES_NO_OPTION);
                            if (op != JOptionPane.YES_OPTION) {
                                return false;
                            }
                        }
                    }
                }

                // check unsettled invoices of the previous debtor for contract 'IN'
                if (getMode() != 1 &&
                    getMode() != 4 &&
                    getMode() != 6 &&
                    srfCustomer.getSelectedCustomer() != null && prevCustomer != null) {
                    try {
                        // status of unsettled invoices
                        long unsettledStatusID = ProxyAppServer.getInstance().getAppServerMgr().getStatusID("IN", "1", Locale.
                            getDefault());
                        SelectionCriteria sc = new SelectionCriteria();
                        sc.addCondition("customer", 1, (srfCustomer.getSelectedCustomer()).getID(), 9);
                        sc.addCondition("debtor", 1, (prevCustomer.getDebtor()).getID(), 9);
                        sc.addCondition("status", 1, (unsettledStatusID), 9);
                        boolean existsUnsettledInvoice = ProxyAppServer.getInstance().getBillingMgr().existsInvoice(sc);
                        if (existsUnsettledInvoice) {
                            JOptionPane.showMessageDialog(this, res.getString("msgUnsettledInvoice"), res.getString("msgWarning"), JOptionPane.WARNING_MESSAGE);
                            return false;
                        }
                    }
                    catch (Exception ex) {
                        ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
                    }
                }
            }
            if (useExtInvoice && prevDebtor != null && srfAccountReceivable.getSelectedCustomer() != null &&
                prevCustomer != null && prevCustomer.getID() == prevDebtor.getID() &&
                srfAccountReceivable.getSelectedCustomer().getID() != prevCustomer.getID()) {
                try {
                    if (wasPayByCustomer) {
                        int noOfCustomersConnected = getNoOfCustomersConnectedToPayBy(prevDebtor.getID());
                        if (noOfCustomersConnected > 0) {
                            JOptionPane.showMessageDialog(this,
                                                          res.getString("msgCustomersConnectedPayBy"),
                                                          res.getString("msgError"),
                                                          JOptionPane.ERROR_MESSAGE);
                            return false;
                        }
                    }
                }
                catch (Exception ex) {
                    ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
                }
            }
        }
        else if (useExtInvoice && wasPayByCustomer && !cbPayByCustomer.isSelected() && prevDebtor != null) {
            try {
                int noOfCustomersConnected = getNoOfCustomersConnectedToPayBy(prevDebtor.getID());
                if (noOfCustomersConnected > 0) {
                    JOptionPane.showMessageDialog(this,
                                                  res.getString("msgCustomersConnectedPayBy"),
                                                  res.getString("msgError"),
                                                  JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }
            catch (Exception ex) {
                ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
            }
        }

        // check if there are not exported invoices for the previous debtor
        if (getMode() == 2 && prevDebtor != null && srfAccountReceivable.getSelectedCustomer() != null &&
            prevDebtor.getID() != srfAccountReceivable.getSelectedCustomer().getID()) {
            boolean existNotExportedInvoices = false;
            CustomerBillingInfo bi = prevDebtor.getCustomerBillingInfo();
            // The billing info of the previous debtor is loaded from the server when it is not
            // already attached.
            if (bi == null) {
                bi = new CustomerBillingInfo(prevDebtor.getID());
                try {
                    bi = (CustomerBillingInfo)ProxyAppServer.getInstance().getCustomerMgr().genericLoad(bi.getID(), CustomerBillingInfo.class);
                }
                catch (Exception e) {
                    ExceptionHandler.handle(e);
                }
            }
            if (useExtInvoice && bi.getPrintInvoice() == 2) {
                try {
                    existNotExportedInvoices = ProxyAppServer.getInstance().getBillingMgr().existNotExportedInvStralfors(prevDebtor.getID());
                }
                catch (Exception e){
                    ExceptionHandler.handle(e);
                }
            }
            if (useExportInvoicesItella && bi.getPrintInvoice() == 2) {
                try {
                    existNotExportedInvoices = ProxyAppServer.getInstance().getBillingMgr().existNotExportedInvItella(prevDebtor.getID());
                }
                catch (Exception e) {
                    ExceptionHandler.handle(e);
                }
            }

            if (existNotExportedInvoices) {
                JOptionPane.showMessageDialog(this,
                                              res.getString("msgNotExportedInvoices"),
                                              res.getString("msgError"),
                                              JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }


        // reset flag for deleting garment dispenser transactions
        deleteGDTransactions = false;

        addCogPrice = false;

        if (settingBillingTab == 1 && cmbPaymentType.isEnabled() &&
            cmbPaymentType.getSelectedItem() == null) {
            JOptionPane.showMessageDialog(this,
                                          res.getString("Choose_a_payment_type"),
                                          res.getString("msgError"),
                                          JOptionPane.ERROR_MESSAGE);
            return false;
        }

        if (useLvmInternet && (cbStockCountWebPortal.isSelected() || cbOrderByDateWebPortal.isSelected()) &&
            !cbOrderGarments.isSelected() && !cbOrderLinen.isSelected() && !cbOrderSalesItems.isSelected()) {
            JOptionPane.showMessageDialog(this,
                                          res.getString("allowOneProductType"),
                                          res.getString("msgError"),
                                          JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // CRM customer number checks
        if (txtCRMCustomerNumber != null) {
            String str = (txtCRMCustomerNumber.getText() != null ? txtCRMCustomerNumber.getText() : "");
            int len = str.length();
            // With setting 2 the length must always be 15 or 18 characters; with setting 1 only a
            // non-empty number is checked. The user may still confirm and go on.
            if (!(len == 15 || len == 18) && (showCRMCustomerNumber == 2 || ((str.trim().length() != 0) && showCRMCustomerNumber == 1)) &&
                (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(this, (res.getString("msgNotLength") + " " + str + ".\n" + res.getString("msgContinue")), res.getString("msgWarning"),
                                                                         JOptionPane.YES_NO_OPTION))) {
                return false;
            }
            if (str != null && !ABSUtil.isAlphaNumeric(str) &&
                (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(this, (res.getString("msgNotAlpha") + "\n" + res.getString("msgContinue")), res.getString("msgWarning"),
                                                                         JOptionPane.YES_NO_OPTION))) {
                return false;
            }
            // A CRM number used by a customer other than this one blocks the save; a server error
            // also blocks it.
            try {
                DTONumber dto = ProxyAppServer.getInstance().getCustomerMgr().
                    getCustomerForCrmNumber(initialCustomer.getID(), str);
                if (dto != null) {
                    String msg = res.getString("msgCRMAlreadyExists") + " " + dto.getNumber() + " " + dto.getName();
                    JOptionPane.showMessageDialog(this,
                                                  msg,
                                                  res.getString("msgError"),
                                                  JOptionPane.ERROR_MESSAGE);
                    return false;

                }
            }
            catch (Exception e) {
                ExceptionHandler.handle(e);
                return false;
            }
        }

        if (cmbStatementContactPerson != null) {
            ContactPerson cp = (ContactPerson) cmbStatementContactPerson.getSelectedItem();
            if (cp != null && !cp.isActive() && cp.isInvoiceContactPerson()) {
                JOptionPane.showMessageDialog(this,
                                              res.getString("msgPersonInactive2"),
                                              res.getString("msgError"),
                                              JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }

        // customer related option "None": no other customer may still be related to this one as debtor or master account
        if (getMode() == 2 && cmbCustomerRelated.getSelectedOption() == 0) {
            long currentID = initialCustomer.getID();
            long id = 0L;
            try {
                // ExhaustedResultSetException means no other customer refers to this one, so id
                // stays 0 and the check passes.
                id = ProxyAppServer.getInstance().getHelperMgr().getIDByCode("CUSTOMER", "CUSTOMER_ID", "DEBTOR_ID", currentID, "CUSTOMERRELATED", 2);
            }
            catch (ExhaustedResultSetException e) {
                // no related customer found
            }
            catch (Exception e1) {
                ExceptionHandler.handle(e1);
            }

            if (id > 0 && id != currentID) {
                JOptionPane.showMessageDialog(this,
                                              res.getString("msgCustomerRelatedDebtor2") + " " + res.getString("msgMustBeCustomerRelated2"),
                                              res.getString("msgError"),
                                              JOptionPane.ERROR_MESSAGE);
                return false;
            }

            id = 0L;
            try {
                id = ProxyAppServer.getInstance().getHelperMgr().getIDByCode("CUSTOMER", "CUSTOMER_ID", "MASTERACCOUNT_ID", currentID, "CUSTOMERRELATED", 3);
            }
            catch (ExhaustedResultSetException e) {
                // no related customer found
            }
            catch (Exception e1) {
                ExceptionHandler.handle(e1);
            }

            if (id > 0 && id != currentID) {
                JOptionPane.showMessageDialog(this,
                                              res.getString("msgCustomerRelatedMasterAccount") + res.getString("msgMustBeCustomerRelated"),
                                              res.getString("msgError"),
                                              JOptionPane.ERROR_MESSAGE);
                return false;
            }

            try {
                if (prevCustomerRelatedOption != 0 &&
                    ProxyAppServer.getInstance().getCustomerMgr().existCOGItemsInCirculation(currentID,
                    (srfAccountReceivable.getSelectedCustomer()).getID(),
                    txtMasterAccount.getMasterAccount() != null ? (txtMasterAccount.getMasterAccount()).getID() : -1,
                    srfCommonCustomer.getSelectedCustomer() != null ? (srfCommonCustomer.getSelectedCustomer()).
                    getID() : -1, srfOtherCustomer.getSelectedCustomer() != null ? srfOtherCustomer.getSelectedCustomer().getID() : -1)) {
                    JOptionPane.showMessageDialog(this,
                                                  res.getString("msgRelatedItems"),
                                                  res.getString("msgError"),
                                                  JOptionPane.ERROR_MESSAGE);

                    // The related option is set back to its previous value so the form matches the
                    // data that was not changed.
                    cmbCustomerRelated.setSelectedOption(prevCustomerRelatedOption);

                    return false;
                }

                // the previous option was not "None": update the customer related data
                if (prevCustomerRelatedOption != 0) {
                    ProxyAppServer.getInstance().getCustomerMgr().updateCustomerRelated(currentID);
                }
            }
            catch (Exception e1) {
                ExceptionHandler.handle(e1);
            }
        }

        if (cmbCustomerRelated.getSelectedOption() == 2) {
            long debtor_id = ( (srfAccountReceivable.getSelectedCustomer())).getID();
            int customerrelated = 0;
            try {
                customerrelated = ProxyAppServer.getInstance().getCustomerMgr().getCustomerRelatedValue(debtor_id);
            }
            catch (Exception e) {
                ExceptionHandler.handle(e);
            }
            // A related customer whose own value is 0 is marked related after the user confirms;
            // the value passed differs per option (1, 4 or 5).
            if (customerrelated == 0) {
                int op = JOptionPane.showConfirmDialog(this,
                                                       res.getString("msgDebtorNoCustomerRelated"),
                                                       res.getString("msgError"),
                                                       JOptionPane.YES_NO_OPTION);
                if (op != JOptionPane.YES_OPTION) {
                    return false;
                }
                else {
                    try {
                        ProxyAppServer.getInstance().getCustomerMgr().updateCustomerRelated(debtor_id, 1);
                    }
                    catch (Exception e) {
                        ExceptionHandler.handleWithDialog(e, res.getString("msgFailedUpdateDebtor"));
                        return false;
                    }
                }
            }
        }

        if (cmbCustomerRelated.getSelectedOption() == 3) {
            long maccount_id = ( (txtMasterAccount.getMasterAccount())).getID();
            int customerrelated = 0;
            try {
                customerrelated = ProxyAppServer.getInstance().getCustomerMgr().getCustomerRelatedValue(maccount_id);
            }
            catch (Exception e) {
                ExceptionHandler.handle(e);
            }
            if (customerrelated == 0) {
                int op = JOptionPane.showConfirmDialog(this,
                                                       res.getString("msgMasterAccountNoCustomerRelated"),
                                                       res.getString("msgError"),
                                                       JOptionPane.YES_NO_OPTION);
                if (op != JOptionPane.YES_OPTION) {
                    return false;
                }
                else {
                    try {
                        ProxyAppServer.getInstance().getCustomerMgr().updateCustomerRelated(maccount_id, 1);
                    }
                    catch (Exception e) {
                        ExceptionHandler.handleWithDialog(e, res.getString("msgFailedUpdateMasterAccount"));
                        return false;
                    }
                }
            }
        }

        if (cmbCustomerRelated.getSelectedOption() == 4) {
            long commonCustomerID = srfCustomer.getSelectedCustomer().getCommonCustomer() != null ? srfCustomer.getSelectedCustomer().getCommonCustomer().getID() : -1L;
            int customerrelated = 0;
            try {
                customerrelated = ProxyAppServer.getInstance().getCustomerMgr().getCustomerRelatedValue(commonCustomerID);
            }
            catch (Exception e) {
                ExceptionHandler.handle(e);
            }
            if (customerrelated == 0) {
                int op = JOptionPane.showConfirmDialog(this,
                                                       res.getString("msgCommonCustomerNoCustomerRelated"),
                                                       res.getString("msgError"),
                                                       JOptionPane.YES_NO_OPTION);
                if (op != JOptionPane.YES_OPTION) {
                    return false;
                }
                else {
                    try {
                        ProxyAppServer.getInstance().getCustomerMgr().updateCustomerRelated(commonCustomerID, 4);
                    }
                    catch (Exception e) {
                        ExceptionHandler.handleWithDialog(e, res.getString("msgFailedUpdateCommonCustomer"));
                        return false;
                    }
                }
            }
        }

        if (cmbCustomerRelated.getSelectedOption() == 5) {
            long otherCustomerID = ( (srfOtherCustomer.getSelectedCustomer())).getID();
            int customerrelated = 0;
            try {
                customerrelated = ProxyAppServer.getInstance().getCustomerMgr().getCustomerRelatedValue(otherCustomerID);
            }
            catch (Exception e) {
                ExceptionHandler.handle(e);
            }
            if (customerrelated == 0) {
                int op = JOptionPane.showConfirmDialog(this,
                                                       res.getString("msgOtherCustomerNoCustomerRelated"),
                                                       res.getString("msgError"),
                                                       JOptionPane.YES_NO_OPTION);
                if (op != JOptionPane.YES_OPTION) {
                    return false;
                }
                else {
                    try {
                        ProxyAppServer.getInstance().getCustomerMgr().updateCustomerRelated(otherCustomerID, 5);
                    }
                    catch (Exception e) {
                        ExceptionHandler.handleWithDialog(e, res.getString("msgFailedUpdateOtherCustomer"));
                        return false;
                    }
                }
            }
        }

        // If USA, the street 2 fields needs to be validated
        // Check at least one Street Address for each address type
        if (ABSSettings.getCurrentBusinessUnit().getPlant().getCountry().
            getCode().equals("US") || displayStreet2) {
            if (!mailAddressPanel.txtAddress1.isFilled() &&
                !mailAddressPanel.txtAddress2.isFilled()) {
                JOptionPane.showMessageDialog(this,
                                              res.getString("msgAt_least_one_mail"),
                                              res.getString("msgError"),
                                              JOptionPane.ERROR_MESSAGE);
                return false;
            }
            if (!deliveryAddressPanel.txtAddress1.isFilled() &&
                !deliveryAddressPanel.txtAddress2.isFilled()) {
                JOptionPane.showMessageDialog(this,
                                              res.getString("msgAt_least_one_delivery"),
                                              res.getString("msgError"),
                                              JOptionPane.ERROR_MESSAGE);
                return false;
            }
            if (settingBillingTab > 0 &&
                (customerBillingInfoActivated &&
                 billingAddress.txtAddress1.isEnabled() &&
                 !billingAddress.txtAddress1.
                 isFilled() &&
                 !billingAddress.txtAddress2.
                 isFilled())) {
                JOptionPane.showMessageDialog(this,
                                              res.getString("msgAt_least_one_billing"),
                                              res.getString("msgError"),
                                              JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }

        // Here both dates are expected to be filled; a later active date than inactive date is
        // rejected.
        if (dfDateActive.getSQLDate().compareTo(dfDateInactive.getSQLDate()) >
            0) {
            JOptionPane.showMessageDialog(this,
                                          res.getString("msgDate_inactive_should"),
                                          res.getString("msgError"),
                                          JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // An inactive customer needs a real inactive date; the ABS maximum date counts as not set.
        if (!cbActive.isSelected() && (dfDateInactive.getSQLDate() == null ||
                                       ABSUtil.compareSQLDates(dfDateInactive.getSQLDate(), ABSUtil.getABSMaxDate()) == 0
        )) {
            JOptionPane.showMessageDialog(this,
                                          res.getString("msgDateInactive"),
                                          res.getString("msgError"),
                                          JOptionPane.ERROR_MESSAGE);
            return false;
        }

        if (getMode() == 2 &&
            (srfAccountReceivable.getSelectedCustomer().getID() !=
             initialCustomer.getID())) {
            if ( ( (!initialCustomer.isActive() && cbActive.isSelected()) ||
                  (ABSUtil.compareSQLDates(initialCustomer.getDateInactive(), currentDate) <= 0
                   && (dfDateInactive.getSQLDate() == null || ABSUtil.compareSQLDates(dfDateInactive.getSQLDate()
                , ABSUtil.getABSMaxDate()) == 0 || ABSUtil.compareSQLDates(initialCustomer.getDateInactive()
                , currentDate) > 0)))) {
                // check that the selected debtor is still a debtor
                boolean isSelectedDebtorStillDebtor = true;
                try {
                    isSelectedDebtorStillDebtor = ProxyAppServer.getInstance().getBillingMgr().isCustDebtor( (srfAccountReceivable.getSelectedCustomer()).getID());
                }
                catch (Exception e) {
                    ExceptionHandler.handleWithDialog(e, res.getString("msgFailedUpdateMasterAccount"));
                    isSelectedDebtorStillDebtor = false;
                }

                if (!isSelectedDebtorStillDebtor) {
                    JOptionPane.showMessageDialog(this,
                                                  res.getString("msgDebtorIsNotDebtorAnymore"),
                                                  res.getString("msgError"),
                                                  JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }
        }

        if ( (txtMasterAccount.getValue() == 3) &&
            txtMasterAccount.getMasterAccount() == null) {
            JOptionPane.showMessageDialog(this,
                                          res.getString(
                "msgMaster_account_should"),
                                          res.getString("Error"),
                                          JOptionPane.ERROR_MESSAGE);
            return false;
        }

        if ( (cbUseGarmentDispenser.isEnabled()) && (cbUseGarmentDispenser.isSelected()) && !
            initialCustomer.isUsesGarmentDispenser()) {
            try {
                long nrLicenses = ProxyAppServer.getInstance().getConfigurationMgr().getGarmentDispenserLicenses(
                    ABSSettings.getCurrentBusinessUnit().getPlant().getCode());
                long nrCustomers = ProxyAppServer.getInstance().getCustomerMgr().getNoCustomersUsingGarmentDispenser();
                // A new garment dispenser user needs a free license: the license count must be
                // greater than the number of customers already using it.
                if (nrLicenses <= nrCustomers) {
                    JOptionPane.showMessageDialog(this,
                                                  res.getString("msgNumber_of_licenses_of"),
                                                  res.getString("Error"),
                                                  JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }
            catch (Exception e) {
                ExceptionHandler.handle(e);
                return false;
            }
        }

        if (!cbUseGarmentDispenser.isSelected() && initialCustomer.isUsesGarmentDispenser() && (getMode() == 2)) {
            // check if there are any employments connected to this customer
            boolean b = false;
            try {
                b = ProxyAppServer.getInstance().getGarmentMgr().existsEmploymentsWithGarmentDispenser(initialCustomer.
                    getID());
            }
            catch (Exception e) {
                ExceptionHandler.handle(e);
            }
            if (b) {
                JOptionPane.showMessageDialog(this,
                                              res.getString("msgWearersConnected"),
                                              res.getString("Error"),
                                              JOptionPane.ERROR_MESSAGE);
                return false;
            }
            else {
                // check if there are registered transactions for customer
                // give possibility to User to delete transactions
                long id = 0;
                try {
                    id = ProxyAppServer.getInstance().getHelperMgr().getFirstID("GDTRANSACTION", "GDTRANSACTION_ID", "CUSTOMER_LINK_ID", initialCustomer.getID());
                }
                catch (ExhaustedResultSetException e) {
                    // no transactions found
                }
                catch (Exception e) {
                    ExceptionHandler.handle(e);
                }

                if (id > 0) {
                    int ret = JOptionPane.showConfirmDialog(this,
                        res.getString("msgDeleteGDTrans"),
                        res.getString("msgQuestion"),
                        JOptionPane.YES_NO_CANCEL_OPTION);
                    // Cancel stops the save, Yes marks the transactions for deletion, and No keeps
                    // them and goes on.
                    if (ret == JOptionPane.CANCEL_OPTION) {
                        return false;
                    }
                    else if (ret == JOptionPane.YES_OPTION) {
                        deleteGDTransactions = true;
                    }
                }
            }
        }

        // the currency cannot be changed while price lists exist for the customer

        if (getMode() == 2 && initialCustomer != null &&
            initialCustomer.getCurrency() != null &&
            initialCustomer.getCurrency().getID() !=
            ( (Currency) cmbCurrency.getSelectedItem()).getID()) {
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("customer_id", 1,
                            initialCustomer.getID(), 9);
            ArrayList pricelists = null;
            try {

                pricelists = ProxyAppServer.getInstance().getContractMgr().
                    getAllPriceListPerCustomers(sc, true);
            }
            catch (Exception e) {
                ExceptionHandler.handle(e);
            }

            if (pricelists != null && pricelists.size() > 0) {
                JOptionPane.showMessageDialog(this,
                                              res.getString("msgCannotChangeCurrency"),
                                              res.getString("msgError"),
                                              JOptionPane.ERROR_MESSAGE);
                return false;
            }
        }

        // in ORS module the second language must differ from the language
        if (hasORS && cmbSecondLanguage.getSelectedItem() != null &&
            cmbLanguage.getSelectedItem().equals(cmbSecondLanguage.
            getSelectedItem())) {
            JOptionPane.showMessageDialog(this,
                                          res.getString("msgSecondLanguage"),
                                          res.getString("msgError"),
                                          JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // add warning message when no delivery schemes defined
        if ( (deliverySchemesTable.getTableModel().getDataArray() != null &&
              deliverySchemesTable.getTableModel().getDataArray().size() != 0)
            ||
            (JOptionPane.showConfirmDialog(this,
                                           res.getString("msgNo_delivery_schemes"),
                                           res.getString("msgWarning"),
                                           JOptionPane.YES_NO_OPTION) != 1
            )

            ) {

            if (useModuleEditFakt || useModuleEDIFAKTOIO) {
                try {
                    updateCheckDigit();
                    long id;
                    // The ILN/EAN number is the base part joined with the check digit before
                    // parsing; a non-numeric result is caught below and skips the check.
                    if ( (Long.parseLong(txtILNNumber.getText() +
                                         txt13Digit.getText()) > 0)) {
                        id = ProxyAppServer.getInstance().getHelperMgr().
                            getIDByCode("CUSTOMER", "ILNNUMBER", "CUSTOMER_ID",
                                        Long.parseLong(txtILNNumber.getText() +
                            txt13Digit.getText()));
                        // A number found on another customer, or on this one while it is created
                        // or copied (modes 1 and 4), needs confirmation.
                        if (id != initialCustomer.getID() ||
                            (id == initialCustomer.getID() &&
                             (getMode() == 4 ||
                              getMode() == 1))) {
                            int ret = 0;
                            if (useModuleEditFakt) {
                                ret = JOptionPane.
                                    showConfirmDialog(this,
                                                      res.getString(
                                    "msgILNNumber"),
                                                      res.getString("msgWarning"),
                                                      JOptionPane.YES_NO_OPTION);
                            }
                            else if (useModuleEDIFAKTOIO) {
                                ret = JOptionPane.
                                    showConfirmDialog(this,
                                                      res.getString("msgEANNumber"),
                                                      res.getString("msgWarning"),

                                                      JOptionPane.YES_NO_OPTION);
                            }
                            if (ret != JOptionPane.YES_OPTION) {
                                return false;

                            }
                        }
                    }
                }
                catch (ExhaustedResultSetException e) {
                    // number not used by another customer
                }
                catch (NumberFormatException e) {
                    // no valid number entered
                }
                catch (Exception e) {
                    ExceptionHandler.handle(e);
                }
            }
            // ask for confirmation when repairs are charged with this insurance option
            if (!hasImageCare && (cmbGarmentInsurance.getSelectedOption() ==
                                  1 ||
                                  cmbGarmentInsurance.getSelectedOption() ==
                                  3) &&
                cbChargeRepairs.isSelected()) {
                int ret = JOptionPane.showConfirmDialog(this,
                    hasEasyCare ? res.getString("msgRepairEasyCare") :
                    res.getString("msgRepair"),
                    res.getString("msgWarning"),
                    JOptionPane.YES_NO_OPTION);
                if (ret != JOptionPane.YES_OPTION) {
                    return false;
                }
            }

            // ask for confirmation when the residual value is charged with this insurance option
            if (!hasImageCare && (cmbGarmentInsurance.getSelectedOption() ==
                                  2 ||
                                  cmbGarmentInsurance.getSelectedOption() ==
                                  3) &&
                cbChargeResidualValue.isSelected()) {
                int ret = JOptionPane.showConfirmDialog(this,
                    hasEasyCare ? res.getString("msgResidualValueEasyCare") :
                    res.getString("msgResidualValue"),
                    res.getString("msgWarning"),
                    JOptionPane.YES_NO_OPTION);
                if (ret != JOptionPane.YES_OPTION) {
                    return false;
                }
            }
            if (settingBillingTab == 2 && hasCreditCardInterface &&
                customerBillingInfoActivated && sysuserAthorised) {
                if (cmbPaymentType.getSelectedOption() == 2 &&
                    !txtCreditCardProfileNumber.isFilled()) {
                    JOptionPane.showMessageDialog(this,
                                                  res.getString("msgCreditCardProfileShouldBeFilled"),
                                                  res.getString("msgError"),
                                                  JOptionPane.ERROR_MESSAGE);
                    return false;
                }

            }

            if (!actionDepositStock()) {
                return false;
            }

            // locker management cannot be switched on while several wearers share a bank locker
            if (getMode() == 2 && !initialCustomer.isLockerManagement() &&
                cbLockerManagement.isSelected()) {

                try {
                    if (ProxyAppServer.getInstance().getGarmentMgr().areMultipleWearersOnSameBankLocker(initialCustomer.
                        getID())) {
                        JOptionPane.showMessageDialog(this,
                                                      res.getString("msgMultipleWearers"),
                                                      res.getString("msgError"),
                                                      JOptionPane.ERROR_MESSAGE);
                        return false;

                    }
                }
                catch (Exception e) {
                    ExceptionHandler.handle(e);

                }

            }

            if (useExtendedCodeUniqueCog && priceCogTableDefined &&
                cbCodeUniquely.isSelected() && !cbCogAllowedOnlyPlpc.isSelected() &&
                cbCogAllowedOnlyPlpc.isEnabled()) {
                GeneralPriceList gpl = null;
                try {
                    gpl = (GeneralPriceList)ProxyAppServer.getInstance().getContractMgr().genericLoad(cogGenPriceID,
                        GeneralPriceList.class);
                }
                catch (Exception e) {
                    ExceptionHandler.handle(e);
                }
                if (gpl != null && gpl.getCurrency().getID() == ( (Currency)cmbCurrency.getSelectedItem()).getID()) {
                    long id = 0;
                    if (getMode() == 2) {
                        id = currentObject.getID();
                    }
                    long idprice = 0;
                    // Only an existing customer can already have a price list; with no match the
                    // lookup error is ignored and idprice stays 0.
                    if (id > 0) {
                        try {
                            idprice = ProxyAppServer.getInstance().getHelperMgr().getIDByCode("PRICELISTPERCUSTOMER",
                                "PRICELISTPERCUSTOMER_ID", "CUSTOMER_ID", id, "GENERALPRICELIST_ID", cogGenPriceID);
                        }
                        catch (Exception e) {
                            // no price list for the customer
                        }
                    }
                    if (idprice <= 0) {
                        int i = JOptionPane.showConfirmDialog(this, res.getString("msgPriceTableCog"),
                            res.getString("msgWarning"), JOptionPane.YES_NO_CANCEL_OPTION);
                        if (i == JOptionPane.CANCEL_OPTION) {
                            return false;
                        }
                        else if (i == JOptionPane.YES_OPTION) {
                            addCogPrice = true;

                        }
                    }
                }
            }

            int resultValidPhone = isValidPhoneFax(txtPhone, true);
            int resultValidFax = isValidPhoneFax(txtFax, true);
            // Result -3 blocks saving only when the phone/fax mask setting is 2; -2 for the phone
            // means it is empty.
            if ( (resultValidPhone == -3 && usePhoneFaxMask == 2) ||
                (resultValidFax == -3 && usePhoneFaxMask == 2)) {
                return false;

            }
            if (resultValidPhone == -2) {
                JOptionPane.showMessageDialog(this,
                                              res.getString("msgNullPhone"),
                                              res.getString("msgError"),
                                              JOptionPane.ERROR_MESSAGE);
                return false;
            }

            // ask for confirmation when the house number of the billing address is empty
            if (separateHouseNr) {
                if (billingAddress.txtHouse.getValue() == 0) {
                    int ret = JOptionPane.showConfirmDialog(this,
                        res.getString("msgHouseNr"),
                        res.getString("msgQuestion"),
                        JOptionPane.YES_NO_OPTION);
                    if (ret != JOptionPane.YES_OPTION) {
                        billingAddress.txtHouse.requestFocus();
                        return false;
                    }
                }
            }

            // If the end date for power supply is filled, the start date needs to be filled
            if (hasEnvServices) {
                if (txtWastePerYear.getValue() != 0 &&
                    dfPowerEndDate.getSQLDate() != null &&
                    dfPowerStartDate.getSQLDate() == null) {
                    JOptionPane.showMessageDialog(this,
                                                  res.getString(
                        "msgPowerStartDate"),
                                                  res.getString(
                        "msgError"),
                                                  JOptionPane.ERROR_MESSAGE);
                    return false;
                }

                // The end date must not be smaller than the start date

                if (txtWastePerYear.getValue() != 0 &&
                    dfPowerStartDate.getSQLDate() != null &&
                    ABSUtil.compareSQLDates(dfPowerStartDate.getSQLDate(), dfPowerEndDate.getSQLDate()) > 0) {
                    JOptionPane.showMessageDialog(this,
                                                  res.getString("msgPowerEndDate"),
                                                  res.getString("msgError"),
                                                  JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }

            if (useExtInvoice && cmbPaymentType.getSelectedOption() ==
                7) {
                if (srfPayByCustomer.getSelectedCustomer() == null) {
                    JOptionPane.showMessageDialog(this,
                                                  res.getString("msgPaidByCustomer"),
                                                  res.getString(
                        "msgError"),
                                                  JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }

            if (useModuleEDIFAKTOIO) {
                //if debtor != customer check the pay-by settings of the debtor
                if (initialCustomer.getDebtor() != null && (initialCustomer.getID() != initialCustomer.getDebtor().
                    getID())) {
                    try {
                        if (initialCustomer.getDebtor().getCustomerBillingInfo() != null &&
                            initialCustomer.getDebtor().getCustomerBillingInfo().getPayByCustomer() != null) {
                            // Send invoice option 3 requires EDI settings; the lookup uses the
                            // debtor's pay-by customer when one is set, and the debtor itself
                            // otherwise.
                            if (cmbSendInvoiceBy.getSelectedOption() == 3) {
                                CustomerEDIInfo custEdiInfo = (CustomerEDIInfo) ProxyAppServer.getInstance().getCustomerMgr().
                                    getCustomerEDIInfo(
                                        initialCustomer.getDebtor().getCustomerBillingInfo().getPayByCustomer().getID());

                                if (custEdiInfo.getContactPerson() == null) {
                                    int ret = JOptionPane.showConfirmDialog(this,
                                        res.getString("msgNoCustomerEdiSettingsDefinedWarning1"),
                                        res.getString("msgWarning"),
                                        JOptionPane.YES_NO_OPTION);
                                    if (ret != JOptionPane.YES_OPTION) {
                                        return false;
                                    }
                                }
                            }
                        }
                        else {
                            if (cmbSendInvoiceBy.getSelectedOption() == 3) {
                                CustomerEDIInfo custEdiInfo = (CustomerEDIInfo) ProxyAppServer.getInstance().getCustomerMgr().getCustomerEDIInfo(initialCustomer.getDebtor().getID());

                                if (custEdiInfo.getContactPerson() == null) {
                                    int ret = JOptionPane.showConfirmDialog(this,
                                        res.getString("msgNoCustomerEdiSettingsDefinedWarning"),
                                        res.getString("msgWarning"),
                                        JOptionPane.YES_NO_OPTION);
                                    if (ret != JOptionPane.YES_OPTION) {
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                    catch (Exception ex) {
                        ExceptionHandler.handle(ex);
                    }
                }

                else {
                    try {
                        int nr = -1;
                        if (initialCustomer.getCustomerBillingInfo() != null &&
                            initialCustomer.getCustomerBillingInfo().getPayByCustomer() != null) {
                            if (cmbSendInvoiceBy.getSelectedOption() == 3) {
                                nr = ProxyAppServer.getInstance().getCustomerMgr().getCustForEDIFAKTOIO(initialCustomer.getCustomerBillingInfo().getPayByCustomer().getID(),
                                    2);
                                CustomerEDIInfo custEdiInfo = (CustomerEDIInfo) ProxyAppServer.getInstance().getCustomerMgr().getCustomerEDIInfo(initialCustomer.getID());

                                if (custEdiInfo.getContactPerson() == null && nr > 0) {
                                    int ret = JOptionPane.showConfirmDialog(this,
                                        res.getString("msgNoCustomerEdiSettingsDefinedWarning"),
                                        res.getString("msgWarning"),
                                        JOptionPane.YES_NO_OPTION);
                                    if (ret != JOptionPane.YES_OPTION) {
                                        return false;
                                    }
                                }
                            }
                        }
                        else if (initialCustomer.getCustomerBillingInfo() != null &&
                                 initialCustomer.getCustomerBillingInfo().getPayByCustomerType() == 0) {
                            nr = ProxyAppServer.getInstance().getCustomerMgr().getCustForEDIFAKTOIO(initialCustomer.getID(), 3);
                            if (nr == 0) {
                                CustomerEDIInfo custEdiInfo = (CustomerEDIInfo) ProxyAppServer.getInstance().getCustomerMgr().getCustomerEDIInfo(initialCustomer.getID());
                                // A new or copied customer (modes 1 and 6) is checked against the
                                // EDI info held in the form, an existing one against the stored
                                // info.
                                if (cmbSendInvoiceBy.getSelectedOption() == 3 &&
                                    ( (custEdiInfo.getContactPerson() == null && getMode() == 2) ||
                                     (customerEDIInfo.getContactPerson() == null &&
                                      (getMode() == 1 || getMode() == 6)))) {
                                    JOptionPane.showMessageDialog(this,
                                                                  res.getString("msgNoCustomerEdiSettingsDefined"),
                                                                  res.getString("msgError"),
                                                                  JOptionPane.ERROR_MESSAGE);
                                    return false;
                                }
                            }
                            else {

                                nr = ProxyAppServer.getInstance().getCustomerMgr().getCustForEDIFAKTOIO(initialCustomer.getID(), 1);
                                CustomerEDIInfo custEdiInfo = (CustomerEDIInfo) ProxyAppServer.getInstance().getCustomerMgr().getCustomerEDIInfo(initialCustomer.getID());

                                if (cmbSendInvoiceBy.getSelectedOption() == 3 &&
                                    custEdiInfo.getContactPerson() == null && nr > 0) {
                                    int ret = JOptionPane.showConfirmDialog(this,
                                        res.getString("msgNoCustomerEdiSettingsDefinedWarning"),
                                        res.getString("msgWarning"),
                                        JOptionPane.YES_NO_OPTION);
                                    if (ret != JOptionPane.YES_OPTION) {
                                        return false;
                                    }
                                }
                            }
                        }
                        else if (initialCustomer.getCustomerBillingInfo() != null &&
                                 initialCustomer.getCustomerBillingInfo().getPayByCustomerType() == 1) {
                            nr = ProxyAppServer.getInstance().getCustomerMgr().getCustForEDIFAKTOIO(initialCustomer.getID(), 2);
                            CustomerEDIInfo custEdiInfo = (CustomerEDIInfo) ProxyAppServer.getInstance().getCustomerMgr().getCustomerEDIInfo(initialCustomer.getID());

                            if (cmbSendInvoiceBy.getSelectedOption() == 3 &&
                                custEdiInfo.getContactPerson() == null && nr > 0) {
                                int ret = JOptionPane.showConfirmDialog(this,
                                    res.getString("msgNoCustomerEdiSettingsDefinedWarning"),
                                    res.getString("msgWarning"),
                                    JOptionPane.YES_NO_OPTION);
                                if (ret != JOptionPane.YES_OPTION) {
                                    return false;
                                }
                            }
                        }
                    }
                    catch (Exception ex) {
                        ExceptionHandler.handle(ex);
                    }
                }

            }

            // BDE: warn when the CoC number is not filled
            if (hasBde && ( (txtCocNumber.getText() == null) || ("0".equals(txtCocNumber.getText())))) {
                JOptionPane.showMessageDialog(this, res.getString("msgCocNumber"), res.getString("msgError"),
                                              JOptionPane.WARNING_MESSAGE);
            }

            if (usePWB && (cmbOutScanSortForResidential.getSelectedOption() == 5
                &&

                cmbServiceTeam.getSelectedItem() == null)) {
                JOptionPane.showMessageDialog(this,
                                              res.getString("msgServiceTeam"),
                                              res.getString(
                    "msgError"),
                                              JOptionPane.ERROR_MESSAGE);
                return false;
            }
            // The VAT setting is applied during validation, before the remaining checks.
            if (hasBde) {
                setVat();
            }
            // Reset on every validation so only the current attempt can set it.
            newCutOffDate = null;
            if (getMode() == 2 &&
                (prevRentInvoiceMethod == 1 ||
                 prevRentInvoiceMethod == 2) &&
                rbRentPeriod != null && rbRentPeriod.getSelectedValue() == 0) {
                // Switching from rent invoice method 1 or 2 to the period value 0 on an existing
                // customer needs the extra check; newCutOffDate is reset above so a value left
                // from an earlier save attempt is not reused.
                if (! (canChangeInAdvanceToInArrear( ( (Customer)getObject())))) {
                    return false;
                }
            }
            if (getMode() == 2 && isCbConsolidatedInvoicesChanged &&
                existsTestInvoices(initialCustomer.getID())) {
                JOptionPane.showMessageDialog(this,
                                              res.getString("msgExistsTestInvoices"),
                                              res.getString("msgError"),
                                              JOptionPane.ERROR_MESSAGE);
                return false;
            }
            if (!checkLostBusiness()) {
                return false;
            }

            // Reset on every validation; it is set to the ABS maximum date only when the customer
            // is reactivated below.
            addFlagStartDate = null;
            Customer oldCust = prevCustomer;
            Customer newCust = (Customer) getObject();
            if (getMode() == 2) {
                // The new customer object takes the entered active flag and inactive date here, so
                // the comparisons with the previous state below see the values being saved.
                newCust.setDateInactive(dfDateInactive.getSQLDate());
                newCust.setActive(cbActive.isSelected());
                long getFlagID_LinkedToAutomaticFlag = -1;
                try {
                    getFlagID_LinkedToAutomaticFlag = ProxyAppServer.getInstance().getScanMgr().
                        getFlagID_LinkedToAutomaticFlag(18L);
                }
                catch (Exception e) {
                    ExceptionHandler.handle(e);
                }
                if (getFlagID_LinkedToAutomaticFlag != -1) {
                    // Deactivation cases: the active flag turned off, an inactive date set where
                    // the maximum date stood before, or one real inactive date replaced by
                    // another.
                    if ( ( (oldCust.isActive() && !newCust.isActive()) ||
                          (ABSUtil.compareSQLDates(oldCust.getDateInactive(), ABSUtil.getABSMaxDate()) == 0
                           && ABSUtil.compareSQLDates(newCust.getDateInactive(), ABSUtil.getABSMaxDate()) != 0))
                        || (ABSUtil.compareSQLDates(oldCust.getDateInactive(), ABSUtil.getABSMaxDate()) != 0 &&
                            ABSUtil.compareSQLDates(newCust.getDateInactive(), ABSUtil.getABSMaxDate()) != 0 &&
                            ABSUtil.compareSQLDates(oldCust.getDateInactive(), newCust.getDateInactive()) != 0)) {
                        if (!canAddAutomaticFlag(newCust.getDateInactive())) {
                            return false;
                        }
                    }
                    else if ( (!oldCust.isActive() && newCust.isActive())
                              || (ABSUtil.compareSQLDates(oldCust.getDateInactive(), ABSUtil.getABSMaxDate()) != 0 &&
                                  ABSUtil.compareSQLDates(newCust.getDateInactive(), ABSUtil.getABSMaxDate()) == 0)) {
                        addFlagStartDate = ABSUtil.getABSMaxDate();
                        JOptionPane.showMessageDialog(this,
                                                      res.getString("msgRemoveAutomaticFlag"),
                                                      res.getString("msgWarning"),
                                                      JOptionPane.WARNING_MESSAGE);
                    }
                }
            }

            if (!cbAllowAutomaticSales.isSelected()) { // if we should not allow automatic sales
                boolean hasAutomaticSales = false;
                try {

                    hasAutomaticSales = ProxyAppServer.getInstance().getCustomerMgr().
                        existsPLPCForCustWithAutomaticSalesON( ( (Customer)getObject()).getID());

                }
                catch (Exception e) {
                    ExceptionHandler.handle(e);
                }
                if (hasAutomaticSales) {
                    JOptionPane.showMessageDialog(this,
                                                  res.getString("msgAutomaticSalesOnPLPC"),
                                                  res.getString("msgError"),
                                                  JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }

            // with settingClusterObligated it's mandatory to choose a cluster
            if (settingClusterObligated && hasInvoicePerActivity && settingBillingTab == 1 &&
                extClusterDetails.getText().equals("?")) {
                JOptionPane.showMessageDialog(this,
                                              res.getString("msgClustersPerCustomer"),
                                              res.getString("msgError"),
                                              JOptionPane.ERROR_MESSAGE);
                return false;
            }

            // a debtor cannot be deactivated while its delivery customers are still active
            if (getMode() == 2 && newCust.getDebtor() != null &&
                newCust.getDebtor().getID() == newCust.getID()) {

                // Same deactivation test as for the automatic flag; when only the active flag is
                // switched off, the check date passed is taken from null instead of the new
                // inactive date.
                if ( ( (oldCust.isActive() && !newCust.isActive()) ||
                      (ABSUtil.compareSQLDates(oldCust.getDateInactive(), ABSUtil.getABSMaxDate()) == 0
                       && ABSUtil.compareSQLDates(newCust.getDateInactive(), ABSUtil.getABSMaxDate()) != 0))
                    || (ABSUtil.compareSQLDates(oldCust.getDateInactive(), ABSUtil.getABSMaxDate()) != 0 &&
                        ABSUtil.compareSQLDates(newCust.getDateInactive(), ABSUtil.getABSMaxDate()) != 0 &&
                        ABSUtil.compareSQLDates(oldCust.getDateInactive(), newCust.getDateInactive()) != 0)) {
                    boolean existsDeliveryCustomersStillActive = false;
                    try {
                        existsDeliveryCustomersStillActive = ProxyAppServer.getInstance().getCustomerMgr().
                            existsCustomersForDebtor(newCust.getID(), true,
                                                     (oldCust.isActive() &&
                                                      !newCust.isActive()) ? ABSUtil.fromDateToLong(null) :
                                                     ABSUtil.fromDateToLong(newCust.getDateInactive()));
                    }
                    catch (Exception e) {
                        ExceptionHandler.handle(e);
                    }
                    if (existsDeliveryCustomersStillActive) {
                        JOptionPane.showMessageDialog(this,
                                                      res.getString("msgDeliveryCustomersStillActive"),
                                                      res.getString("msgError"),
                                                      JOptionPane.ERROR_MESSAGE);
                        return false;
                    }

                }
            }

            // US tax definition: customer, debtor, common customer and master account
            // must be in the same country
            if (isTaxDefinitionUS) {
                switch (checkCountryMatching()) {
                    case 1: {
                        JOptionPane.showMessageDialog(this,
                                                      res.getString(
                            "msgCustomerAndDebtorDifferentCountries"),
                                                      res.getString("msgError"),

                                                      JOptionPane.ERROR_MESSAGE);
                        return false;
                    }
                    case 2: {
                        JOptionPane.showMessageDialog(this,
                                                      res.getString(
                            "msgCustomerAndCommonCustomerDifferentCountries"),
                                                      res.getString("msgError"),
                                                      JOptionPane.ERROR_MESSAGE);
                        return false;

                    }
                    case 3: {
                        JOptionPane.showMessageDialog(this,
                                                      res.getString(
                            "msgCustomerAndMasterAccountDifferentCountries"),
                                                      res.getString("msgError"),
                                                      JOptionPane.ERROR_MESSAGE);
                        return false;

                    }
                }

            }

            // Reset here and set only when the user agrees to update the AR transactions for a
            // changed pay-by customer.
            updateARTransactions = false;
            if (hasRAS && initialCustomer.getCustomerBillingInfo() != null && newCust.getCustomerBillingInfo() != null) {
                Customer newPayByCustomer = srfPayByCustomer != null ? srfPayByCustomer.getSelectedCustomer() : null;
                Customer oldPayByCustomer = initialCustomer.getCustomerBillingInfo().getPayByCustomer();
                // A pay-by change is detected whether one is added, removed or replaced by a
                // customer with a different ID.
                boolean checkTransactions = ( (oldPayByCustomer == null && newPayByCustomer != null) ||
                                             (oldPayByCustomer != null && newPayByCustomer == null) ||
                                             (oldPayByCustomer != null && newPayByCustomer != null &&
                                              oldPayByCustomer.getID() != newPayByCustomer.getID())
                    );
                if (checkTransactions) {
                    try {
                        boolean existsAR = ProxyAppServer.getInstance().getBillingMgr().checkInvoicesForPayByCustomer(newCust.getID());
                        if (existsAR) {
                            int option = JOptionPane.showConfirmDialog(this, res.getString("payBycheck"),
                                                                       res.getString("msgWarning"),
                                                                       JOptionPane.YES_NO_CANCEL_OPTION);
                            if (option == JOptionPane.CANCEL_OPTION) {
                                return false;
                            }
                            else if (option == JOptionPane.YES_OPTION) {
                                updateARTransactions = true;
                            }
                        }
                    }
                    catch (Exception e) {
                        ExceptionHandler.handleWithLogOnly(e, "Error");
                    }

                }
            }

            if (!settingAllowDuplicateSalePers && srfSalesEmpl1 != null && srfSalesEmpl1.getSelectedEmployee() != null &&
                srfSalesEmpl2 != null && srfSalesEmpl2.getSelectedEmployee() != null &&
                srfSalesEmpl1.getSelectedEmployee().equals(srfSalesEmpl2.getSelectedEmployee())) {
                JOptionPane.showMessageDialog(this, res.getString("msgEqualSalesPers"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                return false;
            }

            // a manually entered customer number must be within the default range
            if (!hasCRM && !ErpSettings.getInstance().hasErpIntegrationModule() && settingDefaultCustomerNr == 4 &&
                (getMode() == 1 ||
                 (getMode() == 2 && initialCustomer.getNumber() != Long.parseLong(srfCustomer.getText()))) &&
                ( (Long.parseLong(srfCustomer.getText()) < defaultCustomerMin ||
                   Long.parseLong(srfCustomer.getText()) > defaultCustomerMax))) {
                JOptionPane.showMessageDialog(this, res.getString("msgCustNrNotInRange"), res.getString("msgError"), JOptionPane.ERROR_MESSAGE);
                return false;
            }

            // new customer with routes: ask for the service start date
            if (getMode() == 1) {
                ArrayList data = deliverySchemesTable.getTableModel().getDataArray();
                if (data != null) {
                    Iterator it = data.iterator();
                    boolean existRoutes = false;
                    while (it.hasNext() && !existRoutes) {
                        Object delivScheme = it.next();
                        if (delivScheme instanceof CustomerDeliverySchemePerWeek) {
                            if ( ( (CustomerDeliverySchemePerWeek)delivScheme).getAllRoutes() != null &&
                                ( (CustomerDeliverySchemePerWeek)delivScheme).getAllRoutes().size() > 0) {
                                existRoutes = true;
                            }
                        }
                        else if (delivScheme instanceof CustomerDeliveryScheme &&
                                 ( (CustomerDeliveryScheme)delivScheme).getAllRoutes() != null &&
                                 ( (CustomerDeliveryScheme)delivScheme).getAllRoutes().size() > 0) {
                            existRoutes = true;
                        }
                    }
                    if (existRoutes) {
                        // The dialog asks for the service start date once any delivery scheme of a
                        // new customer has routes.
                        JCustomerBasic.AddCustomerToRouteDialog dialog = new JCustomerBasic.AddCustomerToRouteDialog(getParentFrame());
                        serviceStartDate = dialog.getDate();
                    }
                }
            }

            if (cmbBankInstitution != null && cmbBankInstitution.getSelectedItem() != null &&
                ( (BankInstitution)cmbBankInstitution.getSelectedItem()).isElevenProof()) {
                if (txtBankAccount.getText() != null && !txtBankAccount.getText().trim().equals("")) {
                    if (!BankInstitution.isElevenProof(txtBankAccount.getText())) {
                        JOptionPane.showMessageDialog(this,
                                                      res.getString("msgElevenProof"),
                                                      res.getString(
                            "msgError"),
                                                      JOptionPane.ERROR_MESSAGE);
                        return false;
                    }
                }
            }

            // The not-null flag of the service costs price was cleared at the start so the generic
            // validation would not reject an empty price; it is checked here instead and restored
            // on failure, so the field is marked mandatory again for the next attempt.
            if (customerServiceCostsNotNullCheck && (txtCustomerServiceCostsPrice.getAllPrices() == null ||
                                                     txtCustomerServiceCostsPrice.getAllPrices().size() == 0)) {
                JOptionPane.showMessageDialog(this,
                                              res.getString("lblServiceCosts") + " " + res.getString("lblPrice") + " " +
                                              res.getString("msgshould_be_filled_"),
                                              res.getString("msgWarning"),
                                              JOptionPane.WARNING_MESSAGE);
                txtCustomerServiceCostsPrice.setNotNull(customerServiceCostsNotNullCheck);
                return false;
            }

            if (cmbQualityGrade.isEnabled() &&
                cmbQualityGrade.getSelectedItem() == null) {
                JOptionPane.showMessageDialog(this,
                                              res.getString("msgAfterwards_Text") + " " + res.getString(
                    "msgshould_be_filled_"),
                                              res.getString(
                    "msgError"),
                                              JOptionPane.ERROR_MESSAGE);
                return false;
            }

            // This repeats the check above and shows the same message.
            if (cmbQualityGrade.isEnabled() &&
                cmbQualityGrade.getSelectedItem() == null) {
                JOptionPane.showMessageDialog(this,
                                              res.getString("msgAfterwards_Text") + " " + res.getString(
                    "msgshould_be_filled_"),
                                              res.getString(
                    "msgError"),
                                              JOptionPane.ERROR_MESSAGE);
                return false;
            }

            if (getMode() == 2) {
                boolean existsCAwithDifferentInvoiceBU = false;
                try {
                    existsCAwithDifferentInvoiceBU =
                        ProxyAppServer.getInstance().getCustomerMgr().
                        isInvoicedByDifferentBU(srfCustomer.getSelectedCustomer().getID(),
                                                ( (PersistentObject)cmbDefaultInvoiceBU.getSelectedItem()).getID());
                }
                catch (Exception ex) {
                    ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
                }
                if (existsCAwithDifferentInvoiceBU) {
                    JOptionPane.showMessageDialog(this,
                                                  res.getString("msgDifferentInvoiceBU"),
                                                  res.getString("msgWarning"),
                                                  JOptionPane.WARNING_MESSAGE);
                }
            }
            ContactPerson ccp = (ContactPerson)cmbConsignmentContactPerson.getSelectedItem();
            if (ccp == null && cbConsignmentNoteToEmail.isSelected()) {
                JOptionPane.showMessageDialog(this,
                                              res.getString("msgContactPersonNotFilled"),
                                              res.getString("msgWarning"),
                                              JOptionPane.WARNING_MESSAGE);
                return false;
            }
            if (ccp != null && !ccp.isActive()) {
                JOptionPane.showMessageDialog(this,
                                              res.getString("msgConsignmentPersonInactive"),
                                              res.getString("msgWarning"),
                                              JOptionPane.WARNING_MESSAGE);
                return false;
            }
            // Reached only with a contact person set, since a null person with this box selected
            // was rejected above.
            if (cbConsignmentNoteToEmail.isSelected() && ccp.getEMail() == null) {
                JOptionPane.showMessageDialog(this,
                                              res.getString("msgConsignmentPersonNoEmail"),
                                              res.getString("msgWarning"),
                                              JOptionPane.WARNING_MESSAGE);
                return false;
            }
            // The internal LOG and COG calculation values may not be greater than 100.
            double maxValue = 100;
            if (hasInternalCalc && txtInternalCalcLOG.isFilled() && txtInternalCalcLOG.getValue() > maxValue) {
                JOptionPane.showMessageDialog(this, res.getString("msgMaxValueLOG"));
                return false;
            }
            if (hasInternalCalc && txtInternalCalcCOG.isFilled() && txtInternalCalcCOG.getValue() > maxValue) {
                JOptionPane.showMessageDialog(this, res.getString("msgMaxValueCOG"));
                return false;
            }

            // All address panels must pass their not-null checks; the billing panels are skipped
            // when they do not exist.
            boolean ret = mailAddressPanel != null && mailAddressPanel.checkNotNullFields() &&
                deliveryAddressPanel != null && deliveryAddressPanel.checkNotNullFields() &&
                (billingAddress == null || billingAddress.checkNotNullFields()) &&
                (billingAddress2 == null || billingAddress2.checkNotNullFields());
            if (!ret) {
                return ret;
            }
            // warn when no invoice copies are printed and the invoice is not sent by e-mail
            if (sfInvoiceCopies != null && sfInvoiceCopies.getIntValue() == 0 && cbSendByEmailDir != null &&
                !cbSendByEmailDir.isSelected()) {
                // Only No or closing the dialog stops the save here; Yes saves a customer whose
                // invoice is neither printed nor sent by e-mail.
                if (JOptionPane.showConfirmDialog(this, res.getString("msgInvoiceIsNotPrinted"), res.getString("msgWarning"), JOptionPane.YES_NO_OPTION,
                                                  JOptionPane.ERROR_MESSAGE) != JOptionPane.YES_OPTION) {
                    return false;
                }
            }
            if (useFakt && usePWB) {
                GeneralPriceList gpl = (GeneralPriceList)cmbEndUserPriceList.getSelectedItem();
                if (gpl != null && !gpl.isActive() &&
                    JOptionPane.showConfirmDialog(this, res.getString("msgEndUserPriceListNotActive"), res.getString("msgWarning"), JOptionPane.YES_NO_OPTION,
                                                  JOptionPane.ERROR_MESSAGE) !=
                    JOptionPane.YES_OPTION
                        ) {
                    return false;
                }

            }

            if (hasBKLINTERMAINORDERS && ssACTIVATEMAINORDER == 1) {
                if (mainOrderCutOffDate.getDate() == null && mainOrderExpectedDeliveryDate.getDate() != null) {
                    JOptionPane.showMessageDialog(this,
                                                  res.getString("errorMainOrdercutoffdate"),
                                                  res.getString("msgError"),
                                                  JOptionPane.ERROR_MESSAGE);
                    return false;
                }
                if (mainOrderExpectedDeliveryDate.getDate() == null && mainOrderCutOffDate.getDate() != null) {
                    JOptionPane.showMessageDialog(this,
                                                  res.getString("errorMainOrderDelivDate"),
                                                  res.getString("msgError"),
                                                  JOptionPane.ERROR_MESSAGE);
                    return false;
                }
                if (mainOrderExpectedDeliveryDate.getDate() != null && mainOrderCutOffDate.getDate() != null) {
                    if (ABSUtil.compareSQLDates(mainOrderCutOffDate.getDate(),
                                                mainOrderExpectedDeliveryDate.getDate()) > 0) {

                        if (JOptionPane.showConfirmDialog(this,
                                                          res.getString("errorMainOrderSmallDate"),
                                                          res.getString("msgWarning"),
                                                          JOptionPane.YES_NO_OPTION,
                                                          JOptionPane.ERROR_MESSAGE) != JOptionPane.YES_OPTION) {
                            return false;
                        }
                    }
                }
            }

            // For main customer types 3 and 2 the missing locker routes are listed in one warning,
            // one route per line, and saving goes on.
            if (srfCustomer.getSelectedCustomer() != null &&
                (srfCustomer.getSelectedCustomer()).getMainCustomerType() == 3) {
                ArrayList missingRoutes = null;
                try {
                    missingRoutes = ProxyAppServer.getInstance().getCustomerMgr().existsRoutesForLockerSubCustomer(srfCustomer.getSelectedCustomer().getID());
                }
                catch (Exception ex) {
                    ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
                }
                if (missingRoutes != null && missingRoutes.size() > 0) {
                    Iterator it = missingRoutes.iterator();
                    DTORoute missingRoute = null;
                    StringBuffer message = new StringBuffer();
                    message.append(res.getString("errorSaveMainLockerCust1") + "\n");
                    while (it.hasNext()) {
                        missingRoute = (DTORoute)it.next();
                        message.append("             " + res.getString("errorSaveMainLockerCust7") + " ");
                        message.append(missingRoute.getNumber() + ", " +
                                       missingRoute.getDescription() + ", " +
                                       res.getString("errorSaveMainLockerCust6") + " " +
                                       missingRoute.getDeliveryScheme().getCode() + " " +
                                       res.getString("errorSaveMainLockerCust2") + " " +
                                       missingRoute.getDrivingDay().getID() + ", " +
                                       missingRoute.getDrivingDay().getCode() + ", " +
                                       res.getString("errorSaveMainLockerCust5") +
                                       missingRoute.getDeliveryScheme().getDescriptionUserLang() +
                                       "\n");
                    }
                    JOptionPane.showMessageDialog(this, message.toString(), res.getString("msgWarning"),
                                                  JOptionPane.WARNING_MESSAGE);
                }
            }

            if (srfCustomer.getSelectedCustomer() != null &&
                (srfCustomer.getSelectedCustomer()).getMainCustomerType() == 2) {
                ArrayList missingRoutes = null;
                try {
                    missingRoutes = ProxyAppServer.getInstance().getCustomerMgr().existsRoutesForLockerMainCustomer(srfCustomer.getSelectedCustomer().getID());
                }
                catch (Exception ex) {
                    ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
                }
                if (missingRoutes != null && missingRoutes.size() > 0) {
                    Iterator it = missingRoutes.iterator();
                    DTORoute missingRoute = null;
                    StringBuffer message = new StringBuffer();
                    message.append(res.getString("errorSaveMainLockerCust3") + "\n");
                    while (it.hasNext()) {
                        missingRoute = (DTORoute)it.next();
                        message.append("             " + res.getString("errorSaveMainLockerCust7") + " ");
                        message.append(missingRoute.getNumber() + ", " +
                                       missingRoute.getDescription() + ", " +
                                       res.getString("errorSaveMainLockerCust5") + " " +
                                       missingRoute.getDeliveryScheme().getCode() + " " +
                                       res.getString("errorSaveMainLockerCust4") + " " +
                                       missingRoute.getDrivingDay().getID() + ", " +
                                       missingRoute.getDrivingDay().getCode() + ", " +
                                       res.getString("errorSaveMainLockerCust6") + " " +
                                       missingRoute.getDeliveryScheme().getDescriptionUserLang() +
                                       "\n");
                    }
                    JOptionPane.showMessageDialog(this, message.toString(), res.getString("msgWarning"),
                                                  JOptionPane.WARNING_MESSAGE);
                }
            }

            // validate a changed web portal password
            if (useBklInternet && useWearerWeb) {
                if (cbWearerWebPortal.isSelected()) {
                    WEBUser w = new WEBUser();
                    // The stored old password is set on the web user before a new customer's value
                    // is blanked, so in mode 1 the comparison below treats any entered password as
                    // a change.
                    w.setPassword(oldPassword);
                    if (getMode() == 1) {
                        oldPassword = "";
                    }
                    // Validation runs only when the entered password differs from the remembered
                    // one; an unchanged password is not checked again.
                    if (oldPassword != null && !oldPassword.equals(txtPassword.getText())) {
                        w.setPassword(oldPassword);
                        int r = w.validatePassword(oldPassword, txtPassword.getText(), passwordComplexitySysSetting,
                                                   minPassLengthSysSetting,
                                                   emailAddressForWebTabPanel.getEmailAddress(), false);

                        if (r != 0) {
                            ABSResourceBundle res1 = ABSResourceBundle.getBundle(
                                "WebUser_Res");
                            switch (r) {
                                case 1:
                                    JOptionPane.showMessageDialog(this,
                                                                  res1.getString("msgErrorVALIDATEPASS_ERR_OLD_INVALID"),
                                                                  res1.getString("msgError"),
                                                                  JOptionPane.ERROR_MESSAGE);
                                    break;
                                case 2:
                                    JOptionPane.showMessageDialog(this,
                                                                  res1.getString("msgErrorVALIDATEPASS_ERR_NEW_INVALID"),
                                                                  res1.getString("msgError"),
                                                                  JOptionPane.ERROR_MESSAGE);
                                    break;
                                case 20:
                                    JOptionPane.showMessageDialog(this,
                                                                  res1.getString("msgErrorVALIDATEPASS_ERR_MIN_LENGTH") + minPassLengthSysSetting,
                                                                  res1.getString("msgError"),
                                                                  JOptionPane.ERROR_MESSAGE);
                                    break;
                                case 100:
                                    JOptionPane.showMessageDialog(this,
                                                                  res1.getString("msgErrorVALIDATEPASS_ERR_MS_MIN_LEN"),
                                                                  res1.getString("msgError"),
                                                                  JOptionPane.ERROR_MESSAGE);
                                    break;
                                case 101:
                                    JOptionPane.showMessageDialog(this,
                                                                  res1.getString("msgErrorVALIDATEPASS_ERR_MS_UP_LOW_CASE"),
                                                                  res1.getString("msgError"),
                                                                  JOptionPane.ERROR_MESSAGE);
                                    break;
                                case 102:
                                    JOptionPane.showMessageDialog(this,
                                                                  res1.getString("msgErrorVALIDATEPASS_ERR_MS_ONE_NR_ONE_ALPHA"),
                                                                  res1.
                                                                  getString("msgError"),
                                                                  JOptionPane.ERROR_MESSAGE);
                                    break;
                                case 103:
                                    JOptionPane.showMessageDialog(this,
                                                                  res1.getString("msgErrorVALIDATEPASS_ERR_MS_LOGINNAME"),
                                                                  res1.getString("msgError"),
                                                                  JOptionPane.ERROR_MESSAGE);
                                    break;
                                default:
                                    JOptionPane.showMessageDialog(this,
                                                                  res1.getString("msgError_password"),
                                                                  res1.getString("msgError"),
                                                                  JOptionPane.ERROR_MESSAGE);
                            }
                            return false;
                        }
                    }
                }
            }
            if (isSMG) {
                ArrayList allDeliveryDays = getGarmentDeliveryDays();
                if (usePWB) {
                    allDeliveryDays.addAll(getPwbDeliveryDays());
                }
                if (initialLinenDeliverydays != null) {
                    allDeliveryDays.addAll(initialLinenDeliverydays);
                }
                if (allDeliveryDays.size() == 0 &&
                    JOptionPane.showConfirmDialog(this,
                                                  res.getString("msgSelectOneDeliveryDay") + "\n" +
                                                  res.getString("msgContinue"),
                                                  res.getString("msgWarning"),
                                                  JOptionPane.YES_NO_OPTION
                ) == JOptionPane.NO_OPTION
                    ) {
                    return false;
                }
            }

            //the load optimizer should not be used when the linen smoother is used and the
            //Auto load packing checkbox is checked
            if (useLinenSmoothener && useLoadOptimizer && cbAutoLoadPacking.isSelected() &&
                (cmbLinenReduceFactor.getSelectedOption() == 5 ||
                 cmbLinenReduceFactor.getSelectedOption() == 1 ||
                 cmbLinenReduceFactor.getSelectedOption() == 2 ||
                 cmbLinenReduceFactor.getSelectedOption() == 3)) {
                JOptionPane.showMessageDialog(this,
                                              res.getString("msgCombinationLinenSmoothenerAndLoadOptimizer"),
                                              res.getString("msgError"),
                                              JOptionPane.ERROR_MESSAGE);
                return false;
            }

            if (getMode() != 1 && srfCustomer.getSelectedCustomer() != null
                && prevInvoiceFrecvency > -1
                && txtContractCoefficientValue != null) {
                if (prevContractCoefficient != txtContractCoefficientValue.getValue() &&
                    prevInvoiceFrecvency != 112L) {

                    if (cmbInvoiceFrequency.getSelectedItem() != null &&
                        ( (InvoiceFrequency)cmbInvoiceFrequency.getSelectedItem()).getID() == 112L) {
                        JOptionPane.showMessageDialog(this,
                                                      res.getString("msgAllPricesAreUpdatedWithTheCoefficientDefinedOnCustomer"),
                                                      res.getString("msgWarning"),
                                                      JOptionPane.WARNING_MESSAGE);
                        // Returns true at once, so the SEPA end-date warning after this block is
                        // skipped when the invoice frequency switches to 112.
                        return true;
                    }

                }
                else if (prevContractCoefficient != txtContractCoefficientValue.getValue() &&
                         prevInvoiceFrecvency == 112L) {
                    if (cmbInvoiceFrequency.getSelectedItem() != null &&
                        ( (InvoiceFrequency)cmbInvoiceFrequency.getSelectedItem()).getID() == 112L) {
                        JOptionPane.showMessageDialog(this,
                                                      res.getString("msgCoefficientIsChanged"),
                                                      res.getString("msgWarning"),
                                                      JOptionPane.WARNING_MESSAGE);
                        // Same early return as above: the SEPA end-date check below is skipped for
                        // this case.
                        return true;
                    }
                }
            }

            // This is only a warning for a SEPA authorization that ends before today.
            if (SEPAAuthorization > 0 && !"".equals(txtSEPAAuthorizationNumber.getText()) &&
                txtSEPAAuthorizationNumber.getText() != null &&
                ABSUtil.compareSQLDates(dfSEPAEndDate.getSQLDate(), currentDate) < 0) {
                JOptionPane.showMessageDialog(this,
                                              res.getString("msgSEPAEndDateInPast"),
                                              res.getString("msgWarning"),
                                              JOptionPane.WARNING_MESSAGE);
            }
            return true;

        }
        // Reached only when the user answers No (option 1) to the warning about missing delivery
        // schemes; every other path inside the block returns earlier.
        return false;
    }

    @Override
    public void actionDestroy() {
        // The parent cleanup runs first, then the owned dialogs are released; dialog1 is set to
        // null so it is not destroyed twice.
        super.actionDestroy();
        destroyDialogContainerRecording();
        if (custNonBusinessDaysForm != null) {
            custNonBusinessDaysForm.dispose();
        }
        if (dialog1 != null) {
            dialog1.actionDestroy();
            dialog1 = null;
        }
    }

}
