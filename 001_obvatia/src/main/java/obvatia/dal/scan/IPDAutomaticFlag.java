/*
 * Declares the contract for automatic flags. Besides generic persistence, it maps an event, given
 * as a string or as an int type and optionally per plant, to a flag, a flag ID or the automatic
 * flag itself. It also maps back from a flag ID and checks for a checkpoint scan flag per business
 * unit.
 */
package obvatia.dal.scan;

import obvatia.bl.garment.Flag;
import obvatia.bl.scan.AutomaticFlag;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDAutomaticFlag extends IPersistenceDelegate<AutomaticFlag>
{
	Flag getFlagForAutomaticFlag(Transaction trans_, String eventStr, long plantID_) throws ServerArchipelException;

	AutomaticFlag getAutomaticFlagForEventType(Transaction trans, int eventType, long plantID) throws ServerArchipelException;

	AutomaticFlag getAutomaticFlagForFlagID(Transaction trans, long flagID) throws ServerArchipelException;

	long getFlagIDForEventType(Transaction trans, int eventType) throws ServerArchipelException;

	long getFlagID_LinkedToAutomaticFlag(Transaction trans, long id) throws ServerArchipelException;

	boolean hasAutoFlagForCheckpointScan(Transaction trans, int eventType, long businessUnitID) throws ServerArchipelException;
}
