/*
 * Persists a workstation's packing-note lock in WORKSTATIONPNLOCK, where the row key is the
 * workstation ID rather than a generated one. The inherited machinery feeds the constructor's
 * statements to loadInfo, create and store. The Connection-only forms of create and store are also
 * overridden: they prepare CREATE or STORE themselves, bind through the statement-level methods
 * and pass failures to handleWriteException. existsPackingNoteForWorkstation asks, for a mobile
 * device, whether its packing assistant workstation has a lock row.
 */
package obvatia.dal.applicationaccess;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.applicationaccess.WorkStationPNLock;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.delivery.PackingNote;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * Persistence of WorkStationPNLock (table WORKSTATIONPNLOCK): the packing note a packing assistant
 * workstation works on, one row per workstation (its key is the workstation's), with the user who
 * took it and when.
 */
@Repository
public class PDWorkStationPNLock extends PersistenceDelegate<WorkStationPNLock> implements IPDWorkStationPNLock
{
	public PDWorkStationPNLock()
	{
		TABLENAME = "WORKSTATIONPNLOCK";
		// The key column is the workstation's, and create takes its value from key() instead of
		// getTableNextID.
		TABLENAME_ID = "WORKSTATION_ID";
		CREATE = "insert into WORKSTATIONPNLOCK (WORKSTATION_ID, PACKINGNOTE_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)";
		LOAD = "select WORKSTATION_ID, PACKINGNOTE_ID, SYSTEMUSER_ID, TIMESTAMP from WORKSTATIONPNLOCK where WORKSTATION_ID = ?";
		STORE = "update WORKSTATIONPNLOCK set PACKINGNOTE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WORKSTATION_ID = ?";
		REMOVE = "delete from WORKSTATIONPNLOCK where WORKSTATION_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, WorkStationPNLock obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// Column 1 is the key itself, turned into a Workstation built from that ID alone.
			obj.setWorkstation(new Workstation(rs.getLong(1)));
			long packingNoteID = rs.getLong(2);
			// wasNull must follow the getLong of column 2 directly, because getLong returns 0 for
			// NULL.
			obj.setPackingNote(rs.wasNull() ? null : new PackingNote(packingNoteID));
			obj.setSystemUserID(rs.getLong(3));
			obj.setTimestamp(rs.getTimestamp(4));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/** The lock's key: its workstation's. */
	private static long key(WorkStationPNLock obj)
	{
		// Falls back to the object's own ID when no workstation is attached, e.g. a lock with ID
		// 42 and no workstation is written with key 42.
		return obj.getWorkstation() != null ? obj.getWorkstation().getID() : obj.getID();
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, WorkStationPNLock obj, long sysUserID) throws Exception
	{
		// No new ID is generated; after the insert succeeds, the object's ID and timestamp are set
		// to exactly the values written.
		long id = key(obj);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setLong(1, id);
		// A lock without a packing note is stored with PACKINGNOTE_ID as NULL.
		if (obj.getPackingNote() != null)
			stmt.setLong(2, obj.getPackingNote().getID());
		else
			stmt.setNull(2, Types.NUMERIC);
		stmt.setLong(3, sysUserID);
		stmt.setTimestamp(4, now);
		stmt.executeUpdate();
		obj.setID(id);
		obj.setTimestamp(now);
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, WorkStationPNLock obj, long sysUserID) throws Exception
	{
		Timestamp now = new Timestamp(System.currentTimeMillis());
		if (obj.getPackingNote() != null)
			stmt.setLong(1, obj.getPackingNote().getID());
		else
			stmt.setNull(1, Types.NUMERIC);
		stmt.setLong(2, sysUserID);
		stmt.setTimestamp(3, now);
		// The key is the last parameter of STORE, and an update that hits no row raises
		// NO_DATA_FOUND.
		stmt.setLong(4, key(obj));
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		// The object takes the written timestamp only after the update has changed a row.
		obj.setTimestamp(now);
	}

	@Override
	public long create(Connection conn, WorkStationPNLock lock, long sysUserID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = conn.prepareStatement(CREATE);
			// The statement is closed in finally even when create returns from inside the try.
			return create(conn, stmt, lock, sysUserID);
		}
		catch (Exception e)
		{
			handleWriteException(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
		// Reached only when handleWriteException returns instead of throwing, and -1 then stands
		// for no key.
		return -1;
	}

	@Override
	public void store(Connection conn, WorkStationPNLock lock, long sysUserID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = conn.prepareStatement(STORE);
			store(conn, stmt, lock, sysUserID);
		}
		catch (Exception e)
		{
			handleWriteException(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	@Override
	public boolean existsPackingNoteForWorkstation(Transaction trans, long mobileDeviceID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Joins the mobile device to its PACKINGASSISTANTWORKSTATION_ID and counts the lock
			// rows of that workstation, so an unknown device or one without a workstation counts
			// 0.
			stmt = trans.getConnection().prepareStatement("select count(*) from WORKSTATIONPNLOCK L, MOBILEDEVICE M "
					+ "where M.MOBILEDEVICE_ID = ? and L.WORKSTATION_ID = M.PACKINGASSISTANTWORKSTATION_ID");
			stmt.setLong(1, mobileDeviceID);
			rs = stmt.executeQuery();
			// count(*) counts rows, so a lock row whose PACKINGNOTE_ID is NULL also gives true.
			return rs.next() && rs.getLong(1) > 0;
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// Reached only when ExceptionHandlerServer.handle returns without throwing.
		return false;
	}
}
