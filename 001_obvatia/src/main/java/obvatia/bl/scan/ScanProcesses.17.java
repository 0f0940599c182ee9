package obvatia.bl.scan;

import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.DeliveryNoteProcessing;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;

public class ScanProcesses extends ScanProceduresHelper {

    public CGPSortBox processCGPCleanSortScan(
            Transaction trans,
            long uiID,
            int scantype,
            ArrayList scanFlags,
            long currentBatchID,
            CGPBatchContents cgpBatchContents)
            throws ServerArchipelException, ScanException {

        int boxNumber = -1;
        try {
            UniqueItem uniqueItem = getCurrentUniqueItem(uiID);
            // After a reconnect the item cached for this session can be gone. The user is asked to
            // scan again rather than the method working on a missing item.
            if (uniqueItem == null && session.isReconnected()) {
                throw new ScanException(res.getString("msgReconnectedTo") + " " + AppServer.getInstance().getHostName() + ":" + AppServer.getInstance().getPortNumber() + "." + " " + res.getString("msgScanAgain"));
            }
            ArrayList allFlags = pdUniqueItemFlag.loadAll(trans, uiID, true);
            uniqueItem.setAllUniqueItemFlags(allFlags);
            // This stay is the "sorted" state. An item already in it that has a sort box gets that
            // box back without any update, so scanning the same item again does not add a second
            // scan or a second box link.
            long stayIDSorted = AppServer.getInstance().getStayID(1, 34, session.getLocale());
            if (uniqueItem.getStay().getID() == stayIDSorted) {
                CGPSortBox sb = pdCGPSortBox.getSortBoxForUniqueItem(trans, uniqueItem.getID());
                if (sb != null) {
                    return sb;
                }
            }
            HashMap uniqueItemUpdatableFields = new HashMap();
            // Routing by route applies only when no plant process is set. With a plant process,
            // the route record of the item is left untouched.
            boolean scanByRoute = (plantProcess == null) ? this.isScanByRoute() : false;
            Timestamp timestamp = new java.sql.Timestamp(System.currentTimeMillis());
            // The previous stay must be copied before line 60 replaces the stay. Otherwise
            // PrevStay_ID would get the new sorted stay.
            uniqueItem.setPrevStay(uniqueItem.getStay());
            uniqueItemUpdatableFields.put("PrevStay_ID", uniqueItem.getPrevStay().getID());
            uniqueItem.setStay(new Stay(stayIDSorted));
            uniqueItemUpdatableFields.put("Stay_ID", stayIDSorted);
            uniqueItem.setStayChangeDate(timestamp);
            uniqueItemUpdatableFields.put("StayChangeDate", uniqueItem.getStayChangeDate());
            uniqueItem.setLastScanDate(timestamp);
            uniqueItemUpdatableFields.put("LastScanDate", uniqueItem.getLastScanDate());
            uniqueItem.setBatchNumber(String.valueOf(currentBatchID));
            uniqueItemUpdatableFields.put("BatchNumber", uniqueItem.getBatchNumber());

            uniqueItem.setPlannedDeliveryDate(cgpBatchContents.getDeliveryDate());
            uniqueItemUpdatableFields.put("PlannedDeliveryDate", uniqueItem.getPlannedDeliveryDate());

            // Only the columns collected in the map are written, in one update. Other fields
            // changed on the in-memory item are not stored here.
            helperService.updateColumns(
                    trans,
                    "UNIQUEITEM",
                    "UNIQUEITEM_ID",
                    uniqueItem.getID(),
                    uniqueItemUpdatableFields);

            updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("OutScan"), true);
            pdUniqueItemFlag.storeAll(trans, uniqueItem.getID(), uniqueItem.getAllUniqueItemFlags());
            if (scanByRoute) {
                if (uniqueItem.getUniqueItemRoute() == null) {
                    UniqueItemRoute uir = new UniqueItemRoute(uniqueItem.getID());
                    uniqueItem.setUniqueItemRoute(uir);
                    uniqueItem.getUniqueItemRoute().setID(uniqueItem.getID());
                    uniqueItem.getUniqueItemRoute().setPlannedOutRoute(cgpBatchContents.getRoute());
                    uniqueItem.getUniqueItemRoute().setPlannedOutDate(cgpBatchContents.getDeliveryDate());
                    pdUniqueItemRoute.create(trans, uniqueItem.getUniqueItemRoute());
                } else {
                    uniqueItem.getUniqueItemRoute().setPlannedOutRoute(cgpBatchContents.getRoute());
                    uniqueItem.getUniqueItemRoute().setPlannedOutDate(cgpBatchContents.getDeliveryDate());
                    pdUniqueItemRoute.store(trans, uniqueItem.getUniqueItemRoute());
                }
            }
            long transactionTypeID = AppServer.getInstance().getTransactionTypeID("60", session.getLocale());
            Scan scan = uniqueItem.makeScan(session.toUserSession(), transactionTypeID);
            scan.setDaysLate(0);
            scan.setReasonCode(null);
            scan.setRoute(cgpBatchContents.getRoute());
            scan.setQualityGrade(null);
            scan.setBatchnumber(String.valueOf(currentBatchID));
            scan.setScanDateOffset(0);
            scan.setAllFlags(scanFlags);
            pdScan.create(trans, scan);

            // Sealed customers get a scan but no box. Null is also returned when the item has no
            // customer and when a ServerArchipelException is handled, so the caller cannot tell
            // these cases apart.
            if ((uniqueItem.getCustomer() != null) && (uniqueItem.getCustomer().getCgpSeal() == 1)) {
                // sealed CGP customer: the item is not put in a sort box
                return null;
            } else {

                CGPSortBox sortBox = null;

                if (uniqueItem.getCustomer() != null) {
                    String sortString = this.getSortingSystemStringForCGP(uniqueItem);

                    boxNumber = pdCGPSortBox.getMinBoxNumberWhereThisFits(
                            trans,
                            uniqueItem.getCustomer().getID(),
                            sortString,
                            uniqueItem.getProduct().getVolumeUnits());

                    // Zero means no open box of this customer with this sort string has room for
                    // the product's volume, so a new box is created.
                    if (boxNumber == 0) { // no available box where this fits

                        // create a new sort box
                        CGPSortBox sb = new CGPSortBox();
                        sb.setWorkstation(session.getWorkstation());
                        sb.setCustomer(uniqueItem.getCustomer());
                        sb.setCustomerNumber(uniqueItem.getCustomer().getNumber());
                        sb.setRoute(cgpBatchContents.getRoute());
                        sb.setRouteNumber(cgpBatchContents.getRoute().getRouteNumber());
                        sb.setDeliveryDate(cgpBatchContents.getDeliveryDate());
                        Stop s = pdStop.getStopForCustomerForRoute(
                                trans,
                                uniqueItem.getCustomer().getID(),
                                cgpBatchContents.getRoute().getID(),
                                cgpBatchContents.getDeliveryDate());
                        // A customer without a stop on this route and date gets stop number -1.
                        sb.setStopNumber(
                                (s == null) ? -1 : s.getStopNumber());
                        sb.setSortString(sortString);
                        sb.setStatus(0);
                        // A new box starts with the item's volume already in it. That is why only
                        // the else branch calls updateVolume.
                        sb.setVolume(uniqueItem.getProduct().getVolumeUnits());
                        // A new box takes the highest box number in use plus one. For example, a
                        // highest number of 17 gives box 18.
                        boxNumber = 1 + pdCGPSortBox.getMaxBoxNumber(trans);
                        sb.setBoxNumber(boxNumber);
                        sb.setCgpBatch(new CGPBatch(currentBatchID));

                        pdCGPSortBox.create(trans, sb);
                    } else {

                        // An extra bag ignores the box chosen by volume and goes to the customer's
                        // box holding the fewest extra bags. Sort definitions 6 and 7 let it go to
                        // any of the customer's boxes, whatever their sort string.
                        if (uniqueItem.getProduct().isExtraBag()) {
                            boolean skipSortStringCondition =
                                    uniqueItem.getCustomer().getCgpSortDefinition() == 6 ||
                                    uniqueItem.getCustomer().getCgpSortDefinition() == 7;
                            boxNumber = pdCGPSortBox.getBoxNumberWithFewestExtraBags(
                                    trans,
                                    uniqueItem.getCustomer().getID(),
                                    skipSortStringCondition ? null : sortString);
                        }

                        // A volume of zero or less leaves the box volume unchanged.
                        if (uniqueItem.getProduct().getVolumeUnits() > 0.0f) {
                            pdCGPSortBox.updateVolume(trans, uniqueItem.getProduct().getVolumeUnits(), boxNumber);
                        }
                    }

                    // load the chosen box and link the unique item to it
                    sortBox = new CGPSortBox();
                    // The box is found again by workstation and box number, so the number must be
                    // unique per workstation.
                    sortBox.setWorkstation(session.getWorkstation());
                    sortBox.setBoxNumber(boxNumber);
                    long sortBoxID = pdCGPSortBox.getUnique(trans, sortBox);
                    sortBox.setID(sortBoxID);
                    pdCGPSortBox.loadInfo(trans, sortBox);

                    CGPSortBoxUniqueItem sbui = new CGPSortBoxUniqueItem();
                    sbui.setCgpSortBox(sortBox);
                    sbui.setUniqueItem(uniqueItem);

                    pdCGPSortBoxUniqueItem.create(trans, sbui);

                }
                // The item leaves the session's current items only after the scan and the box link
                // are written.
                removeUI(uniqueItem);
                return sortBox;
            }
        } catch (ServerArchipelException ex) {
            // The exception is passed to the handler and null is returned instead of rethrowing.
            ExceptionHandlerServer.handle(ex);
            return null;
        }
    }

    public PackingNote processCGPCleanSortScanForManco(Transaction trans, long uiID, int scantype, ArrayList scanFlags, long currentBatchID, CGPBatchContents cgpBatchContents) throws ServerArchipelException {
        PackingNote pn = null;

        try {
            UniqueItem uniqueItem = getCurrentUniqueItem(uiID);
            if (uniqueItem == null && session.isReconnected()) {
                throw new ScanException(res.getString("msgReconnectedTo") + " " + AppServer.getInstance().getHostName() + ":" + AppServer.getInstance().getPortNumber() + "." + " " + res.getString("msgScanAgain"));
            }
            ArrayList allFlags = pdUniqueItemFlag.loadAll(trans, uiID, true);
            uniqueItem.setAllUniqueItemFlags(allFlags);

            ArrayList<DeliveryScan> deliveryScans = new ArrayList<DeliveryScan>(1);
            long transactionTypeID = AppServer.getInstance().getTransactionTypeID("2", session.getLocale());
            // Mode 3, with the batch id, is set before processOutScan so that the out scan runs in
            // that mode.
            setScanMode(3, String.valueOf(currentBatchID), null);
            deliveryScans.add(processOutScan(trans, uniqueItem, scanFlags, true, false, transactionTypeID, scantype));

            // The list always holds exactly the one delivery scan added above, so only element 0
            // is used.
            if ((deliveryScans != null) && (deliveryScans.size() > 0)) {
                DeliveryScan ds = deliveryScans.get(0);
                // load the distribution point of the delivery scan
                DistributionPoint dp = new DistributionPoint(ds.getDistributionPointLink().getID());
                pdDistributionPoint.load(trans, dp);
                // fill the links of the delivery scan from the loaded distribution point and customer
                DistributionPointLink dpl = new DistributionPointLink(ds.getDistributionPointLink().getID());
                dpl.setDistributionPointNumber(dp.getDistributionPointNumber());
                DepartmentLink depLink = new DepartmentLink(dp.getDepartment().getID());
                depLink.setDepartmentNumber(dp.getDepartment().getNumber());
                // A customer number of zero or less means the link was not loaded yet. It is
                // loaded once and then reused.
                if (cgpBatchContents.getCustomerLink().getCustomerNumber() <= 0) { // customer number not loaded yet
                    pdCustomer.loadInfoLink(trans, cgpBatchContents.getCustomerLink());
                }
                CustomerLink custLink = new CustomerLink(cgpBatchContents.getCustomerLink().getID());
                custLink.setCustomerNumber(cgpBatchContents.getCustomerLink().getCustomerNumber());
                depLink.setCustomerLink(custLink);
                dpl.setDepartmentLink(depLink);

                ds.setDistributionPointLink(dpl);
            }

            // Without a route, -1 is passed as the route id.
            RouteControl rc = (RouteControl) pdRouteControl.getRouteControlForRouteAndDate(
                    trans,
                    (cgpBatchContents.getRoute() == null) ? -1 : cgpBatchContents.getRoute().getID(),
                    cgpBatchContents.getDeliveryDate());

            PlantDepartment plantDepartment = session.getWorkstation().getPlantDepartment();
            long plantDepartmentID = plantDepartment.getID();
            long processBU = session.getCurrentBusinessUnit().getID();
            ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener();
            ArrayList notes = null;

            // generate the packing note directly
            DeliveryNoteProcessing dnp = new DeliveryNoteProcessing(session, trans);

            // One receipt is requested for the packing note built from this single delivery scan.
            final int nbrReceipts = 1;
            notes =
                    dnp.processDeliveryScansToPN(
                    trans, deliveryScans, proxyPL, -1L, cgpBatchContents.getDeliveryDate(), plantDepartment, rc, plantDepartmentID, null,
                    new ArrayList<>(), false, false, processBU, -1L, false, -1L, false, nbrReceipts, -1L);

            if (notes != null && notes.size() > 0) {
                pn = (PackingNote) notes.get(0);
                if (pn != null) {
                    // The origin is stored before the note is processed, so that processing sees
                    // origin 1.
                    pn.setOrigin(1);
                    pdPackingNote.storeInfo(trans, pn);

                    dnp.processDeliveryNote(trans, pn.getID(), session.getWorkstation().getPlant(), false, false);
                    // The note is reloaded so the returned object shows the state after
                    // processing.
                    pdPackingNote.load(trans, pn);
                }
            }

            removeUI(uniqueItem);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
        return pn;
    }

    /**
     * Disconnects the unique item from its sort box, removes the box when it is empty and
     * sets the new stay on the unique item and on its last scan, together with the given
     * transaction type.
     */
    public void cgpDisconnectFromSortBoxAndUpdateScan(Transaction trans, long uiID, float volumeUnits, int boxNumber, int stayNr, String transactionType) throws ServerArchipelException {
        // This subtracts the same volume that the sort scan added. A volume of zero or less was
        // never added, so nothing is subtracted.
        if (volumeUnits > 0.0f) {
            pdCGPSortBox.updateVolume(trans, -volumeUnits, boxNumber);
        }
        CGPSortBox sb = new CGPSortBox();
        sb.setWorkstation(session.getWorkstation());
        sb.setBoxNumber(boxNumber);
        // The box id is looked up from workstation and box number, as in the sort scan.
        long sortBoxID = pdCGPSortBox.getUnique(trans, sb);
        sb.setID(sortBoxID);
        pdCGPSortBoxUniqueItem.removeRecords(
                trans,
                "CGPSORTBOXUNIQUEITEM",
                "CGPSORTBOX_ID",
                sortBoxID,
                "UNIQUEITEM_ID",
                uiID);

        // This must come after the link is removed, or the box would still count the item and
        // would not be removed.
        pdCGPSortBox.removeIfEmpty(trans, sortBoxID);

        HashMap updatableFields = new HashMap();
        long stayID = AppServer.getInstance().getStayID(1, stayNr, session.getLocale());
        updatableFields.put("Stay_ID", stayID);
        helperService.updateColumns(trans, "UNIQUEITEM", "UNIQUEITEM_ID", uiID, updatableFields);
        // apply the new stay to the last scan as well
        long lastScanId = pdScan.getLastScanForUniqueItemCGP(trans, uiID);
        updatableFields = new HashMap();
        updatableFields.put("Stay_ID", stayID);
        updatableFields.put("TransactionType_ID", transactionType);
        helperService.updateColumns(trans, "SCAN", "SCAN_ID", lastScanId, updatableFields);
    }

    public UniqueItem processBundleSortScan(
            Transaction trans,
            long uiID,
            ArrayList scanFlags,
            boolean accept) throws ServerArchipelException, ScanException {

        // When the session was not reconnected, a missing item gives null instead of an error.
        UniqueItem currentUniqueItem = getCurrentUniqueItem(uiID);
        if (currentUniqueItem == null && session.isReconnected()) {
            throw new ScanException(res.getString("msgReconnectedTo") + " " + AppServer.getInstance().getHostName() + ":" + AppServer.getInstance().getPortNumber() + "." + " " + res.getString("msgScanAgain"));
        }
        if (currentUniqueItem == null) {
            return null;
        }

        ArrayList allFlags = pdUniqueItemFlag.loadAll(trans, uiID, true);
        currentUniqueItem.setAllUniqueItemFlags(allFlags);
        return processBundleSortScan(trans, currentUniqueItem, scanFlags, accept);
    }

    public UniqueItem processBundleSortScan(
            Transaction trans,
            UniqueItem uniqueItem,
            ArrayList scanFlags,
            boolean accept) throws ServerArchipelException {

        java.sql.Date currentDate = new java.sql.Date(System.currentTimeMillis());
        Timestamp timestamp = new java.sql.Timestamp(System.currentTimeMillis());
        // The previous stay is saved before it is overwritten, because the wash check at line 334
        // compares against it.
        uniqueItem.setPrevStay(uniqueItem.getStay());
        uniqueItem.setStay(new Stay(AppServer.getInstance().getStayID(1, 39, session.getLocale())));
        uniqueItem.setStayChangeDate(timestamp);
        uniqueItem.setLastScanDate(timestamp);

        long stayID = AppServer.getInstance().getStayID(
        1, 20, session.getLocale());
        char countWashesAt = getCountWashesAt();
        // A wash is counted here only when counting is set to 'I' and the item came from stay 20.
        // For example, washes go from 12 to 13.
        if (countWashesAt == 'I' &&
              uniqueItem.getPrevStay().getID() == stayID) {
            uniqueItem.setWashesTotal(uniqueItem.getWashesTotal() + 1);
        }

        pdUniqueItem.storeInfo(trans, uniqueItem);

        long transactionTypeID = AppServer.getInstance().getTransactionTypeID("61", session.getLocale());
        Scan scan = uniqueItem.makeScan(session.toUserSession(), transactionTypeID);

        DistributionPointLink distributionPointLink = ((UniqueItemPool) uniqueItem).
        getLastDistributionPointLink();
        scan.setDistributionPointLink(distributionPointLink);
        scan.setScanTimestamp(timestamp);
        pdScan.create(trans, scan);

        // The setting is read for the plant of the plant process if there is one, otherwise for
        // the plant of the current business unit.
        boolean recOnSiteInv = AppServer.getInstance().getBooleanSettingValue(
                (plantProcess == null) ? session.getCurrentBusinessUnit().getPlant() :
                plantProcess.
                getPlant(), "RECORDONSITEINVENTORY");
        Customer cust = null;
        // The customer is resolved only when the item has a last distribution point. Both blocks
        // below depend on that same condition.
        if (distributionPointLink != null) {
            cust = new Customer(pdDistributionPoint.
                    getCustomerOfDistributionPoint(trans, distributionPointLink.getID()));
        }
        if (recOnSiteInv && distributionPointLink != null) {
            pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(
                    trans, currentDate, cust.getID(),
                    distributionPointLink.getID(), uniqueItem.getProduct().getID(),
                    uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID(),
                    5, null, -1);
        }

        // check & update delayed even exch
        if (distributionPointLink != null) {
            ProductListPerCustomer plpc =
            pdProductListPerCustomer.getProductListPerCustomer(trans, currentDate,
            cust.getID(),
            uniqueItem.getProduct().getID(),
            uniqueItem.getSizeDefinition().getID(),
            uniqueItem.getFinishingMethod().getID(),
            -1, false, true);
            // A delayed even exchange adds one piece for today to the delivery variations of this
            // distribution point and article.
            if (plpc != null && (plpc.getDelayedEvenExchange() > 0)) {
                DeliveryVariations delVars = new DeliveryVariations(-1L);
                delVars.setDistributionPoint(new DistributionPoint(distributionPointLink.getID()));
                delVars.setProduct(uniqueItem.getProduct());
                delVars.setSizeDefinition(uniqueItem.getSizeDefinition());
                delVars.setFinishingMethod(uniqueItem.getFinishingMethod());
                delVars.setDeliveryDate(currentDate);
                delVars.setAmount(1);
                delVars.setFixedAmount(false);
                delVars.setProcessed(false);
                delVars.setOrigin(1);
                delVars.setUpdateRentQty(false);
                try {
                    pdDeliveryVariations.create(trans, delVars);
                } catch (Exception e) {
                    // A duplicate key means a variation with this key already exists. Its amount
                    // is raised by one instead, for example from 2 to 3. Other errors go to the
                    // handler.
                    if (e instanceof UniqueConstrainedException ||
                            (e instanceof SQLException && (((SQLException) e).getErrorCode() == ExceptionHandlerServer.DUP_VAL_ON_INDEX ||
                            ((SQLException) e).getErrorCode() == ExceptionHandlerServer.PRIMARY_KEY_VIOLATED))) {
                        DeliveryVariations delVar =
                                pdDeliveryVariations.getDeliveryVariationsByUniqueIndex(trans,
                                delVars.getDistributionPoint().getID(),
                                delVars.getProduct().getID(),
                                delVars.getSizeDefinition().getID(),
                                delVars.getFinishingMethod().getID(),
                                -1L, false, delVars.getDeliveryDate(),
                                delVars.getOrigin(), -1L, delVars.isUpdateRentQty(),
                                delVars.getSoilCountSubType(),
                                delVars.getReference(), (delVars.getWebOrderLine()==null)?-1L:delVars.getWebOrderLine().getID(),
                                -1L, -1L, -1L);
                        // If the duplicate cannot be found again, the original error is handled.
                        if (delVar != null) { // record already exists: increase its amount
                            delVar.setAmount(delVar.getAmount() + 1);
                            pdDeliveryVariations.store(trans, delVar);
                        } else {
                            ExceptionHandlerServer.handle(e);
                        }
                    } else {
                        ExceptionHandlerServer.handle(e);
                    }
                }
            }
        }

        pdBundleSortBox.getBundleSortBoxForScan(trans, uniqueItem, -1L);
        return uniqueItem;
    }

    private void undoOutscan(Transaction trans, UniqueItem uniqueItem, long transactionTypeID)
            throws ServerArchipelException {
        // This is read before the delivery scan may be removed below, so the from-stock state is
        // not lost.
        boolean isFromStock = pdDeliveryScan.isFromStock(trans, uniqueItem.getID());

        // The delivery scan without a packing note is removed only when the return-delivery-scan
        // setting is 1.
        if (getReturnDeliveryScan() == 1) {
            pdDeliveryScan.removeDeliveryScanNoPackingNote(trans, uniqueItem.getID());
        }

        // An item delivered from stock is marked again, so that it can go back to stock.
        if (isFromStock) {
            HashMap updatableFields = new HashMap();
            updatableFields.put("DELIVERYFROMSTOCK", Boolean.TRUE);
            helperService.updateColumns(trans, "UNIQUEITEM", "UNIQUEITEM_ID", uniqueItem.getID(),
                    updatableFields);
        }
    }
}
