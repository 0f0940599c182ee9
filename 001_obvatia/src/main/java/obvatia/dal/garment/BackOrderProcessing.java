package obvatia.dal.garment;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.garment.BackOrderAllocationWOL;
import obvatia.bl.garment.BackOrderAllocationWOLE;
import obvatia.bl.garment.BackOrderExecution;
import obvatia.bl.garment.BackOrderExecutionWOL;
import obvatia.bl.garment.BackOrderExecutionWOLE;
import obvatia.bl.garment.BackOrderRequisitionWOL;
import obvatia.bl.garment.BackOrderWOL;
import obvatia.bl.garment.BackOrderWOLE;
import obvatia.bl.garment.DTOSupplyChainRules;
import obvatia.bl.garment.OOSAction;
import obvatia.bl.garment.PurchaseOrderLineDetail;
import obvatia.bl.garment.PurchaseRequisition;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomProduct;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineEmblem;
import obvatia.bl.product.AggSupplierProductSize;
import obvatia.bl.product.ProductSize;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.product.IPDAggSupplierProductSize;
import obvatia.dal.product.IPDOutOfServiceProduct;
import obvatia.dal.product.IPDSupplier;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Functionality for Work Order Back Order processing logic
 */
public class BackOrderProcessing extends MethodObject {
    /**
     * The session is taken when the object is created and is later used to read plant settings.
     */
    private Session session = AppServer.getCurrentSession();

    private IPDBackOrderWOL pdBackOrderWOL;
    private IPDBackOrderWOLE pdBackOrderWOLE;
    private IPDSupplyChainRules pdSupplyChainRules;

    private IPDBackOrderExecutionWOL pdBackOrderExecutionWOL;
    private IPDBackOrderExecutionWOLE pdBackOrderExecutionWOLE;

    private IPDBackOrderAllocationWOL pdBackOrderAllocationWOL;
    private IPDBackOrderAllocationWOLE pdBackOrderAllocationWOLE;

    private IPDQualityGrade pdQualityGrade;
    private IPDStockDefinitionPerItem pdStockDefinitionPerItem;
    private IPDStockReservationPerGrade pdStockReservationPerGrade;
    private IPDStockQuantity pdStockQuantity;
    private IPDAggSupplierProductSize pdAggSupplierProductSize;
    private IPDSupplier pdSupplier;
    private IPDInternalSupplyChain pdInternalSupplyChain;
    private IPDOutOfServiceProduct pdOutOfServiceProduct;
    private IPDStockRoom pdStockRoom;

    private IPDBackOrderRequisitionWOL pdBackOrderRequisitionWOL;
    private IPDWorkOrderLine pdWorkOrderLine;
    private IPDWorkOrder pdWorkOrder;
    private IPDPurchaseOrderLineDetail pdPurchaseOrderLineDetail;
    private PurchaseOrderProcessing purchaseOrderProcessing;

    private IPDBackOrderPurchaseOrderWOL pdBackOrderPurchaseOrderWOL;
    private IPDBackOrderPurchaseOrderWOLE pdBackOrderPurchaseOrderWOLE;

    private IPDBackOrderRequisitionWOLE pdBackOrderRequisitionWOLE;
    private IPDWorkOrderLineEmblem pdWorkOrderLineEmblem;

    private IPDProductListPerCustomer pdProductListPerCustomer;
    private IPDPurchaseOrderHeader pdPurchaseOrderHeader;

    /**
     * Creates a Back Order Work Order Line records
     *
     * @param trans
     * @param uniqueYN       true if item to be ordered is preferred to be unique
     * @param wolID          ID of orde line
     * @param srgID          ID of Stock Reservation per Grade record that is associated with order line
     * @param quantity       quantity of item to be ordered
     * @return ID of new BackOrderWOL record
     * @throws ServerArchipelException on any problem with data access
     */
    public long createBackOrderWOL(Transaction trans, boolean uniqueYN, long wolID, long srgID, long quantity) throws ServerArchipelException{
        BackOrderWOL boWOL = new BackOrderWOL();
        boWOL.setWorkOrderLine(new WorkOrderLine(wolID));
        // An ID of zero or less leaves the reservation unset. The uniqueYN flag is not stored on
        // the record.
        if (srgID > 0L)
            boWOL.setStockReservationPerGrade(new StockReservationPerGrade(srgID));
        // The quantity is narrowed to int, so values above the int range would wrap around.
        boWOL.setQuantity((int)quantity);
        boWOL.setID(pdBackOrderWOL.create(trans, boWOL));
        return boWOL.getID();
    }

    /**
     * Creates a Back Order Work Order Line Emblem records
     *
     * @param trans
     * @param uniqueYN       true if item to be ordered is preferred to be unique
     * @param woleID         ID of orde line emblem
     * @param srgID          ID of Stock Reservation per Grade record that is associated with order line
     * @param quantity       quantity of item to be ordered
     * @return ID of new BackOrderWOLE record
     * @throws ServerArchipelException on any problem with data access
     */
    public long createBackOrderWOLE(Transaction trans, boolean uniqueYN, long woleID, long srgID, long quantity) throws ServerArchipelException{
        BackOrderWOLE boWOLE = new BackOrderWOLE();
        boWOLE.setWorkOrderLineEmblem(new WorkOrderLineEmblem(woleID));
        if (srgID > 0L)
            boWOLE.setStockReservationPerGrade(new StockReservationPerGrade(srgID));
        boWOLE.setQuantity((int)quantity);
        boWOLE.setID(pdBackOrderWOLE.create(trans, boWOLE));
        return boWOLE.getID();
    }

    /**
     * Creates a Back Order Work Order Line record and calls methods to begin operations for processing the new Back Order for supply
     * @param trans
     * @param unique true if work order line is validated as unique
     * @param workOrderLineID ID of order line
     * @param srpg Stock Reservation record associated with order line
     * @param quantity quantity ordered (included in Back Order request)
     * @param wolQualityGrade quality grade requested fo order line
     * @throws ServerArchipelException
     */
    public void synchronizeBackOrderWOL(Transaction trans, boolean unique, long workOrderLineID, StockReservationPerGrade srpg,
                                        int quantity, QualityGrade wolQualityGrade) throws ServerArchipelException{
        BackOrderWOL boWOL = pdBackOrderWOL.getBackOrderWOL(trans, workOrderLineID);
        // If the quantity passed equals the line's full ordered quantity, the back order is reset
        // to it. Otherwise the quantity is treated as an increment and added to the existing back
        // order.
        boolean recalculateReservations = (pdWorkOrderLine.getOrderedQuantity(trans, workOrderLineID) == quantity);
        if (boWOL != null){
            if (recalculateReservations)
                boWOL.setQuantity(quantity);
            else
                boWOL.setQuantity(boWOL.getQuantity() + quantity);
            pdBackOrderWOL.store(trans, boWOL);
            // Old executions are cleared before re-processing so the full back order quantity can
            // be redistributed. A failure here is only logged, so processing continues even if
            // stale executions remain.
            try {
                pdBackOrderExecutionWOL.removeAll(trans, boWOL.getID());
            } catch (ServerArchipelException ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
            }
            // The total stored back order quantity is re-processed, not just the delta, because
            // all executions were removed above.
            processBackOrderExecutionWOL(trans, boWOL.getID(), boWOL.getQuantity(), wolQualityGrade, srpg, unique);
        } else{
            processBackOrderWOL(trans, unique, workOrderLineID, srpg, quantity, wolQualityGrade);
        }
    }

    /**
     * Creates a Back Order Work Order Line Emblem record and calls methods to begin operations for processing the new Back Order for supply
     * @param trans
     * @param unique true if work order line is validated as unique
     * @param workOrderLineID ID of order line
     * @param srpg Stock Reservation record associated with order line
     * @param quantity quantity ordered (included in Back Order request)
     * @param wolQualityGrade quality grade requested fo order line
     * @throws ServerArchipelException
     */
    public void synchronizeBackOrderWOLE(Transaction trans, boolean unique, long workOrderLineID, StockReservationPerGrade srpg,
                                         int quantity, QualityGrade wolQualityGrade) throws ServerArchipelException{
        BackOrderWOLE boWOLE = pdBackOrderWOLE.getBackOrderWOLE(trans, workOrderLineID);
        boolean recalculateReservations = (pdWorkOrderLineEmblem.getOrderedQuantity(trans, workOrderLineID) == quantity);
        if (boWOLE != null){
            if (recalculateReservations)
                boWOLE.setQuantity(quantity);
            else
                boWOLE.setQuantity(boWOLE.getQuantity() + quantity);
            pdBackOrderWOLE.store(trans, boWOLE);
            try {
                pdBackOrderExecutionWOLE.removeAll(trans, boWOLE.getID());
            } catch (ServerArchipelException ex) {
                ExceptionHandlerServer.handleWithLogOnly(ex, "");
            }
            processBackOrderExecutionWOLE(trans, boWOLE.getID(), boWOLE.getQuantity(), wolQualityGrade, srpg, unique);
        } else{
            processBackOrderWOLE(trans, unique, workOrderLineID, srpg, quantity, wolQualityGrade);
        }
    }

    /**
     * Synchronizes order items/line in case its demand can be directly linked to one purchase order
     * @param trans
     * @param wol work order line record
     * @throws ServerArchipelException
     */
    public void synchronizeBackOrderWOLForDirectPurchaseOrder(Transaction trans, WorkOrderLine wol) throws ServerArchipelException{
        WorkOrder wo = wol.getWorkOrder();
        pdWorkOrder.loadInfo(trans, wo);
        boolean isCustomerRelated = false;
        if (wo.getCustomer() != null && wol.getProduct() != null && wol.getSizeDefinition() != null && wol.getFinishingMethod() != null)
            isCustomerRelated = pdProductListPerCustomer.getPLPCCustomerRelated(trans, wo.getCustomer().getID(), wol.getProduct().getID(), wol.getSizeDefinition().getID(), wol.getFinishingMethod().getID());

        // A customer ID of -1 means the reservation lookup is not tied to a customer. It is used
        // unless the product list marks the item as customer related.
        long customerID = isCustomerRelated ? wo.getCustomer().getID() : -1L;
        ReserveProductSizeGradeOnStock reserveProductOnStock = new ReserveProductSizeGradeOnStock(session);
        StockReservationPerGrade srg = reserveProductOnStock.getSRGForReservation(trans, wo.getProcessingStockRoom().getID(), wol.getProduct().getID(), wol.getSizeDefinition().getID(),
                wo.isCustomerOwned(), customerID, wol.getRequestedGrade().getID());

        // Only the uncancelled part of the ordered quantity is synchronized. Example: 10 ordered
        // with 3 cancelled gives 7.
        synchronizeBackOrderWOL(trans, wol.isCodeUniquely(), wol.getID(), srg, wol.getQuantityOrdered() - wol.getQuantityCancelled() , wol.getRequestedGrade());
    }


    /**
     * Processes an decrease of order quantity. A reduction of reservations to be performed on Back Order records according to this change
     * @param trans
     * @param workOrderLineID ID of order item/line for which reservation to be changed
     * @param quantity amount of reservation quantity requested to be decreased
     * @return quantity that could not be decreased on this back order record
     * @throws ServerArchipelException
     */
    public long decreaseBackOrderWOLQuantityReserved(Transaction trans, long workOrderLineID, int quantity) throws ServerArchipelException{
        int remainedQty = quantity;

        boolean useWorkOrderPicking = false;
        try {
            useWorkOrderPicking = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "USEWORKORDERPICKING");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        // When work order picking is enabled, back order records are left untouched and the whole
        // requested quantity is reported as not decreased.
        if (useWorkOrderPicking)
            return remainedQty;

        BackOrderWOL backOrderWol = pdBackOrderWOL.getBackOrderWOL(trans, workOrderLineID);
        if (backOrderWol == null)
            return remainedQty;

        // removeQty is capped at the back order quantity, so the record never goes negative.
        // Example: back order 5, request 8 gives removeQty 5 and 3 is returned as not decreased.
        int removeQty = (backOrderWol.getQuantity() - quantity) >= 0 ? quantity : backOrderWol.getQuantity();

        backOrderWol.setQuantity(backOrderWol.getQuantity() - removeQty);
        remainedQty -= removeQty;

        ArrayList<BackOrderExecutionWOL> backOrderExecutionList = pdBackOrderExecutionWOL.loadAll(trans, backOrderWol.getID());
        if (backOrderExecutionList != null && backOrderExecutionList.size() > 0){
            Iterator<BackOrderExecutionWOL> itBackOrderExecution = backOrderExecutionList.iterator();
            while (itBackOrderExecution.hasNext() && removeQty > 0){
                BackOrderExecutionWOL backOrderExecutionWOL = itBackOrderExecution.next();
                PurchaseOrderLineDetail pold = pdPurchaseOrderLineDetail.getPOLDLinkedToBackOrderExecutionWOL(trans, backOrderExecutionWOL.getID());
                //we must take care if quantity is Ordered on Purchase Order and match it to stocking orders
                if (pold != null){
                    purchaseOrderProcessing = new PurchaseOrderProcessing();
                    purchaseOrderProcessing.setBackOrderProcessing(this);
                    // Only the part of this execution actually being removed is passed on to the
                    // purchase order side, capped by both the outstanding removal and the
                    // execution's ordered quantity.
                    purchaseOrderProcessing.putChangedPurchaseOrderQuantityOnReplenishment(trans, pold, Math.min(removeQty, backOrderExecutionWOL.getQuantityOrdered()));
                }
                // Executions are consumed in load order. When an execution holds more than what is
                // left to remove, removeQty turns negative and its magnitude is the quantity that
                // stays on that execution. Example: removeQty 3 against an execution of 5 leaves
                // -2, so the execution is stored with 2.
                removeQty -= backOrderExecutionWOL.getQuantityOrdered();
                if (removeQty >= 0)
                    pdBackOrderExecutionWOL.remove(trans, backOrderExecutionWOL.getID());
                else{
                    // removeQty is negative at this point, so the allocations are reduced by the
                    // part of this execution actually removed: its stored quantity plus removeQty.
                    decreaseBackOrderAllocationsWOL(trans, backOrderExecutionWOL.getID(), backOrderExecutionWOL.getQuantityOrdered() + removeQty);
                    backOrderExecutionWOL.setQuantityOrdered(-removeQty);
                    pdBackOrderExecutionWOL.store(trans, backOrderExecutionWOL);
                }
            }

        }
        // A back order reduced to zero is deleted rather than stored, so no empty back order
        // record remains for the line.
        if (backOrderWol.getQuantity() == 0)
            pdBackOrderWOL.remove(trans, backOrderWol.getID());
        else
            pdBackOrderWOL.store(trans, backOrderWol);
        return remainedQty;
    }

    /**
     * Processes an decrease of order quantity for Work Order Line Emblem. A reduction of reservations to be performed on Back Order records according to this change
     * @param trans
     * @param workOrderLineEmblemID ID of order item/line emblem for which reservation to be changed
     * @param quantity amount of reservation quantity requested to be decreased
     * @return quantity that could not be decreased on this back order emblem record
     * @throws ServerArchipelException
     */
    public int decreaseBackOrderWOLEQuantityReserved(Transaction trans, long workOrderLineEmblemID, int quantity) throws ServerArchipelException{
        int remainedQty = quantity;

        boolean useWorkOrderPicking = false;
        try {
            useWorkOrderPicking = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "USEWORKORDERPICKING");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        if (useWorkOrderPicking)
            return remainedQty;

        BackOrderWOLE backOrderWole = pdBackOrderWOLE.getBackOrderWOLE(trans, workOrderLineEmblemID);
        if (backOrderWole == null)
            return remainedQty;

        int removeQty = (backOrderWole.getQuantity() - quantity) >= 0 ? quantity : backOrderWole.getQuantity();

        backOrderWole.setQuantity(backOrderWole.getQuantity() - removeQty);
        remainedQty -= removeQty;

        ArrayList<BackOrderExecutionWOLE> backOrderExecutionList = pdBackOrderExecutionWOLE.loadAll(trans, backOrderWole.getID());
        if (backOrderExecutionList != null && backOrderExecutionList.size() > 0){
            Iterator<BackOrderExecutionWOLE> itBackOrderExecution = backOrderExecutionList.iterator();
            while (itBackOrderExecution.hasNext() && removeQty > 0){
                BackOrderExecutionWOLE backOrderExecutionWOLE = itBackOrderExecution.next();
                PurchaseOrderLineDetail pold = pdPurchaseOrderLineDetail.getPOLDLinkedToBackOrderExecutionWOLE(trans, backOrderExecutionWOLE.getID());
                //we must take care if quantity is Ordered on Purchase Order and match it to stocking orders
                if (pold != null){
                    purchaseOrderProcessing = new PurchaseOrderProcessing();
                    purchaseOrderProcessing.setBackOrderProcessing(this);
                    purchaseOrderProcessing.putChangedPurchaseOrderQuantityOnReplenishment(trans, pold, Math.min(removeQty, backOrderExecutionWOLE.getQuantityOrdered()));
                }

                removeQty -= backOrderExecutionWOLE.getQuantityOrdered();
                if (removeQty >= 0)
                    pdBackOrderExecutionWOLE.remove(trans, backOrderExecutionWOLE.getID());
                else{
                    decreaseBackOrderAllocationsWOLE(trans, backOrderExecutionWOLE.getID(), backOrderExecutionWOLE.getQuantityOrdered() + removeQty);
                    backOrderExecutionWOLE.setQuantityOrdered(-removeQty);
                    pdBackOrderExecutionWOLE.store(trans, backOrderExecutionWOLE);
                }
            }
        }
        if (backOrderWole.getQuantity() == 0)
            pdBackOrderWOLE.remove(trans, backOrderWole.getID());
        else
            pdBackOrderWOLE.store(trans, backOrderWole);
        return remainedQty;
    }

    /**
     * Processes details about back order execution for Back Order Work Order Line association.
     * Logic applied is executed in following order:
     * 1. If Supply Chain Rule exists and Preferred Supplier exists (and if Fixed Flag for Supplier exists)
     *    - Create BackOrderExecutionWOL record with supplier information if Fixed Flag is present
     * 2. If Supply Chain Rule exists but no Fixed Supplier linked
     *    - Locate possible Supply Stockrooms that can be check for availability of Product to be reserved
     *    - Reserve order quantities into Supply Stockrooms Back Order records
     * 3. If Back Order quantity is remaining, Preferred exists, one of following:
     *    - Create BackOrderExecutionWOL record with supplier information if Preferred External Supplier Exists
     *    - Create BackOrderExecutionWOL record with supplier information if Preferred Internal Supplier Exists
     *
     * @param trans
     * @param backOrderWOLID          ID of back order work order line record
     * @param backOrderQuantity       quantity ordered (included in Back Order request)
     * @param wolQualityGrade         quality grade requested fo order line
     * @param srpg                    Stock Reservation record associated with order line
     * @param unique true             if work order line is validated as unique
     * @throws ServerArchipelException
     */
    public void processBackOrderExecutionWOL(Transaction trans, long backOrderWOLID, int backOrderQuantity, QualityGrade wolQualityGrade,
                                             StockReservationPerGrade srpg, boolean unique) throws ServerArchipelException{

        StockDefinitionPerItem sdi = srpg.getStockDefinitionPerItem();
        if (sdi == null){
            sdi = pdStockDefinitionPerItem.getStockDefintionPerItemPerSRG(trans, srpg.getID());
            srpg.setStockDefinitionPerItem(sdi);
        }
        DTOSupplyChainRules supplyChainRules = this.getSupplyChainRule(trans, wolQualityGrade, sdi);

        ArrayList<Character> uniqueLevel = this.getUniqueLevel(unique);
        long customerID = sdi.getCustomer() != null ? sdi.getCustomer().getID() : -1L;
        ArrayList<Character> stockTypeLevel = this.getStockTypeOwnershipLevel(customerID);
        ArrayList<QualityGrade> qualities = this.getQualityGrades(trans, wolQualityGrade);

        // With no supply chain rule found at any level, no execution record is created and the
        // back order stays without supply.
        if (supplyChainRules != null){
            // A fixed preferred supplier takes the whole quantity. External is checked before
            // internal, and execution type 0 marks external while 1 marks internal.
            if (supplyChainRules.getPreferredExternalSupplierID() > 0L && supplyChainRules.getFixedExternalSupplier() == 1){
                this.createBackOrderExecutionWOLForPrefferedSupplier(trans, backOrderWOLID, 0, supplyChainRules.getPreferredExternalSupplierID(), backOrderQuantity);
            } else if (supplyChainRules.getPreferredInternalSupplierID() > 0L && supplyChainRules.getFixedInternalSupplier() == 1){
                this.createBackOrderExecutionWOLForPrefferedSupplier(trans, backOrderWOLID, 1, supplyChainRules.getPreferredInternalSupplierID(), backOrderQuantity);
            } else if (supplyChainRules.getFixedExternalSupplier() == 0 && supplyChainRules.getFixedInternalSupplier() == 0){
                int remainingQty = backOrderQuantity;
                ArrayList<Long> internalSuppliersIDs = this.getInternalSupplyChain(trans, supplyChainRules.getSpecificRuleLevel(), sdi, wolQualityGrade);
                // A null or empty internal supply chain leaves remainingQty at the full back order
                // quantity.
                if (internalSuppliersIDs != null && internalSuppliersIDs.size() > 0)
                    remainingQty = this.processBackOrderExecutionWOLForInternalSuppliers(trans, backOrderWOLID, internalSuppliersIDs, backOrderQuantity, srpg, uniqueLevel, stockTypeLevel, qualities);

                if (remainingQty > 0){
                    if (supplyChainRules.getPreferredExternalSupplierID() > 0L){
                        this.createBackOrderExecutionWOLForPrefferedSupplier(trans, backOrderWOLID, 0, supplyChainRules.getPreferredExternalSupplierID(), remainingQty);
                    } else if (supplyChainRules.getPreferredInternalSupplierID() > 0L){
                        this.createBackOrderExecutionWOLForPrefferedSupplier(trans, backOrderWOLID, 1, supplyChainRules.getPreferredInternalSupplierID(), remainingQty);
                    }
                }
            }
        }
    }

    /**
     * Processes details about back order execution for Back Order Work Order Line Emblem association.
     * Logic applied is executed in following order:
     * 1. If Supply Chain Rule exists and Preferred Supplier exists (and if Fixed Flag for Supplier exists)
     *    - Create BackOrderExecutionWOLE record with supplier information if Fixed Flag is present
     * 2. If Supply Chain Rule exists but no Fixed Supplier linked
     *    - Locate possible Supply Stockrooms that can be check for availability of Product to be reserved
     *    - Reserve order quantities into Supply Stockrooms Back Order records
     * 3. If Back Order quantity is remaining, Preferred exists, one of following:
     *    - Create BackOrderExecutionWOLE record with supplier information if Preferred External Supplier Exists
     *    - Create BackOrderExecutionWOLE record with supplier information if Preferred Internal Supplier Exists
     *
     * @param trans
     * @param backOrderWOLEID         ID of back order work order line emblem record
     * @param backOrderQuantity       quantity ordered (included in Back Order request)
     * @param wolQualityGrade         quality grade requested fo order line
     * @param srpg                    Stock Reservation record associated with order line
     * @param unique true             if work order line is validated as unique
     * @throws ServerArchipelException
     */
    public void processBackOrderExecutionWOLE(Transaction trans, long backOrderWOLEID, int backOrderQuantity,
                                              QualityGrade wolQualityGrade, StockReservationPerGrade srpg, boolean unique) throws ServerArchipelException{
        StockDefinitionPerItem sdi = srpg.getStockDefinitionPerItem();
        if (sdi == null){
            sdi = pdStockDefinitionPerItem.getStockDefintionPerItemPerSRG(trans, srpg.getID());
            srpg.setStockDefinitionPerItem(sdi);
        }
        DTOSupplyChainRules supplyChainRules = this.getSupplyChainRule(trans, wolQualityGrade, sdi);

        ArrayList<Character> uniqueLevel = this.getUniqueLevel(unique);
        long customerID = sdi.getCustomer() != null ? sdi.getCustomer().getID() : -1L;
        ArrayList<Character> stockTypeLevel = this.getStockTypeOwnershipLevel(customerID);
        ArrayList<QualityGrade> qualities = this.getQualityGrades(trans, wolQualityGrade);

        if (supplyChainRules != null){
            if (supplyChainRules.getPreferredExternalSupplierID() > 0L && supplyChainRules.getFixedExternalSupplier() == 1){
                this.createBackOrderExecutionWOLEForPrefferedSupplier(trans, backOrderWOLEID, 0, supplyChainRules.getPreferredExternalSupplierID(), backOrderQuantity);
            } else if (supplyChainRules.getPreferredInternalSupplierID() > 0L && supplyChainRules.getFixedInternalSupplier() == 1){
                this.createBackOrderExecutionWOLEForPrefferedSupplier(trans, backOrderWOLEID, 1, supplyChainRules.getPreferredInternalSupplierID(), backOrderQuantity);
            } else if (supplyChainRules.getFixedExternalSupplier() == 0 && supplyChainRules.getFixedInternalSupplier() == 0){
                int remainingQty = backOrderQuantity;
                ArrayList<Long> internalSuppliersIDs = this.getInternalSupplyChain(trans, supplyChainRules.getSpecificRuleLevel(), sdi, wolQualityGrade);
                if(internalSuppliersIDs != null && internalSuppliersIDs.size() > 0)
                    remainingQty = this.processBackOrderExecutionWOLEForInternalSuppliers(trans, backOrderWOLEID, internalSuppliersIDs, backOrderQuantity, srpg, uniqueLevel, stockTypeLevel, qualities);
                if (remainingQty > 0){
                    if (supplyChainRules.getPreferredExternalSupplierID() > 0L){
                        this.createBackOrderExecutionWOLEForPrefferedSupplier(trans, backOrderWOLEID, 0, supplyChainRules.getPreferredExternalSupplierID(), remainingQty);
                    } else if (supplyChainRules.getPreferredInternalSupplierID() > 0L){
                        this.createBackOrderExecutionWOLEForPrefferedSupplier(trans, backOrderWOLEID, 1, supplyChainRules.getPreferredInternalSupplierID(), remainingQty);
                    }
                }
            }
        }
    }

    /**
     * Creates a BackOrderExecutionWOL record for given BackOrder Work Order Line ID
     * @param trans
     * @param backOrderWOLID ID of back order work order line record
     * @param executionType type of Preferred Supplier found on Supply Chain Rule (internal or external)
     * @param supplierID ID of Supplier
     * @param backOrderQuantity quantity ordered (included in Back Order request)
     * @return ID of created new BackOrderExecutionWOL record
     * @throws ServerArchipelException
     */
    public long createBackOrderExecutionWOLForPrefferedSupplier(Transaction trans, long backOrderWOLID, int executionType, long supplierID, int backOrderQuantity) throws ServerArchipelException{
        BackOrderExecutionWOL backOrderExecutionWOL = this.buildBackOrderExecutionWOL(trans, backOrderWOLID, executionType, supplierID, backOrderQuantity);
        backOrderExecutionWOL.setID(pdBackOrderExecutionWOL.create(trans, backOrderExecutionWOL));
        return backOrderExecutionWOL.getID();
    }

    /**
     * Creates a BackOrderExecutionWOLE record for given BackOrder Work Order Line Emblem ID
     * @param trans
     * @param backOrderWOLEID ID of back order work order line emblem record
     * @param executionType type of Preferred Supplier found on Supply Chain Rule (internal or external)
     * @param supplierID ID of Supplier
     * @param backOrderQuantity quantity ordered (included in Back Order request)
     * @return ID of created new BackOrderExecutionWOLE record
     * @throws ServerArchipelException
     */
    public long createBackOrderExecutionWOLEForPrefferedSupplier(Transaction trans, long backOrderWOLEID, int executionType, long supplierID, int backOrderQuantity) throws ServerArchipelException{
        BackOrderExecutionWOLE backOrderExecutionWOLE = this.buildBackOrderExecutionWOLE(trans, backOrderWOLEID, executionType, supplierID, backOrderQuantity);
        backOrderExecutionWOLE.setID(pdBackOrderExecutionWOLE.create(trans, backOrderExecutionWOLE));
        return backOrderExecutionWOLE.getID();
    }

    /**
     *Returns Supply Chain Rule, looked up in following order:
     * 1. for the Stocking per Item record
     * 2. for the Stockroom Product
     * 3. for the Stockroom
     * @param trans
     * @param wolQualityGrade quality grade for order line/order item
     * @param sdi referent Stock Definition per Item record
     * @return Supply Chain Rule record
     * @throws ServerArchipelException
     */
    public DTOSupplyChainRules getSupplyChainRule(Transaction trans, QualityGrade wolQualityGrade, StockDefinitionPerItem sdi) throws ServerArchipelException{
        // Rules are looked up from the most specific level to the least specific: stock definition
        // per item first, then stockroom product, then stockroom. The first rule found wins.
        DTOSupplyChainRules supplyChainRule = null;
        supplyChainRule = this.getSupplyChainRuleForSDI(trans, wolQualityGrade, sdi);
        if (supplyChainRule == null)
            supplyChainRule = this.getSupplyChainRuleForStockroomProduct(trans, wolQualityGrade, sdi.getStockroomProduct());
        if (supplyChainRule == null)
            supplyChainRule = this.getSupplyChainRuleForStockroom(trans, wolQualityGrade, sdi.getStockRoom());
        return supplyChainRule;
    }

    /**
     * Returns Supply Chain Rule based upon SP for StockDefinitionPerItem record turned on
     * @param trans
     * @param qualityGrade quality grade for order line/order item
     * @param sdi referent Stock Definition per Item record
     * @return supplyChainRule
     * @throws ServerArchipelException
     */
    public DTOSupplyChainRules getSupplyChainRuleForSDI(Transaction trans, QualityGrade qualityGrade, StockDefinitionPerItem sdi) throws ServerArchipelException{
        DTOSupplyChainRules supplyChainRule = null;
        if (sdi == null)
            return null;
        pdStockDefinitionPerItem.loadInfo(trans, sdi);
        // A zero supply chain definition flag means this item has no rule of its own, so the
        // caller falls back to the stockroom product level.
        if (sdi.getSupplyChainDefinition() == 0)
            return null;

        // Per-grade category 0 looks up one rule for all grades. Category 1 separates new garments
        // (1) from other non-defect grades (2). Defect items get no rule at this level and fall
        // through to the next level.
        if (sdi.getSupplyChainPerGradeCategory() == 0)
            supplyChainRule = pdSupplyChainRules.getSupplyChainRule(trans, sdi.getID(), 3, 0);
        else if (sdi.getSupplyChainPerGradeCategory() == 1){
            if (qualityGrade.isNewGarment())
                supplyChainRule = pdSupplyChainRules.getSupplyChainRule(trans, sdi.getID(), 3, 1);
            else if (!qualityGrade.isDefectItem())
                supplyChainRule = pdSupplyChainRules.getSupplyChainRule(trans, sdi.getID(), 3, 2);
        }
        return supplyChainRule;
    }

    /**
     * Returns Supply Chain Rule based upon SP for StockRoomProduct record turned on
     * @param trans
     * @param qualityGrade quality grade for order line/order item
     * @param sp referent StockRoomProduct record
     * @return supplyChainRule
     * @throws ServerArchipelException
     */
    public DTOSupplyChainRules getSupplyChainRuleForStockroomProduct(Transaction trans, QualityGrade qualityGrade, StockRoomProduct sp) throws ServerArchipelException{
        DTOSupplyChainRules supplyChainRule = null;
        if (sp == null)
            return null;

        if (sp.getSupplyChainPerGradeCategory() == 0)
            supplyChainRule = pdSupplyChainRules.getSupplyChainRule(trans, sp.getID(), 2, 0);
        else if (sp.getSupplyChainPerGradeCategory() == 1){
            if (qualityGrade.isNewGarment())
                supplyChainRule = pdSupplyChainRules.getSupplyChainRule(trans, sp.getID(), 2, 1);
            else if (!qualityGrade.isDefectItem())
                supplyChainRule = pdSupplyChainRules.getSupplyChainRule(trans, sp.getID(), 2, 2);
        }
        return supplyChainRule;
    }

    /**
     * Returns Supply Chain Rule based upon SP for StockRoom record turned on
     * @param trans
     * @param qualityGrade quality grade for order line/order item
     * @param st referent StockRoom record
     * @return supplyChainRule
     * @throws ServerArchipelException
     */
    public DTOSupplyChainRules getSupplyChainRuleForStockroom(Transaction trans, QualityGrade qualityGrade, StockRoom st) throws ServerArchipelException{
        DTOSupplyChainRules supplyChainRule = null;
        if (st == null)
            return null;

        // The stockroom's grade category flag is reloaded from storage before it is read, rather
        // than trusting the value on the passed object.
        st.setSupplyChainPerGradeCategory(pdStockRoom.getSupplyChainPerGradeCategory(trans, st.getID()));
        if (st.getSupplyChainPerGradeCategory() == 0)
            supplyChainRule = pdSupplyChainRules.getSupplyChainRule(trans, st.getID(), 1, 0);
        else if (st.getSupplyChainPerGradeCategory() == 1){
            if (qualityGrade.isNewGarment())
                supplyChainRule = pdSupplyChainRules.getSupplyChainRule(trans, st.getID(), 1, 1);
            else if (!qualityGrade.isDefectItem())
                supplyChainRule = pdSupplyChainRules.getSupplyChainRule(trans, st.getID(), 1, 2);
        }
        return supplyChainRule;
    }

    /**
     * Builds a new BackOrderExecutionWOL record based upon parameters received
     * @param trans
     * @param backOrderWOLID ID of back order work order line record
     * @param executionType type of Preferred Supplier found on Supply Chain Rule (internal or external)
     * @param supplierID ID of Supplier
     * @param backOrderQuantity quantity ordered (included in Back Order request)
     * @return backOrderExecutionWOL record
     * @throws ServerArchipelException
     */
    private BackOrderExecutionWOL buildBackOrderExecutionWOL(Transaction trans, long backOrderWOLID, int executionType, long supplierID, int backOrderQuantity) throws ServerArchipelException{
        BackOrderExecutionWOL backOrderExecutionWOL = new BackOrderExecutionWOL();
        backOrderExecutionWOL.setBackOrderWOL(new BackOrderWOL(backOrderWOLID));
        backOrderExecutionWOL.setExecutionType(executionType);
        backOrderExecutionWOL.setSupplier(new Supplier(supplierID));
        backOrderExecutionWOL.setQuantityOrdered(backOrderQuantity);
        // The sequence number is taken before the record is created, so each new execution on a
        // back order gets the next number.
        backOrderExecutionWOL.setSequenceNumber(pdBackOrderExecutionWOL.getNextBOExecutionSequence(trans, backOrderWOLID));
        long aggSupplierProductSizeID = pdAggSupplierProductSize.getAggSupplierProductSizeForBackOrderWOL(trans, backOrderExecutionWOL.getBackOrderWOL().getID(), backOrderExecutionWOL.getSupplier().getID());
        // When no aggregated supplier product size exists for this supplier, the execution is
        // still built but flagged with error code 1.
        if (aggSupplierProductSizeID > 0L)
            backOrderExecutionWOL.setAggSupplierProductSize(new AggSupplierProductSize(aggSupplierProductSizeID));
        else{
            backOrderExecutionWOL.setAggSupplierProductSize(null);
            backOrderExecutionWOL.setErrorCode(1);
        }
        setBOEWOLShipToInfo(trans, backOrderExecutionWOL);
        return backOrderExecutionWOL;
    }

    /**
     * Builds a BackOrderExecutionWOLE record based upon parameters received
     * @param trans
     * @param backOrderWOLEID ID of back order work order line emblem record
     * @param executionType type of Preferred Supplier found on Supply Chain Rule (internal or external)
     * @param supplierID ID of Supplier
     * @param backOrderQuantity quantity ordered (included in Back Order request)
     * @return backOrderExecutionWOLE record
     * @throws ServerArchipelException
     */
    private BackOrderExecutionWOLE buildBackOrderExecutionWOLE(Transaction trans, long backOrderWOLEID, int executionType, long supplierID, int backOrderQuantity) throws ServerArchipelException{
        BackOrderExecutionWOLE backOrderExecutionWOLE = new BackOrderExecutionWOLE();
        backOrderExecutionWOLE.setBackOrderWOLE(new BackOrderWOLE(backOrderWOLEID));
        backOrderExecutionWOLE.setExecutionType(executionType);
        backOrderExecutionWOLE.setSupplier(new Supplier(supplierID));
        backOrderExecutionWOLE.setQuantityOrdered(backOrderQuantity);
        backOrderExecutionWOLE.setSequenceNumber(pdBackOrderExecutionWOLE.getNextBOExecutionSequence(trans, backOrderWOLEID));
        long aggSupplierProductSizeID = pdAggSupplierProductSize.getAggSupplierProductSizeForBackOrderWOLE(trans, backOrderWOLEID, supplierID);
        if (aggSupplierProductSizeID > 0L)
            backOrderExecutionWOLE.setAggSupplierProductSize(new AggSupplierProductSize(aggSupplierProductSizeID));
        else{
            backOrderExecutionWOLE.setAggSupplierProductSize(null);
            backOrderExecutionWOLE.setErrorCode(1);
        }
        setBOEWOLEShipToInfo(trans, backOrderExecutionWOLE);
        return backOrderExecutionWOLE;
    }

    /**
     * Fulfils ship to information to backorderexecutionwol record
     * @param trans
     * @param backOrderExecutionWOL
     * @throws ServerArchipelException
     */
    private void setBOEWOLShipToInfo(Transaction trans, BackOrderExecutionWOL backOrderExecutionWOL) throws ServerArchipelException{
        WorkOrder wo = pdWorkOrder.getWorkOrderShipToInfoForBOWOL(trans, backOrderExecutionWOL.getBackOrderWOL().getID());
        setBOEShipToInfo(backOrderExecutionWOL, wo);
    }

    /**
     * Fulfils ship to information to backorderexecutionwole record
     * @param trans
     * @param backOrderExecutionWOLE
     * @throws ServerArchipelException
     */
    private void setBOEWOLEShipToInfo(Transaction trans, BackOrderExecutionWOLE backOrderExecutionWOLE) throws ServerArchipelException{
        WorkOrder wo = pdWorkOrder.getWorkOrderShipToInfoForBOWOLE(trans, backOrderExecutionWOLE.getBackOrderWOLE().getID());
        setBOEShipToInfo(backOrderExecutionWOLE, wo);
    }

    /**
     * Fulfils ship to information for backorderexecution record
     * @param backOrderExecution       backorderexecutionwol or backorderexecutionwole record
     * @param wo workorder record
     */
    private void setBOEShipToInfo(BackOrderExecution backOrderExecution, WorkOrder wo){
        // Ship-to details are copied only for work orders with origin 8. For all other origins the
        // execution keeps no ship-to data.
        if (wo.getOrigin() == 8 ){
            backOrderExecution.setShipTo(wo.getShipTo());
            if (wo.getShipToStockroom() != null)
                backOrderExecution.setShipToStockroom(wo.getShipToStockroom());
            if (wo.getDeliveryPointLink() != null)
                backOrderExecution.setDeliveryPoint(new DeliveryPoint(wo.getDeliveryPointLink().getID()));
        }
    }

    /**
     * Fetches information from Setting table regarding Fixed Grade Reservation. If set to true, only exact match for
     * quality grade requested on order item line/order item will be applied for reservations
     * @return true if fixed grade reservation is set
     */
    public boolean isFixedGradeReservation(){
        boolean settingFixedGradeReservation = false;
        try {
            settingFixedGradeReservation = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "FIXEDGRADERESERVATION");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        return settingFixedGradeReservation;
    }

    /**
     * Checks if Unique Item Reservation is supported according to the Unique Item Reservation Rule setting
     * @param trans
     * @param supplierID ID of supplier
     * @param productID ID of product
     * @param sizeID ID of size
     * @return true if unique item reservation is supported (== unique item is preferred to be bought)
     * @throws ServerArchipelException
     */
    public boolean isReserveUniqueAdvancedPurchasing(Transaction trans, long supplierID, long productID, long sizeID) throws ServerArchipelException{
        boolean codeUniquely = false;
        int uniqueItemReservationRule = 0;

        try {
            uniqueItemReservationRule = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "UNIQUEITEMRESERVATIONRULE");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        // Rule values 0 and 2 favour buying unique items. Any other value, including when the
        // setting cannot be read, falls back to 0 and so also returns true. The supplier, product
        // and size arguments do not affect the result.
        if (uniqueItemReservationRule == 0 || uniqueItemReservationRule == 2)
            codeUniquely = true;
        else{
            codeUniquely = false;
        }
        return codeUniquely;
    }

    /**
     * Creates a BackOrderAllocationWOL record according to parameters received
     * @param trans
     * @param uniqueYN true if work order line is unique, false if not
     * @param boeWOLID ID of previously created backorderexecutionwol record
     * @param srgID Stock Reservation per Grade record linked to order line item (processed with backorderexecution correspondent)
     * @param quantity quantity ordered on backorderexecutionwol
     * @return ID of new BackOrderAllocationWOL record
     * @throws ServerArchipelException
     */
    public long createBackOrderAllocationWOL(Transaction trans, boolean uniqueYN, long boeWOLID, long srgID, int quantity) throws ServerArchipelException{
        BackOrderAllocationWOL boaWOL = new BackOrderAllocationWOL();
        boaWOL.setBackOrderExecutionWOL(new BackOrderExecutionWOL(boeWOLID));
        boaWOL.setStockReservationPerGrade(new StockReservationPerGrade(srgID));
        // Stock type 2 marks a unique allocation and 1 a non-unique one. These codes are the same
        // ones queried when summing allocated quantities during reservation.
        boaWOL.setStockType(uniqueYN ? 2 : 1);
        boaWOL.setQuantityAllocated(quantity);
        boaWOL.setSequenceNumber(pdBackOrderAllocationWOL.getNextBOAllocationSequence(trans, boeWOLID));

        boaWOL.setID(pdBackOrderAllocationWOL.create(trans, boaWOL));
        return boaWOL.getID();
    }

    /**
     * Creates a BackOrderAllocationWOLE record according to parameters received
     * @param trans
     * @param uniqueYN true if work order line emblem is unique, false if not
     * @param boeWOLEID ID of previously created backorderexecutionwole record
     * @param srgID Stock Reservation per Grade record linked to order line emblem item (processed with backorderexecution correspondent)
     * @param quantity quantity ordered on backorderexecutionwole
     * @return ID of new BackOrderAllocationWOLE record
     * @throws ServerArchipelException
     */
    public long createBackOrderAllocationWOLE(Transaction trans, boolean uniqueYN, long boeWOLEID, long srgID, int quantity) throws ServerArchipelException{
        BackOrderAllocationWOLE boaWOLE = new BackOrderAllocationWOLE();
        boaWOLE.setBackOrderExecutionWOLE(new BackOrderExecutionWOLE(boeWOLEID));
        boaWOLE.setStockReservationPerGrade(new StockReservationPerGrade(srgID));
        boaWOLE.setStockType(uniqueYN ? 2 : 1);
        boaWOLE.setQuantityAllocated(quantity);
        boaWOLE.setSequenceNumber(pdBackOrderAllocationWOLE.getNextBOAllocationSequence(trans, boeWOLEID));

        boaWOLE.setID(pdBackOrderAllocationWOLE.create(trans, boaWOLE));
        return boaWOLE.getID();
    }

    /**
     * Creates ownership items on stock levels array based upon parameter received. If this is defined, we need to additionaly process reservations on non-product-owned stock (items owned byr client that belongs to our stocks)
     * @param customerConnectedID if > 0 non-product-owned stock must be reserved
     * @return stockTypeLevel
     */
    private ArrayList<Character> getStockTypeOwnershipLevel(long customerConnectedID){
        ArrayList<Character> stockTypeLevel = new ArrayList <Character>();
        // With a linked customer, the search order is customer-owned (Y), then non-owned (N), then
        // general stock (G). Without a customer, only general stock is searched.
        if (customerConnectedID > 0L){
            stockTypeLevel.add('Y');
            stockTypeLevel.add('N');
            stockTypeLevel.add('G');
        }else
            stockTypeLevel.add('G');

        return stockTypeLevel;
    }

    /**
     * Creates an array list of available quality grades for reservation on internal suppliers Back Order records, based on quality grade received as parameter.
     * If Fixed Grade Reservation is set, only the original quality grade is applicable; otherwise all quality grades
     * applicable for the original quality grade are loaded.
     * @param trans
     * @param grade original quality grade
     * @return Array list of quality grades applicable for reservation for oriignal quality grade
     * @throws ServerArchipelException
     */
    public ArrayList<QualityGrade> getQualityGrades(Transaction trans, QualityGrade grade) throws ServerArchipelException{
        boolean settingFixedGradeReservation = false;
        settingFixedGradeReservation = this.isFixedGradeReservation();

        ArrayList<QualityGrade> qualities = new ArrayList<QualityGrade> ();
        // Unless the fixed grade setting is on, every grade applicable to the requested grade is
        // returned, in the order the data layer supplies.
        if (!settingFixedGradeReservation){
            qualities = pdQualityGrade.getAllApplicableQualityGrades(trans, grade.getID());                
        }else
            qualities.add(0, grade);
        return qualities;
    }

    /**
     * Updates uniqueness rules for performing order items reservations
     * @param unique true if unique stock is to be reserved first
     * @return list of uniqueness characters to process
     */
    public ArrayList<Character> getUniqueLevel(boolean unique) {
        ArrayList<Character> uniqueLevel = new ArrayList<Character>();
        // Unique lines try unique stock first and then fall back to non-unique stock. Non-unique
        // lines only ever use non-unique stock.
        if (unique) {
            uniqueLevel.add('Y');
            uniqueLevel.add('N');
        } else
            uniqueLevel.add('N');
        return uniqueLevel;
    }

    /**
     * Creates a backorderwol record based upon parameter data received and then process back order execution and back order allocation records
     * @param trans
     * @param unique             uniqueness restriction applied to order line item
     * @param workOrderLineID    ID of order line that needs to be back ordered
     * @param srpg               Stock Reservation per Grade associated to order line item
     * @param quantity           quantity of order line item requested
     * @param wolQualityGrade    quality grade of order item requested
     * @throws ServerArchipelException on any problem with data access
     */
    public void processBackOrderWOL(Transaction trans, boolean unique, long workOrderLineID, StockReservationPerGrade srpg,
                                    int quantity, QualityGrade wolQualityGrade) throws ServerArchipelException{
        long boWOLID = this.createBackOrderWOL(trans, unique, workOrderLineID, srpg.getID(), quantity);
        this.processBackOrderExecutionWOL(trans, boWOLID, quantity, wolQualityGrade, srpg, unique);
    }

    /**
     * Creates a backorderwole record based upon parameter data received and then process back order execution and back order allocation records
     * @param trans
     * @param unique             uniqueness restriction applied to order line emblem item
     * @param workOrderLineID    ID of order line emblem that needs to be back ordered
     * @param srpg               Stock Reservation per Grade associated to order line emblem item
     * @param quantity           quantity of order line emblem item requested
     * @param wolQualityGrade    quality grade of order emblem item requested
     * @throws ServerArchipelException on any problem with data access
     */
    public void processBackOrderWOLE(Transaction trans, boolean unique, long workOrderLineID, StockReservationPerGrade srpg,
                                     int quantity, QualityGrade wolQualityGrade) throws ServerArchipelException{
        long boWOLEID = this.createBackOrderWOLE(trans, unique, workOrderLineID, srpg.getID(), quantity);
        this.processBackOrderExecutionWOLE(trans, boWOLEID, quantity, wolQualityGrade, srpg, unique);
    }

    /**
     * Processes back order reservations of quantities requested of item per received parameters. It iterates through:
     * - quantities proposed (partial quantities from back order if quantity back ordered is > that current existent stock on stockroom)
     * - stock ownership (own, non owned and mixed (from both categories))
     * - uniqueness (unique and non-unique)
     * - quality grades (accepted quality grades for reservation)
     * Quantity that cannot be allocated is placed on a back order execution record flagged with an internal supplier error.
     * @param trans
     * @param backOrderWOLID     ID of backorderwol record
     * @param supplierID         supplier id to reserve item from
     * @param quantity           quantity of order line item requested to back order
     * @param srpg               Stock Reservation per Grade associated to order line item
     * @param uniqueLevel        uniqueness restriction applied to order line emblem item requested
     * @param stockTypeLevel     stock ownership assigned for item/order line
     * @param qualities          quality grades applicable for reservation of item/order line
     * @throws ServerArchipelException on any problem with data access
     */
    public void processBackOrderExecutionWOLForFixedInternalSupplier(Transaction trans, long backOrderWOLID, long supplierID, int quantity, 
                                                                     StockReservationPerGrade srpg, ArrayList<Character> uniqueLevel, 
                                                                     ArrayList<Character> stockTypeLevel, ArrayList<QualityGrade> qualities) throws ServerArchipelException{
        ArrayList<Long> suppliersID = new ArrayList <Long>(1);
        suppliersID.add(supplierID);
        StockDefinitionPerItem sdi = srpg.getStockDefinitionPerItem();
        long customerID = sdi.getCustomer() != null ? sdi.getCustomer().getID() : -1L;
        int remainingQty = this.processQuantityAllocated(trans, backOrderWOLID, suppliersID, quantity, sdi.getProduct().getID(), sdi.getSizeDefinition().getID(), customerID, uniqueLevel, stockTypeLevel, qualities);
        if (remainingQty > 0){
            BackOrderExecutionWOL boe = this.buildBackOrderExecutionWOL(trans, backOrderWOLID, 1, supplierID, remainingQty);
            // Error code 8 marks quantity that the fixed internal supplier could not cover from
            // stock.
            boe.setErrorCode(8);
            boe.setID(pdBackOrderExecutionWOL.create(trans, boe));
        }
    }

    /**
     * Processes details about back order execution for Back Order Work Order Line association with internal supplier in case
     * of non-fixed flag set, but with available internal supply chain route for internal stocks
     *
     * @param trans
     * @param backOrderWOLID          ID of back order work order line record
     * @param internalSuppliersIDs    list of internal suppliers to reserve from
     * @param quantity           quantity ordered included in Back Order request
     * @param srpg               Stock Reservation record associated with order line
     * @param uniqueLevel        unique level of order item processed
     * @param stockTypeLevel     stock type level of order item processed
     * @param qualities          array list with quality grades applicable for reservation from referencial quality grade
     * @return quantity that could not be allocated on internal suppliers
     * @throws ServerArchipelException on any problem with data access
     */
    private int processBackOrderExecutionWOLForInternalSuppliers(Transaction trans, long backOrderWOLID, ArrayList<Long> internalSuppliersIDs, int quantity,
                                                                  StockReservationPerGrade srpg, ArrayList<Character> uniqueLevel, ArrayList<Character> stockTypeLevel, 
                                                                  ArrayList<QualityGrade> qualities) throws ServerArchipelException{
        StockDefinitionPerItem sdi = srpg.getStockDefinitionPerItem();
        long customerID = sdi.getCustomer() != null ? sdi.getCustomer().getID() : -1L;
        int remainingQty = this.processQuantityAllocated(trans, backOrderWOLID, internalSuppliersIDs, quantity, sdi.getProduct().getID(), sdi.getSizeDefinition().getID(), customerID, uniqueLevel, stockTypeLevel, qualities);
        return remainingQty;
    }

    /**
     * Processes a quantity for reservations to be done on stocks according to supplier ID list, reservation restriction (quality grades,
     * uniqueness and ownership levels). It also creates backorderexecution on backorderwol and backorderallocation records
     * @param trans
     * @param backOrderWOLID ID of order line item for which backorder is done
     * @param supplierIDs    list of supplier ID levels for applying the reservation
     * @param quantity       quantity of item to be reserved (backordered)
     * @param productID      ID of order line product
     * @param sizeID         ID of order line size
     * @param customerID     ID of customer that can be liked to order line for applying reservation criteria
     * @param uniqueLevel    array list of order line uniqueness character
     * @param stockTypeLevel array list of order line ownership character
     * @param qualities      array list of quality grade character
     * @return quantity that could not be allocated
     * @throws ServerArchipelException
     */
    private int processQuantityAllocated(Transaction trans, long backOrderWOLID, ArrayList<Long> supplierIDs, int quantity, long productID, long sizeID, long customerID,
                                         ArrayList<Character> uniqueLevel, ArrayList<Character> stockTypeLevel, ArrayList<QualityGrade> qualities) throws ServerArchipelException{

        SizeUtility sizeUtility = new SizeUtility();
        try {
            sizeUtility.determineSizes(trans, productID, sizeID, true);
            ArrayList<SizeDefinition> sizes = sizeUtility.getSizes();

            ProductSize standardSize = sizeUtility.getStandardSize();
            SizeDefinition unfinishedSize = sizeUtility.getUnfinishedSize();
            // One extra size is appended to the search: the standard size if there is one,
            // otherwise the unfinished size when the setting allows it. Example: with no standard
            // size and the setting at 0, the unfinished size ID is added.
            long additionalSizeID = (standardSize != null) ? standardSize.getID() : (isReserveUnfinishedSize()) ? ((unfinishedSize != null) ? unfinishedSize.getID() : -1L) : -1L;
            if (additionalSizeID > 0L)
                sizes.add(new SizeDefinition(additionalSizeID));
            
            
            Iterator<SizeDefinition> itSize = sizes.iterator();
            // Search nesting order defines priority: size, then ownership, then uniqueness, then
            // grade, then supplier. Earlier combinations are exhausted before later ones are
            // tried.
            while (itSize.hasNext() && quantity > 0){
                SizeDefinition sizeDefinition = itSize.next();
                Iterator<Character> itStockType = stockTypeLevel.iterator();
                while (itStockType.hasNext() && quantity > 0){
                    Character customerOwned = itStockType.next();
                    long tempCustomerID = customerID;
                    // General stock ('G') is searched without a customer so that stock not tied to
                    // any customer is found.
                    if (customerOwned.equals('G'))
                        tempCustomerID = -1L;

                    Iterator<Character> itUniqueLevel = uniqueLevel.iterator();
                    while (itUniqueLevel.hasNext() && quantity > 0){
                        Character uniqueType = itUniqueLevel.next();
                        Iterator<QualityGrade> itQualities = qualities.iterator();
                        while (itQualities.hasNext() && quantity > 0){
                            QualityGrade qg = itQualities.next();
                            Iterator<Long> itSupplier = supplierIDs.iterator();
                            // The supplier loop has no quantity guard. Every exit on a fully
                            // reserved quantity happens through the early return after each
                            // reservation.
                            while(itSupplier.hasNext()){
                                long supplierID = itSupplier.next();
                                long supplyingStockroomID = pdSupplier.getSupplyingStockroomForSupplier(trans, supplierID);
                                StockDefinitionPerItem sdi = (StockDefinitionPerItem)pdStockDefinitionPerItem.getStockDefinitionPerItem(trans, supplyingStockroomID, productID, sizeDefinition.getID(),
                                                               customerOwned.equals(Character.valueOf('Y')), tempCustomerID);
                                if (sdi == null)
                                    continue;

                                StockReservationPerGrade srg = (StockReservationPerGrade)pdStockReservationPerGrade.getStockReservationPerGrade(trans, sdi.getID(), qg.getID());
                                if (srg == null)
                                    continue;

                                boolean isSRGOOSRestricted = pdOutOfServiceProduct.isOutOfServiceSRG(trans, srg.getID());
                                if (isSRGOOSRestricted){
                                    // An out-of-service reservation record is skipped only when
                                    // the supplying stockroom's restriction for back order
                                    // allocation is 2. Any other value still allows allocation.
                                    long oor = pdStockRoom.getStockroomOOSRestrictionForOOSAction(trans, supplyingStockroomID, OOSAction.ACTION_ALLOCATE_ITEMS_FOR_BACKORDERS);
                                    if (oor == 2L){
                                        continue;
                                    }
                                }

                                int availableQuantity = 0;
                                int reserveQuantity = 0;
                                StockReservationPerGrade srg_qty = null;
                                srg_qty = pdStockQuantity.getAvailableStockQuantity(trans, srg.getID(), true);
                                if (uniqueType.equals('Y')){
                                    if (srg_qty == null)
                                        continue;
                                    else{
                                        // Unique availability is ordered unique stock minus unique
                                        // reserved minus unique quantity already allocated to line
                                        // back orders. Example: 10 ordered, 4 reserved, 3
                                        // allocated leaves 3.
                                        availableQuantity = (int)(srg_qty.getQtyUniqueOrdered() - srg.getQtyUniqueReserved());
                                        availableQuantity -= pdBackOrderAllocationWOL.getQtyAllocatedForBackOrderWOL(trans, srg.getID(), 2);
                                        if (availableQuantity > 0){
                                            reserveQuantity = Math.min(availableQuantity, quantity);
                                            // Allocations for the same back order and supplier
                                            // accumulate on a single execution. A new execution is
                                            // created only the first time a supplier yields stock.
                                            long backOrderExecutionWOLID = pdBackOrderExecutionWOL.getBOExecutionForWOLAndSupplier(trans, backOrderWOLID, supplierID);
                                            if (backOrderExecutionWOLID <= 0L){
                                                BackOrderExecutionWOL backOrderExecutionWOL = this.buildBackOrderExecutionWOL(trans, backOrderWOLID, 1, supplierID, reserveQuantity);
                                                backOrderExecutionWOLID = pdBackOrderExecutionWOL.create(trans, backOrderExecutionWOL);
                                            }else
                                                pdBackOrderExecutionWOL.updateBOEWOLQuantity(trans, backOrderExecutionWOLID, reserveQuantity);
                                            createBackOrderAllocationWOL(trans, true, backOrderExecutionWOLID, srg.getID(), reserveQuantity);
                                            // When reserving is done, zero is returned
                                            // immediately, skipping the remaining suppliers and
                                            // levels.
                                            quantity -= reserveQuantity;
                                            if (quantity == 0)
                                                return quantity;
                                        }                                        
                                    }
                                }else{
                                    if (srg_qty != null)
                                        availableQuantity = (int)(srg_qty.getQtyNonUniqueOrdered() - srg.getQtyNonUniqueReserved());
                                    else
                                        availableQuantity = (int)(srg.getQtyNonUnique() - srg.getQtyNonUniqueReserved());
                                    // Non-unique availability subtracts allocations from both line
                                    // and emblem back orders, because both draw on the same
                                    // non-unique stock.
                                    availableQuantity = availableQuantity - pdBackOrderAllocationWOL.getQtyAllocatedForBackOrderWOL(trans, srg.getID(), 1) - pdBackOrderAllocationWOLE.getQtyAllocatedForBackOrderWOLE(trans, srg.getID(), 1);
                                    if (availableQuantity > 0){
                                        reserveQuantity = Math.min(availableQuantity, quantity);
                                        long backOrderExecutionWOLID = pdBackOrderExecutionWOL.getBOExecutionForWOLAndSupplier(trans, backOrderWOLID, supplierID);
                                        if (backOrderExecutionWOLID <= 0L){
                                            BackOrderExecutionWOL backOrderExecutionWOL = this.buildBackOrderExecutionWOL(trans, backOrderWOLID, 1, supplierID, reserveQuantity);
                                            backOrderExecutionWOLID = pdBackOrderExecutionWOL.create(trans, backOrderExecutionWOL);
                                        }else
                                            pdBackOrderExecutionWOL.updateBOEWOLQuantity(trans, backOrderExecutionWOLID, reserveQuantity);
                                        createBackOrderAllocationWOL(trans, false, backOrderExecutionWOLID, srg.getID(), reserveQuantity);
                                        quantity -= reserveQuantity;
                                        if (quantity == 0)
                                            return quantity;
                                    }

                                }
                            }
                        }
                    }
                }
            }
            return quantity;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return quantity;
        }
    }

    /**
     * Based on level of Supply Chain Rule Definitions, it returns internal suppliers associated records.
     *
     * @param trans
     * @param supplyChainRuleLevel    level of Supply Chain Rule (Stockroom, Stockroom Product, Stocking Per Item)
     * @param sdi                     Stock Definition Per Item record linked to order line item
     * @param qualityGrade            grade requested on order line
     * @return internalSuppliersIDs list of internal suppliers for the rule level
     * @throws ServerArchipelException on any problem with data access
     */
    public ArrayList<Long> getInternalSupplyChain(Transaction trans, int supplyChainRuleLevel, StockDefinitionPerItem sdi, QualityGrade qualityGrade) throws ServerArchipelException{
        if (sdi == null)
            return null;

        ArrayList<Long> internalSuppliersIDs = null;
        int gradeCategory = 0;
        switch (supplyChainRuleLevel) {
            case 1:
                if (sdi.getStockRoom() != null){
                    if (sdi.getStockRoom().getSupplyChainPerGradeCategory() == 1){
                        if (qualityGrade.isNewGarment())
                            gradeCategory = 1;
                        else if (!qualityGrade.isDefectItem())
                            gradeCategory = 2;
                    }
                    // The grade category must match the one used by getSupplyChainRuleForStockroom
                    // so that the internal chain belongs to the same rule that was selected.
                    internalSuppliersIDs = pdInternalSupplyChain.getInternalSupplyChain(trans, sdi.getStockRoom().getID(), 1, gradeCategory);
                }
                break;

            case 2:
                if (sdi.getStockroomProduct() != null){
                    if (sdi.getStockroomProduct().getSupplyChainPerGradeCategory() == 1){
                        if (qualityGrade.isNewGarment())
                            gradeCategory = 1;
                        else
                            if (!qualityGrade.isDefectItem())
                                gradeCategory = 2;
                    }
                    internalSuppliersIDs = pdInternalSupplyChain.getInternalSupplyChain(trans, sdi.getStockroomProduct().getID(), 2, gradeCategory);
                }
                break;

            case 3:
                if (sdi.getSupplyChainPerGradeCategory() == 1){
                    if (qualityGrade.isNewGarment())
                        gradeCategory = 1;
                    else if (!qualityGrade.isDefectItem())
                        gradeCategory = 2;
                }
                internalSuppliersIDs = pdInternalSupplyChain.getInternalSupplyChain(trans, sdi.getID(), 3, gradeCategory);
                break;
        }
        return internalSuppliersIDs;
    }

    /**
     * Processes details about back order execution for Back Order Work Order Line Emblem association with internal supplier in
     * case of fixed internal supplier flag is set
     * @param trans
     * @param backOrderWOLEID          ID of back order work order line emblem record
     * @param supplierID         supplier id to reserve item from
     * @param quantity           quantity ordered included in Back Order request
     * @param srpg               Stock Reservation record associated with order line
     * @param uniqueLevel        unique level of order item processed
     * @param stockTypeLevel     stock type level of order item processed
     * @param qualities          array list with quality grades applicable for reservation from referencial quality grade
     */
    public void processBackOrderExecutionWOLEForFixedInternalSupplier(Transaction trans, long backOrderWOLEID, long supplierID, int quantity,
                                                               StockReservationPerGrade srpg, ArrayList<Character> uniqueLevel, ArrayList<Character> stockTypeLevel, ArrayList<QualityGrade> qualities) throws ServerArchipelException{
        ArrayList<Long> suppliersID = new ArrayList <Long>(1);
        suppliersID.add(supplierID);
        StockDefinitionPerItem sdi = srpg.getStockDefinitionPerItem();
        long customerID = sdi.getCustomer() != null ? sdi.getCustomer().getID() : -1L;
        int remainingQty = this.processQuantityAllocatedForEmblems(trans, backOrderWOLEID, suppliersID, quantity, sdi.getProduct().getID(), sdi.getSizeDefinition().getID(), customerID, uniqueLevel, stockTypeLevel, qualities);
        if (remainingQty > 0){
            BackOrderExecutionWOLE boe = this.buildBackOrderExecutionWOLE(trans, backOrderWOLEID, 1, supplierID, remainingQty);
            boe.setErrorCode(8);
            boe.setID(pdBackOrderExecutionWOLE.create(trans, boe));
        }
    }

    /**
     * Processes details about back order execution for Back Order Work Order Line Emblem association with internal suppliers in
     * case fixed internal supplier flag is not set, but there are internal supply chain rules defined based upon received StockReservationPerGrade parameter data
     * @param trans
     * @param backOrderWOLEID          ID of back order work order line emblem record
     * @param internalSuppliersIDs     list of internal suppliers to reserve from
     * @param quantity           quantity ordered included in Back Order request
     * @param srpg               Stock Reservation record associated with order line
     * @param uniqueLevel        unique level of order item processed
     * @param stockTypeLevel     stock type level of order item processed
     * @param qualities          array list with quality grades applicable for reservation from referencial quality grade
     * @return quantity that could not be allocated on internal suppliers
     */
    private int processBackOrderExecutionWOLEForInternalSuppliers(Transaction trans, long backOrderWOLEID, ArrayList<Long> internalSuppliersIDs, int quantity,
                                                                  StockReservationPerGrade srpg, ArrayList<Character> uniqueLevel, ArrayList<Character> stockTypeLevel, ArrayList<QualityGrade> qualities) throws ServerArchipelException{
        StockDefinitionPerItem sdi = srpg.getStockDefinitionPerItem();
        long customerID = sdi.getCustomer() != null ? sdi.getCustomer().getID() : -1L;
        int remainingQty = this.processQuantityAllocatedForEmblems(trans, backOrderWOLEID, internalSuppliersIDs, quantity, sdi.getProduct().getID(), sdi.getSizeDefinition().getID(), customerID, uniqueLevel, stockTypeLevel, qualities);
        return remainingQty;
    }

    /**
     * This method process back order allocation for emblems
     *
     * @param trans
     * @param backOrderWOLEID    ID of backorderwole record
     * @param supplierIDs        represents po/stockroom/supplier for which we are interested in
     * @param qty                quantity value/can be adjusted
     * @param productID          organ product
     * @param sizeID             organ product size
     * @param customerID         ID of customer organ can be linked to
     * @param uniqueLevel        it can be 'Y' or/and 'N'
     * @param stockTypeLevel     it can be customerOwned Y or/and N or G
     * @param qualities          quality grades on which we look for
     * @return qty               quantity that could not be allocated
     */
    private int processQuantityAllocatedForEmblems(Transaction trans, long backOrderWOLEID, ArrayList<Long> supplierIDs, int qty, long productID, long sizeID, long customerID,
                                                   ArrayList<Character> uniqueLevel, ArrayList<Character> stockTypeLevel, ArrayList<QualityGrade> qualities) throws ServerArchipelException{

        SizeUtility sizeUtility = new SizeUtility();
        try {
            sizeUtility.determineSizes(trans, productID, sizeID, true);
            ArrayList<SizeDefinition> sizes = sizeUtility.getSizes();

            Iterator<SizeDefinition> itSize = sizes.iterator();
            while (itSize.hasNext() && qty > 0){
                SizeDefinition sizeDefinition = itSize.next();
                Iterator<Character> itStockType = stockTypeLevel.iterator();
                while (itStockType.hasNext() && qty > 0){
                    Character customerOwned = itStockType.next();

                    Iterator<Character> itUniqueLevel = uniqueLevel.iterator();
                    while (itUniqueLevel.hasNext() && qty > 0){
                        Character uniqueType = itUniqueLevel.next();
                        Iterator<QualityGrade> itQualities = qualities.iterator();
                        while (itQualities.hasNext() && qty > 0){
                            QualityGrade qg = itQualities.next();
                            Iterator<Long> itSupplier = supplierIDs.iterator();
                            while(itSupplier.hasNext()){
                                long supplierID = itSupplier.next();
                                long supplyingStockroomID = pdSupplier.getSupplyingStockroomForSupplier(trans, supplierID);
                                // Unlike the line variant, the customer ID is passed unchanged for
                                // general ('G') stock, and no standard or unfinished size is added
                                // to the search.
                                StockDefinitionPerItem sdi = (StockDefinitionPerItem)pdStockDefinitionPerItem.getStockDefinitionPerItem(trans, supplyingStockroomID, productID, sizeDefinition.getID(),
                                                               customerOwned.equals(Character.valueOf('Y')), customerID);
                                if (sdi == null)
                                    continue;

                                StockReservationPerGrade srg = (StockReservationPerGrade)pdStockReservationPerGrade.getStockReservationPerGrade(trans, sdi.getID(), qg.getID());
                                if (srg == null)
                                    continue;

                                //check here for OOS
                                boolean isSRGOOSRestricted = pdOutOfServiceProduct.isOutOfServiceSRG(trans, srg.getID());
                                if (isSRGOOSRestricted){
                                    long oor = pdStockRoom.getStockroomOOSRestrictionForOOSAction(trans, supplyingStockroomID, OOSAction.ACTION_ALLOCATE_ITEMS_FOR_BACKORDERS);
                                    if (oor == 2L){
                                        continue;
                                    }
                                }
                                
                                //check here for available quantity of item
                                int availableQuantity = 0;
                                int reserveQuantity = 0;
                                StockReservationPerGrade srg_qty = null;
                                srg_qty = pdStockQuantity.getAvailableStockQuantity(trans, srg.getID(), true);
                                if (uniqueType.equals('Y')){
                                    if (srg_qty == null)
                                        continue;
                                    else{
                                        availableQuantity = (int)(srg_qty.getQtyUniqueOrdered() - srg.getQtyUniqueReserved());
                                        // Unique availability here subtracts only emblem
                                        // allocations of stock type 2.
                                        availableQuantity -= pdBackOrderAllocationWOLE.getQtyAllocatedForBackOrderWOLE(trans, srg.getID(), 2);
                                        if (availableQuantity > 0){
                                            reserveQuantity = Math.min(availableQuantity, qty);
                                            long backOrderExecutionWOLEID = pdBackOrderExecutionWOLE.getBOExecutionForWOLEAndSupplier(trans, backOrderWOLEID, supplierID);
                                            if (backOrderExecutionWOLEID <= 0L){
                                                BackOrderExecutionWOLE backOrderExecutionWOLE = this.buildBackOrderExecutionWOLE(trans, backOrderWOLEID, 1, supplierID, reserveQuantity);
                                                backOrderExecutionWOLEID = pdBackOrderExecutionWOLE.create(trans, backOrderExecutionWOLE);
                                            }else
                                                pdBackOrderExecutionWOLE.updateBOEWOLEQuantity(trans, backOrderExecutionWOLEID, reserveQuantity);                                            
                                            createBackOrderAllocationWOLE(trans, true, backOrderExecutionWOLEID, srg.getID(), reserveQuantity);
                                            qty -= reserveQuantity;
                                            if (qty == 0)
                                                return qty;
                                        }
                                        
                                    }
                                }else{
                                    if (srg_qty != null)
                                        availableQuantity = (int)(srg_qty.getQtyNonUniqueOrdered() - srg.getQtyNonUniqueReserved());
                                    else
                                        availableQuantity = (int)(srg.getQtyNonUnique() - srg.getQtyNonUniqueReserved());
                                    availableQuantity = availableQuantity - pdBackOrderAllocationWOL.getQtyAllocatedForBackOrderWOL(trans, srg.getID(), 1) - pdBackOrderAllocationWOLE.getQtyAllocatedForBackOrderWOLE(trans, srg.getID(), 1);
                                    if (availableQuantity > 0){
                                        reserveQuantity = Math.min(availableQuantity, qty);
                                        long backOrderExecutionWOLEID = pdBackOrderExecutionWOLE.getBOExecutionForWOLEAndSupplier(trans, backOrderWOLEID, supplierID);
                                        if (backOrderExecutionWOLEID <= 0L){
                                            BackOrderExecutionWOLE backOrderExecutionWOLE = this.buildBackOrderExecutionWOLE(trans, backOrderWOLEID, 1, supplierID, reserveQuantity);
                                            backOrderExecutionWOLEID = pdBackOrderExecutionWOLE.create(trans, backOrderExecutionWOLE);
                                        }else
                                            pdBackOrderExecutionWOLE.updateBOEWOLEQuantity(trans, backOrderExecutionWOLEID, reserveQuantity);
                                        createBackOrderAllocationWOLE(trans, false, backOrderExecutionWOLEID, srg.getID(), reserveQuantity);
                                        qty -= reserveQuantity;
                                        if (qty == 0)
                                            return qty;
                                    }
                                    
                                }



                            }
                        }
                    }
                }
            }
            return qty;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
            return qty;
        }
    }

    /**
     * Checks the Reserve Unfinished Size setting
     *
     * @return true if unfinished sizes are to be reserved
     */
    private boolean isReserveUnfinishedSize() {
        int settingReserveUnfinishedSize = 0;
        try {
            settingReserveUnfinishedSize = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "RESERVEUNFINISHEDSIZE");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        // A setting value of 0, including the default when the setting cannot be read, enables
        // reserving the unfinished size.
        return settingReserveUnfinishedSize == 0;
    }

    /**
     * Creates a back order execution record associated based on received items
     * @param trans
     * @param boWOL BackOrderWOL liked record for this association
     * @param pr referent purchase requisition record for which it is linked to
     * @param qtyAdjustment quantity assigned
     * @return boe new backorderexecution record
     * @throws ServerArchipelException
     */
    public BackOrderExecutionWOL createBackOrderExecutionWOLForPurchaseRequisition(Transaction trans, BackOrderWOL boWOL, PurchaseRequisition pr, int qtyAdjustment) throws ServerArchipelException{
        BackOrderExecutionWOL boe = new BackOrderExecutionWOL();
        boe.setBackOrderWOL(boWOL);
        // The execution type is taken from the requisition supplier's type. Ship-to stockroom is
        // cleared because the delivery comes from the requisition.
        boe.setExecutionType(pr.getSupplier().getSupplierType());
        boe.setSupplier(pr.getSupplier());
        boe.setShipToStockroom(null);
        boe.setSequenceNumber(pdBackOrderExecutionWOL.getNextBOExecutionSequence(trans, boWOL.getID()));
        boe.setAggSupplierProductSize(pr.getAggSupplierProductSize());
        boe.setQuantityOrdered(qtyAdjustment);
        boe.setRequestedDeliveryDate(pr.getRequestedDeliveryDate());
        boe.setBillToCompany(pr.getBillToCompany());
        boe.setID(pdBackOrderExecutionWOL.create(trans, boe));
        return boe;
    }

    /**
     * Creates link between a backorderexecutionwol and purchase requisition
     * @param trans
     * @param boe BackOrderExecutionWOL liked record for this association
     * @param pr purchase requisition record for this association
     * @throws ServerArchipelException
     */
    public void linkRequisitionsToBackOrders(Transaction trans, BackOrderExecutionWOL boe, PurchaseRequisition pr) throws ServerArchipelException{
        BackOrderRequisitionWOL borWOL = new BackOrderRequisitionWOL();
        borWOL.setBackOrderExecutionWOL(boe);
        borWOL.setPurchaseRequisition(pr);
        pdBackOrderRequisitionWOL.create(trans, borWOL);
    }

    /**
     * Delete all BACKORDERALLOCATION for given SD Order which are soft reserved only
     * @param trans
     * @param workOrderID
     * @throws ServerArchipelException
     */
    public void deleteBackOrderAllocationsSoftlyReservedForWorkOrder(Transaction trans, long workOrderID) throws ServerArchipelException{
        ArrayList<BackOrderAllocationWOL> boaWOL = pdBackOrderAllocationWOL.getBOAllocationWOLForSDOrder(trans, workOrderID);
        if (boaWOL != null && boaWOL.size() > 0)
            for (BackOrderAllocationWOL boa: boaWOL)
                pdBackOrderAllocationWOL.remove(trans, boa.getID());

        ArrayList<BackOrderAllocationWOLE> boaWOLE = pdBackOrderAllocationWOLE.getBOAllocationWOLEForSDOrder(trans, workOrderID);
        if (boaWOLE != null && boaWOLE.size() > 0)
            for (BackOrderAllocationWOLE boa: boaWOLE)
                pdBackOrderAllocationWOLE.remove(trans, boa.getID());
    }

    /**
     * Delete all BACKORDERALLOCATION, BACKORDEREXECUTION, BACKORDERWO for given SD Order which are soft reserved only + hard reservations
     * @param trans
     * @param wo        work order reservations to delete
     * @throws ServerArchipelException
     */
    public void cancelBackOrderLinesForWorkOrder(Transaction trans, WorkOrder wo) throws ServerArchipelException{
        wo.setAllWorkOrderLines(pdWorkOrderLine.loadAll(trans, wo.getID()));

        if (wo.getAllWorkOrderLines() != null && !wo.getAllWorkOrderLines().isEmpty()){
            for (WorkOrderLine wol : wo.getAllWorkOrderLines()){
                // Line reservations are decreased by the uncancelled quantity. Emblem reservations
                // are decreased by their requested quantity.
                this.decreaseBackOrderWOLQuantityReserved(trans, wol.getID(), wol.getQuantityOrdered() - wol.getQuantityCancelled());
                ArrayList<WorkOrderLineEmblem> emblList = pdWorkOrderLineEmblem.loadAll(trans, wol.getID());
                if (emblList != null && !emblList.isEmpty())
                    for (WorkOrderLineEmblem embl : emblList)
                        this.decreaseBackOrderWOLEQuantityReserved(trans, embl.getID(), embl.getQtyRequested());
            }
        }
    }
    
    /**
     * Updates order quantity on associated backorderexecution (backorderexecutioninternal orders can be allocated or not to several items on several backorderexecution
     * @param trans
     * @param backOrderWOL BackOrderWOL associated to this backorderexecution (to take care to deleted backorderlines, to drop off it's backorxeswol child records)
     * @throws ServerArchipelException on any problem with data access
     */
    public void updateBackOrderWOL(Transaction trans, BackOrderWOL backOrderWOL) throws ServerArchipelException{
        ArrayList<BackOrderExecutionWOL> backOrderExecutionWOLList = backOrderWOL.getBackOrderExecutionList();
        Iterator<BackOrderExecutionWOL> itBackOrderExecutionWOL = backOrderExecutionWOLList.iterator();

        while (itBackOrderExecutionWOL.hasNext()){
            BackOrderExecutionWOL backOrderExecution = itBackOrderExecutionWOL.next();
            // Records flagged 'U' are updated, 'I' inserted and 'D' deleted. Records with any
            // other flag are left unchanged.
            if (backOrderExecution.getDbFlag() == 'U' || backOrderExecution.getDbFlag() == 'I'){
                int qty = backOrderExecution.getQuantityOrdered();
                int qtyOrderedOld = pdBackOrderExecutionWOL.getQtyOnBackOrderExecutionWOL(trans, backOrderExecution.getID());
                if (backOrderExecution.getDbFlag() == 'U'){
                    // For updates, qty becomes the change from the stored quantity. Example:
                    // stored 6, new 4 gives -2, so 2 is released from allocations.
                    qty = qty - qtyOrderedOld;
                    // External executions (type 0) are stored here. Internal ones (type 1) are
                    // stored after reallocation below, so that any quantity moved to a split
                    // execution is subtracted first.
                    if (backOrderExecution.getExecutionType() == 0)
                        pdBackOrderExecutionWOL.store(trans, backOrderExecution);
                }else //to insert
                    pdBackOrderExecutionWOL.create(trans, backOrderExecution);
                if (backOrderExecution.getExecutionType() == 1){
                    ArrayList<Long> internalSuppliers = this.getInternalSupplyChainStockrooms(trans, backOrderWOL.getStockReservationPerGrade());
                    // Allocations are adjusted only when the supplier is still in the internal
                    // supply chain for the reservation record.
                    if (internalSuppliers.indexOf(backOrderExecution.getSupplier().getID()) >= 0){
                        if (qty < 0)
                            this.decreaseBackOrderAllocationsWOL(trans, backOrderExecution.getID(), -qty);
                        else if (qty > 0){
                            int remainingQty = this.processQuantityAllocatedForBackOrderExecutionWOL(trans, backOrderWOL, backOrderExecution, qty);
                            if (remainingQty > 0){
                                // Quantity that stock cannot cover is split off into a new
                                // execution for the same supplier. The original execution is
                                // reduced by that amount before it is stored.
                                BackOrderExecutionWOL boe = this.buildBackOrderExecutionWOL(trans, backOrderWOL.getID(), 1, backOrderExecution.getSupplier().getID(), remainingQty);
                                boe.setID(pdBackOrderExecutionWOL.create(trans, boe));
                                backOrderExecution.setQuantityOrdered(backOrderExecution.getQuantityOrdered() - remainingQty);
                            }
                        }
                    }
                    pdBackOrderExecutionWOL.store(trans, backOrderExecution);
                }
            }else if (backOrderExecution.getDbFlag() == 'D'){
                pdBackOrderExecutionWOL.remove(trans, backOrderExecution.getID());
            }
        }
    }

    /**
     * Updates order quantity on associated backorderexecutionwole (backorderexecutioninternal orders can be allocated or not to several
     * items on several backorderexecutionwole
     * @param trans
     * @param backOrderWOLE BackOrderWOL associated to this backorderexecution (to take care to deleted backorderlines, to drop off it's backorxeswol child records)
     * @throws ServerArchipelException on any problem with data access
     */
    public void updateBackOrderWOLE(Transaction trans, BackOrderWOLE backOrderWOLE) throws ServerArchipelException{
        ArrayList<BackOrderExecutionWOLE> backOrderExecutionWOLEList = backOrderWOLE.getBackOrderExecutionWOLEList();
        Iterator<BackOrderExecutionWOLE> itBackOrderExecutionWOLE = backOrderExecutionWOLEList.iterator();

        while (itBackOrderExecutionWOLE.hasNext()){
            BackOrderExecutionWOLE backOrderExecution = itBackOrderExecutionWOLE.next();
            if (backOrderExecution.getDbFlag() == 'U' || backOrderExecution.getDbFlag() == 'I'){
                int qty = backOrderExecution.getQuantityOrdered();
                int qtyOrderedOld = pdBackOrderExecutionWOLE.getQtyOnBackOrderExecutionWOLE(trans, backOrderExecution.getID());
                if (backOrderExecution.getDbFlag() == 'U'){
                    qty = qty - qtyOrderedOld;
                    if (backOrderExecution.getExecutionType() == 0)
                        pdBackOrderExecutionWOLE.store(trans, backOrderExecution);
                }else{ //to insert
                    pdBackOrderExecutionWOLE.create(trans, backOrderExecution);
                }
                if (backOrderExecution.getExecutionType() == 1){
                    ArrayList<Long> internalSuppliers = this.getInternalSupplyChainStockrooms(trans, backOrderWOLE.getStockReservationPerGrade());
                    if (internalSuppliers.indexOf(backOrderExecution.getSupplier().getID()) >= 0){
                        if (qty < 0)
                            this.decreaseBackOrderAllocationsWOLE(trans, backOrderExecution.getID(), -qty);
                        else if (qty > 0){
                            int remainingQty = this.processQuantityAllocatedForBackOrderExecutionWOLE(trans, backOrderWOLE, backOrderExecution, qty);
                            if (remainingQty > 0){
                                BackOrderExecutionWOLE backOrderExecutionWOLE = this.buildBackOrderExecutionWOLE(trans, backOrderWOLE.getID(), 1, backOrderExecution.getSupplier().getID(), remainingQty);
                                backOrderExecutionWOLE.setID(pdBackOrderExecutionWOLE.create(trans, backOrderExecutionWOLE));
                                backOrderExecution.setQuantityOrdered(backOrderExecution.getQuantityOrdered() - remainingQty);
                            }
                        }
                    }
                    pdBackOrderExecutionWOLE.store(trans, backOrderExecution);
                }
            }else if (backOrderExecution.getDbFlag() == 'D'){
                pdBackOrderExecutionWOLE.remove(trans, backOrderExecution.getID());
            }
        }
    }

    /**
     * Processes a quantity for reservations to be done on stocks according to supplier ID list, reservation restriction (quality
     * grades, uniqueness and ownership levels) according to backorderexecutionwol record change
     * @param trans
     * @param backOrderWOL BackOrderWOL associated to this backorderexecution
     * @param backOrderExecution BackOrderExecutionWOL processed item if internal supplier (can be allocated to several stock supplier items)
     * @param qty order quantity
     * @return rest of items that cannot be allocated anywhere
     * @throws ServerArchipelException
     */
    public int processQuantityAllocatedForBackOrderExecutionWOL(Transaction trans, BackOrderWOL backOrderWOL, BackOrderExecutionWOL backOrderExecution, int qty) throws ServerArchipelException{
        StockReservationPerGrade srpg = backOrderWOL.getStockReservationPerGrade();
        ArrayList<Long> suppliersID = new ArrayList<Long> (1);
        suppliersID.add(backOrderExecution.getSupplier().getID());
        StockDefinitionPerItem sdi = srpg.getStockDefinitionPerItem();
        if (sdi == null){
            sdi = pdStockDefinitionPerItem.getStockDefintionPerItemPerSRG(trans, srpg.getID());
            srpg.setStockDefinitionPerItem(sdi);
        }
        long customerID = sdi.getCustomer() != null ? sdi.getCustomer().getID() : -1L;

        ArrayList<Character> uniqueLevel = this.getUniqueLevel(backOrderWOL.getWorkOrderLine().isCodeUniquely());
        ArrayList<Character> stockTypeLevel = this.getStockTypeOwnershipLevel(customerID);
        ArrayList<QualityGrade> qualities = this.getQualityGrades(trans, backOrderWOL.getWorkOrderLine().getRequestedGrade());

        int remainingQty = this.processQuantityAllocated(trans, backOrderWOL.getID(), suppliersID, qty, sdi.getProduct().getID(), sdi.getSizeDefinition().getID(), customerID, uniqueLevel, stockTypeLevel, qualities);
        return remainingQty;
    }

    /**
     * Processes a quantity for reservations to be done on stocks according to supplier ID list, reservation restriction (quality grades,
     * uniqueness and ownership levels) according to backorderexecutionwole record change
     * @param trans
     * @param backOrderWOLE BackOrderWOLE associated to this backorderexecutionwole
     * @param backOrderExecution BackOrderExecutionWOLE processed item if internal supplier (can be allocated to several stock supplier items)
     * @param qty order quantity
     * @return rest of items that cannot be allocated anywhere
     * @throws ServerArchipelException
     */
    public int processQuantityAllocatedForBackOrderExecutionWOLE(Transaction trans, BackOrderWOLE backOrderWOLE, BackOrderExecutionWOLE backOrderExecution, int qty) throws ServerArchipelException{
        StockReservationPerGrade srpg = backOrderWOLE.getStockReservationPerGrade();
        ArrayList<Long> suppliersID = new ArrayList<Long> (1);
        suppliersID.add(backOrderExecution.getSupplier().getID());
        StockDefinitionPerItem sdi = srpg.getStockDefinitionPerItem();
        if (sdi == null){
            sdi = pdStockDefinitionPerItem.getStockDefintionPerItemPerSRG(trans, srpg.getID());
            srpg.setStockDefinitionPerItem(sdi);
        }
        long customerID = sdi.getCustomer() != null ? sdi.getCustomer().getID() : -1L;
        ArrayList<Character> uniqueLevel = this.getUniqueLevel(backOrderWOLE.getWorkOrderLineEmblem().getWorkOrderLine().isCodeUniquely());
        ArrayList<Character> stockTypeLevel = this.getStockTypeOwnershipLevel(customerID);
        ArrayList<QualityGrade> qualities = this.getQualityGrades(trans, backOrderWOLE.getWorkOrderLineEmblem().getWorkOrderLine().getRequestedGrade());
        int remainingQty = this.processQuantityAllocatedForEmblems(trans, backOrderWOLE.getID(), suppliersID, qty, sdi.getProduct().getID(), sdi.getSizeDefinition().getID(), customerID, uniqueLevel, stockTypeLevel, qualities);
        return remainingQty;
    }

     /**
     * This method create BackOrderWOL and BackOrderExecutionWOL on purchase order in case it is an internal stock replenishment order
     * @param trans
     * @param workOrderLine
     * @param quantity
     * @param supplierID
     * @param supplierType
     * @param stockroomID
     * @return ID of the created BackOrderExecutionWOL record
     * @throws ServerArchipelException
     */
    public long increaseBackOrderWOLForPOAndReplenishment(Transaction trans, WorkOrderLine workOrderLine, int quantity, long supplierID, int supplierType, long stockroomID) throws ServerArchipelException{
        long backOrderWOLID = -1L;
        long backOrderExecutionWOLID = -1L;

        BackOrderWOL backOrderWOl = pdBackOrderWOL.getBackOrderWOL(trans, workOrderLine.getID());
        long stockReservationPerGradeID = -1L;
        if (backOrderWOl == null){
            if (supplierType == 1){
                WorkOrderReplenismentProcessing worklWorkOrderReplenismentProcessing = new WorkOrderReplenismentProcessing();
                // Only internal suppliers (type 1) get a stock reservation record from the
                // replenishment stockroom. For external suppliers the back order is created with
                // ID -1, and createBackOrderWOL then leaves the reservation unset.
                StockReservationPerGrade srpg = worklWorkOrderReplenismentProcessing.getSRGForStockroom(trans, stockroomID, workOrderLine.getProduct().getID(), workOrderLine.getSizeDefinition().getID(), workOrderLine.getRequestedGrade());
                stockReservationPerGradeID = srpg.getID();
            }

            backOrderWOLID = this.createBackOrderWOL(trans, workOrderLine.isCodeUniquely(), workOrderLine.getID(), stockReservationPerGradeID, quantity);
        }else
            backOrderWOLID = backOrderWOl.getID();

        // When the back order already exists, its quantity is not increased; only a new execution
        // is added for this supplier.
        backOrderExecutionWOLID = this.createBackOrderExecutionWOLForPrefferedSupplier(trans, backOrderWOLID, supplierType, supplierID, quantity);
        return backOrderExecutionWOLID;
    }

    /**
     * This method remove from BackOrderAllocationWol all quantities for given BackOrderExecutionWOL + quantity to be removed
     * @param trans
     * @param backOrderExecutionWOLID
     * @param removeQty
     * @throws ServerArchipelException
     */
    private void decreaseBackOrderAllocationsWOL(Transaction trans, long backOrderExecutionWOLID, int removeQty) throws ServerArchipelException{
        SelectionCriteria sc = new SelectionCriteria();
        // The selection loads all allocation records belonging to this execution.
        sc.addCondition("BACKORDEREXECUTIONWOL", 1, Long.valueOf(backOrderExecutionWOLID), 9);

        ArrayList<BackOrderAllocationWOL> backOrderAllocationList = pdBackOrderAllocationWOL.getCollection(trans, sc);
        if (backOrderAllocationList != null && backOrderAllocationList.size() > 0){
            Iterator<BackOrderAllocationWOL> itBackOrderAllocation = backOrderAllocationList.iterator();
            while (itBackOrderAllocation.hasNext() && removeQty > 0){
                BackOrderAllocationWOL backOrderAllocationWOL = itBackOrderAllocation.next();
                // Same consumption scheme as for executions: a negative remainder is the quantity
                // kept on the current allocation. Example: removing 2 from an allocation of 5
                // keeps 3.
                removeQty -= backOrderAllocationWOL.getQuantityAllocated();
                if (removeQty >= 0)
                    pdBackOrderAllocationWOL.remove(trans, backOrderAllocationWOL.getID());
                else{
                    backOrderAllocationWOL.setQuantityAllocated(-removeQty);
                    pdBackOrderAllocationWOL.store(trans, backOrderAllocationWOL);
                }
            }
        }
    }

    /**
     * This method remove from BackOrderAllocationWOLE all quantities for given BackOrderExecutionWOLE + quantity to be removed
     * @param trans
     * @param backOrderExecutionWOLEID
     * @param removeQty
     * @throws ServerArchipelException
     */
    private void decreaseBackOrderAllocationsWOLE(Transaction trans, long backOrderExecutionWOLEID, int removeQty) throws ServerArchipelException{
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("BACKORDEREXECUTIONWOLE", 1, Long.valueOf(backOrderExecutionWOLEID), 9);

        ArrayList<BackOrderAllocationWOLE> backOrderAllocationList = pdBackOrderAllocationWOLE.getCollection(trans, sc);
        if (backOrderAllocationList != null && backOrderAllocationList.size() > 0){
            Iterator<BackOrderAllocationWOLE> itBackOrderAllocation = backOrderAllocationList.iterator();
            while (itBackOrderAllocation.hasNext() && removeQty > 0){
                BackOrderAllocationWOLE backOrderAllocationWOLE = itBackOrderAllocation.next();
                removeQty -= backOrderAllocationWOLE.getQuantityAllocated();
                if (removeQty >= 0)
                    pdBackOrderAllocationWOLE.remove(trans, backOrderAllocationWOLE.getID());
                else{
                    backOrderAllocationWOLE.setQuantityAllocated(-removeQty);
                    pdBackOrderAllocationWOLE.store(trans, backOrderAllocationWOLE);
                }
            }
        }
    }

    /**
     * Returns how far back order execution of a work order line has been processed:
     * 0 work order line, 1 purchase requisition, 2 purchase order, 3 not approved purchase order
     */
    public int getBackOrderExecutionProcessingLevelForWorkOrderLine(Transaction trans, long workorderLineID) throws ServerArchipelException{
        int result = 0;
        // Checks run in a fixed order and the first match wins, so a line that is linked to a
        // requisition reports 1 even if a purchase order link also exists.
        boolean exists = pdBackOrderRequisitionWOL.existsBackOrderRequisitionWOLForWorkOrderLine(trans, workorderLineID);
        if (exists)
            result = 1;
        else{
            exists = pdBackOrderPurchaseOrderWOL.existsBackOrderPurchaseOrderWOLForWorkOrderLine(trans, workorderLineID);
            if (exists)
                result = 2;
            else{
                exists = pdBackOrderPurchaseOrderWOL.existsBackOrderPurchaseOrderWOLForWorkOrderLineForNotApprovedPO(trans, workorderLineID);
                if (exists)
                    result = 3;
            }
        }
        return result;
    }

    /**
     * Returns how far back order execution of a work order line emblem has been processed:
     * 0 work order line emblem, 1 purchase requisition, 2 purchase order, 3 not approved purchase order
     */
    public int getBackOrderExecutionProcessingLevelForWorkOrderLineEmbl(Transaction trans, long workorderLineEmblemID) throws ServerArchipelException{
        int result = 0;
        boolean exists = pdBackOrderRequisitionWOLE.existsBackOrderRequisitionWOLEForWOLE(trans, workorderLineEmblemID);
        if (exists)
            result = 1;
        else{
            exists = pdBackOrderPurchaseOrderWOLE.existsBackOrderPurchaseOrderWOLEForWOLE(trans, workorderLineEmblemID);
            if (exists)
                result = 2;
            else{
                exists = pdBackOrderPurchaseOrderWOLE.existsBackOrderPurchaseOrderWOLEForWOLEForNotApprovedPO(trans, workorderLineEmblemID);
                if (exists)
                    result = 3;
            }
        }
        return result;
    }

    /**
     * Returns the internal suppliers from the supply chain rule applicable to the given stock reservation per grade
     */
    public ArrayList<Long> getInternalSupplyChainStockrooms(Transaction trans, StockReservationPerGrade srg) throws ServerArchipelException{
        ArrayList<Long> internalSuppliersIDs = new ArrayList<Long>();
        StockDefinitionPerItem sdi = pdStockDefinitionPerItem.getStockDefintionPerItemPerSRG(trans, srg.getID());
        DTOSupplyChainRules supplyChainRules = this.getSupplyChainRule(trans, srg.getQualityGrade(), sdi);
        if (supplyChainRules != null){
            // If no rule applies, an empty list is returned rather than null, so callers can call
            // indexOf without a null check.
            internalSuppliersIDs = getInternalSupplyChain(trans, supplyChainRules.getSpecificRuleLevel(), sdi, srg.getQualityGrade());
        }
        return internalSuppliersIDs;
    }
}
