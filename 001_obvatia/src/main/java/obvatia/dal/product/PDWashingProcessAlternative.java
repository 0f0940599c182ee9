/*
 * Reads and writes the rows that name one washing process as an alternative to another, and checks
 * whether a process may stand in for a given one. loadInfo, create and store bind by position on
 * statements prepared from LOAD, CREATE and STORE, and create and store share createOrStore.
 */
package obvatia.dal.product;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.product.WashingProcess;
import obvatia.bl.product.WashingProcessAlternative;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * Persistence of WashingProcessAlternative: the rows of table WASHINGPROCESSALTERNATIVE.
 */
@Repository
public class PDWashingProcessAlternative extends PersistenceDelegate<WashingProcessAlternative> implements IPDWashingProcessAlternative
{
	public PDWashingProcessAlternative()
	{
		TABLENAME = "WASHINGPROCESSALTERNATIVE";
		TABLENAME_ID = "WASHINGPROCESSALTERNATIVE_ID";
		// Insert binds 1 key, 2 alternative, 3 process, 4 user, 5 time; update binds the same
		// values from 1 and the key as 5.
		CREATE = "insert into WASHINGPROCESSALTERNATIVE (WASHINGPROCESSALTERNATIVE_ID, ALTERNATIVEWASHINGPROCESS_ID, WASHINGPROCESS_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		LOAD = "select WASHINGPROCESSALTERNATIVE_ID, ALTERNATIVEWASHINGPROCESS_ID, WASHINGPROCESS_ID, SYSTEMUSER_ID, TIMESTAMP from WASHINGPROCESSALTERNATIVE where WASHINGPROCESSALTERNATIVE_ID = ?";
		STORE = "update WASHINGPROCESSALTERNATIVE set ALTERNATIVEWASHINGPROCESS_ID = ?, WASHINGPROCESS_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WASHINGPROCESSALTERNATIVE_ID = ?";
		REMOVE = "delete from WASHINGPROCESSALTERNATIVE where WASHINGPROCESSALTERNATIVE_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, WashingProcessAlternative obj) throws Exception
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
			// Each reference is tested with wasNull right after its read, so NULL gives null
			// rather than a process with ID 0.
			long alternativeWashingProcessID = rs.getLong(index++);
			obj.setAlternativeWashingProcess(rs.wasNull() ? null : new WashingProcess(alternativeWashingProcessID));
			long washingProcessID = rs.getLong(index++);
			obj.setWashingProcess(rs.wasNull() ? null : new WashingProcess(washingProcessID));
			obj.setSystemUserID(rs.getLong(index++));
			obj.setTimestamp(rs.getTimestamp(index++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, WashingProcessAlternative obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, WashingProcessAlternative obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	/**
	 * Insert and update bind the same values; the key comes first for an insert and last, in the
	 * where clause, for an update.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, WashingProcessAlternative obj, long sysUserID, boolean createOperation) throws Exception
	{
		long id = 0;
		int index = 1;
		if (createOperation)
		{
			// The new key is put on the object and returned by create; store gets 0 back and drops
			// it.
			id = getTableNextID(conn, "WASHINGPROCESSALTERNATIVE");
			obj.setID(id);
			stmt.setLong(index++, id);
		}
		if (obj.getAlternativeWashingProcess() != null)
			stmt.setLong(index++, obj.getAlternativeWashingProcess().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (obj.getWashingProcess() != null)
			stmt.setLong(index++, obj.getWashingProcess().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setLong(index++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		if (!createOperation)
			stmt.setLong(index++, obj.getID());
		// An update that touches no row is reported as NO_DATA_FOUND; the count of an insert is
		// not checked.
		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		obj.setTimestamp(now);
		return id;
	}

	/**
	 * True when the process to check is the process itself or one of its alternatives.
	 */
	@Override
	public boolean washingProcessMatchesAlternative(Transaction trans, long washingProcessToCheck, long washingProcessID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement("select count(*) from WASHINGPROCESSALTERNATIVE where WASHINGPROCESS_ID = ? and ALTERNATIVEWASHINGPROCESS_ID = ?");
			// Equal keys match without reading the table.
			if (washingProcessToCheck == washingProcessID)
				return true;
			// The direction counts: the row must hold washingProcessID as its process and
			// washingProcessToCheck as its alternative. With the row (process 10, alternative 12),
			// checking 12 against 10 is true, while 10 against 12 is false unless the reverse row
			// exists as well.
			stmt.setLong(1, washingProcessID);
			stmt.setLong(2, washingProcessToCheck);
			rs = stmt.executeQuery();
			// count(*) gives one row, so a count of 1 or more means the pair is there.
			if (rs.next())
				return rs.getInt(1) > 0;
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
