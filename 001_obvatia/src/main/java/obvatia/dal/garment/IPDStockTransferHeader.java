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

	long getStockTransferHeaderID(Transaction trans, long purchaseOrderHeaderID) throws ServerArchipelException;

	StockTransferHeader verifyReferenceNrStockTransfer(Transaction trans, long referenceNr, long stockRoomId) throws ServerArchipelException;

	void updateQuantityReceivedForSDOPush(Transaction trans, long id) throws ServerArchipelException;
}
