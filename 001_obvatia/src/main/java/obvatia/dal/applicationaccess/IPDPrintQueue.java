/*
 * Adds to the PrintQueue delegate two operations: updating one column picked by table and column
 * name for a row ID, and marking one queue entry processed by ID.
 */
package obvatia.dal.applicationaccess;

import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.applicationaccess.PrintQueue;
import obvatia.dal.IPersistenceDelegate;

public interface IPDPrintQueue extends IPersistenceDelegate<PrintQueue> {

	public void updateColumn(Transaction trans, String tableName, String columnName, long id, Object value) throws ServerArchipelException;
	public void setPrintQueueToProcessed(Transaction trans, long id) throws ServerArchipelException;

}
