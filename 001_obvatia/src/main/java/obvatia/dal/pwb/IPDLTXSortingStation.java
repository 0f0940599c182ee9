/*
 * Adds to LTXSortingStation persistence one lookup that returns a row and position code for a scan
 * within a sort session.
 */
package obvatia.dal.pwb;

import obvatia.bl.pwb.URIScanInfo;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.pwb.LTXSortingStation;
import obvatia.dal.IPersistenceDelegate;

public interface IPDLTXSortingStation extends IPersistenceDelegate<LTXSortingStation> {

	/**
	 * Takes a URIScanInfo object and a session ID, and returns both codes in one String.
	 */
	public String loadRowCodeAndPositionCode(Transaction trans, URIScanInfo usi, long ltxsortsessionID) throws ServerArchipelException;

}
