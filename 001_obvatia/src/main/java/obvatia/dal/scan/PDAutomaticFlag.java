/*
 * Maps automatic flags to and from table AUTOMATICFLAG and answers lookups that link an event, a
 * plant and a flag. The constructor sets the statements. loadInfo and createOrStore read and bind
 * nine columns by position and store the three booleans as "Y" or "N" text. The lookups run their
 * own queries in the caller's transaction. ID lookups go through selectID, which gives -1 when
 * nothing matches. Object lookups load the chosen row and then its Flag through pdFlag, so callers
 * get the flag's details and not only its key.
 */
package obvatia.dal.scan;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.Flag;
import obvatia.bl.scan.AutomaticFlag;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.garment.IPDFlag;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * Persistence of AutomaticFlag: the rows of table AUTOMATICFLAG, which link an event of a plant
 * (AutomaticFlag.getEvent of the event type) to the flag that the event puts on an item.
 */
@Repository
public class PDAutomaticFlag extends PersistenceDelegate<AutomaticFlag> implements IPDAutomaticFlag
{
	/**
	 * Used only to load the Flag that a found automatic flag points to.
	 */
	private IPDFlag pdFlag;

	public PDAutomaticFlag()
	{
		TABLENAME = "AUTOMATICFLAG";
		TABLENAME_ID = "AUTOMATICFLAG_ID";
		CREATE = "insert into AUTOMATICFLAG (AUTOMATICFLAG_ID, FLAG_ID, DELETABLE, EVENT, PLANT_ID, SELECTABLE, TRANSFERABLE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(9) + ")";
		LOAD = "select AUTOMATICFLAG_ID, FLAG_ID, DELETABLE, EVENT, PLANT_ID, SELECTABLE, TRANSFERABLE, SYSTEMUSER_ID, TIMESTAMP from AUTOMATICFLAG where AUTOMATICFLAG_ID = ?";
		STORE = "update AUTOMATICFLAG set FLAG_ID = ?, DELETABLE = ?, EVENT = ?, PLANT_ID = ?, SELECTABLE = ?, TRANSFERABLE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where AUTOMATICFLAG_ID = ?";
		REMOVE = "delete from AUTOMATICFLAG where AUTOMATICFLAG_ID = ?";
	}

	/**
	 * Criteria field "plant" is column PLANT_ID; other fields are named as their columns.
	 */
	@Override
	public String getDBColumnByProperty(String property)
	{
		// Only "plant" is mapped here; every other property name goes to the inherited mapping
		// unchanged.
		if ("plant".equals(property))
			return "PLANT_ID";
		return super.getDBColumnByProperty(property);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, AutomaticFlag obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// column 1 is the key, which the object holds already
			int index = 2;
			long flagID = rs.getLong(index++);
			obj.setFlag(rs.wasNull() ? null : new Flag(flagID));
			// Any value other than "Y", including NULL, reads as false; createOrStore only ever
			// writes "Y" or "N".
			obj.setDeletable("Y".equals(rs.getString(index++)));
			obj.setEvent(rs.getString(index++));
			obj.setPlantID(rs.getLong(index++));
			obj.setSelectable("Y".equals(rs.getString(index++)));
			obj.setTransferable("Y".equals(rs.getString(index++)));
			obj.setSystemUserID(rs.getLong(index++));
			obj.setTimestamp(rs.getTimestamp(index++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, AutomaticFlag obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, AutomaticFlag obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	private long createOrStore(Connection conn, PreparedStatement stmt, AutomaticFlag obj, long sysUserID, boolean createOperation) throws Exception
	{
		// Insert puts the new key at 1 and the eight values at 2 to 9; update binds the values at
		// 1 to 8 and the key at 9.
		long id = 0;
		int index = 1;
		if (createOperation)
		{
			id = getTableNextID(conn, "AUTOMATICFLAG");
			obj.setID(id);
			stmt.setLong(index++, id);
		}
		if (obj.getFlag() != null)
			stmt.setLong(index++, obj.getFlag().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setString(index++, obj.isDeletable() ? "Y" : "N");
		stmt.setString(index++, obj.getEvent());
		stmt.setLong(index++, obj.getPlantID());
		stmt.setString(index++, obj.isSelectable() ? "Y" : "N");
		stmt.setString(index++, obj.isTransferable() ? "Y" : "N");
		stmt.setLong(index++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		if (!createOperation)
			stmt.setLong(index++, obj.getID());
		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		obj.setTimestamp(now);
		return id;
	}

	/**
	 * The flag that the event puts on items in the plant, loaded; null when the plant has no
	 * automatic flag for the event or the row names no flag.
	 */
	public Flag getFlagForAutomaticFlag(Transaction trans, String eventStr, long plantID) throws ServerArchipelException
	{
		AutomaticFlag automaticFlag = getAutomaticFlagForEvent(trans, eventStr, plantID);
		// A missing row and a row with a NULL flag both give null here, so the caller cannot tell
		// them apart.
		return automaticFlag == null ? null : automaticFlag.getFlag();
	}

	/**
	 * The automatic flag of the event type in the plant, with its flag loaded; an automatic flag
	 * without flag when the plant has none for the event.
	 */
	public AutomaticFlag getAutomaticFlagForEventType(Transaction trans, int eventType, long plantID) throws ServerArchipelException
	{
		AutomaticFlag automaticFlag = getAutomaticFlagForEvent(trans, AutomaticFlag.getEvent(eventType), plantID);
		// Never returns null. When the plant has no row for the event, an AutomaticFlag made with
		// the no-argument constructor is returned instead.
		return automaticFlag == null ? new AutomaticFlag() : automaticFlag;
	}

	private AutomaticFlag getAutomaticFlagForEvent(Transaction trans, String eventStr, long plantID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// -1 marks "no row". It also stays -1 when the handler returns after an error, so that
		// case gives null too.
		long id = -1;
		try
		{
			// If a plant has several rows for one event, ordering by key makes the lowest ID win
			// every time.
			stmt = trans.getConnection().prepareStatement("select AUTOMATICFLAG_ID from AUTOMATICFLAG where EVENT = ? and PLANT_ID = ? order by AUTOMATICFLAG_ID");
			stmt.setString(1, eventStr);
			stmt.setLong(2, plantID);
			rs = stmt.executeQuery();
			if (rs.next())
				id = rs.getLong(1);
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		if (id < 0)
			return null;
		AutomaticFlag automaticFlag = new AutomaticFlag(id);
		// The row and its flag are loaded only after the query's statement and result are closed.
		// The flag is loaded only when the row names one.
		load(trans, automaticFlag);
		if (automaticFlag.getFlag() != null)
			pdFlag.load(trans, automaticFlag.getFlag());
		return automaticFlag;
	}

	/**
	 * The ID of the flag linked to the automatic flag of the event type in any plant, or -1.
	 */
	public long getFlagIDForEventType(Transaction trans, int eventType) throws ServerArchipelException
	{
		// The FLAG_ID is not null filter matters. getLong would turn a NULL flag into 0, which
		// looks like a real ID, whereas no row at all gives the -1 sentinel. Across plants, the
		// row with the lowest AUTOMATICFLAG_ID decides.
		return selectID(trans, "select FLAG_ID from AUTOMATICFLAG where EVENT = ? and FLAG_ID is not null order by AUTOMATICFLAG_ID", AutomaticFlag.getEvent(eventType));
	}

	/**
	 * The ID of the flag that the automatic flag links to, or -1.
	 */
	public long getFlagID_LinkedToAutomaticFlag(Transaction trans, long automaticFlagID) throws ServerArchipelException
	{
		return selectID(trans, "select FLAG_ID from AUTOMATICFLAG where AUTOMATICFLAG_ID = ? and FLAG_ID is not null", Long.valueOf(automaticFlagID));
	}

	/**
	 * The automatic flag that puts the flag, loaded with its flag; null when there is none.
	 */
	public AutomaticFlag getAutomaticFlagForFlagID(Transaction trans, long flagID) throws ServerArchipelException
	{
		// Several automatic flags may name one flag, for example in different plants; the lowest
		// key is taken.
		long id = selectID(trans, "select AUTOMATICFLAG_ID from AUTOMATICFLAG where FLAG_ID = ? order by AUTOMATICFLAG_ID", Long.valueOf(flagID));
		if (id < 0)
			return null;
		AutomaticFlag automaticFlag = new AutomaticFlag(id);
		load(trans, automaticFlag);
		if (automaticFlag.getFlag() != null)
			pdFlag.load(trans, automaticFlag.getFlag());
		return automaticFlag;
	}

	private long selectID(Transaction trans, String sql, Object param) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement(sql);
			// setObject lets one helper take either the String event or a Long key. Only parameter
			// 1 is bound, so every query passed here must have exactly one placeholder.
			stmt.setObject(1, param);
			rs = stmt.executeQuery();
			if (rs.next())
				return rs.getLong(1);
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// Also returned when the handler returns without throwing, so here an error and an empty
		// result look the same.
		return -1;
	}

	/**
	 * Whether the plant of the business unit has an automatic flag with a flag for the event type.
	 */
	public boolean hasAutoFlagForCheckpointScan(Transaction trans, int eventType, long businessUnitID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The join goes through the business unit to its plant, so a business unit whose plant
			// has no matching row counts zero.
			stmt = trans.getConnection().prepareStatement("select count(*) from AUTOMATICFLAG A, BUSINESSUNIT B where A.EVENT = ? and A.FLAG_ID is not null and A.PLANT_ID = B.PLANT_ID and B.BUSINESSUNIT_ID = ?");
			stmt.setString(1, AutomaticFlag.getEvent(eventType));
			stmt.setLong(2, businessUnitID);
			rs = stmt.executeQuery();
			// count(*) always yields one row; the next() check only guards the read.
			return rs.next() && rs.getLong(1) > 0;
		}
		catch (Exception e)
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
