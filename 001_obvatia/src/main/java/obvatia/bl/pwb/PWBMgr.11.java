package obvatia.bl.pwb;

import obvatia.bl.GenericManager;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.pwb.IPDBatch;
import obvatia.dal.pwb.IPDBatchPickUp;
import obvatia.dal.pwb.IPDClientDeliveryNote;
import obvatia.dal.pwb.IPDClientDeliveryNoteLineScan;
import obvatia.dal.pwb.IPDClientDeliveryNoteSpecCharge;
import obvatia.dal.pwb.IPDClientRentAdjustment;
import obvatia.dal.pwb.IPDCustomerResidentialSettings;
import obvatia.dal.pwb.IPDNoBudgetClient;
import obvatia.dal.pwb.IPDPresortBatch;
import obvatia.dal.pwb.IPDResidentialRent;
import obvatia.dal.pwb.IPDUniqueResidentialItemFlag;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class PWBMgr extends GenericManager implements IPWBMgr
{
    private transient IPDCustomerResidentialSettings pdCustomerResidentialSettings;
    private transient IPDCustomer pdCustomer;
    private transient IPDUniqueResidentialItemFlag pdUniqueResidentialItemFlag;
    private transient IPDClientDeliveryNoteLineScan pdClientDeliveryNoteLineScan;
    private transient IPDClientDeliveryNote pdClientDeliveryNote;
    private transient IPDBatch pdBatch;
    private transient IPDClientDeliveryNoteSpecCharge pdClientDeliveryNoteSpecCharge;
    private transient IPDPresortBatch pdPresortBatch;
    private transient IPDResidentialRent pdResidentialRent;
    private transient IPDClientRentAdjustment pdClientRentAdjustment;
    private transient IPDNoBudgetClient pdNoBudgetClient;
    private transient IPDBatchPickUp pdBatchPickUp;

    /**
     * Nothing is written and no commit is made when the list is null or empty, or when the
     * delivery note is null.
     */
    public void addClientDeliveryNoteSpecChargesList(ArrayList clientDeliveryNoteSpecChargesList, ClientDeliveryNote cdn) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            if (clientDeliveryNoteSpecChargesList !=null && clientDeliveryNoteSpecChargesList.size() > 0 && cdn != null) {
                Iterator it = clientDeliveryNoteSpecChargesList.iterator();
                while (it.hasNext()) {
                    ClientDeliveryNoteSpecCharge cdnsp = (ClientDeliveryNoteSpecCharge) it.next();
                    // Each charge is linked to the given delivery note before it is created, so
                    // all the rows belong to that note.
                    cdnsp.setClientDeliveryNote(cdn);
                    pdClientDeliveryNoteSpecCharge.create(trans, (ClientDeliveryNoteSpecCharge)cdnsp);        
                }
                // One commit covers all the charges, so a failure on any one of them rolls back
                // every charge in the list.
                trans.commit();
            }
        } catch(Exception ex) {
            if(trans!=null) {
                trans.rollback();
            }
            ExceptionHandlerServer.handle(ex);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }          
    }	

    /**
     * This read and the reads below use a session transaction only for the query. They never
     * commit, and they release the transaction in finally.
     */
    public ArrayList<ClientRentAdjustment> loadAllForClientRentAdjustmentsScreen(long clientID, long productID, long sizeID, long finMethID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            return pdClientRentAdjustment.loadAllForClientRentAdjustmentsScreen(trans, clientID, productID, sizeID, finMethID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public boolean existsClientRentAdjustment(long customerID, long productID, long sizeID, long finMethodID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            return pdClientRentAdjustment.existsClientRentAdjustment(trans, customerID, productID, sizeID, finMethodID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }
    
    public ArrayList<ClientRentAdjustmentView> loadResidentialRentForNewClient(long customerID, long dateActive) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            // dateActive arrives as a long and is converted to a Date before the lookup.
            return pdResidentialRent.loadResidentialRentForNewClient(trans, customerID, ABSUtil.fromLongToDate(dateActive));
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }   
    
    public ArrayList loadResidentialRentProducts(long customerID, long dateActive) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            return pdResidentialRent.loadResidentialRentProducts(trans, customerID, ABSUtil.fromLongToDate(dateActive));
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }
    
    public ClientRentAdjustmentView loadClientRentAdjustmentView(long id) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            return pdClientRentAdjustment.loadClientRentAdjustmentView(trans, id);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }
    
    public ArrayList loadResidentialRentSizeDefinitionsForProduct(long customerID, long dateActive, long productID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            return pdResidentialRent.loadResidentialRentSizeDefinitionsForProduct(trans, customerID, 
            ABSUtil.fromLongToDate(dateActive), productID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }
    
    public ArrayList loadResidentialRentFinMethodsForProductAndSize(long customerID, long dateActive, long productID, long sizeID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            return pdResidentialRent.loadResidentialRentFinMethodsForProductAndSize(trans, customerID, 
                    ABSUtil.fromLongToDate(dateActive), productID, sizeID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }        
    }
    
    /**
     * The check is delegated with the adjustment ID and quantity, so the existing adjustment can
     * be taken into account along with the new quantity.
     */
    public boolean verifyNegativeRent(long clientID, long productID, long sizeID, long finMethodID, long dateActive, 
                                        long clientRentAdjID, int qty) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            return pdClientRentAdjustment.verifyNegativeRent(trans, clientID, productID, sizeID, finMethodID, 
            ABSUtil.fromLongToDate(dateActive), clientRentAdjID, qty);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        } 
    }
    
    public ClientRentAdjustment loadClientRentAdjustment(long id) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            return pdClientRentAdjustment.loadClientRentAdjustment(trans, id);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }            
    }
    
    public double findPriceForClientRentAdjustment(long productID, long sizeID, long finishMethID, long customerID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            return pdClientRentAdjustment.findPriceForClientRentAdjustment(trans, productID, sizeID, finishMethID, customerID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }          
    }
    
    /**
     * This looks up the customer linked to the invoice number for the end-user price list.
     */
    public long getCustomerForEndUserPriceListDefined(long invoiceNumber) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            return pdCustomerResidentialSettings.getCustomerForEndUserPriceListDefined(trans, invoiceNumber);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }         
    }
    
    public ArrayList<NoBudgetClient> getAllNoBudgetClient(long clientID, long parentID, long departmentID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            return pdNoBudgetClient.getAllNoBudgetClient(trans, clientID, parentID, departmentID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }
    
    /**
     * The pick-up date comes back as a Date and is returned to the client as a long.
     */
    public long determinePickUpDateForBPU(long cdnbatchID, long cdncustomerlinkID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            return ABSUtil.fromDateToLong(pdBatchPickUp.determinePickUpDateForBPU(trans, cdnbatchID, cdncustomerlinkID));
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }   
    }
    
    /**
     * The list is returned after the transaction has been released, and it is null only if the
     * load returned null.
     */
    public ArrayList loadCustomerDeliveryDays(long customerID, int typeOfMerchandise) throws ServerArchipelException {
        Transaction trans = null;
        ArrayList deliveryDaysList = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            deliveryDaysList = pdCustomer.loadDeliveryDays(trans, customerID, typeOfMerchandise);
         } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return deliveryDaysList;
    }
    
    public ArrayList determineDayDescriptionsForBPU(long bpulanguageID) throws ServerArchipelException {
        Transaction trans = null;
        ArrayList dayDescriptions = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            dayDescriptions = pdBatchPickUp.determineDayDescriptionsForBPU(trans, bpulanguageID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return dayDescriptions;
    }
    
    /**
     * The creation is committed right away in its own transaction.
     */
    public void createBPU(BatchPickUp batchPickUp) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            pdBatchPickUp.create(trans, batchPickUp);
            trans.commit();
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }        
    }
    
    /**
     * The store is committed right away in its own transaction.
     */
    public void storeBPU(BatchPickUp batchPickUp) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            pdBatchPickUp.store(trans,batchPickUp);
            trans.commit();
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        } 
    }
    
    /**
     * For each item, only the flags it does not already carry are stored, and all items share one
     * transaction and one commit.
     */
    public void storeFlagsOfAllUniqueResidentialItem(ArrayList uniqueResidentialItems,ArrayList flags) throws ServerArchipelException {
        Transaction trans = null;
        try{   
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            Iterator it= uniqueResidentialItems.iterator();
            while(it.hasNext())
            {
                UniqueResidentialItem ui= (UniqueResidentialItem)it.next();
                ArrayList uifList = ui.getAllUniqueResidentialItemFlags();
                // Each item gets a fresh copy of the flags, because the matching below removes
                // entries and must not change the list the next item starts from.
                ArrayList flagCopy = new ArrayList(flags.size());
                flagCopy.addAll(flags);
                Iterator itUIFlags= uifList.iterator();
                while(itUIFlags.hasNext())
                {
                    UniqueResidentialItemFlag uif= (UniqueResidentialItemFlag)itUIFlags.next();
                    Iterator itFlags = flagCopy.iterator();
                    while (itFlags.hasNext())
                    {
                        UniqueResidentialItemFlag uif1 = (UniqueResidentialItemFlag)itFlags.next();
                        // Matching is by ID. For example, with flags 3, 5 and 7 and an item that
                        // already has 5, only 3 and 7 are left to store.
                        if (uif.getID() == uif1.getID()) itFlags.remove();
                    }
                }
                // An item that already carries every flag gets no storeAll call.
                if (flagCopy != null && flagCopy.size() >= 1) pdUniqueResidentialItemFlag.storeAll(trans, ui.getID(),flagCopy);
            }
            trans.commit(); 
        }
        catch (Exception e)
        {
            // Any failure on any item rolls back the flags already stored for earlier items before
            // the exception is handled.
            if (trans!=null)
            {
                trans.rollback();
            }
            ExceptionHandlerServer.handle(e);
        }
        finally
        {
            if (trans!= null)
            {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
		
    }
    
    public ArrayList getAllBatchesMinInfo(SelectionCriteria sc) throws ServerArchipelException {
          Transaction trans = null;
          try{ 
              trans = TransactionManager.getInstance().getTransaction( this.getSession());
              return pdBatch.getAllBatchesMinInfo(trans, sc);      
          }finally{
              TransactionManager.getInstance().releaseTransaction(trans);
          }
    }
    
    public ClientDeliveryNote getClientDelNoteForEmptyBox(long clientID, long batchID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction( this.getSession());
            return pdClientDeliveryNote.getClientDelNoteForEmptyBox(trans, clientID, batchID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }
    
    /**
     * This adds 1 to the EMPTIED column of the delivery note instead of setting a fixed value, so
     * each call raises the count by one more.
     */
    public void updateEmptiedClientDeliveryNote(long id) throws ServerArchipelException{
        Transaction trans = null;
        try{ 
            trans = TransactionManager.getInstance().getTransaction( this.getSession());
            pdClientDeliveryNote.updateByAddingToColumn(trans,"CLIENTDELIVERYNOTE", "CLIENTDELIVERYNOTE_ID",  id, "EMPTIED", 1);
            trans.commit();
        }finally{
            if (trans != null)
            {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }        
    }
    
    public boolean existsCustomersInBatchForCustomerStickersPrinting(long batchID) throws ServerArchipelException {
        Transaction trans = null;
        try{ 
            trans = TransactionManager.getInstance().getTransaction( this.getSession());
            return pdBatch.existsCustomersInBatchForCustomerStickersPrinting(trans, batchID);            
        }finally{
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    
    /**
     * Updating the client delivery notes and generating the residential delivery notes run in one
     * transaction, and the commit comes only after both have run.
     */
    public ArrayList generateResidentialDeliveryNotesForBatch(CallbackObject progress, Batch batch, int presortNumber) throws ServerArchipelException {
        ProxyCallbackProgressListener proxyPL = null;
        if(progress != null) proxyPL = new ProxyCallbackProgressListener(progress);
        ArrayList rdns = null;
        Transaction trans = null;
        try {
            if (proxyPL != null) proxyPL.startProcess();
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // The bar has a single unit, which is counted only after the commit has succeeded.
            if (proxyPL != null) proxyPL.setNoOfUnitsBar(1);
            //*** 1. update ClientDeliveryNote of batch, presort.
            ClientDeliveryNoteProcessing clientDeliveryNoteProcessing = new ClientDeliveryNoteProcessing(getSession());
            clientDeliveryNoteProcessing.updateClientDeliveryNotesForBatch(trans, batch, presortNumber, null);
            //*** 2. generate residential delivery notes for Batch, presort.
            rdns = clientDeliveryNoteProcessing.generateResidentialDeliveryNotesForBatch(trans, proxyPL, batch, presortNumber);
            trans.commit();
            if (proxyPL != null) proxyPL.incrementBar();
        }
        catch(ProcessCancelledException e)
        {
            // If the process is cancelled during generation, rdns is still null, so the caller
            // gets null.
            return rdns;
        }
        catch(Exception e)
        {
            // Other failures are only logged and not rethrown. The caller receives rdns, which is
            // null unless generation had already returned before the failure.
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
        }
        finally{
           if(trans!=null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }  
            // The progress process is always ended, even after a cancel or an error, so the client
            // side is not left waiting.
            if(proxyPL != null) proxyPL.endProcess(getSession());
        }
        return rdns;
    }
    
    /**
     * This works like the overload above, but it passes a specific delivery date to both steps and
     * also passes the close and print choices to generation.
     */
    public ArrayList generateResidentialDeliveryNotesForBatch(CallbackObject progress, Batch batch, int presortNumber, long lSpecificDelDate, boolean closeBatchNow, boolean printCDN, boolean printRDN) throws ServerArchipelException {
        // The client sends the date as a long, and it is converted here before use.
        Date specificDelDate = ABSUtil.fromLongToDate(lSpecificDelDate);
        ProxyCallbackProgressListener proxyPL = null;
        if(progress != null) proxyPL = new ProxyCallbackProgressListener(progress);
        ArrayList rdns = null;
        Transaction trans = null;
        try {
            if (proxyPL != null) proxyPL.startProcess();
            trans = TransactionManager.getInstance().getTransaction(getSession());            
            //*** 1. update ClientDeliveryNote of batch, presort.
            ClientDeliveryNoteProcessing clientDeliveryNoteProcessing = new ClientDeliveryNoteProcessing(getSession());
            clientDeliveryNoteProcessing.updateClientDeliveryNotesForBatch(trans, batch, presortNumber, specificDelDate);
            //*** 2. generate residential delivery notes for Batch, presort.
            rdns = clientDeliveryNoteProcessing.generateResidentialDeliveryNotesForBatch(trans, proxyPL, batch, closeBatchNow, printCDN, printRDN, presortNumber, specificDelDate);
            trans.commit();
        }
        catch(ProcessCancelledException e){
            // A cancel returns the rdns value as it stands, which is null when generation did not
            // finish.
            return rdns;
        }
        catch(Exception e){
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
        }
        finally{
           if(trans!=null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }  
            if(proxyPL != null) proxyPL.endProcess(getSession());
        }
        return rdns;
    }
    
    /**
     * This runs only the update step, committed in its own transaction. A cancel is ignored, and
     * other failures are only logged.
     */
    public void updateClientDeliveryNotesForBatch(Batch batch, int presortNumber, long lSpecificDelDate) throws ServerArchipelException {
        Date specificDelDate = ABSUtil.fromLongToDate(lSpecificDelDate);
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());            
            //*** 1. update ClientDeliveryNote of batch, presort.
            ClientDeliveryNoteProcessing clientDeliveryNoteProcessing = new ClientDeliveryNoteProcessing(getSession());
            clientDeliveryNoteProcessing.updateClientDeliveryNotesForBatch(trans, batch, presortNumber, specificDelDate);
            trans.commit();
        }
        catch(ProcessCancelledException e){
        }
        catch(Exception e){
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
        }
        finally{
           if(trans!=null) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }  
        }
    }
    

    /**
     * This returns null when no presort batch exists for the batch and presort number, or when
     * loading it fails after the error has been handled.
     */
    public PresortBatch getPresortBatch(long batchID, int presortNumber) throws ServerArchipelException {
        Transaction trans = null;
        try{  
            trans = TransactionManager.getInstance().getTransaction( this.getSession()); 
            long id = pdPresortBatch.getUniquePresortBatch(trans,batchID, presortNumber);
            // A non-positive id means no unique presort batch was found.
            if (id<=0) return null;
            PresortBatch pb = new PresortBatch( id);
            pdPresortBatch.loadInfo(trans,pb);
            return pb;       
        }catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        }finally{
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }
    
    public boolean isPresortBatchClosed(long batchID, int presortNumber) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());            
            return pdPresortBatch.isPresortBatchClosed(trans,batchID, presortNumber);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }       
    }
    
    public boolean isPresortDefinedForCustomer(long customerId, int presortNumber) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());            
            return pdPresortBatch.isPresortDefinedForCustomer(trans,customerId, presortNumber);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }        
    }
    
    public boolean existPresortBatchesNotClosed(long batchID, int presortNumber) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());            
            return pdPresortBatch.existPresortBatchesNotClosed(trans,batchID, presortNumber);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }          
    }
    
    public boolean checkPresortBatchesNotClosed(long batchID, int presortNumber) throws ServerArchipelException {
    	Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession()); 
            
            // The constant "0 = 0" clause gives the statement a WHERE so that the
            // SelectionCriteria conditions below can be appended to it.
            String sqlStatement = "select count(*) from presortbatch where 0 = 0";
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("batch_id", 1, Long.valueOf(batchID), 9);
            sc.addCondition("presortnumber", 2, Integer.valueOf(presortNumber), 9);
            BigDecimal nrPb = (BigDecimal) pdPresortBatch.selectOneColumnGeneric(trans, sqlStatement, sc);
            // No presort batch rows for this batch and presort means false here, so a presort that
            // was never created does not count as closed.
            if(nrPb == null || nrPb.intValue() == 0) return false;
            
            // True only when rows exist and none of them is still open.
            return (pdPresortBatch.existPresortBatchesNotClosed(trans,batchID, presortNumber) == false);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }      	
    }
    
    /**
     * This resolves a scanned code to its scan info. When asked, it also fills in the inscan batch
     * ID.
     */
    public URIScanInfo getURIForScanID(String idCode,boolean loadInscanBatch) throws ServerArchipelException{
        Transaction trans=null;
        try {
            trans=TransactionManager.getInstance().getTransaction(getSession());
            PWBProcedures pwbProcedures = new PWBProcedures(getSession());
            URIScanInfo uisi =pwbProcedures.getURIforINSCAN(trans, idCode);
            if (loadInscanBatch)
            {
                Batch inscanBatch = pdClientDeliveryNoteLineScan.getInscanBatch(trans, uisi.getId());
                // The inscan batch ID is left unset when no inscan batch is found for the scanned
                // item.
                if (inscanBatch!=null)
                    uisi.setInscanBatchID(inscanBatch.getID());
            }
            return uisi;
        } 
        finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }
    
    /**
     * Only batches of the session's current business unit, for the customer of the scanned item,
     * are returned.
     */
    public ArrayList getBatchesForScanID(URIScanInfo uisi, int year, int week, int absDayOfWeek, ArrayList possibleStatuses, boolean forSoilScanID) throws ServerArchipelException
    {
        Transaction trans=null;
        ArrayList batches = null;
        
        // The transaction is obtained outside the try block, so if getting it fails, there is
        // nothing to release.
        trans=TransactionManager.getInstance().getTransaction(getSession());
        try
        {
            batches = pdBatch.getAllBatchesForTS(trans,getSession().getCurrentBusinessUnit().getID(), year, week, absDayOfWeek, possibleStatuses, null, uisi.getCustomerID(), forSoilScanID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return batches;
    }
}
