/*
 * Persistence contract for CGPSortBoxUniqueItem: the generic delegate operations plus
 * removeRecords, which takes a table name and two column names, each with a long value, and
 * returns a plain Object.
 */
package obvatia.dal.scan;

import obvatia.bl.scan.CGPSortBoxUniqueItem;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDCGPSortBoxUniqueItem extends IPersistenceDelegate<CGPSortBoxUniqueItem>
{
	Object removeRecords(Transaction trans, String tableName, String columnName, long value, String columnName2, long value2) throws ServerArchipelException;
}
