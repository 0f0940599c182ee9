/*
 * Maps Division objects to rows of DIVISION and back, with the per-language descriptions kept in
 * DIVISION_DESC. create and store both bind through one shared bind, so CREATE and STORE keep the
 * same column order. loadInfo and select rebuild objects through readDataIntoObject. Every write
 * stamps both the row and the object with the acting user and the current time.
 */
package obvatia.dal.plant;

import obvatia.bl.plant.Division;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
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
 * Persistence of Division (table DIVISION).
 */
@Repository
public class PDDivision extends PersistenceDelegate<Division> implements IPDDivision
{
	static final String FIELDS = "DIVISION_ID, CODE, SYSTEMUSER_ID, TIMESTAMP";
	// the descriptions per language of the rows, in DIVISION_DESC
	private final DescriptionObjectPDHelper descriptionHelper = new DescriptionObjectPDHelper("DIVISION_DESC");

	public PDDivision()
	{
		TABLE_FIELDS = FIELDS;
		// The 4 counts the columns of FIELDS, so adding a column means changing both.
		CREATE = "insert into DIVISION (" + FIELDS + ") values (" + getParams(4) + ")";
		LOAD = "select " + FIELDS + " from DIVISION where DIVISION_ID = ?";
		STORE = "update DIVISION set CODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where DIVISION_ID = ?";
		REMOVE = "delete from DIVISION where DIVISION_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from DIVISION where DIVISION_ID = ? for update";
	}

	/**
	 * Binds CODE, user and time from position i and returns the next free position. From 2
	 * (create) it fills 2 to 4 and returns 5. From 1 (store) it fills 1 to 3 and returns 4, the
	 * DIVISION_ID placeholder of STORE.
	 */
	private int bind(PreparedStatement stmt, int i, Division o, long sysUserID) throws SQLException
	{
		stmt.setString(i++, o.getCode());
		stmt.setLong(i++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(i++, now);
		o.setSystemUserID(sysUserID);
		o.setTimestamp(now);
		return i;
	}

	/**
	 * Reads the columns of FIELDS from index on into the object; returns the index after them.
	 */
	public int readDataIntoObject(ResultSet rs, Division o, int index) throws SQLException
	{
		int i = index;
		o.setID(rs.getLong(i++));
		o.setCode(rs.getString(i++));
		o.setSystemUserID(rs.getLong(i++));
		o.setTimestamp(rs.getTimestamp(i++));
		return i;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, Division obj, long sysUserID) throws Exception
	{
		long id = getTableNextID(conn, "DIVISION");
		obj.setID(id);
		stmt.setLong(1, id);
		bind(stmt, 2, obj, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, Division obj, long sysUserID) throws Exception
	{
		int i = bind(stmt, 1, obj, sysUserID);
		stmt.setLong(i, obj.getID());
		// Zero updated rows means no DIVISION row has this ID, and that case is raised as an
		// SQLException carrying the NO_DATA_FOUND code.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, Division obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			readDataIntoObject(rs, obj, 1);
			// Descriptions are read by the object's ID on the same connection, and only once the
			// main row has been found.
			obj.setAllDescriptions(descriptionHelper.loadDescriptions(conn, obj.getID()));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * The rows of the query (columns FIELDS first), with its parameters.
	 */
	ArrayList<Division> select(Transaction trans, String where, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Division> result = new ArrayList<Division>();
		try
		{
			// The where text is appended after the table name, so an empty string selects every
			// row. Each ? in it is bound from params in order with setObject.
			stmt = trans.getConnection().prepareStatement("select " + FIELDS + " from DIVISION " + where);
			for (int p = 0; p < params.length; p++)
				stmt.setObject(p + 1, params[p]);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				Division o = new Division();
				readDataIntoObject(rs, o, 1);
				result.add(o);
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}
}
