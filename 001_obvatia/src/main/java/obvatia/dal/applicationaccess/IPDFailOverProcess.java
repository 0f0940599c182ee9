/*
 * Delegate for fail-over processes, adding one call that removes every such process recorded for a
 * given application server ID.
 */
package obvatia.dal.applicationaccess;

import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.applicationaccess.FailOverProcess;
import obvatia.dal.IPersistenceDelegate;

public interface IPDFailOverProcess extends IPersistenceDelegate<FailOverProcess> {

	public void removeAllForApplicationServer(Transaction trans, long currentApplicationServerId) throws ServerArchipelException;

}
