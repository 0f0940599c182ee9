/*
 * Persists chains, each with a code and a name, in the CHAIN table. create and store share
 * createOrStore, which binds the key (on create) and then the code and name, and leaves the audit
 * columns to StatementPDHelper. loadInfo reads the same columns back in LOAD order.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import obvatia.bl.customer.Chain;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

@Repository
public class PDChain extends PersistenceDelegate<Chain> implements IPDChain
{
	public PDChain()
	{
		TABLENAME = "CHAIN";
		TABLENAME_ID = "CHAIN_ID";
		// The placeholders are the key, CODE, NAME and the two audit columns. STORE uses the same
		// order with the key moved to the where clause.
		CREATE = "insert into CHAIN (" +
				"CHAIN_ID, CODE, NAME, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		STORE = "update CHAIN set " +
				"CODE = ?, NAME = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where CHAIN_ID = ?";
		LOAD = "select " +
				"CODE, NAME, SYSTEMUSER_ID, TIMESTAMP " +
				"from CHAIN where CHAIN_ID = ?";
		REMOVE = "delete from CHAIN where CHAIN_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CHAIN where CHAIN_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, Chain obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			// A new key is taken and bound only on create, and written back to obj; a store uses
			// the id obj already holds.
			id = getTableNextID(conn, "CHAIN");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		stmt.setString(idx++, obj.getCode());
		stmt.setString(idx++, obj.getName());
		// idx is 4 on create (key, code, name) and 3 on store.
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, Chain obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, Chain obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, Chain obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			// The getters follow the column order of LOAD: code, name, then the audit columns.
			obj.setCode(rs.getString(idx++));
			obj.setName(rs.getString(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}
}
