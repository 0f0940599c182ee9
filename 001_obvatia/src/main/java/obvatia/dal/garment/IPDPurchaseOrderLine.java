package obvatia.dal.garment;

import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.dal.IPDPOChild;
import obvatia.dal.Transaction;
import obvatia.dto.garment.DTOPurchaseOrderLine;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.util.ArrayList;
import java.util.List;

/**
 * Persistence delegate for PurchaseOrderLine; lines are children of a purchase order header
 * through IPDPOChild.
 */
public interface IPDPurchaseOrderLine extends IPDPOChild<PurchaseOrderLine> {

    /**
     * Redefinition of loadAll, in order to sort the purchaseorderlines by their id
     *
     * @param pTrans       the Transaction
     * @param pParentIndex the parentIndex
     * @return the ArrayList
     * @throws ServerArchipelException is thrown when there's a problem with the database.
     */
    @Override
    public ArrayList loadAll(Transaction pTrans, long pParentIndex) throws ServerArchipelException;

    /**
     * Returns the export information for one purchase order line, as a work order line.
     */
    public WorkOrderLine getExportInformation(Transaction pTrans, long pPurchaseOrderLineId) throws ServerArchipelException;

    /**
     * Returns lines matching the selection; orderByLineID orders them by line id instead of by
     * product and size sequence.
     */
    public ArrayList getCollection(Transaction pTrans, SelectionCriteria sc, boolean orderByLineID) throws ServerArchipelException;

    /**
     * Sums the quantity ordered over matching lines, excluding direct lines.
     */
    public long getSumOrderedNotDirect(Transaction pTrans, SelectionCriteria sc) throws ServerArchipelException;

    /**
     * True while the header still has at least one line that is not completed.
     */
    public boolean existsLinesNotCompleted(Transaction pTrans, long pPurchaseOrderHeaderId) throws ServerArchipelException;

    /**
     * Sets the ordered quantity for direct issue and returns an int result from the update.
     */
    public int updateQuantityOrderedDirectIssue(Transaction pTrans, long pPurchaseOrderLineId, int pQuantity) throws ServerArchipelException;

    /**
     * This method returns all lines that have to be exported to Redkap for lines of a certain purchase order
     *
     * @param pTrans       the Transaction
     * @param purchaseOrderID  the purchase order id
     * @param fileLayout the file layout
     * @return the ArrayList
     * @throws ServerArchipelException is thrown when there's a problem with the database.
     */
    public ArrayList<PurchaseOrderLine> getLinesForRedKapVFastExport(Transaction pTrans, long purchaseOrderID, byte fileLayout) throws ServerArchipelException;

    /**
     * Checks whether an active purchase order line exists for the given supplier product.
     *
     * @param pTrans             the Transaction
     * @param pSupplierProductId the SupplierProductId
     * @return true if such a line exists
     * @throws ServerArchipelException is thrown when there's a problem with the database.
     */
    public boolean existsActivePOLForSupplierProduct(Transaction pTrans, long pSupplierProductId) throws ServerArchipelException;

    /**
     * Writes the tax codes of the given lines; pairs with checkIfExistsPOLWithoutTaxCodes on the
     * header.
     */
    public void updateTaxeCodes(Transaction pTrans, ArrayList pLines) throws ServerArchipelException;

    /**
     * Updates the line's POS export status; used together with updatePOHForPosExport on the
     * header.
     */
    public void updatePOLForPosExport(Transaction pTrans, PurchaseOrderLine pol) throws ServerArchipelException;

    /**
     * Returns lines for the Kardex shuttle export; poID limits the selection to the lines of that
     * purchase order.
     */
    public ArrayList getPurchaseOrderLinesForExportKardexShuttle(Transaction pTrans, long poID) throws ServerArchipelException;

    /**
     * Sets the cancelled quantity of one line.
     */
    public void updateQuantityCancelled(Transaction pTrans, long pPurchaseOrderLineId, int pQuantity) throws ServerArchipelException;

    /**
     * Sums the quantity ordered with priority for the given stockroom.
     */
    public long getQtyOrderedWithPriorityForSRPG(Transaction pTrans, long srpgID) throws ServerArchipelException;

    /**
     * Updates the cancelled quantity for deliver-from-stock and returns an int result from the
     * update.
     */
    public int updateQuantityCancelledDeliverFromStock(Transaction pTrans, long pPurchOrderLineId, int qty) throws ServerArchipelException;

    /**
     * Returns the purchase order number of the header that owns the given line.
     */
    public long getPurchaseOrderNumber(Transaction pTrans, long pPurchaseOrderLineId) throws ServerArchipelException;

    /**
     * Updates the line quantity for the given wearer level.
     */
    public void updateQuantity(Transaction pTrans, long pPurchaseOrderLineId, String column, int pQuantity) throws ServerArchipelException;

    /**
     * True when only one purchase order line references the garment.
     */
    public boolean isPOlineUnique(Transaction pTrans, long lineID) throws ServerArchipelException;

    /**
     * Returns lines of the given purchase order that can be checked in; showIncomplete controls
     * whether lines already fully received or cancelled are included.
     */
    public List<DTOPurchaseOrderLine> getCollectionForCheckInItemsFromPO(Transaction pTrans, long purchaseOrderHeaderID, boolean showIncomplete) throws ServerArchipelException;

    /**
     * Like getCollectionForCheckInItemsFromPO, but for internal purchase orders.
     */
    public List<DTOPurchaseOrderLine> getCollectionForCheckInItemsFromInternalPO(Transaction pTrans, long purchaseOrderHeaderID, boolean showIncomplete) throws ServerArchipelException;

    /**
     * Get all PurchaseOrderLine for this POH, where for all of them a direct WorkOrder can be made.
     *
     * @param pTrans            the Transaction
     * @param pPurchOrderHeader the PurchOrderHeader
     * @return the ArrayList
     * @throws ServerArchipelException is thrown when there's a problem with the database.
     */
    public ArrayList<PurchaseOrderLine> getPurchaseOrderLineForPOH(Transaction pTrans, long pPurchOrderHeader) throws ServerArchipelException;

    /**
     * Loads the modifications of the line into pPol, changing the object that was passed in.
     */
    public void loadModificationsForPOL(Transaction pTran, PurchaseOrderLine pPol) throws ServerArchipelException;

}
