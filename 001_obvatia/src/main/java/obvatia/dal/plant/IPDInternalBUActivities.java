/*
 * Declares InternalBUActivities persistence with one extra lookup by activity and business unit.
 */
package obvatia.dal.plant;

import obvatia.bl.plant.InternalBUActivities;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.BusinessUnitActivities;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Persistence of InternalBUActivities (table INTERNALBUACTIVITIES).
 */
public interface IPDInternalBUActivities extends IPersistenceDelegate<InternalBUActivities>
{
	/**
	 * The activity id comes before the business unit id, in the same order that loadBUA of
	 * IPDBusinessUnitActivities uses.
	 */
	public ArrayList<InternalBUActivities> getAllInternalBUActivitiesForActivityAndBU(Transaction trans, long activityID, long businessUnitID) throws ServerArchipelException;
}
