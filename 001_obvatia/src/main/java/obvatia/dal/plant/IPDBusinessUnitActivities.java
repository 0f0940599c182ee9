/*
 * Declares the child-list persistence of BusinessUnitActivities on top of IPDPOChild, plus lookups
 * by business unit and by activity within one business unit.
 */
package obvatia.dal.plant;

import obvatia.bl.plant.BusinessUnitActivities;
import obvatia.dal.IPDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Persistence of BusinessUnitActivities (table BUSINESSUNITACTIVITIES).
 */
public interface IPDBusinessUnitActivities extends IPDPOChild<BusinessUnitActivities>
{
	public ArrayList<BusinessUnitActivities> loadAll(Transaction trans, long businessUnitID) throws ServerArchipelException;

	/**
	 * Takes the activity id first, then the business unit id.
	 */
	public BusinessUnitActivities loadBUA(Transaction trans, long activityID, long businessUnitID) throws ServerArchipelException;
}
