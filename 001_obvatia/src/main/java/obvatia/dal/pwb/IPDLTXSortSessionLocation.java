/*
 * Extends LTXSortSessionLocation persistence for sort-device scans. It lists locations per session
 * and client, and releases unused locations per session. It also offers a generic single-column
 * update.
 */
package obvatia.dal.pwb;

import java.util.ArrayList;

import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.pwb.LTXSortSessionLocation;
import obvatia.dal.IPersistenceDelegate;

public interface IPDLTXSortSessionLocation extends IPersistenceDelegate<LTXSortSessionLocation> {

	/**
	 * Takes the laundryServicesParticipant flag alongside the session and client IDs.
	 */
	public ArrayList getCollectionForProcessSortDeviceScan(Transaction trans, long ltxSortSessionID, long clientID, boolean laundryServicesParticipant) throws ServerArchipelException;
	public void releaseUnusedForSortDeviceScan(Transaction trans, long ltxSortSessionID) throws ServerArchipelException;

	/**
	 * Table and column are given as strings, and the value as an Object, for the row with the
	 * given ID.
	 */
	public void updateColumn(Transaction trans, String tableName, String columnName, long id, Object value) throws ServerArchipelException;

}
