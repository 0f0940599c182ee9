/*
 * Static statement steps: binding keys, finishing inserts and updates, reading one row, running
 * updates and count or single-value queries, and the price ratification lists. Methods that take a
 * Transaction prepare their statement on its connection, close statement and result set in finally
 * and pass any SQLException to ExceptionHandlerServer.handle; the value after the catch (0, false,
 * -1 or the list so far) is returned only when handle returns. The others throw SQLException to
 * the caller, which owns the statement.
 */
package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.PersistentObject;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dto.customer.DTOPriceRatification;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The statement steps that the persistence delegates of the customer, billing and delivery areas
 * share.
 */
public final class StatementPDHelper
{
	/**
	 * No instances; all members are static.
	 */
	private StatementPDHelper()
	{
	}

	/**
	 * Binds the key of the persistent object, NULL when there is none.
	 */
	public static void setID(PreparedStatement stmt, int idx, Object po) throws SQLException
	{
		// Only a negative key counts as none: -1 binds NULL, 0 binds 0. An object that is not a
		// PersistentObject fails in the cast.
		if (po == null || ((PersistentObject) po).getID() < 0)
			stmt.setNull(idx, Types.NUMERIC);
		else
			stmt.setLong(idx, ((PersistentObject) po).getID());
	}

	/**
	 * Ends a createOrStore whose columns are bound up to idx: binds the user and the time (for an
	 * update the key after them, in its where clause) and runs the statement. An update that finds
	 * no row means the row was removed meanwhile; the object takes the user and time written.
	 */
	public static void executeCreateOrStore(PreparedStatement stmt, int idx, PersistentObject obj, long id, long sysUserID, boolean createOperation)
			throws SQLException
	{
		// idx is the first marker after the columns; user and time take it and the next, and an
		// update takes the key last for its where clause.
		stmt.setLong(idx++, sysUserID);
		// One time is bound and later put on the object, so object and row hold the same value.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(idx++, now);
		if (!createOperation)
			stmt.setLong(idx++, id);
		int rows = stmt.executeUpdate();
		// The count is checked only for updates; an insert that fails throws from executeUpdate.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		// Set only after the statement has run, so a failure leaves the object's user and time
		// unchanged.
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
	}

	/**
	 * The row of the key that the statement (LOAD) selects, the result set on it; NO_DATA_FOUND
	 * when there is none. The caller closes the result set.
	 */
	public static ResultSet queryRow(PreparedStatement stmt, long id) throws SQLException
	{
		// The key binds marker 1, so the statement must have it as its first marker.
		stmt.setLong(1, id);
		ResultSet rs = stmt.executeQuery();
		if (!rs.next())
		{
			// Closed here because on this path the caller never receives it.
			DbUtils.close(rs);
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		return rs;
	}

	/**
	 * Runs the statement with the parameters (a null one bound as NULL of nullType); the number of
	 * rows it changed.
	 */
	public static int execute(Transaction trans, String sql, Object[] params, int nullType) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = trans.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
			{
				// setObject cannot tell a type for null, so every null parameter is bound with
				// nullType, the same for all of them.
				if (params[i] == null)
					stmt.setNull(i + 1, nullType);
				else
					stmt.setObject(i + 1, params[i]);
			}
			return stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
		return 0;
	}

	/**
	 * Whether the count query (select count(*) ...) with the parameters counts a row.
	 */
	public static boolean counts(Transaction trans, String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			// False both when there is no row and when the count is 0.
			return rs.next() && rs.getInt(1) > 0;
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * Runs the insert, update or delete with its parameters in order; the number of rows.
	 */
	public static int update(Transaction trans, String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = trans.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			return stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
			// Reached only when handle returns.
			return 0;
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/**
	 * The first column of the first row of the query as a long, its parameters in order; -1 when
	 * there is no row or the value is null.
	 */
	public static long selectLong(Transaction trans, String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			if (rs.next())
			{
				long value = rs.getLong(1);
				// -1 sets no value apart from a real 0: max over no rows gives NULL and so -1,
				// while a row holding 0 gives 0.
				return rs.wasNull() ? -1L : value;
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
		return -1L;
	}

	/**
	 * The values of the first column of the query, its parameters in order.
	 */
	public static ArrayList<Long> selectLongs(Transaction trans, String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> values = new ArrayList<Long>();
		try
		{
			stmt = trans.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			while (rs.next())
				values.add(rs.getLong(1));
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return values;
	}

	/**
	 * The prices of the price table (alias A) that wait for ratification (no ratification user
	 * yet), by start date: joined by the from and where parts given (the owner's key, then the
	 * currency twice, as their markers).
	 */
	public static List<DTOPriceRatification> pricesForRatification(Transaction trans, String table, String fromAndWhere, long ownerID, long currencyID)
			throws ServerArchipelException
	{
		ArrayList<DTOPriceRatification> result = new ArrayList<DTOPriceRatification>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The SQL is "select ... from <table> A," followed by fromAndWhere, so that part must
			// name further tables and a where clause with exactly three markers: owner key, then
			// currency twice. The key column of the table must be named <table>_ID.
			stmt = trans.getConnection().prepareStatement("select A." + table + "_ID, A.PRICE, A.STARTDATE, A.RATIFICATIONSTARTDATE from " + table + " A,"
					+ fromAndWhere + " and A.RATIFICATIONUSER_ID is null order by A.STARTDATE");
			stmt.setLong(1, ownerID);
			stmt.setLong(2, currencyID);
			stmt.setLong(3, currencyID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				DTOPriceRatification dto = new DTOPriceRatification();
				dto.setTableName(table);
				dto.setPriceID(rs.getLong(1));
				dto.setPrice(rs.getDouble(2));
				dto.setStartDate(rs.getDate(3));
				dto.setRatificationStartDate(rs.getDate(4));
				result.add(dto);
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
		return result;
	}

	/**
	 * The prices are ratified by the user, now.
	 */
	public static void confirmRatification(Transaction trans, List<DTOPriceRatification> prices, long userID) throws ServerArchipelException
	{
		// One time for all prices ratified in the call.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		for (DTOPriceRatification p : prices)
			update(trans, "update " + p.getTableName() + " set RATIFICATIONUSER_ID = ?, RATIFICATIONTIMESTAMP = ? where " + p.getTableName() + "_ID = ?",
					Long.valueOf(userID), now, Long.valueOf(p.getPriceID()));
	}

	/**
	 * The prices that are not ratified are removed.
	 */
	public static void deleteForRatification(Transaction trans, List<DTOPriceRatification> prices) throws ServerArchipelException
	{
		// Each price is deleted by its key in its own table; errors go through update's handler,
		// so when handle returns the loop goes on with the next price.
		for (DTOPriceRatification p : prices)
			update(trans, "delete from " + p.getTableName() + " where " + p.getTableName() + "_ID = ?", Long.valueOf(p.getPriceID()));
	}
}
