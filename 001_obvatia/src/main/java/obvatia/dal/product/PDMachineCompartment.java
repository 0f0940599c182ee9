/*
 * Persists machine compartments in MACHINECOMPARTMENT and loads their load limits on request. The
 * inherited persistence flow runs the constructor's SQL and passes the prepared statement to
 * loadInfo, create or store. Inserts and updates share createOrStore, which binds the key first
 * for an insert and last for an update. loadDetails fetches the compartment's limits through the
 * limit delegate and links each limit back to the compartment. getMaxLoad reads a single column
 * without loading the whole object.
 */
package obvatia.dal.product;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import obvatia.bl.product.Machine;
import obvatia.bl.product.MachineCompartment;
import obvatia.bl.product.MachineCompartmentLimit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import org.springframework.stereotype.Repository;

/**
 * Persistence of MachineCompartment: the rows of table MACHINECOMPARTMENT.
 */
@Repository
public class PDMachineCompartment extends PersistenceDelegate<MachineCompartment> implements IPDMachineCompartment
{
	public PDMachineCompartment()
	{
		TABLENAME = "MACHINECOMPARTMENT";
		TABLENAME_ID = "MACHINECOMPARTMENT_ID";
		CREATE = "insert into MACHINECOMPARTMENT (MACHINECOMPARTMENT_ID, CODE, DESCRIPTION, MACHINE_ID, MAXLOAD, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		LOAD = "select MACHINECOMPARTMENT_ID, CODE, DESCRIPTION, MACHINE_ID, MAXLOAD, SYSTEMUSER_ID, TIMESTAMP from MACHINECOMPARTMENT where MACHINECOMPARTMENT_ID = ?";
		STORE = "update MACHINECOMPARTMENT set CODE = ?, DESCRIPTION = ?, MACHINE_ID = ?, MAXLOAD = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where MACHINECOMPARTMENT_ID = ?";
		REMOVE = "delete from MACHINECOMPARTMENT where MACHINECOMPARTMENT_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, MachineCompartment obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// A key with no row is reported as NO_DATA_FOUND.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// column 1 is the key, which the object holds already
			int index = 2;
			obj.setCode(rs.getString(index++));
			obj.setDescription(rs.getString(index++));
			long machineID = rs.getLong(index++);
			// getLong returns 0 for NULL, so wasNull is checked to leave the machine null instead
			// of creating a Machine with key 0.
			obj.setMachine(rs.wasNull() ? null : new Machine(machineID));
			// A NULL MAXLOAD reads as 0 through getInt.
			obj.setMaxLoad(rs.getInt(index++));
			obj.setSystemUserID(rs.getLong(index++));
			obj.setTimestamp(rs.getTimestamp(index++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * Used only by loadDetails to fetch the compartment's limits.
	 */
	private IPDMachineCompartmentLimit pdMachineCompartmentLimit;

	/** The load limits of the compartment (the compartment screen opens it on its own). */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void loadDetails(Transaction trans, MachineCompartment obj) throws ServerArchipelException
	{
		SelectionCriteria sc = new SelectionCriteria();
		// Limits refer to their compartment through COMPARTMENT_ID.
		sc.addCondition("COMPARTMENT_ID", 1, Long.valueOf(obj.getID()), 9);
		ArrayList limits = pdMachineCompartmentLimit.getCollection(trans, sc);
		for (Object l : limits)
			((MachineCompartmentLimit) l).setCompartment(obj);
		obj.setAllMachineCompartmentLimit(limits);
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, MachineCompartment obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, MachineCompartment obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	/**
	 * Insert and update bind the same values; the key comes first for an insert and last, in the
	 * where clause, for an update.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, MachineCompartment obj, long sysUserID, boolean createOperation) throws Exception
	{
		long id = 0;
		int index = 1;
		if (createOperation)
		{
			id = getTableNextID(conn, "MACHINECOMPARTMENT");
			// The key is set on the object before the insert runs, so callers such as the machine
			// delegate can use mc.getID() right after create.
			obj.setID(id);
			stmt.setLong(index++, id);
		}
		stmt.setString(index++, obj.getCode());
		stmt.setString(index++, obj.getDescription());
		if (obj.getMachine() != null)
			stmt.setLong(index++, obj.getMachine().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setInt(index++, obj.getMaxLoad());
		stmt.setLong(index++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		if (!createOperation)
			stmt.setLong(index++, obj.getID());
		int rows = stmt.executeUpdate();
		// An update that touches no row is reported as NO_DATA_FOUND.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		obj.setTimestamp(now);
		// For store, id stays 0, so only create returns a key.
		return id;
	}

	@Override
	public int getMaxLoad(Transaction trans, long machineCompartmentID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement("select MAXLOAD from MACHINECOMPARTMENT where MACHINECOMPARTMENT_ID = ?");
			stmt.setLong(1, machineCompartmentID);
			rs = stmt.executeQuery();
			// A NULL MAXLOAD gives 0 here as well.
			if (rs.next())
				return rs.getInt(1);
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// 0 is returned both for a missing compartment and for a maximum load of 0.
		return 0;
	}
}
