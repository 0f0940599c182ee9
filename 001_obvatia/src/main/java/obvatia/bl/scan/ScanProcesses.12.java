package obvatia.bl.scan;

import obvatia.bl.HelperService;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.PickList;
import obvatia.bl.garment.PickListGenerator;
import obvatia.bl.garment.PickListLine;
import obvatia.bl.garment.PickListLineLocation;
import obvatia.bl.garment.PickListStockTransaction;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockQuantity;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockTransaction;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;

public class ScanProcesses extends ScanProceduresHelper {

    /**
     * Records one scanned unique item against a pick list inside the caller's transaction. It
     * bumps the picked counts, moves stock, writes stock transactions, sets the item to picked and
     * may confirm the pick list. Throws if no stock definition or no pick list line location
     * matches the item.
     */
    private void processPickingScan(Transaction trans, UniqueItem uniqueItem, ArrayList scanFlags, boolean accept, long pickListID) throws ServerArchipelException {
        PickList pickList = new PickList(pickListID);
        pdPickList.loadInfo(trans, pickList);

        boolean hasModuleHTSSTOCKTRANSACTIONS = false;
        try {
            // A failed module lookup is only handled, so the flag stays false. Stock transactions
            // then get a null marker instead of "C" or "U".
            hasModuleHTSSTOCKTRANSACTIONS = AppServer.getInstance().hasModule((plantProcess == null ? session.getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode()), "HTSSTOCKTRANSACTIONS");
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }

        boolean hasModifications = uniqueItem.getAllUniqueItemModifications() != null && uniqueItem.getAllUniqueItemModifications().size() > 0;
        // Items with modifications are kept under stock type 3 and plain items under type 2. The
        // same flag later picks which unique quantity and reservation counter gets decremented.
        int stockType = hasModifications ? 3 : 2;

        Timestamp currentTimestamp = new Timestamp(System.currentTimeMillis());
        java.sql.Date currentDate = new java.sql.Date(currentTimestamp.getTime());

        StockDefinitionPerItem sdi = (StockDefinitionPerItem) pdStockDefinitionPerItem.getStockDefinitionPerItem(trans, pickList.getProcessingStockroom().getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.isCustomerOwned(), (uniqueItem.getRelatedCustomer() == null ? -1 : uniqueItem.getRelatedCustomer().getID()));
        // Without a stock definition for this stockroom, product, size and owner there is no
        // reservation to pick against. The stockroom is loaded only so its code can appear in the
        // message.
        if (sdi == null) {
            pdStockRoom.loadInfo(trans, pickList.getProcessingStockroom());
            throw new ServerArchipelException(res.getString("msg_Product_not_found") + " " + pickList.getProcessingStockroom().getCode() + ". " + res.getString("msg_please_add"));
        }

        StockReservationPerGrade srg = (StockReservationPerGrade) pdStockReservationPerGrade.getStockReservationPerGrade(trans, sdi.getID(), uniqueItem.getUniqueItemFixedInfo().getQualityGrade().getID());
        // The line is looked up by pick list, reservation per grade and stock type. An item of
        // another grade or modification state therefore matches a different line.
        PickListLine pickListLine = pdPickListLine.getUnique(trans, pickList.getID(), srg.getID(), stockType, true);
        PickListLineLocation pickListLineLocation = pdPickListLineLocation.getUnique(trans, pickListLine.getID(), uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation().getID(), true);
        if (pickListLineLocation != null) {
            pickListLineLocation.setQtyPicked(pickListLineLocation.getQtyPicked() + 1);
            pdPickListLineLocation.store(trans, pickListLineLocation);

            // increase number of items picked
            pickListLine.setQtyPicked(pickListLine.getQtyPicked() + 1);
            // Picking past the requested quantity is allowed. The line stays confirmed once
            // qtyPicked reaches qtyToPick.
            if (pickListLine.getQtyPicked() >= pickListLine.getQtyToPick()) {
                pickListLine.setConfirmedCompletely(true);
            }
            pdPickListLine.store(trans, pickListLine);

            // The stock quantity decrement is best effort. A failure is only reported, so picking
            // can go on with no stock quantity record, and the count may go below zero.
            try {
                // subtract from the StockQuantity of the item's stock room location
                StockQuantity sq = new StockQuantity();
                sq.setStockReservationPerGrade(srg);
                sq.setStockRoomLocation(uniqueItem.getUniqueItemFixedInfo().getStockRoomLocation());
                pdStockQuantity.loadInfo(trans, sq);
                if (hasModifications) {
                    sq.setQtyUniqueWithModifications(sq.getQtyUniqueWithModifications() - 1);
                } else {
                    sq.setQtyUnique(sq.getQtyUnique() - 1);
                }
                pdStockQuantity.store(trans, sq);
            } catch (Exception ex) {
                // user can pick item also when the user doesn't have stock quantity present !
                ExceptionHandlerServer.handle(ex, "Cannot update StockQuantity!", session);
            }

            // PICKING
            long transactionTypeIDRegisterPickingFromStock = AppServer.getInstance().getTransactionTypeID("410", session.getLocale());
            String reasonCode = null;
            // If the setting cannot be read, reasonCode stays null. The ID lookup below then may
            // fail or find nothing, and reasonCodeID keeps -1, which is still written on the scan.
            try {
                reasonCode = AppServer.getInstance().getStringSettingValue(
                        (plantProcess == null ? session.getCurrentBusinessUnit().getPlant() : plantProcess.getPlant()), "REASONCODEFORPICKING");
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex, res.getString("Scanning"), res.getString("Error_getting1") + " " + "REASONCODEFORPICKING" + " " + res.getString("systemsetting_"), false, true, session, null);
                reasonCode = null;
            }
            long reasonCodeID = -1;
            try {
                reasonCodeID = HelperService.getIDByCode(trans, "REASONCODE", "CODE", "REASONCODE_ID", reasonCode);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex);
            }

            // 1.A create stockTransaction : external - PickList/Picklist-id
            if (pickList.getOrigin() == 1) {
                long stockTransactionID = stockRoomService.createOrStoreStockTransaction(trans, pickListLine.getStockReservationPerGrade().getID(), reasonCodeID, 1L, true, transactionTypeIDRegisterPickingFromStock, false, currentDate, new Timestamp(System.currentTimeMillis()), pickListLineLocation.getStockRoomLocation().getID(), -1L, 4, pickList.getPicklistNumber(), (hasModuleHTSSTOCKTRANSACTIONS ? "C" : null), 0, 0.0, uniqueItem.getID());
                pdStockTransaction.updateStockTransaction(trans, stockTransactionID, transactionTypeIDRegisterPickingFromStock, pickListLine.getStockReservationPerGrade().getID(), pickList.getPicklistNumber(), 4);
                PickListStockTransaction pickListStockTransaction = new PickListStockTransaction();
                pickListStockTransaction.setPickListLine(pickListLine);
                pickListStockTransaction.setStockTransaction(new StockTransaction(stockTransactionID));
                pickListStockTransaction.setQuantity(1);
                pdPickListStockTransaction.create(trans, pickListStockTransaction);
            }

            // 1.B create stockTransaction : external - PickList/Truck-id
            if (pickList.getOrigin() == 2 && pickList.getRouteControl() != null) {
                long stockRoomLocationID = pdTruck.getStockRoomLocationFromTruck(trans, pickList.getRouteControl().getID());
                if (stockRoomLocationID > -1) {
                    try {
                        // add to the StockQuantity of the Truck
                        StockQuantity sq = new StockQuantity();
                        stockRoomService.createOrStoreStockQuantity(trans, srg.getID(), stockRoomLocationID, 1, !hasModifications);
                    } catch (Exception ex) {
                        // user can pick item also when the user doesn't have stock quantity present !
                        ExceptionHandlerServer.handle(ex, "Cannot update StockQuantity!", session);
                    }
                }

                long transactionTypeID = -1;
                // New garments are booked with transaction type 405 and used garments with 406.
                if (srg.getQualityGrade().isNewGarment()) {
                    transactionTypeID = AppServer.getInstance().getTransactionTypeID("405", session.getLocale());
                } else {
                    transactionTypeID = AppServer.getInstance().getTransactionTypeID("406", session.getLocale());
                }
                String code = "";
                long reasonCodeIDTruck = -1;
                try {
                    // Unlike the picking reason code, a failure reading REASONCODEFORTRUCKLOAD
                    // aborts the whole scan. This setting is read from the session plant even when
                    // a plant process is set.
                    code = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "REASONCODEFORTRUCKLOAD");
                } catch (Exception ex) {
                    String errMsg = "Error when determine reasoncode based on REASONCODEFORTRUCKLOAD system setting for plant " + session.getCurrentBusinessUnit().getPlant().getCode() + ", please check!";
                    throw new ServerArchipelException(errMsg);
                }
                try {
                    if (code != null) {
                        reasonCodeIDTruck = HelperService.getIDByCode(trans, "REASONCODE", "CODE", "REASONCODE_ID", code);
                    }
                } catch (Exception ex) {
                    ExceptionHandlerServer.handle(ex);
                    reasonCodeIDTruck = -1;
                }
                // A missing type or reason code skips the truck transaction with only a log entry,
                // so the scan still succeeds.
                if (transactionTypeID > -1 && reasonCodeIDTruck > -1) {
                    long stockTransactionID = stockRoomService.createOrStoreStockTransaction(trans, srg.getID(), reasonCodeIDTruck, 1L, true, transactionTypeID, false, currentDate, new Timestamp(System.currentTimeMillis()), pickListLineLocation.getStockRoomLocation().getID(), -1L, 5, pickList.getPicklistNumber(), (hasModuleHTSSTOCKTRANSACTIONS ? "U" : null), 0, 0.0, uniqueItem.getID());
                    pdStockTransaction.updateStockTransaction(trans, stockTransactionID, transactionTypeID, srg.getID(), pickList.getPicklistNumber(), 5);
                    PickListStockTransaction pickListStockTransaction = new PickListStockTransaction();
                    pickListStockTransaction.setPickListLine(pickListLine);
                    pickListStockTransaction.setStockTransaction(new StockTransaction(stockTransactionID));
                    pickListStockTransaction.setQuantity(1);
                    pdPickListStockTransaction.create(trans, pickListStockTransaction);
                } else {
                    logger.error("Error on creating StockTransaction: " + (transactionTypeID == -1 ? " Transaction type not found " : "") + (reasonCodeIDTruck == -1 ? " reasonCode based on REASONCODEFORTRUCKLOAD system setting not found" : ""));
                }

            }

            // Each picked item releases one unit of the grade reservation taken for the pick list,
            // from the counter that matches its modification state.
            if (hasModifications) {
                srg.setQtyUniqueWithModifReserved(srg.getQtyUniqueWithModifReserved() - 1);
            } else {
                srg.setQtyUniqueReserved(srg.getQtyUniqueReserved() - 1);
            }
            pdStockReservationPerGrade.store(trans, srg);

            // update the status of uniqueItem to Picked
            long statusIDPicked = AppServer.getInstance().getStatusID("UI", "25", session.getLocale());
            long stayIDPicked = AppServer.getInstance().getStayID(1, 11, session.getLocale());
            uniqueItem.setPrevStatus(uniqueItem.getStatus());
            uniqueItem.setStatus(new Status(statusIDPicked));
            uniqueItem.setStatusChangeDate(currentTimestamp);
            uniqueItem.setPrevStay(uniqueItem.getStay());
            uniqueItem.setStay(new Stay(stayIDPicked));
            uniqueItem.setStayChangeDate(currentTimestamp);
            // Resets the item's pool and rent start values along with the picked status and stay.
            // The previous status and stay are kept so the change can be traced.
            uniqueItem.setPoolItem(0);
            uniqueItem.setStartRentFrom(0);
            uniqueItem.setLastScanDate(currentTimestamp);
            uniqueItem.setItemInfoUpdateDate(currentDate);
            pdUniqueItem.store(trans, uniqueItem);
            Scan scan = uniqueItem.makeScan(session.toUserSession(), transactionTypeIDRegisterPickingFromStock);
            // The picking scan carries only the customer link and the reason code. Wearer,
            // distribution point, route and issue date are cleared.
            scan.setSecondaryID(null);
            scan.setCustomerLink(uniqueItem.getRelatedCustomer() == null ? null : new CustomerLink(uniqueItem.getRelatedCustomer().getID()));
            scan.setWearerEmploymentLink(null);
            scan.setDistributionPointLink(null);
            scan.setWearerEmploymentLink(null);
            scan.setIssueDate(null);
            scan.setDaysLate(0);
            scan.setReasonCode(new ReasonCode(reasonCodeID));
            scan.setRoute(null);
            pdScan.create(trans, scan);
            updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("PickingScan"));
            pdUniqueItemFlag.storeAll(trans, uniqueItem.getID(), uniqueItem.getAllUniqueItemFlags());

            // update pickList status 
            // if all lines confirmed completely and no pickList lines not yet confirmed, then set status = CONFIRMED
            int noOfWorkOrdersUpdated = 0;
            // The returned number is the count of pick list lines not yet confirmed, not a
            // boolean.
            int no_ofPLLnotConfirmed = pdPickList.isPickListCompletelyConfirmed(trans, pickList.getID());
            // The count comes from the store, so it may still include the line stored above. One
            // open line is allowed when it is this line and it is now fully picked. Example: 1
            // unconfirmed, qtyPicked 5 of qtyToPick 5 confirms the list.
            boolean pickListIsConfirmed = (no_ofPLLnotConfirmed == 0 || (no_ofPLLnotConfirmed == 1 && pickListLine.getQtyPicked() >= pickListLine.getQtyToPick()));
            if (!pickListIsConfirmed) {
                long statusIDPickListInProgress = AppServer.getInstance().getStatusID("PL", "20", session.getLocale());
                pickList.setStatus(new Status(statusIDPickListInProgress));
                pdPickList.store(trans, pickList);
            } else { // pickList complete confirmed
                // Work orders are confirmed only once the whole list is confirmed. The returned
                // count is not used further here.
                noOfWorkOrdersUpdated = pdWorkOrder.confirmWorkOrderForPickListLine(trans, pickListID, pickList.getOrigin());

                long statusIDPickListConfirmed = AppServer.getInstance().getStatusID("PL", "30", session.getLocale());
                pickList.setStatus(new Status(statusIDPickListConfirmed));
                pickList.setPickUser(session.getSysUserProfile());
                pickList.setCompletionDate(currentDate);
                pdPickList.store(trans, pickList);
            }

            // update work order line reservations for the picked line
            PickListGenerator pickListGenerator = new PickListGenerator(session);
            // Runs on every scan, whether the list is confirmed or not, for the single line that
            // was just picked.
            pickListGenerator.updateWorkOrderLineReservationsForMountingOrder(trans, pickList.getID(), 1, true, pickListLine.getID());

        } else {
            // Picking requires the item's stock room location to be a planned location on the
            // matching line. Otherwise nothing above is stored.
            throw new ServerArchipelException("Cannot find related PickListLocation record!");
        }
    }
}
