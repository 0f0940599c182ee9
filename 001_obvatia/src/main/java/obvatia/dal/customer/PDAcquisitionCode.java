/*
 * Persists acquisition codes. An ACQUISITIONCODE row holds only its key and the audit columns
 * SYSTEMUSER_ID and TIMESTAMP, and the texts per language are kept in ACQUISITIONCODE_DESC through
 * descriptionHelper. The constructor fills the SQL strings of the PersistenceDelegate base class,
 * and create and store both run createOrStore. createOrStore binds the key, leaves the audit
 * columns to StatementPDHelper and then writes the descriptions. loadInfo reads the row and its
 * descriptions back, and actionsBeforeRemovePO deletes the description rows of the key being
 * removed.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import obvatia.bl.customer.AcquisitionCode;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDAcquisitionCode extends PersistenceDelegate<AcquisitionCode> implements IPDAcquisitionCode
{
	// the descriptions per language of the rows, in ACQUISITIONCODE_DESC
	private final DescriptionObjectPDHelper descriptionHelper = new DescriptionObjectPDHelper("ACQUISITIONCODE_DESC");

	public PDAcquisitionCode()
	{
		TABLENAME = "ACQUISITIONCODE";
		TABLENAME_ID = "ACQUISITIONCODE_ID";
		// CREATE has three placeholders: the key, then the two audit columns. STORE has the audit
		// columns first and the key last, so the two statements bind in different orders.
		CREATE = "insert into ACQUISITIONCODE (" +
				"ACQUISITIONCODE_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(3) + ")";
		STORE = "update ACQUISITIONCODE set " +
				"SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where ACQUISITIONCODE_ID = ?";
		LOAD = "select " +
				"SYSTEMUSER_ID, TIMESTAMP " +
				"from ACQUISITIONCODE where ACQUISITIONCODE_ID = ?";
		REMOVE = "delete from ACQUISITIONCODE where ACQUISITIONCODE_ID = ?";
		// The for update clause keeps a lock on the row until the transaction that ran the select
		// ends.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from ACQUISITIONCODE where ACQUISITIONCODE_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, AcquisitionCode obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			// A new key is taken only on create, and it is also written back to obj so the caller
			// sees it. A store keeps the id already held by obj.
			id = getTableNextID(conn, "ACQUISITIONCODE");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		// idx is the next free placeholder: 2 on create, after the key, and 1 on store. The
		// placeholders from there on are for the helper to fill.
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		// The descriptions are written after the row, under the same id and user; on create this
		// is the newly taken key.
		descriptionHelper.storeDescriptions(conn, id, sysUserID, obj.getAllDescriptions());
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, AcquisitionCode obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, AcquisitionCode obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, AcquisitionCode obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			// The columns come back in LOAD order, so the getters below must keep that order.
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
			obj.setAllDescriptions(descriptionHelper.loadDescriptions(conn, obj.getID()));
		}
		finally
		{
			// Only the result set is closed here; the statement was passed in by the caller.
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
			// The description rows are found through the same ACQUISITIONCODE_ID key as the main
			// row.
			stmt = trans.getConnection().prepareStatement("delete from ACQUISITIONCODE_DESC where ACQUISITIONCODE_ID = ?");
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
