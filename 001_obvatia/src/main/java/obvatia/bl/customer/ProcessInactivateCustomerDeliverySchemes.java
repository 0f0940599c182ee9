/*
 * Ends the delivery arrangements of customers that are no longer active in the plant of a plant
 * process. run computes the date, user and timestamp once. It then runs two updates through
 * execute that share the INACTIVE_CUSTOMERS subquery: the first deactivates delivery schemes and
 * the second ends route stops as of today. Both are committed together on the transaction given.
 */
package obvatia.bl.customer;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The scheduled job that stops the deliveries of the customers of the plant that are no longer
 * active (inactive, or ended before today): their delivery schemes become inactive and their route
 * stops end today.
 */
public class ProcessInactivateCustomerDeliverySchemes
{
	// the customers of the plant of the process (by their default business unit) that are no
	// longer active: the plant and today as parameters
	private static final String INACTIVE_CUSTOMERS = "select C.CUSTOMER_ID from CUSTOMER C, BUSINESSUNIT BU where C.DEFAULTBUSINESSUNIT_ID = BU.BUSINESSUNIT_ID " +
			"and BU.PLANT_ID = ? and (C.ACTIVE = 'N' or C.DATEINACTIVE < ?)";

	private final Session session;
	private final Transaction trans;
	private final PlantProcess plantProcess;

	public ProcessInactivateCustomerDeliverySchemes(Session session, Transaction trans, PlantProcess plantProcess)
	{
		this.session = session;
		this.trans = trans;
		this.plantProcess = plantProcess;
	}

	public void run() throws ServerArchipelException
	{
		// Both statements use the same date and timestamp, so rows touched by one run carry
		// identical values.
		Date today = new Date(System.currentTimeMillis());
		long plantID = plantProcess.getPlant().getID();
		long sysUserID = trans.getSysUserID();
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// coalesce treats a null ACTIVE as active, so such schemes are switched off too; schemes
		// already at 'N' are skipped and keep their user and timestamp. The parameters are user
		// and time, then the plant and today for the subquery.
		execute("update CUSTOMERDELIVERYSCHEME set ACTIVE = 'N', SYSTEMUSER_ID = ?, TIMESTAMP = ? where coalesce(ACTIVE, 'Y') <> 'N' and CUSTOMER_ID in (" +
				INACTIVE_CUSTOMERS + ")", sysUserID, now, plantID, today);
		// Only stops without an end or ending after today are cut back to today; e.g. a stop that
		// ended yesterday stays as it is, while one ending next month now ends today. today is
		// bound twice, as the new value and in the comparison.
		execute("update ROUTESTOP set DATEINACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where (DATEINACTIVE is null or DATEINACTIVE > ?) and CUSTOMER_ID in (" +
				INACTIVE_CUSTOMERS + ")", today, sysUserID, now, today, plantID, today);
		// Commits on the caller's transaction, so any pending work of the caller is committed
		// along with both updates.
		trans.commit();
	}

	private void execute(String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = trans.getConnection().prepareStatement(sql);
			// Parameters are bound by position in the order passed, so the values must follow the
			// placeholders exactly; setObject leaves the SQL type to the driver based on the Java
			// type.
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
}
