package obvatia.dal.garment;

import java.sql.Timestamp;
import obvatia.bl.PersistentObject;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of purchase order stock transaction.
 */
public interface IPDPurchaseOrderStockTransaction extends IPersistenceDelegate<PersistentObject> {

	long getFirstReceptionSystemUserForPO(Transaction trans, long purchaseOrderID, Timestamp transactionTimestamp) throws ServerArchipelException;

	Timestamp getFirstReceptionTimestampForPO(Transaction trans, long purchaseOrderID) throws ServerArchipelException;

	long getLastReceptionSystemUserForPO(Transaction trans, long purchaseOrderID, Timestamp transactionTimestamp) throws ServerArchipelException;

	Timestamp getLastReceptionTimestampForPO(Transaction trans, long purchaseOrderID) throws ServerArchipelException;
}
