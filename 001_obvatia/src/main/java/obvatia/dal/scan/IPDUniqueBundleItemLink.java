/*
 * Persistence contract for UniqueBundleItemLink, adding one update that takes a unique item ID and
 * a unique bundle ID.
 */
package obvatia.dal.scan;

import obvatia.bl.scan.UniqueBundleItemLink;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDUniqueBundleItemLink extends IPersistenceDelegate<UniqueBundleItemLink>
{
	void updateUniqueItem(Transaction trans, long uniqueItemID, long uniqueBundleID) throws ServerArchipelException;
}
