package obvatia.dal.scan;

import obvatia.bl.scan.RaggedItem;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDRaggedItem extends IPersistenceDelegate<RaggedItem>
{
	Object getFinishingMethodForRagged(Transaction trans, long id) throws ServerArchipelException;

	RaggedItem getRaggedItem(Transaction trans, String string, long businessUnitID) throws ServerArchipelException;
}
