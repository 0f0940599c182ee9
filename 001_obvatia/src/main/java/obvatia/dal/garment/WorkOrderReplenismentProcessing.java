/*
 * Keeps replenishment work orders in step with stockroom stock levels and purchase orders. For
 * each stock reservation of a stockroom, stock on hand minus reserved plus quantity already on
 * replenishment backorders is compared with the minimum, and a replenishment work order line is
 * created or topped up by the shortfall. Other entry points raise a replenishment line while
 * purchase orders are generated, cancel replenishment quantity through backorder executions when a
 * purchase order line detail is cancelled, and move replenishment lines to another stockroom.
 * Every read and write goes through the caller's Transaction and the persistence fields, and the
 * session is taken when the object is built.
 */
package obvatia.dal.garment;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.BackOrderExecutionWOL;
import obvatia.bl.garment.BackOrderWOL;
import obvatia.bl.garment.DTOStockReservationPerGradeForReplenishment;
import obvatia.bl.garment.DTOStockRoom;
import obvatia.bl.garment.OOSAction;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;
import java.util.List;

public class WorkOrderReplenismentProcessing extends MethodObject {

    private IPDStockRoom pdStockRoom;
    private IPDStockReservationPerGrade pdStockReservationPerGrade;
    private IPDStockDefinitionPerItem pdStockDefinitionPerItem;
    private IPDWorkOrder pdWorkOrder;
    private IPDWorkOrderLine pdWorkOrderLine;
    private IPDBackOrderWOL pdBackOrderWOL;
    private IPDBackOrderExecutionWOL pdBackOrderExecutionWOL;
    /**
     * Used only when building the reservation helper in getSRGForStockroom.
     */
    private Session session;

    public WorkOrderReplenismentProcessing() {
        // The current session is read once here, so an instance uses the session that was active
        // when it was built.
        this.session = AppServer.getCurrentSession();
    }

    public void generateWorkOrderReplenishment(Transaction trans, long stockRoomID) throws ServerArchipelException {

        try {
            // Supplies the managing business unit and its code for any new work order, and the
            // flag for counting backorders in the available quantity.
            DTOStockRoom dtoStockRoom = pdStockRoom.getStockroomInfoForWOReplenishment(trans, stockRoomID);

            long oos = pdStockRoom.getStockroomOOSRestrictionForOOSAction(trans, stockRoomID, OOSAction.ORDER_ITEMS_FOR_STOCK_REPLENISHMENT);
            // The restriction flag is set only when the returned value is exactly 2; any other
            // value leaves it false.
            boolean isOOSRestrictedForStockRoom = oos == 2L;
            ArrayList<DTOStockReservationPerGradeForReplenishment> srgList = pdStockReservationPerGrade.getSRGListForWorkOrderReplenishment(trans, stockRoomID, dtoStockRoom.getBackOrdersInAvailableCalc(), isOOSRestrictedForStockRoom);

            BackOrderProcessing backOrderProcessing = new BackOrderProcessing();
            // One BackOrderProcessing instance is shared by every reservation handled in this run.
            for (DTOStockReservationPerGradeForReplenishment srg : srgList) {
                generateWorkOrderReplenishmentForSRG(trans, stockRoomID, dtoStockRoom, backOrderProcessing, srg);
            }
        } catch (Exception ex) {
            // Any exception, including one from a single reservation in the loop, ends the loop,
            // so later reservations are not processed in this call.
            ExceptionHandlerServer.handle(ex);
        }
    }

    private void generateWorkOrderReplenishmentForSRG(Transaction trans,
            long stockRoomID, DTOStockRoom dtoStockRoom, BackOrderProcessing backOrderProcessing,
            DTOStockReservationPerGradeForReplenishment srg) throws ServerArchipelException {

        // Worked example: 10 on stock, 4 reserved and 3 already on replenishment backorders give 9
        // available; with a minimum of 12 a shortfall of 3 is ordered.
        long qtyAvailable = srg.getQtyOnStock() - srg.getQtyReserved();
        int qtyBackOrderReplenishment = pdBackOrderWOL.getBOWOLReplenishmentQTY(trans, srg.getStockReservationPerGradeID(), stockRoomID);
        qtyAvailable += qtyBackOrderReplenishment; //Consider already ordered qty with min<max calculation

        // The comparison is strict, so an available quantity equal to the minimum orders nothing.
        if (qtyAvailable < srg.getMinQtyNew()) {
            WorkOrder woReplenishment = pdWorkOrder.getReplenishmentWorkOrderNew(trans, stockRoomID, srg.getCustomerID(), srg.isCustomerOwned());
            StockReservationPerGrade srpg = new StockReservationPerGrade(srg.getStockReservationPerGradeID());
            StockDefinitionPerItem sdi = new StockDefinitionPerItem(srg.getStockDefinitionPerItemID());
            pdStockDefinitionPerItem.loadInfo(trans, sdi);
            srpg.setStockDefinitionPerItem(sdi);
            // The long difference is cast to int, and it is always positive because of the check
            // above.
            int qty = (int) (srg.getMinQtyNew() - qtyAvailable);

            // Three cases follow: with no open replenishment order, an order and a line are
            // created; if the open order already has a line for this product and size, that line
            // is raised; otherwise a new line is added to the open order.
            if (woReplenishment == null) {
                woReplenishment = buildWoReplenishment(dtoStockRoom.getManagedByBUID(), stockRoomID, srg.getCustomerID(), srg.isCustomerOwned(), dtoStockRoom.getBusinessUnitCode());
                woReplenishment = pdWorkOrder.createWOReplenishment(trans, woReplenishment);
                WorkOrderLine wol = buildWoLineReplenishment(srg.getProductID(), srg.getSizeDefinitionID(), qty);
                wol.setWorkOrder(woReplenishment);
                wol.setReasonCode(woReplenishment.getReasonCode());
                pdWorkOrderLine.createWOLForReplenishment(trans, wol);
                srpg.setQualityGrade(wol.getRequestedGrade());
                // The backorder gets the line's net quantity, which is ordered minus cancelled,
                // read after the line has been stored.
                backOrderProcessing.processBackOrderWOL(trans, false, wol.getID(), srpg, wol.getQuantityOrdered() - wol.getQuantityCancelled(), wol.getRequestedGrade());
            } else {
                WorkOrderLine wol = pdWorkOrderLine.loadWOLForReplenishment(trans, woReplenishment.getID(), srg.getProductID(), srg.getSizeDefinitionID());
                if (wol != null) {
                    wol.setQuantityOrdered(wol.getQuantityOrdered() + qty);
                    // The persistence call gets only the increment, while the in-memory line now
                    // holds the new total.
                    pdWorkOrderLine.updateQuantityOrdered(trans, wol.getID(), qty);
                    srpg.setQualityGrade(wol.getRequestedGrade());
                    // Synchronization also gets only the added quantity, not the line's total.
                    backOrderProcessing.synchronizeBackOrderWOL(trans, false, wol.getID(), srpg, qty, wol.getRequestedGrade());
                } else {
                    wol = buildWoLineReplenishment(srg.getProductID(), srg.getSizeDefinitionID(), qty);
                    wol.setWorkOrder(woReplenishment);
                    wol.setReasonCode(woReplenishment.getReasonCode());
                    pdWorkOrderLine.createWOLForReplenishment(trans, wol);
                    srpg.setQualityGrade(wol.getRequestedGrade());
                    backOrderProcessing.processBackOrderWOL(trans, false, wol.getID(), srpg, wol.getQuantityOrdered() - wol.getQuantityCancelled(), wol.getRequestedGrade());
                }
            }
        }
    }

    public WorkOrder buildWoReplenishment(long businessUnitID, long stockRoomID, long customerID, boolean customerOwned, String businessUnitCode) {
        WorkOrder wo = new WorkOrder();
        wo.setBusinessUnit(new BusinessUnit(businessUnitID));
        wo.getBusinessUnit().setCode(businessUnitCode);
        wo.setProcessingStockRoom(new StockRoom(stockRoomID));
        // A customer ID of zero or below leaves the order without a customer; callers pass -1 for
        // that case.
        wo.setCustomer(customerID > 0 ? new Customer(customerID) : null);
        wo.setCustomerOwned(customerOwned);
        return wo;
    }

    /**
     * Builds an unsaved line holding only product, size and quantity; callers set the work order
     * and reason code before storing it.
     */
    public WorkOrderLine buildWoLineReplenishment(long productID, long sizeID, int qty) {

        WorkOrderLine wol = new WorkOrderLine();

        wol.setProduct(new Product(productID));
        wol.setSizeDefinition(new SizeDefinition(sizeID));
        wol.setQuantityOrdered(qty);

        return wol;
    }

    //During PO generation for replenishments
    //criterion : 
    //1 - open WO
    //2 - customer = -1
    //3 - if open WOL not found WOL is generated in already found WO
    //4 - if WOL is found then increase QTY ORDERED
    public WorkOrderLine increaseWorkOrderReplQtyForPO(Transaction trans,
            long stockRoomID, long productID, long sizeDefinitionID, int quantity) throws ServerArchipelException {
        WorkOrderLine wol;
        // The lookup uses customer -1 and not customer-owned, so only the replenishment order
        // without a customer is reused here.
        WorkOrder woReplenishment = pdWorkOrder.getReplenishmentWorkOrderNew(trans, stockRoomID, -1l, false);
        wol = null;
        // When a new work order is created, wol stays null, so a new line is always added to it.
        if (woReplenishment == null) {
            DTOStockRoom dtoStockRoom = pdStockRoom.getStockroomInfoForWOReplenishment(trans, stockRoomID);
            woReplenishment = buildWoReplenishment(dtoStockRoom.getManagedByBUID(), stockRoomID, -1, false, dtoStockRoom.getBusinessUnitCode());
            woReplenishment = pdWorkOrder.createWOReplenishment(trans, woReplenishment);

        } else {
            wol = pdWorkOrderLine.loadWOLForReplenishment(trans, woReplenishment.getID(), productID, sizeDefinitionID);
        }

        if (wol == null) {
            wol = buildWoLineReplenishment(productID, sizeDefinitionID, quantity);
            wol.setWorkOrder(woReplenishment);
            wol.setReasonCode(woReplenishment.getReasonCode());
            pdWorkOrderLine.createWOLForReplenishment(trans, wol);
        } else {
            wol.setQuantityOrdered(wol.getQuantityOrdered() + quantity);
            // Unlike the stock-level path, the full new total is written to the column, and no
            // backorder is touched here.
            pdWorkOrderLine.updateColumn(trans, "WORKORDERLINE", "QUANTITYORDERED", wol.getID(), wol.getQuantityOrdered());
        }
        return wol;
    }

    //During PO cancellation
    //criterion : 
    //1 - replenishment backorder executions linked to the PO line detail
    //2 - cancel only backorder wol qty - subtract from BO+WOL
    //3 - Update WOL.Cancelled
    //Returns the quantity that could not be cancelled on replenishments
    public int decreaseWorkOrderReplQtyForPOLDetail(Transaction trans, long purchaseOrderLineDetailID, int quantity) throws ServerArchipelException {
        // With no replenishment executions linked to the detail, nothing is cancelled and the
        // whole quantity is returned.
        List<BackOrderExecutionWOL> replBOEList = pdBackOrderExecutionWOL.getReplenishmentBOExecutionsForPOLD(trans, purchaseOrderLineDetailID);
        if (replBOEList != null && !replBOEList.isEmpty()) {
            return decreaseWorkOrderReplQtyForPO(trans, quantity, replBOEList);
        }
        return quantity;
    }

    private int decreaseWorkOrderReplQtyForPO(Transaction trans, int quantity, List<BackOrderExecutionWOL> replBOEList) throws ServerArchipelException {
        // Sum of the executions' ordered quantities; once it reaches zero, no further execution is
        // touched.
        int allReplQty = replBOEList.stream().mapToInt((boe) -> boe.getQuantityOrdered()).sum();
        int remainingQtyToCancel = quantity;
        for (BackOrderExecutionWOL replBOE : replBOEList) {
            if (remainingQtyToCancel > 0 && allReplQty > 0) {
                // Worked example: cancelling 7 against executions of 5 and 4 takes 5, then 2, and
                // returns 0; cancelling 12 takes 5 and 4 and returns 3.
                int cancelledBOEQty = Math.min(replBOE.getQuantityOrdered(), remainingQtyToCancel);
                decreaseBackOrderReplQtyForPO(trans, cancelledBOEQty, replBOE);
                allReplQty -= cancelledBOEQty;
                remainingQtyToCancel -= cancelledBOEQty;
            }
        }
        return remainingQtyToCancel;
    }

    /**
     * Applies one cancelled amount at three levels, execution, backorder and work order line; at
     * each level the record is reduced when its quantity is larger than the amount, and removed
     * otherwise.
     */
    private void decreaseBackOrderReplQtyForPO(Transaction trans, int cancelledBOEQty, BackOrderExecutionWOL replBOE) throws ServerArchipelException {
        if (replBOE.getQuantityOrdered() > cancelledBOEQty) {
            pdBackOrderExecutionWOL.updateBOEWOLQuantity(trans, replBOE.getID(), -cancelledBOEQty);
        } else {
            pdBackOrderExecutionWOL.remove(trans, replBOE.getID());
        }
        // These quantities come from the objects loaded with the execution, not from a reread
        // after earlier updates in the same loop.
        if (replBOE.getBackOrderWOL().getQuantity() > cancelledBOEQty) {
            pdBackOrderWOL.updateBOWOLQuantity(trans, replBOE.getBackOrderWOL().getID(), -cancelledBOEQty);
        } else {
            pdBackOrderWOL.remove(trans, replBOE.getBackOrderWOL().getID());
        }
        // Compares against the line's net quantity: a line with 10 ordered and 2 cancelled has 8
        // open, so cancelling 8 or more removes it, and cancelling 5 records 5 more as cancelled.
        if (replBOE.getBackOrderWOL().getWorkOrderLine().getQuantityOrdered() - replBOE.getBackOrderWOL().getWorkOrderLine().getQuantityCancelled() > cancelledBOEQty) {
            pdWorkOrderLine.updateCancelledQuantity(trans, replBOE.getBackOrderWOL().getWorkOrderLine().getID(), cancelledBOEQty);
        } else {
            pdWorkOrderLine.remove(trans, replBOE.getBackOrderWOL().getWorkOrderLine().getID());
        }
    }

    public void moveReplenishmentToPOShipToStockroom(Transaction trans, long shipToStockroomID, List<WorkOrderLine> replWOLines) throws ServerArchipelException {
        if (replWOLines == null || replWOLines.isEmpty()) {
            return;
        }
        
        
        for (WorkOrderLine originalReplWOL : replWOLines) {
            // A work order without a customer maps to -1, which matches how buildWoReplenishment
            // leaves the customer empty.
            long customerID = originalReplWOL.getWorkOrder().getCustomer() != null ? originalReplWOL.getWorkOrder().getCustomer().getID() : -1;
            boolean isCustomerOwned = originalReplWOL.getWorkOrder().isCustomerOwned();

            // The target order is matched on the ship-to stockroom and on the original order's
            // customer and ownership, so those attributes carry over to the move.
            WorkOrder woReplenishment = pdWorkOrder.getReplenishmentWorkOrderNew(trans, shipToStockroomID, customerID, isCustomerOwned);
            if (woReplenishment == null) {
                DTOStockRoom dtoStockRoom = pdStockRoom.getStockroomInfoForWOReplenishment(trans, shipToStockroomID);
                woReplenishment = buildWoReplenishment(dtoStockRoom.getManagedByBUID(), shipToStockroomID, customerID, isCustomerOwned, dtoStockRoom.getBusinessUnitCode());
                woReplenishment = pdWorkOrder.createWOReplenishment(trans, woReplenishment);
            }
            // The copies must be made in this order: the line first, then the backorder that
            // points to it, then the executions that point to the new backorder.
            WorkOrderLine newReplWOL = createReplenishmentWOLForPOShipToStockroom(trans, originalReplWOL, woReplenishment);
            BackOrderWOL originalBO = pdBackOrderWOL.getBackOrderWOL(trans, originalReplWOL.getID());
            BackOrderWOL newBO = createReplenishmentBOForPOShipToStockroom(trans, newReplWOL, originalBO);
            createReplenishmentBOEForPOShipToStockroom(trans, originalBO, newBO);
            // Once the copies exist, the original line's full net quantity is cancelled through
            // its own executions, which reduces or removes the original execution, backorder and
            // line.
            decreaseWorkOrderReplQtyForPO(trans, originalReplWOL.getQuantityOrdered() - originalReplWOL.getQuantityCancelled(),
                    pdBackOrderExecutionWOL.getBOExecutionForWOL(trans, originalReplWOL.getID()));
        }
    }

    private WorkOrderLine createReplenishmentWOLForPOShipToStockroom(Transaction trans, WorkOrderLine originalReplWOL, WorkOrder woReplenishment) throws ServerArchipelException {
        WorkOrderLine newReplWOL = (WorkOrderLine) originalReplWOL.makeCopy();
        // Resetting the ID means the copy is inserted as a new line instead of overwriting the
        // original.
        newReplWOL.setID(-1);
        newReplWOL.setWorkOrder(woReplenishment);
        // The line is numbered after the highest replenishment sequence already in the target
        // order.
        newReplWOL.setReplenishmentSequenceNumber(pdWorkOrderLine.getMaxReplenishmentSeq(trans, woReplenishment.getID()) + 1);
        newReplWOL.setID(pdWorkOrderLine.create(trans, newReplWOL));
        return newReplWOL;
    }

    private BackOrderWOL createReplenishmentBOForPOShipToStockroom(Transaction trans, WorkOrderLine newReplWOL, BackOrderWOL originalBO) throws ServerArchipelException {
        // The original is loaded in full before copying, so the copy carries all of its stored
        // data.
        pdBackOrderWOL.loadInfo(trans, originalBO);
        BackOrderWOL newBO = (BackOrderWOL) originalBO.makeCopy();
        newBO.setID(-1);
        newBO.setWorkOrderLine(newReplWOL);
        // The reservation is resolved for the new order's processing stockroom, product, size and
        // requested grade, so the copied backorder reserves stock in the target stockroom.
        StockReservationPerGrade srg = getSRGForStockroom(trans, newReplWOL.getWorkOrder().getProcessingStockRoom().getID(), newReplWOL.getProduct().getID(), newReplWOL.getSizeDefinition().getID(), newReplWOL.getRequestedGrade());

        newBO.setStockReservationPerGrade(srg);
        newBO.setID(pdBackOrderWOL.create(trans, newBO));
        return newBO;
    }

    /**
     * Finds the reservation for the given stockroom, item and grade, and creates one under the
     * stock definition when none exists.
     */
    public StockReservationPerGrade getSRGForStockroom(Transaction trans,
            long stockroomID, long productID, long sizeDefinitionID, QualityGrade qualityGrade) throws ServerArchipelException {
        StockDefinitionPerItem sdi = new ReserveProductSizeGradeOnStock(session).getSDIForReservation(trans, stockroomID, productID, sizeDefinitionID, false, -1);
        StockReservationPerGrade srg = (StockReservationPerGrade) pdStockReservationPerGrade.getStockReservationPerGrade(trans, sdi.getID(), qualityGrade.getID());
        // With no reservation yet for this definition and grade, a new one is stored, and its
        // generated ID is kept on the returned object.
        if (srg == null) {
            srg = new StockReservationPerGrade();
            srg.setStockDefinitionPerItem(sdi);
            srg.setQualityGrade(qualityGrade);
            srg.setID(pdStockReservationPerGrade.create(trans, srg));
        }
        return srg;
    }

    private void createReplenishmentBOEForPOShipToStockroom(Transaction trans, BackOrderWOL originalBO, BackOrderWOL newBO) throws ServerArchipelException {
        // Each execution of the original backorder is copied onto the new backorder, and each copy
        // is stored as a new record.
        List<BackOrderExecutionWOL> originalBOExecutions = pdBackOrderExecutionWOL.loadAll(trans, originalBO.getID());
        for (BackOrderExecutionWOL originalBOE : originalBOExecutions) {
            BackOrderExecutionWOL newBOE = (BackOrderExecutionWOL) originalBOE.makeCopy();
            newBOE.setID(-1);
            newBOE.setBackOrderWOL(newBO);
            // The sequence number is fetched for each copy inside the loop, so copies are numbered
            // in the order the originals are returned.
            newBOE.setSequenceNumber(pdBackOrderExecutionWOL.getNextBOExecutionSequence(trans, newBO.getID()));
            newBOE.setID(pdBackOrderExecutionWOL.create(trans, newBOE));
        }
    }

}
