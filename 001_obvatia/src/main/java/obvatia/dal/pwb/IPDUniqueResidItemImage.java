/*
 * Adds to image persistence, typed as PersistentObject, one count of images for an ID.
 */
package obvatia.dal.pwb;

import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.PersistentObject;
import obvatia.dal.IPersistenceDelegate;

public interface IPDUniqueResidItemImage extends IPersistenceDelegate<PersistentObject> {

	public int getNumberOfImages(Transaction trans, long id) throws ServerArchipelException;

}
