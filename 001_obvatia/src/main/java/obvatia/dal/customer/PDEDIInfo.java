/*
 * Maps the EDIINFO rows, four identifier strings plus the last user and timestamp, onto EDIInfo
 * objects. The constructor sets the SQL that the inherited persistence code prepares. create and
 * store bind that SQL through one routine, and loadInfo reads a row back in LOAD's column order.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import obvatia.bl.customer.EDIInfo;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

@Repository
public class PDEDIInfo extends PersistenceDelegate<EDIInfo> implements IPDEDIInfo
{
	public PDEDIInfo()
	{
		TABLENAME = "EDIINFO";
		TABLENAME_ID = "EDIINFO_ID";
		// getParams(7) gives one marker per column: key, four identifiers, user and timestamp.
		CREATE = "insert into EDIINFO (" +
				"EDIINFO_ID, IDENTIFIER1, IDENTIFIER2, IDENTIFIER3, IDENTIFIER4, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		STORE = "update EDIINFO set " +
				"IDENTIFIER1 = ?, IDENTIFIER2 = ?, IDENTIFIER3 = ?, IDENTIFIER4 = ?, SYSTEMUSER_ID = ?, " +
				"TIMESTAMP = ? " +
				"where EDIINFO_ID = ?";
		// LOAD does not select the key, so loadInfo starts reading at IDENTIFIER1. The key is
		// already in obj from the lookup.
		LOAD = "select " +
				"IDENTIFIER1, IDENTIFIER2, IDENTIFIER3, IDENTIFIER4, SYSTEMUSER_ID, TIMESTAMP " +
				"from EDIINFO where EDIINFO_ID = ?";
		REMOVE = "delete from EDIINFO where EDIINFO_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from EDIINFO where EDIINFO_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, EDIInfo obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			// Only create draws a new key, binds it first and stores it back in obj. Store keeps
			// obj's key for the where clause.
			id = getTableNextID(conn, "EDIINFO");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		stmt.setString(idx++, obj.getIdentifier1());
		stmt.setString(idx++, obj.getIdentifier2());
		stmt.setString(idx++, obj.getIdentifier3());
		stmt.setString(idx++, obj.getIdentifier4());
		// idx points past IDENTIFIER4 when the helper takes over the remaining markers.
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, EDIInfo obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, EDIInfo obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, EDIInfo obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			// Column 1 is IDENTIFIER1, and the order must match LOAD exactly.
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			obj.setIdentifier1(rs.getString(idx++));
			obj.setIdentifier2(rs.getString(idx++));
			obj.setIdentifier3(rs.getString(idx++));
			obj.setIdentifier4(rs.getString(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}
}
