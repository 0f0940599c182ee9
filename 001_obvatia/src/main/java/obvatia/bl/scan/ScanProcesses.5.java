package obvatia.bl.scan;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

public class ScanProcesses extends ScanProceduresHelper {

    private void updatePackContentsForOutscanDeliveyNotes(Transaction trans,
            long uniqueItemID, long finishingMethodID, long CustomerID,
            PackingNoteLine pnl, PackingNote pn, java.sql.Date currentDate,
            Timestamp currentTimestamp2, DistributionPoint dp,
            long ScanTransactionTypeID, long webServiceTransactionID)
            throws ServerArchipelException {

        ArrayList unis = pdUniqueORPack
                .getUniqueItemsFromUPUC(trans, uniqueItemID);

        UniqueItemPool ui = null;
        UniqueORPack up = null;
        Iterator unisIt = unis.iterator();
        ArrayList<DeliveryScan> listDSNew = null;
        ArrayList<Scan> listSNew = null;

        while (unisIt.hasNext()) {

            ui = (UniqueItemPool) unisIt.next();
            pdUniqueItem.loadInfo(trans, ui);

            // finishingMethodID is reassigned for each item, so a value found for one item carries
            // into the fallback below for the next. A negative result means no customer-specific
            // method was found, and the packing note line's method is used if there is one.
            finishingMethodID = pdProductListPerCustomer
                    .getFinishingMethodForProductSizeFM(trans, CustomerID, ui
                            .getProduct().getID(), ui.getSizeDefinition().getID(), ui
                            .getFinishingMethod().getID());

            if (finishingMethodID < 0) {
                if (pnl != null) {
                    if (pnl.getFinishingMethod() != null) {
                        finishingMethodID = pnl.getFinishingMethod().getID();
                    }
                }
            }

            // Pool item 3 marks a pack. A pack gets stay (3, 20) and status OR/40, while single
            // items get stay (1, 20).
            if (ui.getPoolItem() == 3) {

                // The item is a pack: record its delivery and process its contents
                up = new UniqueORPack(ui.getID());
                pdUniqueORPack.loadInfo(trans, up);

                up.setDeliveryTimestamp(new Timestamp(currentDate.getTime()));
                up.setDeliveryEmployee(pn.getEmployee());
                pdUniqueORPack.storeInfo(trans, up);

                ui.setPrevStay(ui.getStay());
                ui.setStayChangeDate(currentTimestamp2);
                long stayID = AppServer.getInstance().getStayID(3, 20,
                        session.getLocale());
                ui.setStay(new Stay(stayID));

                ui.setPrevStatus(ui.getStatus());
                long statusID = AppServer.getInstance().getStatusID("OR", "40",
                        session.getLocale());
                Status s = new Status(statusID);
                s.setStatusType("OR");
                s.setCode("40");
                ui.setStatus(s);

                ui.setStatusChangeDate(currentTimestamp2);

                // Recursion: a pack's contents are handled the same way, so nested packs are
                // walked to any depth. Each level batches and stores its own items before
                // returning.
                updatePackContentsForOutscanDeliveyNotes(trans, ui.getID(),
                        finishingMethodID, CustomerID, pnl, pn, currentDate,
                        currentTimestamp2, dp, ScanTransactionTypeID,
                        webServiceTransactionID);

            } else {

                ui.setPrevStay(ui.getStay());
                long stayID = AppServer.getInstance().getStayID(1, 20,
                        session.getLocale());
                ui.setStayChangeDate(currentTimestamp2);
                ui.setStay(new Stay(stayID));

                ui.setPrevStatus(ui.getStatus());

                ui.setLastScanDate(currentTimestamp2);
                ui.setLastOutScanDate(currentTimestamp2);

                ui.setLastDeliveryNoteNumber(pn.getNoteNumber());

                if (this.getCountWashesAt() == 'O') {
                    ui.setWashesTotal(ui.getWashesTotal() + 1);
                }

                ui.setDeliveryFromStock(false);
                ui.setPlannedDeliveryDate(null);

                // With a packing note line, the finishing method resolved above is used. Without
                // one, the product list per customer value is applied only when it is positive,
                // otherwise the item keeps its current method.
                if (pnl != null) {
                    ui.setFinishingMethod(new FinishingMethod(finishingMethodID));
                } else {
                    long plpcFinishingMethodID = pdProductListPerCustomer
                            .getPLPCFinishingMethod(trans, CustomerID, ui
                                    .getProduct().getID(), ui
                                    .getSizeDefinition().getID());
                    if (plpcFinishingMethodID > 0) {
                        ui.setFinishingMethod(new FinishingMethod(
                                plpcFinishingMethodID));
                    }
                }

                ui.setActiveStockLocation(null);

                pdUniqueItemFlag.deleteUPUCRemovableFlags(trans, ui.getID());
            }

            if (ui.getDistributionPoint() != null) {
                ui
                        .setLastDistributionPointLink(new DistributionPointLink(
                                ui.getDistributionPoint().getID()));
            }

            // pn is dereferenced unconditionally in both branches above, so this null check does
            // not protect the earlier calls.
            if (pn != null) {
                ui.setDistributionPoint(new DistributionPoint(pn
                        .getDistributionPoint().getID()));
                pdDistributionPoint.loadInfo(trans, ui.getDistributionPoint());
                pdDepartment.loadInfo(trans, ui.getDistributionPoint()
                        .getDepartment());
            }

            UniqueItemFixedInfo uifi = new UniqueItemFixedInfo(ui.getID());
            ui.setUniqueItemFixedInfo(uifi);

            pdUniqueItemFixedInfo.loadInfo(trans, uifi);

            if (ui.getRelatedCustomer() != null) {
                ui.setRelatedCustomer(pdCustomer.getCustomerMinimalInfo(trans,
                        ui.getRelatedCustomer().getID()));
            }

            DeliveryScan ds = new DeliveryScan();
            this.fillDeliveryScan(trans, ds, ui, pnl, currentTimestamp2,
                    CustomerID, dp, ui.isDeliveryFromStock());

            if (listDSNew == null) {
                listDSNew = new ArrayList<DeliveryScan>();
            }
            listDSNew.add(ds);

            Scan s = ui.makeScan(session.toUserSession(),
                    ScanTransactionTypeID);
            this.fillScan(s, ui, pnl, currentTimestamp2, CustomerID, dp);

            if (listSNew == null) {
                listSNew = new ArrayList<Scan>();
            }
            listSNew.add(s);

        }

        // Both lists are created together on the first item, so they are null only when unis is
        // empty. In that case nothing is written.
        if (listSNew != null && listDSNew != null) {

            pdDeliveryScan.batchInsertDeliveryScans(trans, listDSNew);
            pdScan.batchInsertScans(trans, listSNew, webServiceTransactionID);
            // The batch update persists every item in unis, including packs, with the stay, status
            // and distribution point changes set in the loop.
            pdUniqueItem.batchUpdate(trans, unis);

            // Only the last scan of the batch is linked to the web service transaction, and only
            // when it was given a positive ID on insert.
            if (webServiceTransactionID > 0
                    && listSNew.get(listSNew.size() - 1).getID() > 0) {
                pdWebServiceTransaction.updateScanID(trans,
                        webServiceTransactionID, listSNew.get(
                                listSNew.size() - 1).getID());
            }

        }
    }
    
    private void fillDeliveryScan(Transaction trans,
            DeliveryScan deliveryScan, UniqueItemPool ui, PackingNoteLine pnl,
            Timestamp currentTimestamp2, long customerID, DistributionPoint dp,
            boolean deliveryFromStock) throws ServerArchipelException {

        deliveryScan
                .setBusinessUnit(session.getCurrentBusinessUnit());
        deliveryScan.setScanTimeStamp(currentTimestamp2);
        deliveryScan.setUniqueItemLink(new UniqueItemLink(ui.getID()));
        deliveryScan.setCustomerLink(new CustomerLink(customerID));
        deliveryScan.setWearerEmploymentLink(null);

        // This requires ui to have a distribution point. In the outscan loop it is set from the
        // packing note before this is called.
        deliveryScan.setDistributionPointLink(new DistributionPointLink(ui
                .getDistributionPoint().getID()));

        if (pnl != null) {
            deliveryScan.setDeliveryPointLink(new DeliveryPointLink(pnl
                    .getPackingNote().getDeliveryPoint().getID()));
        }

        // When both are present, the delivery point from dp overrides the one from the packing
        // note line.
        if (dp != null) {
            deliveryScan.setDeliveryPointLink(new DeliveryPointLink(dp
                    .getDeliveryPoint().getID()));
        }

        deliveryScan.setProductLink(new ProductLink(ui.getProduct().getID()));
        deliveryScan.setSizeDefinitionLink(new SizeDefinitionLink(ui
                .getSizeDefinition().getID()));
        deliveryScan.setFinishingMethod(ui.getFinishingMethod());

        if (deliveryFromStock) {
            deliveryScan.setFromStock(true);
            deliveryScan.setPreviousStay(null);
        } else {
            deliveryScan.setPreviousStay(ui.getPrevStay());
        }

        deliveryScan.setReasonCode(null);
        deliveryScan.setPlantDepartment(new PlantDepartment(plantDepID));

        // Washing is not charged only for a stock delivery to a customer that does not charge the
        // wash on first issue. Every other case is charged.
        if (deliveryScan.isFromStock()
                && !ui.getCustomer().isChargeWashFirstIssue()) {
            deliveryScan.setChargeWashing(false);
        } else {
            deliveryScan.setChargeWashing(true);
        }

        if (pnl != null) {
            deliveryScan.setPackingNote(pnl.getPackingNote());
        }

        deliveryScan.setInternalProcessingBU(pdCustomerActivities
                .getInternalBUForProduct(trans, deliveryScan.getCustomerLink()
                        .getID(), deliveryScan.getProductLink().getID(),
                        deliveryScan.getBusinessUnit().getID()));

        deliveryScan.setScanStation(session.getWorkstationCode());

    }

    public void fillScan(Scan scan, UniqueItemPool ui, PackingNoteLine pnl,
            Timestamp currentTimestamp2, long customerID, DistributionPoint dp)
            throws ServerArchipelException {

        scan.setStay(new Stay(AppServer.getInstance().getStayID(ui
                .getPoolItem(), 20, session.getLocale())));
        scan.setIssueDate(ui.getUniqueItemFixedInfo().getLastIssueDate());
        scan.setQualityGrade(null);
        scan.setReasonCode(null);
        if (pnl != null) {
            scan.setLastDeliveryNoteNumber(pnl.getPackingNote()
                    .getNoteNumber());
        }

        if (pnl != null && pnl.getPackingNote().getRoute() != null) {
            scan.setRoute(pnl.getPackingNote().getRoute());
        } else {
            scan.setRoute(null);
        }

        scan.setCustomerLink(new CustomerLink(customerID));

        // The scan timestamp is replaced only when a distribution point is given. Otherwise the
        // value set by makeScan remains.
        if (dp != null) {
            scan.setScanTimestamp(currentTimestamp2);
        }
    }

    public ArrayList processActiveStockOutScan(Transaction trans,
            UniqueItemPool ui, ArrayList scanFlags, boolean addflag,
            boolean mustCheckUniqueScanFlag) throws ServerArchipelException {
        // The addflag and mustCheckUniqueScanFlag arguments are ignored: this overload always runs
        // the full delivery path with the unique-scan timestamp offset, and never takes the
        // alternative procedure.
        return processActiveStockOutScan(trans, ui, scanFlags, true, true,
                false);
    }

    public ArrayList processActiveStockOutScan(Transaction trans,
            UniqueItemPool ui, ArrayList scanFlags, boolean addflag,
            boolean mustCheckUniqueScanFlag, boolean alternativeProcedure)
            throws ServerArchipelException {

        Flag flagMaxCount = null;
        long webServiceTransactionID = -1;

        flagMaxCount = getAutomaticFlag(trans, 1);

        char countWashesAt = getCountWashesAt();
        int outscanAllowHourInterval = getOutscanAllowHourInterval();

        if (addflag) {

            Timestamp currentTimestamp2 = new Timestamp(System
                    .currentTimeMillis());
            java.sql.Date currentDate = new java.sql.Date(System
                    .currentTimeMillis());

            // The delivered quantity is stored before the item itself is updated. Every later step
            // runs in the same transaction, so they are committed together.
            activeStockDelivery.setQuantityDelivered(activeStockDelivery
                    .getQuantityDelivered() + 1);
            pdActiveStockDelivery.storeInfo(trans, activeStockDelivery);

            if (!alternativeProcedure) {

                // With no existing detail, a new one is created with detail info 1. An existing
                // detail is marked 5 instead.
                if (activeStockDeliveryDetail == null) {

                    ActiveStockDeliveryDetail asdd = new ActiveStockDeliveryDetail();
                    asdd.setActiveStockDelivery(activeStockDelivery);
                    asdd.setUniqueID(ui.getPrimaryID());
                    asdd.setActiveStockLocation(ui.getActiveStockLocation());
                    asdd.setDetailInfo(1);
                    pdActiveStockDeliveryDetail.create(trans, asdd);

                } else {
                    activeStockDeliveryDetail.setDetailInfo(5);
                    pdActiveStockDeliveryDetail.store(trans,
                            activeStockDeliveryDetail);
                }

            }

            ui.setActiveStockLocation(null);
            ui.setLastOutScanDate(currentTimestamp2);
            ui.setLastScanDate(currentTimestamp2);

            ui.setPrevStay(ui.getStay());
            ui.setStayChangeDate(currentTimestamp2);
            long stayID = AppServer.getInstance().getStayID(1, 20,
                    session.getLocale());
            ui.setStay(new Stay(stayID));

            // Parsed as 'O' || ('I' && interval > 0 && same stay), because && binds tighter than
            // ||. With 'O' every outscan counts a wash. With 'I' a wash is counted only when the
            // item was already in the stay just assigned.
            if (countWashesAt == 'O'
                    || countWashesAt == 'I'
                    && outscanAllowHourInterval > 0
                    && ui.getPrevStay().getID() == stayID) {

                ui.setWashesTotal(ui.getWashesTotal() + 1);

                int maxWashes = getMaxWashes(trans, ui, null);

                // The max-wash flag is added only when the count equals the maximum exactly, so an
                // item already past it gets no new flag. A maximum of 0 means no limit.
                if (maxWashes != 0 && maxWashes == ui.getWashesTotal()
                        && flagMaxCount != null) {

                    UniqueItemFlag uif = new UniqueItemFlag(flagMaxCount
                            .getID());
                    uif.setFlagType((short) 1);
                    uif.setStartDate(currentDate);
                    uif.setDbFlag('I');

                    if (ui.getAllUniqueItemFlags() == null) {
                        ui.setAllUniqueItemFlags(new ArrayList());
                    }
                    // The contains check keeps a second copy of the same automatic flag out of the
                    // list, provided UniqueItemFlag equality compares the flag.
                    if (!ui.getAllUniqueItemFlags().contains(uif)) {
                        ui.getAllUniqueItemFlags().add(uif);
                    }

                }

            }

            ui.setDeliveryFromStock(false);
            ui.setPlannedDeliveryDate(null);

            ui.setFinishingMethod(activeStockDelivery.getPackingNoteLine()
                    .getFinishingMethod());

            // The current distribution point is kept as the last one before it is replaced by the
            // packing note's. When there is none, the last link is cleared.
            if (ui.getDistributionPoint() != null) {
                ui
                        .setLastDistributionPointLink(new DistributionPointLink(
                                ui.getDistributionPoint().getID()));
            } else {
                ui.setLastDistributionPointLink(null);
            }

            ui.setDistributionPoint(activeStockDelivery.getPackingNoteLine()
                    .getPackingNote().getDistributionPoint());

            pdUniqueItem.storeInfo(trans, ui);

            // The web service transaction is created before the scan so that the scan ID can be
            // attached to it once pdScan.create assigns one.
            webServiceTransactionID = pdUniqueItem
                    .createWebServiceTransaction(trans, ui, "U", -1);

            DeliveryScan ds = new DeliveryScan();

            ds.setBusinessUnit(session.getCurrentBusinessUnit());
            ds.setScanTimeStamp(currentTimestamp2);
            ds.setUniqueItemLink(new UniqueItemLink(ui.getID()));
            ds.setCustomerLink(new CustomerLink(activeStockDelivery
                    .getCustomer().getID()));
            ds.setWearerEmploymentLink(null);

            ds.setDistributionPointLink(new DistributionPointLink(
                    activeStockDelivery.getPackingNoteLine().getPackingNote()
                            .getDistributionPoint().getID()));
            ds.setDeliveryPointLink(new DeliveryPointLink(activeStockDelivery
                    .getPackingNoteLine().getPackingNote().getDeliveryPoint()
                    .getID()));

            ds.setProductLink(new ProductLink(ui.getProduct().getID()));
            ds.setSizeDefinitionLink(new SizeDefinitionLink(ui
                    .getSizeDefinition().getID()));

            ds.setFinishingMethod(ui.getFinishingMethod());

            ds.setRouteControl(activeStockDelivery.getRouteControl());
            ds
                    .setPackingNote(activeStockDelivery.getPackingNoteLine()
                            .getPackingNote());
            ds.setFromStock(false);

            ds.setPreviousStay(ui.getPrevStay());
            ds.setReasonCode(null);
            ds.setPlantDepartment(activeStockDelivery.getPackingNoteLine()
                    .getPackingNote().getPlantDepartment());
            ds.setChargeWashing(true);

            ds.setInternalProcessingBU(pdCustomerActivities
                    .getInternalBUForProduct(trans, ds.getCustomerLink()
                            .getID(), ds.getProductLink().getID(), ds
                            .getBusinessUnit().getID()));

            ds.setScanStation(session.getWorkstationCode());

            pdDeliveryScan.create(trans, ds);

            long scanTransactionTypeID = AppServer.getInstance()
                    .getTransactionTypeID("8", session.getLocale());

            Scan s = ui.makeScan(session.toUserSession(),
                    scanTransactionTypeID);

            // The scan is stamped two seconds ahead. This keeps its timestamp apart from other
            // scans of the same item made in the same moment.
            if (mustCheckUniqueScanFlag)
                s.setScanTimestamp(new Timestamp(
                        System.currentTimeMillis() + 2000));

            s.setCustomerLink(new CustomerLink(activeStockDelivery
                    .getCustomer().getID()));
            s.setWearerEmploymentLink(null);
            s.setDaysLate(0);

            s.setQualityGrade(null);
            s.setReasonCode(null);

            s.setRoute(activeStockDelivery.getRouteControl().getRoute());

            s.setAllFlags(scanFlags);

            pdScan.create(trans, s);
            pdWebServiceTransaction.updateScanID(trans, webServiceTransactionID
                    , s.getID());

            ui.getUniqueItemRoute().setPlannedOutRoute(
                    activeStockDelivery.getRouteControl().getRoute());
            ui.getUniqueItemRoute().setPlannedOutDate(
                    activeStockDelivery.getRouteControl().getDrivingDate());

            // An ID of 0 means no route row exists yet. The row shares the unique item's ID.
            if (ui.getUniqueItemRoute().getID() == 0) {
                ui.getUniqueItemRoute().setID(ui.getID());
                pdUniqueItemRoute.create(trans, ui.getUniqueItemRoute());
            } else {
                pdUniqueItemRoute.store(trans, ui.getUniqueItemRoute());
            }

            updateFlagsList(ui, scanFlags, flagOptionsPerDialog.get("OutScan"));

            pdUniqueItemFlag.storeAll(trans, ui.getID(), ui
                    .getAllUniqueItemFlags());

            PackingNoteLine pnl = activeStockDelivery.getPackingNoteLine();

            pdStatus.loadInfo(trans, pnl.getPackingNote().getStatus());

            // A packing note still at status 10 moves to PN/20 on its first delivered item. Notes
            // at any other status are left unchanged.
            if (pnl.getPackingNote().getStatus().getCode().equals("10")) {
                long statusID = AppServer.getInstance().getStatusID("PN", "20",
                        session.getLocale());
                pdPackingNote.updatePackingNoteStatus(trans, pnl
                        .getPackingNote().getID(), statusID);
            }

            // The packing status only increases to 3 here and is never lowered.
            if (activeStockDelivery.getRouteControl().getPackingstatus() < 3) {
                activeStockDelivery.getRouteControl().setPackingstatus(3);
                pdRouteControl.store(trans, activeStockDelivery
                        .getRouteControl());
            }

            // Every delivered item counts toward the delivered amount. Customer-owned items also
            // count toward the COG quantity.
            pnl.setDeliveredAmount(pnl.getDeliveredAmount() + 1);
            if (ui.isCustomerOwned()) {
                pnl.setDeliveredCogQty(pnl.getDeliveredCogQty() + 1);
            }

            // The line is locked and its current user and timestamp are copied before the store.
            // This lets the store's concurrency check match the row as it is now.
            POUpdateInfo po = pdPackingNoteLine
                    .lockAndGetUpdateInfo(trans, pnl);
            pnl.setSystemUserID(po.getSystemUserID());
            pnl.setTimestamp(po.getTimestamp());

            pdPackingNoteLine.store(trans, pnl);

        } else {

            // Without addflag, only a plain scan of transaction type 0 is recorded. No delivery,
            // item or packing note data changes.
            long scanTransactionTypeID = AppServer.getInstance()
                    .getTransactionTypeID("0", session.getLocale());

            Scan s = ui.makeScan(session.toUserSession(),
                    scanTransactionTypeID);

            s.setQualityGrade(null);
            s.setReasonCode(null);

            updateFlagsList(ui, scanFlags, flagOptionsPerDialog.get("OutScan"));

            s.setAllFlags(scanFlags);

            pdScan.create(trans, s);
        }

        ArrayList printQueuesToReturn = new ArrayList();

        // Labels are queued only on the normal procedure, for companies other than HUE, and when
        // the business unit has an active-stock label layout.
        if (!alternativeProcedure && !companyName.equals("HUE")
                && session.getCurrentBusinessUnit().getLabelLayoutActiveStock() != null) {

            long labelLayoutID = -1;
            long labelPrinterID = -1;

            try {
                labelLayoutID = session.getCurrentBusinessUnit()
                        .getLabelLayoutActiveStock().getID();
                labelPrinterID = this.scanService.getConfiguredLabelPrinterID(
                        trans, labelLayoutID);
    
                if (labelPrinterID != -1 && labelLayoutID != -1) {
                    printQueuesToReturn.add(applicationAccessService
                            .createPrinterQueueRecord(trans, ui, 1,
                                    labelPrinterID, labelLayoutID, 1, false));
                }
            }
            catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }

        }

        return printQueuesToReturn;
    }
    
}
