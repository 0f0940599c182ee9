/*
 * Declares persistence for TemporaryRentStop rows kept per sdlID, adding a date query, bulk load
 * and store, and a ResultSet reader. The date query mirrors the one in the temporary delivery stop
 * delegate.
 */
package obvatia.dal.customer;

import java.sql.SQLException;
import java.sql.Date;
import java.sql.ResultSet;
import java.util.ArrayList;
import obvatia.bl.customer.TemporaryRentStop;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDTemporaryRentStop extends IPersistenceDelegate<TemporaryRentStop>
{
	// generated members
	public ArrayList allDatesFortemporaryRentStopForRent(Transaction trans, long customerID, long id, long sizeID, long fmID, long distributionPointID, Date date, Date date2) throws ServerArchipelException;

	public ArrayList loadAll(Transaction trans, long sdlID) throws ServerArchipelException;

	/**
	 * Throws java.sql.SQLException, which is checked, and fills the object passed in rather than
	 * returning one.
	 */
	public void readDataIntoObject(ResultSet rs, TemporaryRentStop obj, int idx) throws SQLException;

	public void storeAll(Transaction trans, long sdlID, ArrayList temporaryRentStops) throws ServerArchipelException;
}
