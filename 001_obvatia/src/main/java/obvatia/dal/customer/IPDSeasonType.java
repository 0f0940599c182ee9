/*
 * Declares persistence for SeasonType records, adding an existence check for plpc rows that use a
 * given season type.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.SeasonType;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDSeasonType extends IPersistenceDelegate<SeasonType>
{
	// generated members
	public boolean existsPLPCForSeasonType(Transaction trans, long seasonTypeID) throws ServerArchipelException;
}
