/*
 * Persistence contract for RaggedItem, adding a lookup by String primary ID within one business
 * unit, and a query that returns a finishing method as a bare long ID.
 */
package obvatia.dal.scan;

import java.util.List;
import obvatia.bl.scan.RaggedItem;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDRaggedItem extends IPersistenceDelegate<RaggedItem>
{
	RaggedItem getRaggedItem(Transaction trans, String primaryID, long businessUnitID) throws ServerArchipelException;

	long getFinishingMethodForRagged(Transaction trans, long raggedItemID) throws ServerArchipelException;
}
