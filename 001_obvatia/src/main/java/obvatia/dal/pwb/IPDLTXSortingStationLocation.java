/*
 * Adds two sort-device queries to LTXSortingStationLocation persistence: one by sorting station
 * ID, one by sort session ID.
 */
package obvatia.dal.pwb;

import java.util.ArrayList;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.pwb.LTXSortingStationLocation;
import obvatia.dal.IPersistenceDelegate;

public interface IPDLTXSortingStationLocation extends IPersistenceDelegate<LTXSortingStationLocation> {

	public ArrayList getSortingstationLocationForSortDeviceScan(Transaction trans, long ltxSortingStationID) throws ServerArchipelException;
	/**
	 * Keyed by sort session ID, where the query above uses a sorting station ID.
	 */
	public ArrayList getAllSortingStationLocationsForDeviceScanInfo(Transaction trans, long sortSessionID) throws ServerArchipelException;

}
