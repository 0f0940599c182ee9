/*
 * Maps MultiReadScanBatch objects to rows of MULTIREADSCANBATCH and runs PACK_MULTIREAD database
 * functions on a batch. Business unit and workstation are held as objects carrying only a key;
 * they are written as NULL when absent and read back as null from a NULL column. Removing a batch,
 * whether alone or as one of all the batches of a workstation, deletes its
 * MULTIREADSCANBATCHCONTENTS rows as well. Every processing call binds the batch key and the
 * transaction's system user, and returns the integer the function returns, or 3 when the error
 * handler returns without throwing.
 */
package obvatia.dal.scan;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.scan.MultiReadScanBatch;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * Persistence of MultiReadScanBatch: the rows of table MULTIREADSCANBATCH, and the processing of
 * the batches that the database package PACK_MULTIREAD does.
 */
@Repository
public class PDMultiReadScanBatch extends PersistenceDelegate<MultiReadScanBatch> implements IPDMultiReadScanBatch
{
	public PDMultiReadScanBatch()
	{
		TABLENAME = "MULTIREADSCANBATCH";
		TABLENAME_ID = "MULTIREADSCANBATCH_ID";
		CREATE = "insert into MULTIREADSCANBATCH (MULTIREADSCANBATCH_ID, BUSINESSUNIT_ID, WORKSTATION_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		LOAD = "select MULTIREADSCANBATCH_ID, BUSINESSUNIT_ID, WORKSTATION_ID, SYSTEMUSER_ID, TIMESTAMP from MULTIREADSCANBATCH where MULTIREADSCANBATCH_ID = ?";
		STORE = "update MULTIREADSCANBATCH set BUSINESSUNIT_ID = ?, WORKSTATION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where MULTIREADSCANBATCH_ID = ?";
		REMOVE = "delete from MULTIREADSCANBATCH where MULTIREADSCANBATCH_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, MultiReadScanBatch obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int index = 2;
			long businessUnitID = rs.getLong(index++);
			// wasNull applies to the getLong just before it, so it must follow that call directly;
			// a NULL column gives null here rather than a BusinessUnit with key 0.
			obj.setBusinessUnit(rs.wasNull() ? null : new BusinessUnit(businessUnitID));
			long workstationID = rs.getLong(index++);
			obj.setWorkstation(rs.wasNull() ? null : new Workstation(workstationID));
			obj.setSystemUserID(rs.getLong(index++));
			obj.setTimestamp(rs.getTimestamp(index++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, MultiReadScanBatch obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, MultiReadScanBatch obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	private long createOrStore(Connection conn, PreparedStatement stmt, MultiReadScanBatch obj, long sysUserID, boolean createOperation) throws Exception
	{
		long id = 0;
		int index = 1;
		if (createOperation)
		{
			id = getTableNextID(conn, "MULTIREADSCANBATCH");
			obj.setID(id);
			stmt.setLong(index++, id);
		}
		// A missing reference is written as NULL, matching the wasNull checks in loadInfo, so a
		// store and a reload keep it null.
		if (obj.getBusinessUnit() != null)
			stmt.setLong(index++, obj.getBusinessUnit().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (obj.getWorkstation() != null)
			stmt.setLong(index++, obj.getWorkstation().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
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
	 * The contents of a batch go with the batch.
	 */
	@Override
	protected void actionsBeforeRemovePO(Transaction trans, long id) throws ServerArchipelException
	{
		// Deletes the rows with MULTIREADSCANBATCH_ID equal to id from MULTIREADSCANBATCHCONTENTS,
		// within the same transaction as the remove.
		removeRecords(trans, "MULTIREADSCANBATCHCONTENTS", "MULTIREADSCANBATCH_ID", id);
	}

	@Override
	public int deleteBatchesForWorkstation(Transaction trans, long workstationID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			Connection con = trans.getConnection();
			// Contents go first, found through the workstation's batches; if the batches were
			// deleted first, the subquery would find nothing to match.
			stmt = con.prepareStatement("delete from MULTIREADSCANBATCHCONTENTS where MULTIREADSCANBATCH_ID in "
					+ "(select MULTIREADSCANBATCH_ID from MULTIREADSCANBATCH where WORKSTATION_ID = ?)");
			stmt.setLong(1, workstationID);
			stmt.executeUpdate();
			// The first statement is closed here before stmt is reused, since the finally block
			// closes only the last one.
			DbUtils.close(stmt);
			stmt = con.prepareStatement("delete from MULTIREADSCANBATCH where WORKSTATION_ID = ?");
			stmt.setLong(1, workstationID);
			// The count covers batch rows only, not contents rows; 0 means no batch matched, and
			// the 0 below is returned when the handler returns without throwing.
			return stmt.executeUpdate();
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
		return 0;
	}

	@Override
	public int callMultiReadScanProcessingForCounts(Transaction trans, long multiReadScanBatchID) throws ServerArchipelException
	{
		// The three processing calls differ only in the function they name; callProcedure binds
		// the result, the batch and the user.
		return callProcedure(trans, "{? = call PACK_MULTIREAD.PROCESSCOUNTS(?, ?)}", multiReadScanBatchID);
	}

	@Override
	public int callMultiReadScanProcessingForReceiveFromLaundry(Transaction trans, long multiReadScanBatchID) throws ServerArchipelException
	{
		return callProcedure(trans, "{? = call PACK_MULTIREAD.PROCESSRECEIVEFROMLAUNDRY(?, ?)}", multiReadScanBatchID);
	}

	@Override
	public int callMultiReadScanProcessingForSendToLaundry(Transaction trans, long multiReadScanBatchID) throws ServerArchipelException
	{
		return callProcedure(trans, "{? = call PACK_MULTIREAD.PROCESSSENDTOLAUNDRY(?, ?)}", multiReadScanBatchID);
	}

	private int callProcedure(Transaction trans, String call, long multiReadScanBatchID) throws ServerArchipelException
	{
		CallableStatement stmt = null;
		try
		{
			stmt = trans.getConnection().prepareCall(call);
			// The out parameter is registered before execute; positions follow the call text: 1
			// the result, 2 the batch, 3 the user.
			stmt.registerOutParameter(1, Types.INTEGER);
			stmt.setLong(2, multiReadScanBatchID);
			stmt.setLong(3, trans.getSysUserID());
			stmt.execute();
			return stmt.getInt(1);
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
		// Fallback when ExceptionHandlerServer.handle returns without throwing; callers then get 3
		// instead of a function result.
		return 3;
	}

	@Override
	public int callMultiReadProcedure(Transaction trans, String procedureName, long multiReadScanBatchID, int screenType, int operation, HashMap params)
			throws ServerArchipelException
	{
		CallableStatement stmt = null;
		try
		{
			// procedureName goes into the call text itself, so it must name a PACK_MULTIREAD
			// function taking these nine arguments in this order.
			stmt = trans.getConnection().prepareCall("{? = call PACK_MULTIREAD." + procedureName + "(?, ?, ?, ?, ?, ?, ?, ?, ?)}");
			int index = 1;
			stmt.registerOutParameter(index++, Types.INTEGER);
			stmt.setLong(index++, multiReadScanBatchID);
			stmt.setInt(index++, screenType);
			stmt.setInt(index++, operation);
			// the screen's parameters come as text: the inscan date as ABSUtil.fromDateToLong gives it
			setLongParam(stmt, index++, params, "INSCANDATE");
			// Each of these keys may be missing or blank, in which case setLongParam binds NULL.
			setLongParam(stmt, index++, params, "REASON_ID");
			setLongParam(stmt, index++, params, "RAGREASON_ID");
			setLongParam(stmt, index++, params, "QUANTITY");
			stmt.setLong(index++, trans.getSysUserID());
			// The last argument is the session's current business unit, not one kept on the batch.
			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			stmt.execute();
			return stmt.getInt(1);
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
		return 3;
	}

	private static void setLongParam(CallableStatement stmt, int index, HashMap params, String key) throws SQLException
	{
		// A null map, a missing key or a value that is blank after trimming binds NULL; otherwise
		// the trimmed text is parsed, so " 42 " binds 42, and non-numeric text throws
		// NumberFormatException, which callMultiReadProcedure hands to its error handler.
		Object value = params == null ? null : params.get(key);
		if (value == null || String.valueOf(value).trim().length() == 0)
			stmt.setNull(index, Types.NUMERIC);
		else
			stmt.setLong(index, Long.parseLong(String.valueOf(value).trim()));
	}
}
