/*
 * Delegate for count information, adding one lookup by workstation ID and dialog type to the
 * inherited operations.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.CountInfo;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDCountInfo extends IPersistenceDelegate<CountInfo> {

	public CountInfo getCountInfo(Transaction trans, long workstationID, int dialogType) throws ServerArchipelException;

}
