/*
 * Adds to LTXSortSessionLocContents persistence one query that returns typed location contents for
 * a sort session ID.
 */
package obvatia.dal.pwb;

import java.util.ArrayList;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import obvatia.bl.pwb.LTXSortSessionLocContents;
import obvatia.dal.IPersistenceDelegate;

public interface IPDLTXSortSessionLocContents extends IPersistenceDelegate<LTXSortSessionLocContents> {

	/**
	 * The result is a typed ArrayList.
	 */
	public ArrayList<LTXSortSessionLocContents> offLoadGetLocationsForSortDeviceScan(Transaction trans, long ltxSortSessionID) throws ServerArchipelException;

}
