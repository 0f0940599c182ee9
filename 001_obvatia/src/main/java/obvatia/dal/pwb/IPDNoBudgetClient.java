/*
 * Extends NoBudgetClient persistence with a typed query by client, parent and department IDs, and
 * a bulk store under one ID.
 */
package obvatia.dal.pwb;

import java.util.ArrayList;
import obvatia.bl.pwb.NoBudgetClient;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.pwb.NoBudgetClient;
import obvatia.dal.IPersistenceDelegate;

public interface IPDNoBudgetClient extends IPersistenceDelegate<NoBudgetClient> {

	public ArrayList<NoBudgetClient> getAllNoBudgetClient(Transaction trans, long clientID, long parentID, long departmentID) throws ServerArchipelException;

	/**
	 * The collection is typed only as Object.
	 */
	public void storeAll(Transaction trans, long id, Object allNoBudgetClients) throws ServerArchipelException;

}
