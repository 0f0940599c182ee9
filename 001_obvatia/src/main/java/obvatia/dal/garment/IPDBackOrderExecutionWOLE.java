/*
 * Declares the persistence contract for BackOrderExecutionWOLE objects, paralleling the WOL
 * contract but keyed by work order line entry IDs wherever a line is involved. Every method takes
 * a caller's Transaction and throws ServerArchipelException.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.BackOrderExecutionWOLE;
import obvatia.dal.IPDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.List;

public interface IPDBackOrderExecutionWOLE extends IPDPOChild<BackOrderExecutionWOLE> {

    void updateBOEWOLEErrorCode(Transaction trans, long backOrderExecutionWOLEId, int errorCode) throws ServerArchipelException;
    ArrayList<BackOrderExecutionWOLE> getBOExecutionWOLECollectionForExternalSupplier(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;
    ArrayList<BackOrderExecutionWOLE> getBOExecutionWOLECollectionForInternalSupplier(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;
    long getQtyForBackOrder(Transaction trans, long supplierId, int sequence) throws ServerArchipelException;
    long getBOExecutionForWOLEAndSupplier(Transaction trans, long backOrderWOLEID, long supplierID) throws ServerArchipelException;
    /**
     * Takes a work order line entry ID, not a work order line ID.
     */
    int getNextBOExecutionSequence(Transaction trans, long workOrderLineEntryId) throws ServerArchipelException;
    void updateBOEWOLEQuantity(Transaction trans, long backOrderExecutionWOLEId, int quantity) throws ServerArchipelException;
    boolean isBOEWOLELinkedToPurchaseRequisition(Transaction trans, long backOrderExecutionWOLEId) throws ServerArchipelException;
    boolean isBOEWOLELinkedToPurchaseOrder(Transaction trans, long backOrderExecutionWOLEId) throws ServerArchipelException;
    /**
     * Takes a work order ID rather than a line entry ID.
     */
    boolean existsBackOrderExecutionWOLEOnPurchaseRequisitionForWO(Transaction trans, long workOrderId) throws ServerArchipelException;
    int getQtyOnBackOrderExecutionWOLE(Transaction trans, long backOrderExecutionWOLEId) throws ServerArchipelException;
    List<BackOrderExecutionWOLE> getBOExecutionForPurchaseRequisition(Transaction trans, long purchaseRequisitionId)throws ServerArchipelException;
    void deleteBackOrderExecutionsLinkedToPREQ(Transaction trans, long purchaseRequisitionId)throws ServerArchipelException;
    public List<BackOrderExecutionWOLE> getBOExecutionsForPOLD(Transaction trans, long purchaseOrderLineDetailID)throws ServerArchipelException;
    /**
     * Declared beside updateBOEWOLEQuantity with the same (ID, int) shape, so implementers must
     * supply both methods.
     */
    public void updateBOEWOLQuantity(Transaction trans, long id, int newQuantity) throws ServerArchipelException;
    /**
     * Keyed by purchase requisition ID, like deleteBackOrderExecutionsLinkedToPREQ, not by
     * execution ID.
     */
    void updateBOEWOLESupplierProductSize(Transaction trans, long purchaseRequisitionID, long supplierProductSizeId) throws ServerArchipelException;
}
