/*
 * Adds to the generic SterilizerProcess delegate a remove keyed by sterilizer and treatment type
 * ids, and that remove takes no Transaction.
 */
package obvatia.dal.ors;

import obvatia.bl.ors.SterilizerProcess;
import obvatia.dal.IPersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

public interface IPDSterilizerProcess extends IPersistenceDelegate<SterilizerProcess> {

	public void remove(long sterilizerID, long treatmentTypeID) throws ServerArchipelException;

}
