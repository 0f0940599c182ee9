package obvatia.bl.scan;

import obvatia.bl.HelperService;
import obvatia.bl.ServerMgr;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.GarmentSalesHistory;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

public class ScanProcedures extends ScanProcesses {

    // return credit items to stock

    /**
     * This method returns credit items (RT RTS).
     * 
     * @param trans       the current transaction
     * @param uniqueItem  the unique item
     * @param workorderID the workorder id
     * @param updateStatusToInProgress set the workorder status to 20 (in progress)
     * @param updateStatusToCompleted set the workorder status to 30 (completed)
     * @param workorderLineID the workorder line id
     * @param qtyReturned the quantity returned
     * @param unique is unique booked in
     * @param srl the stockroom location
     * @param customerRelated is the item customerRelated booked in
     * @param sizeID the size id
     * @param grade the quality grade
     * @param rag rag item from replace credit
     * @param ragReason if there is rag involved the ragReason
     * @throws ServerArchipelException
     */
    public void returnCreditItems(Transaction trans, UniqueItem uniqueItem, long workorderID,
            boolean updateStatusToInProgress, boolean updateStatusToCompleted, long workorderLineID, int qtyReturned,
            boolean unique, StockRoomLocation srl, boolean customerRelated, long sizeID, QualityGrade grade,
            boolean rag, RagReason ragReason) throws ServerArchipelException {
        Date today = new Date(System.currentTimeMillis());
        Timestamp timestamp = new Timestamp(System.currentTimeMillis());
        
        // Load WorkOrder
        WorkOrder wo = new WorkOrder(workorderID);
        pdWorkOrder.load(trans, wo);
        pdCustomer.loadInfo(trans, wo.getCustomer());
        pdCurrency.loadInfo(trans, wo.getCustomer().getCurrency());
        
        // Update WorkOrder Status if needed
        if (updateStatusToCompleted) {
            long statusID = AppServer.getInstance().getStatusID("WO", "30", session.getLocale());
            wo.setStatus(new Status(statusID));
            wo.setCompletionDate(today);
            pdWorkOrder.store(trans, wo);
        } else if (updateStatusToInProgress) {
            long statusID = AppServer.getInstance().getStatusID("WO", "20", session.getLocale());
            wo.setStatus(new Status(statusID));
            pdWorkOrder.store(trans, wo);
        }

        // Update WorkOrderLine Quantity returned
        WorkOrderLine wol = new WorkOrderLine(workorderLineID);
        pdWorkOrderLine.load(trans, wol);
        wol.setQuantityReturned(wol.getQuantityReturned() + qtyReturned);
        if (wol.getQuantityReturned() == wol.getQuantityToBeCredited())
            wol.setCompletionDate(today);
        pdWorkOrderLine.store(trans, wol);
        
        // Get the invoice business unit
        long invoiceBU = pdCustomerActivities.getInvoiceBUForCustProduct(trans, wo.getCustomer().getID(), wol
                .getProduct().getID(), session.getCurrentBusinessUnit().getID());
        if (invoiceBU == -1)
            invoiceBU = pdCustomerActivities.getInvoiceBUForCustProduct(trans, wo.getCustomer().getID(), wol
                    .getProduct().getID(), -1L);
        if (invoiceBU == -1)
            invoiceBU = wo.getCustomer().getDefaultBU().getID();
        
        // Book in salesHistory
        GarmentSalesHistory gsh = new GarmentSalesHistory();
        gsh.setProcessBusinessUnit(session.getCurrentBusinessUnit());
        gsh.setInvoiceBusinessUnit(new BusinessUnit(invoiceBU));
        gsh.setCustomer(wo.getCustomer());
        gsh.setDepartment(wo.getDistributionPoint().getDepartment());
        gsh.setDistributionPoint(wo.getDistributionPoint());
        gsh.setProduct(wol.getProduct());
        gsh.setSizeDefinition(wol.getSizeDefinition());
        if (unique) {
            gsh.setQualityGrade(uniqueItem.getUniqueItemFixedInfo().getQualityGrade());
            gsh.setUniqueItem(uniqueItem);
            gsh.setQuantity(-1);
            gsh.setPrimaryID(uniqueItem.getPrimaryID());
        } else {
            gsh.setQualityGrade(wol.getRequestedGrade());
            gsh.setQuantity(-qtyReturned);
        }
        if (srl != null) {
            gsh.setStockRoom(srl.getStockRoom());
        }
        gsh.setSalesdate(timestamp);
        gsh.setCustomerRelated(customerRelated);
        gsh.setResValPercentage(100.0);
        gsh.setSalesPrice(wol.getSalesPrice());
        gsh.setStatus(1);
        gsh.setYear(ABSUtil.getYearNumber(today));
        gsh.setWeek(ABSUtil.getWeekNumber(today));
        gsh.setDay(ABSUtil.getABSDayOfWeek(today));
        gsh.setCurrency(wo.getCustomer().getCurrency());
        gsh.setAmount(ABSUtil.round(qtyReturned * wol.getSalesPrice(), wo.getCustomer().getCurrency()
                .getInvoiceAmountDecimals()));
        gsh.setWorkOrderLine(wol);
        gsh.setReasonCode(wol.getReasonCode());
        pdGarmentSalesHistory.create(trans, gsh);

        // Prepare RaggedItem when necessary
        RaggedItem ragitem = null;
        if (rag && uniqueItem != null) {
            ragitem = uniqueItem.makeRaggedItem(ragReason);
            if (uniqueItem instanceof UniqueItemPool) {
                if (((UniqueItemPool) uniqueItem).getDistributionPoint() != null) {
                    ragitem.setDistributionPointLink(new DistributionPointLink(((UniqueItemPool) uniqueItem)
                            .getDistributionPoint().getID()));
                }
                if (uniqueItem.getLastDistributionPoint() != null) {
                    ragitem.setLastDistributionPointLink(((UniqueItemPool) uniqueItem).getLastDistributionPointLink());
                }
            }
            ragitem.setReasonCode(wol.getReasonCode());
        }

        // handle unique item
        if (uniqueItem != null && !rag) {
            uniqueItem.setCustomerOwned(false);
            if (customerRelated)
                uniqueItem.setRelatedCustomer(pdCustomer.getCustomerRelatedInfo(trans, wo.getCustomer().getID()));
            else
                uniqueItem.setRelatedCustomer(null);
            uniqueItem.setPrevStatus(uniqueItem.getStatus());
            uniqueItem.setStatus(getStatus("10"));
            uniqueItem.setPrevStay(uniqueItem.getStay());
            uniqueItem.setStayChangeDate(timestamp);
            uniqueItem.setStay(new Stay(AppServer.getInstance().getStayID(1, 10, session.getLocale())));
            uniqueItem.setLastScanDate(timestamp);
            uniqueItem.setPoolItem(0);
            if (uniqueItem instanceof UniqueItemPool) {
                UniqueItemPool uinp = (UniqueItemPool) uniqueItem;
                if (uinp.getDistributionPoint() != null) {
                    uinp.setLastDistributionPointLink(new DistributionPointLink(uinp.getDistributionPoint().getID()));

                }
                uinp.setDistributionPoint(null);
            }
            uniqueItem.setSizeDefinition(new SizeDefinition(sizeID));
            uniqueItem.setItemInfoUpdateDate(today);
            uniqueItem.getUniqueItemFixedInfo().setLastOnStockDate(today);
            uniqueItem.getUniqueItemFixedInfo().setQualityGrade(grade);
            uniqueItem.getUniqueItemFixedInfo().setReasonCode(wol.getReasonCode());
            uniqueItem.getUniqueItemFixedInfo().setStockRoomLocation(srl);

            pdUniqueItem.store(trans, uniqueItem);
        }
        
        // Make Scan
        long transactionTypeID = AppServer.getInstance().getTransactionTypeID("53", session.getLocale());
        if (uniqueItem != null) {
            Scan scan = new Scan();
            scan.setBusinessUnit(session.getCurrentBusinessUnit());
            scan.setPrimaryID(uniqueItem.getPrimaryID());
            scan.setUniqueItemLink(new UniqueItemLink(uniqueItem.getID()));
            scan.setScanTimestamp(timestamp);
            scan.setCustomerLink(new CustomerLink(wo.getCustomer().getID()));
            scan.setDistributionPointLink(new DistributionPointLink(wo.getDistributionPoint().getID()));
            scan.setProductLink(new ProductLink(uniqueItem.getProduct().getID()));
            scan.setSizeDefinitionLink(new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));
            if (!rag) {
                scan.setStay(uniqueItem.getStay());
                scan.setStatus(uniqueItem.getStatus());
                scan.setPrevStay(uniqueItem.getPrevStay());
            } else {
                scan.setStay(new Stay(AppServer.getInstance().getStayID(1, 10, session.getLocale())));
                scan.setStatus(getStatus("40"));
                scan.setPrevStay(uniqueItem.getStay());
            }
            scan.setScanStation(session.getWorkstationCode());
            scan.setTransactionType(new TransactionType(transactionTypeID));
            scan.setReasonCode(wol.getReasonCode());
            scan.setCustomerOwned(false);
            scan.setQualityGrade(grade);
            scan.setYear(ABSUtil.getYearNumber(today));
            scan.setWeek(ABSUtil.getWeekNumber(today));
            scan.setDayNo(ABSUtil.getABSDayOfWeek(today));
            pdScan.create(trans, scan);
        }
        if (rag && uniqueItem != null) {
            pdUniqueItem.remove(trans, uniqueItem.getID());
            pdRaggedItem.create(trans, ragitem);
        }

        // Update stock if required
        if (!rag && wol.getProduct().isRecordPassiveStock()) {
            if (uniqueItem != null) {
                updateStockQuantityForReturnToStock(trans, uniqueItem, transactionTypeID, workorderLineID);
            } else {
                ArrayList locations = new ArrayList();
                locations.add(srl);
                updateStockQuantityForReturnToStockNonUnique(trans, customerRelated, wo.getCustomer().getID(), srl
                        .getStockRoom().getID(), wol.getProduct().getID(), wol.getSizeDefinition().getID(), grade
                        .getID(), wol.getID(), transactionTypeID, qtyReturned, wol.getReasonCode(), null, locations);
            }
        }

    }

    // ------------------------------------------------------------------------------
    /**
     * Method for moving a unique garment to a wearer of another customer.
     * 
     * @param Transaction trans active transaction.
     * @param long uniqueItemID the id of the item to be moved.
     * @param long customerID id of the customer to which the item is to be moved.
     * @param boolean temporary keep the original employment and inventory on the item.
     * @throws ServerArchipelException an exception that can occur
     */
    public void moveGarmentToAnotherCustomer(Transaction trans, long uniqueItemID, long customerID, boolean temporary)
            throws ServerArchipelException {

        // Prepare UniqueItemNonPool for processing
        UniqueItemNonPool uinp = new UniqueItemNonPool(uniqueItemID);
        pdUniqueItem.loadInfo(trans, uinp);
        pdUniqueItemNonPool.loadInfo(trans, uinp);
        UniqueItemFixedInfo uif = new UniqueItemFixedInfo(uinp.getID());
        pdUniqueItemFixedInfo.loadInfo(trans, uif);
        if (uif.getQualityGrade() != null)
            pdQualityGrade.loadInfo(trans, uif.getQualityGrade());
        uinp.setUniqueItemFixedInfo(uif);

        // Find Employment to move garment to
        long wearernr = pdWearer.getMaxWearerActive(trans, customerID);
        long wearerID = 0l;
        try {
            wearerID = HelperService.getIDByCode(trans, "WEARER", "WEARER_ID", "CUSTOMER_ID", Long.valueOf(customerID),
                    "WEARERNUMBER", Long.valueOf(wearernr));
        } catch (ExhaustedResultSetException e2) {
            throw new ServerArchipelException(res.getString("msgNoWearer"));
        }
        WearerInventory wi = pdWearerInventory.getFirstWearerInventory(trans, wearerID, uinp.getProduct().getID(), uinp
                .getSizeDefinition().getID());

        // Create new Inventory line in new Employment if necessary
        if (wi == null) {
            // Take the first Employment of the new Wearer
            ArrayList employments = pdWearerEmployment.loadAll(trans, wearerID);

            wi = new WearerInventory();
            wi.setWearerEmployment((WearerEmployment) employments.get(0));
            wi.setProduct(uinp.getProduct());
            wi.setSizeDefinition(uinp.getSizeDefinition());
            wi.setFinishingMethod(uinp.getFinishingMethod());
            wi.setChangesPerWeek(1);
            wi.setCircInventory(1);
            wi.setMaxInventory(1);
            wi.setDateActive(new Date(System.currentTimeMillis()));
            wi.setDateInActive(ABSUtil.getABSMaxDate());
            wi.setPersonalizedGarment(true);

            pdWearerInventory.create(trans, wi);

        } else {
            // Increase inventory in new Employment
            wi.setCircInventory(wi.getCircInventory() + 1);
            wi.setMaxInventory(wi.getMaxInventory() + 1);
            pdWearerInventory.store(trans, wi);
        }

        // Subtract inventory in old Employment
        pdWearerInventory.loadInfo(trans, uinp.getWearerInventory());
        uinp.getWearerInventory().setCircInventory(uinp.getWearerInventory().getCircInventory() - 1);
        if (uinp.getWearerInventory().getCircInventory() < 0)
            uinp.getWearerInventory().setCircInventory(0);
        uinp.getWearerInventory().setMaxInventory(uinp.getWearerInventory().getMaxInventory() - 1);
        if (uinp.getWearerInventory().getMaxInventory() < 0)
            uinp.getWearerInventory().setMaxInventory(0);
        pdWearerInventory.store(trans, uinp.getWearerInventory());

        // Update WearerInventory link at UniqueItem (and related
        // records) to point at the new WearerInventory

        // When temporary, remember the original Employment and Inventory on the item
        if (temporary) {
            uinp.setOriginalWearerEmployment(uinp.getWearerEmployment());
            uinp.setOriginalWearerInventory(uinp.getWearerInventory());
            uinp.setMovedDate(new Date(System.currentTimeMillis()));
        } else {
            uinp.setOriginalWearerEmployment(null);
            uinp.setOriginalWearerInventory(null);
            uinp.setMovedDate(null);
        }

        uinp.setWearerEmployment(wi.getWearerEmployment());
        pdWearerEmployment.loadInfo(trans, uinp.getWearerEmployment());
        uinp.setWearerInventory(wi);
        pdUniqueItemNonPool.storeInfo(trans, uinp);

        // Insert Scan (transaction type 88, moved to other customer)
        uinp.getWearerEmployment().getWearer().setCustomer(pdCustomer.getCustomerMinimalInfo(trans, customerID));
        Scan scan = uinp.makeScan(session.toUserSession(), AppServer.getInstance().getTransactionTypeID("88",
                session.getLocale()));
        pdScan.create(trans, scan);

    }

    // ------------------------------------------------------------------------------
    /**
     * Method to receive the items from a dismounting work order.
     * 
     * @param Transaction trans active transaction.
     * @param UniqueItem uniqueitem complete item.
     * @param int normLifeTime the normal lifetime of the product.
     * @param WorkOrder workOrder the dismounting work order.
     * @param long wolID object code of the work order line.
     * @param long qualityGradeID object code of the quality grade.
     * @param boolean isCustomerRelated is the item customer related.
     */
    public void receiveItemsFromDismountingOrderUnique(Transaction trans, UniqueItem uniqueitem, int normLifeTime,
            WorkOrder workOrder, long wolID, long qualityGradeID, boolean isCustomerRelated)
            throws ServerArchipelException, ScanException {

        Date currentDate = new Date(System.currentTimeMillis());
        BusinessUnit oldBusinessUnit = uniqueitem.getBusinessUnit();
        long transactionTypeID = 0;

        if (uniqueitem.getPrevStatus() != null) {
            pdStatus.loadInfo(trans, uniqueitem.getPrevStatus());
            if (uniqueitem.getPrevStatus().getCode().equals("30")) {
                transactionTypeID = AppServer.getInstance().getTransactionTypeID("16", session.getLocale());
            }
        } else {
            transactionTypeID = AppServer.getInstance().getTransactionTypeID("15", session.getLocale());
        }

        fillUniqueItemForDismounting(uniqueitem, workOrder, isCustomerRelated);
        uniqueitem.getUniqueItemFixedInfo().setQualityGrade(new QualityGrade(qualityGradeID));
        uniqueitem.getUniqueItemFixedInfo().setLastOnStockDate(currentDate);

        uniqueitem.getUniqueItemFixedInfo().setDaysInCircPrevIssue(
                uniqueitem.getUniqueItemFixedInfo().getDaysInCircPrevIssue()
                        + ABSUtil.getDaysBetween(uniqueitem.getUniqueItemFixedInfo().getLastIssueDate(), currentDate));

        UniqueItemRoute uir = new UniqueItemRoute(uniqueitem.getID());
        try {
            pdUniqueItemRoute.loadInfo(trans, uir, false);
            uniqueitem.setUniqueItemRoute(uir);
        } catch (Exception e) {
            uniqueitem.setUniqueItemRoute(null);
        }
        if (uniqueitem.getUniqueItemRoute() != null)
            pdUniqueItemRoute.remove(trans, uniqueitem.getID());
        ArrayList flags = pdUniqueItemFlag.loadAll(trans, uniqueitem.getID(), false);
        if (flags != null) {
            Iterator it = flags.iterator();
            while (it.hasNext()) {
                UniqueItemFlag flag = (UniqueItemFlag) it.next();
                flag.setDbFlag('D');
            }
            uniqueitem.setAllUniqueItemFlags(flags);
        }
        pdUniqueItem.store(trans, uniqueitem);

        Scan scan = fillScanForDismounting(uniqueitem, workOrder, transactionTypeID);
        pdScan.create(trans, scan);

        // delete all deliveryscans for an item.
        pdDeliveryScan.deleteAllDeliveryScansConectedToUniqueItem(trans, uniqueitem.getID());

        OutOfCirculationHistory history = fillOutOfCirculationHistoryForDismounting(trans, uniqueitem, workOrder,
                oldBusinessUnit, normLifeTime);

        if (history != null) {
            pdOutOfCirculationHistory.create(trans, history);
            history.setChargeType(2);
            boolean chargeCustomer = pdCustomer.isCustomerChargeRestockingFee(trans, history.getCustomer().getID());
            if (history.getReasonCode().isChargeRestockingFee() && chargeCustomer) {
                history.setStatus(0);
            } else
                history.setStatus(1);
            pdOutOfCirculationHistory.create(trans, history);
        }

        // Update passive stock if required
        long stockTransactionID = -1l;
        int value = ServerMgr.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "MAG");
        switch (value) {
        case 0: // ok
            if (pdProduct.isRecordPassiveStock(trans, uniqueitem.getProduct().getID())) {
                stockTransactionID = updateStockQuantityForReturnToStock(trans, uniqueitem, transactionTypeID);
            }
            break;
        // case 1: not valid, log only
        case 1:
            ExceptionHandlerServer.handleWithLogOnly(new Exception("Licence for stockroom has expired !"),
                    "Licence stockroom");
            break;
        }

        // update workorderline
        WorkOrderLine wol = new WorkOrderLine(wolID);
        pdWorkOrderLine.loadInfo(trans, wol);
        wol.setQuantityReturned(wol.getQuantityReturned() + 1);
        pdWorkOrderLine.store(trans, wol);
        // update workorder status
        WorkOrder wo = wol.getWorkOrder();
        pdWorkOrder.loadInfo(trans, wo);
        long statusMOCompleted = AppServer.getInstance().getStatusID("MO", "30", session.getLocale());
        if (wo.getStatus().getID() != statusMOCompleted) {
            long statusMoInProgress = AppServer.getInstance().getStatusID("MO", "20", session.getLocale());
            wo.setStatus(new Status(statusMoInProgress));
            pdWorkOrder.store(trans, wo);
        }

        // workorderline -> stockrooms.workorder.workorderStockmovement
        if (stockTransactionID > 0) {
            stockRoomService.createOrStoreWorkOrderStockTransaction(trans, stockTransactionID, wol.getID(), 1L);
        }

    }

    // ------------------------------------------------------------------------------
    /**
     * Method to receive the non unique items from a dismounting work order.
     * 
     * @param Transaction trans active transaction.
     * @param WorkOrder workOrder the dismounting work order.
     * @param WorkOrderLine workOrderLine the work order line.
     * @param int normLifeTime the normal lifetime of the product.
     * @param boolean isCustomerRelated are the items customer related.
     * @param ReasonCode reasonCode the reason code.
     * @param long qualityGradeID object code of the quality grade.
     * @param ArrayList stockRoomLocations the stockroom locations.
     * @param int quantity the quantity received.
     */
    public void receiveItemsFromDismountingOrderNonUnique(Transaction trans, WorkOrder workOrder,
            WorkOrderLine workOrderLine, int normLifeTime, boolean isCustomerRelated, ReasonCode reasonCode,
            long qualityGradeID, ArrayList stockRoomLocations, int quantity) throws ServerArchipelException,
            ScanException {

        OutOfCirculationHistory history = null;
        StockRoomLocation srl = null;
        long statusMOCompleted = AppServer.getInstance().getStatusID("MO", "30", session.getLocale());

        if (stockRoomLocations != null && stockRoomLocations.size() > 0)
            srl = (StockRoomLocation) stockRoomLocations.get(0);

        history = fillOutOfCirculationHistoryForDismountingNU(trans, workOrder, workOrderLine, normLifeTime,
                reasonCode, qualityGradeID, srl, quantity);
        if (history != null) {
            pdOutOfCirculationHistory.create(trans, history);
            history.setChargeType(2);
            boolean chargeCustomer = pdCustomer.isCustomerChargeRestockingFee(trans, history.getCustomer().getID());
            if (history.getReasonCode().isChargeRestockingFee() && chargeCustomer) {
                history.setStatus(0);
            } else
                history.setStatus(1);
            pdOutOfCirculationHistory.create(trans, history);
        }

        // Update stock if required
        int value = ServerMgr.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "MAG");
        long transactionTypeID;
        switch (value) {
        case 0: // ok
            if (pdProduct.isRecordPassiveStock(trans, workOrderLine.getProduct().getID()) && srl != null
                    && srl.getStockRoom() != null) {

                transactionTypeID = AppServer.getInstance().getTransactionTypeID("15", session.getLocale());

                // Update quantity returned
                pdWorkOrderLine.loadInfo(trans, workOrderLine);
                workOrderLine.setQuantityReturned(workOrderLine.getQuantityReturned() + quantity);
                pdWorkOrderLine.store(trans, workOrderLine);
                boolean stockTransactionDelayed = statusMOCompleted != workOrder.getStatus().getID();
                // Update stock
                updateStockQuantityForReturnToStockNonUnique(trans, isCustomerRelated, workOrder.getCustomer().getID(),
                        srl.getStockRoom().getID(), workOrderLine.getProduct().getID(), workOrderLine
                                .getSizeDefinition().getID(), qualityGradeID, workOrderLine.getID(), transactionTypeID,
                        quantity, reasonCode, Boolean.valueOf(stockTransactionDelayed), stockRoomLocations);
            }
            break;
        // case 1: not valid, log only
        case 1:
            ExceptionHandlerServer.handleWithLogOnly(new Exception("Licence for stockroom has expired !"),
                    "Licence stockroom");
            break;
        }

        // update workorder status 20
        pdWorkOrder.loadInfo(trans, workOrder);
        if (workOrder.getStatus().getID() != statusMOCompleted) {
            long statusMoInProgress = AppServer.getInstance().getStatusID("MO", "20", session.getLocale());
            workOrder.setStatus(new Status(statusMoInProgress));
            pdWorkOrder.store(trans, workOrder);
        }
    }

    // ------------------------------------------------------------------------------
    /**
     * Undo Outscan (OC) with default arguments.
     */
    public int undoOutscanSortBatch(Transaction trans, String idCode) throws ServerArchipelException {
        return undoOutscanSortBatch(trans, idCode, null, 0);
    }

    // ------------------------------------------------------------------------------
    /**
     * Undo Outscan (OC) with default arguments.
     */
    public int undoOutscanSortBatch(Transaction trans, String idCode, Timestamp scanTime,
            boolean isOverAllUniqueGarmentID) throws ServerArchipelException {
        return undoOutscanSortBatch(trans, idCode, scanTime, isOverAllUniqueGarmentID, 0);
    }

    /**
     * Undo Outscan (OC) with default arguments.
     */
    public int undoOutscanSortBatch(Transaction trans, String idCode, int outScanNoDelivery)
            throws ServerArchipelException {
        return undoOutscanSortBatch(trans, idCode, null, outScanNoDelivery);
    }

    /**
     * Undo Outscan (OC) with default arguments.
     */
    public int undoOutscanSortBatch(Transaction trans, String idCode, Timestamp scanTime, int outScanNoDelivery)
            throws ServerArchipelException {
        return undoOutscanSortBatch(trans, idCode, scanTime, false, outScanNoDelivery);
    }

}
