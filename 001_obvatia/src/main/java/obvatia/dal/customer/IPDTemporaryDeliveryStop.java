/*
 * Declares persistence for TemporaryDeliveryStop rows kept per sdlID, adding date and overlap
 * queries, bulk load and store, and removal or update of overlapping stops. Overlap handling is
 * split across three methods that pass a raw ArrayList of ids between them: one query returns the
 * overlaps, then those ids go to the remove or update method. Dates are java.sql.Date.
 */
package obvatia.dal.customer;

import java.sql.SQLException;
import java.sql.Date;
import java.sql.ResultSet;
import java.util.ArrayList;
import obvatia.bl.customer.TemporaryDeliveryStop;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDTemporaryDeliveryStop extends IPersistenceDelegate<TemporaryDeliveryStop>
{
	// generated members
	public ArrayList allDatesForTemporaryDeliveryStopForRent(Transaction trans, long customerID, long id, long sizeID, long fmID, long distributionPointID, Date date, Date date2) throws ServerArchipelException;

	public ArrayList getOverlappingTemporaryDelStops(Transaction trans, long customerID, long productID, long sizeID, long fmID, Date date, Date date2) throws ServerArchipelException;

	/**
	 * Overloaded in purpose with hasTemporaryDeliveryStop below, which drops the customerID and
	 * takes a long id in the product position.
	 */
	public boolean hasTempDelStopForRent(Transaction trans, long customerID, long productID, long sizeID, long fmID, long distributionPointID, Date date) throws ServerArchipelException;

	public boolean hasTemporaryDeliveryStop(Transaction trans, long id, long sizeID, long fmID, long distributionPointID, Date date) throws ServerArchipelException;

	public ArrayList loadAll(Transaction trans, long sdlID) throws ServerArchipelException;

	/**
	 * Overloaded with the previous loadAll but has no Transaction parameter.
	 */
	public ArrayList loadAll(long sdlID) throws ServerArchipelException;

	/**
	 * Receives the whole file contents as one String together with an int factor, an int testRun
	 * and two further ids, and returns void.
	 */
	public void processReceiveIncidentalInventory(Transaction trans, String fileContents, long customerID, Date inventoryDate, int factor, int testRun, long absLogProcessJobID, long id) throws ServerArchipelException;

	/**
	 * Throws SQLException, not ServerArchipelException, and fills the object passed in rather than
	 * returning one.
	 */
	public void readDataIntoObject(ResultSet rs, TemporaryDeliveryStop obj, int idx) throws SQLException;

	/**
	 * Takes the ids of overlapping stops as a raw ArrayList, the same shape
	 * getOverlappingTemporaryDelStops returns.
	 */
	public void removeOverlappingTempStops(Transaction trans, ArrayList overlappingTempDelStop_ids) throws ServerArchipelException;

	public void storeAll(Transaction trans, long sdlID, ArrayList temporaryDeliveryStops) throws ServerArchipelException;

	/**
	 * Takes the same raw id list as the remove method, plus two dates.
	 */
	public void updateOverlappingTempDelStops(Transaction trans, ArrayList overlappingTempDelStop_ids, Date date, Date date2) throws ServerArchipelException;
}
