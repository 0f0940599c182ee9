/*
 * Declares the persistence contract for DefResidualValueScheme, with a lookup of the default id by
 * marketSegmentID and productGroupID and a load per segment.
 */
package obvatia.dal.customer;

import java.util.ArrayList;
import obvatia.bl.customer.DefResidualValueScheme;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDDefResidualValueScheme extends IPersistenceDelegate<DefResidualValueScheme>
{
	// generated members
	public long getDefaultResidualValueID(Transaction trans, long marketSegmentID, long productGroupID) throws ServerArchipelException;

	/**
	 * Returns a raw ArrayList, so the caller casts each element.
	 */
	public ArrayList loadAll(Transaction trans, long marketSegmentID) throws ServerArchipelException;
}
