/*
 * Keeps work-order replenishment, back-order executions, per-grade stock reservations and stock
 * transfer lines in step with changes to purchase order line details, with every read and write
 * going through persistence objects inside the caller's Transaction. Creating or updating a detail
 * works out the change in open quantity (ordered minus cancelled). An increase goes through
 * putChangedPurchaseOrderQuantityOnReplenishment, which raises replenishment, grows a back-order
 * execution and links that execution to the detail. A decrease is taken from replenishment first,
 * then from work-order executions, and for one merchandise type from emblem executions. A rise in
 * cancelled quantity can also lower reservations and record rejected quantity on stock transfer
 * lines, and unconfirming resets the confirmation fields on a header and its lines.
 */
package obvatia.dal.garment;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.BackOrderExecutionWOL;
import obvatia.bl.garment.BackOrderExecutionWOLE;
import obvatia.bl.garment.BackOrderPurchaseOrderWOL;
import obvatia.bl.garment.POHeaderConfirmation;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.PurchaseOrderLineDetail;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockTransferHeader;
import obvatia.bl.garment.StockTransferLine;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDProduct;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PurchaseOrderProcessing extends MethodObject {

    /**
     * Captured when the object is built; its locale drives every status-ID lookup and the language
     * of the message bundle.
     */
    private Session session = AppServer.getCurrentSession();
    /**
     * Supplies the message parts used to build the shipped-quantity error in processStockTransfer.
     */
    private ABSResourceBundle res = ABSResourceBundle.getBundle("PurchaseOrder_Res", ABSUtil.getLocale(session.getCurrentLanguage().getCode()));

    /**
     * Created on first use by getWoReplProcess and replaceable through setWoReplProcess; the
     * back-order helper below is handled the same way.
     */
    private WorkOrderReplenismentProcessing woReplProcess;
    private BackOrderProcessing backOrderProcessing;

    private IPDPurchaseOrderHeader pdPurchaseOrderHeader;
    private IPDPurchaseOrderLineDetail pdPurchaseOrderLineDetail;
    private IPDStockReservationPerGrade pdStockReservationPerGrade;
    private IPDBackOrderPurchaseOrderWOL pdBackOrderPurchaseOrderWOL;
    private IPDStockDefinitionPerItem pdStockDefinitionPerItem;
    private IPDStockTransferHeader pdStockTransferHeader;
    private IPDStockTransferLine pdStockTransferLine;
    private IPDQualityGrade pdQualityGrade;
    private IPDProduct pdProduct;
    private IPDPurchaseOrderLine pdPurchaseOrderLine;
    private IPDPOHeaderConfirmation pdPOHeaderConfirmation;
    private IPDBackOrderExecutionWOL pdBackOrderExecutionWOL;
    private IPDBackOrderExecutionWOLE pdBackOrderExecutionWOLE;

    /**
     * CREATE A PURCHASE ORDER LINE DETAIL.<br> PUT QTY ORDERED ON REPL UNLESS STATUS WAITING FOR
     * APPROVAL
     * @param trans
     * @param pold
     * @throws ServerArchipelException
     */
    public void createPurchaseOrderLineDetail(Transaction trans, PurchaseOrderLineDetail pold) throws ServerArchipelException {
        PurchaseOrderLine pol = pold.getPurchaseOrderLine();
        // The header is loaded before anything is written, so the status passed to the
        // replenishment check is the stored one.
        pdPurchaseOrderHeader.loadInfo(trans, pol.getPurchaseOrderHeader());
        // The generated ID must be set on the detail before the replenishment step, because the
        // link record created there refers to this detail by ID.
        pold.setID(pdPurchaseOrderLineDetail.create(trans, pold));
        putChangedPurchaseOrderQuantityOnReplenishmentForNewPO(trans, pold, pol.getPurchaseOrderHeader().getStatus().getID());
    }

    /**
     * PUT QTY ORDERED ON REPL UNLESS STATUS WAITING FOR APPROVAL. CREATING A PURCHASE ORDER!
     * @param trans
     * @param pold
     * @param purchaseOrderStatusID
     * @throws ServerArchipelException
     */
    public void putChangedPurchaseOrderQuantityOnReplenishmentForNewPO(Transaction trans, PurchaseOrderLineDetail pold, long purchaseOrderStatusID) throws ServerArchipelException {
        // Only the open quantity goes on replenishment: ordered 10 with 3 cancelled puts 7 on it,
        // while ordered 5 with 5 cancelled gives 0 and nothing happens.
        int qtyAdjustment = pold.getQuantityOrdered() - pold.getQuantityCancelled();
        // Status ID looked up for group "PO", code "05" in the session locale; when the header has
        // this status, the quantity is not put on replenishment.
        long statusWaitingForApproval = AppServer.getInstance().getStatusID("PO", "05", session.getLocale());
        if (statusWaitingForApproval != purchaseOrderStatusID && qtyAdjustment > 0) {
            putChangedPurchaseOrderQuantityOnReplenishment(trans, pold, qtyAdjustment);
        }
    }

    /**
     * UPDATE A PURCHASE ORDER LINE DETAIL.<br> PUT QTY ADJUSTMENT ON REPL UNLESS STATUS WAITING FOR
     * APPROVAL
     * @param trans
     * @param pold
     * @throws ServerArchipelException
     */
    public void updatePurchaseOrderLineDetail(Transaction trans, PurchaseOrderLineDetail pold) throws ServerArchipelException {
        // A fresh copy is loaded by ID so the comparison uses the stored values, not the edited
        // object passed in.
        PurchaseOrderLineDetail poldOld = new PurchaseOrderLineDetail(pold.getID());
        pdPurchaseOrderLineDetail.loadInfo(trans, poldOld);
        PurchaseOrderLine pol = pold.getPurchaseOrderLine();
        pdPurchaseOrderHeader.loadInfo(trans, pol.getPurchaseOrderHeader());

        // Change in open quantity. Stored 10 ordered with 2 cancelled (open 8), edited to 10 with
        // 5 cancelled (open 5), gives 10-10+2-5 = -3. Raising ordered to 12 with 2 cancelled
        // instead gives +2.
        int qtyAdjustment = (pold.getQuantityOrdered() - poldOld.getQuantityOrdered() + poldOld.getQuantityCancelled() - pold.getQuantityCancelled());

        // Counts only the change in cancelled quantity; in the example above it is 5-2 = 3, and
        // lowering the cancellation gives a negative value.
        int qtyCancelled = pold.getQuantityCancelled() - poldOld.getQuantityCancelled();

        long statusWaitingForApproval = AppServer.getInstance().getStatusID("PO", "05", session.getLocale());
        // A zero change, or the status looked up with code "05", skips both the replenishment
        // increase and the work-order reduction.
        if (qtyAdjustment != 0 && statusWaitingForApproval != pol.getPurchaseOrderHeader().getStatus().getID()) {
            if (qtyAdjustment > 0) {
                putChangedPurchaseOrderQuantityOnReplenishment(trans, pold, qtyAdjustment);
            } else {
                // Negated so the reduction chain always receives a positive amount to take off.
                reduceChangedPurchaseOrderQuantityOnLinkedWOs(trans, pold, -qtyAdjustment);
            }
        }

        // Reservations are touched only when the cancellation grew, and only for products that
        // record passive stock.
        if (qtyCancelled > 0) {
            boolean isRecordPassiveStock = pdProduct.isRecordPassiveStock(trans, pol.getProduct().getID());
            if (isRecordPassiveStock) {
                processStockDefinitionAndReservation(trans, pold, qtyCancelled);
            }
        }

        // This runs whenever the module and type match, so processStockTransfer is also called
        // when qtyCancelled is zero or negative.
        if (AppServer.getInstance().hasModule("TRANSFERSTOCK") && pol.getPurchaseOrderHeader().getPurchaseorderType() == 1) {
            //only with the transfer stock module and purchase order type 1
            processStockTransfer(trans, pold, qtyCancelled);
        }

        // The edited detail is stored last, after the downstream updates, inside the same
        // transaction.
        pdPurchaseOrderLineDetail.store(trans, pold);
    }

    /**
     * Cancel all purchase order line details for a purchase order line.
     *
     * @param trans
     * @param pol
     * @throws ServerArchipelException
     */
    public void cancelAllPurchaseOrderLineDetails(Transaction trans, PurchaseOrderLine pol) throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        // Selects the details whose purchaseorderline column equals this line's ID; the numeric
        // arguments are condition codes used the same way elsewhere in this file.
        sc.addCondition("purchaseorderline",
                1, Long.valueOf(pol.getID()), 9);
        List<PurchaseOrderLineDetail> polDetails = pdPurchaseOrderLineDetail.getCollection(trans, sc);
        if (polDetails == null || polDetails.isEmpty()) {
            return;
        }

        for (PurchaseOrderLineDetail pold : polDetails) {
            // Attaching the line lets updatePurchaseOrderLineDetail reach the header, product and
            // size without loading them again.
            pold.setPurchaseOrderLine(pol);
            // Setting cancelled equal to ordered drops the open quantity to zero. Ordered 8 with 2
            // cancelled gives an adjustment of 8-8+2-8 = -6 to take off linked work orders and a
            // qtyCancelled of 6.
            pold.setQuantityCancelled(pold.getQuantityOrdered());
            updatePurchaseOrderLineDetail(trans, pold);
        }
    }

    /**
     * Takes qtyAdjustment off in stages, and each stage receives only what the previous one could
     * not absorb.
     */
    private void reduceChangedPurchaseOrderQuantityOnLinkedWOs(Transaction trans, PurchaseOrderLineDetail pold, int qtyAdjustment) throws ServerArchipelException {
        // Replenishment is reduced first; the returned value is the part it could not take.
        int remainingQty = getWoReplProcess().decreaseWorkOrderReplQtyForPOLDetail(trans, pold.getID(), qtyAdjustment);
        if (remainingQty > 0) {
            // Each follow-up call is given the remaining quantity returned by the previous step.
            remainingQty = decreaseWorkOrderQtyForPO(trans, pold.getID(), remainingQty);
            // Emblem executions are reduced only for products whose type of merchandise is 4, and
            // only if quantity is still left.
            if (remainingQty > 0 && pold.getPurchaseOrderLine().getProduct().getTypeOfMerchandise() == 4) {
                decreaseWorkOrderEmblemQtyForPO(trans, pold.getID(), remainingQty);
            }
        }
    }

    /**
     * Returns the part of quantity that the linked work-order executions could not absorb, or the
     * whole quantity when the detail has none.
     */
    public int decreaseWorkOrderQtyForPO(Transaction trans, long purchaseOrderLineDetailID, int quantity) throws ServerArchipelException {
        List<BackOrderExecutionWOL> boeList = pdBackOrderExecutionWOL.getBOExecutionsForPOLD(trans, purchaseOrderLineDetailID);
        if (boeList == null || boeList.isEmpty()) {
            return quantity;
        }

        /**
         * The quantity changed can be for more work order executions. Calculate the open quantity on all executions.
         */
        int allWOQty = boeList.stream().mapToInt((boe1) -> boe1.getQuantityOrdered() - boe1.getQuantityFilled()).sum();

        // Executions are taken in list order. With open quantities 4 and 3 and quantity 5, the
        // first gives 4 and the second 1, returning 0; with quantity 10 both are used up and 3 is
        // returned.
        int remainingQtyToCancel = quantity;
        for (BackOrderExecutionWOL boe : boeList) {
            // Stops once nothing remains to cancel or the open total of all executions has been
            // used up.
            if (remainingQtyToCancel <= 0 || allWOQty <= 0) {
                break;
            }

            // An execution never gives more than its open quantity (ordered minus filled).
            int cancelledBOEQty = Math.min((boe.getQuantityOrdered() - boe.getQuantityFilled()), remainingQtyToCancel);
            decreaseBackOrderExecutionQtyForPO(trans, cancelledBOEQty, boe);
            allWOQty -= cancelledBOEQty;
            remainingQtyToCancel -= cancelledBOEQty;
        }

        return remainingQtyToCancel;
    }

    /**
     * Splits the cancelled part off an execution: when its open quantity exceeds the amount, only
     * the ordered quantity is reduced; otherwise the whole execution is removed.
     */
    private void decreaseBackOrderExecutionQtyForPO(Transaction trans, int cancelledBOEQty, BackOrderExecutionWOL boe) throws ServerArchipelException {
        if (boe.getQuantityOrdered() - boe.getQuantityFilled() > cancelledBOEQty) {
            pdBackOrderExecutionWOL.updateBOEWOLQuantity(trans, boe.getID(), -cancelledBOEQty);
        } else {
            pdBackOrderExecutionWOL.remove(trans, boe);
        }

        // The copy keeps the other fields of the original and gets ID -1 before create, carrying
        // exactly the cancelled quantity as its ordered quantity.
        BackOrderExecutionWOL newBOE = (BackOrderExecutionWOL) boe.makeCopy();
        newBOE.setID(-1);
        newBOE.setQuantityOrdered(cancelledBOEQty);
        // The sequence number is fetched after the update or removal above, within the same
        // transaction, from the copy's back-order line.
        newBOE.setSequenceNumber(pdBackOrderExecutionWOL.getNextBOExecutionSequence(trans, newBOE.getBackOrderWOL().getID()));
        pdBackOrderExecutionWOL.create(trans, newBOE);
    }

    /**
     * Same stepwise reduction as decreaseWorkOrderQtyForPO, applied to emblem executions through
     * the WOLE persistence object.
     */
    public int decreaseWorkOrderEmblemQtyForPO(Transaction trans, long purchaseOrderLineDetailID, int quantity) throws ServerArchipelException {
        List<BackOrderExecutionWOLE> boeList = pdBackOrderExecutionWOLE.getBOExecutionsForPOLD(trans, purchaseOrderLineDetailID);
        if (boeList == null || boeList.isEmpty()) {
            return quantity;
        }

        /**
         * The quantity changed can be for more work order executions. Calculate the open quantity on all executions.
         */
        int allWOQty = boeList.stream().mapToInt((boe1) -> boe1.getQuantityOrdered() - boe1.getQuantityFilled()).sum();

        int remainingQtyToCancel = quantity;
        for (BackOrderExecutionWOLE boe : boeList) {
            if (remainingQtyToCancel <= 0 || allWOQty <= 0) {
                break;
            }

            int cancelledBOEQty = Math.min((boe.getQuantityOrdered() - boe.getQuantityFilled()), remainingQtyToCancel);
            decreaseBackOrderExecutionEmblemQtyForPO(trans, cancelledBOEQty, boe);
            allWOQty -= cancelledBOEQty;
            remainingQtyToCancel -= cancelledBOEQty;
        }

        return remainingQtyToCancel;
    }

    /**
     * Mirrors decreaseBackOrderExecutionQtyForPO for emblem executions, including the split-off
     * copy with the cancelled quantity.
     */
    private void decreaseBackOrderExecutionEmblemQtyForPO(Transaction trans, int cancelledBOEQty, BackOrderExecutionWOLE boe) throws ServerArchipelException {
        if (boe.getQuantityOrdered() - boe.getQuantityFilled() > cancelledBOEQty) {
            pdBackOrderExecutionWOLE.updateBOEWOLEQuantity(trans, boe.getID(), -cancelledBOEQty);
        } else {
            pdBackOrderExecutionWOLE.remove(trans, boe);
        }

        BackOrderExecutionWOLE newBOE = (BackOrderExecutionWOLE) boe.makeCopy();
        newBOE.setID(-1);
        newBOE.setQuantityOrdered(cancelledBOEQty);
        newBOE.setSequenceNumber(pdBackOrderExecutionWOLE.getNextBOExecutionSequence(trans, newBOE.getBackOrderWOLE().getID()));
        pdBackOrderExecutionWOLE.create(trans, newBOE);
    }

    /**
     * Requires the detail to have an ID and a line whose header has its stockroom, supplier and
     * type loaded, since all of them are read below.
     */
    public void putChangedPurchaseOrderQuantityOnReplenishment(Transaction trans, PurchaseOrderLineDetail pold, int qtyAdjustment) throws ServerArchipelException {
        PurchaseOrderLine pol = pold.getPurchaseOrderLine();
        PurchaseOrderHeader poh = pol.getPurchaseOrderHeader();

        StockRoom purchaseOrderStockroom;
        // The ship-to stockroom is used only when shipTo is 1 and that stockroom is set; otherwise
        // the header's own stockroom is used.
        if (poh.getShipTo() == 1 && poh.getShipToStockroom() != null) {
            purchaseOrderStockroom = poh.getShipToStockroom();
        } else {
            purchaseOrderStockroom = poh.getStockRoom();
        }

        // Read through the getters so that helpers created lazily are stored in the fields and
        // reused by later calls.
        woReplProcess = getWoReplProcess();
        backOrderProcessing = getBackOrderProcessing();

        // Replenishment is raised for the stockroom, product and size; the returned work order
        // line is then handed to back-order processing.
        WorkOrderLine wol = woReplProcess.increaseWorkOrderReplQtyForPO(trans, purchaseOrderStockroom.getID(),
                pol.getProduct().getID(), pol.getSizeDefinition().getID(), qtyAdjustment);
        // The returned ID is the back-order execution that now carries the quantity, and it is
        // linked to the detail just below.
        long boeID = backOrderProcessing.increaseBackOrderWOLForPOAndReplenishment(trans, wol, qtyAdjustment,
                poh.getSupplier().getID(), poh.getPurchaseorderType(), purchaseOrderStockroom.getID());
        createBackOrderPurchaseOrderForLinkToWOL(trans, pold.getID(), boeID);
    }

    private void createBackOrderPurchaseOrderForLinkToWOL(Transaction trans, long poldID, long boeID) throws ServerArchipelException {
        // The link is built from objects that carry only their IDs; nothing is loaded.
        BackOrderPurchaseOrderWOL borWol = new BackOrderPurchaseOrderWOL();
        borWol.setPurchaseOrderLineDetail(new PurchaseOrderLineDetail(poldID));
        borWol.setBackOrderExecutionWOL(new BackOrderExecutionWOL(boeID));
        pdBackOrderPurchaseOrderWOL.create(trans, borWol);
    }

    /**
     * Called only when cancellation grew on a passive-stock product. It finds or creates the stock
     * definition, then finds or creates the reservation for the line's grade.
     */
    private void processStockDefinitionAndReservation(Transaction trans, PurchaseOrderLineDetail pold, int qtyCancelled) throws ServerArchipelException {
        PurchaseOrderLine pol = pold.getPurchaseOrderLine();
        // The lookup uses the header's own stockroom, not the ship-to stockroom, plus product,
        // size, customer-owned flag and customer ID, with -1 when there is no customer.
        StockDefinitionPerItem sdi = (StockDefinitionPerItem) pdStockDefinitionPerItem.getStockDefinitionPerItem(trans,
                pol.getPurchaseOrderHeader().getStockRoom().getID(), pol.getProduct().getID(), pol.getSizeDefinition().getID(),
                pold.isCustomerOwned(), pold.getCustomerLink() != null ? pold.getCustomerLink().getID() : -1L);
        // A missing definition is created with minimum 0 and maximum 99999 for both new and used
        // quantities, and its generated ID is set so the reservation can refer to it.
        if (sdi == null) {
            //add new stockdefinitionitem with values by default
            sdi = new StockDefinitionPerItem();
            sdi.setStockRoom(pol.getPurchaseOrderHeader().getStockRoom());
            sdi.setProduct(pol.getProduct());
            sdi.setSizeDefinition(pol.getSizeDefinition());
            if (pold.getCustomerLink() != null) {
                sdi.setCustomer(new Customer(pold.getCustomerLink().getID()));
            } else {
                sdi.setCustomer(null);
            }
            sdi.setCustomerOwned(pold.isCustomerOwned());
            sdi.setMinQtyNew(0L);
            sdi.setMaxQtyNew(99999L);
            sdi.setMinQtyUsed(0L);
            sdi.setMaxQtyUsed(99999L);
            sdi.setID(pdStockDefinitionPerItem.create(trans, sdi));
        }

        /**
         * Recalculate also the reservation
         */
        StockReservationPerGrade srg = (StockReservationPerGrade) pdStockReservationPerGrade.getStockReservationPerGrade(trans,
                sdi.getID(), pol.getQualityGrade().getID());
        // A new reservation starts with every counter at zero except the ordered one, which takes
        // the detail's open quantity floored at 0; ordered 10 with 10 cancelled stores 0.
        if (srg == null) {
            // AddReserve
            srg = new StockReservationPerGrade();
            srg.setStockDefinitionPerItem(sdi);
            srg.setQualityGrade(pol.getQualityGrade());
            srg.setQtyUniqueReserved(0L);
            srg.setQtyNonUniqueReserved(0L);
            srg.setQtyUniqueWithModifReserved(0L);
            srg.setQtyNonUnique(0L);
            srg.setQtyUniqueOrderedDirectIssue(0L);
            srg.setQtyNonUniqueOrderedDirectIssue(0L);

            // Whether the line is a unique item decides which ordered counter, unique or
            // non-unique, is written.
            if (pol.isUniqueitem()) {
                srg.setQtyUniqueOrdered(pold.getQuantityOrdered() - pold.getQuantityCancelled() > 0
                        ? pold.getQuantityOrdered() - pold.getQuantityCancelled() : 0L);
            } else {
                srg.setQtyNonUniqueOrdered(pold.getQuantityOrdered() - pold.getQuantityCancelled() > 0
                        ? pold.getQuantityOrdered() - pold.getQuantityCancelled() : 0L);
            }
            srg.setID(pdStockReservationPerGrade.create(trans, srg));
        } else {
            // An existing reservation has its ordered counter lowered by the cancelled amount and
            // floored at 0: 4 ordered with 6 cancelled stores 0.
            if (pol.isUniqueitem()) {
                srg.setQtyUniqueOrdered(srg.getQtyUniqueOrdered() - qtyCancelled > 0L
                        ? srg.getQtyUniqueOrdered() - qtyCancelled : 0L);
            } else {
                srg.setQtyNonUniqueOrdered(srg.getQtyNonUniqueOrdered() - qtyCancelled > 0L
                        ? srg.getQtyNonUniqueOrdered() - qtyCancelled : 0L);
            }
            pdStockReservationPerGrade.store(trans, srg);
        }
    }

    private void processStockTransfer(Transaction trans, PurchaseOrderLineDetail pold, int qtyCancelled) throws ServerArchipelException {
        PurchaseOrderLine pol = pold.getPurchaseOrderLine();
        // The transfer header is found through the purchase order header's ID.
        StockTransferHeader sth = new StockTransferHeader(pdStockTransferHeader.getStockTransferHeaderID(trans,
                pol.getPurchaseOrderHeader().getID()));
        // get stocktransferlines
        SelectionCriteria sc = new SelectionCriteria();
        // Transfer lines must match the header, product, size, grade, customer (-1 when none) and
        // the Y/N customer-owned flag.
        sc.addCondition("STOCKTRANSFERHEADER_ID", 1, String.valueOf(sth.getID()), 9);
        sc.addCondition("PRODUCT_LINK_ID", 1, String.valueOf(pol.getProduct().getID()), 9);
        sc.addCondition("SIZEDEFINITION_LINK_ID", 1, String.valueOf(pol.getSizeDefinition().getID()), 9);
        sc.addCondition("QUALITYGRADE_ID", 1, String.valueOf(pol.getQualityGrade().getID()), 9);
        sc.addCondition("CUSTOMER_LINK_ID", 1,
                String.valueOf(pold.getCustomerLink() != null ? pold.getCustomerLink().getID() : -1L), 9);
        sc.addCondition("CUSTOMEROWNED", 1, String.valueOf(pold.isCustomerOwned() ? "Y" : "N"), 9);
        ArrayList<StockTransferLine> stlList = pdStockTransferLine.getCollection(trans, sc);
        // With no exact match, rejected quantity is recorded only when the header status equals
        // the ID looked up with code "25" or "30". The search then moves to grades of higher
        // priority.
        if (stlList == null || stlList.isEmpty()) {
            if (pol.getPurchaseOrderHeader().getStatus().getID() == AppServer.getInstance().getStatusID("PO", "25", session.getLocale())
                    || pol.getPurchaseOrderHeader().getStatus().getID() == AppServer.getInstance().getStatusID("PO", "30", session.getLocale())) {
                // find all qualitygrades > priority
                ArrayList<QualityGrade> higherQualityGrades = pdQualityGrade.getQualityGradesWithHigherPriority(trans, pol.getQualityGrade().getPriority());
                // find all stocktransfer lines for higherqualitygrades
                if (higherQualityGrades != null && !higherQualityGrades.isEmpty()) {
                    // The single grade condition is swapped for one condition per higher-priority
                    // grade, added with code 10 instead of 9.
                    SelectionCriteria.ConditionObject co = sc.getConditionForField("QUALITYGRADE_ID");
                    sc.removeCondition(co);
                    for (QualityGrade qualityGrade : higherQualityGrades) {
                        sc.addCondition("QUALITYGRADE_ID", 1, String.valueOf(qualityGrade.getID()), 10);
                    }
                    stlList = pdStockTransferLine.getCollection(trans, sc);
                    if (stlList != null && !stlList.isEmpty()) {
                        Iterator it = stlList.iterator();
                        while (it.hasNext()) {
                            StockTransferLine stl = (StockTransferLine) it.next();
                            // Every line found for those grades gets the whole qtyCancelled added
                            // to its rejected quantity.
                            stl.setQtyRejected(stl.getQtyRejected() + qtyCancelled);
                            pdStockTransferLine.store(trans, stl);
                        }
                    }
                }
            }
        } else {
            Iterator it = stlList.iterator();
            while (it.hasNext()) {
                StockTransferLine stl = (StockTransferLine) it.next();
                // The line's open quantity is checked against each transfer line's shipped
                // quantity. The check uses the purchase order line's totals, not this detail's.
                if ((pol.getQuantityOrdered() - pol.getQuantityCancelled()) < stl.getQtyShipped()) {
                    String error = res.getString("msgErrorQtyCancelled") + " "
                            + String.valueOf(pol.getQuantityOrdered() - qtyCancelled) + " "
                            + res.getString("msgReasonCancelled") + " "
                            + stl.getQtyShipped() + res.getString("msgItemsShipped");
                    // Thrown inside the loop, so lines stored on earlier passes have already been
                    // written through the transaction.
                    throw new ServerArchipelException(error);
                } else {
                    // Rejected quantity rises by qtyCancelled only under the same two statuses as
                    // above; otherwise the line is left unchanged.
                    if (pol.getPurchaseOrderHeader().getStatus().getID() == AppServer.getInstance().getStatusID("PO", "25", session.getLocale())
                            || pol.getPurchaseOrderHeader().getStatus().getID() == AppServer.getInstance().getStatusID("PO", "30", session.getLocale())) {
                        stl.setQtyRejected(stl.getQtyRejected() + qtyCancelled);
                        pdStockTransferLine.store(trans, stl);
                    }
                }
            }
        }
    }

    /**
     * Creates the helper on first call; a helper set earlier through setWoReplProcess is returned
     * as is.
     */
    public WorkOrderReplenismentProcessing getWoReplProcess() {
        if (woReplProcess == null) {
            woReplProcess = new WorkOrderReplenismentProcessing();
        }
        return woReplProcess;
    }

    public void setWoReplProcess(WorkOrderReplenismentProcessing woReplProcess) {
        this.woReplProcess = woReplProcess;
    }

    /**
     * Same lazy creation for back-order processing; an object set through setBackOrderProcessing
     * takes precedence.
     */
    public BackOrderProcessing getBackOrderProcessing() {
        if (backOrderProcessing == null) {
            backOrderProcessing = new BackOrderProcessing();
        }
        return backOrderProcessing;
    }

    public void setBackOrderProcessing(BackOrderProcessing backOrderProcessing) {
        this.backOrderProcessing = backOrderProcessing;
    }

    /**
     * For every line of the header, each selected detail has its open quantity minus what is
     * already on WOL and WOLE executions put on replenishment. Unlike the new-PO path, no status
     * check is made here.
     */
    public void putGeneratedDiffPurchaseOrderQuantityOnReplenishment(Transaction trans, long purchaseOrderHeaderID) throws ServerArchipelException {
        PurchaseOrderHeader poh = new PurchaseOrderHeader(purchaseOrderHeaderID);
        pdPurchaseOrderHeader.loadInfo(trans, poh);
        ArrayList<PurchaseOrderLine> polList = pdPurchaseOrderLine.getPurchaseOrderLineForPOH(trans, purchaseOrderHeaderID);
        if (polList == null || polList.isEmpty()) {
            return;
        }

        for (PurchaseOrderLine pol : polList) {
            // The loaded header is attached so that putChangedPurchaseOrderQuantityOnReplenishment
            // can read its stockroom, supplier and type.
            pol.setPurchaseOrderHeader(poh);
            List<PurchaseOrderLineDetail> polDetailList = pdPurchaseOrderLineDetail.getPolDetailForAdjustingOnWORepl(trans, pol.getID());
            if (polDetailList == null || polDetailList.isEmpty()) {
                // An empty detail list skips only this line; later lines of the same header are
                // still processed.
                continue;
            }

            for (PurchaseOrderLineDetail pold : polDetailList) {
                // Ordered 20, cancelled 2, 10 on WOL executions and 3 on WOLE executions gives 5
                // to put on replenishment; a zero or negative gap is skipped.
                int qtyDiff = (pold.getQuantityOrdered() - pold.getQuantityCancelled()
                        - pold.getQuantityOnBackOrderExecutionWOL() - pold.getQuantityOnBackOrderExecutionWOLE());

                if (qtyDiff > 0) {
                    pold.setPurchaseOrderLine(pol);
                    putChangedPurchaseOrderQuantityOnReplenishment(trans, pold, qtyDiff);
                }
            }
        }
    }

    /**
     * UNCONFIRM A PURCHASE ORDER.
     * @param trans
     * @param po
     * @throws ServerArchipelException
     */
    public void unconfirmPurchaseOrder(Transaction trans, PurchaseOrderHeader po) throws ServerArchipelException {
        // The header is given the status looked up with code "20", and its confirm date and user
        // are reset to ABSUtil's max date and -999.
        long statusID = AppServer.getInstance().getStatusID("PO", "20", session.getLocale());
        po.setStatus(new Status(statusID));
        po.setConfirmDate(ABSUtil.getABSMaxDate());
        po.setConfirmedUser_id(-999L);

        // delete confirmation from table
        POHeaderConfirmation pohc = pdPOHeaderConfirmation.getConfirmationForPOH(trans, po.getID());
        // An existing confirmation record is removed; a header without one continues unchanged.
        if (pohc != null) {
            pdPOHeaderConfirmation.remove(trans, pohc.getID());
        }
        // The header is stored before its lines; lines are taken from the in-memory header, not
        // reloaded.
        pdPurchaseOrderHeader.storeInfo(trans, po);
        ArrayList lines = po.getAllPurchaseOrderLines();
        if (lines == null || lines.isEmpty()) {
            return;
        }

        Iterator it = lines.iterator();
        while (it.hasNext()) {
            PurchaseOrderLine pol = (PurchaseOrderLine) it.next();
            // Each line gets the same max-date and -999 values as the header and is stored on its
            // own.
            pol.setConfirmedDate(ABSUtil.getABSMaxDate());
            pol.setConfirmationUser_id(-999L);
            pdPurchaseOrderLine.store(trans, pol);
        }
    }

}
