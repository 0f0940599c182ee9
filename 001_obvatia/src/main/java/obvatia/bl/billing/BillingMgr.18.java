package obvatia.bl.billing;
import obvatia.bl.GenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDARTransactionType;
import obvatia.dal.billing.IPDInvoiceCorrectionType;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDPlantInvoiceFrequency;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Spring service whose methods each borrow a Transaction from TransactionManager for the current
 * session, delegate to a data-access object and release the transaction in finally, so a borrowed
 * transaction is returned even when the call throws.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class BillingMgr extends GenericManager implements IBillingMgr {

    private transient IPDRouteControl pdRouteControl;
    private transient IPDPlantInvoiceFrequency pdPlantInvoiceFrequency;
    private transient IPDInvoiceHeader pdInvoiceHeader;
    private transient IPDInvoiceLine pdInvoiceLine;
    private transient IPDARTransaction pdARTransaction;
    private transient IPDARTransactionType pdARTransactionType;
    private transient IPDCustomer pdCustomer;
    private transient IPDStop pdStop;
    private transient IPDRoute pdRoute;
    private transient IPDInvoiceCorrectionType pdInvoiceCorrectionType;
    private transient IPDWorkOrder pdWorkOrder;

    public boolean existsARTransactionsForCustomer(long customerID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdARTransaction.existsARTransactionsForCustomer(trans, customerID);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return false;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * No catch here: exceptions propagate to the caller after the transaction is released.
     */
    public ArrayList getStopsForPendingDeliveries(long deliveryDate, long customer_ID, long deliveryPoint_ID) throws ServerArchipelException {
        Transaction trans = null;
        ArrayList allStops = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            allStops = pdStop.getStopsForPendingDeliveries(trans, ABSUtil.fromLongToDate(deliveryDate), customer_ID, deliveryPoint_ID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return allStops;
    }

    public void updatePrintDate(ArrayList invoiceHeaders, boolean updateExternalRUN) throws ServerArchipelException {
        Transaction trans = null;
        ArrayList allStops = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            pdInvoiceHeader.updatePrintDate(trans, invoiceHeaders, updateExternalRUN);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }


    /**
     * Failures are only logged and reported as 0 credited children, so callers cannot tell an
     * error from none.
     */
    public long getNoOfCreditedChildrenForConsolidatedInvoices(long parentInvoiceID) throws ServerArchipelException{
        Transaction trans = null;
        try{
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdInvoiceHeader.getNoOfCreditedChildrenForConsolidatedInvoices(trans, parentInvoiceID);
        }catch(Exception ex){
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
            return 0L;
        }finally{
            if(trans != null){
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    /**
     * Returns true when no unfinalized invoice exists; an empty or null result, and any error
     * passed to the handler, also leave it true.
     */
    public boolean checkNotFinalizedInvoices(long customerID, long fromBUID, long invoiceFrequencyID) throws ServerArchipelException {
        Transaction trans = null;
        boolean ret = true;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            ArrayList lst = pdInvoiceHeader.getNotFinalizedInvoices(trans, customerID, fromBUID, invoiceFrequencyID);
            if (lst != null && lst.size() > 0) {
                ret = false;
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return ret;
    }

    public boolean getNotFinalizedInvoicesPerActivity(long customerID, long fromBUID, long activityID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdInvoiceHeader.getNotFinalizedInvoicesPerActivity(trans, customerID, fromBUID, activityID);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public boolean existsInvoiceWithEndDateBiggerThanCutOffDate(long cutOffDate, long customerID, long invoiceFreqID, long buID) throws ServerArchipelException {
        Transaction trans = null;
        boolean ret = true;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdInvoiceHeader.existsInvoiceWithEndDateBiggerThanCutOffDate(trans, ABSUtil.fromLongToDate(cutOffDate), customerID, invoiceFreqID, buID);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public boolean existsInvoicePerActivWithEndDateBiggerThanCutOffDate(long cutOffDate, long customerID, long activityID, long buID) throws ServerArchipelException {
        Transaction trans = null;
        boolean ret = true;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdInvoiceHeader.existsInvoicePerActivWithEndDateBiggerThanCutOffDate(trans, ABSUtil.fromLongToDate(cutOffDate), customerID, activityID, buID);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }


    public void updateRouteControlSortingStatus(ArrayList routes, int option) throws ServerArchipelException{
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            pdRouteControl.updateRouteControlSortingStatus(trans, routes, option);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    /**
     * The object is returned even if loading failed and the handler returned, leaving only the ID
     * set.
     */
    public PersistentObject getInvoiceCorrectionType(long id)throws ServerArchipelException {
        Transaction trans = null;
        InvoiceCorrectionType ilt = new InvoiceCorrectionType(id);
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            pdInvoiceCorrectionType.loadInfo(trans, ilt);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return ilt;
    }


    /**
     * The swap is committed here, unlike the read methods which only release their transaction.
     */
    public void swapSequence(ArrayList invCorrectionTypes) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            pdInvoiceCorrectionType.swapSequence(trans, invCorrectionTypes);
            trans.commit();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    /**
     * -999 marks a due date that could not be read; only ServerArchipelException is caught here,
     * other exceptions propagate after the transaction is released.
     */
    public long getARAgingDueDate(long invoiceHeaderID) throws ServerArchipelException {
        long dueDate = -999;
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            dueDate = ABSUtil.fromDateToLong(billingService.getARAgingDueDate(trans, invoiceHeaderID));
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
            dueDate = -999;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return dueDate;
    }

    /**
     * Errors are only logged; the caller then gets the empty list created up front, not null.
     */
    public ArrayList calculateCancellationFee(long dateCancellation, long custID, long minDepartmentCode, long maxDepartmentCode, long minDistPoinCode, long maxDistPoinCode,
                                              String minProdCode, String maxProdCode, String minSizeCode, String maxSizeCode, String minFMCode, String maxFMCode) throws ServerArchipelException {
        ArrayList result = new ArrayList();
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            result = new CalculateCancellationFee(getSession()).calculateCancellationFee(trans, dateCancellation, custID, minDepartmentCode, maxDepartmentCode, minDistPoinCode, maxDistPoinCode,
                                                                                          minProdCode, maxProdCode, minSizeCode, maxSizeCode, minFMCode, maxFMCode);
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return result;
    }

    /**
     * Module check needs no transaction; any error reports the module as absent.
     */
    public boolean hasBlueMartiniModule() throws ServerArchipelException{
        boolean hasBlueMartiniModule = false;
        try{
            hasBlueMartiniModule = AppServer.getInstance().hasModule("BLUEMARTINI");
        } catch (Exception e) {
            hasBlueMartiniModule = false;
            ExceptionHandlerServer.handle(e);
        }
        return hasBlueMartiniModule;
    }

    public ArrayList getPaymentForUnapply(long arTransactionID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdARTransaction.getPaymentForUnapply(trans, arTransactionID);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return null;
    }

    /**
     * Changes are committed only if the unapply call succeeds; on failure the transaction is
     * rolled back before the handler runs. If getting the transaction itself fails, trans is still
     * null when rollback is reached.
     */
    public void unapplySelectedPayment(long artransactionID, long paymentID, HashMap debitTransWithNeutralizingWriteOffs, long cashApplicationID) throws ServerArchipelException{
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            pdARTransaction.unapplySelectedPayment(trans, artransactionID, paymentID, debitTransWithNeutralizingWriteOffs, cashApplicationID);
            trans.commit();
        } catch (Exception e) {
            trans.rollback();
            ExceptionHandlerServer.handle(e);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    public CostCenter getFirstCostCenterInvLineForInvHeader(InvoiceHeader invoiceHeader) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdInvoiceLine.getFirstCostCenterInvLineForInvHeader(trans, invoiceHeader);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return null;
    }

    /**
     * Commit after the update, rollback on any failure so no partial cost center change remains.
     */
    public void updateCostCenterInvLines(long invoiceHeaderID, long costCenterID) throws ServerArchipelException{
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            pdInvoiceLine.updateCostCenterInvLines(trans, invoiceHeaderID, costCenterID);
            trans.commit();
        } catch (Exception e) {
            trans.rollback();
            ExceptionHandlerServer.handle(e);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    public ArrayList paramReportsPrintDirectInvoice(ArrayList invoices, boolean passNumbers, boolean useInvoiceCopies) throws ServerArchipelException{
       // Passing 0 copies means the customer's own invoice copy count is used when copies are
       // requested.
       return paramReportsPrintDirectInvoice(invoices, passNumbers, useInvoiceCopies, 0);
    }
    
    /**
     * Builds one ReportParam per printable invoice plus one extra per additional copy. Only
     * customers with a non-zero linen ordering method and non-zero invoice copies produce any
     * parameters; others are skipped silently.
     */
    public ArrayList paramReportsPrintDirectInvoice(ArrayList invoices, boolean passNumbers, boolean useInvoiceCopies, int noOfCopies) throws ServerArchipelException{
        ArrayList parameters = new ArrayList();
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            Iterator it = invoices.iterator();
            InvoiceHeader invoiceHeader = null;
            HashMap custListAR = new HashMap();
            ReportParam rp = null;
            String companyName = AppServer.getInstance().getCompanyShortName();
            while(it.hasNext()){
                invoiceHeader = null;
                // With passNumbers the list holds Long invoice numbers, otherwise InvoiceHeader
                // objects; a null number is skipped. In both cases the header is reloaded by
                // number below, so only the number of a passed header is used.
                if(!passNumbers){
                    invoiceHeader = (InvoiceHeader)it.next();
                }else{
                    Long invNr = (Long)it.next();
                    if(invNr != null){
                        invoiceHeader = new InvoiceHeader();
                        invoiceHeader.setInvoiceNumber(invNr.longValue());
                    }
                }
                if(invoiceHeader != null){
                    int invoiceCopies = 0;
                    rp = new ReportParam(invoiceHeader.getInvoiceNumber(), 0);
                    // Reloading replaces the caller's object; the customer read from it is then
                    // replaced again by the print-specific customer info, so only the second
                    // lookup's customer decides copies and amounts.
                    invoiceHeader = pdInvoiceHeader.getInvoiceHeaderByNumber(trans, invoiceHeader.getInvoiceNumber());
                    Customer cust = invoiceHeader.getCustomer();
                    cust = (Customer)pdInvoiceHeader.getCustomerInfoForPrint(trans, invoiceHeader);
                    if(cust.getLinenOrderingMethod()!= 0 && cust.getInvoiceCopies() != 0){
                      // Copy count: without useInvoiceCopies it is 0, so exactly one parameter is
                      // added. Otherwise an explicit noOfCopies above 0 wins over the customer's
                      // setting. Example: noOfCopies 0 and customer copies 3 gives 3 parameters,
                      // with copy numbers 1 and 2 on the two copies.
                      invoiceCopies = useInvoiceCopies ? (noOfCopies > 0 ? noOfCopies : cust.getInvoiceCopies()) : 0;
                        // Aging amounts are only filled for these four company codes, compared
                        // case-insensitively with the company short name; other companies get
                        // parameters without them.
                        if(CustomerCode.HUE.getCode().equalsIgnoreCase(companyName) || CustomerCode.SWE.getCode().equalsIgnoreCase(companyName) ||
                                CustomerCode.WMU.getCode().equalsIgnoreCase(companyName) || CustomerCode.AMM.getCode().equalsIgnoreCase(companyName)){
                            // financial amounts are fetched once per customer and cached
                            Long key = cust.getID();
                            // The cache is keyed by customer ID and lives for one call only, so
                            // several invoices of the same customer share one fetch.
                            ArrayList amnts;
                            if(!custListAR.containsKey(key)){
                                amnts = billingService.getFinancialAmounts(trans, cust.getID());
                                custListAR.put(key, amnts);
                            }else{
                                amnts = (ArrayList)custListAR.get(key);
                            }
                            // Index order from getFinancialAmounts is current, 30, 60, 90 days;
                            // the current amount goes to number7 and 30/60/90 to number3/5/6, so
                            // changing either side must keep this mapping.
                            double amt00 = ((Double)amnts.get(0)).doubleValue();
                            double amt30 = ((Double)amnts.get(1)).doubleValue();
                            double amt60 = ((Double)amnts.get(2)).doubleValue();
                            double amt90 = ((Double)amnts.get(3)).doubleValue();
                            rp.setNumber3Value(amt30);
                            rp.setNumber5Value(amt60);
                            rp.setNumber6Value(amt90);
                            rp.setNumber7Value(amt00);
                        }
                      parameters.add(rp);
                      // The original parameter counts as copy 0; copies start at 1 and stop before
                      // invoiceCopies so the total equals invoiceCopies.
                      if(invoiceCopies > 1){
                          for(int k=1; k < invoiceCopies; k++){
                              ReportParam rpCopy = ((ReportParam)rp.makeCopy());
                              rpCopy.setCopyNumber(k);
                              parameters.add(rpCopy);
                          }
                      }
                  }
                }
            }
        } catch (Exception ex) {
            // Any failure is handed to the exception handler; if it returns, parameters collected
            // so far are returned, so the list may be partial.
            ExceptionHandlerServer.handle(ex);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return parameters;
    }

    public ArrayList getFinancialAmountsForInvoice(long invoiceNumber) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            Customer cust = pdInvoiceHeader.getCustInfoForFinancialDetails(trans, invoiceNumber);
            return billingService.getFinancialAmounts(trans, cust);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return null;
    }

    /**
     * Runs without a transaction from this class; only IOException is caught here.
     */
    public void createCreditCorrectionInvoicesHTS(Customer customer, String calledFromDialog) throws ServerArchipelException{
        try{
            new InvoiceGenerator(getSession()).createCreditCorrectionInvoicesHTS(customer, calledFromDialog);
        }catch(IOException ex){
            ExceptionHandlerServer.handle(ex);
        }
    }

    public boolean checkInvoicesForPayByCustomer(long customerID) throws ServerArchipelException{
        Transaction trans = null;
        try{
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdInvoiceHeader.checkInvoicesForPayByCustomer(trans, customerID);
        }catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
        }finally{
            if(trans != null){
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return false;
    }

    public ArrayList getWorkOrdersAndPackNotesForCancelStop(long stop_id) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdWorkOrder.getWorkOrdersAndPackNotesForCancelStop(trans, stop_id);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return null;
    }

    public ArrayList getARTransactionTypesForWriteOff(boolean credit) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdARTransactionType.getARTransactionTypesForWriteOff(trans, credit);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return null;
    }

    /**
     * Same as the stop lookup: dates arrive as long values and are converted before the query;
     * errors propagate.
     */
    public ArrayList getRoutesForPendingDeliveries(long deliveryDate, long customer_ID, long deliveryPoint_ID) throws ServerArchipelException {
        Transaction trans = null;
        ArrayList allRoutes = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            allRoutes = pdRoute.getRoutesForPendingDeliveries(trans, ABSUtil.fromLongToDate(deliveryDate), customer_ID, deliveryPoint_ID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return allRoutes;
    }

    public ArrayList getInfoForComboBox(SelectionCriteria sc) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdPlantInvoiceFrequency.getInfoForComboBox(trans, sc);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return null;
    }

    /**
     * -1 is returned when the lookup fails; errors are only logged.
     */
    public long getBillToCustomerID(long delToCustomerID) throws ServerArchipelException{
        Transaction trans = null;
        try{
             trans = TransactionManager.getInstance().getTransaction(getSession());
             return pdCustomer.getBillToCustomerID(trans,  delToCustomerID);
        }catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }finally{
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return -1;
    }


    public ArrayList getARTransSimpleCollection(SelectionCriteria sc) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdARTransaction.getARTransSimpleCollection(trans, sc);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return null;
    }

    /**
     * The lookup is limited to the session's current business unit; errors propagate.
     */
    public Customer getCustomerFromInvoiceNumber(long invoiceNr) throws ServerArchipelException{
        Transaction trans = null;
        try{
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdInvoiceHeader.getCustomerFromInvoiceNumber(trans, invoiceNr, getSession().getCurrentBusinessUnit().getID());
        }finally{
           if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }

    }

    /**
     * A combination is valid when no matching AR transactions exist; on a handled error it
     * defaults to valid.
     */
    public boolean isValidCombination(SelectionCriteria sc) throws ServerArchipelException{
        Transaction trans = null;
        boolean result = true;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            result = !pdARTransaction.existsARTransactions(trans, sc);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }finally{
            if(trans != null){
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return result;
    }

    /**
     * Only ServerArchipelException is caught; data stays null in that case.
     */
    public ArrayList getSimpleCollection(SelectionCriteria sc, long customer_id, boolean allBu) throws ServerArchipelException {
       Transaction trans = null;
       ArrayList data = null;
       try {
           trans = TransactionManager.getInstance().getTransaction(getSession());
           data = pdInvoiceHeader.getSimpleCollection(trans, sc, customer_id, allBu);
       } catch (ServerArchipelException e) {
           data = null;
           ExceptionHandlerServer.handle(e);
       } finally {
           if (trans != null) {
               TransactionManager.getInstance().releaseTransaction(trans);
           }
       }
       return data;
    }
}
