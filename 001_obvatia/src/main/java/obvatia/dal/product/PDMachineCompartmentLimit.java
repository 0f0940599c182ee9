/*
 * Persists the colour-coded lower weight limits of a machine compartment in
 * MACHINECOMPARTMENTLIMIT, and finds the colour that applies to a given weight. The inherited
 * persistence flow runs the constructor's SQL and passes the prepared statement to loadInfo,
 * create or store. Inserts and updates share createOrStore, which binds the key first for an
 * insert and last for an update. The machine delegate deletes a compartment's limits and inserts
 * them again on every save, so these rows are normally created, not updated.
 */
package obvatia.dal.product;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.product.MachineCompartment;
import obvatia.bl.product.MachineCompartmentLimit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * Persistence of MachineCompartmentLimit: the rows of table MACHINECOMPARTMENTLIMIT.
 */
@Repository
public class PDMachineCompartmentLimit extends PersistenceDelegate<MachineCompartmentLimit> implements IPDMachineCompartmentLimit
{
	public PDMachineCompartmentLimit()
	{
		TABLENAME = "MACHINECOMPARTMENTLIMIT";
		TABLENAME_ID = "MACHINECOMPARTMENTLIMIT_ID";
		CREATE = "insert into MACHINECOMPARTMENTLIMIT (MACHINECOMPARTMENTLIMIT_ID, COLOR, LOWERWEIGHTLIMIT, COMPARTMENT_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		LOAD = "select MACHINECOMPARTMENTLIMIT_ID, COLOR, LOWERWEIGHTLIMIT, COMPARTMENT_ID, SYSTEMUSER_ID, TIMESTAMP from MACHINECOMPARTMENTLIMIT where MACHINECOMPARTMENTLIMIT_ID = ?";
		STORE = "update MACHINECOMPARTMENTLIMIT set COLOR = ?, LOWERWEIGHTLIMIT = ?, COMPARTMENT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where MACHINECOMPARTMENTLIMIT_ID = ?";
		REMOVE = "delete from MACHINECOMPARTMENTLIMIT where MACHINECOMPARTMENTLIMIT_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, MachineCompartmentLimit obj) throws Exception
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
			obj.setColor(rs.getString(index++));
			// A NULL limit reads as 0.
			obj.setLowerWeightLimit(rs.getInt(index++));
			long compartmentID = rs.getLong(index++);
			// wasNull separates a NULL COMPARTMENT_ID from key 0, leaving the compartment null.
			obj.setCompartment(rs.wasNull() ? null : new MachineCompartment(compartmentID));
			obj.setSystemUserID(rs.getLong(index++));
			obj.setTimestamp(rs.getTimestamp(index++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, MachineCompartmentLimit obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, MachineCompartmentLimit obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	/**
	 * Insert and update bind the same values; the key comes first for an insert and last, in the
	 * where clause, for an update.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, MachineCompartmentLimit obj, long sysUserID, boolean createOperation) throws Exception
	{
		long id = 0;
		int index = 1;
		if (createOperation)
		{
			id = getTableNextID(conn, "MACHINECOMPARTMENTLIMIT");
			// The key is put on the object before the insert, so the caller sees it straight after
			// create.
			obj.setID(id);
			stmt.setLong(index++, id);
		}
		stmt.setString(index++, obj.getColor());
		stmt.setInt(index++, obj.getLowerWeightLimit());
		if (obj.getCompartment() != null)
			stmt.setLong(index++, obj.getCompartment().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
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

	/**
	 * The colour code of the highest limit of the compartment that the weight reaches, or null.
	 */
	@Override
	public String getColorForWeight(Transaction trans, long machineCompartmentID, double totalWeight) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Limits at or below the weight, highest first, so the first row wins. Example: limits
			// 0 (A), 100 (B) and 200 (C) with a weight of 150 leave rows 100 and 0, so B is
			// returned; a weight of exactly 200 returns C.
			stmt = trans.getConnection().prepareStatement("select L.COLOR from MACHINECOMPARTMENTLIMIT L where L.COMPARTMENT_ID = ? and L.LOWERWEIGHTLIMIT <= ? order by L.LOWERWEIGHTLIMIT desc");
			stmt.setLong(1, machineCompartmentID);
			stmt.setDouble(2, totalWeight);
			rs = stmt.executeQuery();
			if (rs.next())
				return rs.getString(1);
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// null when the weight is below every limit of the compartment or the compartment has no
		// limits.
		return null;
	}
}
