/*
 * Maps DatabaseScript objects to DATABASESCRIPT rows through the SQL strings the constructor sets
 * on the inherited fields. create and store fill their statements through bind, while loadInfo and
 * select turn rows back into objects with readDataIntoObject. All of them rely on the column order
 * of FIELDS. Each write stamps both the row and the object with the user ID and the current time.
 */
package obvatia.dal.database;

import obvatia.bl.database.DatabaseScript;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence of DatabaseScript (table DATABASESCRIPT).
 */
@Repository
public class PDDatabaseScript extends PersistenceDelegate<DatabaseScript> implements IPDDatabaseScript
{
	/**
	 * Column order shared by CREATE, LOAD, select and readDataIntoObject; reordering it means
	 * changing bind and readDataIntoObject too.
	 */
	static final String FIELDS = "DATABASESCRIPT_ID, CODE, NAME, DESCRIPTION, SCRIPT, ACTIVE, SYSTEMUSER_ID, TIMESTAMP";

	public PDDatabaseScript()
	{
		TABLE_FIELDS = FIELDS;
		// The 8 matches the eight FIELDS columns.
		CREATE = "insert into DATABASESCRIPT (" + FIELDS + ") values (" + getParams(8) + ")";
		LOAD = "select " + FIELDS + " from DATABASESCRIPT where DATABASESCRIPT_ID = ?";
		STORE = "update DATABASESCRIPT set CODE = ?, NAME = ?, DESCRIPTION = ?, SCRIPT = ?, ACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where DATABASESCRIPT_ID = ?";
		REMOVE = "delete from DATABASESCRIPT where DATABASESCRIPT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from DATABASESCRIPT where DATABASESCRIPT_ID = ? for update";
	}

	/**
	 * Binds the seven columns after the ID, CODE to TIMESTAMP, from position i and returns the
	 * next position. Starting from 1 it returns 8, the place of the ID in STORE's where clause.
	 * ACTIVE is written as "Y" or "N".
	 */
	private int bind(PreparedStatement stmt, int i, DatabaseScript o, long sysUserID) throws SQLException
	{
		stmt.setString(i++, o.getCode());
		stmt.setString(i++, o.getName());
		stmt.setString(i++, o.getDescription());
		stmt.setString(i++, o.getScript());
		stmt.setString(i++, o.isActive() ? "Y" : "N");
		stmt.setLong(i++, sysUserID);
		// One timestamp serves both the row and the object, so the two hold the same value.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(i++, now);
		o.setSystemUserID(sysUserID);
		o.setTimestamp(now);
		return i;
	}

	/**
	 * Reads the columns of FIELDS from index on into the object; returns the index after them.
	 */
	public int readDataIntoObject(ResultSet rs, DatabaseScript o, int index) throws SQLException
	{
		int i = index;
		o.setID(rs.getLong(i++));
		o.setCode(rs.getString(i++));
		o.setName(rs.getString(i++));
		o.setDescription(rs.getString(i++));
		o.setScript(rs.getString(i++));
		// Anything but "Y", null included, reads as inactive.
		o.setActive("Y".equals(rs.getString(i++)));
		o.setSystemUserID(rs.getLong(i++));
		o.setTimestamp(rs.getTimestamp(i++));
		return i;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, DatabaseScript obj, long sysUserID) throws Exception
	{
		// The new ID is set on the object before the insert and bound at position 1, ahead of
		// bind's columns from 2.
		long id = getTableNextID(conn, "DATABASESCRIPT");
		obj.setID(id);
		stmt.setLong(1, id);
		bind(stmt, 2, obj, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, DatabaseScript obj, long sysUserID) throws Exception
	{
		int i = bind(stmt, 1, obj, sysUserID);
		stmt.setLong(i, obj.getID());
		// No row with that ID gives zero updated rows, reported as an SQLException carrying
		// NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, DatabaseScript obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			readDataIntoObject(rs, obj, 1);
		}
		finally
		{
			// Only the result set is closed here; the statement is passed in and stays with the
			// caller.
			DbUtils.close(rs);
		}
	}

	/**
	 * The rows of the query (columns FIELDS first), with its parameters.
	 */
	ArrayList<DatabaseScript> select(Transaction trans, String where, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DatabaseScript> result = new ArrayList<DatabaseScript>();
		try
		{
			// where is appended as given after the table name; values go in as ? placeholders,
			// filled from params in order starting at position 1.
			stmt = trans.getConnection().prepareStatement("select " + FIELDS + " from DATABASESCRIPT " + where);
			for (int p = 0; p < params.length; p++)
				stmt.setObject(p + 1, params[p]);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				DatabaseScript o = new DatabaseScript();
				readDataIntoObject(rs, o, 1);
				result.add(o);
			}
		}
		catch (Exception e)
		{
			// Failures go to ExceptionHandlerServer.handle; if it returns, the rows read so far
			// are returned.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Whether the script is active.
	 */
	public boolean getActiveScript(Transaction trans, long databaseScriptID) throws ServerArchipelException
	{
		ArrayList<DatabaseScript> l = select(trans, "where DATABASESCRIPT_ID = ?", databaseScriptID);
		// An unknown ID yields an empty list and so false.
		return !l.isEmpty() && l.get(0).isActive();
	}
}
