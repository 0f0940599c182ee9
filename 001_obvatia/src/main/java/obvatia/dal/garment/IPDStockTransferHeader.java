/*
 * Declares StockTransferHeader lookups and one update. A header can be found by work order id, by
 * purchase order id, or by reference number within a stock room. The received quantity has a
 * header-level update that pairs with the per-line one in IPDStockTransferLine.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.StockTransferHeader;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of stock transfer header.
 */
public interface IPDStockTransferHeader extends IPersistenceDelegate<StockTransferHeader> {

	StockTransferHeader getStockTransferHeaderForWorkOrder(Transaction trans, long workOrderID) throws ServerArchipelException;

	/**
	 * Returns only the header id as a primitive long, not a loaded StockTransferHeader.
	 */
	long getStockTransferHeaderID(Transaction trans, long purchaseOrderHeaderID) throws ServerArchipelException;

	/**
	 * Matches a reference number within one stock room and returns the header object, not a
	 * boolean.
	 */
	StockTransferHeader verifyReferenceNrStockTransfer(Transaction trans, long referenceNr, long stockRoomId) throws ServerArchipelException;

	/**
	 * Takes only the header id and no quantity, unlike the method of the same name in
	 * IPDStockTransferLine.
	 */
	void updateQuantityReceivedForSDOPush(Transaction trans, long id) throws ServerArchipelException;

	/** The transfer of the internal purchase order to its stock room of the business unit; null when none. */
	StockTransferHeader getStockTransferHeaderForPurchaseOrder(Transaction trans, long businessUnitID, long stockRoomID, long purchaseOrderID) throws ServerArchipelException;
}
