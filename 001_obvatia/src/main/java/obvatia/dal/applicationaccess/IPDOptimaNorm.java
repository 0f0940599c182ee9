/*
 * Adds to a delegate typed only on PersistentObject one lookup of the OptimaNorm rows for a single
 * plant and day ID.
 */
package obvatia.dal.applicationaccess;

import java.util.ArrayList;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.PersistentObject;
import obvatia.dal.IPersistenceDelegate;

public interface IPDOptimaNorm extends IPersistenceDelegate<PersistentObject> {

	public ArrayList getAllOptimaNormOnDay(Transaction trans, long plantID, long dayID) throws ServerArchipelException;

}
