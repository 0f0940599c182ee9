/*
 * Maps Competitor objects to the COMPETITOR table. The constructor sets the SQL statements of the
 * persistence base class, and create, store and loadInfo fill or read their placeholders by
 * position. create and store share one binder, which adds the key only on create. Both hand the
 * audit columns SYSTEMUSER_ID and TIMESTAMP to StatementPDHelper.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import obvatia.bl.customer.Competitor;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

@Repository
public class PDCompetitor extends PersistenceDelegate<Competitor> implements IPDCompetitor
{
	/**
	 * The column lists of CREATE, STORE and LOAD must keep the order in which createOrStore binds
	 * and loadInfo reads, because both work by position.
	 */
	public PDCompetitor()
	{
		TABLENAME = "COMPETITOR";
		TABLENAME_ID = "COMPETITOR_ID";
		CREATE = "insert into COMPETITOR (" +
				"COMPETITOR_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		STORE = "update COMPETITOR set " +
				"CODE = ?, DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where COMPETITOR_ID = ?";
		LOAD = "select " +
				"CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP " +
				"from COMPETITOR where COMPETITOR_ID = ?";
		REMOVE = "delete from COMPETITOR where COMPETITOR_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from COMPETITOR where COMPETITOR_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, Competitor obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			// On create the key comes from getTableNextID and is put on the object before the
			// insert runs, so the caller gets it both in obj and in the return value.
			id = getTableNextID(conn, "COMPETITOR");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		stmt.setString(idx++, obj.getCode());
		stmt.setString(idx++, obj.getDescription());
		// idx now points at SYSTEMUSER_ID in either statement. On create, key 1, code 2 and
		// description 3 give 4; on store, code 1 and description 2 give 3.
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, Competitor obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, Competitor obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, Competitor obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			// The columns come in LOAD order: code, description, then the two audit columns.
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			obj.setCode(rs.getString(idx++));
			obj.setDescription(rs.getString(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}
}
