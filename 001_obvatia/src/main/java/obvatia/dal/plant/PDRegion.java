/*
 * Moves Region objects between Java and REGION rows. The constructor sets the inherited SQL
 * strings, bind fills the non-ID columns for create and store, and readDataIntoObject reads them
 * in FIELDS order. Only loadInfo also fills the per-language descriptions, through the helper
 * field; objects built by select carry just the REGION columns.
 */
package obvatia.dal.plant;

import obvatia.bl.plant.Region;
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
 * Persistence of Region (table REGION).
 */
@Repository
public class PDRegion extends PersistenceDelegate<Region> implements IPDRegion
{
	static final String FIELDS = "REGION_ID, CODE, SYSTEMUSER_ID, TIMESTAMP";
	// the descriptions per language of the rows, in REGION_DESC
	private final DescriptionObjectPDHelper descriptionHelper = new DescriptionObjectPDHelper("REGION_DESC");

	public PDRegion()
	{
		TABLE_FIELDS = FIELDS;
		CREATE = "insert into REGION (" + FIELDS + ") values (" + getParams(4) + ")";
		LOAD = "select " + FIELDS + " from REGION where REGION_ID = ?";
		// bind fills CODE, SYSTEMUSER_ID and TIMESTAMP at 1 to 3, and store puts the ID at 4.
		STORE = "update REGION set CODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where REGION_ID = ?";
		REMOVE = "delete from REGION where REGION_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from REGION where REGION_ID = ? for update";
	}

	private int bind(PreparedStatement stmt, int i, Region o, long sysUserID) throws SQLException
	{
		stmt.setString(i++, o.getCode());
		stmt.setLong(i++, sysUserID);
		// The same instant goes into the row and onto the object, so the object's timestamp
		// matches the stored one without a reload.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(i++, now);
		o.setSystemUserID(sysUserID);
		o.setTimestamp(now);
		return i;
	}

	/**
	 * Reads the columns of FIELDS from index on into the object; returns the index after them.
	 */
	public int readDataIntoObject(ResultSet rs, Region o, int index) throws SQLException
	{
		int i = index;
		o.setID(rs.getLong(i++));
		o.setCode(rs.getString(i++));
		o.setSystemUserID(rs.getLong(i++));
		o.setTimestamp(rs.getTimestamp(i++));
		return i;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, Region obj, long sysUserID) throws Exception
	{
		// The ID comes from getTableNextID on the same connection and is set on the object before
		// binding, so the object already holds it even if the insert then throws.
		long id = getTableNextID(conn, "REGION");
		obj.setID(id);
		stmt.setLong(1, id);
		bind(stmt, 2, obj, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, Region obj, long sysUserID) throws Exception
	{
		int i = bind(stmt, 1, obj, sysUserID);
		stmt.setLong(i, obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, Region obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			readDataIntoObject(rs, obj, 1);
			// The descriptions are read on this load's connection, keyed by the region ID just
			// read, and only once the main row has been found.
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
	ArrayList<Region> select(Transaction trans, String where, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Region> result = new ArrayList<Region>();
		try
		{
			// The where text follows the table name as given; each param is bound by setObject at
			// its position plus one.
			stmt = trans.getConnection().prepareStatement("select " + FIELDS + " from REGION " + where);
			for (int p = 0; p < params.length; p++)
				stmt.setObject(p + 1, params[p]);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				Region o = new Region();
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
