/*
 * Declares the contract for batch job contents. Beyond generic persistence, it lists contents for
 * a delivery note and date, returns a planned delivery date per batch, department and customer,
 * and checks for further contents. It also updates one column and returns a String from
 * useAtAnotherWorkstation.
 */
package obvatia.dal.scan;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.scan.BatchJobContent;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDBatchJobContent extends IPersistenceDelegate<BatchJobContent>
{
	ArrayList getAllBatchJobContentsForDeliveryNote(Transaction transaction, long id, Date date) throws ServerArchipelException;

	Date getPlannedDeliveryDate(Transaction trans, long batchID, long departmentID, long customerID) throws ServerArchipelException;

	boolean hasAnotherBatchJobContent(Transaction trans, long id) throws ServerArchipelException;

	Object updateColumn(Transaction transaction, String tableName, String columnName, long id, int value, int sqlType) throws ServerArchipelException;

	String useAtAnotherWorkstation(Transaction trans, long id) throws ServerArchipelException;
}
