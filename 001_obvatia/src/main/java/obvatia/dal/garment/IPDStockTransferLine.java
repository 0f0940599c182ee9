/*
 * Adds one update of received quantity to the generic StockTransferLine delegate.
 */
package obvatia.dal.garment;

import java.util.ArrayList;
import obvatia.bl.garment.StockTransferLine;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

/**
 * Persistence of stock transfer line.
 */
public interface IPDStockTransferLine extends IPersistenceDelegate<StockTransferLine> {

	/**
	 * Works per line with an explicit int quantity, whereas the header method of the same name
	 * takes only an id.
	 */
	void updateQuantityReceivedForSDOPush(Transaction trans, long stockTransferLineID, int quantity) throws ServerArchipelException;
}
