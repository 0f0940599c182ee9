/*
 * Stores and queries temporary delivery stops of standard delivery lines in TEMPORARYDELIVERYSTOP.
 * The column list COLUMNS drives the insert, update and select texts, so its order, the bind order
 * of createOrStore and the read order of readDataIntoObject must stay the same. Queries go through
 * loadStops, which maps every row from column 1, and writes go through execute; both work on the
 * caller's transaction. The stop tests for a product line load, in SQL, the stops of the lines
 * active in the period. holds then decides in Java whether a stop covers a day by dates, by a
 * yearly week range or by year and week.
 */
package obvatia.dal.customer;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TemporaryDeliveryStop;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import org.springframework.stereotype.Repository;

/**
 * The temporary delivery stops of standard delivery lines (TEMPORARYDELIVERYSTOP). A stop holds a
 * date from its start to its end date, a week every year from its start to its end week (the range
 * may run over the year end), or a week from its start year and week to its end year and week.
 * Each of the three kinds can stop the rent as well (TEMPSTOPRENTFORDATE, TEMPSTOPRENTFORWEEK,
 * TEMPSTOPRENTFORYEARWEEK).
 */
@Repository
public class PDTemporaryDeliveryStop extends PersistenceDelegate<TemporaryDeliveryStop> implements IPDTemporaryDeliveryStop
{
	/**
	 * The key comes first; the constructor builds CREATE and STORE from index 1 on and puts the
	 * key last, while the select lists keep it first.
	 */
	private static final String[] COLUMNS = {"TEMPORARYDELIVERYSTOP_ID", "STANDARDDELIVERYLINE_ID", "STARTDATE", "ENDDATE",
			"TEMPORARYSTOPSTARTWEEK", "TEMPORARYSTOPENDWEEK", "YEARLYSTOPRETURNWEEK", "TEMPORARYSTOPSTARTYEAR", "TEMPSTOPSTARTWEEKFORYEAR",
			"TEMPORARYSTOPENDYEAR", "TEMPSTOPENDWEEKFORYEAR", "TEMPSTOPRENTFORDATE", "TEMPSTOPRENTFORWEEK", "TEMPSTOPRENTFORYEARWEEK",
			"SYSTEMUSER_ID", "TIMESTAMP"};

	// the stops of the product lines of a product, size and finishing method
	private static final String FROM_PRODUCT_LINE = " from TEMPORARYDELIVERYSTOP TDS, STANDARDDELIVERYLINE SDL, PRODUCTLISTPERDISTRIBPOINT PLPD, " +
			"DISTRIBUTIONPOINT DIP, DEPARTMENT DEP " +
			"where TDS.STANDARDDELIVERYLINE_ID = SDL.STANDARDDELIVERYLINE_ID " +
			"and SDL.PRODUCTLISTPERDISTRIBPOINT_ID = PLPD.PRODUCTLISTPERDISTRIBPOINT_ID " +
			"and PLPD.DISTRIBUTIONPOINT_ID = DIP.DISTRIBUTIONPOINT_ID and DIP.DEPARTMENT_ID = DEP.DEPARTMENT_ID " +
			"and PLPD.PRODUCT_ID = ? and PLPD.SIZEDEFINITION_ID = ? and PLPD.FINISHINGMETHOD_ID = ? ";

	public PDTemporaryDeliveryStop()
	{
		TABLENAME = "TEMPORARYDELIVERYSTOP";
		TABLENAME_ID = "TEMPORARYDELIVERYSTOP_ID";
		TABLE_FIELDS = fields("");
		StringBuilder insertColumns = new StringBuilder();
		StringBuilder updateColumns = new StringBuilder();
		// Starting at 1 skips the key. With 16 columns the insert names 15 columns plus the key
		// against 16 placeholders. The update sets 15 columns and takes the key as the 16th
		// parameter, so both take the same values in the same order.
		for (int i = 1; i < COLUMNS.length; i++)
		{
			insertColumns.append(COLUMNS[i]).append(", ");
			updateColumns.append(i > 1 ? ", " : "").append(COLUMNS[i]).append(" = ?");
		}
		CREATE = "insert into TEMPORARYDELIVERYSTOP (" + insertColumns + "TEMPORARYDELIVERYSTOP_ID) values (" + getParams(COLUMNS.length) + ")";
		STORE = "update TEMPORARYDELIVERYSTOP set " + updateColumns + " where TEMPORARYDELIVERYSTOP_ID = ?";
		LOAD = "select " + TABLE_FIELDS + "from TEMPORARYDELIVERYSTOP where TEMPORARYDELIVERYSTOP_ID = ?";
		REMOVE = "delete from TEMPORARYDELIVERYSTOP where TEMPORARYDELIVERYSTOP_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from TEMPORARYDELIVERYSTOP where TEMPORARYDELIVERYSTOP_ID = ? for update";
	}

	// the columns in the order readDataIntoObject reads them, with a trailing blank
	private static String fields(String alias)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < COLUMNS.length; i++)
			sb.append(i > 0 ? ", " : "").append(alias).append(COLUMNS[i]);
		// fields("TDS.") gives "TDS.TEMPORARYDELIVERYSTOP_ID, TDS.STANDARDDELIVERYLINE_ID, ...,
		// TDS.TIMESTAMP " for the joined queries, while fields("") gives the bare names.
		return sb.append(" ").toString();
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE, the key last.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, TemporaryDeliveryStop obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			id = getTableNextID(conn, "TEMPORARYDELIVERYSTOP");
			// Unlike the other columns the key is not bound here but at the end, where both CREATE
			// and STORE expect it.
			obj.setID(id);
		}
		stmt.setLong(idx++, obj.getStandardDeliveryLine().getID());
		stmt.setDate(idx++, obj.getStartDate());
		stmt.setDate(idx++, obj.getEndDate());
		stmt.setInt(idx++, obj.getTemporaryStopStartWeek());
		stmt.setInt(idx++, obj.getTemporaryStopEndWeek());
		stmt.setInt(idx++, obj.getYearlyStopReturnWeek());
		stmt.setInt(idx++, obj.getTemporaryStopStartYear());
		stmt.setInt(idx++, obj.getTempStopStartWeekForYear());
		stmt.setInt(idx++, obj.getTemporaryStopEndYear());
		stmt.setInt(idx++, obj.getTempStopEndWeekForYear());
		// The three rent flags are stored as "Y" or "N"; readDataIntoObject treats anything but
		// "Y", NULL included, as false.
		stmt.setString(idx++, obj.isTempStopRentForDate() ? "Y" : "N");
		stmt.setString(idx++, obj.isTempRentStopWeek() ? "Y" : "N");
		stmt.setString(idx++, obj.isTempRentStopYearWeek() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(idx++, now);
		stmt.setLong(idx++, id);
		int rows = stmt.executeUpdate();
		// an update that finds no row means the row was removed meanwhile
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, TemporaryDeliveryStop obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, TemporaryDeliveryStop obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, TemporaryDeliveryStop obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			// LOAD selects TABLE_FIELDS with the key first, so reading starts at column 1.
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
	public void readDataIntoObject(ResultSet rs, TemporaryDeliveryStop obj, int idx) throws SQLException
	{
		obj.setID(rs.getLong(idx++));
		obj.setStandardDeliveryLine(new StandardDeliveryLine(rs.getLong(idx++)));
		obj.setStartDate(rs.getDate(idx++));
		obj.setEndDate(rs.getDate(idx++));
		obj.setTemporaryStopStartWeek(rs.getInt(idx++));
		obj.setTemporaryStopEndWeek(rs.getInt(idx++));
		obj.setYearlyStopReturnWeek(rs.getInt(idx++));
		obj.setTemporaryStopStartYear(rs.getInt(idx++));
		obj.setTempStopStartWeekForYear(rs.getInt(idx++));
		obj.setTemporaryStopEndYear(rs.getInt(idx++));
		obj.setTempStopEndWeekForYear(rs.getInt(idx++));
		obj.setTempStopRentForDate("Y".equals(rs.getString(idx++)));
		obj.setTempRentStopWeek("Y".equals(rs.getString(idx++)));
		obj.setTempRentStopYearWeek("Y".equals(rs.getString(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
	}

	/**
	 * Binds the parameters in array order with setObject, runs the query and maps each row from
	 * column 1, so the sql must select fields(...) first. An SQLException goes to
	 * ExceptionHandlerServer.handle, and if that returns, the list built so far is returned.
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
				TemporaryDeliveryStop tds = new TemporaryDeliveryStop();
				readDataIntoObject(rs, tds, 1);
				list.add(tds);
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
		return loadStops(trans, "select " + TABLE_FIELDS + "from TEMPORARYDELIVERYSTOP where STANDARDDELIVERYLINE_ID = ? order by STARTDATE",
				new Object[] {Long.valueOf(sdlID)});
	}

	/**
	 * Opens its own transaction from the session for callers without one and always hands it back
	 * in finally; the null check covers a failure in getTransaction itself.
	 */
	public ArrayList loadAll(long sdlID) throws ServerArchipelException
	{
		Transaction trans = null;
		try
		{
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return loadAll(trans, sdlID);
		}
		finally
		{
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * Replaces the stops of the line by those of the list (but the ones flagged removed).
	 */
	public void storeAll(Transaction trans, long sdlID, ArrayList temporaryDeliveryStops) throws ServerArchipelException
	{
		// All stops of the line are deleted first, so a null list leaves the line with none, and
		// stops flagged 'D' are dropped simply by not being created again.
		execute(trans, "delete from TEMPORARYDELIVERYSTOP where STANDARDDELIVERYLINE_ID = ?", new Object[] {Long.valueOf(sdlID)});
		if (temporaryDeliveryStops == null)
			return;
		for (Iterator it = temporaryDeliveryStops.iterator(); it.hasNext();)
		{
			TemporaryDeliveryStop tds = (TemporaryDeliveryStop) it.next();
			if (tds.getDbFlag() == 'D')
				continue;
			// Every kept stop is re-pointed at sdlID and created anew through the inherited create
			// on the same transaction.
			tds.setStandardDeliveryLine(new StandardDeliveryLine(sdlID));
			create(trans, tds);
		}
	}

	private void execute(Transaction trans, String sql, Object[] params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = trans.getConnection().prepareStatement(sql);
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

	/**
	 * The ids (Long) of the date stops of the customer's lines of the product, size and finishing
	 * method that overlap the period.
	 */
	public ArrayList getOverlappingTemporaryDelStops(Transaction trans, long customerID, long productID, long sizeID, long fmID, Date startDate, Date endDate) throws ServerArchipelException
	{
		ArrayList ids = new ArrayList();
		// FROM_PRODUCT_LINE takes product, size and finishing method first, then the customer. The
		// overlap test puts endDate before startDate: a stop from day 1 to day 10 overlaps a
		// period from day 5 to day 20 because 1 <= 20 and 10 >= 5. Stops whose dates are NULL
		// never match.
		for (Iterator it = loadStops(trans, "select " + fields("TDS.") + FROM_PRODUCT_LINE + "and DEP.CUSTOMER_ID = ? " +
				"and TDS.STARTDATE <= ? and TDS.ENDDATE >= ?",
				new Object[] {Long.valueOf(productID), Long.valueOf(sizeID), Long.valueOf(fmID), Long.valueOf(customerID), endDate, startDate}).iterator(); it.hasNext();)
			ids.add(Long.valueOf(((TemporaryDeliveryStop) it.next()).getID()));
		return ids;
	}

	public void removeOverlappingTempStops(Transaction trans, ArrayList overlappingTempDelStop_ids) throws ServerArchipelException
	{
		// Each key is deleted by a statement of its own; a key that no longer has a row deletes
		// nothing and raises no error.
		for (Iterator it = overlappingTempDelStop_ids.iterator(); it.hasNext();)
			execute(trans, "delete from TEMPORARYDELIVERYSTOP where TEMPORARYDELIVERYSTOP_ID = ?", new Object[] {it.next()});
	}

	public void updateOverlappingTempDelStops(Transaction trans, ArrayList overlappingTempDelStop_ids, Date startDate, Date endDate) throws ServerArchipelException
	{
		// Each listed stop gets the new dates, the transaction's system user and a timestamp taken
		// afresh per row.
		for (Iterator it = overlappingTempDelStop_ids.iterator(); it.hasNext();)
			execute(trans, "update TEMPORARYDELIVERYSTOP set STARTDATE = ?, ENDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where TEMPORARYDELIVERYSTOP_ID = ?",
					new Object[] {startDate, endDate, Long.valueOf(trans.getSysUserID()), new Timestamp(System.currentTimeMillis()), it.next()});
	}

	/**
	 * The stops of the active lines of the product, size and finishing method (of the customer when
	 * customerID is above 0, of the distribution point when distributionPointID is above 0) in the period.
	 */
	private ArrayList loadStopsForProductLine(Transaction trans, long customerID, long productID, long sizeID, long fmID,
			long distributionPointID, Date startDate, Date endDate) throws ServerArchipelException
	{
		ArrayList params = new ArrayList();
		params.add(Long.valueOf(productID));
		params.add(Long.valueOf(sizeID));
		params.add(Long.valueOf(fmID));
		// The three placeholders of FROM_PRODUCT_LINE come first. Only the lines are limited to
		// the period, active on or before endDate and inactive on or after startDate; the stops
		// themselves are filtered afterwards by holds.
		String sql = "select " + fields("TDS.") + FROM_PRODUCT_LINE + "and SDL.DATEACTIVE <= ? and SDL.DATEINACTIVE >= ? ";
		params.add(endDate);
		params.add(startDate);
		// A value of 0 or less leaves the customer, or below the distribution point, unrestricted;
		// hasTemporaryDeliveryStop passes customer 0.
		if (customerID > 0)
		{
			sql += "and DEP.CUSTOMER_ID = ? ";
			params.add(Long.valueOf(customerID));
		}
		if (distributionPointID > 0)
		{
			sql += "and PLPD.DISTRIBUTIONPOINT_ID = ? ";
			params.add(Long.valueOf(distributionPointID));
		}
		return loadStops(trans, sql, params.toArray());
	}

	/**
	 * Whether the stop holds the date; forRent: only by a kind that stops the rent as well.
	 */
	private static boolean holds(TemporaryDeliveryStop tds, Date date, boolean forRent)
	{
		// A date stop needs both dates and holds the day when it lies between them, both ends
		// included; with forRent it also needs the rent flag for dates.
		if (tds.getStartDate() != null && tds.getEndDate() != null && (!forRent || tds.isTempStopRentForDate())
				&& ABSUtil.compareSQLDates(tds.getStartDate(), date) <= 0 && ABSUtil.compareSQLDates(tds.getEndDate(), date) >= 0)
			return true;
		int week = ABSUtil.getWeekNumber(date);
		// A week stop counts only when its start week is above 0.
		if (tds.getTemporaryStopStartWeek() > 0 && (!forRent || tds.isTempRentStopWeek()))
		{
			// Start 50 and end 3 hold weeks 50 and later plus weeks 1 to 3; start 10 and end 12
			// hold weeks 10 to 12 only.
			int start = tds.getTemporaryStopStartWeek();
			int end = tds.getTemporaryStopEndWeek();
			// a range over the year end (start week after end week) holds the weeks from the start on and up to the end
			if (start <= end ? (week >= start && week <= end) : (week >= start || week <= end))
				return true;
		}
		if (tds.getTemporaryStopStartYear() > 0 && (!forRent || tds.isTempRentStopYearWeek()))
		{
			// Year and week are folded into one number, year * 100 + week, so plain comparison
			// orders them: week 40 of year Y gives Y*100+40, and week 2 of Y+1 gives (Y+1)*100+2,
			// which is larger.
			int yearWeek = ABSUtil.getYearNumberOfWeek(date) * 100 + week;
			int from = tds.getTemporaryStopStartYear() * 100 + tds.getTempStopStartWeekForYear();
			// Without an end year the range is open and runs on without limit.
			int to = tds.getTemporaryStopEndYear() > 0 ? tds.getTemporaryStopEndYear() * 100 + tds.getTempStopEndWeekForYear() : Integer.MAX_VALUE;
			if (yearWeek >= from && yearWeek <= to)
				return true;
		}
		return false;
	}

	public boolean hasTemporaryDeliveryStop(Transaction trans, long productID, long sizeID, long fmID, long distributionPointID, Date date) throws ServerArchipelException
	{
		// The period is the single day, so only lines active on that day are loaded; any stop kind
		// counts, rent or not, for any customer.
		for (Iterator it = loadStopsForProductLine(trans, 0, productID, sizeID, fmID, distributionPointID, date, date).iterator(); it.hasNext();)
		{
			if (holds((TemporaryDeliveryStop) it.next(), date, false))
				return true;
		}
		return false;
	}

	public boolean hasTempDelStopForRent(Transaction trans, long customerID, long productID, long sizeID, long fmID, long distributionPointID, Date date) throws ServerArchipelException
	{
		// Works as hasTemporaryDeliveryStop does, but it is limited to the customer when that is
		// above 0, and only stops flagged to stop the rent count.
		for (Iterator it = loadStopsForProductLine(trans, customerID, productID, sizeID, fmID, distributionPointID, date, date).iterator(); it.hasNext();)
		{
			if (holds((TemporaryDeliveryStop) it.next(), date, true))
				return true;
		}
		return false;
	}

	/**
	 * The days of the period (as date strings, yyyy-mm-dd) on which a stop of the line stops the rent.
	 */
	public ArrayList allDatesForTemporaryDeliveryStopForRent(Transaction trans, long customerID, long productID, long sizeID, long fmID,
			long distributionPointID, Date startDate, Date endDate) throws ServerArchipelException
	{
		ArrayList dates = new ArrayList();
		ArrayList stops = loadStopsForProductLine(trans, customerID, productID, sizeID, fmID, distributionPointID, startDate, endDate);
		// Without stops no day can be held, so the day loop is skipped.
		if (stops.isEmpty())
			return dates;
		// Walks every day from startDate to endDate, both included; a startDate after endDate
		// gives an empty list.
		for (Date date = startDate; ABSUtil.compareSQLDates(date, endDate) <= 0; date = ABSUtil.getDatePlusDays(date, 1))
		{
			for (Iterator it = stops.iterator(); it.hasNext();)
			{
				if (holds((TemporaryDeliveryStop) it.next(), date, true))
				{
					dates.add(date.toString());
					// The first stop that holds the day is enough, so each day is listed once
					// however many stops cover it.
					break;
				}
			}
		}
		return dates;
	}

	/**
	 * Hands the incidental inventory file of the customer to the database procedure that imports
	 * it; the procedure writes its messages to the process job and commits its work itself.
	 */
	public void processReceiveIncidentalInventory(Transaction trans, String fileContents, long customerID, Date inventoryDate, int factor,
			int testRun, long absLogProcessJobID, long businessUnitID) throws ServerArchipelException
	{
		CallableStatement stmt = null;
		try
		{
			// The eight parameters go in the order of the procedure call; the last is the
			// transaction's system user, not an argument of this method.
			stmt = trans.getConnection().prepareCall("{call PACK_INCIDENTALINVENTORY.RECEIVEINCIDENTALINVENTORY(?, ?, ?, ?, ?, ?, ?, ?)}");
			int idx = 1;
			stmt.setString(idx++, fileContents);
			stmt.setLong(idx++, customerID);
			stmt.setDate(idx++, inventoryDate);
			stmt.setInt(idx++, factor);
			stmt.setInt(idx++, testRun);
			stmt.setLong(idx++, absLogProcessJobID);
			stmt.setLong(idx++, businessUnitID);
			stmt.setLong(idx++, trans.getSysUserID());
			stmt.execute();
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
