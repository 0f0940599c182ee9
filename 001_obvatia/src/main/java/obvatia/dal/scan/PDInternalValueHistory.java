/*
 * Maps InternalValueHistory objects to rows of INTERNALVALUEHISTORY through the SQL strings the
 * constructor sets on the PersistenceDelegate base. loadInfo, create and store bind or read the
 * statement they are handed, in the column order of those strings. create and store both go
 * through createOrStore, which stamps the row with the caller's system user and the current time
 * and copies that time back to the object. getLastInternalValueHistory finds the key of the newest
 * matching row by year, week and key, then loads that row in full. removeForItemAndWeek deletes
 * one item's rows for one week.
 */
package obvatia.dal.scan;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.scan.InternalValueHistory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persistence of InternalValueHistory: the rows of table INTERNALVALUEHISTORY.
 */
@Repository
public class PDInternalValueHistory extends PersistenceDelegate<InternalValueHistory> implements IPDInternalValueHistory
{
	/**
	 * This column order fixes both the insert's parameter order and the indices loadInfo reads;
	 * the key is column 1, so reading starts at 2. YEAR is written quoted here and in every other
	 * statement of this class.
	 */
	private static final String FIELDS = "INTERNALVALUEHISTORY_ID, UNIQUEITEM_ID, NONUNIQUEITEM_ID, PERCENTAGE, \"YEAR\", WEEK, SYSTEMUSER_ID, TIMESTAMP";

	public PDInternalValueHistory()
	{
		TABLENAME = "INTERNALVALUEHISTORY";
		TABLENAME_ID = "INTERNALVALUEHISTORY_ID";
		CREATE = "insert into INTERNALVALUEHISTORY (" + FIELDS + ") values (" + getParams(8) + ")";
		LOAD = "select " + FIELDS + " from INTERNALVALUEHISTORY where INTERNALVALUEHISTORY_ID = ?";
		STORE = "update INTERNALVALUEHISTORY set UNIQUEITEM_ID = ?, NONUNIQUEITEM_ID = ?, PERCENTAGE = ?, \"YEAR\" = ?, WEEK = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INTERNALVALUEHISTORY_ID = ?";
		REMOVE = "delete from INTERNALVALUEHISTORY where INTERNALVALUEHISTORY_ID = ?";
	}

	@Override
	public String getDBColumnByProperty(String property)
	{
		// Only the two item properties are renamed to their key columns; any other name is
		// returned unchanged, so "week" comes back as "week" and must match a column on its own.
		if ("uniqueItem".equals(property))
			return "UNIQUEITEM_ID";
		if ("nonUniqueItem".equals(property))
			return "NONUNIQUEITEM_ID";
		return property;
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, InternalValueHistory obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int index = 2;
			// getLong reads a NULL key as 0, so a row of a non-unique item loads with uniqueItemID
			// 0, the same value createOrStore treats as absent.
			obj.setUniqueItemID(rs.getLong(index++));
			obj.setNonUniqueItemID(rs.getLong(index++));
			obj.setPercentage(rs.getDouble(index++));
			obj.setYear(rs.getInt(index++));
			obj.setWeek(rs.getInt(index++));
			obj.setSystemUserID(rs.getLong(index++));
			obj.setTimestamp(rs.getTimestamp(index++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, InternalValueHistory obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, InternalValueHistory obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	private long createOrStore(Connection conn, PreparedStatement stmt, InternalValueHistory obj, long sysUserID, boolean createOperation) throws Exception
	{
		long id = 0;
		int index = 1;
		if (createOperation)
		{
			// On create the new key is set on obj before binding, so the caller gets it both on
			// the object and as the return value; store returns 0.
			id = getTableNextID(conn, "INTERNALVALUEHISTORY");
			obj.setID(id);
			stmt.setLong(index++, id);
		}
		// an entry is of a unique item or of a non-unique item
		if (obj.getUniqueItemID() > 0)
			stmt.setLong(index++, obj.getUniqueItemID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		// A key of 0 or less is written as NULL, which loadInfo reads back as 0.
		if (obj.getNonUniqueItemID() > 0)
			stmt.setLong(index++, obj.getNonUniqueItemID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setDouble(index++, obj.getPercentage());
		stmt.setInt(index++, obj.getYear());
		stmt.setInt(index++, obj.getWeek());
		stmt.setLong(index++, sysUserID);
		// The stored time is this moment, not obj's own value, and it is copied onto obj only
		// after executeUpdate has succeeded.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		if (!createOperation)
			stmt.setLong(index++, obj.getID());
		int rows = stmt.executeUpdate();
		// An update that matched no row means the key is gone and raises NO_DATA_FOUND, as a
		// failed load does; an insert's count is not checked.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		obj.setTimestamp(now);
		return id;
	}

	@Override
	public InternalValueHistory getLastInternalValueHistory(Transaction trans, SelectionCriteria sc) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			String sql = "select INTERNALVALUEHISTORY_ID from INTERNALVALUEHISTORY";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sql += " where " + sqlWhere;
			// Newest year first, then newest week, then highest key, so the first row is the
			// latest entry: year 5 week 1 comes before year 4 week 52.
			sql += " order by \"YEAR\" desc, WEEK desc, INTERNALVALUEHISTORY_ID desc";
			stmt = trans.getConnection().prepareStatement(sql);
			// Variables are bound only when getSQLWhere produced a clause; when it returns null,
			// no where is added and nothing is bound.
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			if (!rs.next())
				return null;
			InternalValueHistory ivh = new InternalValueHistory(rs.getLong(1));
			// Only the key was selected, so the full row is read by a second LOAD in the same
			// transaction.
			loadInfo(trans, ivh);
			return ivh;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// Reached only when ExceptionHandlerServer.handle returns instead of throwing.
		return null;
	}

	@Override
	public void removeForItemAndWeek(Transaction trans, long uniqueItemID, long nonUniqueItemID, int year, int week) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			// A positive uniqueItemID chooses the unique-item column and nonUniqueItemID is
			// ignored; otherwise nonUniqueItemID is matched, so (0, 17, y, 3) deletes the
			// NONUNIQUEITEM_ID 17 rows of week 3 of year y.
			stmt = trans.getConnection().prepareStatement("delete from INTERNALVALUEHISTORY where "
					+ (uniqueItemID > 0 ? "UNIQUEITEM_ID = ?" : "NONUNIQUEITEM_ID = ?") + " and \"YEAR\" = ? and WEEK = ?");
			stmt.setLong(1, uniqueItemID > 0 ? uniqueItemID : nonUniqueItemID);
			stmt.setInt(2, year);
			stmt.setInt(3, week);
			stmt.executeUpdate();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
}
