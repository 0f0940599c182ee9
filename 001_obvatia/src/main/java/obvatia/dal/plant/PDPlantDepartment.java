/*
 * Moves PlantDepartment objects between Java and PLANTDEPARTMENT rows in the same pattern as the
 * other plant delegates: constructor-set SQL strings, bind for writing and readDataIntoObject for
 * reading, both in FIELDS order. The plant is kept only as its ID, and reading builds a bare Plant
 * holding that ID. select runs ad hoc queries over the same columns and backs the per-plant
 * lookups. getTableFields gives the column list qualified for joins.
 */
package obvatia.dal.plant;

import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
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
 * Persistence of PlantDepartment (table PLANTDEPARTMENT).
 */
@Repository
public class PDPlantDepartment extends PersistenceDelegate<PlantDepartment> implements IPDPlantDepartment
{
	static final String FIELDS = "PLANTDEPARTMENT_ID, PLANT_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP";

	public PDPlantDepartment()
	{
		TABLE_FIELDS = FIELDS;
		CREATE = "insert into PLANTDEPARTMENT (" + FIELDS + ") values (" + getParams(6) + ")";
		LOAD = "select " + FIELDS + " from PLANTDEPARTMENT where PLANTDEPARTMENT_ID = ?";
		STORE = "update PLANTDEPARTMENT set PLANT_ID = ?, CODE = ?, DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PLANTDEPARTMENT_ID = ?";
		REMOVE = "delete from PLANTDEPARTMENT where PLANTDEPARTMENT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PLANTDEPARTMENT where PLANTDEPARTMENT_ID = ? for update";
	}

	private int bind(PreparedStatement stmt, int i, PlantDepartment o, long sysUserID) throws SQLException
	{
		// A missing plant, or one with an ID of 0 or less, is written as SQL NULL, so such a plant
		// reads back as null rather than as a Plant with ID 0.
		if (o.getPlant() == null || o.getPlant().getID() <= 0) stmt.setNull(i++, Types.NUMERIC); else stmt.setLong(i++, o.getPlant().getID());
		stmt.setString(i++, o.getCode());
		stmt.setString(i++, o.getDescription());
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
	public int readDataIntoObject(ResultSet rs, PlantDepartment o, int index) throws SQLException
	{
		int i = index;
		// After the ID, the block below reads PLANT_ID. getLong gives 0 for NULL, so wasNull
		// decides between a null plant and a new Plant holding just the ID.
		o.setID(rs.getLong(i++));
		{ long id = rs.getLong(i++); o.setPlant(rs.wasNull() ? null : new Plant(id)); }
		o.setCode(rs.getString(i++));
		o.setDescription(rs.getString(i++));
		o.setSystemUserID(rs.getLong(i++));
		o.setTimestamp(rs.getTimestamp(i++));
		return i;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, PlantDepartment obj, long sysUserID) throws Exception
	{
		long id = getTableNextID(conn, "PLANTDEPARTMENT");
		obj.setID(id);
		stmt.setLong(1, id);
		bind(stmt, 2, obj, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, PlantDepartment obj, long sysUserID) throws Exception
	{
		int i = bind(stmt, 1, obj, sysUserID);
		// bind used indexes 1 to 5, so the ID goes to 6 for the where clause; zero updated rows
		// means no such row.
		stmt.setLong(i, obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, PlantDepartment obj) throws Exception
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
			DbUtils.close(rs);
		}
	}

	/**
	 * The rows of the query (columns FIELDS first), with its parameters.
	 */
	ArrayList<PlantDepartment> select(Transaction trans, String where, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<PlantDepartment> result = new ArrayList<PlantDepartment>();
		try
		{
			// where is appended as given after the table name, and params fill its ? marks in
			// order, starting at index 1.
			stmt = trans.getConnection().prepareStatement("select " + FIELDS + " from PLANTDEPARTMENT " + where);
			for (int p = 0; p < params.length; p++)
				stmt.setObject(p + 1, params[p]);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				PlantDepartment o = new PlantDepartment();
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

	/**
	 * The departments of a plant, by code.
	 */
	public ArrayList<PlantDepartment> loadAll(Transaction trans, long plantID) throws ServerArchipelException
	{
		return select(trans, "where PLANT_ID = ? order by CODE", plantID);
	}

	/**
	 * The department of the plant marked as its default (the first by code when none is).
	 */
	public PlantDepartment getDefaultPlantDepartment(Transaction trans, long plantID) throws ServerArchipelException
	{
		// The case puts rows with DEFAULTPLANTDEPARTMENT = 'Y' first, and CODE orders each group.
		// With A (not default) and B ('Y'), B comes first; with no 'Y' row, A does.
		ArrayList<PlantDepartment> l = select(trans, "where PLANT_ID = ? order by case when DEFAULTPLANTDEPARTMENT = 'Y' then 0 else 1 end, CODE", plantID);
		// A plant with no departments gives null.
		return l.isEmpty() ? null : l.get(0);
	}

	/**
	 * FIELDS with every column qualified by the alias.
	 */
	public String getTableFields(String alias)
	{
		// For alias d this gives d.PLANTDEPARTMENT_ID, d.PLANT_ID, d.CODE and so on; the trim
		// drops the space after each comma in FIELDS.
		StringBuilder sb = new StringBuilder();
		for (String c : FIELDS.split(","))
		{
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(alias).append(".").append(c.trim());
		}
		return sb.toString();
	}
}
