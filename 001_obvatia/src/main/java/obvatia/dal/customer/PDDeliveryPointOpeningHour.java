/*
 * Persists the opening hours of delivery points in DELIVERYPOINTOPENINGHOUR, each row tied to a
 * DAY and a DELIVERYPOINT. LOAD also fetches the day's DAYNUMBER through a subselect, so a loaded
 * hour carries its day number without loading the DAY row. storeAll is the entry point used by the
 * delivery point delegate: it removes every stored hour of a point and then creates the given ones
 * afresh, which means each stored set gets new ids.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryPointOpeningHour;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDDeliveryPointOpeningHour extends PersistenceDelegate<DeliveryPointOpeningHour> implements IPDDeliveryPointOpeningHour
{
	public PDDeliveryPointOpeningHour()
	{
		TABLENAME = "DELIVERYPOINTOPENINGHOUR";
		TABLENAME_ID = "DELIVERYPOINTOPENINGHOUR_ID";
		CREATE = "insert into DELIVERYPOINTOPENINGHOUR (" +
				"DELIVERYPOINTOPENINGHOUR_ID, DAY_ID, DELIVERYPOINT_ID, STARTTIME, ENDTIME, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		STORE = "update DELIVERYPOINTOPENINGHOUR set " +
				"DAY_ID = ?, DELIVERYPOINT_ID = ?, STARTTIME = ?, ENDTIME = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where DELIVERYPOINTOPENINGHOUR_ID = ?";
		// The seventh column, DAYNUMBER, comes from DAY by subselect and is NULL when DAY_ID is
		// NULL.
		LOAD = "select " +
				"DAY_ID, DELIVERYPOINT_ID, STARTTIME, ENDTIME, SYSTEMUSER_ID, TIMESTAMP, " +
				"(select DAY.DAYNUMBER from DAY where DAY.DAY_ID = DELIVERYPOINTOPENINGHOUR.DAY_ID) " +
				"from DELIVERYPOINTOPENINGHOUR where DELIVERYPOINTOPENINGHOUR_ID = ?";
		REMOVE = "delete from DELIVERYPOINTOPENINGHOUR where DELIVERYPOINTOPENINGHOUR_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from DELIVERYPOINTOPENINGHOUR where DELIVERYPOINTOPENINGHOUR_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, DeliveryPointOpeningHour obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			// Key at index 1 only on create. Worked indexes: DAY_ID 2, DELIVERYPOINT_ID 3,
			// STARTTIME 4, ENDTIME 5, so idx 6 goes to the helper for SYSTEMUSER_ID, with
			// TIMESTAMP at 7. For store, the data columns are 1 to 4, idx is 5, and the key is 7.
			id = getTableNextID(conn, "DELIVERYPOINTOPENINGHOUR");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		if (obj.getDay() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getDay().getID());
		if (obj.getDeliveryPoint() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getDeliveryPoint().getID());
		stmt.setTime(idx++, obj.getStartTime());
		stmt.setTime(idx++, obj.getEndTime());
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, DeliveryPointOpeningHour obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, DeliveryPointOpeningHour obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, DeliveryPointOpeningHour obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			// wasNull right after getLong separates a NULL reference from id 0.
			long dayID = rs.getLong(idx++);
			obj.setDay(rs.wasNull() ? null : new Day(dayID));
			long deliveryPointID = rs.getLong(idx++);
			obj.setDeliveryPoint(rs.wasNull() ? null : new DeliveryPoint(deliveryPointID));
			obj.setStartTime(rs.getTime(idx++));
			obj.setEndTime(rs.getTime(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
			// The day number is read only when a Day was set. It is taken through getInt and cast
			// to byte, so a value outside -128..127 would wrap.
			if (obj.getDay() != null)
				obj.getDay().setDayNumber((byte) rs.getInt(idx++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * The rows of the table that the where clause selects (its parameters in order), each
	 * loaded through loadInfo; with an order by clause after the where clause when given.
	 */
	private ArrayList<DeliveryPointOpeningHour> loadWhere(Transaction trans, String where, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> ids = new ArrayList<Long>();
		ArrayList<DeliveryPointOpeningHour> result = new ArrayList<DeliveryPointOpeningHour>();
		try
		{
			// As in the delivery point delegate, the ids are collected and the statement closed
			// before each row is loaded through loadInfo.
			stmt = trans.getConnection().prepareStatement("select DELIVERYPOINTOPENINGHOUR.DELIVERYPOINTOPENINGHOUR_ID from DELIVERYPOINTOPENINGHOUR where " + where);
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			while (rs.next())
				ids.add(rs.getLong(1));
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		for (Long id : ids)
		{
			DeliveryPointOpeningHour obj = new DeliveryPointOpeningHour(id.longValue());
			loadInfo(trans, obj);
			result.add(obj);
		}
		return result;
	}

	/**
	 * Replaces the opening hours of the delivery point by the given ones.
	 */
	public void storeAll(Transaction trans, long deliveryPointID, ArrayList openingHours) throws ServerArchipelException
	{
		// All existing hours of the point are removed first, including when openingHours is null.
		// With a null list this deletes them all, as the delivery point's remove hook relies on.
		for (DeliveryPointOpeningHour old : loadWhere(trans, "DELIVERYPOINTOPENINGHOUR.DELIVERYPOINT_ID = ?", Long.valueOf(deliveryPointID)))
			remove(trans, old.getID());
		if (openingHours == null)
			return;
		for (Object o : openingHours)
		{
			// The list is untyped; a non-DeliveryPointOpeningHour element fails here with
			// ClassCastException.
			DeliveryPointOpeningHour h = (DeliveryPointOpeningHour) o;
			// the rows of the days closed on the screen
			if (h.getDbFlag() == 'D')
				continue;
			// Each kept hour is tied to this point and created as a new row, and create replaces
			// the id it held. For example, with three hours of which one is flagged 'D', two rows
			// are written, both with fresh ids.
			h.setDeliveryPoint(new DeliveryPoint(deliveryPointID));
			create(trans, h);
		}
	}
}
