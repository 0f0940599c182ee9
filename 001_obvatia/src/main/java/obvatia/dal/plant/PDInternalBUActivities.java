/*
 * Maps InternalBUActivities objects to rows of INTERNALBUACTIVITIES. Each row links two business
 * units and a business-unit activity, and carries two Y/N flags. create and store share bind, so
 * CREATE and STORE keep one column order. loadInfo and select share readDataIntoObject, and
 * getAllInternalBUActivitiesForActivityAndBU is the one lookup built on select.
 */
package obvatia.dal.plant;

import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.BusinessUnitActivities;
import obvatia.bl.plant.InternalBUActivities;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.BusinessUnitActivities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence of InternalBUActivities (table INTERNALBUACTIVITIES).
 */
@Repository
public class PDInternalBUActivities extends PersistenceDelegate<InternalBUActivities> implements IPDInternalBUActivities
{
	static final String FIELDS = "INTERNALBUACTIVITIES_ID, BUSINESSUNIT_ID, BUSINESSUNITACTIVITIES_ID, INTERNALPROCESSINGBU_ID, DEFAULTVALUE, FIXED, SYSTEMUSER_ID, TIMESTAMP";

	public PDInternalBUActivities()
	{
		TABLE_FIELDS = FIELDS;
		// The 8 counts the columns of FIELDS, so adding a column means changing both.
		CREATE = "insert into INTERNALBUACTIVITIES (" + FIELDS + ") values (" + getParams(8) + ")";
		LOAD = "select " + FIELDS + " from INTERNALBUACTIVITIES where INTERNALBUACTIVITIES_ID = ?";
		STORE = "update INTERNALBUACTIVITIES set BUSINESSUNIT_ID = ?, BUSINESSUNITACTIVITIES_ID = ?, INTERNALPROCESSINGBU_ID = ?, DEFAULTVALUE = ?, FIXED = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INTERNALBUACTIVITIES_ID = ?";
		REMOVE = "delete from INTERNALBUACTIVITIES where INTERNALBUACTIVITIES_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from INTERNALBUACTIVITIES where INTERNALBUACTIVITIES_ID = ? for update";
	}

	/**
	 * Fills BUSINESSUNIT_ID through TIMESTAMP from position i and returns the next one. From 2
	 * (create) it ends at 8 and returns 9. From 1 (store) it returns 8, the ID placeholder of
	 * STORE.
	 */
	private int bind(PreparedStatement stmt, int i, InternalBUActivities o, long sysUserID) throws SQLException
	{
		// A link that is null or has an ID of zero or less is written as SQL NULL rather than as a
		// 0 key.
		if (o.getBusinessUnit() == null || o.getBusinessUnit().getID() <= 0) stmt.setNull(i++, Types.NUMERIC); else stmt.setLong(i++, o.getBusinessUnit().getID());
		if (o.getActivity() == null || o.getActivity().getID() <= 0) stmt.setNull(i++, Types.NUMERIC); else stmt.setLong(i++, o.getActivity().getID());
		if (o.getInternalProcessingBU() == null || o.getInternalProcessingBU().getID() <= 0) stmt.setNull(i++, Types.NUMERIC); else stmt.setLong(i++, o.getInternalProcessingBU().getID());
		// Booleans are stored as "Y" or "N". readDataIntoObject reads anything but "Y", a null
		// column included, as false.
		stmt.setString(i++, o.isDefaultValue() ? "Y" : "N");
		stmt.setString(i++, o.isFixed() ? "Y" : "N");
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
	public int readDataIntoObject(ResultSet rs, InternalBUActivities o, int index) throws SQLException
	{
		int i = index;
		o.setID(rs.getLong(i++));
		{ long id = rs.getLong(i++); o.setBusinessUnit(rs.wasNull() ? null : new BusinessUnit(id)); }
		{ long id = rs.getLong(i++); o.setActivity(rs.wasNull() ? null : new BusinessUnitActivities(id)); }
		{ long id = rs.getLong(i++); o.setInternalProcessingBU(rs.wasNull() ? null : new BusinessUnit(id)); }
		o.setDefaultValue("Y".equals(rs.getString(i++)));
		o.setFixed("Y".equals(rs.getString(i++)));
		o.setSystemUserID(rs.getLong(i++));
		o.setTimestamp(rs.getTimestamp(i++));
		return i;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, InternalBUActivities obj, long sysUserID) throws Exception
	{
		long id = getTableNextID(conn, "INTERNALBUACTIVITIES");
		obj.setID(id);
		stmt.setLong(1, id);
		bind(stmt, 2, obj, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, InternalBUActivities obj, long sysUserID) throws Exception
	{
		int i = bind(stmt, 1, obj, sysUserID);
		stmt.setLong(i, obj.getID());
		// Zero updated rows means the ID matches no row, raised as an SQLException with the
		// NO_DATA_FOUND code.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, InternalBUActivities obj) throws Exception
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
	ArrayList<InternalBUActivities> select(Transaction trans, String where, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<InternalBUActivities> result = new ArrayList<InternalBUActivities>();
		try
		{
			// The where text follows the table name, and its placeholders are bound in order from
			// params. An empty where selects every row.
			stmt = trans.getConnection().prepareStatement("select " + FIELDS + " from INTERNALBUACTIVITIES " + where);
			for (int p = 0; p < params.length; p++)
				stmt.setObject(p + 1, params[p]);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				InternalBUActivities o = new InternalBUActivities();
				readDataIntoObject(rs, o, 1);
				result.add(o);
			}
		}
		catch (Exception e)
		{
			// If the handler returns instead of throwing, the caller gets the rows read so far.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	public ArrayList<InternalBUActivities> getAllInternalBUActivitiesForActivityAndBU(Transaction trans, long activityID, long businessUnitID) throws ServerArchipelException
	{
		// Both IDs must match, in this order of parameters. The list is empty when no row fits,
		// and its order is not fixed.
		return select(trans, "where BUSINESSUNITACTIVITIES_ID = ? and BUSINESSUNIT_ID = ?", activityID, businessUnitID);
	}
}
