/*
 * Declares persistence for BackOrderPurchaseOrderWOL links between purchase orders and back order
 * executions: bulk creation from a list of execution IDs, plus existence checks by work order
 * line, work order or purchase order, each inside a caller's Transaction.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.BackOrderPurchaseOrderWOL;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

public interface IPDBackOrderPurchaseOrderWOL extends IPersistenceDelegate<BackOrderPurchaseOrderWOL> {
    /**
     * Takes one purchase order ID and a list of execution IDs, so a single call covers the whole
     * list.
     */
    void createBackOrderPurchaseWOLForPreqExecutionList(Transaction trans, long purchaseOrderId, ArrayList<Long> idsBackOrderExecutionWOL) throws ServerArchipelException;
    boolean existsBackOrderPurchaseOrderWOLForWorkOrderLine(Transaction trans, long workOrderLineId) throws ServerArchipelException;
    boolean existsBackOrderPurchaseOrderWOLForWorkOrderLineForNotApprovedPO(Transaction trans, long workOrderLineId) throws ServerArchipelException;
    boolean existsBackOrderExecutionWOLOnPurchaseOrderForWO(Transaction trans, long workOrderId) throws ServerArchipelException;
    boolean existsBackOrderExecutionWOLOnPurchaseOrderWaitingForApprovalForWO(Transaction trans, long workOrderId) throws ServerArchipelException;
    public boolean existReplenishmentBackOrderExecutionsForPO(Transaction trans, long purchaseOrderId) throws ServerArchipelException;
}
