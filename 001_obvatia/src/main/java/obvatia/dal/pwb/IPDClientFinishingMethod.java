/*
 * Handles per-client finishing methods as child records typed only as PersistentObject. It loads
 * them by client and removes one by client and method ID.
 */
package obvatia.dal.pwb;

import java.util.ArrayList;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.PersistentObject;
import obvatia.dal.IPDPOChild;

public interface IPDClientFinishingMethod extends IPDPOChild<PersistentObject> {

	/**
	 * Takes no Transaction.
	 */
	public ArrayList loadAll(long clientID) throws ServerArchipelException;
	public void remove(Transaction trans, long clientID, long finishingMethodID) throws ServerArchipelException;
}
