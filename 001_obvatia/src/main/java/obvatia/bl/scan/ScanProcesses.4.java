package obvatia.bl.scan;
import obvatia.bl.applicationaccess.PrintQueue;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.UnrelatedLoan;
import obvatia.bl.garment.CustomerGarmentDispenser;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.GDTransaction;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.Stay;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;

public class ScanProcesses extends ScanProceduresHelper {

    /**
     * Processes an out-scan of the specified unique item on a delivery note.
     *
     * When the scan is accepted, the unique item information is updated, a delivery scan and a scan
     * record are created, and the packing note line, pack contents and delivery labels are handled.
     * When it is not accepted, only a scan record is created.
     *
     * @param trans Data access transaction.
     * @param uiID ID of the unique item.
     * @param scanFlags List of flags to be linked with the scan.
     * @param accept Flag indicating whether the item should be saved to database where it has been
     * out scanned (for rental and pool items).
     * @param customerID Customer ID to be linked with the scan.
     * @param pnl Packing note line linked to the scan.
     * @param statusChanged Flag indicating whether the packing note must be stored as well.
     * @param transactionType Type of scan transaction.
     * @param updatePackingNoteLine Flag indicating whether the packing note line must be updated.
     * @param timestamp The requested timestamp of the out-scan.
     * @param currentDate The requested date of the out-scan.
     * @param importDP Distribution Point to be used as current distribution point
     * @param importFM Finishing method to be used as current finishing method
     * @param pn Packing note of the delivery.
     * @param setPutUpType Flag indicating whether the put up type of the packing note line must be set.
     * @return map from the packing note line ID (-1 if none) to the list of queued labels.
     * @throws obvatia.exceptions.ServerArchipelException
     * @throws obvatia.bl.scan.ScanException
     */
    public HashMap<Long, ArrayList> processOutScanOnDeliveryNote(Transaction trans, long uiID,
            ArrayList scanFlags, boolean accept, long customerID,
            PackingNoteLine pnl, boolean statusChanged, String transactionType, boolean updatePackingNoteLine,
            Timestamp timestamp, Date currentDate, DistributionPoint importDP, FinishingMethod importFM, PackingNote pn, boolean setPutUpType) throws ServerArchipelException, ScanException {

        HashMap<Long, ArrayList> hm = new HashMap<Long, ArrayList>();

        long webServiceTransactionID = -1;
        UniqueItem currentUniqueItem = getCurrentUniqueItem(uiID);

        ArrayList<PrintQueue> labelsList = new ArrayList<PrintQueue>();

        // A missing item right after the session reconnected means the scan went to a new server,
        // so the user is asked to scan again.
        if (currentUniqueItem == null && session.isReconnected()) {
            throw new ScanException(res.getString("msgReconnectedTo") + " " + AppServer.getInstance().getHostName() + ":" + AppServer.getInstance().getPortNumber() + "."
            + " " + res.getString("msgScanAgain"));
        }

        DeliverySchemeProcedures deliverySchemeProcedures = new DeliverySchemeProcedures();

        // Only pool items can be out-scanned on a delivery note; a null item also fails this
        // check.
        if (!(currentUniqueItem instanceof UniqueItemPool)) {
            throw new ScanException(res.getString("msgUnique_item_is_not"));
        }

        // Route-based scanning is only considered when there is no plant process.
        boolean scanByRoute = plantProcess == null ? isScanByRoute() : false;

        char countWashesAt = getCountWashesAt();

        int outscanAllowHourInterval = getOutscanAllowHourInterval();

		// if we need to block the item told off, put the automatic flag to Put aside
        Flag flagMaxWashes;

        // The automatic flag of type 1 is put on items that reach their maximum number of washes.
        flagMaxWashes = getAutomaticFlag(trans, 1);

        UniqueItemPool uniqueItem = (UniqueItemPool) currentUniqueItem;

        pdUniqueItem.loadInfo(trans, uniqueItem);
        
       
        if (accept) {

            DistributionPoint dp = uniqueItem.getDistributionPoint();
            
            int m_GeneralPoolOrdering = 0;
            
            // A general pool dispenser transaction (type 21) is only written for items with no
            // related customer. The interface value 6 suppresses it.
            if (uniqueItem.getRelatedCustomer() == null && dp != null) {

                pdDistributionPoint.loadRelatedInfo(trans, dp);

                GarmentDispenser gd = pdGarmentDispenser.getGarmentDispenserForDeliveryPoint(trans, dp.getDepartment().getCustomer().getID(), dp.getDeliveryPoint().getID());

                if (gd != null && pdCustomerGarmentDispenser.isGeneralPoolCustomerGarmentDispenser(trans, dp.getDepartment().getCustomer().getID())) {

                        CustomerGarmentDispenser cgd = new CustomerGarmentDispenser(dp.getDepartment().getCustomer().getID());
                        pdCustomerGarmentDispenser.loadInfo(trans, cgd);
                        m_GeneralPoolOrdering = cgd.getGeneralPoolOrdering();
                        if (cgd.getInterfaceI() != 6) {
                            long gdTransactionStatusID = AppServer.getInstance().getStatusID("GD", "10", session.getLocale());
                            Timestamp now = new Timestamp(System.currentTimeMillis());
                            GDTransaction gdTransaction = new GDTransaction();
                            gdTransaction.setCustomer(dp.getDepartment().getCustomer());
                            gdTransaction.setGdTransactionType(21);
                            gdTransaction.setCreationDate(now);
                            gdTransaction.setStatus(new Status(gdTransactionStatusID));
                            gdTransaction.setGarmentDispenserCode(gd.getCode());
                            gdTransaction.setPrimaryID(uniqueItem.getPrimaryID());
                            // With no earlier out-scan, today's date is used as the last issue
                            // date.
                            gdTransaction.setLastIssueDate(uniqueItem.getLastOutScanDate() == null ? ABSUtil.fromTimestampToDate(now) : ABSUtil.fromTimestampToDate(uniqueItem.getLastOutScanDate()));
                            gdTransaction.setProductCode(uniqueItem.getProduct().getCode());
                            gdTransaction.setSizeCode(uniqueItem.getSizeDefinition().getCode());
                            gdTransaction.setNumberOfWashings(0);
                            gdTransaction.setBusinessUnit(uniqueItem.getBusinessUnit());
                            // The dispenser transaction starts with zero washes, zero changes per
                            // week and zero credit, and is marked neither personalized nor
                            // customer owned.
                            gdTransaction.setChangesPerWeek(0);
                            gdTransaction.setPersonalizedItem(false);
                            gdTransaction.setCredit(0);
                            gdTransaction.setCustomerOwned(false);
                            pdGDTransaction.create(trans, gdTransaction);
                        }
                }
            }

            // Missing timestamp or date default to now, so every later step has a value.
            if (timestamp == null) {
                timestamp = new Timestamp(System.currentTimeMillis());
            }

            if (currentDate == null) {
                currentDate = new Date(System.currentTimeMillis());
            }

            boolean fromStock = uniqueItem.isDeliveryFromStock();

            boolean status_change = false;

            boolean updateuniqueitemnonpool = false;

            uniqueItem.setLastOutScanDate(timestamp);
            uniqueItem.setLastScanDate(timestamp);

            uniqueItem.setActiveStockLocation(null);

            uniqueItem.setPrevStay(uniqueItem.getStay());
            uniqueItem.setStayChangeDate(timestamp);
            long stayID = 0L;

            // Pool item value 3 takes stay 3/20 and also gets status OR/40. All other pool items
            // take stay 1/20.
            if (uniqueItem.getPoolItem() == 3) {
                stayID = AppServer.getInstance().getStayID(3, 20, session.getLocale());
            } else {
                stayID = AppServer.getInstance().getStayID(1, 20, session.getLocale());
            }
            uniqueItem.setStay(new Stay(stayID));
            if (uniqueItem.getPoolItem() == 3) {
                uniqueItem.setPrevStatus(uniqueItem.getStatus());

                    long statusID = AppServer.getInstance().getStatusID("OR", "40", session.getLocale());
                    Status status = new Status(statusID);
                    status.setStatusType("OR");
                    status.setCode("40");
                    uniqueItem.setStatus(status);
                    
                uniqueItem.setStatusChangeDate(timestamp);

            }

            // A wash is counted on out-scan when washes are counted at 'O'. When they are counted
            // at 'I', it is only counted when an out-scan hour interval is set and the item was
            // already in the outgoing stay.
            if (countWashesAt == 'O' || ((countWashesAt == 'I') && (outscanAllowHourInterval > 0) && (uniqueItem.getPrevStay().getID() == stayID))) {

                uniqueItem.setWashesTotal(uniqueItem.getWashesTotal() + 1);

                int maxWashes = getMaxWashes(trans, uniqueItem,null);

                if (getUseTreatmentCheck() == 1 && AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "BUNDLESORT")) {
                    //treatment check if we should treat and change wash program if necessary

                    UniqueItemScanInfo uisi = new UniqueItemScanInfo();
                    fromUniqueItemToUniqueBundleScanInfo(trans, uniqueItem, uisi);
                    treatmentCheckNeeded(trans, uisi);

                } else if (maxWashes != 0 && maxWashes == uniqueItem.getWashesTotal() && flagMaxWashes != null) {

                    UniqueItemFlag uif = new UniqueItemFlag(flagMaxWashes.getID());
                    uif.setFlagType((short) 1);
                    uif.setStartDate(currentDate);
                    uif.setDbFlag('I');

                    if (uniqueItem.getAllUniqueItemFlags() == null) {
                        uniqueItem.setAllUniqueItemFlags(new ArrayList<UniqueItemFlag>());
                    }
                    if (!uniqueItem.getAllUniqueItemFlags().contains(uif)) {
                        uniqueItem.getAllUniqueItemFlags().add(uif);
                    }


                }
            }

            uniqueItem.setDeliveryFromStock(false);
            uniqueItem.setPlannedDeliveryDate(null);

            if (uniqueItem.getDistributionPoint() != null) {
                uniqueItem.setLastDistributionPointLink(new DistributionPointLink(uniqueItem.getDistributionPoint().getID()));
            }

            long finishingMethodPLPC = pdProductListPerCustomer.getFinishingMethodForProductSizeFM(trans, customerID, uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod() != null ? uniqueItem.getFinishingMethod().getID() : -1);

            int ssAllowChangeFMForPool = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "ALLOWCHANGEFMFORPOOL");
            // When finishing method changes for pool items are not allowed (setting 0), the
            // product list finishing method wins. The packing note line's method is only a
            // fallback when no product list entry is found (result below zero).
            if (ssAllowChangeFMForPool == 0) {
                if ((finishingMethodPLPC < 0) && (pnl != null) && (pnl.getFinishingMethod() != null)) {
                    finishingMethodPLPC = pnl.getFinishingMethod().getID();
                }
                if (pnl != null) {
                    uniqueItem.setDistributionPoint(new DistributionPoint(pnl.getPackingNote().getDistributionPoint().getID()));
                    pdDistributionPoint.loadInfo(trans, uniqueItem.getDistributionPoint());

                    pdDepartment.loadInfo(trans, uniqueItem.getDistributionPoint().getDepartment());
                    uniqueItem.setFinishingMethod(new FinishingMethod(finishingMethodPLPC));
                } else {
                    uniqueItem.setDistributionPoint(importDP);
                    uniqueItem.setFinishingMethod(importFM);
                }
            } else if (pnl != null) {
                if (pnl.getFinishingMethod() == null) {
                    pnl.setFinishingMethod(new FinishingMethod(finishingMethodPLPC));
                }
                uniqueItem.setFinishingMethod(pnl.getFinishingMethod());
                uniqueItem.setDistributionPoint(new DistributionPoint(pnl.getPackingNote().getDistributionPoint().getID()));
                pdDistributionPoint.loadInfo(trans, uniqueItem.getDistributionPoint());
                pdDepartment.loadInfo(trans, uniqueItem.getDistributionPoint().getDepartment());
            } else {
                finishingMethodPLPC = pdProductListPerCustomer.getFinishingMethodForProductSizeFM(trans, customerID, uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod() != null ? uniqueItem.getFinishingMethod().getID() : -1);

                uniqueItem.setFinishingMethod(new FinishingMethod(finishingMethodPLPC));
                uniqueItem.setDistributionPoint(importDP);
            }

            // A pending loan is closed as returned with one more piece before any new loan is
            // attached.
            if (uniqueItem.getUnrelatedLoan() != null) {
                UnrelatedLoan unrelatedLoan = uniqueItem.getUnrelatedLoan();
                pdUnrelatedLoan.loadInfo(trans, unrelatedLoan);
                unrelatedLoan.setReturnedQty(1 + unrelatedLoan.getReturnedQty());
                unrelatedLoan.setReturnDate(currentDate);
                pdUnrelatedLoan.storeInfo(trans, unrelatedLoan);
                uniqueItem.setUnrelatedLoan(null);
            }

            // Packing notes of origin 5 link the item to the unrelated loan of the line, if there
            // is one.
            if (pnl != null && pnl.getPackingNote().getOrigin() == 5) {
                UnrelatedLoan unrelatedLoan = (UnrelatedLoan) pdUnrelatedLoan.getUnrelatedLoanForPackingNoteLine(trans, pnl.getID());
                if (unrelatedLoan != null) {
                    uniqueItem.setUnrelatedLoan(unrelatedLoan);
                }
            }

            DeliveryScan deliveryScan = new DeliveryScan();

            fillDeliveryScan(trans, deliveryScan, uniqueItem, pnl, timestamp, customerID, importDP, fromStock);

            // A delivery scan whose distribution point differs from the packing note's is
            // overwritten with the packing note's point, so the delivery is always booked against
            // the note; the mismatch is only logged.
            if (deliveryScan.getDistributionPointLink().getID() != pn.getDistributionPoint().getID()) {
                ExceptionHandlerServer.addToLogOnly("--processOutScanOnDeliveryNote, find ds.distrpoint!=pn.distrpoint. Fixed by updating ds with pn.distributionpoint: " + pn.getDistributionPoint().getID());
                deliveryScan.setDistributionPointLink(new DistributionPointLink(pn.getDistributionPoint().getID()));
            }


            if (importDP != null && scanByRoute) {
                Route outgoingRoute = null;
                Date routeDate = currentDate;
                try {
                    DeliveryPoint delPoint = new DeliveryPoint(deliveryScan.getDeliveryPointLink().getID());
                    boolean hasStops = pdRouteStop.getNoOfRouteStopsForCustomer(trans, customerID, delPoint.getID(), plantProcess == null ? session.getCurrentBusinessUnit().getPlant().getID() : plantProcess.getPlant().getID()) != 0;
                    // Looks ahead at most 365 times for a delivery date that has a route stop. The
                    // loop is skipped entirely when the customer has no route stops for this
                    // delivery point and plant, so it cannot spin for nothing.
                    for (int count = 0; (hasStops) && (count < 365) && (outgoingRoute == null); count++) {

                        routeDate = deliverySchemeProcedures.getNextDeliveryDate(trans, routeDate, customerID, -1, 2, false);

                        RouteStop routeStop = deliverySchemeProcedures.getRouteStopForCustomer(trans, routeDate, customerID, delPoint.getID(), plantProcess == null ? null : plantProcess.getPlant(), 0);
                        if (routeStop != null) {
                            outgoingRoute = routeStop.getRoute();
                            ArrayList rs = new ArrayList();
                            rs.add(routeStop);
                            outgoingRoute.setAllRouteStops(rs);
                        } else {
                            // When no stop exists on the returned date, one day is added so the
                            // next lookup starts past it; otherwise the same date could come back
                            // again.
                            routeDate = ABSUtil.getDatePlusDays(routeDate, 1);
                        }
                    }
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                }

                if (outgoingRoute != null) {
                    deliveryScan.setRouteControl((RouteControl) pdRouteControl.getRouteControlForRouteAndDate(trans, outgoingRoute.getID(), routeDate));
                }
            }

            long transactionTypeID = AppServer.getInstance().getTransactionTypeID(transactionType, session.getLocale());

            Scan scan = uniqueItem.makeScan(session.toUserSession(), transactionTypeID);

            fillScan(scan, uniqueItem, pnl, timestamp, customerID, importDP);

            // The item is stored before the web service transaction is created. The transaction
            // receives the scan ID only after the scan exists.
            pdUniqueItem.storeInfo(trans, uniqueItem);

            webServiceTransactionID = pdUniqueItem.createWebServiceTransaction(trans, uniqueItem, "U", -1);

            pdUniqueItemLoss.updateReturnedDateForInscan(trans, uniqueItem.getID(), new Date(System.currentTimeMillis()));

            updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("OutScan"));

            pdUniqueItemFlag.storeAll(trans, uniqueItem.getID(), uniqueItem.getAllUniqueItemFlags());

            pdDeliveryScan.create(trans, deliveryScan);

            scan.setAllFlags(scanFlags);

            pdScan.create(trans, scan);

            pdWebServiceTransaction.updateScanID(trans, webServiceTransactionID, scan.getID());

            // Pack contents are only updated for pool item value 3.
            if (uniqueItem.getPoolItem() == 3) {
                updatePackContentsForOutscanDeliveyNotes(trans, uniqueItem.getID(), finishingMethodPLPC, customerID, pnl, pn, currentDate, timestamp, importDP, transactionTypeID, webServiceTransactionID);
            }

            int settingPackLabelPrinting = 0;

            try {
                settingPackLabelPrinting = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "PACKLABELPRINTING");

            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
                settingPackLabelPrinting = 0;
            }

            UniqueORPack up = null;
            if ((settingPackLabelPrinting > 0) && (uniqueItem.getPoolItem() == 3)) {
                up = new UniqueORPack(uniqueItem.getID());
                pdUniqueORPack.load(trans, up);
                if (up.getAssemblePackingNoteLine() != null) {
                    PackingNoteLine pnlAssembled = up.getAssemblePackingNoteLine();
                    pdPackingNoteLine.load(trans, pnlAssembled);
                    // The item was assembled for another packing note line and is now delivered on
                    // this one, so the assembled counts of both lines must be moved across.
                    if (pnl.getID() != pnlAssembled.getID()) {

                        // This line already has as many assembled items as it must deliver. A not
                        // yet delivered pack assembled for this line is then swapped onto the old
                        // line, so both counts stay unchanged.
                        if (pnl.getAssembledQuantity() >= pnl.getToBeDeliveredAmount()) {
                            // Only an ID above zero means such a pack was found; otherwise the old
                            // line loses one assembled item and this line gains one.
                            long m_SwapPACK_ID = pdUniqueORPack.findNotDeliveredUniqueORPackIdForPackingNoteLine(trans, pnl.getID());
                            if (m_SwapPACK_ID > 0) {
                                pdUniqueORPack.updateColumn(trans, "UNIQUEORPACK", "UNIQUEITEM_ID", m_SwapPACK_ID, "ASSEMBLYPACKINGNOTELINE_ID", pnlAssembled.getID(), 2);
                            } else {
                                //if PnL of Assembled data is greater than Delivered data we need to update PnL with correct Assembled Qty
                                if (pnlAssembled.getAssembledQuantity() > 0) {
                                    pnlAssembled.setAssembledQuantity(pnlAssembled.getAssembledQuantity() - 1);
                                    pdPackingNoteLine.store(trans, pnlAssembled);
                                }
                                pnl.setAssembledQuantity(pnl.getAssembledQuantity() + 1);
                            }
                        } else {
                            if (pnlAssembled.getAssembledQuantity() > 0) {
                                //if PnL of Assembled data is greater than Delivered data we need to update PnL with correct Assembled Qty
                                pnlAssembled.setAssembledQuantity(pnlAssembled.getAssembledQuantity() - 1);
                                pdPackingNoteLine.store(trans, pnlAssembled);
                            }
                            pnl.setAssembledQuantity(pnl.getAssembledQuantity() + 1);
                        }

                        // The pack now points to the delivering line; it is stored after the
                        // packing note line update below.
                        up.setAssemblePackingNoteLine(pnl);
                    }
                }

            }

            long id = -1;

            if (updatePackingNoteLine) {

                if (setPutUpType) {
                    pnl.setPutUpType(pdProductListPerCustomer.getSpecificPutUpTypeByPLPC(trans, pn.getDeliveryDate(), pn.getCustomer().getID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID()));
                }

                // A line with an ID above zero already exists and is updated in place. Otherwise
                // it is first filled from the delivery scheme and then created, and the new ID
                // becomes the key of the result map.
                if (pnl.getID() > 0) {

                    pdPackingNoteLine.store(trans, pnl);
                    id = pnl.getID();
                } else {

                    deliveryService.createPackingNoteLinePerDeliveryScheme(trans, pnl, pnl.getPackingNote());
                    id = pdPackingNoteLine.create(trans, pnl);
                }
                pdPackContents.createPNLContentForORPack(trans, pnl, uniqueItem);
                // The packing note itself is stored only when the caller reports a status change.
                if (statusChanged) {
                    pdPackingNote.store(trans, pnl.getPackingNote());
                }
            }
            if (up != null) {
                pdUniqueORPack.storeInfo(trans, up);
            }

            // The delivery time is taken from the system clock, not from the requested timestamp.
            // The assembly line is reset only when pack label printing is on and a packing note
            // line ID is known.
            if (uniqueItem.getPoolItem() == 3) {
                UniqueORPack up2 = new UniqueORPack(uniqueItem.getID());
                pdUniqueORPack.loadInfo(trans, up2);
                up2.setDeliveryTimestamp(new Timestamp(System.currentTimeMillis()));
                up2.setDeliveryEmployee(pn.getEmployee());
                if ((settingPackLabelPrinting > 0) && (id > 0)) {
                    up2.setAssemblePackingNoteLine(new PackingNoteLine(id));
                }
                pdUniqueORPack.storeInfo(trans, up2);
            }

            boolean recOnSiteInv = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "RECORDONSITEINVENTORY");

            // select the product list per customer by date
            // for a proper label printing
            ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, currentDate, pn.getCustomer().getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID(), -1, false, true);

            // Delivery labels are queued only for items with pool item value 3 whose product list
            // has a delivery label layout, and only when the workstation has at least one label
            // printer.
            if (uniqueItem.getPoolItem() == 3 && plpc != null && plpc.getDeliveryLabelLayout() != null && session.getWorkstation().getWorkstationLabelPrinters() != null && session.getWorkstation().getWorkstationLabelPrinters().size() > 0) {
                try {
                    long labelLayoutID = -1;

                    if (plpc.getDeliveryLabelLayout() != null) {
                        labelLayoutID = plpc.getDeliveryLabelLayout().getID();
                    }
                    long labelPrinterID = scanService.getConfiguredLabelPrinterID(trans, labelLayoutID);

                    // A label is queued only when both a printer and a layout are configured; -1
                    // means none.
                    if (labelPrinterID != -1 && labelLayoutID != -1) {
                        uniqueItem.setRelatedCustomer(new Customer(customerID));
                        pdCustomer.loadInfo(trans, uniqueItem.getRelatedCustomer());
                        pdFinishingMethod.loadInfo(trans, uniqueItem.getFinishingMethod());
                        pdDeliveryPoint.loadInfo(trans, uniqueItem.getDistributionPoint().getDeliveryPoint());
                        pdProduct.load(trans, uniqueItem.getProduct());
                        // When the business unit has no plant loaded, the business unit is loaded
                        // first so that its plant is filled in.
                        if (uniqueItem.getBusinessUnit().getPlant() != null) {
                            pdPlant.loadInfo(trans, uniqueItem.getBusinessUnit().getPlant());
                        } else {
                            pdBusinessUnit.load(trans, uniqueItem.getBusinessUnit());
                            pdPlant.loadInfo(trans, uniqueItem.getBusinessUnit().getPlant());
                        }
                        labelsList.add(applicationAccessService.createPrinterQueueRecord(trans, uniqueItem, 7, labelPrinterID, labelLayoutID, 1, null, 0, null, false, false));
                    }
                } catch (Exception e) {
                    //never throw the exception
                    ExceptionHandlerServer.handle(e);
                }
            }

            // Equal previous and current stay means the item was already out at a customer and is
            // now moved straight to another one. The on-site inventory of the former distribution
            // point is then adjusted.
            if ((uniqueItem.getPrevStay().getID() == uniqueItem.getStay().getID()) && (uniqueItem.getLastDistributionPointLink() != null)) {
                DistributionPoint dip = new DistributionPoint(uniqueItem.getLastDistributionPointLink().getID());
                Customer cust = new Customer(pdDistributionPoint.getCustomerOfDistributionPoint(trans, dip.getID()));
                if (recOnSiteInv) {
                    pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(trans, currentDate, cust.getID(), dip.getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID(), 5, null, -1);
                }

                plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, currentDate, cust.getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID(), -1, false, true);

                DistributionPoint packingNoteDistributionPoint = pnl.getPackingNote().getDistributionPoint();

                // A delayed even exchange variation of one piece is booked for the former
                // distribution point only when the packing note goes to a different point. It is
                // skipped for general pool ordering (value 1) when an issue scan already exists
                // for the item.
                if (plpc != null && plpc.getDelayedEvenExchange() > 0 && packingNoteDistributionPoint != null && packingNoteDistributionPoint.getID() != uniqueItem.getLastDistributionPointLink().getID() && !(m_GeneralPoolOrdering == 1 && pdScan.ExistsIssueScanPool(trans, uniqueItem.getID()))) {

                    DeliveryVariations delVars = new DeliveryVariations(-1);
                    delVars.setDistributionPoint(dip);
                    delVars.setProduct(uniqueItem.getProduct());
                    delVars.setSizeDefinition(uniqueItem.getSizeDefinition());
                    delVars.setFinishingMethod(uniqueItem.getFinishingMethod());

                    if (pnl != null) {
                        delVars.setDeliveryDate(pnl.getPackingNote().getDeliveryDate());
                    } else {
                        delVars.setDeliveryDate(currentDate);
                    }

                    delVars.setAmount(1);
                    delVars.setFixedAmount(false);
                    delVars.setProcessed(false);
                    if (pnl != null) {
                        delVars.setCauseNote(pnl.getPackingNote());
                    }

                    delVars.setOrigin(1);
                    delVars.setUpdateRentQty(false);
                    try {
                        pdDeliveryVariations.create(trans, delVars);
                    } catch (Exception e) {
                        // A duplicate key means a variation with the same unique index already
                        // exists; its amount is raised by one instead. Any other error is handled
                        // without stopping the scan.
                        if (e instanceof UniqueConstrainedException
                                || ((e instanceof SQLException) && (((SQLException) e).getErrorCode() == ExceptionHandlerServer.DUP_VAL_ON_INDEX || ((SQLException) e).getErrorCode() == ExceptionHandlerServer.PRIMARY_KEY_VIOLATED))) {
                            DeliveryVariations delVar = pdDeliveryVariations.getDeliveryVariationsByUniqueIndex(trans, delVars.getDistributionPoint().getID(), delVars.getProduct().getID(), delVars.getSizeDefinition().getID(), delVars.getFinishingMethod().getID(), -1, false,
                                    delVars.getDeliveryDate(), delVars.getOrigin(), delVars.getCauseNote().getID(), delVars.isUpdateRentQty(), delVars.getSoilCountSubType(), delVars.getReference(), delVars.getWebOrderLine() == null ? -1 : delVars.getWebOrderLine().getID(), -1, -1, -1);
                            if (delVar != null) {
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

            // Optima history is recorded with a quantity of 1.0 for the product.
            if (useBatchJob) {

                pdProduct.loadInfo(trans, uniqueItem.getProduct());

                //OptimaHistoryGeneration
                PlantDepartment plantDepartment = new PlantDepartment(session.getWorkstation().getPlantDepartment().getID());
                pdPlantDepartment.load(trans, plantDepartment);

                createOptimaHistory(trans, uniqueItem.getProduct(), 1.0, true, plantDepartment);
            }

            // The key is the stored or created packing note line ID, or -1 when the line was not
            // updated.
            hm.put(id, labelsList);

        } else {

            // A rejected scan only records a scan with transaction type "0". It carries no quality
            // grade or reason code, and the unique item itself is not changed.
            long transactionTypeID = AppServer.getInstance().getTransactionTypeID("0", session.getLocale());

            Scan scan = uniqueItem.makeScan(session.toUserSession(), transactionTypeID);

            scan.setQualityGrade(null);
            scan.setReasonCode(null);

            updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("OutScan"));

            scan.setAllFlags(scanFlags);

            pdScan.create(trans, scan);

            long id = -1;

            // A rejected scan always maps -1 to an empty label list.
            hm.put(id, labelsList);
        }

        return hm;
    }
}
