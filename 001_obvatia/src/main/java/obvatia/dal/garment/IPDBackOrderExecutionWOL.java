/*
 * Declares the persistence contract for BackOrderExecutionWOL objects on top of IPDPOChild:
 * error-code, quantity and supplier-product-size updates, lookups by work order line, supplier,
 * purchase requisition or purchase order line detail, and link checks. Every method runs in a
 * caller's Transaction and reports failure as ServerArchipelException.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.BackOrderExecutionWOL;
import obvatia.bl.garment.PurchaseRequisition;
import obvatia.dal.IPDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.List;

public interface IPDBackOrderExecutionWOL extends IPDPOChild<BackOrderExecutionWOL> {

    void updateBOEWOLErrorCode(Transaction trans, long backOrderExecutionWOLId, int errorCode) throws ServerArchipelException;
    /**
     * The external and internal variants share one signature, so callers choose the supplier kind
     * by which method they call.
     */
    ArrayList<BackOrderExecutionWOL> getBOExecutionWOLCollectionForExternalSupplier(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;
    ArrayList<BackOrderExecutionWOL> getBOExecutionWOLCollectionForInternalSupplier(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;
    /**
     * Returns the back order execution WOL id for the given back order WOL and supplier, or -1 if
     * none is found.
     */
    long getBOExecutionForWOLAndSupplier(Transaction trans, long backOrderWOLID, long supplierID) throws ServerArchipelException;
    /**
     * Keyed by supplier and an int sequence and returns a long, unlike
     * getQtyOnBackOrderExecutionWOL, which takes an execution ID and returns an int.
     */
    long getQtyForBackOrder(Transaction trans, long supplierId, int sequence) throws ServerArchipelException;
    int getNextBOExecutionSequence(Transaction trans, long workOrderLineId) throws ServerArchipelException;
    /**
     * Adds quantity to the ordered quantity of the given back order execution WOL.
     */
    void updateBOEWOLQuantity(Transaction trans, long backOrderExecutionWOLId, int quantity) throws ServerArchipelException;
    /**
     * The requisition and purchase order link checks are separate, so an execution is tested
     * against each independently.
     */
    boolean isBOEWOLLinkedToPurchaseRequisition(Transaction trans, long backOrderExecutionWOLId) throws ServerArchipelException;
    boolean isBOEWOLLinkedToPurchaseOrder(Transaction trans, long backOrderExecutionWOLId) throws ServerArchipelException;
    boolean existsBackOrderExecutionWOLOnPurchaseRequisitionForWO(Transaction trans, long workOrderId) throws ServerArchipelException;
    List<BackOrderExecutionWOL> getBOExecutionForWOL(Transaction trans, long workOrderLineId)throws ServerArchipelException;
    int getQtyOnBackOrderExecutionWOL(Transaction trans, long backOrderExecutionWOLId) throws ServerArchipelException;
    /**
     * Takes the whole PurchaseRequisition object rather than an ID, unlike the neighbouring
     * lookups.
     */
    public List<BackOrderExecutionWOL> getBOExecutionForLinkingPREQToReplenishmentPO(Transaction trans, PurchaseRequisition pr)throws ServerArchipelException;
    public List<BackOrderExecutionWOL> getBOExecutionForPurchaseRequisition(Transaction trans, long purchaseRequisitionId)throws ServerArchipelException;
    public void deleteBackOrderExecutionsLinkedToPREQ(Transaction trans, long purchaseRequisitionId)throws ServerArchipelException;
    public List<BackOrderExecutionWOL> getReplenishmentBOExecutionsForPOLD(Transaction trans, long purchaseRequisitionLineDetailId)throws ServerArchipelException;
    public List<BackOrderExecutionWOL> getBOExecutionsForPOLD(Transaction trans, long purchaseOrderLineDetailID)throws ServerArchipelException;
    /**
     * Keyed by purchase requisition ID, not by execution ID, so the update is not limited to a
     * single execution.
     */
    void updateBOEWOLSupplierProductSize(Transaction trans, long purchaseRequisitionID, long supplierProductSizeId) throws ServerArchipelException;
}
