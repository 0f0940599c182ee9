/*
 * Persistence contract for InternalValueHistory. Reading goes through a SelectionCriteria and
 * gives at most one entry. Removal identifies the item by either a unique or a non-unique item ID,
 * plus an int year and week, so no entry object has to be loaded first.
 */
package obvatia.dal.scan;

import obvatia.bl.scan.InternalValueHistory;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

public interface IPDInternalValueHistory extends IPersistenceDelegate<InternalValueHistory>
{
	/**
	 * The latest entry (by year and week) of those the criteria select, or null.
	 */
	public InternalValueHistory getLastInternalValueHistory(Transaction trans, SelectionCriteria sc) throws ServerArchipelException;

	/**
	 * Deletes the entry of the unique item (or, with uniqueItemID -1, of the non-unique item) of
	 * the week, before the calculation writes it again.
	 */
	public void removeForItemAndWeek(Transaction trans, long uniqueItemID, long nonUniqueItemID, int year, int week) throws ServerArchipelException;
}
