/*
 * Maps ContactPersonFunction objects, which carry only a code, to CONTACTPERSONFUNCTION. The
 * constructor sets the statements of the persistence base class. create and store bind through one
 * binder that adds the key only on create, and loadInfo reads a row back by position. The audit
 * columns SYSTEMUSER_ID and TIMESTAMP are handed to StatementPDHelper in both directions.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import obvatia.bl.customer.ContactPersonFunction;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

@Repository
public class PDContactPersonFunction extends PersistenceDelegate<ContactPersonFunction> implements IPDContactPersonFunction
{
	/**
	 * CREATE binds four values and STORE four as well, the key moving from first to last place.
	 */
	public PDContactPersonFunction()
	{
		TABLENAME = "CONTACTPERSONFUNCTION";
		TABLENAME_ID = "CONTACTPERSONFUNCTION_ID";
		CREATE = "insert into CONTACTPERSONFUNCTION (" +
				"CONTACTPERSONFUNCTION_ID, CODE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(4) + ")";
		STORE = "update CONTACTPERSONFUNCTION set " +
				"CODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where CONTACTPERSONFUNCTION_ID = ?";
		LOAD = "select " +
				"CODE, SYSTEMUSER_ID, TIMESTAMP " +
				"from CONTACTPERSONFUNCTION where CONTACTPERSONFUNCTION_ID = ?";
		REMOVE = "delete from CONTACTPERSONFUNCTION where CONTACTPERSONFUNCTION_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTACTPERSONFUNCTION where CONTACTPERSONFUNCTION_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, ContactPersonFunction obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			// On create the key is drawn from getTableNextID and set on the object before the
			// insert, so obj and the return value both carry it.
			id = getTableNextID(conn, "CONTACTPERSONFUNCTION");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		stmt.setString(idx++, obj.getCode());
		// idx is 3 on create (key 1, code 2) and 2 on store (code 1), each time the SYSTEMUSER_ID
		// slot of the statement.
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, ContactPersonFunction obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, ContactPersonFunction obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, ContactPersonFunction obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			// The columns come in LOAD order: the code, then the two audit columns.
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			obj.setCode(rs.getString(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}
}
