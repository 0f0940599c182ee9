package obvatia.bl.delivery;

import obvatia.bl.HelperService;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.garment.ExportLCTTransactions;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.PlantMgr;
import obvatia.bl.scan.BatchJobContent;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDStandardDelivery;
import obvatia.dal.customer.IPDTransportArticle;
import obvatia.dal.delivery.IPDCleanCountDelivery;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.scan.IPDDeliveryScan;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Turns a sorted list of DeliveryScans into PackingNotes (delivery notes) and their lines, stores
 * them, and optionally finalizes each one. State fields such as bDelayInCirc are rewritten on
 * every call, so one instance must not run two calls at the same time.
 */
public class DeliveryNoteProcessing extends obvatia.bl.MethodObject {
    private Session session;
    private DeliveryService deliveryService;
    private boolean fromBatchDeliveryNote;
    private IPDPackingNote pdPackingNote;
    private IPDDeliveryVariations pdDeliveryVariations;
    private IPDStandardDelivery pdStandardDelivery;
    private IPDCustomer pdCustomer;
    private IPDDeliveryScan pdDeliveryScan;
    private IPDTransportArticle pdTransportArticle;
    private IPDUniqueItem pdUniqueItem;
    private IPDProductListPerCustomer pdProductListPerCustomer;
    private ScanProcedures scanProcedures;
    private IPDCleanCountDelivery pdCleanCountDelivery;
    private IPDCustomerActivities pdCustomerActivities;
    private ABSResourceBundle res;
    private boolean addToExistingNote;
    private boolean bDelayInCirc;
    protected int debugLevel;
    private boolean hasOutScanNoDelivery;
    private boolean hasBatchJob;
    /**
     * Creates and fills PackingNotes based on the given DeliveryScans, stores them and,
     * if requested, finalizes them.
     * @param rc - could be null
     * @param bjc - if given, the soil counts and clean counts are updated as well
     * @param errors - collects the error messages and the processed packing notes
     * @return the packing notes, or null when no packing note was made
     * @throws Exception
     */
    public ArrayList<PackingNote> processDeliveryScansToPN(Transaction trans, ArrayList scans, ProxyCallbackProgressListener proxyPL, long employeeID,
            Date deliveryDate, PlantDepartment plantDepartment, obvatia.bl.billing.RouteControl rc, long plantDepartmentID,
            BatchJobContent bjc, java.util.ArrayList errors, boolean decrementScanTimestamp, 
            boolean showallOutscanSort, long processBU, long internalBusinessUnitId, boolean finalizePackingNotes, long internalPlantDepartmentId, boolean doCommit, int noOfColli, long cleanroomBatchID)
            throws Exception {
        // Set to false when any note fails, but the method never reads it, so callers learn of
        // failures only through the errors list.
        boolean ret = true;
        bDelayInCirc = false;
        Date currentDate = new java.sql.Date(System.currentTimeMillis());
        // Read once per call. It decides whether a future delivery date delays the circulation of
        // the delivered items.
        boolean isProcessActivated = isProcessActivatedForCurrPlant(trans);
        
        Date oldestCutoffDate = null;
        
        ArrayList<PackingNote> packingNotes = new ArrayList<PackingNote>();
        
        // Plant setting with values 0 to 3. 0 turns the cut-off date check off. 1 only logs, 2
        // blocks finalizing, and 3 blocks finalizing and chooses log or error by invoice
        // frequency. If the read fails, the value stays 0 and the check is skipped.
        int allowDeliveryBeforeCutOff = 0;
        try {
            allowDeliveryBeforeCutOff = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().
                    getPlant(), "ALLOWDELIVERYBEFORECUTOFF");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }        
        
        // When this is 0 and a cleanroom batch is given, an existing note is looked up per batch.
        // A failed read falls back to 0.
        int crbDeliveryNotePerBatchSS = 0;
        try{
            crbDeliveryNotePerBatchSS = AppServer.getIntSettingValue("CRBDELIVERYNOTEPERBATCH");
        }
        catch(Exception e)
        {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            crbDeliveryNotePerBatchSS = 0;
        }
        
        // Database-wide customer switches. A failed lookup counts as "not this customer", so the
        // special counting rules stay off.
        boolean isCustomerSMG = false;
        try {
           isCustomerSMG = obvatia.bl.customer.CustomerCode.SMG.getCode().equalsIgnoreCase(AppServer.getInstance().getDatabaseCode());
        }catch(Exception e) {
            isCustomerSMG = false;
        }
        
        boolean isCustomerEUT = false;
        try {
            isCustomerEUT = obvatia.bl.customer.CustomerCode.EUT.getCode().equalsIgnoreCase(AppServer.getInstance().getDatabaseCode());
        }catch(Exception e) {
            isCustomerEUT = false;
        }

        // Status "PN"/"40" is used to mark notes that end up empty. If the lookup fails it stays
        // null, and the later cancelStatus.equals(...) calls would then throw.
        Status cancelStatus = null;
        try {
            cancelStatus = deliveryService.getStatusWithinTrans(trans, "PN", "40");
        } catch (Exception exception) {
            ExceptionHandlerServer.addToLogOnly("An exception has occurred: " + exception.getMessage());
        }

        if (scans != null && !scans.isEmpty()) {
            PackingNote pn = null;
            PackingNoteLine pnl = null;
            // Every new note starts with status "PN"/"20".
            Status status = new Status(AppServer.getInstance().getStatusID("PN", "20", session.getLocale()));
            TransportArticle ta = null;
            Route route = null;
           
            // The scans must arrive grouped by distribution point and delivery point, and inside
            // each group by product, size and finishing method. A group that appears twice in the
            // list opens a second note or line instead of being merged.
            Iterator it = scans.iterator();
            DeliveryScan ds = null;
            DeliveryScan prevDs = null;
            boolean firstTime = true;
            
            long dipID = -1;
            long delPointID = -1;
            
            long prevDipID = -1;
            long prevDelPointID = -1;

            long prodID = -1;
            long prevProdID = -1;
            long sizeID = -1, prevSizeID = -1;
            long fmID = -1, prevFmID = -1;
            long prevUniqueItemID = -1;
            long dipNo = -1;
            long custNo = -1;
            long deptNo = -1;
            int counter = 0;
            int counterWash = 0;
            int counterWashCog = 0;
            int counterCog = 0;
            int counterNoDelivery = 0;
            int counterChargeReturnFromCirc = 0;
            int counterNoDeliveryCOG = 0;
            int counterChargeReturnFromCircCOG = 0;
            int counterFreeCleanChange = 0;
            boolean isFreeCleanChange = false;
            boolean hasDeliveryScans = false;
            int packSeq = 0;
            long firstProductID = 0;

            // store sSoilCounts and cCleanCounts
            ArrayList sCounts = new ArrayList();
            ArrayList cCounts = new ArrayList();
            ArrayList createVariations = new ArrayList();

            // extension: exporting delivery notes
            ExportDeliveryNoteToCSV exporter = null;
            // One-slot list. Slot 0 is overwritten with each note ID before the export, so each
            // export covers exactly one note.
            ArrayList notesToExport = null;
            boolean hasExportDelNoteInfo = hasExportDelNoteInfo();
            if (hasExportDelNoteInfo) {
                exporter = new ExportDeliveryNoteToCSV(session, null, proxyPL);
                notesToExport = new ArrayList();
                notesToExport.add(null);
            }
            
            obvatia.bl.garment.ExportLCTTransactions exportLCTTrans = null;
            boolean hasLCTTransactions = hasExportLCTTransactions();
            if (hasLCTTransactions) {
                exportLCTTrans = new ExportLCTTransactions(session);
            }

            while (it.hasNext()) {
                ds = (DeliveryScan) it.next();
                // get UniqueItem object
                UniqueItem uniqueItem = null;
                // Loaded only for scans with a real unique item. Otherwise uniqueItem stays null
                // and the customer-owned checks below fall back to false.
                if (ds.getUniqueItemLink() != null && ds.getUniqueItemLink().getID() > 0) {
                    uniqueItem = new UniqueItemNonPool(ds.getUniqueItemLink().getID());
                    pdUniqueItem.loadInfo(trans, uniqueItem);
                }

                // loading first ProductID in order to store it in the deliveryNote
                if (firstProductID == 0)
                    firstProductID = ds.getProductLink().getID();

                delPointID = ds.getDeliveryPointLink().getID();
                dipID = ds.getDistributionPointLink().getID();

                // get necessary information about transport article for the PN
                StandardDelivery stdDelivery = null;
                // The standard delivery of the distribution point supplies the transport article.
                // The plant default is used when there is none. Having neither aborts the whole
                // call with an exception.
                stdDelivery =
                        (StandardDelivery) pdStandardDelivery.getDeliveryStandard(trans, dipID, Byte.valueOf("1").byteValue(),
                        false);
                // set distribution point
                if (stdDelivery != null) stdDelivery.setDistributionPoint((new DistributionPoint(dipID)));
                ta = stdDelivery != null ? stdDelivery.getTransportArticle() : null;
                if (ta == null) {
                    ta = (TransportArticle) pdTransportArticle.getDefaultTransportArticle(trans);
                    if (ta == null) throw new Exception(res.getString("msgTransportArticle"));
                }
                
                // On the first scan the "previous" IDs take the current values, so the first pass
                // does not count as a change of point.
                if (prevDipID == -1)
                    prevDipID = dipID;
                if (prevDelPointID == -1)
                    prevDelPointID = delPointID;
                // Start of a new note: this is the first scan, or the distribution point or
                // delivery point changed.
                if (firstTime || (prevDipID != dipID || prevDelPointID != delPointID)) {
                    dipNo = ds.getDistributionPointLink().getDistributionPointNumber();
                    deptNo = ds.getDistributionPointLink().getDepartmentLink().getDepartmentNumber();
                    custNo =
                            ds.getDistributionPointLink().getDepartmentLink().getCustomerLink().getCustomerNumber();


                    // Closes the line still open for the previous group before switching notes.
                    // The values are prod/fm/size from the previous scan, but the unique item and
                    // customer-owned flag come from the current scan.
                    if (!firstTime) {
                        pnl =
                                createPackingNoteLine(trans, pn, prodID, 
                                packSeq, fmID, sizeID, counter, counterWash, 
                                counterWashCog, counterCog, counterNoDelivery, 
                                bjc, sCounts, cCounts, createVariations, 
                                false, showallOutscanSort, processBU, 
                                internalBusinessUnitId, plantDepartmentID, 
                                internalPlantDepartmentId, 
                                ds.getUniqueItemLink() != null? ds.getUniqueItemLink().getID() : -1,
                                counterFreeCleanChange, counterChargeReturnFromCirc,
                                cleanroomBatchID, counterNoDeliveryCOG, 
                                counterChargeReturnFromCircCOG,
                                (ds.getUniqueItemLink() != null && ds.getUniqueItemLink().getID() > 0)? uniqueItem.isCustomerOwned() : false);
                        
                        // change PutUp type based on some conditions
                        testAndSetPutUpType(trans, pn, pnl);
                        
                        // The COG no-delivery counters are not reset here, so their values carry
                        // over into the first line of the next note.
                        counter = counterWash = counterWashCog = counterCog = counterNoDelivery = counterChargeReturnFromCirc = counterFreeCleanChange = 0;

                        // A line not flagged 'I' already exists on the note. If its
                        // product/finishing/size key is already present, it is switched to update
                        // and its delivered amount is merged instead of being added a second time.
                        if (pnl.getDbFlag() != 'I') {
                            if (!checkPNLFlagForAdding(pn.getAllPackingNoteLines(), prodID, fmID, sizeID)) {
                                pnl.setDbFlag('U');
                                updateDeliveredAmmountOnPNL(pnl, pn);                                
                                ExceptionHandlerServer.addToLog("-PNL already inserted with: prodID=" + prodID +
                                    ", sizeID = " + sizeID + ", fmID=" + fmID + ". Changed flag to -U-");
                            }
                        } else
                            pn.addPackingNoteLine(pnl);
                        
                        //the note must be stored
                        packingNotes.add(pn);
                    }

                    //check that there is an open packing note
                    PackingNote existingPn = pdPackingNote.existsPackingNoteForDistributionPoint(trans, ds.getDistributionPointLink().getID(),
                        ds.getDeliveryPointLink().getID(), deliveryDate, 
                        (cleanroomBatchID > 0) && (crbDeliveryNotePerBatchSS == 0)); 
            
                     // An open note for the same points and delivery date is reused unless
                     // needToCreatePackingNote demands a fresh one.
                     if (existingPn != null)
                        pn = existingPn;
        
                     if (needToCreatePackingNote(addToExistingNote, (existingPn != null), cleanroomBatchID, crbDeliveryNotePerBatchSS) ||
                         pn == null)
                        pn = createPackingNote(proxyPL, trans, employeeID, deliveryDate, ds.getDistributionPointLink().getDescription(),
                            ds.getDistributionPointLink().getLegacyDistributionPointNumber(), dipID, dipNo, deptNo, custNo, ds.getDeliveryPointLink().getID(),
                            plantDepartment, ta, ds.getCustomerLink().getID(), status,
                            new Date(ds.getScanTimeStamp().getTime()), firstProductID,
                            false, fromBatchDeliveryNote, processBU, -1, internalBusinessUnitId, noOfColli);
                     
                     // createPackingNote can return null. With a progress listener attached, the
                     // whole run stops and returns null, and nothing is stored. Without a
                     // listener, pn stays null and the next pn access throws.
                     if (pn == null && proxyPL != null) {
                         proxyPL.setMessage(res.getString("msgStopMovedOut"));
                         return null;
                     }

                    if (proxyPL != null) {
                        proxyPL.setMessage(res.getString("msgProcess_delivery_scans_for_customer") + " " +
                                pn.getDistributionPoint().getDepartment().getCustomer().getNumber() + " " +
                                res.getString("department") + " " +
                                pn.getDistributionPoint().getDepartment().getNumber() + " " +
                                res.getString("distribution_point") + " " +
                                pn.getDistributionPoint().getDistributionPointNumber() + ".");
                    }
                    
                    if (prevDipID != dipID) {
                       prevDipID = dipID;
                    }
                    if (prevDelPointID != delPointID) {
                       prevDelPointID = delPointID;
                    }
                    
                    // Resetting to -1 makes the next block treat the following scan as the first
                    // one of the new note.
                    prevProdID = -1;
                    prevSizeID = -1;
                    prevFmID = -1;
                    firstTime = false;
             
                }

                // Refreshed on every scan so that the note created after the loop uses the numbers
                // of the last scan.
                dipNo = ds.getDistributionPointLink().getDistributionPointNumber();
                deptNo = ds.getDistributionPointLink().getDepartmentLink().getDepartmentNumber();
                custNo = ds.getDistributionPointLink().getDepartmentLink().getCustomerLink().getCustomerNumber();
                
                // Only the last scan's piece count of a group reaches the line when a group is
                // closed on a change of point.
                packSeq = ds.getTotalNumberOfPieces();
                                
                prodID = ds.getProductLink().getID();
                sizeID = ds.getSizeDefinitionLink().getID();
                fmID = ds.getFinishingMethod().getID();

                // First scan of a note. The free-clean-change flag is looked up for this product
                // key. A failure is only logged and keeps the previous flag value.
                if (prevProdID == -1 && prevSizeID == -1 && prevFmID == -1){
                    prevProdID = prodID;
                    prevSizeID = sizeID;
                    prevFmID = fmID;
                    
                    try {
                        isFreeCleanChange = pdProductListPerCustomer.isFreeCleanChange(trans, pn.getDeliveryDate(), pn.getCustomer().getID(), prodID, sizeID, fmID);
                    } catch(Exception e) {
                        ExceptionHandlerServer.handleWithLogOnly(e, "Error");
                    }
                }

                // Same product key as before: the counters of the open line are increased.
                if (prevProdID == prodID && prevSizeID == sizeID && prevFmID == fmID) {
                    // For the SMG database, consecutive scans of the same unique item are counted
                    // once. A null unique item link throws here.
                    if(isCustomerSMG && prevUniqueItemID == ds.getUniqueItemLink().getID()) {
                        //do not increase anything
                    }else {
                        prevUniqueItemID = ds.getUniqueItemLink().getID();
                        // Outscan codes 0 and 2 count as delivered. Any other code counts as
                        // no-delivery, and code 8 also counts as a charged return from
                        // circulation.
                        if (ds.getOutScanNoDelivery() == 0 || ds.getOutScanNoDelivery() == 2) {
                            // A negative delivery note adjustment excludes the piece from the
                            // delivered count, while the wash and COG counters still count it.
                            if (ds.getDelNoteAdjustment() >= 0)
                                counter++;
                            if (!ds.isChargeWashing())
                                counterWash++;
                            if (ds.getUniqueItemLink().isCustomerOwned())
                                counterCog++;
                            if (!ds.isChargeWashing() && ds.getUniqueItemLink().isCustomerOwned())
                                counterWashCog++;
                        } else {
                            // For the EUT database, customer-owned items get their own no-delivery
                            // counters. Elsewhere they go into the shared ones.
                            if (isCustomerEUT && uniqueItem != null && uniqueItem.isCustomerOwned()) {
                                counterNoDeliveryCOG++;
                                if (ds.getOutScanNoDelivery() == 8)
                                    counterChargeReturnFromCircCOG++;
                            } else
                            {
                                counterNoDelivery++;
                                if (ds.getOutScanNoDelivery() == 8)
                                    counterChargeReturnFromCirc++;
                            }
                        }

                        // A free clean change is counted only when the item has no earlier
                        // delivery scan that qualifies, as checked by
                        // existsDeliveryScanForFreeCleanChange.
                        hasDeliveryScans = false;
                        if (isFreeCleanChange) {
                            hasDeliveryScans = pdDeliveryScan.existsDeliveryScanForFreeCleanChange(trans, prevUniqueItemID, ds.getScanTimeStamp());
                            if (!hasDeliveryScans) counterFreeCleanChange++;
                        }  
                        // a delivery date in the future delays the circulation when the process is activated
                        if(ABSUtil.compareSQLDates(pn.getDeliveryDate(), currentDate) > 0)
                        {
                            if(isProcessActivated)
                                bDelayInCirc = true;
                            else
                                bDelayInCirc = false;
                        }
                       
                    }

                } else {
                    // The product key changed, so the line for the previous key is closed. Its
                    // piece count comes from the current scan.
                    pnl = createPackingNoteLine(trans, pn, prevProdID,
                            ds.getTotalNumberOfPieces(), prevFmID, prevSizeID, counter,
                            counterWash, counterWashCog, counterCog, counterNoDelivery, 
                            bjc, sCounts, cCounts, createVariations, false, showallOutscanSort, processBU,
                            internalBusinessUnitId, plantDepartmentID, internalPlantDepartmentId, 
                            prevUniqueItemID, counterFreeCleanChange, counterChargeReturnFromCirc,
                            cleanroomBatchID, counterNoDeliveryCOG, counterChargeReturnFromCircCOG,     
                            (ds.getUniqueItemLink() != null && ds.getUniqueItemLink().getID() > 0)? uniqueItem.isCustomerOwned() : false  
                            );
                    
                    // change PutUp type based on some conditions
                    testAndSetPutUpType(trans, pn, pnl);
                    
                    //store the created packing note line
                    if (pnl.getDbFlag() != 'I') {
                        if (!checkPNLFlagForAdding(pn.getAllPackingNoteLines(), pnl.getProduct().getID(),
                                              pnl.getFinishingMethod().getID(), pnl.getSizeDefinition().getID())) {
                            ExceptionHandlerServer.addToLog("--PNL already inserted with: prodID=" + prodID +
                                    ", sizeID = " + sizeID + ", fmID=" + fmID + ". Changed flag to -U-");
                            pnl.setDbFlag('U');
                            updateDeliveredAmmountOnPNL(pnl, pn);
                        }
                    } else
                        pn.addPackingNoteLine(pnl);
                
                    // After closing the line, the tracking switches to the current key, and the
                    // counters restart at 1 or 0 for the current scan only.
                    if (prevProdID != prodID) 
                        prevProdID = prodID; 
                    if(prevSizeID != sizeID)
                        prevSizeID = sizeID;
                    if (prevFmID != fmID)
                        prevFmID = fmID;
                    
                    prevUniqueItemID = ds.getUniqueItemLink().getID();
                            
                    if (ds.getDelNoteAdjustment() >= 0)
                        counter = 1;
                    else
                        counter = 0;
                            
                    if (!ds.isChargeWashing()) 
                        counterWash = 1;
                    else counterWash = 0;
                                
                    if (ds.getUniqueItemLink().isCustomerOwned()) 
                        counterCog = 1;
                    else counterCog = 0;

                    if (!ds.isChargeWashing() && ds.getUniqueItemLink().isCustomerOwned()) 
                        counterWashCog = 1;
                    else counterWashCog = 0;

                    // The lookup uses the new key, because prev* was just updated.
                    try {
                        isFreeCleanChange = pdProductListPerCustomer.isFreeCleanChange(trans, pn.getDeliveryDate(), pn.getCustomer().getID(), prevProdID, prevSizeID, prevFmID);
                    } catch (Exception e) {
                        ExceptionHandlerServer.handleWithLogOnly(e, "Error");
                    }

                    if (isFreeCleanChange) {
                        hasDeliveryScans = pdDeliveryScan.existsDeliveryScanForFreeCleanChange(trans, prevUniqueItemID, ds.getScanTimeStamp());
                        if (!hasDeliveryScans) counterFreeCleanChange = 1;
                        else counterFreeCleanChange = 0;
                    } else counterFreeCleanChange = 0;
                    
                    // A no-delivery scan starts the new line with only its no-delivery counters,
                    // so the delivered, wash and COG counters are cleared.
                    counterNoDeliveryCOG = counterNoDelivery = counterChargeReturnFromCircCOG = counterChargeReturnFromCirc = 0;

                    if (ds.getOutScanNoDelivery() != 0 && ds.getOutScanNoDelivery() != 2) {
                        counter = counterWash = counterWashCog = counterCog = 0;

                        if (isCustomerEUT && uniqueItem != null && uniqueItem.isCustomerOwned()) {
                            
                            counterNoDeliveryCOG = 1;
                            if (ds.getOutScanNoDelivery() == 8)
                                counterChargeReturnFromCircCOG = 1;
                            
                        } else {
                            counterNoDelivery = 1;
                            if (ds.getOutScanNoDelivery() == 8)
                                counterChargeReturnFromCirc = 1;
                        }

                        counterFreeCleanChange = 0;
                    }

                }

                // Code 8 (charged return) items and scans without a unique item are not put back
                // in circulation. A failure here is logged and reported per item but does not stop
                // the run.
                try {
                    if (!(ds.getOutScanNoDelivery() == 8) && ds.getUniqueItemLink().getID() != 0) {
                        scanProcedures.putAssignedInCirculationOnDeliveryNote(trans, ds.getUniqueItemLink().getID(), deliveryDate, decrementScanTimestamp, bDelayInCirc);
                    }
                } catch (Exception e) {
                    ExceptionHandlerServer.handleWithLogOnly(e, "");
                    if (proxyPL != null) proxyPL.setErrorMessage(res.getString(" proxyPL_ErrorMessage7"));
                    if (proxyPL != null) proxyPL.setErrorMessage("\t" + res.getString(" proxyPL_ErrorMessage6") + " " + e.getMessage());
                    errors.add(ds.getUniqueItemLink().getPrimaryID() + " " + res.getString(" proxyPL_ErrorMessage7"));
                    errors.add("\t" + res.getString(" proxyPL_ErrorMessage6") + " " + e.getMessage());

                }

                prevDs = ds;
                // Every scan is attached to the current note, so updatePNDeliveryScans can later
                // link it to the stored note ID.
                pn.addDeliveryScans(ds);
            }
            
            // Still true only if the loop never reached the note-opening block.
            if (firstTime) {
                // no delivery notes where made
                 return null;
            }

            //We'll have to note the last PackingNoteLine and to store the pn
            if (prevDipID !=dipID || prevDelPointID != delPointID) 
            {
               if (pn != null)
                    packingNotes.add(pn); 
                PackingNote existingPn = pdPackingNote.existsPackingNoteForDistributionPoint(trans, ds.getDistributionPointLink().getID(),
                  ds.getDeliveryPointLink().getID(), deliveryDate, (cleanroomBatchID > 0) && (crbDeliveryNotePerBatchSS == 0));
                if (existingPn != null)
                        pn = existingPn;

                if (needToCreatePackingNote(addToExistingNote, (existingPn != null), cleanroomBatchID, crbDeliveryNotePerBatchSS)
                     || pn == null)
                    pn = createPackingNote(proxyPL, trans, employeeID, deliveryDate, ds.getDistributionPointLink().getDescription(),
                        ds.getDistributionPointLink().getLegacyDistributionPointNumber(), dipID, dipNo, deptNo, custNo,
                        ds.getDeliveryPointLink().getID(), plantDepartment, ta, ds.getCustomerLink().getID(), status
                         , new Date(ds.getScanTimeStamp().getTime()),  firstProductID,
                        false, fromBatchDeliveryNote, processBU, -1, internalBusinessUnitId, noOfColli);
                pn.addDeliveryScans(ds);

                if (proxyPL != null) {
                    proxyPL.setMessage(res.getString("msgProcess_delivery_scans_for_customer") + " " +
                            pn.getDistributionPoint().getDepartment().getCustomer().getNumber() + " " +
                            res.getString("department") + " " +
                            pn.getDistributionPoint().getDepartment().getNumber() + " " +
                            res.getString("distribution_point") + " " +
                            pn.getDistributionPoint().getDistributionPointNumber() + ".");
                }

            }

            // The customer-owned flag for the final line is read straight from the UNIQUEITEM
            // table ("Y" means owned). It is not read from the object loaded in the loop.
            UniqueItem uniqueItem = null;
            if (ds.getUniqueItemLink() != null && ds.getUniqueItemLink().getID() > 0) {
                uniqueItem = new UniqueItemNonPool(ds.getUniqueItemLink().getID());
                uniqueItem.setCustomerOwned("Y".equals((String)HelperService.getObjectByCode(trans, "UNIQUEITEM", "CUSTOMEROWNED", 1,
                             new String[]{"UNIQUEITEM_ID"}, new Object[]{ds.getUniqueItemLink().getID()})));
            }

            // Closes the last open line of the last note. Nothing else would create it, because
            // lines are only closed when the next scan differs.
            pnl = createPackingNoteLine(trans, pn, prodID,
                    ds.getTotalNumberOfPieces(), fmID, sizeID, counter, counterWash, counterWashCog,
                    counterCog, counterNoDelivery, bjc, sCounts, cCounts, createVariations, false, showallOutscanSort, processBU, 
                    internalBusinessUnitId, plantDepartmentID, internalPlantDepartmentId, 
                    ds.getUniqueItemLink() != null? ds.getUniqueItemLink().getID() : -1,
                    counterFreeCleanChange, counterChargeReturnFromCirc, cleanroomBatchID,
                    counterNoDeliveryCOG, counterChargeReturnFromCircCOG,
                    (ds.getUniqueItemLink() != null && ds.getUniqueItemLink().getID() > 0)? uniqueItem.isCustomerOwned() : false  
                    );
           
            // change PutUp type based on some conditions
            testAndSetPutUpType(trans, pn, pnl);
                       
            if(pnl.getDbFlag() != 'I'){
                if (!checkPNLFlagForAdding(pn.getAllPackingNoteLines(), prodID, fmID, sizeID)) {
                    ExceptionHandlerServer.addToLog("---PNL already inserted with: prodID=" + prodID + 
                            ", sizeID = " + sizeID + ", fmID=" + fmID + ". Changed flag to -U-");
                    pnl.setDbFlag('U');
                    updateDeliveredAmmountOnPNL(pnl, pn);
                }
            } else 
                pn.addPackingNoteLine(pnl);
            // The last note is added here. If it was already added when its group closed, it
            // appears twice.
            if (pn != null) {
                packingNotes.add(pn);
            }


            if (proxyPL != null)
                proxyPL.setMessage(res.getString("msgCreate_delivery_notes"));
            ArrayList notes = new ArrayList();
            
            if (!packingNotes.isEmpty()) {
                if (proxyPL != null)
                    proxyPL.setNoOfSubunitsBar(packingNotes.size());
                
                // Serializes note number allocation for the business unit while notes are stored.
                // The unlock below is skipped if an exception escapes the loop.
                PlantMgr.lockBUSequence(session.getCurrentBusinessUnit(), "SEQ_DELIVERYNOTE");
                
                Iterator itp = packingNotes.iterator();
                
                long id = -1;
                long rcID = -1;
                while (itp.hasNext()) {
                   if (proxyPL != null)
                       proxyPL.incrementSubUnitsBar();
                   
                    pn = (PackingNote) itp.next();

                    boolean create = true;

                    try {
                        // Notes with an ID are existing notes reused from the database, so they
                        // are updated. New notes are inserted, and their scans are linked
                        // afterwards.
                        if (pn.getID() > 0) {
                            pdPackingNote.store(trans, pn);
                            id = pn.getID();
                            create = false;
                            pdDeliveryScan.updatePNDeliveryScans(trans, pn.getDeliveryScans(), pn.getID(), false);
                        } else {
                            //cancel the delivery note if total quantity and total weight is 0 and do not process the delivery note
                            if (!hasOutScanNoDelivery && hasBatchJob) {
                                boolean emptyPackingNote = true;
                                //First check the packing note lines
                                ArrayList packingNoteLines = pn.getAllPackingNoteLines();
                                Iterator packingNoteLinesIterator = packingNoteLines.iterator();
                                while(packingNoteLinesIterator.hasNext()) {
                                   PackingNoteLine packingNoteLine = (PackingNoteLine)packingNoteLinesIterator.next();
                                   if (packingNoteLine.getDeliveredAmount() != 0) {
                                       emptyPackingNote = false;
                                   }
                                }
                                //If emptyPackingNote is true then check the packing note containers for gross weight
                                if (emptyPackingNote) {
                                    ArrayList packingNoteContainers = pn.getAllPNContainers();
                                    if (packingNoteContainers != null && !packingNoteContainers.isEmpty()) {
                                        Iterator<PackingNoteContainer> packingNoteContainerIterator = packingNoteContainers.iterator();
                                        while(packingNoteContainerIterator.hasNext()) {
                                            PackingNoteContainer packingNoteContainer = (PackingNoteContainer)packingNoteContainerIterator.next();
                                            if (packingNoteContainer != null && packingNoteContainer.getGrossWeight() != 0) {
                                                emptyPackingNote = false;
                                            }
                                        }
                                    }
                                    if (emptyPackingNote) {
                                        pn.setStatus(cancelStatus);
                                    }
                                }
                            }
                            id = pdPackingNote.create(trans, pn);
                            pn.setID(id);
                            pdDeliveryScan.updatePNDeliveryScans(trans, pn.getDeliveryScans(), pn.getID(), false);
                        }

                        if (rc != null)
                            rcID = rc.getID();
                        else
                            rcID = -1;

                            long deliveryPointID = -1;

                            if (deliveryPointID == -1)
                                deliveryPointID = pn.getDeliveryPoint().getID();

                        //processing sSoilCounts and cCleanCounts
                        if (bjc != null) {
                            pdDeliveryVariations.updateSoilCounts(trans, sCounts);
                            pdCleanCountDelivery.updateCleanCounts(trans, cCounts);
                        }

                        //process the delivery note (finalize)
                        boolean allowProcessDeliveryNote = finalizePackingNotes;
                        // Cut-off check: a delivery date on or before the oldest cut-off date of
                        // the note's lines. With setting 2 or 3, finalizing is blocked for
                        // customers without direct invoice deliveries. A failed cut-off lookup
                        // keeps the date from the previous note.
                        if (allowProcessDeliveryNote && allowDeliveryBeforeCutOff > 0) {
                             pdCustomer.loadCustomerInfoForPackingNote(trans, pn.getCustomer());
                             try {
                                 oldestCutoffDate = pdCustomerActivities.getMinCutOffDateForPackingNote(trans, pn.getAllPackingNoteLines(), pn.getCustomer().getID());
                             }catch(Exception e) {
                                 ExceptionHandlerServer.handleWithLogOnly(e, "");
                             }
                             //check the delivery note date to be before oldest cutOff date
                             if (oldestCutoffDate != null && ABSUtil.compareSQLDates(pn.getDeliveryDate(), oldestCutoffDate) <= 0) {
                                if ((allowDeliveryBeforeCutOff == 2) && !pn.getCustomer().isDirectInvDeliveries()) {
                                    allowProcessDeliveryNote = false;
                                }

                                if ((allowDeliveryBeforeCutOff == 3) && !pn.getCustomer().isDirectInvDeliveries()) {
                                    allowProcessDeliveryNote = false;
                                }
                             }
                        }

                        // Finalizing writes the note again, so its timestamp and user are re-read
                        // afterwards. This keeps the in-memory note in line with the row for later
                        // optimistic updates.
                        if (allowProcessDeliveryNote && !cancelStatus.equals(pn.getStatus())) {
                            processDeliveryNote(trans, null, id, session.getCurrentBusinessUnit().getPlant(), false, true, (showallOutscanSort ? createVariations : null));
                            //get last timestamp from db
                            POUpdateInfo poUpdateInfo = pdPackingNote.lockAndGetUpdateInfo(trans, pn);
                            pn.setTimestamp(poUpdateInfo.getTimestamp());
                            pn.setSystemUserID(poUpdateInfo.getSystemUserID());
                        }

                        // Cancelled empty notes are left out of the processed list reported at the
                        // end.
                        if (!cancelStatus.equals(pn.getStatus())) {
                            notes.add(pn);
                        }
                        
                        if (proxyPL != null) {
                            proxyPL.setMessage((create ? res.getString("msgCreated_delivery_note") :
                                    res.getString("msgUpdated_delivery_note")) + " " +
                                    pn.getNoteNumber() + " " + res.getString("Customer") + " " +
                                    pn.getDistributionPoint().getDepartment().getCustomer().getNumber() + " " +
                                    res.getString("department") + " " +
                                    pn.getDistributionPoint().getDepartment().getNumber() + " " +
                                    res.getString("distribution_point") + " " +
                                    pn.getDistributionPoint().getDistributionPointNumber() + " " +
                                    res.getString("Delivery_date") + " " +
                                    (new java.text.SimpleDateFormat("dd-MM-yyyy")).format(pn.getDeliveryDate()) + ".");              
                        
                        // Debug level 6 lists each line with the unique item codes of the scans
                        // matching its product key.
                        if(debugLevel == 6) {
                            for (Object objPnl : pn.getAllPackingNoteLines()) {
                                PackingNoteLine itPnl = (PackingNoteLine)objPnl;
                                proxyPL.setMessage(res.getString("PackingNoteLineID") + itPnl.getID()+ " " +  
                                                       res.getString("Product") + " " +
                                                       itPnl.getProduct().getCode() + " " +
                                                       res.getString("Size1") + " " +
                                                       itPnl.getSizeDefinition().getCode() + " " + 
                                                       res.getString("Finishing_Method") + " " +
                                                       itPnl.getFinishingMethod().getCode() + " " + 
                                                       res.getString("msgQuantity") + " " + 
                                                       itPnl.getDeliveredAmount());  
                   
                                Set IDs = new HashSet();                                 
                                for (Object obj : pn.getDeliveryScans()) {
                                    DeliveryScan itDs = (DeliveryScan)obj;
                                    if (itDs.getProductLink().getID() == itPnl.getProduct().getID() &&
                                        itDs.getSizeDefinitionLink().getID() == itPnl.getSizeDefinition().getID() && 
                                        itDs.getFinishingMethod().getID() == itPnl.getFinishingMethod().getID()
                                        ) {
                                        IDs.add(itDs.getUniqueItemLink().getID());
                                    }
                                }
                                
                                if (!IDs.isEmpty()) {
                                    ArrayList codes = pdUniqueItem.getPrimaryOrSecondaryID(trans, IDs, true);
                                    StringBuffer str = new StringBuffer();
                                    str.append(res.getString("IDCodes") + ": ");
                                    int j =  codes.size();
                                    for (int i = 0; i < j; i++) {
                                        str.append(codes.get(i).toString());
                                        if (i != j - 1) {
                                            str.append(", ");
                                        }
                                    }
                                    proxyPL.setMessage(str.toString());                        
                                }
                            }
                        }
                        }
                        
                        // Reports the cut-off violation. Setting 1 only logs, 2 logs an error, and
                        // 3 logs or errors by whether an invoice frequency is set. Messages for
                        // setting 3 are produced only when a progress listener is attached.
                        if (allowDeliveryBeforeCutOff > 0 && oldestCutoffDate != null && ABSUtil.compareSQLDates(pn.getDeliveryDate(), oldestCutoffDate) <= 0) {

                             if (allowDeliveryBeforeCutOff == 1 && !pn.getCustomer().isInvoiceFrequencyDirectCustomer()) {
                                 if (proxyPL != null) proxyPL.setMessage(res.getString("msgCutOffDateLog") + "" + ABSUtil.getABSDateFormatted(java.util.Locale.getDefault(), oldestCutoffDate) + res.getString("msgCutOffDateLog2"));
                                 errors.add("\t" + res.getString("msgCutOffDateLog") + "" + ABSUtil.getABSDateFormatted(java.util.Locale.getDefault(), oldestCutoffDate) + res.getString("msgCutOffDateLog2"));
                             } else
                             if (allowDeliveryBeforeCutOff == 2 && !pn.getCustomer().isInvoiceFrequencyDirectCustomer()) {
                                 if (proxyPL != null) proxyPL.setErrorMessage(res.getString("Error") + " " + res.getString("msgCutOffDateErrorLog") + " " + ABSUtil.getABSDateFormatted(java.util.Locale.getDefault(), oldestCutoffDate) + res.getString("msgCutOffDateErrorLog2"));
                                 errors.add("\t" + res.getString("Error") + " " + res.getString("msgCutOffDateErrorLog") + " " + ABSUtil.getABSDateFormatted(java.util.Locale.getDefault(), oldestCutoffDate) + res.getString("msgCutOffDateErrorLog2"));
                             } else
                             if (allowDeliveryBeforeCutOff == 3 && !pn.getCustomer().isInvoiceFrequencyDirectCustomer()) {
                                 if (proxyPL != null) {
                                    if (!pn.getCustomer().isInvoiceFrequencyDirectCustomer() && pn.getCustomer().getInvoiceFrequency().getID() != 0) {
                                        proxyPL.setMessage(res.getString("msgCutOffDateLog") + "" + ABSUtil.getABSDateFormatted(java.util.Locale.getDefault(), oldestCutoffDate) + res.getString("msgCutOffDateLog2"));
                                        errors.add("\t" + res.getString("msgCutOffDateLog") + "" + ABSUtil.getABSDateFormatted(java.util.Locale.getDefault(), oldestCutoffDate) + res.getString("msgCutOffDateLog2"));
                                    }
                                    else {
                                        proxyPL.setErrorMessage(res.getString("Error") + " " + res.getString("msgCutOffDateErrorLog") + " " + ABSUtil.getABSDateFormatted(java.util.Locale.getDefault(), oldestCutoffDate) + res.getString("msgCutOffDateErrorLog2"));
                                        errors.add("\t" + res.getString("Error") + " " + res.getString("msgCutOffDateErrorLog") + " " + ABSUtil.getABSDateFormatted(java.util.Locale.getDefault(), oldestCutoffDate) + res.getString("msgCutOffDateErrorLog2"));
                                    }
                                 }
                             } 
                        }

                        // -- extension: exporting delivery notes as csv file
                        // -- export during ongoing transaction
                        if (hasExportDelNoteInfo) {
                            if (pn.getCustomer().isExportDelNoteInfo()) {
                                notesToExport.set(0, id);
                                exporter.setPackingNoteIDs(notesToExport);
                                exporter.startExport(trans);
                            }
                        }
                        
                        if (hasLCTTransactions) {
                            if (pn.getCustomer().getSearchName().equalsIgnoreCase("KLM")) {
                                exportLCTTrans.setPackingNoteIDToExport(id);
                                exportLCTTrans.setProxyPL(proxyPL);
                                
                                //export transactions
                                exportLCTTrans.export(trans);
                            }
                        }

                        // With doCommit, each note is committed on its own, so a failure rolls
                        // back only the current note and the loop continues with the next. Without
                        // doCommit, a rollback also discards the notes stored before.
                        if (doCommit)
                            trans.commit();
                    } catch (Exception e) {
                        // The error is recorded and the run carries on with the next note instead
                        // of throwing.
                        ret = false;
                        trans.rollback();
                        if (proxyPL != null)
                            proxyPL.setErrorMessage("\t" + res.getString(" proxyPL_ErrorMessage9") + " " + pn.getDistributionPoint().getDepartment().getCustomer().getNumber() + " " +
                                    res.getString("department") + " " +
                                    pn.getDistributionPoint().getDepartment().getNumber() + " " +
                                    res.getString("distribution_point") + " " +
                                    pn.getDistributionPoint().getDistributionPointNumber() + ".");
                        if (proxyPL != null)
                            proxyPL.setErrorMessage("\t" + res.getString(" proxyPL_ErrorMessage6") + " " + e.getMessage());
                        errors.add(res.getString(" proxyPL_ErrorMessage9") + " " + pn.getDistributionPoint().getDepartment().getCustomer().getNumber() + " " +
                                res.getString("department") + " " +
                                pn.getDistributionPoint().getDepartment().getNumber() + " " +
                                res.getString("distribution_point") + " " +
                                pn.getDistributionPoint().getDistributionPointNumber() + ".");
                        errors.add("\t" + res.getString(" proxyPL_ErrorMessage6") + " " + e.getMessage());

                    }
                }

                PlantMgr.unlockBUSequence(session.getCurrentBusinessUnit(), "SEQ_DELIVERYNOTE");
                
            }

            // Successfully processed, non-cancelled notes are appended to the errors list as
            // objects, after the message strings, for the caller to collect.
            if (notes != null) {
                Iterator it2 = notes.iterator();
                while (it2.hasNext()) {
                    PackingNote pn2 = (PackingNote) it2.next();

                    if (proxyPL != null) {
                        proxyPL.addProcessedObject(pn2);                        
                    }
                    errors.add(pn2);
                }
            }
        }
        
        // Returns every note built, including cancelled and failed ones. Only the errors list
        // tells them apart.
        return packingNotes;
    }    
}
