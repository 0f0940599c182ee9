package obvatia.bl.billing;

import obvatia.bl.GenericManager;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.Client;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class BillingMgr extends GenericManager implements IBillingMgr {

    private transient IPDInvoiceHeader pdInvoiceHeader;
    private transient IPDInvoiceLine pdInvoiceLine;

    /**
     * This method checks whether the given invoice line type is defined for the plant
     * @return boolean if the invoice line type is defined for the plant or not
     * @throws ServerArchipelException
     */
    @Override
    public boolean isInvoiceLineTypeDefinedForPlant(int type) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return billingService.isInvoiceLineTypeDefinedForPlant(trans, type);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // Returns false on error, matching the answer for a type not defined.
            return false;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * This method only checks if a minimum amount invoice line should be generated.
     * @param invoiceLine Invoice line
     * @param isCalledForDelete if list of invoice lines contains deleted invoice lines which should be skipped
     * @return true if there is a minimum amount invoice line to be added, return false otherwise
     * @throws ServerArchipelException
     */
    @Override
    public boolean shouldAddMinInvAmountLine(InvoiceLine invoiceLine, boolean isCalledForDelete) throws ServerArchipelException {
        Transaction trans = null;
        boolean min = false;

        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            Customer customer = invoiceLine.getInvoiceHeader().getCustomer();

            InvoiceManualMaintenance invoiceManualMaintenance = new InvoiceManualMaintenance(getSession());
            invoiceManualMaintenance.refreshDBInfoForManualIH(trans, customer.getID());

            // check if minimum invoice amount is defined for the plant
            if (!invoiceManualMaintenance.isMinInvAmountInvoiceLineTypeDefinedForPlant(trans)) {
                return false;
            }

            double minInvoiceAmountPerCustomer = 0;
            // Invoices with no header client are customer invoices and use the customer's minimum;
            // otherwise the client's invoice category supplies it.
            if(invoiceLine.getInvoiceHeader().getInvoiceHeaderClient() == null){// Customer
                // check if the minimum invoice amount is defined for the customer
                minInvoiceAmountPerCustomer = customer.getMinimumInvoiceAmount(invoiceLine.getInvoiceHeader());
            } else {// PWB Client
                // get client for which the invoice is made
                Client client = invoiceLine.getInvoiceHeader().getInvoiceHeaderClient().getClient();
                // get MIA amount for invoice category
                minInvoiceAmountPerCustomer = client.getBillingInfo().getInvoiceCategory().getMinInvoiceAmount();
            }

            // A minimum amount line is considered only when a positive minimum exists and the line
            // amount is below it; a zero or negative minimum means none.
            if(minInvoiceAmountPerCustomer > 0 && minInvoiceAmountPerCustomer > invoiceLine.getAmount()){
                min = pdInvoiceLine.shouldAddMinInvAmountLine(trans, minInvoiceAmountPerCustomer, invoiceLine, isCalledForDelete);
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        // Stays false when the lookup throws, so an error reads as "no minimum line needed".
        return min;
    }
    
    /**
     * This method returns the sum of the invoice lines amounts or adjustments for the indicated invoice header ID
     * @param invoiceHeaderID invoice header identification number
     * @return the sum, or 0 on error
     * @throws ServerArchipelException
     */
    @Override
    public double getSumOfInvoiceLineAmountsOrAdjustments(long invoiceHeaderID) throws ServerArchipelException {
        Transaction trans = null;
        double totalAmount = 0;
        
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            totalAmount = pdInvoiceLine.getSumOfAmountsOrAdjustments(trans,invoiceHeaderID);
            
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        // Returns 0 when the lookup throws, which callers cannot tell from a true sum of 0.
        return totalAmount;
    }
    
    @Override
    public ArrayList addManualInvoiceHeader(InvoiceHeader obj, boolean updateForMinimumInvoiceAmount, boolean updateSpecialCharges) throws ServerArchipelException {
        return addManualInvoiceHeader(obj, updateForMinimumInvoiceAmount, updateSpecialCharges, false);
    }
    
    @Override
    public ArrayList addManualInvoiceHeader(InvoiceHeader obj, boolean updateForMinimumInvoiceAmount, boolean updateSpecialCharges, boolean updateRCSettlementStatus) throws ServerArchipelException {
        return addManualInvoiceHeader(obj, updateForMinimumInvoiceAmount, updateSpecialCharges, updateRCSettlementStatus, null /*selected BU*/);
    }
    
    /**
     * For the manual invoice header to inserted, this method saves the invoice header information, Special Charges impacted by the InvoiceAmount
     * are added/updated correctly.
     * Invoice Lines have amount x tax percent-> their TaxGroup Collection is filled with corresponding tax amounts
     * @param obj the invoice header to be saved
     * @param updateForMinimumInvoiceAmount Minimum Invoice Amount, should it be verified or not
     * @param updateSpecialCharges if special charges are to be updated or not
     * @param invoiceBU selected BU
     * @return list with the identification number of the stored invoice header (-1 on error), the message and the invoice business unit
     * @throws ServerArchipelException
     */
    @Override
    public ArrayList addManualInvoiceHeader(InvoiceHeader obj, boolean updateForMinimumInvoiceAmount, boolean updateSpecialCharges, boolean updateRCSettlementStatus, BusinessUnit invoiceBU) throws ServerArchipelException {
        InvoiceHeader invoiceHeader = obj;
        boolean isPWBClientInvoice = invoiceHeader.getInvoiceHeaderClient() != null;
        boolean throwWarningException = false;
        String errorMsg = null;
        Transaction trans = null;
        
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            InvoiceManualMaintenance invoiceManualMaintenance = new InvoiceManualMaintenance(getSession());
            invoiceManualMaintenance.refreshDBInfoForManualIH(trans, invoiceHeader.getCustomer().getID());
            
            if (invoiceBU == null) {
                // set the invoice header info
                invoiceManualMaintenance.fillManualInvoiceHeaderInfo(trans, invoiceHeader);
            } else {
                // set the invoice header info for the selected BU
                invoiceManualMaintenance.fillManualInvoiceHeaderInfo(trans, invoiceHeader, invoiceBU);
            }

            if(invoiceHeader.getCustomer().getStates() != null){
                invoiceManualMaintenance.loadStatesTaxGroup(trans, invoiceHeader.getCustomer().getStates());
            }
            
            // Residential service is set to 1 for client invoices and 0 for customer invoices.
            invoiceHeader.setContainResidentialService(isPWBClientInvoice ? 1 : 0);

            boolean updateCreditSqueeze = true;

            // Credit squeeze is applied to client invoices always; for a customer, it is skipped
            // only when the debtor bills consolidated and the header is added to the consolidated
            // invoice.
            if(!isPWBClientInvoice) {
                // should the credit squeeze be applied
                updateCreditSqueeze = updateCreditSqueeze && (!invoiceHeader.getDebtor().getCustomerBillingInfo().isConsolidatedInvoice() || !invoiceHeader.isAddtoConsolidatedInv());
            }

            // is it necessary to update tax information
            boolean updateTaxLines = updateCreditSqueeze && invoiceManualMaintenance.isTaxInvoiceLineTypeDefinedForPlant(trans);
            Stop stop;
            if (invoiceHeader.getRouteControl() != null) {
                stop = billingService.getStopForRouteControlAndCustomer(trans, invoiceHeader.getCustomer(), invoiceHeader.getRouteControl());
                if (stop == null) {
                    // A missing active stop only builds a message; throwWarningException stays
                    // false, so the message is cleared before returning and the header is saved
                    // without a stop.
                    errorMsg = getResourceBundle().getString("msgCustomer") + " " + invoiceHeader.getCustomer().getNumber() + " " + getResourceBundle().getString("msgDoesNotHaveActiveStop");
                } else if (stop.getStatus() == 1) {
                    errorMsg = getResourceBundle().getString("msgBilling4") + " " + stop.getStopNumber() + " "
                            + getResourceBundle().getString("msgBilling5") + " " + invoiceHeader.getRouteControl().getRoute().getRouteNumber() + "/" + invoiceHeader.getRouteControl().getDrivingDate() + " "
                            + getResourceBundle().getString("msgBilling6") + " " + invoiceHeader.getCustomer().getNumber() + " " + getResourceBundle().getString("msgBilling12");
                    throwWarningException = true;
                    invoiceHeader.setRouteControl(null);
                    invoiceHeader.setStop(null);
                    invoiceHeader.setRouteStop(null);
                } else if (stop.getStatus() == 2) {
                    errorMsg = getResourceBundle().getString("msgBilling2") + " " + stop.getMoveToStop().getRouteControl().getRoute().getRouteNumber() + " "
                                + stop.getMoveToStop().getRouteControl().getRoute().getDescription() + " "+ getResourceBundle().getString("msgBilling3") + " "
                                + stop.getMoveToStop().getRouteControl().getDrivingDate() + " "
                                + ". " + getResourceBundle().getString("msgBilling9");
                    throw new ServerArchipelException(errorMsg);
                } else {
                    invoiceHeader.setStop(stop);
                }
            }
            
            boolean withExtraInfoSet = true;
            // The header is created before any lines, because the lines and special charges below
            // need its new ID.
            long id = pdInvoiceHeader.create(trans, withExtraInfoSet, invoiceHeader);
            invoiceHeader.setID(id);

            // The active price lists are read once and shared by every special charge update
            // below.
            ArrayList specialChargePriceLists = getPdPrices().getAllActivePriceLists(trans, invoiceHeader.getCustomer(), 10, invoiceHeader.getEndDate(), true);
            // Now add the special charge fixed invoice lines for this invoice header
            if (updateSpecialCharges) {
                invoiceManualMaintenance.updateFixedAmountSpecialChargeLines(trans, invoiceHeader, true, updateTaxLines, specialChargePriceLists);
            }
            
            if (obj.getInvoiceLines() != null) {
                Iterator itInvLines = obj.getInvoiceLines().iterator();
                while (itInvLines.hasNext()) {
                    InvoiceLine invLine = (InvoiceLine) itInvLines.next();

                    if (invLine instanceof InvoiceLineProduct) {
                        invoiceManualMaintenance.addManualInvoiceLineProduct(trans, (InvoiceLineProduct) invLine, updateForMinimumInvoiceAmount, updateTaxLines);
                        
                        // Special charges are updated per line only for customer invoices, never
                        // for client invoices.
                        if (updateSpecialCharges && !isPWBClientInvoice) {
                            invoiceManualMaintenance.updateSpecialChargesForInvoiceLine(trans, (InvoiceLine) invLine, true, updateTaxLines, specialChargePriceLists);                            
                        }
                    }
                    
                    if (invLine instanceof InvoiceLineVarious) {
                        invoiceManualMaintenance.addManualInvoiceLineVarious(trans, (InvoiceLineVarious) invLine, updateForMinimumInvoiceAmount, updateTaxLines);

                        if (updateSpecialCharges && !isPWBClientInvoice) {
                            invoiceManualMaintenance.updateSpecialChargesForInvoiceLine(trans, (InvoiceLine) invLine, true, updateTaxLines, specialChargePriceLists);
                        }
                    }
                }
            }

            // Charges applied to other special charge lines, and charges that depend on the
            // invoice amount, run only after all lines exist, since they rest on the full set of
            // lines.
            if (updateSpecialCharges && !isPWBClientInvoice) {
                invoiceManualMaintenance.updateSpChargeAppliedToSpecialChargeInvLine(trans, invoiceHeader, true, updateTaxLines, specialChargePriceLists);
                invoiceManualMaintenance.updateSpecialChargeInvoiceLineInvAmtDependent(trans, invoiceHeader, true, updateTaxLines, specialChargePriceLists);
            }

            if (updateForMinimumInvoiceAmount) {
                invoiceManualMaintenance.updateMinimumInvoiceAmountLines(trans, obj, true, updateTaxLines, false, true);
            }

            // Header totals are recomputed last so they include the special charge, minimum amount
            // and tax lines added above.
            pdInvoiceHeader.updateInvoiceHeaderAmounts(trans, invoiceHeader, true, true, true, updateCreditSqueeze);
            trans.commit();
            ArrayList idAndMsg = new ArrayList();
            // The message is returned only for the status 1 warning; on success with no warning
            // the second element is null.
            if(!throwWarningException){
                errorMsg = null;
            }
            // On success the list holds the new ID, the message or null, and the invoice business
            // unit; on error it holds only -1L and the exception message.
            idAndMsg.add(id);
            idAndMsg.add(errorMsg);
            idAndMsg.add(invoiceHeader.getInvoiceBusinessUnit()); 
            
            return idAndMsg;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            if (trans != null) {
                // The handler is called before the rollback here, while
                // addManualCreditInvoiceHeader rolls back first.
                trans.rollback();
            }
            ArrayList idAndMsg = new ArrayList();
            idAndMsg.add(-1L);
            idAndMsg.add(e.getMessage());
            return idAndMsg;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    @Override
    public InvoiceLine getPSFMInfoForInvoiceLine(InvoiceLine invLine, InvoiceLine newInvoiceLine) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            billingService.fillPSFMInfoForInvoiceLine(trans, invLine, newInvoiceLine);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            if(trans != null){
                trans.rollback();
            }
            // Returns the given new line even on error, possibly partly filled.
            return newInvoiceLine;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return newInvoiceLine;
    }

    @Override
    public boolean isSplitUpInvoice(InvoiceHeader ih, InvoiceHeader ih1){
        // Two headers count as split-up parts of one invoice when they are different headers for
        // the same customer, the first is not a consolidated child (parent ID not positive), both
        // carry a non-empty split-up code, and their start and end dates are equal.
        return (ih.getID() != ih1.getID() && ih.getCustomer().getID() == ih1.getCustomer().getID() &&
                ih.getParentInvoiceHeaderID() <= 0 && ih.getSplitUpCode() != null && !ih.getSplitUpCode().isEmpty() &&
                ih1.getSplitUpCode() != null && !ih1.getSplitUpCode().isEmpty() &&
               ABSUtil.compareSQLDates(ih.getStartDate(), ih1.getStartDate()) == 0 && ABSUtil.compareSQLDates(ih.getEndDate(), ih1.getEndDate()) == 0);
    }

    @Override
    public long addManualCreditInvoiceHeader(ArrayList invoiceHeaders, boolean restoreCutOff, ArrayList invoiceComments) throws ServerArchipelException{
        Transaction trans = null;
        try {
            long id = -1;

            trans = TransactionManager.getInstance().getTransaction(getSession());
            ArrayList temp = new ArrayList();
            Iterator itH1 = invoiceHeaders.iterator();
            boolean restoreCutOffDate = false;
            String invoiceRemark = null;
            String internalRemark = null;
            while(itH1.hasNext()){
                InvoiceHeader originalInvoiceHeader = (InvoiceHeader) itH1.next();
                // Saves the caller-set paid flag and remarks before load, which refills the header
                // from storage, and writes them back afterwards so the caller's values survive the
                // reload.
                restoreCutOffDate = originalInvoiceHeader.isAlreadyPaid();
                invoiceRemark = originalInvoiceHeader.getInvoiceComments();
                internalRemark = originalInvoiceHeader.getInternalRemark();
                pdInvoiceHeader.load(trans, originalInvoiceHeader);

                originalInvoiceHeader.setAlreadyPaid(restoreCutOffDate);
                originalInvoiceHeader.setInvoiceComments(invoiceRemark);
                originalInvoiceHeader.setInternalRemark(internalRemark);

                temp.add(originalInvoiceHeader);
            }

            ArrayList splitInvoicesToRemove = new ArrayList();
            // Compares every pair of loaded headers in both orders; isSplitUpInvoice never pairs a
            // header with itself because it requires different IDs.
            for(int i=0; i<temp.size(); i++){
                for(int j=0; j<temp.size(); j++){
                    if(isSplitUpInvoice((InvoiceHeader)temp.get(i), (InvoiceHeader)temp.get(j))){
                        // The first header of a matching pair is kept and its partner is marked;
                        // once either header is marked, the pair is skipped, so at least one
                        // header of each matching pair stays in the list.
                        if(!splitInvoicesToRemove.contains(temp.get(j)) && !splitInvoicesToRemove.contains(temp.get(i))){
                            splitInvoicesToRemove.add(temp.get(j));
                        }
                    }
                }
            }
            
            // remove split invoices
            if(splitInvoicesToRemove.size() > 0){
                // Removes every header found as a later-paired split-up duplicate, so only one
                // header per group of split-up invoices gets a credit header; List.removeAll
                // compares with equals, so the removal relies on how InvoiceHeader defines
                // equality.
                temp.removeAll(splitInvoicesToRemove);    
            }
            
            Iterator itH = temp.iterator();
            ArrayList comments = new ArrayList();
            while(itH.hasNext()){
                InvoiceHeader originalInvoiceHeader = (InvoiceHeader) itH.next();
                comments.clear();
                comments.add(originalInvoiceHeader.getInvoiceComments());
                // Calls toString on the internal remark, so a header with a null internal remark
                // fails here and the whole credit run rolls back and returns -1.
                comments.add(originalInvoiceHeader.getInternalRemark().toString());

                // A header whose ID equals its own parent ID is the parent of a consolidated
                // invoice; its children are credited first, then the parent, all in the same
                // transaction.
                if(originalInvoiceHeader.getID() == originalInvoiceHeader.getParentInvoiceHeaderID()){
                    // process for child consolidated invoices
                    ArrayList childInvoices = pdInvoiceHeader.getChildsOfConsolidatedInvoice(trans, originalInvoiceHeader.getID());
                    if(childInvoices != null && childInvoices.size() > 0){
                        for (Iterator it = childInvoices.iterator(); it.hasNext();) {
                            long childInvoiceID = (Long) it.next();
                            // each child ID is followed by a second value, which is skipped
                            it.next();
                            InvoiceHeader originalChildInvoiceHeader = new InvoiceHeader(childInvoiceID);
                            pdInvoiceHeader.load(trans, originalChildInvoiceHeader);
                            ArrayList childComments = new ArrayList();
                            // Child comments are copied from the parent's, with each occurrence of
                            // the parent invoice number replaced by the child's number; replaceAll
                            // treats the number text as a regular expression, which matches
                            // literally for plain digits.
                            String invoiceCommentsChild = originalInvoiceHeader.getInvoiceComments().replaceAll(String.valueOf(originalInvoiceHeader.getInvoiceNumber()), String.valueOf(originalChildInvoiceHeader.getInvoiceNumber()));
                            String internalCommentsChild = originalInvoiceHeader.getInternalRemark().toString().replaceAll(String.valueOf(originalInvoiceHeader.getInvoiceNumber()), String.valueOf(originalChildInvoiceHeader.getInvoiceNumber()));
                            childComments.add(invoiceCommentsChild);
                            childComments.add(internalCommentsChild);
                            // add the invoices for every child and add it for the parent
                            billingService.addManualCreditInvoiceHeaderAndAddInvoices(trans, originalChildInvoiceHeader, originalInvoiceHeader.isAlreadyPaid(), true, childComments);
                        }
                    }
                    // The parent goes in with false where children and ordinary headers go in with
                    // true; id keeps only the last header processed, and stays -1 when the list is
                    // empty.
                    id = billingService.addManualCreditInvoiceHeaderAndAddInvoices(trans, originalInvoiceHeader, originalInvoiceHeader.isAlreadyPaid(), false, comments);
                }else{
                    id = billingService.addManualCreditInvoiceHeaderAndAddInvoices(trans, originalInvoiceHeader, originalInvoiceHeader.isAlreadyPaid(), true, comments);
                }
            }
            
            // Everything, including all child credits, is committed together; any failure rolls
            // back the whole batch and returns -1.
            trans.commit();
            return id;
        } catch (Exception e) {
            if(trans != null){
                trans.rollback();
            }
            ExceptionHandlerServer.handle(e);
            return -1;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Retrieves the information about the special charge invoice line for the given special charge and invoice header.
     * @param specialChargeCode
     * @param invoiceHeaderID
     * @return the special charge invoice line, or null on error
     */
    @Override
    public InvoiceLineVarious getSpecialChargeInvoiceLine(String specialChargeCode, long invoiceHeaderID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdInvoiceLine.getSpecialChargeInvoiceLine(trans, specialChargeCode, invoiceHeaderID);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // Returns null on error, the same as when no such line exists.
            return null;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Updates the invoice header and all the related information (cost center, tax, credit squeeze) for a given invoice line
     * Also updates the special charge invoice lines and the minimum invoice amount line
     *
     * @param obj - an invoiceLine
     * @param updateForMinimumInvoiceAmount - if Minimum Invoice Amount Line is to be updated or not
     * @param updateSpecialCharges - if the Special Charges are to be updated
     * @param updateTaxLines - if the Tax Lines are to be updated
     * @throws ServerArchipelException
     */
    @Override
    public void updateManualInvoiceLine(InvoiceLine obj, boolean updateForMinimumInvoiceAmount, boolean updateSpecialCharges, boolean updateTaxLines, boolean updateCreditSqueezeAmount) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            InvoiceLine invoiceLine = (InvoiceLine) obj;
            InvoiceManualMaintenance invoiceManualMaintenance = new InvoiceManualMaintenance(getSession());
            invoiceManualMaintenance.refreshDBInfoForManualIH(trans, invoiceLine.getInvoiceHeader().getCustomer().getID());
            if(invoiceLine.getInvoiceHeader().getCustomer().getStates() != null){
                invoiceManualMaintenance.loadStatesTaxGroup(trans, invoiceLine.getInvoiceHeader().getCustomer().getStates());
            }

            // Check the timestamp for the invoice header
            pdInvoiceHeader.checkTimestamp(trans, invoiceLine.getInvoiceHeader());

            boolean isPWBClientInvoice = invoiceLine.getInvoiceHeader().getInvoiceHeaderClient() != null;
            CostCenter oldCostCenter = null;
            if(!isPWBClientInvoice){
                // For type 15 lines, the stored cost center is read before the line is saved; if
                // it differs from the new one, its cost center info is deleted so old records do
                // not stay alongside the new ones.
                if (!invoiceManualMaintenance.isSettlementActive() && invoiceLine.getInvoiceLineType().getType() == 15) {
                   // oldCostCenter stays null unless this branch runs; the tax update below
                   // receives it to handle the former cost center.
                   oldCostCenter = pdInvoiceLine.getCostCenter(trans, invoiceLine.getID());
                   if (oldCostCenter != null && invoiceLine.getCostCenter() != null && !oldCostCenter.equals(invoiceLine.getCostCenter())) {
                       pdInvoiceLine.deleteCostCenterInfo(trans, invoiceLine.getID());
                   }
                }
            }
            pdInvoiceLine.store(trans, invoiceLine);

            if(!isPWBClientInvoice){
                // Cost center records are created here and again after the minimum amount update,
                // both under the same conditions.
                if(!invoiceManualMaintenance.isSettlementActive() && invoiceLine.getCostCenter() != null){
                    invoiceManualMaintenance.createCostCenterRecords(trans, invoiceLine);
                }
                // The line's special charges are reloaded after store so the special charge
                // updates work from what is now in the database.
                invoiceLine.setAllSpecialCharges(invoiceManualMaintenance.getSpecialChargeCollection(trans, invoiceLine));
                if (updateSpecialCharges) {
                    ArrayList specialChargePriceLists = getPdPrices().getAllActivePriceLists(trans, invoiceLine.getInvoiceHeader().getCustomer(), 10, invoiceLine.getInvoiceHeader().getEndDate(), true);
                    invoiceManualMaintenance.updateSpecialChargesForInvoiceLine(trans, invoiceLine, true, updateTaxLines, specialChargePriceLists);


                    invoiceManualMaintenance.updateSpChargeAppliedToSpecialChargeInvLine(trans, invoiceLine.getInvoiceHeader(), true, updateTaxLines, specialChargePriceLists);
                    invoiceManualMaintenance.updateSpecialChargeInvoiceLineInvAmtDependent(trans, invoiceLine.getInvoiceHeader(), true, updateTaxLines, specialChargePriceLists);
                }
            }

            if (updateForMinimumInvoiceAmount) {
                // Unlike the header insert path, this four-argument call passes the header from
                // the line rather than the caller's object.
                invoiceManualMaintenance.updateMinimumInvoiceAmountLines(trans, invoiceLine.getInvoiceHeader(), true, updateTaxLines);
            }

            if(!isPWBClientInvoice && !invoiceManualMaintenance.isSettlementActive()){
                if(invoiceLine.getCostCenter() != null){
                    invoiceManualMaintenance.createCostCenterRecords(trans, invoiceLine);
                }
            }

            if (updateTaxLines) {
                invoiceManualMaintenance.updateTaxGroupLines(trans, invoiceLine, true, true, oldCostCenter);
            }

            // Totals are recomputed after all line, charge, minimum and tax changes, and credit
            // squeeze follows the caller's flag.
            pdInvoiceHeader.updateInvoiceHeaderAmounts(trans, invoiceLine.getInvoiceHeader(), true, true, true, updateCreditSqueezeAmount);
            trans.commit();

        } catch (RecordChangedException ex) {
            throw new RecordChangedException(ex.getPOUpdateInfo(), getResourceBundle().getString("msgInvoiceChanged"));
        } catch (Exception e) {
            if (trans != null) {
                trans.rollback();
            }
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }
}
