package obvatia.bl.billing;
import obvatia.bl.GenericManager;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.plant.BusinessUnit;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDCustomerSpecialCharge;
import obvatia.dal.billing.IPDInvoiceAppendix;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDSafetyCheckPerTruck;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.pwb.IPDClientDeliveryNote;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Spring bean with a target-class scoped proxy. Each public method takes its own transaction from
 * the session and releases it in a finally block, so nothing transactional is kept between calls.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class BillingMgr extends GenericManager implements IBillingMgr{

    private transient IPDCustomerSpecialCharge pdCustomerSpecialCharge;
    private transient IPDInvoiceHeader pdInvoiceHeader;
    private transient IPDInvoiceLine pdInvoiceLine;
    private transient IPDInvoiceAppendix pdInvoiceAppendix;
    private transient IPDStop pdStop;
    private transient IPDPlant pdPlant;
    private transient IPDPackingNote pdPackingNote;
    private transient IPDSafetyCheckPerTruck pdSafetyCheckPerTruck;
    private transient IPDBusinessUnit pdBusinessUnit;
    private transient IPDWorkOrder pdWorkOrder;
    private transient IPDClientDeliveryNote pdClientDeliveryNote;

    /**
     * Fetch the route stop of one customer when it has no stops yet.
     * Returns a route stop with ID 0 when one of its stops has status 1 or 2,
     * and a route stop with ID -1 when stops exist without a route stop.
     * @param routeControlID
     * @param visitDate
     * @param customerID
     * @param deliveryPointID
     * @param routeID
     * @throws ServerArchipelException
     */
    public RouteStop getFirstRouteStopWithoutStop(long routeControlID, long visitDate, long customerID, long deliveryPointID, long routeID) throws ServerArchipelException {
        // Null until the transaction is obtained, so the finally block guards against releasing a
        // transaction it never got.
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
        	// find the route stop of the customer for the visit date
            DeliverySchemeProcedures deliverySchemesProcedures = new DeliverySchemeProcedures();
            RouteStop routeStop = deliverySchemesProcedures.getRouteStopForCustomer(trans, ABSUtil.fromLongToDate(visitDate), customerID, deliveryPointID, routeID);
            // Null when the customer has no route stop for the visit date; the caller gets null
            // back.
            if (routeStop != null) {

                // look at the stops already on this route stop
                RouteStop emptyRs = null;
                ArrayList stops = pdStop.getStopsPerRouteStop(trans, routeStop.getID(), routeControlID, customerID);
                // Any stop with status 1 or 2 ends the search at once and returns the marker route
                // stop with ID 0. Stops with other statuses fall through to the check for stops
                // without a route stop.
                if(stops!=null && stops.size()!=0){
                    Iterator it2 = stops.iterator();
                    while(it2.hasNext()){
                        Stop stop = (Stop) it2.next();
                        if(stop.getStatus()== 1 || stop.getStatus()== 2){
                            return new RouteStop(0L);
                        }
                    }
                }else{
                    // No stops on this route stop yet, so it is the one to return. The check below
                    // is skipped in this case.
                    emptyRs = routeStop;
                }

                // Reached only when the route stop already has stops and none has status 1 or 2.
                // ID -1 asks for stops of this route control and customer that have no route stop.
                if (emptyRs == null) {// check if there are stops without a route stop
                    stops = pdStop.getStopsPerRouteStop(trans, -1L, routeControlID, customerID);
                    if (stops != null && stops.size() > 0) {
                        return new RouteStop(-1L);
                    }                    
                }
                // Null here means the route stop already has stops, none with status 1 or 2, and
                // no stops exist without a route stop.
                return emptyRs;
            } else {
                return null;
            }
        } finally {
            // Release runs on every exit, including the early returns of the marker route stops.
            if(trans!=null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Updates the e-mail status of an invoice.
     * @param invoiceID
     * @param newstatus
     * @throws ServerArchipelException
     */
    public void updateEmailStatus(long invoiceID, int newstatus) throws ServerArchipelException{
        Transaction trans = null;
        try{
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            pdInvoiceHeader.updateEmailStatus(trans, invoiceID, newstatus);
            // The status change is kept only after this commit. A failure before it goes to the
            // exception handler and the transaction is released without a commit.
            trans.commit();
        }catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
        }finally{
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Gives every stop without a stop number the next free number.
     * @param routeControlID
     * @throws ServerArchipelException
     */
    public void renumberStops(long routeControlID) throws ServerArchipelException{
        Transaction trans = null;
        try{
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            ArrayList<Stop> stops = pdStop.getCollectionToAutoOrder(trans, routeControlID, false);
            // Nothing to renumber: returns before any write or commit.
            if(stops==null || stops.size()==0) return;

            // First pass collects the numbers already in use. Stops with number 0 are the ones
            // still to be numbered.
            Iterator<Stop> it = stops.iterator();
            ArrayList stopsNr = new ArrayList();
            while(it.hasNext()){
                Stop stop = it.next();
                if(stop.getStopNumber()>0){
                    stopsNr.add(stop.getStopNumber());
                }
            }
            // Second pass hands out the lowest free numbers in list order. The counter is never
            // reset, so the new numbers rise along the list. Example: stops numbered 1 and 3 plus
            // two unnumbered stops give the unnumbered ones 2 and 4.
            int prevStopNr = 0;
            it = stops.iterator();
            while(it.hasNext()){
                Stop stop = it.next();
                if(stop.getStopNumber()==0){
                    prevStopNr = prevStopNr+1;
                    while(stopsNr.contains(prevStopNr)){
                        prevStopNr = prevStopNr + 1;
                    }
                    stop.setStopNumber(prevStopNr);
                    // Marks the new number as taken so no later stop can get it again.
                    stopsNr.add(prevStopNr);
                    pdStop.store(trans, stop);
                    // Packing notes, client delivery notes and work orders of the stop get the
                    // same number in the same transaction, so they match the stop.
                    pdPackingNote.updatePackingNotesForStopNumber(trans, stop.getID(), prevStopNr);
                    pdClientDeliveryNote.updateClientDeliveryNotesForStopNumber(trans, stop.getID(), prevStopNr);
                    pdWorkOrder.updateWorkOrderForStopNumber(trans, stop.getID(), prevStopNr);
                }
            }
            
            // One commit for all stops. A failure partway through leaves none of the new numbers
            // committed by this call.
            trans.commit();
        }
        finally{
            if(trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Check if garment charges apply to the invoice.
     * @param invHeaderID
     * @throws ServerArchipelException
     */
    public boolean checkAppendixGarmentCharges(long invHeaderID) throws ServerArchipelException{
            Transaction trans = null;
            try{
                trans = TransactionManager.getInstance().getTransaction(this.getSession());
                return billingService.checkAppendixGarmentCharges(trans, invHeaderID);
            }catch(Exception ex){
                ExceptionHandlerServer.handle(ex);
            }finally{
                TransactionManager.getInstance().releaseTransaction(trans);
            }
            // Reached only when the exception handler returns without throwing.
            return false;
    }

    /**
     * Get the garment charge details of the invoice.
     * @param invHeaderID
     * @param languageCode
     * @return a list with the details
     * @throws ServerArchipelException
     */
    public ArrayList checkAppendixGarmentCharges(long invHeaderID, String languageCode) throws ServerArchipelException {
            Transaction trans = null;
            try{
                trans = TransactionManager.getInstance().getTransaction(this.getSession());
                return billingService.checkAppendixGarmentCharges(trans, invHeaderID, languageCode);
            }catch(Exception ex){
                ExceptionHandlerServer.handle(ex);
            }finally{
                TransactionManager.getInstance().releaseTransaction(trans);
            }
            // Reached only when the exception handler returns without throwing; the caller then
            // gets null, not an empty list.
            return null;
    }

    /**
     * Check if the appendix for garments to be returned applies to the invoice.
     */
    public boolean checkAppendixToBeReturnedGarments(long customerNumber, String languageCode, long invHeaderId) throws ServerArchipelException {
    	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(this.getSession());
    		return billingService.checkAppendixToBeReturnedGarments(trans, customerNumber, languageCode, invHeaderId);
    	} catch (Exception ex) {
    		ExceptionHandlerServer.handle(ex);
    	} finally {
    		TransactionManager.getInstance().releaseTransaction(trans);
    	}

    	return false;
    }



    /**
     * Check if one or more appendixes should be added to the invoice.
     * @param invHeaderID
     * @param languageCode
     * @return true if an other appendix has to be selected else false
     * @throws ServerArchipelException
     */
    public boolean checkAppendixInvoiceAdditions(long invHeaderID, String languageCode) throws ServerArchipelException {
    	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(this.getSession());
    		return billingService.checkAppendixInvoiceAdditions(trans, invHeaderID, languageCode);
    	} catch (Exception ex) {
    		ExceptionHandlerServer.handle(ex);
    	} finally {
    		TransactionManager.getInstance().releaseTransaction(trans);
    	}

    	return false;
    }

    /**
     * Exports the invoices of the master account in the date range to EDIFakt.
     * @throws ServerArchipelException
     */
    public void exportInvoicesToEDIFakt(CallbackObject pl, long masterAccountID, long lfromDate, long ltoDate) throws ServerArchipelException{
        Date fromDate = ABSUtil.fromLongToDate(lfromDate);
        Date toDate = ABSUtil.fromLongToDate(ltoDate);
        Transaction trans = null;
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        try {
            //notify progress listener that a new process was started
            proxyPL.startProcess();

            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            EDIFaktSystem ediFaktSystem = new EDIFaktSystem(this.getSession());
            ediFaktSystem.exportInvoicesToEDIFakt(proxyPL, trans, masterAccountID, fromDate, toDate);

        } catch (ProcessCancelledException e) {
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally{
            // Release comes before the end notice, so the transaction is back before the listener
            // learns that the process is over.
            TransactionManager.getInstance().releaseTransaction(trans);
            proxyPL.endProcess(this.getSession());
        }
    }

    /**
     * Exports the invoices in the given ranges to EDIFakt OIO.
     *
     * @param pl
     * @param exportedFromScheduledProcess
     * @param ediMethod
     * @param _fromDate
     * @param _toDate
     * @param minDebtorNr
     * @param maxDebtorNr
     * @param minPayByNr
     * @param maxPayByNr
     * @param minInvoiceFrequency
     * @param maxInvoiceFrequency
     * @param minCluster
     * @param maxCluster
     * @throws ServerArchipelException
     */
    public void exportInvoicesToEDIFaktOIO(CallbackObject pl
            , boolean exportedFromScheduledProcess
            , final int ediMethod
            , long _fromDate, long _toDate
            , long minDebtorNr
            , long maxDebtorNr
            , long minPayByNr
            , long maxPayByNr
            , long minInvoiceFrequency
            , long maxInvoiceFrequency
            , String minCluster
            , String maxCluster) throws ServerArchipelException {
        Date fromDate = ABSUtil.fromLongToDate(_fromDate);
        Date toDate = ABSUtil.fromLongToDate(_toDate);
        Transaction trans = null;
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        try {
            //notify progress listener that a new process was started
            proxyPL.startProcess();

            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            EDIFaktSystem ediFaktSystem = new EDIFaktSystem(this.getSession());
            // This entry point selects by the given ranges and passes -1 as the master account ID.
            final long masterAccountID = (long) -1;
            // The listener argument after the progress listener is passed as null.
            ediFaktSystem.exportInvoicesToEDIFaktOIO(trans, proxyPL, null, ediMethod
                    , fromDate, toDate, minDebtorNr, maxDebtorNr
                    , minPayByNr, maxPayByNr, minInvoiceFrequency, maxInvoiceFrequency, minCluster, maxCluster, masterAccountID);

        } catch (ProcessCancelledException e) {
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
            proxyPL.endProcess(this.getSession());
        }
    }

    /**
     * Exports the invoices of the master account in the date range to Avenance.
     * @param pl
     * @param masterAccountID
     * @param lfromDate
     * @param ltoDate
     * @throws ServerArchipelException
     */
    public void exportInvoicesToAvenance(CallbackObject pl, long masterAccountID, long lfromDate, long ltoDate) throws ServerArchipelException{
        Date fromDate = ABSUtil.fromLongToDate(lfromDate);
        Date toDate = ABSUtil.fromLongToDate(ltoDate);
        Transaction trans = null;
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        try {
            //notify progress listener that a new process was started
            proxyPL.startProcess();

            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            ExportInvoicesToAvenance exportInvoicesToAvenance = new ExportInvoicesToAvenance(this.getSession());
            exportInvoicesToAvenance.exportInvoicesToAvenance(proxyPL, trans, masterAccountID, fromDate, toDate);

        } catch (ProcessCancelledException e) {
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally{
            TransactionManager.getInstance().releaseTransaction(trans);
            proxyPL.endProcess(this.getSession());
        }
    }

    /**
     * Returns the split-up invoice with the smallest invoice number.
     * @param invoiceHeaderID
     */
    public InvoiceHeader getMinSplitupInvoice(long invoiceHeaderID) throws ServerArchipelException{
        Transaction trans = null;
        try{
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            InvoiceHeader minInvoice = new InvoiceHeader(invoiceHeaderID);
            pdInvoiceHeader.loadInfo(trans, minInvoice);
            // An invoice without a split-up code is not split up, so there is nothing to compare.
            if (minInvoice.getSplitUpCode() == null){
                return null;
            }
            ArrayList invoicesSplitUp = pdInvoiceHeader.getAddSplitUpInvoices(trans, minInvoice.getID(),
                    minInvoice.getCustomer().getID(), minInvoice.getInvoiceDate(), minInvoice.getInvoiceFrequency().getID(), minInvoice.getInvoiceBusinessUnit().getID());
            java.util.Iterator it = invoicesSplitUp.iterator();
            InvoiceHeader ih =null;
            // Starts from the given invoice and keeps whichever invoice has the lower number.
            // Example: given 105 with split-up invoices 103 and 108, the result is 103.
            while(it.hasNext()){
                ih =(InvoiceHeader) it.next();
                if(ih.getInvoiceNumber() < minInvoice.getInvoiceNumber()){
                    minInvoice = ih;
                }
            }
            // Only the chosen invoice is loaded with its export info, not every invoice in the
            // split.
            minInvoice = (InvoiceHeader) pdInvoiceHeader.getInvoiceInfoForExport(trans, minInvoice);
            return minInvoice;
        }catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
            return null;
        }finally{
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     *This method will fetch appendixes to print, possibly along with appendixes that are considered as additions
     */
    public ArrayList getAppendixesToPrintForInvoice(long invoiceID, boolean reprint, boolean exceptAcceptGiro) throws ServerArchipelException{
        // Appendix type 0 is passed for callers that give no type.
        return this.getAppendixesToPrintForInvoice(invoiceID, 0, reprint, exceptAcceptGiro);
    }

    /**
     *This method will fetch appendixes to print, possibly along with appendixes that are considered as additions
     */
    public ArrayList getAppendixesToPrintForInvoice(long invoiceID, int appendixType, boolean reprint, boolean exceptAcceptGiro) throws ServerArchipelException{
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            return pdInvoiceHeader.getAppendixesToPrintForInvoice(trans, invoiceID, appendixType, reprint, exceptAcceptGiro);
        } finally {
            if (trans != null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    /**
     *This method will fetch appendixes to print, possibly along with appendixes that are considered as additions
     */
    public ArrayList getAppendixesToPrintForInvoice(long invoiceID, boolean reprint, boolean exceptAcceptGiro, boolean onlyDirect) throws ServerArchipelException{
    	Transaction trans = null;
    	try {
    		trans = TransactionManager.getInstance().getTransaction(this.getSession());
    		// Same query as the typed variant with appendix type 0, plus the direct-only filter.
    		return pdInvoiceHeader.getAppendixesToPrintForInvoice(trans, invoiceID, 0, reprint, exceptAcceptGiro, onlyDirect);
    	} finally {
    		if (trans != null) {
    			TransactionManager.getInstance().releaseTransaction(trans);
    		}
    	}
    }

    /**
     * This method will remove a safety check of a truck.
     * @param parentID
     * @param safetyCheckID
     * @throws ServerArchipelException
     */
    public void deleteSafetyCheckPerTruck(long parentID, long safetyCheckID) throws ServerArchipelException{
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            // Parent ID and safety check ID together pick the row to remove.
            pdSafetyCheckPerTruck.remove(trans, parentID, safetyCheckID);
            trans.commit();
        } finally {
            if(trans!=null) trans.rollback();
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Get list of the delivery note appendixes for a direct invoice.
     * @param invoiceID
     * @return list of the delivery note appendixes for a direct invoice.
     */
    public ArrayList getDNAppendixesForDirectInvoice(long invoiceID) throws ServerArchipelException{
        Transaction trans = null;
        try{
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            return pdInvoiceAppendix.getDNAppendixesForDirectInvoice(trans, invoiceID);
        }catch(Exception ex){
            ExceptionHandlerServer.handle(ex);
        }finally{
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return null;
    }

    /**
     * Settles the given credit card transactions.
     * @param cctsPerRB
     * @throws ServerArchipelException
     */
    public void settleCreditCardTransactions(CallbackObject pl, final HashMap cctsPerRB, BusinessUnit bu, String dialogCode) throws ServerArchipelException {
        try {
            // No transaction is taken here; the credit card processor works from the session
            // itself.
            new ProcessCreditCardTransaction(this.getSession()).settleTransactions(pl, cctsPerRB, bu, dialogCode);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
    }

    /**
     * Finalize a created invoice, creditNote or statement
     * @param invoiceHeader
     * @throws ServerArchipelException
     */
    public ArrayList finalizeInvoice(InvoiceHeader invoiceHeader) throws ServerArchipelException{
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            ArrayList oneInvoice = new ArrayList();
            // The finalization works on a list of IDs, so the single invoice is wrapped in a
            // one-element list.
            oneInvoice.add(invoiceHeader.getID());

            InvoiceFinalization invoiceFinalization = new InvoiceFinalization(this.getSession());
            BusinessUnit invoiceBU = this.getSession().getCurrentBusinessUnit();
            // The business unit and its plant are loaded only when the invoice belongs to another
            // unit than the session's current one; otherwise the session's unit is used as it
            // stands.
            if (invoiceHeader.getInvoiceBusinessUnit().getID() != this.getSession().getCurrentBusinessUnit().getID()){
                // The invoice belongs to an other business unit: load it with its plant and finalize with it
                pdBusinessUnit.loadInfo(trans, invoiceHeader.getInvoiceBusinessUnit());
                pdPlant.loadInfo(trans, invoiceHeader.getInvoiceBusinessUnit().getPlant());
                invoiceBU = invoiceHeader.getInvoiceBusinessUnit();
            }
            ArrayList result = invoiceFinalization.finalizeInvoices(
                null, trans, oneInvoice, -1L, -1L, -1L, -1L, null
                ,true, true, false, true, null, true
                ,false, -1L, -1L, false, false, false, false, -1L, invoiceBU
                ,false, false, false);
            return result;
        } catch (IOException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Finalize Invoices");
            return null;
        } finally {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Find the credit card transaction of an AR transaction.
     *
     * @param arTransactionID
     *          The AR transaction we are looking for
     * @return
     *          The Credit Card transaction object, or null if none is found
     * @throws ServerArchipelException
     */
    @Override
    public CreditCardTransaction findCreditCardTransaction(long arTransactionID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            return billingService.findCreditCardTransaction(trans, arTransactionID);
        } catch (ExhaustedResultSetException e) {
            return null;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Returns false when the exception handler returns without throwing, the same as "not the
     * last".
     */
    public boolean isLastGeneratedInvoice(InvoiceHeader invoiceHeader) throws ServerArchipelException{
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            return pdInvoiceHeader.isLastGeneratedInvoice(trans, invoiceHeader);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally{
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
        return false;
    }

    /**
     * A false result can also mean the lookup failed and the exception handler returned without
     * throwing.
     */
    public boolean hasSpecialInvoiceLineType(long customerID, long specialChargeID) throws ServerArchipelException{
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            return pdCustomerSpecialCharge.hasSpecialInvoiceLineType(trans, customerID, specialChargeID);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally{
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
        return false;
    }

    /**
     * This method will check if there is an unsettled invoice line for the special charge code.
     * @param specialChargeCode
     */
    public boolean hasUnSettledInvoiceLine(String specialChargeCode) throws ServerArchipelException{
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            return pdInvoiceLine.hasUnSettledInvoiceLine(trans, specialChargeCode);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally{
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
        return false;
    }

    /**
     * This operation is used to find the infos for the stops of a routeControl in function of the HHT-reading
     * @param routeControlID
     */
    public ArrayList loadStopInfoForHHT(long routeControlID) throws ServerArchipelException{
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            return pdStop.loadStopInfoForHHT(trans, routeControlID);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
        return null;
    }

    /**
     * This method searches the invoice numbers to which the given stop belongs.
     * @param stop
     * @throws ServerArchipelException
     */
    public ArrayList getInvoiceNumbersForStop(Stop stop) throws ServerArchipelException{
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            return pdInvoiceHeader.getInvoiceNumbersForStop(trans, stop);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
        return null;
    }

    public CustomerSpecialCharge getCustomerSpecialCharge(long customerID, String invoiceLineCode) throws ServerArchipelException{
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            return pdCustomerSpecialCharge.getCustomerSpecialCharge(trans, customerID, invoiceLineCode);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
        return null;
    }

    /**
     * This method searches the special charge codes for the given invoice line.
     * @param invoiceLineID
     * @throws ServerArchipelException
     */
    public ArrayList getSpecChargeCodes(long invoiceLineID) throws ServerArchipelException{
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            return pdInvoiceLine.getSpecChargeCodes(trans, invoiceLineID);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
        return null;
    }

    /**
     * This method will get the invoice header of an invoice by number
     * @param nr
     */
    public InvoiceHeader getInvoiceHeaderByNumber(long nr) throws ServerArchipelException{
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            return pdInvoiceHeader.getInvoiceHeaderByNumber(trans, nr);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
        return null;
    }

    /**
     * This method will get the statement header of a statement by number
     * @param nr
     */
    public InvoiceHeader getStatementHeaderByNumber(long nr) throws ServerArchipelException{
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            // document type 2 is a statement
            return pdInvoiceHeader.getDocumentHeaderByNumber(trans, nr, 2);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
        return null;
    }

    public ArrayList getAllSafetyCheckPerTrucks(SelectionCriteria sc) throws ServerArchipelException{
        // Runs without a transaction of this manager, unlike the other reads.
        return pdSafetyCheckPerTruck.getCollection(sc);
    }
}
