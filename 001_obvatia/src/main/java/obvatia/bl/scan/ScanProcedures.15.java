package obvatia.bl.scan;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.DeliveryVariations;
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
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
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

public class ScanProcedures extends ScanProcesses {

    /**
     * Scans a pool item out to a customer's distribution point.
     *
     * @param uiID       the ID of the pool item being scanned out.
     * @param newFmID    the finishing method the item gets.
     * @param refDate    the date associated with the out scan.
     * @param customerID the customer the item is scanned out for.
     * @param dipID      the new distribution point where the item will stay.
     */
    public void processOutScanFromScansAndCounts(Transaction trans,
                                                 long uiID, long newFmID,
                                                 long customerID,
                                                 java.sql.Date refDate,
                                                 long depID,
                                                 long dipID,
                                                 ArrayList scanFlags) throws ServerArchipelException,
            ScanException {

        Timestamp ts = new Timestamp(System.currentTimeMillis());
        Date curDate = new Date(System.currentTimeMillis());
        UniqueItem currentUniqueItem = getCurrentUniqueItem(uiID);
        //this is used only when user was reconnected
        if (currentUniqueItem == null && session.isReconnected()) {
            throw new ScanException(res.getString("msgReconnectedTo") + " "
                    + AppServer.getInstance().getHostName() + ":"
                    + AppServer.getInstance().getPortNumber() + "."
                    + " " + res.getString("msgScanAgain"));
        }
        DeliverySchemeProcedures dp = new DeliverySchemeProcedures();
        Customer c = new Customer(customerID);
        pdCustomer.loadInfo(trans, c);
        if (!(currentUniqueItem instanceof UniqueItemPool)) {
            throw new ScanException(res.getString("msgUnique_item_is_not"));
        }

        boolean scanByRoute = (plantProcess == null ? isScanByRoute() : false);
        char countWashesAt = getCountWashesAt();
        int outscanAllowHourInterval = getOutscanAllowHourInterval();

        Flag flag = getAutomaticFlag(trans, 1);


        UniqueItemPool uniqueItem = (UniqueItemPool) currentUniqueItem;
        pdUniqueItem.loadInfo(trans, uniqueItem);

        //Keep old distribution point
        DistributionPoint oldDistributionPoint = uniqueItem.getDistributionPoint();

        if (uniqueItem.getRelatedCustomer() == null && oldDistributionPoint != null) {

            pdDistributionPoint.loadRelatedInfo(trans, oldDistributionPoint);


            GarmentDispenser garmentDispenser = pdGarmentDispenser.getGarmentDispenserForDeliveryPoint(trans, oldDistributionPoint.getDepartment().getCustomer().getID(), oldDistributionPoint.getDeliveryPoint().getID());
            if (garmentDispenser != null && pdCustomerGarmentDispenser.isGeneralPoolCustomerGarmentDispenser(trans, oldDistributionPoint.getDepartment().getCustomer().getID())) {
                CustomerGarmentDispenser customerGarmentDispenser = new CustomerGarmentDispenser(oldDistributionPoint.getDepartment().getCustomer().getID());
                pdCustomerGarmentDispenser.loadInfo(trans, customerGarmentDispenser);
                if (customerGarmentDispenser.getInterfaceI() != 6) {
                    // create garment dispenser transaction
                    long statusID = AppServer.getInstance().getStatusID("GD", "10", session.getLocale());
                    Timestamp ts2 = new Timestamp(System.currentTimeMillis());

                    GDTransaction gdt = new GDTransaction();
                    gdt.setCustomer(oldDistributionPoint.getDepartment().getCustomer());
                    gdt.setGdTransactionType(21);
                    gdt.setCreationDate(ts2);
                    gdt.setStatus(new Status(statusID));
                    gdt.setGarmentDispenserCode(garmentDispenser.getCode());
                    gdt.setPrimaryID(uniqueItem.getPrimaryID());
                    //Last issue date is the last out scan date, or now if there is none
                    gdt.setLastIssueDate(uniqueItem.getLastOutScanDate() == null ? ABSUtil.fromTimestampToDate(ts2)
                            : ABSUtil.fromTimestampToDate(uniqueItem.getLastOutScanDate()));
                    gdt.setProductCode(uniqueItem.getProduct().getCode());
                    gdt.setSizeCode(uniqueItem.getSizeDefinition().getCode());
                    gdt.setNumberOfWashings(0L);
                    gdt.setBusinessUnit(uniqueItem.getBusinessUnit());
                    gdt.setChangesPerWeek(0);
                    gdt.setPersonalizedItem(false);
                    gdt.setCredit(0);
                    gdt.setCustomerOwned(false);
                    pdGDTransaction.create(trans, gdt);
                }
            }
        }
        //update the necessary fields

        ts = new Timestamp(System.currentTimeMillis());
        uniqueItem.setLastOutScanDate(ts);
        uniqueItem.setLastScanDate(ts);

        uniqueItem.setActiveStockLocation(null);

        uniqueItem.setPrevStay(uniqueItem.getStay());
        uniqueItem.setStayChangeDate(ts);
        long newStayID = AppServer.getInstance().getStayID(1, 20, session.getLocale());
        uniqueItem.setStay(new Stay(newStayID));

        if (countWashesAt == 'O' || (countWashesAt == 'I' && outscanAllowHourInterval > 0 && uniqueItem.getPrevStay().getID() == newStayID)) {
            uniqueItem.setWashesTotal(uniqueItem.getWashesTotal() + 1);
            int maxWashes = getMaxWashes(trans, uniqueItem, null);
            if (maxWashes != 0 && maxWashes == uniqueItem.getWashesTotal() && flag != null) {
                UniqueItemFlag uniqueItemFlag = new UniqueItemFlag(flag.getID());
                uniqueItemFlag.setFlagType((short) 1);
                uniqueItemFlag.setStartDate(curDate);
                uniqueItemFlag.setDbFlag('I');
                if (uniqueItem.getAllUniqueItemFlags() == null) {
                    uniqueItem.setAllUniqueItemFlags(new ArrayList<UniqueItemFlag>());
                }
                uniqueItem.getAllUniqueItemFlags().add(uniqueItemFlag);
            }
        }
        uniqueItem.setDeliveryFromStock(false);
        uniqueItem.setPlannedDeliveryDate(null);

        if (uniqueItem.getDistributionPoint() != null) {
            uniqueItem.setLastDistributionPointLink(new DistributionPointLink(uniqueItem.getDistributionPoint().getID()));
        }
        uniqueItem.setDistributionPoint(new DistributionPoint(dipID));
        uniqueItem.setFinishingMethod(new FinishingMethod(newFmID));
        if (uniqueItem.getUnrelatedLoan() != null) {
            UnrelatedLoan ul = uniqueItem.getUnrelatedLoan();
            pdUnrelatedLoan.loadInfo(trans, ul);
            ul.setReturnedQty(1 + ul.getReturnedQty());
            ul.setReturnDate(curDate);
            pdUnrelatedLoan.storeInfo(trans, ul);
            //remove the unrelated loan
            uniqueItem.setUnrelatedLoan(null);
        }

        //create deliveryScan
        DeliveryScan deliveryScan = new DeliveryScan();

        deliveryScan.setBusinessUnit(session.getCurrentBusinessUnit());
        deliveryScan.setInternalProcessingBU(
                pdCustomerActivities.getInternalBUForProduct(trans,
                        customerID, uniqueItem.getProduct().getID(),
                        session.getCurrentBusinessUnit().getID()));
        deliveryScan.setTimestamp(ts);
        deliveryScan.setScanTimeStamp(ts);

        deliveryScan.setUniqueItemLink(new UniqueItemLink(uniqueItem.getID()));
        deliveryScan.setCustomerLink(new CustomerLink(c.getID()));
        deliveryScan.setWearerEmploymentLink(null);
        DistributionPoint disPoint = new DistributionPoint(dipID);
        pdDistributionPoint.load(disPoint);
        deliveryScan.setDistributionPointLink(
                new DistributionPointLink(dipID));
        deliveryScan.setDeliveryPointLink(new DeliveryPointLink(
                disPoint.getDeliveryPoint().getID()));
        deliveryScan.setProductLink(
                new ProductLink(uniqueItem.getProduct().getID()));
        deliveryScan.setSizeDefinitionLink(
                new SizeDefinitionLink(uniqueItem.getSizeDefinition().getID()));

        deliveryScan.setFinishingMethod(new FinishingMethod(
                uniqueItem.getFinishingMethod().getID()));
        deliveryScan.setPackingNote(null);
        deliveryScan.setFromStock(uniqueItem.isDeliveryFromStock());
        deliveryScan.setPreviousStay(uniqueItem.isDeliveryFromStock()
                ? null : uniqueItem.getStay());
        deliveryScan.setReasonCode(null);
        deliveryScan.setPlantDepartment(
                session.getWorkstation().getPlantDepartment());
        deliveryScan.setChargeWashing(true);
        deliveryScan.setOutScanNoDelivery(0);
        deliveryScan.setPlannedDeliveryDate(refDate);

        if (scanByRoute) {
            Route outsideRoute = null;
            Date rcDate = curDate;
            try {
                DeliveryPoint deliveryPoint =
                        new DeliveryPoint(deliveryScan.getDeliveryPointLink().
                        getID());
                boolean hasRouteStops = (pdRouteStop.getNoOfRouteStopsForCustomer(trans, customerID, deliveryPoint.getID(), plantProcess == null ? session.getCurrentBusinessUnit().getPlant().getID() : plantProcess.getPlant().getID()) != 0);
                int iCount = 0; //Find the next delivery date but no more than 1 year
                while (hasRouteStops && iCount < 365 && outsideRoute == null) {
                    rcDate = dp.getNextDeliveryDate(trans, rcDate, customerID, -1L, 2, false);

                    RouteStop rs = dp.getRouteStopForCustomer(trans,
                            rcDate, customerID, deliveryPoint.getID(),
                            plantProcess == null ? null : plantProcess.getPlant(),
                            0L);
                    if (rs != null) {
                        outsideRoute = rs.getRoute();
                        ArrayList allRouteStops = new ArrayList();
                        allRouteStops.add(rs);
                        outsideRoute.setAllRouteStops(allRouteStops);
                    } else {
                        rcDate = ABSUtil.getDatePlusDays(rcDate, 1);
                    }
                    iCount++;
                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
            if (outsideRoute != null) {
                deliveryScan.setRouteControl(
                        (RouteControl) pdRouteControl.
                        getRouteControlForRouteAndDate(trans,
                        outsideRoute.getID(), rcDate));
            }
        }

        long transTypeID =
                AppServer.getInstance().getTransactionTypeID("2",
                session.getLocale());
        Scan scan = uniqueItem.makeScan(session.toUserSession(), transTypeID);
        fillScan(scan, uniqueItem, null, ts, customerID, new DistributionPoint(dipID));

        pdUniqueItem.storeInfo(trans, uniqueItem);
        pdUniqueItemLoss.updateReturnedDateForInscan(trans, uniqueItem.getID(), new Date(System.currentTimeMillis()));
        updateFlagsList(uniqueItem, scanFlags, flagOptionsPerDialog.get("OutScan"));
        pdUniqueItemFlag.storeAll(trans, uniqueItem.getID(), uniqueItem.getAllUniqueItemFlags());

        pdDeliveryScan.create(trans, deliveryScan);

        scan.setAllFlags(scanFlags);
        pdScan.create(trans, scan);

        boolean recOnSiteInv = AppServer.getInstance().getBooleanSettingValue(session.
                getCurrentBusinessUnit().getPlant(), "RECORDONSITEINVENTORY");
        ProductListPerCustomer plpc = pdProductListPerCustomer.
                getProductListPerCustomer(trans, curDate, customerID, uniqueItem.getProduct().getID(),
                        uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID(), -1, false, true);
        if (uniqueItem.getPoolItem() == 3 && plpc != null && plpc.getDeliveryLabelLayout() != null
                && session.getWorkstation().getWorkstationLabelPrinters() != null
                && session.getWorkstation().getWorkstationLabelPrinters().size() > 0) {
            try {
                long layoutID = -1;
                long lpID = -1;
                if (plpc.getDeliveryLabelLayout() != null) {
                    layoutID = plpc.getDeliveryLabelLayout().getID();
                }
                lpID = scanService.getConfiguredLabelPrinterID(trans, layoutID);
                if (lpID != -1 && layoutID != -1) {

                    //Load the related data of the unique item
                    uniqueItem.setRelatedCustomer(new Customer(customerID));
                    pdCustomer.loadInfo(trans, uniqueItem.getRelatedCustomer());
                    pdFinishingMethod.loadInfo(trans, uniqueItem.getFinishingMethod());
                    pdDeliveryPoint.loadInfo(trans, uniqueItem.getDistributionPoint().getDeliveryPoint());
                    pdProduct.load(trans, uniqueItem.getProduct());
                    if (uniqueItem.getBusinessUnit().getPlant() != null) {
                        pdPlant.loadInfo(trans, uniqueItem.getBusinessUnit().getPlant());
                    }

                }
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

        if (uniqueItem.getPrevStay().getID() == uniqueItem.getStay().getID() && uniqueItem.getLastDistributionPointLink() != null) {
            DistributionPoint distrPoint = new DistributionPoint(uniqueItem.getLastDistributionPointLink().getID());
            Customer customer = new Customer(pdDistributionPoint.getCustomerOfDistributionPoint(trans, distrPoint.getID()));
            if (recOnSiteInv) {
                pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(trans, curDate, customer.getID(),
                        distrPoint.getID(), uniqueItem.getProduct().getID(),
                        uniqueItem.getSizeDefinition().getID(),
                        uniqueItem.getFinishingMethod().getID(), 5, null, -1);
            }
            plpc = pdProductListPerCustomer.
                    getProductListPerCustomer(trans, curDate, customer.getID(), uniqueItem.getProduct().getID(),
                            uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID(), -1, false, true);
            DistributionPoint newDP = new DistributionPoint(dipID);
            if (plpc != null && plpc.getDelayedEvenExchange() > 0 && newDP != null && newDP.getID() != uniqueItem.getLastDistributionPointLink().getID()) {
                //Make an entry in deliveryVariations
                DeliveryVariations deliveryVariations = new DeliveryVariations(-1L);

                deliveryVariations.setDistributionPoint(distrPoint);

                deliveryVariations.setProduct(uniqueItem.getProduct());
                deliveryVariations.setSizeDefinition(uniqueItem.getSizeDefinition());
                deliveryVariations.setFinishingMethod(uniqueItem.getFinishingMethod());
                deliveryVariations.setDeliveryDate(curDate);
                deliveryVariations.setAmount(1);
                deliveryVariations.setFixedAmount(false);
                deliveryVariations.setProcessed(false);
                deliveryVariations.setOrigin(1);
                deliveryVariations.setUpdateRentQty(false);
                try {
                    pdDeliveryVariations.create(trans, deliveryVariations);
                } catch (Exception e) {
                    if (e instanceof UniqueConstrainedException || ((e instanceof SQLException)
                            && (((SQLException) e).getErrorCode() == ExceptionHandlerServer.DUP_VAL_ON_INDEX
                            || ((SQLException) e).getErrorCode() == ExceptionHandlerServer.PRIMARY_KEY_VIOLATED))) {
                        DeliveryVariations var = pdDeliveryVariations.
                                getDeliveryVariationsByUniqueIndex(trans,
                                deliveryVariations.getDistributionPoint().getID(),
                                deliveryVariations.getProduct().getID(),
                                deliveryVariations.getSizeDefinition().getID(),
                                deliveryVariations.getFinishingMethod().getID(),
                                -1, false,
                                deliveryVariations.getDeliveryDate(),
                                deliveryVariations.getOrigin(),
                                deliveryVariations.getCauseNote().getID(),
                                deliveryVariations.isUpdateRentQty(),
                                deliveryVariations.getSoilCountSubType(),
                                deliveryVariations.getReference(),
                                deliveryVariations.getWebOrderLine() == null ? -1l : deliveryVariations.getWebOrderLine().getID(), -1, -1, -1);
                        if (var != null) {
                            var.setAmount(var.getAmount() + 1);
                            pdDeliveryVariations.store(trans, var);
                        } else {
                            ExceptionHandlerServer.handle(e);
                        }
                    } else {
                        ExceptionHandlerServer.handle(e);
                    }
                }
            }
        }
        if (useBatchJob) {
            pdProduct.loadInfo(trans, uniqueItem.getProduct());
            PlantDepartment pd = new PlantDepartment(session.getWorkstation().getPlantDepartment().getID());
            pdPlantDepartment.load(trans, pd);
            createOptimaHistory(trans, uniqueItem.getProduct(), 1.0, true, pd);
        }
    }


}
