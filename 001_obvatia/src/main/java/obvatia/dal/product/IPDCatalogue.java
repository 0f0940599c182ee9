/*
 * Persistence contract typed on the generic PersistentObject that adds a raw-list product query
 * for one catalogue ID.
 */
package obvatia.dal.product;

import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDCatalogue extends IPersistenceDelegate<PersistentObject>
{
	ArrayList getAllProductsByCatalogue(Transaction trans, long catalogueID) throws ServerArchipelException;
}
