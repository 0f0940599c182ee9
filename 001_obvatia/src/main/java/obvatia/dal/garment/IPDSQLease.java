package obvatia.dal.garment;

import obvatia.bl.garment.SQLease;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of sqlease.
 */
public interface IPDSQLease extends IPersistenceDelegate<SQLease> {

	long getUnique(Transaction trans, SQLease sq) throws ServerArchipelException;

	void getLinesToInvoiceForCustomer(Transaction trans, long id, long id2) throws ServerArchipelException;
}
