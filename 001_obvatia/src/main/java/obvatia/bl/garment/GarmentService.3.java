package obvatia.bl.garment;

import obvatia.bl.GenericService;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Status;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.dal.garment.BackOrderProcessing;
import obvatia.dal.garment.IPDPOHeaderConfirmation;
import obvatia.dal.garment.IPDPOLineConfirmation;
import obvatia.dal.garment.IPDPurchaseOrderHeader;
import obvatia.dal.garment.IPDPurchaseOrderLine;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.garment.IPDWorkOrder;
import obvatia.dal.garment.IPDWorkOrderLine;
import obvatia.dal.garment.IPDWorkOrderLineEmblem;
import obvatia.dal.garment.PurchaseOrderProcessing;
import obvatia.dal.garment.ReserveProductSizeGradeOnStock;
import obvatia.dto.garment.DTOWorkOrderDelivery;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.OutOfServiceException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Service;

@Service
public class GarmentService extends GenericService {

    private IPDWearer pdWearer = null;
    private IPDWearerInventory pdWearerInventory = null;
    private IPDWorkOrder pdWorkOrder = null;
    private IPDWorkOrderLine pdWorkOrderLine = null;
    private IPDWorkOrderLineEmblem pdWorkOrderLineEmblem = null;
    private IPDPurchaseOrderHeader pdPurchaseOrderHeader = null;
    private IPDPurchaseOrderLine pdPurchaseOrderLine = null;
    private IPDDepartment pdDepartment = null;
    private IPDPOLineConfirmation pdPOLineConfirmation = null;
    private IPDPOHeaderConfirmation pdPOHeaderConfirmation = null;

    /**
     * Approves one work order inside the caller's transaction and returns false when it is not in
     * status WO 05, or when a line or emblem reservation fails. Any other exception is logged and
     * reported to the progress listener, and the method still returns the current woApproved
     * value. The progress bar is incremented exactly once on every path.
     */
    private boolean approveOneWorkOrder(Transaction trans, ProxyCallbackProgressListener proxyPL, WorkOrder wo,
            long deliverFrom, int startRent, ReasonCode reasonCode, boolean salesPriceDefined, double discount,
            boolean generatePO, boolean skipReasonCode, Date startRentDate, Status status,
            ReserveProductSizeGradeOnStock reserve, int useAutomProcIntPO, IPricesPDHelper pdPrices,
            boolean hasExtendedCustomerService) throws ServerArchipelException {
        boolean woApproved = true;
        boolean hasADVANCEDPURCHASING = AppServer.getInstance().hasModule("ADVANCEDPURCHASING");

        try {

            Date expectedCompleteDate = wo.getExpectedCompleteDate();

            pdWorkOrder.lockAndGetUpdateInfo(trans, wo);

            pdWorkOrder.loadInfo(trans, wo);

            if (wo.getStatus().getID()
                    != AppServer.getInstance().getStatusID("WO", "05", getSession().getLocale())) {
                proxyPL.setErrorMessage(wo.getWorkOrderNumber() + " "
                        + getResourceBundle().getString("msgAlreadyApproved"));
                proxyPL.incrementBar();
                return false;
            }

            // set the values
            if (deliverFrom == 8L) {
                wo.setDeliverFrom(2L);
                wo.setCompletionDate(new Date(System.currentTimeMillis()));
            } else {
                wo.setDeliverFrom(deliverFrom);
                wo.setStartRentFrom(startRent);
                wo.setStartRentDate(startRentDate);
                wo.setSalesPriceDefined(salesPriceDefined);
                if (!skipReasonCode && reasonCode != null) {
                    wo.setReasonCode(reasonCode);
                }
            }
            wo.setStatus(status);
            wo.setApprovalUser(getSession().getSysUserProfile());
            wo.setApprovalTimestamp(new Timestamp(System.currentTimeMillis()));

            // keep the expected complete date the work order had before reloading
            if (!hasExtendedCustomerService && expectedCompleteDate != null) {

                wo.setExpectedCompleteDate(expectedCompleteDate);

            }

            pdWorkOrder.store(trans, wo);

            // The rentarticle type and the stockroom type are necessary for reservations of the emblems.
            // We also need to make reservations, so it's possible the load the workorderlines.
            if (generatePO) {
                wo.setAllWorkOrderLines(pdWorkOrderLine.loadAll(trans, wo.getID(), true, true));
            } else {
                wo.setAllWorkOrderLines(pdWorkOrderLine.loadAll(trans, wo.getID()));
            }
            // Only settings 0 and 2 of DETERMINESTARTRENT copy the approval start date onto lines.
            // Lines that already carry a date keep it.
            if (deliverFrom != 8L && startRentDate != null) {
                int determineStartRent = AppServer.getInstance().getIntSettingValue(
                        getSession().getCurrentBusinessUnit().getPlant(), "DETERMINESTARTRENT");
                wo.getAllWorkOrderLines().stream().forEach((wol1) -> {
                    if ((determineStartRent == 0
                            || determineStartRent == 2)
                            && wol1.getStartRentDate() == null) {
                        wol1.setStartRentDate(startRentDate);
                    }
                });
            }
            // Origin 8 orders drop their soft back-order allocations before reservations are made.
            if (hasADVANCEDPURCHASING == true && wo.getOrigin() == 8) {
                BackOrderProcessing backOrderProcessing = new BackOrderProcessing();
                backOrderProcessing.deleteBackOrderAllocationsSoftlyReservedForWorkOrder(trans, wo.getID());
            }
            if (wo.getAllWorkOrderLines() != null) {
                ProductListPerCustomer plpc = null;
                GenericPrice gPrice = null;
                ArrayList sPriceLists = null;
                if (deliverFrom != 8L
                        && salesPriceDefined) {
                    plpc = new ProductListPerCustomer();
                    sPriceLists = ((IPricesPDHelper) pdPrices).getAllActivePriceLists(trans,
                            wo.getCustomer(), 4, wo.getNeededDate(), true);
                    if (sPriceLists != null) {
                        plpc.setBillingMethod(4);
                        plpc.setCustomerID(wo.getCustomer().getID());
                    }
                }
                long stockRoomID = -1, customerID = -1, wearerID = -1, businessUnitID = -1, departmentID = -1, lminimumFutureDate = -999;
                int customerType = 0;
                boolean woChanged = false;
                if (hasExtendedCustomerService) {
                    stockRoomID = wo.getProcessingStockRoom().getID();
                    customerID = wo.getCustomer() != null ? wo.getCustomer().getID() : -1;

                    if (wo.getWearerEmployment() != null) {

                        Wearer wearer = pdWearer.getWearerInfoFromWearerEmployment(trans, wo.getWearerEmployment().getID());
                        if (wearer != null) {
                            wearerID = wearer.getID();
                        }
                    }

                    businessUnitID = wo.getBusinessUnit().getID();
                    if (wo.getDistributionPoint() != null) {
                        Department department = pdDepartment.getDepartmentForCustomerDistributionPoint(trans, customerID, wo.getDistributionPoint().getID(), false);
                        if (department != null) {
                            departmentID = department.getID();
                        }
                    } else if (wo.getWearerEmployment() != null) {
                        departmentID = pdDepartment.getDepartmentIDForWearerEmployment(trans, wo.getWearerEmployment().getID());
                    }
                    lminimumFutureDate = ABSUtil.fromDateToLong(new Date(System.currentTimeMillis()));
                    customerType = wo.getOrigin() == 8 ? 1 : 0;
                }
                for (WorkOrderLine wol : wo.getAllWorkOrderLines()) {
                    // Stock is reserved only for delivery mode 2. A failed reservation marks the
                    // whole work order as not approved and skips the rest of that line. Later
                    // lines are still reserved, but none of them get field updates, because
                    // woApproved stays false.
                    if (deliverFrom == 2L) {
                        try {
                            reserve.makeWorkOrderLineReservation(trans, wol, wo);
                        } catch (OutOfServiceException ex) {
                            proxyPL.setErrorMessage(getResourceBundle().getString("msgApproveWorkOrder") + " "
                                    + wo.getWorkOrderNumber() + " " + ex.getMessage());
                            woApproved = false;
                            continue;
                        }
                    }
                    if (woApproved) {
                        boolean updatedWol = false;
                        // update workorderline
                        if (!skipReasonCode && reasonCode != null) {
                            wol.setReasonCode(reasonCode);
                            updatedWol = true;
                        }
                        // In mode 8 every line is filled with ordered minus cancelled, for example
                        // 10 ordered and 2 cancelled gives 8 filled, and it shares the work
                        // order's completion date.
                        if (deliverFrom == 8L) {
                            wol.setQuantityFilled(wol.getQuantityOrdered() - wol.getQuantityCancelled());
                            wol.setCompletionDate(wo.getCompletionDate());
                            updatedWol = true;
                        }
                        if (deliverFrom != 8L
                                && salesPriceDefined) {
                            plpc.setProduct(wol.getProduct());
                            plpc.setSizeDefinition(wol.getSizeDefinition());
                            gPrice = ((IPricesPDHelper) pdPrices).findPrice(trans,
                                    4, sPriceLists, plpc,
                                    wo.getNeededDate());
                            if (gPrice != null) {
                                wol.setSalesPrice(gPrice.getPrice());
                            }
                            wol.setDiscount(discount);
                            updatedWol = true;
                        }
                        // set wol expected dates
                        if (hasExtendedCustomerService) {

                            long productID = wol.getProduct().getID();
                            int prewash = wol.getPrewash();
                            // Origin 6 always uses merchandise type 1, whatever the product's own
                            // type is.
                            int typeOfMerchandise = wo.getOrigin() == 6 ? 1 : wol.getProduct().getTypeOfMerchandise();
                            long processingBusinessUnitID = -1;

                            if (prewash == 1) {
                                // The processing business unit is looked up only for prewash
                                // lines. Origin 9 uses the work order's own business unit, and any
                                // other origin uses the wearer inventory's processing unit.
                                // Non-prewash lines keep -1.
                                processingBusinessUnitID = wo.getOrigin() == 9 ? businessUnitID : pdWearerInventory.getProcessingBUForWI(trans, productID, customerID);
                            }

                            ExpectedDeliveryDateHelper expectedDeliveryDateHelper = new ExpectedDeliveryDateHelper(getSession());
                            DTOWorkOrderDelivery dto = null;

                            // Date calculation failures are handled without aborting the approval.
                            // Each of the two calculations can fail on its own.
                            try {
                                dto = expectedDeliveryDateHelper.calculateExpectedDeliveryDateForExtendedCustomerService(trans, stockRoomID, customerID, wearerID, businessUnitID, lminimumFutureDate, false, processingBusinessUnitID, prewash, departmentID, typeOfMerchandise, customerType);
                                if (dto.getDefaultDeliveryDate() != null) {
                                    wol.setExpectedDate(dto.getDefaultDeliveryDate());
                                    updatedWol = true;
                                }

                            } catch (ServerArchipelException se) {

                                ExceptionHandlerServer.handle(se);
                            }

                            try {

                                dto = expectedDeliveryDateHelper.calculateInternalShippingDateForExtendedCustomerService(trans, stockRoomID, customerID, businessUnitID, lminimumFutureDate, prewash, processingBusinessUnitID);
                                wol.setInternalShippingDate(dto.getDefaultDeliveryDate());
                                updatedWol = true;
                            } catch (ServerArchipelException se) {
                                ExceptionHandlerServer.handle(se);
                            }

                            // The work order's expected complete date is raised to the latest line
                            // expected date. A line still at the ABS max date is ignored, and a
                            // work order still at the max date takes the first real line date. For
                            // example, lines dated the 10th and the 14th leave the order on the
                            // 14th.
                            if (ABSUtil.compareSQLDates(wol.getExpectedDate(), ABSUtil.getABSMaxDate()) != 0 && (ABSUtil.compareSQLDates(wol.getExpectedDate(), wo.getExpectedCompleteDate()) > 0
                                    || ABSUtil.compareSQLDates(wo.getExpectedCompleteDate(), ABSUtil.getABSMaxDate()) == 0)) {
                                wo.setExpectedCompleteDate(wol.getExpectedDate());
                                woChanged = true;
                            }

                            // The internal shipping date follows the same rule as the expected
                            // complete date: the latest real line date wins, and the max date
                            // counts as unset.
                            if (ABSUtil.compareSQLDates(wol.getInternalShippingDate(), ABSUtil.getABSMaxDate()) != 0
                                    && (ABSUtil.compareSQLDates(wol.getInternalShippingDate(), wo.getInternalShippingDate()) > 0
                                    || ABSUtil.compareSQLDates(wo.getInternalShippingDate(), ABSUtil.getABSMaxDate()) == 0)) {
                                wo.setInternalShippingDate(wol.getInternalShippingDate());

                                woChanged = true;
                            }

                        }

                        if (updatedWol) {
                            try {
                                // just log the error, that's usually good enough
                                pdWorkOrderLine.storeInfo(trans, wol);
                            } catch (Exception e) {
                                ExceptionHandlerServer.handleWithLogOnly(e, "");
                            }
                        }
                    }
                }
                if (woChanged) {
                    pdWorkOrder.storeInfo(trans, wo);
                }

            }

            if (wo.getAllWorkOrderLines() != null && deliverFrom == 1L
                    && hasADVANCEDPURCHASING == true) {
                processBackOrdersForDirectPO(trans, wo);
            }

            ArrayList<WorkOrderLineEmblem> emblems = pdWorkOrderLineEmblem.loadAllWO(trans, wo.getID());
            if (emblems != null && emblems.size() > 0) {
                for (WorkOrderLineEmblem embl : emblems) {
                    try {
                        reserve.makeWorkOrderLineEmblemReservation(trans, embl);
                    } catch (OutOfServiceException ex) {
                        proxyPL.setErrorMessage(getResourceBundle().getString("msgApproveWorkOrder") + " "
                                + wo.getWorkOrderNumber() + " " + ex.getMessage());
                        woApproved = false;
                    }
                }
            }
        } catch (Exception ex) {
            proxyPL.setErrorMessage(getResourceBundle().getString("msgApproveWorkOrder") + " " + wo.getWorkOrderNumber()
                    + " " + ex.getMessage());
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        proxyPL.incrementBar();
        // Runs after the outer try, so it also runs when the approval body threw an exception but
        // woApproved was still true. Origin 8 orders with automatic internal PO processing confirm
        // their linked purchase order here.
        if (woApproved && wo.getOrigin() == 8
                && useAutomProcIntPO > 0) {
            PurchaseOrderHeader po = pdPurchaseOrderHeader.getPOHForStockTransHeader(trans, wo);

            pdPurchaseOrderHeader.load(trans, po);
            po.setConfirmDate(wo.getConfirmedDeliveryDateDummy());
            confirmPurchaseOrder(trans, po);
        }
        return woApproved;
    }

    /**
     * Reserves back orders for each line of a direct-PO work order, using ordered minus cancelled
     * as the quantity. Any failure, including a missing stockroom or grade, is passed to the
     * server exception handler for the whole batch.
     */
    public void processBackOrdersForDirectPO(Transaction trans, WorkOrder wo) throws ServerArchipelException {
        ReserveProductSizeGradeOnStock reserve = new ReserveProductSizeGradeOnStock(getSession());
        Iterator<WorkOrderLine> I = wo.getAllWorkOrderLines().iterator();
        try {
            while (I.hasNext()) {
                WorkOrderLine wol = (WorkOrderLine) I.next();

                long buID = -1;
                if (wo != null && wo.getBusinessUnit() != null) {
                    buID = wo.getBusinessUnit().getID();
                } else {
                    buID = getSession().getCurrentBusinessUnit().getID();
                }

                boolean useStockRoomPriority = AppServer.getInstance().getBooleanSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "USESTOCKROOMPRIORITY");
                // Origins 8 and 9 never use stockroom priority, whatever the plant setting is.
                if (wo.getOrigin() == 8
                        || wo.getOrigin() == 9) {
                    useStockRoomPriority = false;
                }

                ArrayList<StockRoom> stockrooms = reserve.getStockroomsForReservations(trans, wo, wol);
                StockRoom purchaseStockroom = reserve.getPurchaseStockroomForReservation(trans, stockrooms, false, wo.getProcessingStockRoom() != null ? wo.getProcessingStockRoom().getID() : -1, useStockRoomPriority, buID);
                StockReservationPerGrade srg = reserve.getSRGForReservation(trans, purchaseStockroom.getID(), wol.getProduct().getID(), wol.getSizeDefinition().getID(), false, -1, wol.getRequestedGrade().getID());
                BackOrderProcessing backOrderProcessing = new BackOrderProcessing();
                backOrderProcessing.processBackOrderWOL(trans, wol.isCodeUniquely(), wol.getID(), srg, wol.getQuantityOrdered() - wol.getQuantityCancelled(), wol.getRequestedGrade());
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }

    }

    /**
     * Confirm a PurchaseOrder, all the lines are confirmed
     *
     * @param po The POH to be confirmed
     * @param trans
     * @throws ServerArchipelException
     */
    public void confirmPurchaseOrder(Transaction trans, PurchaseOrderHeader po) throws ServerArchipelException {
        boolean updateLines = false;
        if (po.getStatus().getID() == AppServer.getInstance().getStatusID("PO", "20", getSession().getLocale())
                && ABSUtil.compareSQLDates(po.getConfirmDate(), ABSUtil.getABSMaxDate()) != 0) {
            long statusID = AppServer.getInstance().getStatusID("PO", "25", getSession().getLocale());
            po.setStatus(new Status(statusID));
            po.setConfirmedUser_id(getSession().getSysUserProfile().getID());
            updateLines = true;
        }
        Date oldConfirmDate = pdPurchaseOrderHeader.getConfirmDateForPurchaseOrder(trans, po.getID());
        pdPurchaseOrderHeader.storeInfo(trans, po);
        if (hasModuleAdvancedPurchasing()) {

            POHeaderConfirmation pohc = pdPOHeaderConfirmation.getConfirmationForPOH(trans, po.getID());
            if (pohc != null) {
                pohc.setConfirmationTimestamp(new Date(System.currentTimeMillis()));
                pohc.setConfirmationUserID(getSession().getSysUserProfile().getID());
                pohc.setConfirmedDeliveryDate(po.getConfirmDate());
                pdPOHeaderConfirmation.store(trans, pohc);
            } else {

                pdPOHeaderConfirmation.createConfirmationForPO(trans, po);
            }

        }

        // Lines are also updated when the status did not change, as long as the header has a real
        // confirm date.
        updateLines = updateLines
                || ABSUtil.compareSQLDates(po.getConfirmDate(), ABSUtil.getABSMaxDate()) != 0;
        if (updateLines) {
            ArrayList lines = po.getAllPurchaseOrderLines();
            if (lines != null) {
                ExpectedDeliveryDateHelper expectedDeliveryDateHelper = new ExpectedDeliveryDateHelper(getSession());
                Iterator I = lines.iterator();
                while (I.hasNext()) {
                    PurchaseOrderLine pol = (PurchaseOrderLine) I.next();
                    // lines that already carry their own confirmed date are left alone
                    if (!((ABSUtil.compareSQLDates(pol
                            .getConfirmedDate(), ABSUtil.getABSMaxDate()) != 0)
                            && (ABSUtil.compareSQLDates(pol.getConfirmedDate(),
                                    oldConfirmDate) != 0 || ABSUtil.compareSQLDates(oldConfirmDate,
                                            ABSUtil.getABSMaxDate()) == 0))) {
                        if (!hasModuleAdvancedPurchasing()) {
                            pol.setQuantityConfirmed(pol.getQuantityOrdered() - pol.getQuantityCancelled());
                        } else {

                            // With advanced purchasing, only a still-open quantity creates a line
                            // confirmation, and the confirmed quantity becomes that open
                            // remainder. For example, 10 ordered, 1 cancelled and 4 confirmed sets
                            // the confirmed quantity to 5.
                            int solvingQuantity = pol.getQuantityOrdered() - pol.getQuantityCancelled()
                                    - pol.getQuantityConfirmed();
                            if (solvingQuantity > 0) {
                                pol.setQuantityConfirmed(pol.getQuantityOrdered() - pol.getQuantityCancelled()
                                        - pol.getQuantityConfirmed());
                                pdPOLineConfirmation.createConfirmationForPOL(trans, pol);
                            }
                        }
                        pol.setConfirmationUser_id(getSession().getSysUserProfile().getID());
                        pol.setConfirmedDate(po.getConfirmDate());

                        expectedDeliveryDateHelper.updateExpectedDateForPOLConfirmation(trans, pol);

                        pdPurchaseOrderLine.store(trans, pol);
                    }
                }
            }
        }
    }

    /**
     * A partial confirmation takes the latest line confirmation date as the header date, and only
     * when the order is in PO 20. With no line confirmations, an order in PO 25 is unconfirmed.
     */
    public void confirmPurchaseOrderAdvancedPurchasing(Transaction trans, PurchaseOrderHeader po, boolean completeConfirmation) throws ServerArchipelException {
        if (completeConfirmation) {
            confirmPurchaseOrder(trans, po);
        } else {
            Date maxConfirmationDate = pdPOLineConfirmation.getPurchaseOrderLineConfirmationMaxDateForPO(trans, po.getID());
            if (maxConfirmationDate != null) {
                if (po.getStatus().getID()
                        == AppServer.getInstance().getStatusID("PO", "20", getSession().getLocale())) {
                    long statusID = AppServer.getInstance().getStatusID("PO", "25", getSession().getLocale());
                    po.setStatus(new Status(statusID));
                    po.setConfirmedUser_id(getSession().getSysUserProfile().getID());
                    po.setConfirmDate(maxConfirmationDate);
                    pdPurchaseOrderHeader.storeInfo(trans, po);
                    ArrayList lines = po.getAllPurchaseOrderLines();
                    if (lines != null) {
                        ExpectedDeliveryDateHelper expectedDeliveryDateHelper = new ExpectedDeliveryDateHelper(getSession());
                        Iterator I = lines.iterator();
                        while (I.hasNext()) {
                            PurchaseOrderLine pol = (PurchaseOrderLine) I.next();
                            expectedDeliveryDateHelper.updateExpectedDateForPOLConfirmationAdvancedPurchasing(trans, pol);
                        }
                    }
                }

            } else {
                if (po.getStatus().getID()
                        == AppServer.getInstance().getStatusID("PO", "25", getSession().getLocale())) {
                    PurchaseOrderProcessing purchaseOrderProcessing = new PurchaseOrderProcessing();
                    purchaseOrderProcessing.unconfirmPurchaseOrder(trans, po);
                }

            }
        }
    }

    /**
     * Check whether the wearer inventory is complete for the given wearer
     * employment and wearer function
     *
     * @param trans a transaction
     * @param wearerEmpID the wearerEmploymentID
     * @param wearerFunctionID the wearerFunctionID
     * @return true if the wearer inventory for the wearer function is complete
     *
     * @throws ServerArchipelException
     */
    public boolean isWearerInventoryWFComplete(Transaction trans, long wearerEmpID, long wearerFunctionID) throws ServerArchipelException {
        return pdWearerInventory.isWearerInventoryWFComplete(trans, wearerEmpID, wearerFunctionID);
    }
}
