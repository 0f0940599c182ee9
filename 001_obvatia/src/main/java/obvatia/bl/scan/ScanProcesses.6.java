package obvatia.bl.scan;

import obvatia.bl.HelperService;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.delivery.ContainerScan;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.PickList;
import obvatia.bl.garment.PickListGenerator;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.QualityTestType;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * Contains the various scan processes that can be executed by a given user of the program.
 *
 */
public class ScanProcesses extends ScanProceduresHelper{
    
    /**
     * Quit mat scan
     */
    private void procedureQuitMat(Transaction trans, UniqueItem uniqueItem) throws ServerArchipelException {

        //Search flag of scan
        Flag flag = null;
        try {
            // Plant -1 is passed when the session, its business unit or its plant is missing. If
            // the lookup fails the exception is handled, flag stays null, and no mat gets flagged.
            flag = AppServer.getInstance().getAutoFlag(trans, 13,  session != null && 
                       session.getCurrentBusinessUnit() != null &&
                       session.getCurrentBusinessUnit().getPlant() != null ? 
                       session.getCurrentBusinessUnit().getPlant().getID() : -1);        	
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        
        //Determine distribution point
        DistributionPoint dip = null;
        
        if (uniqueItem instanceof UniqueItemPool) {
            
            if (((UniqueItemPool)uniqueItem).getLastDistributionPointLink() != null) {
                dip = new DistributionPoint(((UniqueItemPool)uniqueItem).getLastDistributionPointLink().getID());               
            }          
        } else if (uniqueItem instanceof UniqueItemNonPool) {
            // This assumes a non-pool item always has a wearer employment. A pool item without a
            // last distribution point link leaves dip null.
            dip = ((UniqueItemNonPool)uniqueItem).getWearerEmployment().getDistributionPoint();            
        }
        
        
        // Every condition must hold before any product list lookup happens. A missing flag,
        // customer or distribution point quietly skips the whole quit mat step.
        if (useMatStorage && flag != null && uniqueItem.getProduct().isStoreActiveStockLocation() &&
            uniqueItem.getRelatedCustomer() != null && dip != null) {
            // -1 stands for "no finishing method" in the product list and laundry lookups.
            long fmID = -1;
            
            if (uniqueItem.getFinishingMethod() != null) {
                fmID = uniqueItem.getFinishingMethod().getID();                
            }
            
            //Search related plpdp-id
            long plpdpID = pdProductListPerDistributionPoint.getPLPDPID(trans, dip.getID(), 
                                                                        uniqueItem.getProduct().getID(), 
                                                                        uniqueItem.getSizeDefinition().getID(), 
                                                                        fmID);
            
            // When the item's own distribution point has no product list entry, the customer's
            // first entry is used, and dip moves to that entry's distribution point.
            if (plpdpID <= 0) { //Retrieve first plpdp instance of the customer
                ArrayList all = pdProductListPerDistributionPoint.getAllPLPDP(trans, uniqueItem.getRelatedCustomer().getID(), 
                                                                              uniqueItem.getProduct().getID(), 
                                                                              uniqueItem.getSizeDefinition().getID(), 
                                                                              fmID);
                // The first element of the list decides the distribution point, so the order
                // returned by getAllPLPDP matters here.
                if (all != null && all.size() > 0) {
                    plpdpID = ((ProductListPerDistributionPoint)all.get(0)).getID();
                    dip = ((ProductListPerDistributionPoint)all.get(0)).getDistributionPoint();
                }
            }
            
            
            if (plpdpID > 0) {                
                RentalQuantityAdjustment adj = pdRentalQuantityAdjustment.getRentalQuantityAdjustment(trans, plpdpID);
                
                //Check if available
                if (adj!= null && adj.getQuitMatsFlagged() < adj.getQuitMatsToBeFlagged()) {
                    
                    int qtyToBeDelivered = pdStandardDeliveryLine.getQtyToBeDeliveredForInscan(trans, plpdpID);
                    // The scanned item's own ID is passed along with the product, size and
                    // finishing method, and counted separately from the others in the laundry.
                    int qtyInLaundry = (int)pdUniqueItem.countUniqueItemsInLaundry(trans, uniqueItem.getRelatedCustomer().getID(),
                                                                        uniqueItem.getProduct().getID(),
                                                                        uniqueItem.getSizeDefinition().getID(),
                                                                        fmID, uniqueItem.getID());
                    
                    //Only flag the mat as quit when the items in laundry cover the quantity to be delivered
                    if (qtyInLaundry >= qtyToBeDelivered) {
                        // set mat as quit
                        UniqueItemFlag uif = new UniqueItemFlag(flag.getID());
                        uif.setStartDate(new Date(System.currentTimeMillis()));
                        uif.setDbFlag('I');
                                                        
                        ArrayList flags = new ArrayList();
                        flags.add(uif);
                        try {
                            // The flag and the counter update share one try block. A
                            // UniqueConstrainedException from storing the flag is swallowed and
                            // the counter is left unchanged.
                            pdUniqueItemFlag.storeAll(trans, uniqueItem.getID(), flags);                            
                            //Update adj instance
                            adj.setQuitMatsFlagged(adj.getQuitMatsFlagged() + 1);
                            pdRentalQuantityAdjustment.store(trans, adj);
                        } catch (UniqueConstrainedException ex) {
                        }
                    }
                }
            }            
        }
    }

    /**
     * This method processes a checkpoint scan. This implies that the items are registered
     * either as being accepted or rejected.
     *
     * @param trans The transaction
     * @param uniqueItem The scanned unique item
     * @param scanFlags An array of scan flags that are to be added to the unique item
     * @param accept true if the unique item is accepted, false otherwise
     */
    public void processCheckPointScan(Transaction trans, UniqueItem uniqueItem, ArrayList scanFlags, boolean accept, long qualityTestType_ID) throws ServerArchipelException {
        processCheckPointScan(trans, uniqueItem, scanFlags, accept, qualityTestType_ID, null);
    }
    /**
     * This method processes a checkpoint scan. This implies that the items are registered
     * either as being accepted or rejected.
     *
     * @param trans The transaction
     * @param uniqueItem The scanned unique item
     * @param scanFlags An array of scan flags that are to be added to the unique item
     * @param accept true if the unique item is accepted, false otherwise
     * @param scanTime given scan time, null for the current time
     */
    public void processCheckPointScan(Transaction trans, UniqueItem uniqueItem, ArrayList scanFlags, boolean accept, long qualityTestType_ID, java.sql.Timestamp scanTime) throws ServerArchipelException {
        boolean scanByRoute = isScanByRoute();
        int deliveryDetermination = getDeliveryDetermination();

        //determine current date, for using in determineDeliveryDateRoute method
        java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());
        if (accept) {
            UniqueORPack uniqueORPack = pdProductORPack.isORPackContents(trans, uniqueItem.getID(), true);
            
            //OR-pack items and OR-pack contents are registered as OR-pack inscan
            if (uniqueItem.getPoolItem() == 3 || uniqueORPack != null){   
                // With delivery determination 0, only a last out date of today or later is copied
                // into the planned out date. Otherwise the planned out date is recalculated, and
                // only when it already lies before today.
                if (deliveryDetermination == 0){//by distr. point / cust.
                    //if the last out date is today or later, use it as planned out date
                    if (uniqueItem.getUniqueItemRoute() != null){
                        Date lastOutDate = uniqueItem.getUniqueItemRoute().getLastOutDate();
                        if (lastOutDate != null &&
                                ABSUtil.compareSQLDates(lastOutDate, currentDate) >= 0){
                            uniqueItem.getUniqueItemRoute().setPlannedOutDate(uniqueItem.getUniqueItemRoute().getLastOutDate());
                        }
                    }
                } else if (uniqueItem.getUniqueItemRoute() != null && 
                        uniqueItem.getUniqueItemRoute().getPlannedOutDate() != null &&
                        uniqueItem.getUniqueItemRoute().getPlannedOutDate().before(currentDate)) {
                    //by ship to point
                    //1. Retrieve business unit, customer_id, delpoint_id, department, typeofmerch
                    long param_plant_id =  uniqueItem.getBusinessUnit().getPlant().getID();
                    long param_customer_id = uniqueItem.getCustomer().getID();
                    // This cast assumes the item is a UniqueItemPool. The last distribution point
                    // wins over the current one, and -1 is passed when neither is set.
                    long param_delpoint_id = ((UniqueItemPool) uniqueItem).getLastDistributionPoint() != null ? 
                            ((UniqueItemPool) uniqueItem).getLastDistributionPoint().getID() : 
                            (((UniqueItemPool) uniqueItem).getDistributionPoint() != null ? ((UniqueItemPool) uniqueItem).getDistributionPoint().getID() : -1);
                    long param_department_id = uniqueItem.getDepartment().getID();
                    int param_typeofmerch = uniqueItem.getProduct().getTypeOfMerchandise();
                    java.sql.Date param_date = currentDate;
                    ProductListPerCustomer plpc = null;
                    // For OR-pack contents, the customer product list and the plant both come from
                    // the pack's product group. For example, a shirt inside a pack is routed by
                    // the pack's product, size and finishing method, not by its own.
                    if (uniqueORPack != null){
                        pdUniqueORPack.load(trans, uniqueORPack);
                        //use the processing BU of the product group
                        BusinessUnit bu = pdProduct.getProcessingBUByProductGroup(trans, uniqueItem.getProduct().getID(), uniqueItem.getCustomer().getID());
                        pdBusinessUnit.loadInfoForPrintQueue(trans, bu);
                        param_plant_id =  bu.getPlant().getID();
                        //2. Retrieve PLPC ID
                        plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, currentDate, uniqueItem.getCustomer().getID(), 
                                uniqueORPack.getProduct().getID(), uniqueORPack.getSizeDefinition().getID(), uniqueORPack.getFinishingMethod().getID());
                    } else if (uniqueItem.getPoolItem() == 3){//OR-pack sub-item
                        plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, currentDate, uniqueItem.getCustomer().getID(), 
                                uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID());
                    } else {
                        plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, currentDate, uniqueItem.getCustomer().getID(), 
                                uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID());
                    }
                    
                    if (plpc == null) {
                        throw new ServerArchipelException(res.getString("msgNoPLPC"));
                    }
                    
                    long param_plpc_id = plpc.getID();
                    //3. distributionpoint
                    long param_distributionpoint_id = uniqueItem.getDistributionPointID();
                    String param_log = "N";

                    UniqueItemRoute uniqueitemroute = pdUniqueItemRoute.determineDeliveryDateRouteClean(trans, param_plant_id,
                            param_customer_id,
                            param_delpoint_id,
                            param_department_id,
                            param_typeofmerch,
                            param_date,
                            param_plpc_id,
                            param_distributionpoint_id,
                            param_log,
                            false);
                    // Only the planned out date is taken from the recalculated route. Stop, route
                    // and RS stay as they were, unlike the non-pool branch further down, which
                    // copies all four.
                    uniqueItem.getUniqueItemRoute().setPlannedOutDate(uniqueitemroute.getPlannedOutDate());
                    //only update plannedOutDate...
                }
                registerInscanORPack(trans, uniqueItem, 6);
                // OR-pack items commit here and return early. The stay, scan, flag, route and sort
                // batch steps further down never run for them, and neither does
                // updateORPackStatus.
                trans.commit();
                return;
            }
            // A null scanTime falls back to the current time. The same timestamp is used for the
            // stay change, the last scan date and the stored scan.
            Timestamp timestamp = null;
            if (scanTime == null) {
                timestamp = new Timestamp(System.currentTimeMillis());
            }
            else {
                timestamp = scanTime;
            }
            // The previous stay must be saved before setStay replaces it.
            uniqueItem.setPrevStay(uniqueItem.getStay());
            uniqueItem.setStay(new Stay(AppServer.getInstance().getStayID(1, 33, session.getLocale())));
            uniqueItem.setStayChangeDate(timestamp);
            uniqueItem.setLastScanDate(timestamp);
            
            // The business unit changes only when the current unit is an OR servicing unit and
            // differs from the item's own. With the INTERNALCALC module and no OR-pack contents
            // allowed, the item keeps its unit.
            if (uniqueItem.getBusinessUnit() != null && 
                uniqueItem.getBusinessUnit().getID() != session.getCurrentBusinessUnit().getID() && session.getCurrentBusinessUnit().isOrServicingBU()) {
                
                if(AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "INTERNALCALC") &&
                   uniqueItem.getProduct().getOrPackContentsAllowed() == 0){
                    
                } else {
                    uniqueItem.setBusinessUnit(session.getCurrentBusinessUnit());
                }
            }            
            pdUniqueItem.storeInfo(trans, uniqueItem);
            
            long transactionTypeID;
            // A qualityTestType_ID of -1 means no quality test. It selects transaction type "6";
            // any other value selects "63" and is attached to the scan.
            if(qualityTestType_ID == -1){
                transactionTypeID = AppServer.getInstance().getTransactionTypeID("6", session.getLocale());
            } else {
                transactionTypeID = AppServer.getInstance().getTransactionTypeID("63", session.getLocale());
            }

            Scan scan = uniqueItem.makeScan(session.toUserSession(), transactionTypeID);
            
            // The washes total is updated only on the "SGS" database, using the timestamp the new
            // scan was made with.
            if ("SGS".equals(AppServer.getInstance().getDatabaseCode())) {
                pdUniqueItem.updateWashesTotal(trans, uniqueItem.getID(), scan.getScanTimestamp());
            }

            if(qualityTestType_ID != -1){
                scan.setQualityTestType(new QualityTestType(qualityTestType_ID));
            }
            scan.setReasonCode(null);            

            // For pool items the customer and distribution point on the scan come from the last
            // outscan, and the pool item record is not stored again here. Non-pool items have
            // their deposit stock location cleared and are stored.
            if (uniqueItem instanceof UniqueItemPool) {
                scan.setCustomerLink(null);

                //preset distributionpoint for outscan (customer is updated on inscan!)
                DistributionPointLink distributionPointLink = ((UniqueItemPool)uniqueItem).getLastDistributionPointLink();
                Customer customer = ((UniqueItemPool)uniqueItem).getLastCustomer();

                if (customer != null) {                    
                    scan.setCustomerLink(new CustomerLink(customer.getID()));
                }                
                scan.setDistributionPointLink(distributionPointLink);

                //don't update unique item for pool
            } else {
                ((UniqueItemNonPool)uniqueItem).setDepositStockLocation("");
                pdUniqueItemNonPool.storeInfo(trans, (UniqueItemNonPool)uniqueItem);
            }
            if (uniqueItem.getUniqueItemRoute() != null && uniqueItem.getUniqueItemRoute().getPlannedOutRoute() != null){
                scan.setRoute(uniqueItem.getUniqueItemRoute().getPlannedOutRoute());
            }            
            //inscan by route: create or update unique item route entry
            if (scanByRoute){
                logger.debug("processCheckPointScan: is scan by route");
                    if (uniqueItem.getUniqueItemRoute() == null){
                        uniqueItem.getUniqueItemRoute().setID(uniqueItem.getID());
                        pdUniqueItemRoute.create(trans, uniqueItem.getUniqueItemRoute());
                    } else {
                        logger.debug("processCheckPointScan: route not null");
                        uniqueItem.getUniqueItemRoute().setID(uniqueItem.getID());
                    
                        long idPlannedRoute = 0;
                        try{
                            // Any failure of the lookup is swallowed and leaves idPlannedRoute at
                            // 0. That sends a non-pool item down the create-or-store branch.
                            idPlannedRoute = HelperService.getIDByCode(trans, "UNIQUEITEMROUTE", "UNIQUEITEM_ID", "PLANNEDOUTROUTE_ID", Long.valueOf(uniqueItem.getID()));
                        } catch (Exception e) {
                        }
                        // if route not existing, create one...
                        if (idPlannedRoute == 0 && !(uniqueItem instanceof UniqueItemPool)){
                        
                            //if the last out date is today or later, use the last out route data as planned
                            Date lastOutDate = uniqueItem.getUniqueItemRoute().getLastOutDate();
                            // Planned date, stop and route are copied from the last out data only
                            // when the last out date is today or later. Otherwise the existing
                            // planned values are stored unchanged.
                            if (lastOutDate != null &&
                                ABSUtil.compareSQLDates(lastOutDate, currentDate) >= 0){
                                uniqueItem.getUniqueItemRoute().setPlannedOutDate(uniqueItem.getUniqueItemRoute().getLastOutDate());
                                uniqueItem.getUniqueItemRoute().setPlannedOutStop(uniqueItem.getUniqueItemRoute().getLastOutStop());
                                uniqueItem.getUniqueItemRoute().setPlannedOutRoute(uniqueItem.getUniqueItemRoute().getLastOutRoute());
                            }
                            pdUniqueItemRoute.createOrStoreInscan(trans, uniqueItem.getUniqueItemRoute());
                        } else if (deliveryDetermination == 1 &&
                                   !(uniqueItem instanceof UniqueItemPool) &&
                                   uniqueItem.getUniqueItemRoute().getPlannedOutDate().before(currentDate)){
                            //by ship to point
                            //1. Retrieve business unit, customer_id, delpoint_id, department, typeofmerch
                            if (uniqueItem.getBusinessUnit().getPlant() == null){
                                pdBusinessUnit.load(trans, uniqueItem.getBusinessUnit());
                            }
                            long param_plant_id =  uniqueItem.getBusinessUnit().getPlant().getID();
                            long param_customer_id = uniqueItem.getCustomer().getID();
                            long param_delpoint_id = ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDeliveryPoint().getID();
                            long param_department_id = uniqueItem.getDepartment().getID();
                            int param_typeofmerch = uniqueItem.getProduct().getTypeOfMerchandise();
                            java.sql.Date param_date = currentDate;
                            

                            //2. Retrieve PLPC ID
                            ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, currentDate, uniqueItem.getCustomer().getID(), 
                                    uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID());
                            // Without a customer product list entry the route cannot be
                            // calculated, and the scan fails with msgNoPLPC.
                            if (plpc == null){
                                throw new ServerArchipelException(res.getString("msgNoPLPC"));
                            }
                            long param_plpc_id = plpc.getID();

                            //3. distributionpoint
                            long param_distributionpoint_id = uniqueItem.getDistributionPointID();
                            String param_log = "N";


                            UniqueItemRoute uniqueitemroute = pdUniqueItemRoute.determineDeliveryDateRouteClean(trans, param_plant_id,
                                                                                                                param_customer_id,
                                                                                                                param_delpoint_id,
                                                                                                                param_department_id,
                                                                                                                param_typeofmerch,
                                                                                                                param_date,
                                                                                                                param_plpc_id,
                                                                                                                param_distributionpoint_id,
                                                                                                                param_log,
                                                                                                                false);
                            uniqueItem.getUniqueItemRoute().setPlannedOutDate(uniqueitemroute.getPlannedOutDate());
                            uniqueItem.getUniqueItemRoute().setPlannedOutStop(uniqueitemroute.getPlannedOutStop());
                            uniqueItem.getUniqueItemRoute().setPlannedOutRoute(uniqueitemroute.getPlannedOutRoute());
                            uniqueItem.getUniqueItemRoute().setPlannedOutRS(uniqueitemroute.getPlannedOutRS());
                            pdUniqueItemRoute.createOrStoreInscan(trans, uniqueItem.getUniqueItemRoute());
                    
                        }        
                    }
            }
            // The flags are updated before storeAll, so the database receives the item's complete
            // flag list, including the scan flags.
            updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("CheckPointScan"));
            //Update flags in database
            pdUniqueItemFlag.storeAll(trans, uniqueItem.getID(), uniqueItem.getAllUniqueItemFlags());            
            scan.setAllFlags(scanFlags);
            // This overrides the timestamp set by makeScan, so a given scanTime is also used on
            // the stored scan.
            scan.setScanTimestamp(timestamp);
            pdScan.create(trans, scan);
            
            //undo outscan if a rejected unique item which was outscanned, gets flagged as "ok" !! 
            if (transactionTypeID == AppServer.getInstance().getTransactionTypeID("6", session.getLocale())) {                
                undoOutscan(trans, uniqueItem, transactionTypeID);
            }
            
            //update zload slot or pal.
            pdSortBatch.updateSortBatchForCheckPointScan(trans, uniqueItem.getID());
            
            //set end date of a temporary contract stop
            contractService.setTemporaryRentStopEndDate(trans, uniqueItem, currentDate);
        } else {
            // A rejection only records a scan and its flags. Stay, business unit, route and the
            // item record are not changed.
            long transactionTypeID = AppServer.getInstance().getTransactionTypeID("0", session.getLocale());
            Scan scan = uniqueItem.makeScan(session.toUserSession(), transactionTypeID);
            scan.setQualityGrade(null);
            scan.setReasonCode(null);
            // Save flags
            updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("CheckPointScan"));
            scan.setAllFlags(scanFlags);
            pdScan.create(trans, scan);
        }
        // This runs on every path except the early OR-pack return.
        pdUniqueItem.updateORPackStatus(trans, uniqueItem);        
    }

    /**
     * Confirms picking of a pick list line, either by scanned unique item code or by quantity.
     * @param trans
     * @param isPickedWithDifferences : when true, picking list will be send for approval for an amount!
     * @param IDCode
     * @param quantity
     * @param pickListID
     * @param pickListLineID
     * @param pickListLineLocationID, -1 when no specific LocationID is available.
     * @throws ServerArchipelException
     */
    public void processConfirmPicking(Transaction trans, boolean isPickedWithDifferences, String IDCode, int quantity, long pickListID, long pickListLineID, long pickListLineLocationID, boolean calledFromCompletePicking) throws ServerArchipelException, ScanException {
        long statusIDPickListInProgress;
        long statusIDPickListConfirmed;

        try{
            PickListGenerator pickListGenerator = new PickListGenerator(session);
            
                //depending on identification by code or quantity
                if (!IDCode.equals("")){//uniqueItems
                    //get item for scanned code
                    UniqueItem ui = getUniqueItemForPickingScan(trans, session.getCurrentBusinessUnit().getID(), IDCode, pickListID);
                    processPickingScan(trans, ui, null, false, pickListID);
                } else {//non-uniqueitems
                    //updateWOL with amounts picked before confirming the picklist!!!
                    pickListGenerator.updateWorkOrderLineReservationsForMountingOrder(trans, pickListID, quantity, isPickedWithDifferences, pickListLineID);
                    pickListGenerator.processConfirmPickingNonUniqueAll(trans, isPickedWithDifferences, quantity, pickListID, pickListLineID, pickListLineLocationID, calledFromCompletePicking);
                }
                //as long as not confirmed = inprogress
                boolean pickListIsConfirmed = pdPickList.isPickListCompletelyConfirmed(trans, pickListID) == 0;

                PickList pl = new PickList(pickListID);
                pdPickList.loadInfo(trans, pl);

                //update Originating order lines, when picklisttype is mountingorder.
                if (pl.getPickListType() == 2){                                        
                    //updatePickedQuantities for originating WOL
                    pickListGenerator.updatePickedQtysForOriginatingWOLines(trans, pickListID, pickListLineID, pickListLineLocationID, quantity);
                }

                if (!pickListIsConfirmed){
                    // Status "20" marks the pick list as in progress. It is stored on every
                    // confirmation that does not complete the list.
                    statusIDPickListInProgress = AppServer.getInstance().getStatusID("PL", "20", session.getLocale());
                    pl.setStatus(new Status(statusIDPickListInProgress));
                    pdPickList.store(trans, pl);                    
                }

                if (pickListIsConfirmed){
                    java.sql.Date currentDate = new java.sql.Date(new java.sql.Timestamp(System.currentTimeMillis()).getTime());

                    //update picklist and related workorders
                    //picklist's interface-status must be set to 'confirmed'
                    statusIDPickListConfirmed = AppServer.getInstance().getStatusID("PL", "30", session.getLocale());
                    pl.setStatus(new Status(statusIDPickListConfirmed));
                    pl.setPickUser(session.getSysUserProfile());
                    pl.setCompletionDate(currentDate);

                    //Update WorkOrders
                    pdWorkOrder.confirmWorkOrderForPickListLine(trans, pickListID, -1);
                    pdPickList.store(trans, pl);
                }                
        }  catch (ScanException e) {
            // The exception is rethrown with only its message, so the original stack trace is
            // lost.
            throw new ScanException(e.getMessage());
        }
    }

    /**
     * Processes a container inscan at the current business unit.
     *
     * @param trans The transaction
     * @param transactionType String value of the transaction type that needs
     * to be registered with the scan.
     * @param tareWeight The tare weight to be defined
     */
    public void processContainerScan(Transaction trans, String transactionType, double tareWeight) throws ServerArchipelException {
        try {
            Timestamp currentDate = new Timestamp(System.currentTimeMillis());
            Stay stay = new Stay(AppServer.getInstance().getStayID(2, 10, session.getLocale()));
            // The current unit becomes the last unit before the session's unit is set, and the
            // distribution point is archived before it is cleared.
            currentContainer.setLastBusinessUnit(currentContainer.getBusinessUnit());
            currentContainer.setBusinessUnit(session.getCurrentBusinessUnit());
            if (currentContainer.getDistributionPoint() != null) {
                currentContainer.setLastDistributionPoint(new DistributionPointLink(currentContainer.getDistributionPoint().getID()));
                if (currentContainer.getLastOutScanDate() != null) {
                    // Days at the customer build up across visits. For example, 3 earlier days
                    // plus an outscan 4 days ago gives 7.
                    currentContainer.setNumberOfDaysAtCustPrev(currentContainer.getNumberOfDaysAtCustPrev() + ABSUtil.getDaysBetween(
                            new Date(currentDate.getTime()), new Date(currentContainer.getLastOutScanDate().getTime())));
                }
            }
            currentContainer.setDistributionPoint(null);
            currentContainer.setPrevStay(currentContainer.getStay());
            currentContainer.setStay(stay);
            currentContainer.setStayChangeDate(currentDate);
            currentContainer.setLastInScanDate(currentDate);
            currentContainer.setTareWeight(tareWeight);
            pdContainer.store(trans, currentContainer);

            long transactionTypeID = AppServer.getInstance().getTransactionTypeID(transactionType, session.getLocale());
            ContainerScan scan = currentContainer.makeScan(session.toUserSession(), transactionTypeID);
            pdContainerScan.create(trans, scan);

            // The scan commits its own transaction. Any failure, including a failed commit, goes
            // to the exception handler instead of being thrown to the caller.
            trans.commit();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
    }
}
