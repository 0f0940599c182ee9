package obvatia.dal.garment;

import obvatia.bl.garment.BackOrderExecutionWOL;
import obvatia.bl.garment.PurchaseRequisition;
import obvatia.dal.IPDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.List;

/**
 * Persistence operations for back-order executions on work order lines, including their links to
 * purchase requisitions and purchase orders.
 */
public interface IPDBackOrderExecutionWOL extends IPDPOChild<BackOrderExecutionWOL> {

    void updateBOEWOLErrorCode(Transaction trans, long backOrderExecutionWOLId, int errorCode) throws ServerArchipelException;
    ArrayList<BackOrderExecutionWOL> getBOExecutionWOLCollectionForExternalSupplier(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;
    ArrayList<BackOrderExecutionWOL> getBOExecutionWOLCollectionForInternalSupplier(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;
    /**
     * The parameters are named productId and warehouseId, though the method name speaks of WOL and
     * supplier.
     */
    long getBOExecutionForWOLAndSupplier(Transaction trans, long productId, long warehouseId) throws ServerArchipelException;
    long getQtyForBackOrder(Transaction trans, long supplierId, int sequence) throws ServerArchipelException;
    /**
     * Returns the next sequence number for a new execution of the given work order line.
     */
    int getNextBOExecutionSequence(Transaction trans, long workOrderLineId) throws ServerArchipelException;
    /**
     * The third argument is named sequence although the method updates a quantity.
     */
    void updateBOEWOLQuantity(Transaction trans, long backOrderExecutionWOLId, int sequence) throws ServerArchipelException;
    boolean isBOEWOLLinkedToPurchaseRequisition(Transaction trans, long backOrderExecutionWOLId) throws ServerArchipelException;
    boolean isBOEWOLLinkedToPurchaseOrder(Transaction trans, long backOrderExecutionWOLId) throws ServerArchipelException;
    boolean existsBackOrderExecutionWOLOnPurchaseRequisitionForWO(Transaction trans, long workOrderId) throws ServerArchipelException;
    List<BackOrderExecutionWOL> getBOExecutionForWOL(Transaction trans, long workOrderLineId)throws ServerArchipelException;
    int getQtyOnBackOrderExecutionWOL(Transaction trans, long backOrderExecutionWOLId) throws ServerArchipelException;
    public List<BackOrderExecutionWOL> getBOExecutionForLinkingPREQToReplenishmentPO(Transaction trans, PurchaseRequisition pr)throws ServerArchipelException;
    public List<BackOrderExecutionWOL> getBOExecutionForPurchaseRequisition(Transaction trans, long purchaseRequisitionId)throws ServerArchipelException;
    public void deleteBackOrderExecutionsLinkedToPREQ(Transaction trans, long purchaseRequisitionId)throws ServerArchipelException;
    public List<BackOrderExecutionWOL> getReplenishmentBOExecutionsForPOLD(Transaction trans, long purchaseRequisitionLineDetailId)throws ServerArchipelException;
    public List<BackOrderExecutionWOL> getBOExecutionsForPOLD(Transaction trans, long purchaseOrderLineDetailID)throws ServerArchipelException;
    void updateBOEWOLSupplierProductSize(Transaction trans, long purchaseRequisitionID, long supplierProductSizeId) throws ServerArchipelException;
}
