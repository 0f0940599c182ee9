package obvatia.dal.garment;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.bl.garment.PurchaseRequisition;
import obvatia.bl.garment.WorkOrder;
import obvatia.callback.CallbackObject;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;

/**
 * Interface for the persistent delegate of the class PurchaseOrderHeader
 */
public interface IPDPurchaseOrderHeader extends IPersistenceDelegate<PurchaseOrderHeader> {

    /**
     * Returns the next batch number for the given date, read within the caller's transaction so it
     * stays consistent with the rows that transaction writes.
     */
    public int getNextBatchNr(Transaction pTrans, java.sql.Date pCurrentDate) throws ServerArchipelException;

    /**
     * Counts wearers for the purchase order with the given id; the result is an int count, so zero
     * means none were found.
     */
    public int getNoWearers(Transaction pTrans, long pPurchaseOrderId) throws ServerArchipelException;

    /**
     * Counts wearers linked to the given purchase order; a separate query from getNoWearers, so
     * the two counts need not agree.
     */
    public int getNoWearersForPurchaseOrder(Transaction pTrans, long pPurchaseOrderId) throws ServerArchipelException;

    /**
     * Returns the buyer code for the purchase order, or whatever the implementation yields when
     * the order has no buyer.
     */
    public String getBuyerCodeForPurchaseOrder(Transaction pTrans, long pPurchaseOrderId) throws ServerArchipelException;

    /**
     * True when at least one garment on the purchase order uses direct embroidery.
     */
    public boolean hasGarmentsDirectEmbroidery(Transaction pTrans, long pPurchaseOrderId) throws ServerArchipelException;

    /**
     * Lists purchase orders exported with the given export type and insert date; the list is raw
     * and its element type is fixed by the implementation.
     */
    public ArrayList getExportedPurchaseOrders(Transaction pTrans, int pTypeExport, java.sql.Date pInsertDate) throws ServerArchipelException;

    /**
     * Returns purchase order lines for the given stock definition per item and customer; onlyInProgress
     * leaves out orders in status 05, 40 or 50.
     */
    public ArrayList getStockRoomCollection(Transaction pTrans, long stockDefinitionPerItemID, long customerID, boolean onlyInProgress) throws ServerArchipelException;

    /**
     * Returns the work orders attached to the given purchase order header as a raw list.
     */
    public ArrayList getWorkOrderCollection(Transaction pTrans, long pPurchaseOrderHeaderId) throws ServerArchipelException;

    /**
     * True when a plant company is connected to the purchase order.
     */
    public boolean hasPlantCompanyConnected(Transaction pTrans, long pPurchaseOrderId) throws ServerArchipelException;

    /**
     * Checks if there are purchaseorderlines of the provided list without a taxcode. This list is already filtered per POH and ItemID.
     * If there are any, then get the string value, and provide an exception to the user...
     *
     * @param pTrans the Transaction
     * @param pList  the ArrayList
     * @return the EmptyArrayList or ArrayList. When the latter is the case, an exception is thrown
     * @throws ServerArchipelException is thrown when there's a problem with the database.
     */
    public ArrayList checkIfExistsPOLWithoutTaxCodes(Transaction pTrans, ArrayList pList) throws ServerArchipelException;

    public PurchaseOrderHeader.UpdateInfo getPurchaseOrderUpdateInfo(Transaction trans, long purchaseOrderID) throws ServerArchipelException;

    /**
     * Returns all the PurchaseOrderHeaders who have the "ReadyForPOSExport" set to true and the POSExportStatus set to "noPOSExportPrepared"
     * (= export difference). If there is one or more, then a POSExport is made per PurchaseOrderHeader.
     * Later on, in paruleare, the physical file will be generated to transfer the data to the POS, and the POSExportStatus will change to
     * "fileCreatedForPOSExport". Only this status can be changed to "succesfullyExportedToPOS"
     * This is done with "updatePOHForPosExport" and "updatePOLForPosExport".
     *
     * @param pTrans the Transaction
     * @return the ArrayList
     * @throws ServerArchipelException is thrown when there's a problem with the database.
     */
    public ArrayList getPOHForPosExport(Transaction pTrans) throws ServerArchipelException;

    /**
     * Looks up a purchase order by its number within another business unit and returns its id; the
     * number alone is not unique across business units.
     */
    public long findUniqueByNumberAndBusinessUnit(Transaction pTrans, long pFromNumber, long pOtherBusinessUnit) throws ServerArchipelException;

    /**
     * Updates the header's POS export status; per the contract on getPOHForPosExport, this is done
     * together with updatePOLForPosExport on the lines.
     */
    public void updatePOHForPosExport(Transaction pTrans, long pPurchaseOrderHeaderId) throws ServerArchipelException;

    /**
     * Processes stock delivery for the given plant process inside the caller's transaction.
     */
    public void processStockDelivery(Transaction pTrans, PlantProcess pPlantProcess) throws ServerArchipelException;

    /**
     * Returns the purchase order header used as the source for a stock transaction header of the
     * given work order.
     */
    public PurchaseOrderHeader getPOHForStockTransHeader(Transaction pTrans, WorkOrder pWorkOrder) throws ServerArchipelException;

    /**
     * Returns the type code of the purchase order header as an int.
     */
    public int getPOHType(Transaction pTrans, long pPurchaseOrderHeaderId) throws ServerArchipelException;

    /**
     * True when the supplier has a purchase order between pStart and pEnd.
     */
    public boolean checkPurchaseOrderForSupplier(Transaction pTrans, long pSupplierId, java.sql.Date pStart, java.sql.Date pEnd) throws ServerArchipelException;

    /**
     * Loads only the header fields needed for a purchase order line, not a full header.
     */
    public PurchaseOrderHeader getPOHMinimalInfoForPOLine(Transaction pTrans, long pPOLineId) throws ServerArchipelException;

    /**
     * True when the supplier with the given id is inactive.
     */
    public boolean isSupplierInactive(Transaction pTrans, long pohID) throws ServerArchipelException;

    /**
     * Returns the collection behind a search field; pCaller receives callbacks during the lookup.
     */
    public ArrayList getCollectionForSearchField(CallbackObject pCaller, Transaction pTrans, SelectionCriteria pSelection) throws ServerArchipelException;

    /**
     * Returns the work order linked as SDO to the given purchase order header.
     */
    public WorkOrder getSDOForPurchaseOrder(Transaction pTrans, long pPurchaseOrderHeaderId) throws ServerArchipelException;

    /**
     * Sums approved purchase order amounts for one employee over a period of pNoOfDays days
     * starting at pStart, within pYear.
     */
    public double getApprovedPOAmountPerPeriodEmployee(Transaction pTrans, long pEmployee, int pYear, java.sql.Date pStart, int pNoOfDays) throws ServerArchipelException;

    /**
     * Per table, there are also "imported purchase orders". In effect, this means that the company in which we work has to pay for vat for
     * ITEMS bought somewhere else in europe. In order to generate the journals for this in scuba, we'll create an additional purchase order,
     * while importing in cerberus (when creating a check-in purchase order). However, this temp purchase order is not valid for scuba, since
     * the pricing is 0, or wrong. Also, this purchase order, when creating invoices, needs to be changed in order to show parameters instead
     * of hardcoded garmentids. This is needed when allowing the user to export the garments to another contract. So this method will change
     * the GarmentIds, their direct PurchaseOrderLines and their InvoiceLine into parameters. This can be done on the same additional
     * purchase order created by importing purchase orders.
     *
     * @param pTrans the Transaction
     * @throws java.sql.SQLException is thrown when there's a problem with the database.
     */
    public void processImportContractPurchaseOrder(Transaction pTrans) throws java.sql.SQLException;

    /**
     * Returns the purchase order that matches the given invoice line, as an int.
     */
    public int getPurchaseOrder(Transaction pTrans, InvoiceLine pInvoiceLine) throws ServerArchipelException;

    /**
     * Per table, there are also "imported purchase orders". In effect, this means that the company in which we work has to pay for vat for
     * ITEMS bought somewhere else in europe. In order to generate the journals for this in scuba, we'll create an additional purchase order,
     * while importing in cerberus (when creating a check-in purchase order). However, this purchase order is not valid for scuba, since the
     * pricing is 0, or wrong. We'll have to change this. And this needs to be validated per garment invoiceline. So there's an onchange event,
     * which will only fire when the unitprice on the invoiceline has been changed. Per invoiceline, another garment will be assigned, and this
     * garment is directly on the additional purchase order. So a stored procedure will be used for this, and here's the logic:
     * <p/>
     * 1)  Customer-garment is changed on new (!) invoiceline on new (!) Invoice for a garment coming from a temp purchase order without a unitprice
     * 2)  execute stored procedure with invoiceLineId, customerId and garmentId
     * 3)  stored procedure: get purchaseOrderLine that references the new garmentId provided by calling "getPurchaseOrder()"
     * 4)  stored procedure: change unitprice on purchaseorderLine
     *
     * @param pTrans the Transaction
     * @param pPurchaseOrderLineId the Purchase Order Line Id
     * @throws ServerArchipelException is thrown when there's a problem with the database.
     */
    public void callCreatePOS(Transaction pTrans, long pPurchaseOrderLineId) throws ServerArchipelException;

    /**
     * Returns the confirm date of the given purchase order.
     */
    public java.sql.Date getConfirmDateForPurchaseOrder(Transaction pTrans, long pPurchaseOrderId) throws ServerArchipelException;

    /**
     * Finds a purchase order header that fits the requisition, priority and business unit.
     */
    public PurchaseOrderHeader getPOHForPurchaseRequisition(Transaction pTrans, PurchaseRequisition pPurchReq, OrderPriority pPrio, long pBusinessUnitId) throws ServerArchipelException;

    /**
     * Like getPOHMinimalInfoForPOLine, but returns only the stockroom-related header info.
     */
    public PurchaseOrderHeader getPOHMinimalStockroomInfoForPOLine(Transaction pTrans, long pPurchaseOrderLineId) throws ServerArchipelException;


	long getUnique(Transaction trans, PurchaseOrderHeader po) throws ServerArchipelException;
}
