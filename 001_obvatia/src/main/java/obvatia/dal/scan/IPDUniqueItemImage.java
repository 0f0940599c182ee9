package obvatia.dal.scan;

import obvatia.bl.PersistentObject;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDUniqueItemImage extends IPersistenceDelegate<PersistentObject>
{
	Object getNumberOfImages(Transaction trans, long id) throws ServerArchipelException;
}
