/*
 * Maps DistrictPlant objects (a district of a plant, with code, description and an employee) to
 * DISTRICTPLANT. The constructor fills the base class's statements from FIELDS. create and store
 * bind the value columns through bind, which also records the user ID and write time on the
 * object. loadInfo reads one row by ID, and select runs any clause over the same columns. All
 * reads go through readDataIntoObject, which follows the order of FIELDS.
 */
package obvatia.dal.plant;

import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.DistrictPlant;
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
 * Persistence of DistrictPlant (table DISTRICTPLANT).
 */
@Repository
public class PDDistrictPlant extends PersistenceDelegate<DistrictPlant> implements IPDDistrictPlant
{
	static final String FIELDS = "DISTRICTPLANT_ID, PLANT_ID, CODE, DESCRIPTION, EMPLOYEE_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDDistrictPlant()
	{
		TABLE_FIELDS = FIELDS;
		CREATE = "insert into DISTRICTPLANT (" + FIELDS + ") values (" + getParams(7) + ")";
		LOAD = "select " + FIELDS + " from DISTRICTPLANT where DISTRICTPLANT_ID = ?";
		STORE = "update DISTRICTPLANT set PLANT_ID = ?, CODE = ?, DESCRIPTION = ?, EMPLOYEE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where DISTRICTPLANT_ID = ?";
		REMOVE = "delete from DISTRICTPLANT where DISTRICTPLANT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from DISTRICTPLANT where DISTRICTPLANT_ID = ? for update";
	}

	/**
	 * Binds six value columns from position i and returns the next position. From 1 it returns 7,
	 * the ID's place in STORE; from 2 it fills 2 to 7 for CREATE.
	 */
	private int bind(PreparedStatement stmt, int i, DistrictPlant o, long sysUserID) throws SQLException
	{
		// A plant that is missing or has an ID of 0 or less is bound as SQL NULL, so a plant
		// without a positive ID is stored as no plant.
		if (o.getPlant() == null || o.getPlant().getID() <= 0) stmt.setNull(i++, Types.NUMERIC); else stmt.setLong(i++, o.getPlant().getID());
		stmt.setString(i++, o.getCode());
		stmt.setString(i++, o.getDescription());
		// The same rule applies to the employee: an ID of 0 or less is written as NULL.
		if (o.getEmployee() == null || o.getEmployee().getID() <= 0) stmt.setNull(i++, Types.NUMERIC); else stmt.setLong(i++, o.getEmployee().getID());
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
	public int readDataIntoObject(ResultSet rs, DistrictPlant o, int index) throws SQLException
	{
		int i = index;
		// After the ID, the plant and employee columns become null references when NULL. Together
		// with bind's rule, an ID of 0 or less is never read back as a reference.
		o.setID(rs.getLong(i++));
		{ long id = rs.getLong(i++); o.setPlant(rs.wasNull() ? null : new Plant(id)); }
		o.setCode(rs.getString(i++));
		o.setDescription(rs.getString(i++));
		{ long id = rs.getLong(i++); o.setEmployee(rs.wasNull() ? null : new Employee(id)); }
		o.setSystemUserID(rs.getLong(i++));
		o.setTimestamp(rs.getTimestamp(i++));
		return i;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, DistrictPlant obj, long sysUserID) throws Exception
	{
		long id = getTableNextID(conn, "DISTRICTPLANT");
		// The ID is set on the object as well as returned.
		obj.setID(id);
		stmt.setLong(1, id);
		bind(stmt, 2, obj, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, DistrictPlant obj, long sysUserID) throws Exception
	{
		int i = bind(stmt, 1, obj, sysUserID);
		stmt.setLong(i, obj.getID());
		// No updated row means the ID is not in the table; this is raised as an SQLException with
		// vendor code NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, DistrictPlant obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// A missing row is reported the same way, and the object is left unread.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			readDataIntoObject(rs, obj, 1);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * The rows of the query (columns FIELDS first), with its parameters.
	 */
	ArrayList<DistrictPlant> select(Transaction trans, String where, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DistrictPlant> result = new ArrayList<DistrictPlant>();
		try
		{
			// The clause follows the table name, so it may be a where, an order by, or empty for
			// all districts. Parameters are bound with setObject from position 1, in order.
			stmt = trans.getConnection().prepareStatement("select " + FIELDS + " from DISTRICTPLANT " + where);
			for (int p = 0; p < params.length; p++)
				stmt.setObject(p + 1, params[p]);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				DistrictPlant o = new DistrictPlant();
				readDataIntoObject(rs, o, 1);
				result.add(o);
			}
		}
		catch (Exception e)
		{
			// If ExceptionHandlerServer.handle returns, the districts read so far are returned.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}
}
