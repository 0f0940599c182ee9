/*
 * Maps Day objects to rows of DAY, together with their per-language descriptions in DAY_DESC. The
 * constructor fills the SQL templates that the PersistenceDelegate base runs. create and store
 * bind values through createOrStore, and loadInfo reads them back in LOAD's column order. Before a
 * row is removed, the remove hook clears its descriptions. Flags are kept as "Y"/"N" text.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import obvatia.bl.customer.Day;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDDay extends PersistenceDelegate<Day> implements IPDDay
{
	// the descriptions per language of the rows, in DAY_DESC
	private final DescriptionObjectPDHelper descriptionHelper = new DescriptionObjectPDHelper("DAY_DESC");

	public PDDay()
	{
		TABLENAME = "DAY";
		TABLENAME_ID = "DAY_ID";
		// DAY_ID is the first column of CREATE but appears only in STORE's where clause, so
		// createOrStore binds the key at index 1 only when creating.
		CREATE = "insert into DAY (" +
				"DAY_ID, DAYNUMBER, ACTIVEINFUTURE, ACTIVECUSTOMERDELIVERYDAY, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		STORE = "update DAY set " +
				"DAYNUMBER = ?, ACTIVEINFUTURE = ?, ACTIVECUSTOMERDELIVERYDAY = ?, SYSTEMUSER_ID = ?, " +
				"TIMESTAMP = ? " +
				"where DAY_ID = ?";
		LOAD = "select " +
				"DAYNUMBER, ACTIVEINFUTURE, ACTIVECUSTOMERDELIVERYDAY, SYSTEMUSER_ID, TIMESTAMP " +
				"from DAY where DAY_ID = ?";
		REMOVE = "delete from DAY where DAY_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from DAY where DAY_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, Day obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			// The new id is fetched before anything is bound and written back to obj, so the
			// caller sees it and storeDescriptions uses it.
			id = getTableNextID(conn, "DAY");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		// Worked indexes for create: DAY_ID 1, DAYNUMBER 2, ACTIVEINFUTURE 3,
		// ACTIVECUSTOMERDELIVERYDAY 4, so idx is 5 when it reaches the helper, for SYSTEMUSER_ID
		// and TIMESTAMP. For store they are 1 to 3, and idx is 4, leaving 4 and 5 for the user and
		// time and 6 for DAY_ID.
		stmt.setByte(idx++, obj.getDayNumber());
		stmt.setString(idx++, obj.isActiveInFuture() ? "Y" : "N");
		stmt.setString(idx++, obj.isActiveCustomerDeliveryDay() ? "Y" : "N");
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		// Runs after the row statement, on the same connection, keyed by the row's id.
		descriptionHelper.storeDescriptions(conn, id, sysUserID, obj.getAllDescriptions());
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, Day obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, Day obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, Day obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			// Read in exactly the LOAD select order, so a change to LOAD's column list must be
			// matched here.
			obj.setDayNumber(rs.getByte(idx++));
			// Anything other than "Y", including SQL NULL, reads as false.
			obj.setActiveInFuture("Y".equals(rs.getString(idx++)));
			obj.setActiveCustomerDeliveryDay("Y".equals(rs.getString(idx++)));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
			obj.setAllDescriptions(descriptionHelper.loadDescriptions(conn, obj.getID()));
		}
		finally
		{
			// Only the result set is closed; the statement is passed in by the caller and left
			// open here.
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
			// Uses the transaction's connection, so the delete shares the transaction of the
			// removal.
			stmt = trans.getConnection().prepareStatement("delete from DAY_DESC where DAY_ID = ?");
			stmt.setLong(1, id);
			stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
}
