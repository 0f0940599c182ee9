package obvatia.bl.delivery;
import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.delivery.IPDContainer;
import obvatia.dal.delivery.IPDContainerScan;
import obvatia.dal.delivery.IPDOnSiteInventoryAdjustment;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.delivery.IPDStraightEvenReturn;
import obvatia.dal.delivery.IPDWeighingHistory;
import obvatia.dal.pwb.IPDClientDeliveryNote;
import obvatia.dto.delivery.DTOPackingNote;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {

    
    private transient IPDStatus pdStatus;   
   
    private transient IPDPackingNote pdPackingNote;   
   
    private transient IPDPackingNoteLine pdPackingNoteLine; 
    
    private transient IPDWeighingHistory pdWeighingHistory;
    
    private transient IPDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;
    
    private transient IPDRouteStop pdRouteStop;
        
    private transient IPDStop pdStop;
    
    private transient IPDStraightEvenReturn pdStraightEvenReturn;   
    
    private transient IPDRouteControl pdRouteControl;
    
    private transient IPDContainer pdContainer;
        
    private transient IPDContainerScan pdContainerScan;
    
    private transient IPDClientDeliveryNote pdClientDeliveryNote;
    
    @Override
    public void cancelPackingNotes(CallbackObject pl, ArrayList selectedPackingNotes, 
                                   boolean restoreDV, String dialogCode) 
                                                throws ServerArchipelException {                                                
        Transaction trans = null;                                        
        ProxyCallbackProgressListenerWithLogger proxyPL = 
                            new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, 
                                                                        "CancelPackingNotes", 
                                                                        getSession(),
                                                                        true);        
        try {                            
            proxyPL.startProcess();  
            ArrayList packingNotes = new ArrayList();
            trans = TransactionManager.getInstance().getTransaction(getSession());
            Iterator itSelectedPN = selectedPackingNotes.iterator();
            while (itSelectedPN.hasNext()) {
                PackingNote pn = new PackingNote();
                // A note that fails to load is silently dropped from the batch. It is neither
                // counted as an error nor reported to the progress listener.
                try {
                    DTOPackingNote dtoPN = (DTOPackingNote) itSelectedPN.next();
                    pn.setID(dtoPN.getID());
                    pdPackingNote.load(trans, pn);
                    // The timestamp and user come from the client's copy, not from the fresh load.
                    // This lets the cancel step detect a record changed since the client read it,
                    // which shows up as RecordChangedException below.
                    pn.setTimestamp(dtoPN.getTimestamp());
                    pn.setSystemUserID(dtoPN.getSystemUserID());
                    // Origin 14 pulls in every linked note as well, so cancelling one of these
                    // cancels the whole group. The contains checks keep a note that is reached
                    // both directly and through a link from being processed twice.
                    if (pn.getOrigin() == 14) { //all linked packing notes will be cancelled as well
                        ArrayList<PackingNote> allLinkedNotes = pdPackingNote.getAllLinkedNotes(trans, dtoPN.getID());
                        
                        for (PackingNote linkedNote: allLinkedNotes) {
                            // Linked notes are loaded in full before being queued, so the message
                            // row later in the loop can read their customer, department and
                            // distribution point.
                            pdPackingNote.load(trans, linkedNote);
                            if (!packingNotes.contains(linkedNote))
                                packingNotes.add(linkedNote);
                        }
                    }                    
                    if (!packingNotes.contains(pn)) 
                        packingNotes.add(pn);
                        
                } catch (ServerArchipelException e) {
                }
            }
            // The bar length is the de-duplicated note count. Notes skipped because they are
            // invoiced still advance the bar, through the incrementBar call at the end of each
            // loop pass.
            proxyPL.setNoOfUnitsBar(packingNotes.size());
            
             // Header row for the per-note report. The column widths 20, 25, 10, 10, 20, 20 and 20
             // match the padding used for each data row below.
             proxyPL.setMessage(ABSUtil.rightPad(getResourceBundle().getString("Note"),20,' ') +                                   
                               ABSUtil.rightPad(getResourceBundle().getString("Customer"),25,' ') +
                               ABSUtil.rightPad(getResourceBundle().getString("Deptnr"),10,' ') +                                                                                                                                                                                  
                               ABSUtil.rightPad(getResourceBundle().getString("CPnr"),10,' ') +                                   
                               ABSUtil.rightPad(getResourceBundle().getString("Delivery_date"),20,' ') +      
                               ABSUtil.rightPad(getResourceBundle().getString("Old_Status"),20,' ') + 
                               ABSUtil.rightPad(getResourceBundle().getString("New_Status"),20,' '));
                               
            Iterator it = packingNotes.iterator(); 
            // Status code "40" in group "PN" is the target status for every cancelled note. It is
            // also used by cancelBinPackingNote.
            Status statusCancelled = deliveryService.getStatus(trans, "PN", "40");                        
            pdStatus.loadInfo(trans,statusCancelled);
            DeliveryNoteProcessing deliveryNoteProcessing = 
                     new DeliveryNoteProcessing(getSession(),trans);            
            int cancelled = 0;
            int errors = 0;     
            
            // Route controls are only collected here and updated after the loop, so each one is
            // recalculated once, after all of its notes have changed status.
            ArrayList routeControls = new ArrayList(); //for updating packing status after moving to cancelled
            ArrayList customerPNs = new ArrayList(); //for updating packing status after all linked notes cancelled
            
            while (it.hasNext()) {
                PackingNote pn = (PackingNote) it.next();
                ArrayList pnlines = pdPackingNoteLine.loadAll(trans, pn.getID());
                boolean pnAlreadyInvoiced = false;
                
                // A single invoiced line is enough to skip the whole note. The loop breaks at the
                // first line that has an invoice header.
                if (pnlines != null && pnlines.size() > 0) {
                    Iterator pnlinesIt = pnlines.iterator();
                    while (pnlinesIt.hasNext()) {
                        PackingNoteLine pnl = (PackingNoteLine)pnlinesIt.next();
                        if (pnl.getInvoiceHeader() != null) {
                            proxyPL.setMessage(ABSUtil.LeftPad(String.valueOf(pnl.getPackingNote().getNoteNumber()),19) + " " 
                                               + getResourceBundle().getString("msgPackingnote_already_invoiced"));
                            pnAlreadyInvoiced = true;
                            break;
                        }
                    }                   
                }
                
                // The bulk note is recorded before the invoiced check. Its status is therefore
                // re-evaluated even when this linked note itself could not be cancelled.
                if (pn.isLinkedNote() && !customerPNs.contains(pn.getBulkPackingNoteID()))
                    customerPNs.add(pn.getBulkPackingNoteID());
                
                if (pnAlreadyInvoiced) continue;
            
                // This label is shown in both the old-status and new-status error columns. It is
                // cut to 20 characters to fit the column.
                String status = getResourceBundle().getString("Packingnote1");
                try {                                        
                    deliveryNoteProcessing.cancelPackingNote(trans, proxyPL, pn, statusCancelled.getID(), restoreDV);
                    pn.setStatus(statusCancelled);
                    proxyPL.addProcessedObject(pn); 
                                        
                    if (status.length() > 20) status = status.substring(0, 20);
                    
                    proxyPL.setMessage(ABSUtil.rightPad(String.valueOf(pn.getNoteNumber()),20,' ') +
                                               ABSUtil.rightPad((pn.getCustomer().getName().length() > 25 ? 
                                                                 pn.getCustomer().getName().substring(0,25) : 
                                                                     pn.getCustomer().getName()),
                                                                25,' ') +
                                               ABSUtil.rightPad(String.valueOf(pn.getDepartment().getNumber()),10,' ') +                                                                                                                                                                    
                                               ABSUtil.rightPad(String.valueOf(pn.getDistributionPoint().getDistributionPointNumber()),10,' ') +                                   
                                               ABSUtil.rightPad(String.valueOf(pn.getDeliveryDate()),20,' ') +      
                                               ABSUtil.rightPad(status,20,' ') + 
                                               ABSUtil.rightPad(getResourceBundle().getString("msgCancelled"),20,' '));
                    // The count only includes notes whose cancellation did not throw. Skipped
                    // invoiced notes are counted in neither this total nor the error total.
                    cancelled++;
                                    
                    if (pn.getRouteControl() != null && !routeControls.contains(pn.getRouteControl())) 
                        routeControls.add(pn.getRouteControl());                        
                                      
                } catch (Exception e) {
                    // The class is compared exactly, so subclasses of RecordChangedException fall
                    // through to the generic message.
                    if(e.getClass() == RecordChangedException.class) {
                        proxyPL.setErrorMessage(getResourceBundle().getString("Error") + " " + getResourceBundle().getString("Packingnote_is_locked"));
                    } else {
                        proxyPL.setErrorMessage(getResourceBundle().getString("Error")+e.getMessage());                                                                                                                        
                    }
                    proxyPL.setErrorMessage(ABSUtil.rightPad(String.valueOf(pn.getNoteNumber()),20,' ') +
                                               ABSUtil.rightPad((pn.getCustomer().getName().length() > 25 ? 
                                                                 pn.getCustomer().getName().substring(0,25) : 
                                                                     pn.getCustomer().getName()),
                                                                25,' ') +
                                               ABSUtil.rightPad(String.valueOf(pn.getDepartment().getNumber()),10,' ') +                                                                                                                                                                    
                                               ABSUtil.rightPad(String.valueOf(pn.getDistributionPoint().getDistributionPointNumber()),10,' ') +                                   
                                               ABSUtil.rightPad(String.valueOf(pn.getDeliveryDate()),20,' ') + 
                                               ABSUtil.rightPad(status,20,' ') + 
                                               ABSUtil.rightPad(status,20,' '));
                                                                                                                     
                    errors++;
                    // A failure on one note is logged and the batch continues. All notes still
                    // share one transaction, which is committed at the end.
                    ExceptionHandlerServer.handleWithLogOnly(e, getResourceBundle().getString("msgFailedToCancelled"));                    
                }        
                
                proxyPL.incrementBar();
            }
            
            //update routecontrol packingstatus after deleting (moving to cancel) all the packingnotes
            it = routeControls.iterator();
            while (it.hasNext()) {
                RouteControl rc = (RouteControl)it.next();
                pdRouteControl.updateRouteControlPackingStatus(trans, rc);
            }
            
            //update bulkPN status when all linked PNs are cancelled
            if (customerPNs.size() > 0)
                pdPackingNote.updateStatusCustomerPackingNoteWhenAllLinkedCancelled(trans, customerPNs);
                
            proxyPL.setMessage(cancelled + " " + getResourceBundle().getString("notes_cancelled")
                               + "," 
                               + errors + " " + getResourceBundle().getString("errors") + ".");                                   
            // The commit covers the successful cancellations and the follow-up status updates
            // together. If an exception reaches the outer catch, nothing is committed.
            trans.commit();        
        } catch (Exception e) {
            proxyPL.setMessage(getResourceBundle().getString("msgFailedToCancelled")+" "+e.getMessage());            
            ExceptionHandlerServer.handle(e);
        } finally {
            // The transaction is released in every path, including when it was never obtained and
            // is still null.
            TransactionManager.getInstance().releaseTransaction(trans);
            proxyPL.endProcess(getSession());
        }
    }
    
    @Override
    public ArrayList getAllOnSiteInventoryAdjustmentsPerDP(long ldate, long distribPointID) throws ServerArchipelException {
        Date date = ABSUtil.fromLongToDate(ldate);
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdOnSiteInventoryAdjustment.
                                  getAllOnSiteInventoryAdjustmentsPerDP(trans, date, distribPointID);            
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }
    
    @Override
    public void updateOnSiteInventories(ArrayList lines) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());            
            try {
                pdOnSiteInventoryAdjustment.updateOnSiteInventories(trans, lines); 
            } catch(RecordChangedException ex) {
                // The exception is rethrown with the same update info so the outer catch rolls
                // back before it propagates.
                throw new RecordChangedException(ex.getPOUpdateInfo());
            }
            trans.commit();
        } catch (ServerArchipelException ex) {
            // Rollback is only possible once the transaction exists. If obtaining it failed, trans
            // is still null.
            if (trans != null) trans.rollback();
            throw ex;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }
    
    @Override
    public boolean existsOutstandingStraightEvenReturns(long routeStopID, long customerID) throws ServerArchipelException{
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdStraightEvenReturn.
                                    existsOutstandingStraightEvenReturns(trans, routeStopID, customerID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }        
    }
    
    @Override
    public boolean existsOutstandingStraightEvenReturns(long businessUnitID, long dipID, 
                                                        long productID,long sizeID,
                                                        long finMethID, long deliverySchemeID)
                                                        throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdStraightEvenReturn.
                                    existsOutstandingStraightEvenReturns(trans, businessUnitID,
                                                                         dipID, productID,sizeID,
                                                                         finMethID, deliverySchemeID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }
    
    public boolean existsStraightEvenReturnsForRouteControl(long routeControlID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdStraightEvenReturn.
                                    existsStraightEvenReturnsForRouteControl(trans, routeControlID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }
    
    public boolean existsMovedStopsForRouteControl(long routeControlID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdStop.existsMovedStopsForRouteControl(trans, routeControlID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }
    
    @Override 
    public ArrayList<PackingNote> getNotAssignedDelNotes(RouteControl routeControl) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdPackingNote.getNotAssignedDelNotes(trans, routeControl);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }
    
    @Override
    public void assignPackingNotesToRC(RouteControl routeControl, ArrayList packingNotes) throws ServerArchipelException {
        Transaction trans = null;
        // The module check is done once per call, not once per note.
        boolean hasRESIDENTDELNOTE = AppServer.getInstance().hasModule("RESIDENTDELNOTE");
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());            
            Iterator it = packingNotes.iterator();
            while (it.hasNext()) {
                PackingNote packingNote = (PackingNote)it.next();
                pdStop.loadInfo(trans, packingNote.getStop());                
                packingNote.getStop().setRouteControl(routeControl);
                
                //if stop services = 1, reset them to 0 before updating the packingnote with the stop
                if (packingNote.getStop().getServices() == 1) {
                    packingNote.getStop().setServices(0);
                    pdStop.store(trans, packingNote.getStop());
                }
                
                pdPackingNote.updatePackingNoteWithStopForDelivery(trans, packingNote.getID(), packingNote.getStop());  
                if (hasRESIDENTDELNOTE) {
                    long origin = HelperService.getIDByCode(trans, "PACKINGNOTE",
                                                              "PACKINGNOTE_ID",
                                                              "ORIGIN",                                                         
                                                              Long.valueOf(packingNote.getID()));
                    // Only notes with origin 13 have client delivery notes that must follow them
                    // to the new stop.
                    if (origin == 13L) {                                                                
                        pdClientDeliveryNote.updateAllCDNsBelongingToPN(trans, packingNote.getStop(),
                                                                        packingNote.getID());
                    }                          
                }
            }
            // The route control is reloaded after all stops are reassigned, so the packing-status
            // update works from its current state.
            pdRouteControl.loadInfo(trans, routeControl);
            pdRouteControl.updatePackingStatusForRouteControlAfterMovedIN_OUT_CANCEL_Stop(trans,routeControl,true);
            trans.commit();
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }
    
    @Override
    public ArrayList getWeightsForReport(long minCust, long maxCust, long minDep, long maxDep,
                                         String minWCat, String maxWCat, long lminDate, 
                                         long lmaxDate, boolean showDepartments) throws ServerArchipelException{
        Date minDate = ABSUtil.fromLongToDate(lminDate);
        Date maxDate = ABSUtil.fromLongToDate(lmaxDate);
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdWeighingHistory.
                                    getWeightsForReport(trans, minCust, maxCust, minDep, maxDep,
                                                        minWCat, maxWCat, minDate, maxDate,
                                                        showDepartments);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }
    
    @Override
    public String getRouteListInstructions(long routeStopID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());                      
            return pdRouteStop.getRouteListInstructions(trans, routeStopID);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);    
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        // Reached only when an exception was handled without being rethrown. The caller then gets
        // an empty string.
        return "";
    }
    
    /**
     * Orders packing notes by delivery point ID, in ascending order. Both notes must have a
     * delivery point, because null is not handled.
     */
    private static class MyPNComparator implements Comparator {
        MyPNComparator() {
        }
        public int compare(Object o1, Object o2) {
            DeliveryPoint delPoint1 = ((PackingNote)o1).getDeliveryPoint();
            DeliveryPoint delPoint2 = ((PackingNote)o2).getDeliveryPoint();
            return Long.compare(delPoint1.getID(), delPoint2.getID());
        }
    }
    
    @Override
    public boolean existsBulkPackingNotes(long customerID, long departmentID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            return pdPackingNote.existsBulkPackingNotes(trans, customerID, departmentID);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);    
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        // The fallback result when the exception handler returns normally.
        return false;
    }
    
    @Override
    public void checkOnSiteInvLimit(long customerID, long productID, long sizeID,
                                    long finishingMethodID, int qty, long ldate) throws ServerArchipelException {
        Date date = ABSUtil.fromLongToDate(ldate);                            
        Transaction trans = null;
        try {
            trans = 
                TransactionManager.getInstance().getTransaction(this.getSession());
            deliveryService.checkOnSiteInvLimit(trans, customerID,
                                                productID, sizeID, 
                                                finishingMethodID, qty,
                                                date);
        } finally { 
            TransactionManager.getInstance().releaseTransaction(trans);
        }        
    }
    
    @Override
    public ArrayList getAllPackingNotesForCombo(SelectionCriteria sc) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());                      
            return pdPackingNote.getCollectionForCombo(trans,sc);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }        
    }
    
    @Override
    public PersistentObject addBinDeliveryNote(long bulkNoteID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());                      
            PackingNote pnTmp = new PackingNote(bulkNoteID);
            pdPackingNote.loadInfo(trans, pnTmp);
            pdStatus.loadInfo(trans,pnTmp.getStatus());
            // The bin note starts as a copy of the bulk note, then gets a link back to it, origin
            // 7, status "20" and note number 0. The email flag is turned off.
            PackingNote binNote = (PackingNote)pnTmp.makeCopy();
            binNote.setBulkPackingNoteID(pnTmp.getID());
            binNote.setOrigin(7);
            binNote.setStatus(deliveryService.getStatus(trans,"PN","20"));
            binNote.setNoteNumber(0L);
            binNote.setCreationTimestamp(new Timestamp(System.currentTimeMillis()));
            binNote.setEmailMayBeSent(false);
            
            ArrayList lines = pdPackingNoteLine.loadAll(trans, bulkNoteID);
            if (lines != null) {
                Iterator it = lines.iterator();
                while(it.hasNext()) {
                    PackingNoteLine pnl = (PackingNoteLine) it.next();
                    // The lines are taken from the bulk note, with all amounts set to zero and
                    // flagged 'I'. They are then inserted under the new bin note instead of
                    // updating the originals.
                    pnl.setToBeDeliveredAmount(0);
                    pnl.setDeliveredAmount(0);
                    pnl.setStandardAmount(0);
                    pnl.setVariationAmount(0);
                    pnl.setDbFlag('I');
                }
            }
            binNote.setAllPackingNoteLines(lines);         
            binNote.setID(pdPackingNote.create(trans, binNote));
            // The timestamp is read back after creation so the returned note can pass the change
            // check on a later update.
            POUpdateInfo po = PersistenceDelegate.getPOUpdateInfo(trans, "PACKINGNOTE", binNote.getID(), 
                                                                  getSession().getLocale());
            binNote.setTimestamp(po.getTimestamp());
            // A bulk note still in status "10" moves to the bin note's status "20" once its first
            // bin note exists.
            if (pnTmp.getStatus().getCode().equals("10")) {
                pnTmp.setStatus(binNote.getStatus());
                pdPackingNote.store(trans, pnTmp);
            }
            trans.commit();
            return binNote;            
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }
    
    @Override
    public void cancelBinPackingNote(long packingnoteID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            Status status = deliveryService.getStatus(trans, "PN", "40");
            PackingNote pn = new PackingNote(packingnoteID);
            pdPackingNote.loadInfo(trans, pn);
            // The bulk ID is read before cancelling, so the bulk lines can be synchronized
            // afterwards.
            long bulkNoteID = pn.getBulkPackingNoteID();
            new DeliveryNoteProcessing(getSession(),trans).
                                                           cancelPackingNote(trans,null,pn,status.getID(),false);
            ArrayList lines = pdPackingNoteLine.loadAll(trans, packingnoteID);
            if (lines != null) {
                Iterator it = lines.iterator();
                while(it.hasNext()) {
                    PackingNoteLine pnl = (PackingNoteLine) it.next();
                    // Each bin line triggers a resync of the matching bulk line, keyed by product,
                    // size and finishing method.
                    pdPackingNoteLine.
                                                   synchronizeBulkPackingNoteLine(trans, bulkNoteID,
                                                                                  pnl.getProduct().getID(), 
                                                                                  pnl.getSizeDefinition().getID(),
                                                                                  pnl.getFinishingMethod().getID());
                }
            }
            trans.commit();
        } catch (Exception e) {
             if (trans != null) trans.rollback();
             ExceptionHandlerServer.handle(e);    
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }
    
    @Override
    public long addContainer(Container obj) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());                      
            
            Container container = (Container) obj;
            container.setID(pdContainer.create(trans, obj));
            
            /*Create containerscan - 550*/
            ContainerScan containerScan = container.makeScan(getSession().toUserSession(), AppServer.getInstance().getTransactionTypeID("550", getSession().getLocale()));
            pdContainerScan.create(trans, containerScan);
            trans.commit();
            
            return container.getID();
         } catch (Exception e) {     
            ExceptionHandlerServer.handle(e);    
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        // A value of -1 is returned only when the exception handler did not rethrow.
        return -1;
    }
    
    @Override
    public void updateContainer(Container container) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());                      
            pdContainer.store(trans, container);
            
            /*Create containerscan - 580*/
            ContainerScan containerScan = container.makeScan(getSession().toUserSession(), AppServer.getInstance().getTransactionTypeID("580", getSession().getLocale()));
            pdContainerScan.create(trans, containerScan);
            trans.commit();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);    
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }    
}
