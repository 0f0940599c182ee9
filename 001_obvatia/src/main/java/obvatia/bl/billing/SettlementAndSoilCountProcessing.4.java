package obvatia.bl.billing;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.PackingNoteGenerator;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.ors.CleanroomBatchCountContent;
import obvatia.bl.ors.CleanroomBatchCustomer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDSoilHistory;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.delivery.IPDOnSiteInventoryAdjustment;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.delivery.IPDUnrelatedLoan;
import obvatia.dal.ors.IPDCleanroomBatchCountContent;
import obvatia.dal.ors.IPDCleanroomBatchCustomer;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Processes a completed soil header (a soil ticket or a soil count) line by line, writing soil
 * history, returned quantities, delivery variations, unrelated loans and on-site inventory
 * adjustments within the caller's transaction.
 */
public class SettlementAndSoilCountProcessing extends MethodObject {

    private Session session;
    IPDRouteControl pdRouteControl;
    IPDRoute pdRoute;
    IPDInvoiceHeader pdInvoiceHeader;
    IPDCustomer pdCustomer;
    IPDDistributionPoint pdDistributionPoint;
    IPDSoilHistory pdSoilHistory;
    IPDSizeDefinition pdSizeDefinition;
    IPDUnrelatedLoan pdUnrelatedLoan;
    IPDStop pdStop;
    IPDRouteStop pdRouteStop;
    IPDProductListPerCustomer pdProductListPerCustomer;
    IPDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;

    IPDCustomerActivities pdCustomerActivities;

    IPDCleanroomBatchCustomer pdCleanroomBatchCustomer;
    IPDCleanroomBatchCountContent pdCleanroomBatchCountContent;

    /**
     * Returns the delivery date of the last delivery variation written for a line with no inactive
     * product-list entry; stays null when no line takes that path, so callers must handle a null
     * date.
     */
    public java.sql.Date processCompleteSoilHeader(Transaction trans, long routeID, SoilHeader soilHeader,
            boolean recordOnSiteInventory, boolean futureDeliveryDate, boolean isFromRouteAssistant, long cleanroomBatchID, String customerContainer) throws ServerArchipelException {
        java.sql.Date date = null;
        long sizeStarID = 0;
        // The loop reassigns routeID from a looked-up route stop, so the caller's route is kept
        // here and restored before each line.
        long bkrouteID = routeID;
        long plantIdOfRoute = 0;
        // Only a positive route ID has a plant to look up; otherwise plantIdOfRoute stays 0.
        if (routeID > 0){
            plantIdOfRoute=HelperService.getIDByCode(trans,"ROUTE","ROUTE_ID","PLANT_ID",routeID);
        }

        String referenceNumberUnrelatedLoan = null;
        String referenceNumber = null;
        // These keep -1 when the header is neither a SoilTicket nor a SoilCount, and the lines are
        // then written against customer and distribution point -1.
        long customerID = -1;
        long dipID = -1;
        long deptID = -1;
        long currencyID = -1;
        sizeStarID = pdSizeDefinition.getSizeStarID(trans);

        int ssDelVarDateDetermination = AppServer.getInstance().getIntSettingValue(getActualBusinessUnit().getPlant(), "DELVARDATEDETERMINATION");

        if (soilHeader instanceof SoilTicket) {

            InvoiceHeader ih = pdInvoiceHeader.getInvoiceHeaderByNumber(trans, ((SoilTicket) soilHeader).getInvoiceNumber());
            referenceNumberUnrelatedLoan = ih != null ? ih.getSplitUpDesc() : null;
            referenceNumber = String.valueOf(((SoilTicket) soilHeader).getSoilTicketNumber());

            customerID = ((SoilTicket) soilHeader).getCustomer().getID();
            // A soil ticket carries only a customer, so the distribution point is derived from
            // that customer's last department.
            dipID = pdCustomer.getLastDistibutionOfLastDepartment(trans, customerID);
        }

        if (soilHeader instanceof SoilCount) {
            // A soil count carries the distribution point, and the customer is derived from it,
            // the reverse of the ticket case.
            dipID = ((SoilCount) soilHeader).getDistributionPoint().getID();
            customerID = pdDistributionPoint.getCustomerOfDistributionPoint(trans, dipID);
        }


        ArrayList soilLines = soilHeader.getAllSoilLines();
        if (soilLines != null && soilLines.size() > 0){
            Iterator itl = soilLines.iterator();
            while (itl.hasNext()) {

                SoilLine soilLine = (SoilLine)itl.next();

                // -999 marks a value that was not entered and counts as 0, so it never flows into
                // sums or history.
                int qtyCounted = (soilLine.getCounted() == -999 ? 0 : soilLine.getCounted());
                int qtyAbused = (soilLine.getAbused() == -999 ? 0 : soilLine.getAbused());

                // A line with nothing counted, abused, rejected or short is skipped entirely and
                // writes nothing.
                if (qtyCounted != 0 || qtyAbused != 0 || soilLine.getRejectedTyped() != 0 || soilLine.getShortageTyped() != 0 ) {

                    // Abused pieces are part of the soil quantity, e.g. 10 counted and 2 abused
                    // give qtySoil 12.
                    int qtySoil = qtyCounted + qtyAbused;
                    // A failure in one step is handed to the exception handler and the loop goes
                    // on, so the remaining steps for this line and later lines still run.
                    try {

                        writeUpdateSoilHistory(trans, soilHeader, soilLine, customerID, dipID, qtySoil, qtyAbused, 0, 0, 0);

                    } catch (Exception e) {
                        ExceptionHandlerServer.handle(e);
                    }
                    if (!soilLine.isUnrelatedLoan()) {
                        long plpcID = pdProductListPerCustomer.getMostRecentInactivePLPC(trans,
                                customerID,
                                soilLine.getProduct().getID(),
                                soilLine.getSizeDefinition().getID(),
                                soilLine.getFinishingMethod().getID(),
                                soilHeader.getCountDate());

                        // When an inactive product-list entry exists, only counted pieces (not
                        // abused ones) are added to its returned quantity, and no delivery
                        // variation is written.
                        if (plpcID > -1) {

                            ProductListPerCustomer plpc = new ProductListPerCustomer(plpcID);
                            pdProductListPerCustomer.loadInfo(trans, plpc);

                            plpc.setQuantityReturned(plpc.getQuantityReturned() + qtyCounted);
                            pdProductListPerCustomer.storeInfo(trans, plpc);

                        } else {

                            // Defaults to the current time; a soil ticket uses the driving date of
                            // its route control instead.
                            java.sql.Date date2 = new java.sql.Date(System.currentTimeMillis());
                            if (soilHeader instanceof SoilTicket) {
                                RouteControl routeControl = ((SoilTicket) soilHeader).getRouteControl();
                                pdRouteControl.loadInfo(trans, routeControl);
                                date2 = routeControl.getDrivingDate();
                            }
                            try {
                                // Restores the caller's route, since an earlier line may have
                                // replaced routeID with the route found for its stop.
                                routeID = bkrouteID;
                                DeliveryVariations dvSoilCount = writeDeliveryVariationsSoilCount(
                                        trans,
                                        soilHeader,
                                        soilLine,
                                        routeID,
                                        sizeStarID,
                                        qtySoil,
                                        qtyAbused,
                                        date2,
                                        futureDeliveryDate,
                                        isFromRouteAssistant,
                                        0,
                                        ssDelVarDateDetermination,cleanroomBatchID);

                                date = dvSoilCount.getDeliveryDate();

                                RouteStop routeStop = null;
                                Route route = null;

                                int settingRouteControl = AppServer.getInstance().getIntSettingValue(getActualBusinessUnit().getPlant(), "ROUTECONTROLCREATION");
                                // Settings 3 and 4 and cleanroom batches all need the route of the
                                // delivery, but only settings 3 and 4 also create a route control.
                                if (settingRouteControl == 3 || settingRouteControl == 4 || cleanroomBatchID > 0) {
                                    // With a known route, the stop is searched for the customer on
                                    // the delivery date; without one, the delivery scheme is used
                                    // to find it.
                                    if (routeID > 0) {
                                        route = new Route(routeID);
                                        routeStop = pdRouteStop.getRouteStopForCustomerForDate(trans, customerID, date, -1, getActualBusinessUnit().getPlant().getID());
                                    } else {
                                        DeliverySchemeProcedures deliverySchemesProcedures = new DeliverySchemeProcedures();
                                        routeStop = deliverySchemesProcedures.getRouteStopForCustomer(trans, date, customerID, -1, getActualBusinessUnit().getPlant(), 0);
                                    }
                                    // A found stop's route overrides the route built from routeID.
                                    if (routeStop != null) {
                                        route = routeStop.getRoute();
                                    }

                                    if (route != null) {

                                        pdRoute.loadInfo(trans, route);
                                        routeID = route.getID();
                                        if (settingRouteControl == 3 || settingRouteControl == 4) {
                                            RouteControl rc = null;
                                            if (routeID > 0) {
                                                rc = (RouteControl)pdRouteControl.getRouteControlForRouteAndDate(trans, routeID, date);
                                            }

                                            // A route control is created only when none exists yet
                                            // for this route and date.
                                            if (routeID > 0 && rc == null) {
                                                rc = PackingNoteGenerator.createNewRouteControl(
                                                        session,
                                                        pdRouteControl,
                                                        trans,
                                                        route,
                                                        date,
                                                        isFromRouteAssistant?new Plant(plantIdOfRoute):route.getPlant(),
                                                        1,
                                                        true);
                                            }
                                        }
                                    }

                                }

                                // Only soil count lines with a product-list entry go into the
                                // cleanroom batch; the cast to SoilCountLine relies on soil count
                                // headers holding SoilCountLine lines.
                                if(cleanroomBatchID > 0 && soilHeader instanceof SoilCount && ((SoilCountLine) soilLine).getPlpc() != null){

                                    this.processingForCleanroomBatch(trans, soilHeader, cleanroomBatchID, customerContainer, (SoilCountLine) soilLine, qtySoil, dvSoilCount, route);
                                }


                            } catch (Exception e) {
                                ExceptionHandlerServer.handle(e);
                            }

                        }
                    }

                    if (soilLine.isUnrelatedLoan()) {
                        try {
                            pdUnrelatedLoan.processUnrelatedLoan(trans,
                                    customerID,
                                    soilLine.getProduct().getID(),
                                    soilLine.getSizeDefinition().getID(),
                                    qtySoil + qtyAbused,
                                    referenceNumberUnrelatedLoan,
                                    "returnedqty",
                                    true,
                                    soilHeader.getCountDate());

                        } catch (Exception e) {
                            ExceptionHandlerServer.handle(e);
                        }
                    }

                    // The three adjustments use types 4 (counted plus abused), 10 (shortage) and
                    // 11 (rejected), each entered as a negative quantity.
                    if (recordOnSiteInventory && ((qtyCounted + qtyAbused) != 0)) {
                        try {
                            pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(trans,
                                    soilHeader.getCountDate(),
                                    customerID,
                                    dipID,
                                    soilLine.getProduct().getID(),
                                    soilLine.getSizeDefinition().getID(),
                                    soilLine.getFinishingMethod().getID(),
                                    4,
                                    referenceNumber,
                                    -(qtyCounted + qtyAbused));

                        } catch (Exception e) {
                            ExceptionHandlerServer.handle(e);
                        }
                    }

                    if (recordOnSiteInventory && soilLine.getShortageTyped() != 0) {
                        try {
                            pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(trans,
                                    soilHeader.getCountDate(),
                                    customerID,
                                    dipID,
                                    soilLine.getProduct().getID(),
                                    soilLine.getSizeDefinition().getID(),
                                    soilLine.getFinishingMethod().getID(),
                                    10,
                                    referenceNumber,
                                    -soilLine.getShortageTyped());

                        } catch (Exception e) {
                            ExceptionHandlerServer.handle(e);
                        }
                    }

                    if (recordOnSiteInventory && soilLine.getRejectedTyped() != 0) {
                        try {
                            pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(trans,
                                    soilHeader.getCountDate(),
                                    customerID,
                                    dipID,
                                    soilLine.getProduct().getID(),
                                    soilLine.getSizeDefinition().getID(),
                                    soilLine.getFinishingMethod().getID(),
                                    11,
                                    referenceNumber,
                                    -soilLine.getRejectedTyped());

                        } catch (Exception e) {
                            ExceptionHandlerServer.handle(e);
                        }

                    }

                    // The department and currency are looked up at most once per header, only when
                    // a line has a positive shortage plus rejected total, and are cached across
                    // lines.
                    if (soilLine.getShortageTyped() + soilLine.getRejectedTyped() > 0) {

                        if (deptID == -1) {
                            deptID = HelperService.getIDByCode(trans, "DISTRIBUTIONPOINT", "DISTRIBUTIONPOINT_ID", "DEPARTMENT_ID", dipID);
                        }

                        if (currencyID == -1) {
                            Currency currency = pdCustomer.getCustomerCurrency(trans, customerID);
                            currencyID = currency != null ? currency.getID() : -1;
                        }

                    }
                }
            }
        }

        // Stops are updated once per soil count after all lines, even when no line was processed.
        if (soilHeader instanceof SoilCount) {
            pdStop.updateStopsForCompleteSoilCount(trans, dipID);
        }
        return date;
    }

    /**
     * Finds or creates the batch customer for this distribution point, delivery date and route,
     * then either creates the count content for the product, size, finishing method and container,
     * or adds qtySoil to the existing content's quantity.
     */
    protected void processingForCleanroomBatch(Transaction trans, SoilHeader soilHeader, long cleanroomBatchID, String customerContainer, SoilCountLine soilLine, int qtySoil, DeliveryVariations dvSoilCount, Route route) throws ServerArchipelException
    {

        CleanroomBatchCustomer cleanroomBatchCustomer = new CleanroomBatchCustomer();
        cleanroomBatchCustomer.setCleanroomBatch(new CleanroomBatch(cleanroomBatchID));
        cleanroomBatchCustomer.setDistributionPoint(((SoilCount) soilHeader).getDistributionPoint());
        cleanroomBatchCustomer.setDeliveryDate(dvSoilCount.getDeliveryDate());
        cleanroomBatchCustomer.setDeliveryRoute(route);
        cleanroomBatchCustomer.setID(pdCleanroomBatchCustomer.getUnique(trans, cleanroomBatchCustomer));
        // A non-positive ID from getUnique means no matching row exists yet.
        if (cleanroomBatchCustomer.getID() <= 0) {
            pdCleanroomBatchCustomer.create(trans, cleanroomBatchCustomer);
        }

        CleanroomBatchCountContent cleanroomBatchCountContent = new CleanroomBatchCountContent();
        cleanroomBatchCountContent.setProductLink(new ProductLink(soilLine.getProduct().getID()));
        cleanroomBatchCountContent.setSizeDefinitionLink(new SizeDefinitionLink(soilLine.getSizeDefinition().getID()));
        cleanroomBatchCountContent.setFinishingMethod(soilLine.getFinishingMethod());
        cleanroomBatchCountContent.setCleanroomBatchCustomer(cleanroomBatchCustomer);
        cleanroomBatchCountContent.setCustomerContainer(customerContainer);
        cleanroomBatchCountContent.setID(pdCleanroomBatchCountContent.getUnique(trans, cleanroomBatchCountContent));
        if (cleanroomBatchCountContent.getID() <= 0) {
            cleanroomBatchCountContent.setQuantity(qtySoil);
            // The delivery variation is linked only when it has been stored with a positive ID.
            cleanroomBatchCountContent.setDeliveryVariations(dvSoilCount.getID() > 0 ? dvSoilCount : null);
            cleanroomBatchCountContent.setEntryWorkstation(session.getWorkstation());
            cleanroomBatchCountContent.setProductWeight(soilLine.getPlpc().getSoilWeight());
            cleanroomBatchCountContent.setSoilCount((SoilCount) soilHeader);
            pdCleanroomBatchCountContent.create(trans, cleanroomBatchCountContent);
        } else {
            pdCleanroomBatchCountContent.updateByAddingToColumn(trans, "CLEANROOMBATCHCOUNTCONTENT", "CLEANROOMBATCHCOUNTCONTENT_ID", cleanroomBatchCountContent.getID(), "QUANTITY", qtySoil);
        }
    }

    /**
     * Adds the quantities to the soil history row matching customer, distribution point, product,
     * size, business units and receiving date, creating the row when none exists.
     */
    protected void writeUpdateSoilHistory(Transaction trans, SoilHeader soilHeader, SoilLine soilLine,long customerID, long dipID,
            int qtySoil, int qtyAbused, int qtyHeavySoil, int qtyCleanReturn, int qtyLoss) throws Exception {

        SoilHistory soilHistory = new SoilHistory();

        // The receiving date is the invoice date for tickets and the count date for counts; for
        // any other header it stays null.
        java.sql.Date receivingDate = null;
        if (soilHeader instanceof SoilTicket) {
            receivingDate = ((SoilTicket) soilHeader).getInvoiceDate();
        }
        if (soilHeader instanceof SoilCount) {
            receivingDate = soilHeader.getCountDate();
        }
        int dayNumber = ABSUtil.getABSDayOfWeek(receivingDate);
        int weekNumber = ABSUtil.getWeekNumber(receivingDate);
        int yearNumber = ABSUtil.getYearNumberOfWeek(receivingDate);

        soilHistory.setCustomerLink(new CustomerLink(customerID));
        soilHistory.setDistributionPoint(new DistributionPoint(dipID));
        soilHistory.setProductLink(new ProductLink(soilLine.getProduct().getID()));
        soilHistory.setSizeDefinitionLink(new SizeDefinitionLink(soilLine.getSizeDefinition().getID()));
        soilHistory.setProcessBusinessUnit(new BusinessUnit(soilHeader.getProcessBusinessUnit().getID()));
        soilHistory.setReceivingDate(receivingDate);
        soilHistory.setYear(yearNumber);
        soilHistory.setWeek(weekNumber);
        soilHistory.setDayNumber(dayNumber);
        soilHistory.setInvoiceHeader(null);
        if (soilHeader instanceof SoilCount && ((SoilCount) soilHeader).getBagTag() != null) {
            soilHistory.setBagTag(((SoilCount) soilHeader).getBagTag());
        }

        long invoiceBusinessUnitID = pdCustomerActivities.getInvoiceBUForCustProduct(
                trans, soilHistory.getCustomerLink().getID(), soilHistory.getProductLink().getID(), soilHistory.getProcessBusinessUnit().getID());
        // Without a specific invoice business unit for this customer and product, the process
        // business unit is used for invoicing too.
        if (invoiceBusinessUnitID > 0) {
            soilHistory.setInvoiceBusinessUnit(new BusinessUnit(invoiceBusinessUnitID));
        } else {
            soilHistory.setInvoiceBusinessUnit(soilHistory.getProcessBusinessUnit());
        }

        SoilHistory soilHistoryOLD = null;
        soilHistoryOLD = pdSoilHistory.getUnique(trans, soilHistory, true);

        // An ID of -1 means no row exists, so the quantities are taken as given; otherwise they
        // are added to the stored ones, e.g. 5 stored plus 3 new gives 8.
        if (soilHistoryOLD.getID() == -1) {
            soilHistory.setQuantitySoil(qtySoil);
            soilHistory.setQuantityAbused(qtyAbused);
            soilHistory.setQuantityHeavySoil(qtyHeavySoil);
            soilHistory.setQuantityCleanReturn(qtyCleanReturn);
            soilHistory.setQuantityLoss(qtyLoss);
        } else {
            soilHistory.setID(soilHistoryOLD.getID());
            soilHistory.setQuantityAbused(soilHistoryOLD.getQuantityAbused() + qtyAbused);
            soilHistory.setQuantitySoil(soilHistoryOLD.getQuantitySoil() + qtySoil);
            soilHistory.setQuantityHeavySoil(soilHistoryOLD.getQuantityHeavySoil() + qtyHeavySoil);
            soilHistory.setQuantityCleanReturn(soilHistoryOLD.getQuantityCleanReturn() + qtyCleanReturn);
            soilHistory.setQuantityLoss(soilHistoryOLD.getQuantityLoss() + qtyLoss);
        }


        try {
            if (soilHistoryOLD.getID() == -1) {
                pdSoilHistory.create(trans, soilHistory, false);
            } else {
                pdSoilHistory.store(trans, soilHistory);
            }
        } catch (UniqueConstrainedException ex) {
            if (soilHistoryOLD.getID() == -1) {
                pdSoilHistory.store(trans, soilHistory);
            }
        }

    }
}
