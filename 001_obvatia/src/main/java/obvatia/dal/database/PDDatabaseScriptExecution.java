/*
 * Maps DatabaseScriptExecution objects to DATABASESCRIPTEXECUTION rows in the same way as
 * PDDatabaseScript. The constructor sets the inherited SQL strings, bind serves create and store,
 * and readDataIntoObject serves loadInfo and select, all in the column order of FIELDS. The link
 * to a DatabaseScript is nullable: an absent script is written as NULL and read back as null, and
 * a present one is read as a DatabaseScript holding only its ID.
 */
package obvatia.dal.database;

import obvatia.bl.database.DatabaseScript;
import obvatia.bl.database.DatabaseScriptExecution;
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
 * Persistence of DatabaseScriptExecution (table DATABASESCRIPTEXECUTION).
 */
@Repository
public class PDDatabaseScriptExecution extends PersistenceDelegate<DatabaseScriptExecution> implements IPDDatabaseScriptExecution
{
	/**
	 * Column order shared by CREATE, LOAD, select and readDataIntoObject; bind and
	 * readDataIntoObject must follow any change.
	 */
	static final String FIELDS = "DATABASESCRIPTEXECUTION_ID, DATABASESCRIPT_ID, RESULT, REFERENCE, COMMENTS, SCRIPT, SYSTEMUSER_ID, TIMESTAMP";

	public PDDatabaseScriptExecution()
	{
		TABLE_FIELDS = FIELDS;
		CREATE = "insert into DATABASESCRIPTEXECUTION (" + FIELDS + ") values (" + getParams(8) + ")";
		LOAD = "select " + FIELDS + " from DATABASESCRIPTEXECUTION where DATABASESCRIPTEXECUTION_ID = ?";
		STORE = "update DATABASESCRIPTEXECUTION set DATABASESCRIPT_ID = ?, RESULT = ?, REFERENCE = ?, COMMENTS = ?, SCRIPT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where DATABASESCRIPTEXECUTION_ID = ?";
		REMOVE = "delete from DATABASESCRIPTEXECUTION where DATABASESCRIPTEXECUTION_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from DATABASESCRIPTEXECUTION where DATABASESCRIPTEXECUTION_ID = ? for update";
	}

	/**
	 * Binds the seven columns after the ID and returns the next position; store starts at 1, gets
	 * 8 back and binds the ID there for its where clause.
	 */
	private int bind(PreparedStatement stmt, int i, DatabaseScriptExecution o, long sysUserID) throws SQLException
	{
		// A missing script, or one with an ID of 0 or less, is stored as NULL, so an unsaved
		// script is never written with ID 0.
		if (o.getDatabaseScript() == null || o.getDatabaseScript().getID() <= 0) stmt.setNull(i++, Types.NUMERIC); else stmt.setLong(i++, o.getDatabaseScript().getID());
		stmt.setInt(i++, o.getResult());
		stmt.setString(i++, o.getReference());
		stmt.setString(i++, o.getComment());
		stmt.setString(i++, o.getScript());
		stmt.setLong(i++, sysUserID);
		// Taken once so the row and the object get the same time.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(i++, now);
		o.setSystemUserID(sysUserID);
		o.setTimestamp(now);
		return i;
	}

	/**
	 * Reads the columns of FIELDS from index on into the object; returns the index after them.
	 */
	public int readDataIntoObject(ResultSet rs, DatabaseScriptExecution o, int index) throws SQLException
	{
		int i = index;
		// After the ID comes DATABASESCRIPT_ID. getLong gives 0 for NULL, so wasNull, checked
		// right after it, decides between null and a new DatabaseScript with only that ID.
		o.setID(rs.getLong(i++));
		{ long id = rs.getLong(i++); o.setDatabaseScript(rs.wasNull() ? null : new DatabaseScript(id)); }
		o.setResult(rs.getInt(i++));
		o.setReference(rs.getString(i++));
		o.setComment(rs.getString(i++));
		o.setScript(rs.getString(i++));
		o.setSystemUserID(rs.getLong(i++));
		o.setTimestamp(rs.getTimestamp(i++));
		return i;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, DatabaseScriptExecution obj, long sysUserID) throws Exception
	{
		// The ID is set on the object before the insert and bound at 1, ahead of bind's columns
		// from 2.
		long id = getTableNextID(conn, "DATABASESCRIPTEXECUTION");
		obj.setID(id);
		stmt.setLong(1, id);
		bind(stmt, 2, obj, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, DatabaseScriptExecution obj, long sysUserID) throws Exception
	{
		int i = bind(stmt, 1, obj, sysUserID);
		stmt.setLong(i, obj.getID());
		// Zero updated rows means no row with that ID and raises an SQLException carrying
		// NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, DatabaseScriptExecution obj) throws Exception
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
			// The statement belongs to the caller; only the result set is closed.
			DbUtils.close(rs);
		}
	}

	/**
	 * The rows of the query (columns FIELDS first), with its parameters.
	 */
	ArrayList<DatabaseScriptExecution> select(Transaction trans, String where, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DatabaseScriptExecution> result = new ArrayList<DatabaseScriptExecution>();
		try
		{
			// where is appended raw; its ? placeholders are filled from params in order from 1.
			stmt = trans.getConnection().prepareStatement("select " + FIELDS + " from DATABASESCRIPTEXECUTION " + where);
			for (int p = 0; p < params.length; p++)
				stmt.setObject(p + 1, params[p]);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				DatabaseScriptExecution o = new DatabaseScriptExecution();
				readDataIntoObject(rs, o, 1);
				result.add(o);
			}
		}
		catch (Exception e)
		{
			// If handle returns instead of throwing, the rows read before the failure are
			// returned.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}
}
