package obvatia.dal.customer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import obvatia.bl.PersistentObject;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The statement steps that the contract and product list delegates of this package share.
 */
final class StatementPDHelper
{
	private StatementPDHelper()
	{
	}

	/**
	 * Binds the key of the persistent object, NULL when there is none.
	 */
	static void setID(PreparedStatement stmt, int idx, Object po) throws SQLException
	{
		if (po == null)
			stmt.setNull(idx, Types.NUMERIC);
		else
			stmt.setLong(idx, ((PersistentObject) po).getID());
	}

	/**
	 * Ends a createOrStore whose columns are bound up to idx: binds the user and the time (for an
	 * update the key after them, in its where clause) and runs the statement. An update that finds
	 * no row means the row was removed meanwhile; the object takes the user and time written.
	 */
	static void executeCreateOrStore(PreparedStatement stmt, int idx, PersistentObject obj, long id, long sysUserID, boolean createOperation)
			throws SQLException
	{
		stmt.setLong(idx++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(idx++, now);
		if (!createOperation)
			stmt.setLong(idx++, id);
		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
	}

	/**
	 * The row of the key that the statement (LOAD) selects, the result set on it; NO_DATA_FOUND
	 * when there is none. The caller closes the result set.
	 */
	static ResultSet queryRow(PreparedStatement stmt, long id) throws SQLException
	{
		stmt.setLong(1, id);
		ResultSet rs = stmt.executeQuery();
		if (!rs.next())
		{
			DbUtils.close(rs);
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		return rs;
	}

	/**
	 * Runs the statement with the parameters (a null one bound as NULL of nullType); the number of
	 * rows it changed.
	 */
	static int execute(Transaction trans, String sql, Object[] params, int nullType) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = trans.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
			{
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
	static boolean counts(Transaction trans, String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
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
}
