/*
 * Writes the key, user and time of optima norm rows and lists a plant's norms for one day of the
 * week. The inherited statements touch only those three columns. The department, day and norm
 * columns are read only by getAllOptimaNormOnDay, which returns plain rows rather than objects.
 */
package obvatia.dal.applicationaccess;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * The optima norms (table OPTIMANORM): the optima figure a plant department should reach on a day
 * of the week (DAY_ID), the counterpart of the optima history the scans record. There is no entity
 * class for a norm: the delegate keeps the row's key, user and time, and the norms of a day come as
 * rows of values.
 */
@Repository
public class PDOptimaNorm extends PersistenceDelegate<PersistentObject> implements IPDOptimaNorm
{
	public PDOptimaNorm()
	{
		TABLENAME = "OPTIMANORM";
		TABLENAME_ID = "OPTIMANORM_ID";
		CREATE = "insert into OPTIMANORM (OPTIMANORM_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(3) + ")";
		LOAD = "select OPTIMANORM_ID, SYSTEMUSER_ID, TIMESTAMP from OPTIMANORM where OPTIMANORM_ID = ?";
		STORE = "update OPTIMANORM set SYSTEMUSER_ID = ?, TIMESTAMP = ? where OPTIMANORM_ID = ?";
		REMOVE = "delete from OPTIMANORM where OPTIMANORM_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, PersistentObject obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			// Column 1 is the key the row was found by, so only the user and time are copied.
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			obj.setSystemUserID(rs.getLong(2));
			obj.setTimestamp(rs.getTimestamp(3));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, PersistentObject obj, long sysUserID) throws Exception
	{
		long id = getTableNextID(conn, "OPTIMANORM");
		// The same timestamp is written to the row and set on the object, so the two agree without
		// a reload.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setLong(1, id);
		stmt.setLong(2, sysUserID);
		stmt.setTimestamp(3, now);
		stmt.executeUpdate();
		obj.setID(id);
		obj.setTimestamp(now);
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, PersistentObject obj, long sysUserID) throws Exception
	{
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setLong(1, sysUserID);
		stmt.setTimestamp(2, now);
		stmt.setLong(3, obj.getID());
		// When no row has the object's ID, the failure is reported as NO_DATA_FOUND and the
		// object's timestamp is left as it was.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		obj.setTimestamp(now);
	}

	/**
	 * The norms of the plant's departments on the day of the week, by department code: each an
	 * ArrayList of the department's ID (Long), code, description and the norm (Double).
	 */
	@Override
	public ArrayList getAllOptimaNormOnDay(Transaction trans, long plantID, long dayID) throws ServerArchipelException
	{
		ArrayList<ArrayList<Object>> norms = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// OPTIMANORM is joined on its department, so the plant filter works through
			// PLANTDEPARTMENT, and norms whose department is not found there are left out.
			stmt = trans.getConnection().prepareStatement("select PD.PLANTDEPARTMENT_ID, PD.CODE, PD.DESCRIPTION, N.NORM from OPTIMANORM N "
					+ "join PLANTDEPARTMENT PD on PD.PLANTDEPARTMENT_ID = N.PLANTDEPARTMENT_ID "
					+ "where PD.PLANT_ID = ? and N.DAY_ID = ? order by PD.CODE");
			stmt.setLong(1, plantID);
			stmt.setLong(2, dayID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				// Each row becomes a four-element list: ID, code, description, norm. A NULL norm
				// comes back as 0.0, since getDouble returns 0 for NULL.
				ArrayList<Object> norm = new ArrayList<>(4);
				norm.add(Long.valueOf(rs.getLong(1)));
				norm.add(rs.getString(2));
				norm.add(rs.getString(3));
				norm.add(Double.valueOf(rs.getDouble(4)));
				norms.add(norm);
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
		return norms;
	}
}
