/*
 * Maps rows of TEMPORARYRENTSTOP to TemporaryRentStop objects and back, through statements kept in
 * the inherited fields that the constructor sets. Create and store share one binder that fills the
 * markers in the common column order of CREATE and STORE. readDataIntoObject reads the
 * TABLE_FIELDS order for both the single-row load and the list queries of loadStops. storeAll
 * replaces all stops of a line by deleting them and recreating the kept ones, so every stop gets a
 * new key. The date query picks the stops that overlap a period on matching active lines, then
 * walks the period day by day.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TemporaryRentStop;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import org.springframework.stereotype.Repository;

/**
 * The temporary rent stops of standard delivery lines (TEMPORARYRENTSTOP): the rent of the line
 * stops from the start to the end date, both included.
 */
@Repository
public class PDTemporaryRentStop extends PersistenceDelegate<TemporaryRentStop> implements IPDTemporaryRentStop
{
	public PDTemporaryRentStop()
	{
		TABLENAME = "TEMPORARYRENTSTOP";
		TABLENAME_ID = "TEMPORARYRENTSTOP_ID";
		TABLE_FIELDS = "TEMPORARYRENTSTOP_ID, STANDARDDELIVERYLINE_ID, STARTDATE, ENDDATE, SYSTEMUSER_ID, TIMESTAMP ";
		// CREATE lists the key last, unlike TABLE_FIELDS, so its six markers line up with the five
		// values plus the where key of STORE, and createOrStore can bind both the same way.
		CREATE = "insert into TEMPORARYRENTSTOP (" +
				"STANDARDDELIVERYLINE_ID, STARTDATE, ENDDATE, SYSTEMUSER_ID, TIMESTAMP, TEMPORARYRENTSTOP_ID) values (" + getParams(6) + ")";
		STORE = "update TEMPORARYRENTSTOP set " +
				"STANDARDDELIVERYLINE_ID = ?, STARTDATE = ?, ENDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where TEMPORARYRENTSTOP_ID = ?";
		// TABLE_FIELDS starts with the key and ends with a space, so LOAD reads the key as column
		// 1 and "from" stays apart from the last column.
		LOAD = "select " + TABLE_FIELDS + "from TEMPORARYRENTSTOP where TEMPORARYRENTSTOP_ID = ?";
		REMOVE = "delete from TEMPORARYRENTSTOP where TEMPORARYRENTSTOP_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from TEMPORARYRENTSTOP where TEMPORARYRENTSTOP_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE, the key last.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, TemporaryRentStop obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			// The new key is taken before binding and put on obj at once, so the caller sees it
			// both in the return value and on the object.
			id = getTableNextID(conn, "TEMPORARYRENTSTOP");
			obj.setID(id);
		}
		// There is no null check here, so obj must carry a standard delivery line.
		stmt.setLong(idx++, obj.getStandardDeliveryLine().getID());
		stmt.setDate(idx++, obj.getStartDate());
		stmt.setDate(idx++, obj.getEndDate());
		stmt.setLong(idx++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(idx++, now);
		// The key always takes marker 6, which is the last inserted column in CREATE and the where
		// clause in STORE; before it, the line is at 1, start 2, end 3, user 4 and timestamp 5.
		stmt.setLong(idx++, id);
		int rows = stmt.executeUpdate();
		// an update that finds no row means the row was removed meanwhile
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		// The audit values reach obj only after executeUpdate returned and, for store, found a
		// row, so obj and the row hold the same timestamp.
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, TemporaryRentStop obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, TemporaryRentStop obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, TemporaryRentStop obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			readDataIntoObject(rs, obj, 1);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * Reads the columns of getTableFields from the column idx on.
	 */
	public void readDataIntoObject(ResultSet rs, TemporaryRentStop obj, int idx) throws SQLException
	{
		// The column order must match TABLE_FIELDS: key, line, start, end, user, timestamp. idx
		// lets a caller start at a later column; with idx 1, columns 1 to 6 are read.
		obj.setID(rs.getLong(idx++));
		obj.setStandardDeliveryLine(new StandardDeliveryLine(rs.getLong(idx++)));
		obj.setStartDate(rs.getDate(idx++));
		// An SQL NULL end date comes back as null, which the period query and the day walk treat
		// as a stop with no end.
		obj.setEndDate(rs.getDate(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
	}

	/**
	 * Binds params[i] to marker i + 1 and builds one stop per row; an SQLException goes to
	 * ExceptionHandlerServer.handle, and if that returns, the rows read so far are returned.
	 */
	private ArrayList loadStops(Transaction trans, String sql, Object[] params) throws ServerArchipelException
	{
		ArrayList list = new ArrayList();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				TemporaryRentStop trs = new TemporaryRentStop();
				readDataIntoObject(rs, trs, 1);
				list.add(trs);
			}
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	public ArrayList loadAll(Transaction trans, long sdlID) throws ServerArchipelException
	{
		return loadStops(trans, "select " + TABLE_FIELDS + "from TEMPORARYRENTSTOP where STANDARDDELIVERYLINE_ID = ? order by STARTDATE",
				new Object[] {Long.valueOf(sdlID)});
	}

	/**
	 * Replaces the stops of the line by those of the list (but the ones flagged removed).
	 */
	public void storeAll(Transaction trans, long sdlID, ArrayList temporaryRentStops) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = trans.getConnection().prepareStatement("delete from TEMPORARYRENTSTOP where STANDARDDELIVERYLINE_ID = ?");
			stmt.setLong(1, sdlID);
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
		// The delete above has already run, so a null list leaves the line with no stops at all.
		if (temporaryRentStops == null)
			return;
		for (Iterator it = temporaryRentStops.iterator(); it.hasNext();)
		{
			TemporaryRentStop trs = (TemporaryRentStop) it.next();
			// Stops flagged 'D' only need skipping, because the delete has already removed their
			// rows.
			if (trs.getDbFlag() == 'D')
				continue;
			trs.setStandardDeliveryLine(new StandardDeliveryLine(sdlID));
			// create takes a new key even for a stop that had one, and ties it to the sdlID set
			// just above.
			create(trans, trs);
		}
	}

	/**
	 * The days of the period (as date strings, yyyy-mm-dd) on which a rent stop of the customer's
	 * active lines of the product, size and finishing method on the distribution point holds.
	 */
	public ArrayList allDatesFortemporaryRentStopForRent(Transaction trans, long customerID, long productID, long sizeID, long fmID,
			long distributionPointID, Date startDate, Date endDate) throws ServerArchipelException
	{
		ArrayList dates = new ArrayList();
		// Parameters in order: customer, product, size, finishing method, distribution point; then
		// endDate and startDate so the line is active somewhere in the period; then endDate and
		// startDate so the stop overlaps it.
		ArrayList stops = loadStops(trans, "select TRS.TEMPORARYRENTSTOP_ID, TRS.STANDARDDELIVERYLINE_ID, TRS.STARTDATE, TRS.ENDDATE, TRS.SYSTEMUSER_ID, TRS.TIMESTAMP " +
				"from TEMPORARYRENTSTOP TRS, STANDARDDELIVERYLINE SDL, PRODUCTLISTPERDISTRIBPOINT PLPD, DISTRIBUTIONPOINT DIP, DEPARTMENT DEP " +
				"where TRS.STANDARDDELIVERYLINE_ID = SDL.STANDARDDELIVERYLINE_ID " +
				"and SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID " +
				"and PLPD.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID " +
				"and DEP.CUSTOMER_ID = ? and PLPD.PRODUCT_ID = ? and PLPD.SIZEDEFINITION_ID = ? and PLPD.FINISHINGMETHOD_ID = ? " +
				"and PLPD.DISTRIBUTIONPOINT_ID = ? and SDL.DATEACTIVE <= ? and SDL.DATEINACTIVE >= ? " +
				"and TRS.STARTDATE <= ? and (TRS.ENDDATE is null or TRS.ENDDATE >= ?)",
				new Object[] {Long.valueOf(customerID), Long.valueOf(productID), Long.valueOf(sizeID), Long.valueOf(fmID),
						Long.valueOf(distributionPointID), endDate, startDate, endDate, startDate});
		if (stops.isEmpty())
			return dates;
		for (Date date = startDate; ABSUtil.compareSQLDates(date, endDate) <= 0; date = ABSUtil.getDatePlusDays(date, 1))
		{
			for (Iterator it = stops.iterator(); it.hasNext();)
			{
				TemporaryRentStop trs = (TemporaryRentStop) it.next();
				// A day counts when some stop started on or before it and has no end or ends on or
				// after it, and the break adds each day once. For days 1 to 5 with stops 3–4 and
				// 4–open, the days 3, 4 and 5 are added, and 4 only once.
				if (ABSUtil.compareSQLDates(trs.getStartDate(), date) <= 0
						&& (trs.getEndDate() == null || ABSUtil.compareSQLDates(trs.getEndDate(), date) >= 0))
				{
					dates.add(date.toString());
					break;
				}
			}
		}
		return dates;
	}
}
