/*
 * Declares lookups over the stock transactions of one purchase order. It returns the first and
 * last reception timestamps, and the system user tied to a reception at a given timestamp.
 */
package obvatia.dal.garment;

import java.sql.Timestamp;
import obvatia.bl.garment.PurchaseOrderStockTransaction;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of purchase order stock transaction.
 */
public interface IPDPurchaseOrderStockTransaction extends IPersistenceDelegate<PurchaseOrderStockTransaction> {

	/**
	 * Pairs with getFirstReceptionTimestampForPO, whose Timestamp result is the natural argument
	 * here; the user comes back as a long ID.
	 */
	long getFirstReceptionSystemUserForPO(Transaction trans, long purchaseOrderID, Timestamp transactionTimestamp) throws ServerArchipelException;

	Timestamp getFirstReceptionTimestampForPO(Transaction trans, long purchaseOrderID) throws ServerArchipelException;

	/**
	 * Mirrors the first-reception pair: getLastReceptionTimestampForPO supplies the Timestamp this
	 * lookup takes.
	 */
	long getLastReceptionSystemUserForPO(Transaction trans, long purchaseOrderID, Timestamp transactionTimestamp) throws ServerArchipelException;

	Timestamp getLastReceptionTimestampForPO(Transaction trans, long purchaseOrderID) throws ServerArchipelException;
}
