package obvatia.dal;

import obvatia.exceptions.ServerArchipelException;

/**
 * The selection criteria that the users keep for their screens.
 */
public interface IPDSelectionCriteria
{
	/**
	 * Deletes the selection criteria kept for the system user.
	 */
	public void removeRecordsForSystemUser(Transaction trans, long systemUserID) throws ServerArchipelException;
}
