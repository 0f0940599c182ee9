/*
 * Persists communication methods: a COMMUNICATIONMETHOD row with a code and audit columns, plus
 * texts per language in COMMUNICATIONMETHOD_DESC through descriptionHelper. create and store share
 * createOrStore, which binds the key and code, leaves the audit columns to StatementPDHelper and
 * then stores the descriptions. loadInfo reads the row and its descriptions back, and
 * actionsBeforeRemovePO deletes the description rows of the key being removed.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import obvatia.bl.customer.CommunicationMethod;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDCommunicationMethod extends PersistenceDelegate<CommunicationMethod> implements IPDCommunicationMethod
{
	// the descriptions per language of the rows, in COMMUNICATIONMETHOD_DESC
	private final DescriptionObjectPDHelper descriptionHelper = new DescriptionObjectPDHelper("COMMUNICATIONMETHOD_DESC");

	public PDCommunicationMethod()
	{
		TABLENAME = "COMMUNICATIONMETHOD";
		TABLENAME_ID = "COMMUNICATIONMETHOD_ID";
		// The placeholders are the key, CODE and the two audit columns. STORE moves the key to its
		// where clause, after the audit columns.
		CREATE = "insert into COMMUNICATIONMETHOD (" +
				"COMMUNICATIONMETHOD_ID, CODE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(4) + ")";
		STORE = "update COMMUNICATIONMETHOD set " +
				"CODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where COMMUNICATIONMETHOD_ID = ?";
		LOAD = "select " +
				"CODE, SYSTEMUSER_ID, TIMESTAMP " +
				"from COMMUNICATIONMETHOD where COMMUNICATIONMETHOD_ID = ?";
		REMOVE = "delete from COMMUNICATIONMETHOD where COMMUNICATIONMETHOD_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from COMMUNICATIONMETHOD where COMMUNICATIONMETHOD_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, CommunicationMethod obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			// A new key is taken and bound only on create, and written back to obj; a store keeps
			// obj's id.
			id = getTableNextID(conn, "COMMUNICATIONMETHOD");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		stmt.setString(idx++, obj.getCode());
		// idx is 3 on create (key, code) and 2 on store.
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		// The descriptions are written after the row, under the same id and user.
		descriptionHelper.storeDescriptions(conn, id, sysUserID, obj.getAllDescriptions());
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, CommunicationMethod obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, CommunicationMethod obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, CommunicationMethod obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			// The getters follow LOAD's column order. The descriptions are then read with the same
			// key.
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			obj.setCode(rs.getString(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
			obj.setAllDescriptions(descriptionHelper.loadDescriptions(conn, obj.getID()));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * The descriptions go with the row.
	 */
	@Override
	protected void actionsBeforeRemovePO(Transaction trans, long id) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			// The description rows share the COMMUNICATIONMETHOD_ID key of the main row.
			stmt = trans.getConnection().prepareStatement("delete from COMMUNICATIONMETHOD_DESC where COMMUNICATIONMETHOD_ID = ?");
			stmt.setLong(1, id);
			stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			// An SQLException is passed to ExceptionHandlerServer.handle instead of being thrown
			// from here.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
}
