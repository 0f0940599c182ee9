package obvatia.dal.garment;

import obvatia.bl.MethodObject;
import obvatia.bl.garment.PurchaseRequisition;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.product.AggSupplierOrderingTerms;
import obvatia.bl.product.AggSupplierPriceTerms;
import obvatia.bl.product.AggSupplierProduct;
import obvatia.bl.product.AggSupplierProductSize;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDAggSupplierOrderingTerms;
import obvatia.dal.product.IPDAggSupplierPriceTerms;
import obvatia.dal.product.IPDAggSupplierProduct;
import obvatia.dal.product.IPDAggSupplierProductSize;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ResourceBusyException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.HelperTools;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * This is the processing that creates all purchase requisitions needed to
 * replenish the required qtyAvailable and gets invoked from a button on the PurchaseRequisition list form.
 */
public class PurchaseRequisitionProcessing extends MethodObject{
    /**
     * Taken from the application server when the object is built; its user profile decides
     * ownership checks in calculatePurchaseRequisitions and the creation-user filter in
     * updateMakeUpPREQPrice.
     */
    private Session session;
    /**
     * Message and label bundle, loaded in the session user's language; every text sent to the
     * listener or the log comes from it.
     */
    private ABSResourceBundle res;	
    /**
     * Requisition data access: builds the new requisitions, reads existing ones, creates, stores
     * and reloads them for logging.
     */
    private IPDPurchaseRequisition pdPurchaseRequisition;
    /**
     * Writes the links between a requisition ID and the comma-joined work-order line IDs it
     * covers; the WOLE counterpart below does the same for the emblem IDs.
     */
    private IPDBackOrderRequisitionWOL pdBackOrderRequisitionWOL;
    private IPDBackOrderRequisitionWOLE pdBackOrderRequisitionWOLE;
            
    /**
     * Used only to look up the legal entity of the selected stock room.
     */
    private IPDStockRoom pdStockRoom;
    /**
     * Supplier product size and product are loaded through these two before any ordering or price
     * terms are read.
     */
    private IPDAggSupplierProductSize pdAggSupplierProductSize;
    private IPDAggSupplierProduct pdAggSupplierProduct;
    /**
     * Queried by the fill methods with a SelectionCriteria that picks the terms level and, for
     * prices, the delivery days, prewash, unique coding and quantity.
     */
    private IPDAggSupplierOrderingTerms pdAggSupplierOrderingTerms;
    private IPDAggSupplierPriceTerms pdAggSupplierPriceTerms;   

    /**
     * Used only by saveManualPurchaseRequisition to find or create the stock definition and
     * per-grade reservation.
     */
    private IPDStockDefinitionPerItem pdStockDefinitionPerItem;
    private IPDStockReservationPerGrade pdStockReservationPerGrade; 
    
    /**
     * Runs the work-order replenishment step before any purchase requisition is built.
     */
    private WorkOrderReplenismentProcessing woReplProcess;         
    
    /**
     * Log types passed to writeLog; each picks the listener channel (message, warning, error) and
     * the text prefix.
     */
    private static final int LOG_CREATION = 0;
    private static final int LOG_UPDATE = 1;
    private static final int LOG_SKIPED = 2;
    
    /**
     * SPACE separates the prefix from the detail text in log entries.
     */
    private static final String SPACE = " ";
    /**
     * Appended after every log line; writeLog text already ends with it, so entries in the file
     * are separated by an empty line.
     */
    private static final String NEWLINE = "\r\n";    
    /**
     * Base name of the log file; createLogFile adds the time mask and ".log".
     */
    private static final String PROCESSING_FILE_NAME = "GeneratePurchaseRequisitions";
    
    /**
     * Writer for the current run only: opened at the start of generatePurchaseRequisitions and
     * closed in its finally block; the show methods skip file output while it is null.
     */
    private FileWriter logProcessing = null;
    /**
     * Static, so it holds the mask of the last log file created by any instance in this JVM;
     * createLogFile compares against it to avoid reusing a name.
     */
    private static String lastLogMask = "";
    /**
     * Produces date, an underscore, hour, a literal h and minutes, so names differ only per
     * minute.
     */
    protected final static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");
    
    /**
     * Session and language are fixed here, so one instance belongs to the user who was current
     * when it was built.
     */
    public PurchaseRequisitionProcessing() {
        this.session = AppServer.getCurrentSession();
        this.res = ABSResourceBundle.getBundle("PurchaseRequisition_Res", ABSUtil.getLocale(session.getCurrentLanguage().getCode()));
        this.woReplProcess = new WorkOrderReplenismentProcessing();        
    }

    /**
     * Reads the stock room and optional merchandise type from sc, builds and reconciles
     * requisitions, then creates and updates them within trans. Errors are reported to the
     * listener and logged instead of thrown, except where the inner handlers throw; the finally
     * block always closes the log and ends the process on the listener.
     */
    public void generatePurchaseRequisitions(CallbackObject pl, Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
        // The proxy wraps the client callback; all progress, messages and the end of the process
        // go through it.
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);

        try {
            proxyPL.startProcess();
            // The log is opened before any check so that even the early error messages below land
            // in the file.
            logProcessing = new FileWriter(createLogFile(PROCESSING_FILE_NAME));
            
            // The criteria must carry a stockRoom condition whose value is a Long; without one the
            // cast fails and the general catch reports it.
            SelectionCriteria.ConditionObject co = sc.getConditionForField("stockRoom");
            long stockRoomID = (Long)co.value;
            long legalEntityStockRoomID = pdStockRoom.getStockroomLegalEntity(trans, stockRoomID);
            // A stock room with no legal entity (ID zero or below) stops the run after one error
            // message; finally still closes the log and ends the process.
            if (legalEntityStockRoomID <= 0) {
                showErrorMessage(proxyPL, res.getString("msgNoLegalEntity"));
                return;
            }
            
            //Calling the processing method that first creates or updates the work order replenisment requisitions
            woReplProcess.generateWorkOrderReplenishment(trans, stockRoomID);
                        
            // Both lists start empty so a type that skips one build still leaves a non-null list
            // for the checks and loops below.
            ArrayList<PurchaseRequisition> purchaseRequisitionInfoWOLEmblem = new ArrayList<>();
            ArrayList<PurchaseRequisition> purchaseRequisitionInfoWOL = new ArrayList<>();
     
            co = sc.getConditionForField("typeOfMerchandise");
            // Value 4 builds only the emblem list, any other value builds only the plain list, and
            // no condition builds both.
            if (co == null || (Integer) co.value == 4) {
                purchaseRequisitionInfoWOLEmblem = pdPurchaseRequisition.buildWOLEmblemPurchaseRequisitions(trans, legalEntityStockRoomID, sc);
            }
            if (co == null || (Integer) co.value != 4) {
                purchaseRequisitionInfoWOL = pdPurchaseRequisition.buildWOLPurchaseRequisitions(trans, legalEntityStockRoomID, sc);
            }
            // Nothing new to order ends the run with a message before existing requisitions are
            // read.
            if (purchaseRequisitionInfoWOLEmblem.isEmpty() && purchaseRequisitionInfoWOL.isEmpty()) {
                showErrorMessage(proxyPL, res.getString("msgNoDataToGenerate"));
                return;
            }

            // Existing requisitions matching the same criteria, one list per kind; either may be
            // null, which the checks below allow for.
            ArrayList<PurchaseRequisition> existingPurchaseReqWOL = pdPurchaseRequisition.getExistingPurchaseRequisitionsWOL(trans, sc);
            ArrayList<PurchaseRequisition> existingPurchaseReqWOLEmblem = pdPurchaseRequisition.getExistingPurchaseRequisitionsWOLEmblem(trans, sc);
            //collects the preqs that were created by other users
            ArrayList<PurchaseRequisition> createdByOtherUserPurchaseReq = new ArrayList<>();
            // The copy is taken before calculatePurchaseRequisitions prunes the plain existing
            // list, so it still holds every existing plain requisition; the emblem merge below
            // folds into this copy.
            ArrayList<PurchaseRequisition> existingPurchaseReqWOLForEmblem = copyPurchaseRequisitions(existingPurchaseReqWOL);
            // After these calls each existing list keeps only requisitions that match a new one
            // and may be changed by this user, and the matched new ones are gone from the new
            // lists.
            if (existingPurchaseReqWOL != null && !existingPurchaseReqWOL.isEmpty()) {
                calculatePurchaseRequisitions(purchaseRequisitionInfoWOL, existingPurchaseReqWOL, createdByOtherUserPurchaseReq);
            }
            if (existingPurchaseReqWOLEmblem != null && !existingPurchaseReqWOLEmblem.isEmpty()) {
                calculatePurchaseRequisitions(purchaseRequisitionInfoWOLEmblem, existingPurchaseReqWOLEmblem, createdByOtherUserPurchaseReq);
            }
            // Bar size is the sum of the four list sizes as they stand after matching and before
            // the merges.
            proxyPL.setNoOfSubunitsBar(purchaseRequisitionInfoWOL.size() + purchaseRequisitionInfoWOLEmblem.size()
                    + (existingPurchaseReqWOL != null ? existingPurchaseReqWOL.size() : 0)
                    + (existingPurchaseReqWOLEmblem != null ? existingPurchaseReqWOLEmblem.size() : 0));

            // New plain requisitions equal to a new emblem one are added into the emblem one and
            // dropped from the plain list.
            mergeEmblemPurchaseRequisitions(purchaseRequisitionInfoWOL, purchaseRequisitionInfoWOLEmblem);
            // New emblem requisitions equal to an existing plain one are added into that copy and
            // dropped from the emblem list, so they are stored by the update of the copy list
            // rather than created.
            mergeEmblemPurchaseRequisitions(purchaseRequisitionInfoWOLEmblem, existingPurchaseReqWOLForEmblem);

            // Creation runs before any update; each step advances the bar once per requisition.
            createWOLPurchaseRequisitions(proxyPL, trans, purchaseRequisitionInfoWOL);
            createWOLEmblemPurchaseRequisitions(proxyPL, trans, purchaseRequisitionInfoWOLEmblem);
                        
            updatePurchaseRequisitions(proxyPL, trans, existingPurchaseReqWOL);
            updatePurchaseRequisitions(proxyPL, trans, existingPurchaseReqWOLEmblem);
            updatePurchaseRequisitions(proxyPL, trans, existingPurchaseReqWOLForEmblem);
            
            // Requisitions owned by other users are only logged as skipped, never changed.
            if (!createdByOtherUserPurchaseReq.isEmpty()) {
                displayNotProcessedPurchaseRequisitions(proxyPL, trans, createdByOtherUserPurchaseReq);
            }
        } catch (ProcessCancelledException ex) {
            //nothing to do
        } catch (RecordChangedException rcex) {
            // The message names the user and time of the conflicting change when the exception
            // carries that information.
            String msg = res.getString("recChanged");
            if (rcex.getPOUpdateInfo() != null) {
                String sysUserName = AppServer.getInstance().getSysUserName(rcex.getPOUpdateInfo().getSystemUserID());
                String timeStr = "" + new Date(rcex.getPOUpdateInfo().getTimestamp().getTime());
                msg += " " + res.getString("recChangedBy") + " " + sysUserName + " " + res.getString("recChangedAt") + " " + timeStr;
            }
            
            ExceptionHandlerServer.handleWithLogOnly(rcex, msg);
            showErrorMessage(proxyPL, msg);
            return;            
        } catch (Exception ex) {
            // A busy resource gets its own message prefix; all other failures share the generic
            // one, and both append the exception text.
            if (ex instanceof ResourceBusyException) {
                proxyPL.setErrorMessage(res.getString("proxyPL_ErrorMessage2") + ex.getMessage());                  
            } else {
                proxyPL.setErrorMessage(res.getString("proxyPL_ErrorMessage1") + ex.getMessage());
            }
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Generate_PurchaseRequisition"));
        } finally {
             //close the log file
            try {
                // Closing here covers every exit path, including the early returns above.
                if(logProcessing != null)
                    logProcessing.close();
            } catch (Exception ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Error_closing_log"));
            }
            proxyPL.endProcess(session);
        }
    }
    
    /**
     * Returns a new list filled with makeCopy of each element; a null or empty input gives an
     * empty list, never null.
     */
    private ArrayList<PurchaseRequisition> copyPurchaseRequisitions(ArrayList<PurchaseRequisition> purchaseRequisitions) {
        ArrayList<PurchaseRequisition> copiedPurchaseRequisitions = new ArrayList<PurchaseRequisition>();
        if (purchaseRequisitions != null && !purchaseRequisitions.isEmpty()) {
            purchaseRequisitions.stream().forEach((preq) -> {
                copiedPurchaseRequisitions.add((PurchaseRequisition) preq.makeCopy());
            }); 
            return copiedPurchaseRequisitions;
        }
        return copiedPurchaseRequisitions;
    }
                
    /**
     * Completes and creates each new plain requisition, logs it and links its work-order lines. A
     * failure on one requisition goes to ExceptionHandlerServer.handle inside the loop, and the
     * bar is advanced after each item once that call returns.
     */
    private void createWOLPurchaseRequisitions(ProxyCallbackProgressListener proxyPL, Transaction trans, ArrayList<PurchaseRequisition> purchaseRequsitions) throws ServerArchipelException {
        
        Iterator<PurchaseRequisition> it = purchaseRequsitions.iterator();
        while(it.hasNext()){
            PurchaseRequisition pReq = it.next();            
            try {             
                // all the missing parent data fot the new PurchaseRequisition is calculated
                if (pReq.getAggSupplierProductSize() != null) {
                    loadAggSupplierProductSizeInfo(trans, pReq);
                    fillSupplierPurchaseRequisionInfo(trans, pReq);
                    // calculate the quantity
                    fillQtyPurchaseRequisionInfo(trans, pReq);
                    // calculate price
                    fillPricePurchaseRequisionInfo(trans, pReq);
                } else {
                    // Without a supplier product size the by-supplier flags come from the
                    // requisition itself, and only when the supplier type is 1.
                    if (pReq.getPreWash() == 1 && pReq.getSupplier().getSupplierType() == 1) {
                        pReq.setPreWashBySupplier(1);
                    }
                    if (pReq.isCodeUniquely() && pReq.getSupplier().getSupplierType() == 1) {
                        pReq.setCodeUniquelyBySupplier(1);
                    }
                }                              
                // The new ID is needed both for the log lookup and for the back-order links.
                long purchaseRequisitionID = pdPurchaseRequisition.create(trans, pReq);               
                writeLog(proxyPL, trans, LOG_CREATION, purchaseRequisitionID);
               
                // Called with the linked WOL IDs as they are, without the emptiness check used in
                // the emblem variant.
                pdBackOrderRequisitionWOL.createBackOrderRequisitionWOLForPReqExecutionList(trans, purchaseRequisitionID, pReq.getLinkedWOLIDs());
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
            proxyPL.incrementBar();
        }
    }
    
    /**
     * Same flow as createWOLPurchaseRequisitions for emblem requisitions, except the price is
     * filled only for size-level ordering terms and both WOL and WOLE links are written when
     * present.
     */
    private void createWOLEmblemPurchaseRequisitions(ProxyCallbackProgressListener proxyPL, Transaction trans, ArrayList<PurchaseRequisition> purchaseRequsitions) throws ServerArchipelException {
        
        Iterator<PurchaseRequisition> it = purchaseRequsitions.iterator();
        while(it.hasNext()){
            PurchaseRequisition pReq = it.next();            
            try {
                if(pReq.getAggSupplierProductSize() != null) {
                    // all the missing parent data fot the new PurchaseRequisition is calculated
                    loadAggSupplierProductSizeInfo(trans, pReq);
                    fillSupplierPurchaseRequisionInfo(trans, pReq);
                    // calculate the quantity
                    fillQtyPurchaseRequisionInfo(trans, pReq);
                    // calculate price
                    if (pReq.getSupplierOrderingTerms().getOrderTermsLevel() == 3) {
                        // Only terms at supplier product size level (3) get a price here;
                        // requisitions with terms at higher levels keep the recalculation mark set
                        // by fillQtyPurchaseRequisionInfo.
                        fillPricePurchaseRequisionInfo(trans, pReq);
                    }
                } else {
                    if (pReq.getPreWash() == 1 && pReq.getSupplier().getSupplierType() == 1) {
                        pReq.setPreWashBySupplier(1);
                    }
                    if (pReq.isCodeUniquely() && pReq.getSupplier().getSupplierType() == 1) {
                        pReq.setCodeUniquelyBySupplier(1);
                    }
                }  
                long purchaseRequisitionID = pdPurchaseRequisition.create(trans, pReq);               
                writeLog(proxyPL, trans, LOG_CREATION, purchaseRequisitionID);
                //add WOLs
                if (pReq.getLinkedWOLIDs() != null && pReq.getLinkedWOLIDs().length() > 0) {
                    // Links are written only for non-empty ID strings, and an emblem requisition
                    // can get both WOL and WOLE links.
                    pdBackOrderRequisitionWOL.createBackOrderRequisitionWOLForPReqExecutionList(trans, purchaseRequisitionID, pReq.getLinkedWOLIDs());
                }
                //add WOLEs  
                if (pReq.getLinkedWOLEIDs() != null && pReq.getLinkedWOLEIDs().length() > 0) {
                    pdBackOrderRequisitionWOLE.createBackOrderRequisitionWOLEForPReqExecutionList(trans, purchaseRequisitionID, pReq.getLinkedWOLEIDs());                
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);    
            }
            proxyPL.incrementBar();
        }
    }
    
    /**
     * Compares a list of new <code>PurchaseRequisition</code>s to be created with a list of exsiting <code>PurchaseRequisition</code>s that have the same
     * Supplier, Product, SizeCode, RequestedGrade, ModificationCode1-3 in the new list and if there are such, the quntity of the PReq from the exsiting list is 
     * increase by the new PReq quantity and the new PReq is removed from the list.
     * Existing PReqs without a match are removed from the existing list; those created by other users
     * (when the current user may not override them) are moved to createdByOtherUserPurchaseReq.
     * @param newPurchaseRequisitions
     * @param existingPurchaseRequisitions 
     * @param createdByOtherUserPurchaseReq
     */
    public void calculatePurchaseRequisitions(ArrayList<PurchaseRequisition> newPurchaseRequisitions,
            ArrayList<PurchaseRequisition> existingPurchaseRequisitions,
            ArrayList<PurchaseRequisition> createdByOtherUserPurchaseReq) {
        // Matching uses indexOf, so it depends on PurchaseRequisition.equals; the iterator's
        // remove keeps the loop valid while the existing list shrinks.
        Iterator<PurchaseRequisition> existingPRIt = existingPurchaseRequisitions.iterator();
        
        while (existingPRIt.hasNext()) {
            PurchaseRequisition existingPReq = existingPRIt.next();
            int index = newPurchaseRequisitions.indexOf(existingPReq);
            if (index >= 0) {
                // check if the Pureq was not created by other user and if not have the permission the user shpuld not be able to 
                // calculate the new qty, just to write a log
                if(existingPReq.getCreationUser() != session.getSysUserProfile().getID() && session.getSysUserProfile().getOverridePreqOtherUsers() != 1) {
                    // The existing requisition leaves the update list and is reported later as
                    // skipped; its new counterpart is still dropped at the end of this branch.
                    existingPRIt.remove();
                    createdByOtherUserPurchaseReq.add(existingPReq);
                }  else {
                    PurchaseRequisition newPReq = newPurchaseRequisitions.get(index);
                    // Example: an existing requisition of 10 matched by a new one of 5 becomes 15
                    // and is stored later by updatePurchaseRequisitions.
                    existingPReq.setQtyRequested(existingPReq.getQtyRequested() + newPReq.getQtyRequested());
                    // The link strings are replaced by the new requisition's, not joined; the
                    // back-order writer then links only those lines to the existing ID.
                    existingPReq.setLinkedWOLIDs(newPReq.getLinkedWOLIDs());
                    existingPReq.setLinkedWOLEIDs(newPReq.getLinkedWOLEIDs());
                }
                // Removes the matched new requisition so it is not created as well as updated.
                newPurchaseRequisitions.remove(existingPReq);
            } else {
                //if the Purchase Requisition is not in the new Purchase Requisition collection remove it from the update
                existingPRIt.remove();
            }
        }
    }

    /**
     * Compares a list of source <code>PurchaseRequisition</code>s with a list of destination <code>PurchaseRequisition</code>s.
     * If there is an identical PReq the qty of destination PReq is changed to the sum of the source 
     * and destination qty and the linked WOL, WOLE are set too. After that the source PReq is removed.
     * @param sourcePurchaseRequisitions
     * @param destinationPurchaseRequisitions 
     */
    private void mergeEmblemPurchaseRequisitions(List<PurchaseRequisition> sourcePurchaseRequisitions, List<PurchaseRequisition> destinationPurchaseRequisitions) {
        // Source elements that have an equal destination element are folded into it and removed;
        // unmatched ones stay in the source list.
        Iterator<PurchaseRequisition> sourcePreqIt = sourcePurchaseRequisitions.iterator();
        while (sourcePreqIt.hasNext()) {
            PurchaseRequisition sourcePreq = sourcePreqIt.next();
            int index = destinationPurchaseRequisitions.indexOf(sourcePreq);
            if (index >= 0) {
                PurchaseRequisition destinationPreq = destinationPurchaseRequisitions.get(index);
                // Example: source 4 and destination 6 give a destination with requested,
                // calculated and to-order quantity all 10, so any earlier minimum or package
                // rounding of the destination is dropped.
                destinationPreq.setQtyRequested(sourcePreq.getQtyRequested() + destinationPreq.getQtyRequested());
                //set qtyCalculate to be DestinationPreq.getQtyRequested
                destinationPreq.setQtyCalculated(destinationPreq.getQtyRequested());
                //set qty to order to be equal to DestinationPreq.getQtyRequested
                destinationPreq.setQtyToOrder(destinationPreq.getQtyRequested());
                // Joins the link strings so the destination covers the work-order lines of both
                // requisitions.
                updateLinkedExecutionsForMergedPREQ(sourcePreq, destinationPreq);
                // Removing through the iterator keeps the loop valid and prevents the source from
                // also being created.
                sourcePreqIt.remove();
            }
        }
    }
    
    /**
     * Update linkedWOLIDs and linkedWOLEIDs properties of destinationPreq with the information about linked execurtions of sourcePreq
     * @param sourcePreq
     * @param destinationPreq 
     */
    private void updateLinkedExecutionsForMergedPREQ(PurchaseRequisition sourcePreq, PurchaseRequisition destinationPreq) {
        // An empty source string leaves the destination unchanged; otherwise strings are joined
        // with a comma, for example "5,7" and "9" give "5,7,9".
        String linkedWOLIDs = destinationPreq.getLinkedWOLIDs();
        if (sourcePreq.getLinkedWOLIDs() != null && !sourcePreq.getLinkedWOLIDs().isEmpty()) {
            if (linkedWOLIDs != null && !linkedWOLIDs.isEmpty()) {
                destinationPreq.setLinkedWOLIDs(linkedWOLIDs +"," + sourcePreq.getLinkedWOLIDs());
            } else {
                destinationPreq.setLinkedWOLIDs(sourcePreq.getLinkedWOLIDs());
            }
        }
        String linkedWOLEIDs = destinationPreq.getLinkedWOLEIDs();
        if (sourcePreq.getLinkedWOLEIDs() != null && !sourcePreq.getLinkedWOLEIDs().isEmpty()) {
            if (linkedWOLEIDs != null && !linkedWOLEIDs.isEmpty()) {
                destinationPreq.setLinkedWOLEIDs(linkedWOLEIDs +"," + sourcePreq.getLinkedWOLEIDs());
            } else {
                destinationPreq.setLinkedWOLEIDs(sourcePreq.getLinkedWOLEIDs());
            }
        }                
    }
    
    /**
     * Stores each matched existing requisition after linking its work-order lines and recomputing
     * quantity and, for size-level terms, price; a null or empty list does nothing. A failure on
     * one item goes to ExceptionHandlerServer.handle inside the loop.
     */
    private void updatePurchaseRequisitions(ProxyCallbackProgressListener proxyPL, Transaction trans, 
            ArrayList<PurchaseRequisition> purchaseRequsitions) throws ServerArchipelException {
        if (purchaseRequsitions == null || purchaseRequsitions.isEmpty()) {
            return;
        }
        
        Iterator<PurchaseRequisition> it = purchaseRequsitions.iterator();
        while(it.hasNext()){
            PurchaseRequisition pReq = it.next();
            try {               
                // Only one kind of link is written: WOL IDs when present, otherwise WOLE IDs.
                if (pReq.getLinkedWOLIDs() != null && pReq.getLinkedWOLIDs().length() > 0) {
                    pdBackOrderRequisitionWOL.createBackOrderRequisitionWOLForPReqExecutionList(trans, pReq.getID(), pReq.getLinkedWOLIDs());
                } else if (pReq.getLinkedWOLEIDs() != null && pReq.getLinkedWOLEIDs().length() > 0) {
                    pdBackOrderRequisitionWOLE.createBackOrderRequisitionWOLEForPReqExecutionList(trans, pReq.getID(), pReq.getLinkedWOLEIDs());                
                }
                
                // fillQtyPurchaseRequisionInfo restarts the calculated and to-order quantities
                // from the requested quantity, so the summed quantity is rounded again here.
                if(pReq.getAggSupplierProductSize() != null) {
                    loadAggSupplierProductSizeInfo(trans, pReq);
                    fillQtyPurchaseRequisionInfo(trans, pReq);
                    if (pReq.getSupplierOrderingTerms().getOrderTermsLevel() == 3) {
                        fillPricePurchaseRequisionInfo(trans, pReq);
                    }
                }
                // Stored even when it has no supplier product size, with only the changed quantity
                // and links.
                pdPurchaseRequisition.store(trans, pReq);
                writeLog(proxyPL, trans, LOG_UPDATE, pReq.getID());
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
            proxyPL.incrementBar();
        }
    }
    
    /**
     * Reports each requisition owned by another user as a skipped entry in the log and on the
     * listener.
     */
    private void displayNotProcessedPurchaseRequisitions(ProxyCallbackProgressListener proxyPL, Transaction trans, ArrayList<PurchaseRequisition> purchaseRequsitions) throws ServerArchipelException {
        // Resets the bar to the number of skipped requisitions and restarts the process on the
        // listener if it is no longer running.
        proxyPL.setNoOfSubunitsBar(purchaseRequsitions.size());
        if (!proxyPL.isProcessStarted()) {
            proxyPL.startProcess();
        }
        Iterator<PurchaseRequisition> it = purchaseRequsitions.iterator();
        while(it.hasNext()){
            PurchaseRequisition pReq = it.next();            
            writeLog(proxyPL, trans, LOG_SKIPED, pReq.getID());
        }
        
    }
    
    /**
     * Acts only when the requisition asks for unique coding or prewash. Unique coding by supplier
     * is set to 1 only when the product codes uniquely and is otherwise left as it was; prewash by
     * supplier is copied from the product.
     */
    public void fillSupplierPurchaseRequisionInfo(Transaction trans, PurchaseRequisition pReq) throws ServerArchipelException {
        if(pReq.isCodeUniquely() || pReq.getPreWash() == 1) {
            AggSupplierProductSize aggSuppProdSize = pReq.getAggSupplierProductSize();
            AggSupplierProduct aggSuppProduct = aggSuppProdSize.getAggSupplierProduct();
            if (aggSuppProduct.getCodeUniquely() == 1) {
                pReq.setCodeUniquelyBySupplier(1);
            } 
            if (pReq.getPreWash() == 1) {
                pReq.setPreWashBySupplier(aggSuppProduct.getPreWash());
            }
        }
    }
    
    /**
     * Finds the active ordering terms at the level given by the product size, stores them with
     * their delivery days on the requisition, and sets calculated and to-order quantity from the
     * requested one, rounded up only for size-level terms.
     */
    public void fillQtyPurchaseRequisionInfo(Transaction trans, PurchaseRequisition pReq) throws ServerArchipelException {
        AggSupplierProductSize aggSuppProdSize = pReq.getAggSupplierProductSize();
        // get the aggSupplierOrderingTerms for this aggSupplierProductSize
        long orderingTermsParentID = 0;
        SelectionCriteria sc = new SelectionCriteria();
        // Level 3 reads terms of the product size itself, level 2 those of the product or, when
        // the product is not at level 2, of its supplier model, and any other level those of the
        // supplier model; every level except 3 marks the requisition for recalculation with 2.
        switch (aggSuppProdSize.getOrderTermsLevel()){
            case 2:
                pReq.setRecalcNeeded(2);
                // get the order terms for the linkedAggSupplierProductSize.aggSupplierProduct
                AggSupplierProduct aggSuppProduct = aggSuppProdSize.getAggSupplierProduct();
                if(aggSuppProduct.getOrderTermsLevel() == 2) {
                    orderingTermsParentID = aggSuppProdSize.getAggSupplierProduct().getID();
                    sc.addCondition("AGGSUPPLIERPRODUCT", 1, orderingTermsParentID, 9);
                } else {
                    // get the order terms for the linkedAggSupplierProductSize.aggSupplierProduct.supplierModel
                    orderingTermsParentID = aggSuppProdSize.getAggSupplierProduct().getSupplierModel().getID();
                    sc.addCondition("SUPPLIERMODEL", 1, orderingTermsParentID, 9);
                }
                break;
            case 3:
                orderingTermsParentID = aggSuppProdSize.getID();
                sc.addCondition("AGGSUPPLIERPRODUCTSIZE", 1, orderingTermsParentID, 9);
                break;
            default:
                //if the aggSuppProdSize is on supplier model level we take the order terms for this level
                pReq.setRecalcNeeded(2);
                orderingTermsParentID = aggSuppProdSize.getAggSupplierProduct().getSupplierModel().getID();
                sc.addCondition("SUPPLIERMODEL", 1, orderingTermsParentID, 9);
        }  
        // Only active terms are returned; the query must return at least one row, since the first
        // is used and an empty result makes get(0) throw.
        sc.addCondition("onlyActive", 1, true, 9);
        ArrayList<AggSupplierOrderingTerms> orderingTermsList = pdAggSupplierOrderingTerms.getCollection(trans, sc);
        //we take only the first ordering terms of the result
        AggSupplierOrderingTerms orderingTerms = orderingTermsList.get(0);
        
        // These values feed fillPricePurchaseRequisionInfo, which must run after this method.
        pReq.setSupplierOrderingTerms(orderingTerms);
        pReq.setSupplierdeliverydays(orderingTerms.getDeliveryDays()); //get delivery days from ordering terms
        //Add supplier delivery days to the request delivery date
        pReq.setRequestedDeliveryDate(ABSUtil.getDatePlusDays(pReq.getRequestedDeliveryDate(), orderingTerms.getDeliveryDays()));
        //initialize the qtyCalculated with the actual quantity
        pReq.setQtyCalculated(pReq.getQtyRequested());
        // Both quantities start equal to the requested one; only the rounding below can raise
        // them.
        pReq.setQtyToOrder(pReq.getQtyRequested());
        
        // Rounding applies when the product allows no supplier modifications, or allows them but
        // the requisition has none of the three, and only when the size-level condition was added
        // in case 3.
        int productAllowsModifications = pReq.getAggSupplierProductSize().getAggSupplierProduct().getAllowSupplierModifications();
        boolean preqHasNoModifications = pReq.getModification1() == null 
                && pReq.getModification2() == null && pReq.getModification3() == null;
        
        if((productAllowsModifications == 0 
                || (productAllowsModifications == 1 && preqHasNoModifications)) 
                && sc.getConditionForField("AGGSUPPLIERPRODUCTSIZE") != null ){
            // The minimum order quantity is checked first, so the package rounding below works on
            // the already raised value.
            if (orderingTerms.getMinOrderQuantity() > pReq.getQtyRequested()) {
                pReq.setQtyCalculated(orderingTerms.getMinOrderQuantity());
                pReq.setQtyToOrder(pReq.getQtyCalculated());
            }
            
            // Rounds up to the next whole package. Example: requested 7, minimum 10, package 6:
            // the minimum raises it to 10, then 10 % 6 = 4 gives (1 + 1) * 6 = 12 for both
            // calculated and to-order quantity.
            if (pReq.getQtyCalculated() % orderingTerms.getPackageQuantity() != 0) {
                pReq.setQtyCalculated(((pReq.getQtyCalculated() / orderingTerms.getPackageQuantity()) + 1) * orderingTerms.getPackageQuantity());
                pReq.setQtyToOrder(pReq.getQtyCalculated());
            }
        }
    }
    
    /**
     * Finds the active price terms that match the terms level of the product size and the
     * requisition's delivery days, prewash and coding flags and order quantity, and stores the
     * first match with its price. It needs the ordering terms and quantities already set by
     * fillQtyPurchaseRequisionInfo.
     */
    public void fillPricePurchaseRequisionInfo(Transaction trans, PurchaseRequisition pReq) throws ServerArchipelException {
        AggSupplierProductSize aggSuppProdSize = pReq.getAggSupplierProductSize();
       // get the aggSupplierPriceTerms for this aggSupplierProductSize        
        long priceTermsParentID = 0;
        SelectionCriteria sc = new SelectionCriteria();
        // The level choice mirrors fillQtyPurchaseRequisionInfo, but this method does not set the
        // recalculation mark here.
        switch (aggSuppProdSize.getPriceTermsLevel()){
            case 2:
                // get the price terms for the linkedAggSupplierProductSize.aggSupplierProduct
                AggSupplierProduct aggSuppProduct = aggSuppProdSize.getAggSupplierProduct();
                if(aggSuppProduct.getPriceTermsLevel() == 2) {
                    priceTermsParentID = aggSuppProdSize.getAggSupplierProduct().getID();
                    sc.addCondition("AGGSUPPLIERPRODUCT", 1, priceTermsParentID, 9);
                } else {
                    // get the price terms for the linkedAggSupplierProductSize.aggSupplierProduct.supplierModel
                    priceTermsParentID = aggSuppProdSize.getAggSupplierProduct().getSupplierModel().getID();
                    sc.addCondition("SUPPLIERMODEL", 1, priceTermsParentID, 9);
                }
                break;
            case 3:
                priceTermsParentID = aggSuppProdSize.getID();
                sc.addCondition("AGGSUPPLIERPRODUCTSIZE", 1, priceTermsParentID, 9);
                break;
            default:
                // this will be used also for the supplier model level
                priceTermsParentID = aggSuppProdSize.getAggSupplierProduct().getSupplierModel().getID();
                sc.addCondition("SUPPLIERMODEL", 1, priceTermsParentID, 9);
        }  
        //set the conditions that are identifying the price
        sc.addCondition("DELIVERYDAYS", 1, pReq.getSupplierdeliverydays(), 9);
        // The by-supplier flags come from fillSupplierPurchaseRequisionInfo or the supplier-type
        // branch, so those must run first.
        sc.addCondition("PREWASH", 1, pReq.getPreWashBySupplier(), 9);
        sc.addCondition("CODEUNIQUELY", 1, pReq.getCodeUniquelyBySupplier(), 9);
        // Price terms are matched against the to-order quantity after rounding, not the requested
        // one.
        sc.addCondition("ORDERQUANTITY", 1, pReq.getQtyToOrder(), 9);
        sc.addCondition("ORDERQUANTITYFORPURCHASING", 1, true, 9);
        sc.addCondition("onlyActive", 1, true, 9);
        ArrayList<AggSupplierPriceTerms> priceTermsList = pdAggSupplierPriceTerms.getCollection(trans, sc);
        // With no matching row the price terms are set to null, while the purchase price and
        // recalculation mark are left as they were.
        AggSupplierPriceTerms priceTerms = (priceTermsList != null && priceTermsList.size() > 0) ? priceTermsList.get(0) : null;//we take the first row of the result
        pReq.setSupplierPriceTerms(priceTerms);
        // A match clears the recalculation mark (0) for size-level ordering terms and sets it to 2
        // for any other level.
        if (priceTerms != null) {
            pReq.setPurchasePrice(priceTerms.getPurchasePrice());

            // recalculation is only marked as needed when the ordering terms are not on product size level
            if (pReq.getSupplierOrderingTerms().getOrderTermsLevel() == 3) {
                pReq.setRecalcNeeded(0);
            } else {
                pReq.setRecalcNeeded(2);
            }         
        }
    }
    
    /**
     * The product is taken from the size only after the size is loaded, so the two loads must stay
     * in this order.
     */
    public void loadAggSupplierProductSizeInfo(Transaction trans, PurchaseRequisition pReq) throws ServerArchipelException {
        AggSupplierProductSize aggSuppProdSize = pReq.getAggSupplierProductSize();
        pdAggSupplierProductSize.load(trans, aggSuppProdSize);
        AggSupplierProduct aggSuppProduct = aggSuppProdSize.getAggSupplierProduct();
        pdAggSupplierProduct.loadInfo(trans, aggSuppProduct);
    }
    
    
    /**
     * Writes a log for a created(LOG_CREATION), updated(LOG_UPDATE) or skipped(LOG_SKIPED) purchase requisition
     * @param proxyPL
     * @param trans
     * @param logType
     * @param pReqID
     * @throws ServerArchipelException 
     */
    private void writeLog(ProxyCallbackProgressListener proxyPL, Transaction trans, int logType, long pReqID) throws ServerArchipelException {
        // Reloads the requisition by ID to get the supplier name and the product, size, grade and
        // modification codes for the text.
        PurchaseRequisition pReq = pdPurchaseRequisition.getDetailedPurchaseRequisition(trans, pReqID);
        String purchaseRequisitionLogMessage = res.getString("lblSupplierName") + " : " + pReq.getSupplier().getName() + ", "
                        + res.getString("lblProductCode") + " : " + pReq.getProduct().getCode() + ", "                    
                        + res.getString("lblSizeCode") + " : " + pReq.getSizeDefinition().getCode() + ", "
                        + res.getString("lblGradeCode") + " : " + pReq.getRequestedGrade().getCode() + ", "
                        + res.getString("lblUniquelyCoded") + " : " + (pReq.isCodeUniquely() ? "Y" : "N") + ", "
                        + res.getString("lblPrewash") + " : " + (pReq.getPreWash() == 1 ? "Y" : "N") + ", "
                        + res.getString("lblModification1") + " : " + (pReq.getModification1() != null ? pReq.getModification1().getCode() : "") + ", "
                        + res.getString("lblModification2") + " : " + (pReq.getModification2() != null ? pReq.getModification2().getCode() : "") + ", "
                        + res.getString("lblModification3") + " : " + (pReq.getModification3() != null ? pReq.getModification3().getCode() : "") + ", "
                        + res.getString("lblQtyRequested") + " : " + pReq.getQtyRequested() + NEWLINE;
        // A type other than the three constants writes nothing. A skipped entry also names the
        // user who created the requisition.
        switch(logType) {
            case LOG_CREATION:
                showMessage(proxyPL, res.getString("msgCreationOfPurchaseRequisition") + SPACE
                        + purchaseRequisitionLogMessage);
                break;
            case LOG_UPDATE:
                showWarningMessage(proxyPL, res.getString("msgUpdateOfPurchaseRequisition") + SPACE
                        + purchaseRequisitionLogMessage);
                break;
            case LOG_SKIPED:
                showErrorMessage(proxyPL, res.getString("msgFailedToCreatePurchaseRequisition") + SPACE
                        + purchaseRequisitionLogMessage + SPACE + res.getString("msgAlreadExists")
                        + SPACE + AppServer.getInstance().getSysUserName(pReq.getCreationUser())
                        + NEWLINE);
                break;
        }
    }
    
    /**
     * The three show methods send the text to the listener channel of their kind and append it to
     * the open log file; a write failure is only logged and does not stop the run.
     */
    private void showMessage(ProxyCallbackProgressListener proxyPL, String message) {
        proxyPL.setMessage(message);
        if(logProcessing != null) {
            try {
                addToLog(logProcessing, message);
            } catch (IOException ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to"));
            }  
        }
    }
    
    private void showErrorMessage(ProxyCallbackProgressListener proxyPL, String message) {
        proxyPL.setErrorMessage(message);
        if(logProcessing != null) {
            try {
                addToLog(logProcessing, message);
            } catch (IOException ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to"));
            }   
        }
    }
    
    private void showWarningMessage(ProxyCallbackProgressListener proxyPL, String message) {
        proxyPL.setWarningMessage(message);
        if(logProcessing != null) {
            try {
                addToLog(logProcessing, message);
            } catch (IOException ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to"));
            }   
        }
    }
    
    /**
     * Writes the given message as a new line to the processing log file
     * @param message 
     */
    private void addToLog(FileWriter fw, String message) throws IOException {
        // Adds NEWLINE after the message; no flush is done here, so the text reaches the file when
        // the writer is flushed or closed.
        fw.write(message+NEWLINE);
    }
    
    /**
     * Based on the given string returns a log file in the StockRoom subfolder of the log folder.
     * The file name gets a date_time suffix (format "yyyyMMdd_HH'h'mm"); if that suffix was already used,
     * the minutes are increased until it is unique.
     * @param fileName
     * @return <code>File</code>
     */
    private synchronized File createLogFile(String fileName) {
        // Starts from the current time; the loop compares only with the last mask, not with older
        // ones. Example: if the previous file used minute 05 of the current hour, this one gets
        // minute 06.
        Calendar cal = Calendar.getInstance();
        String logMask = sdf.format(cal.getTime());

        //if the file Name is allready used
        while (logMask.equals(lastLogMask)) {
            //increase minute with one
            cal.add(Calendar.MINUTE, 1);
            logMask = sdf.format(cal.getTime());
        }

        // Recorded before the file is made, so the next call in this JVM sees it.
        lastLogMask = logMask;
        fileName = fileName +"_" + logMask + ".log";
        String folder = null;
        // With an empty log folder setting the StockRoom folder is resolved relative to the
        // working directory.
        if (ABSFolders.getInstance().getLogFolder().length() > 0) {
            folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + "StockRoom";
        } else {
            folder = "StockRoom";
        }
        // The folder is made before the File is returned; the file itself is created when the
        // FileWriter opens it.
        HelperTools.makeFolder(folder);
        return new File(folder, fileName);
    }    
    
    /**
     * Saves a requisition entered by hand, making sure a stock definition for its stock room,
     * product and size and a reservation for its requested grade exist first. New requisitions are
     * created with that reservation; updates are stored as given. Afterwards its price is pushed
     * to related requisitions.
     */
    public void saveManualPurchaseRequisition(Transaction trans, PurchaseRequisition pr, boolean isUpdate, boolean updatePricesForOtherUsers) throws ServerArchipelException {
        StockDefinitionPerItem sdi = (StockDefinitionPerItem) pdStockDefinitionPerItem.getStockDefinitionPerItem(trans, pr.getStockRoom().getID(), pr.getProduct().getID(), 
                pr.getSizeDefinition().getID(), false, -1L);
        StockReservationPerGrade srg = null;
        // No stock definition means no reservation either, so both are created together.
        if (sdi == null) {
            sdi = pdStockDefinitionPerItem.createSDIForPurchaseRequisition(trans, pr);
            srg = pdStockReservationPerGrade.createSRGForPurchaseRequisition(trans, sdi, pr);
        } else {
            // The stock definition exists, so only the reservation for the requested grade is
            // looked up.
            srg = (StockReservationPerGrade) pdStockReservationPerGrade.getStockReservationPerGrade(trans, sdi.getID(), pr.getRequestedGrade().getID());
            if (srg == null) { 
                // the stock definition exists, but not yet for the requested grade
                srg = pdStockReservationPerGrade.createSRGForPurchaseRequisition(trans, sdi, pr);
            }
        }
        // Attaches the definition to the reservation so both are set before the reservation is
        // stored with a new requisition.
        srg.setStockDefinitionPerItem(sdi);

        // Size-level ordering terms (3) need no recalculation; any other level marks the
        // requisition with 2.
        if (pr.getSupplierOrderingTerms().getOrderTermsLevel() == 3) {
            pr.setRecalcNeeded(0);
        } else {
            pr.setRecalcNeeded(2);
        }
        // The manual to-order quantity is taken as the calculated one, without minimum or package
        // rounding.
        pr.setQtyCalculated(pr.getQtyToOrder());
        if(!isUpdate) {
            pr.setStockReservationPerGrade(srg);
            // Only new requisitions get the reservation and purchase category 5; an update keeps
            // what it had.
            pr.setPurchaseCategory(5);
            // The ID is stored on the object so updateMakeUpPREQPrice can skip this requisition.
            pr.setID(pdPurchaseRequisition.create(trans, pr));
        } else {
            pdPurchaseRequisition.store(trans, pr);
        }        
        // Runs for both create and update, after the requisition is saved.
        updateMakeUpPREQPrice(trans, pr, updatePricesForOtherUsers);
    }
    
    /**
     * This method updates all purchase requisitions for the same supplier ordering terms and make up prices, if the make up price should be all ways the same
     * @param trans
     * @param pr
     * @param updatePricesForOtherUsers
     * @throws ServerArchipelException 
     */
    public void updateMakeUpPREQPrice(Transaction trans, PurchaseRequisition pr, boolean updatePricesForOtherUsers) throws ServerArchipelException {
        // Selects requisitions with the same ordering terms, stock room and supplier that are
        // still marked for recalculation (2).
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("supplierOrderingTerms", 1, pr.getSupplierOrderingTerms().getID(), 9);
        sc.addCondition("stockRoom", 1, pr.getStockRoom().getID(), 9);
        sc.addCondition("supplier", 1, pr.getSupplier().getID(), 9);
        sc.addCondition("recalcNeeded", 1, 2, 9);
        // Without permission to update other users' requisitions only those created by the session
        // user are selected.
        if(!updatePricesForOtherUsers) {
            sc.addCondition("creationUser", 1, session.getSysUserProfile().getID(), 9);
        }
        ArrayList<PurchaseRequisition> al = pdPurchaseRequisition.getAllPurchaseRequisitions(trans, sc);
        if (al != null && !al.isEmpty()) {
            for (PurchaseRequisition purchaseRequisition : al) {
                // Skips the requisition that triggered the update, matched by ID.
                if(purchaseRequisition.getID() == pr.getID()) {
                    continue;
                }
                // When the other requisition's price terms level equals this requisition's
                // ordering terms level, the price terms, price and expected delivery date are
                // copied as they are.
                if (purchaseRequisition.getAggSupplierProductSize().getPriceTermsLevel() == pr.getSupplierOrderingTerms().getOrderTermsLevel()) {
                    purchaseRequisition.setSupplierPriceTerms(pr.getSupplierPriceTerms());
                    purchaseRequisition.setPurchasePrice(pr.getPurchasePrice());
                    purchaseRequisition.setExpectedDeliveryDate(pr.getExpectedDeliveryDate());
                    pdPurchaseRequisition.store(trans, purchaseRequisition);
                } else {
                    // Otherwise the price is queried again for that requisition's own data, and
                    // the expected delivery date becomes today plus this requisition's supplier
                    // delivery days.
                    fillPricePurchaseRequisionInfo(trans, purchaseRequisition);
                    purchaseRequisition.setExpectedDeliveryDate(ABSUtil.getDatePlusDays(new java.sql.Date(System.currentTimeMillis()), pr.getSupplierdeliverydays()));
                    pdPurchaseRequisition.store(trans, purchaseRequisition);
                }
            }
        }
    }        
}
