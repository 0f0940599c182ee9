/*
 * Persistence contract for unique item images, typed on plain PersistentObject, adding a long
 * count of the images of one unique item ID.
 */
package obvatia.dal.scan;

import obvatia.bl.PersistentObject;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDUniqueItemImage extends IPersistenceDelegate<PersistentObject>
{
	long getNumberOfImages(Transaction trans, long uniqueItemID) throws ServerArchipelException;
}
