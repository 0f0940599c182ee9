/*
 * Maps cost center groups to COSTCENTERGROUP, keeping their per-language descriptions in
 * COSTCENTERGROUP_DESC through a DescriptionObjectPDHelper. create and store bind code and
 * description into the inherited statements, then write the descriptions under the same key.
 * loadInfo reads the row, then the descriptions. The before-remove hook deletes the description
 * rows for the key before the group row is removed.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import obvatia.bl.customer.CostCenterGroup;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDCostCenterGroup extends PersistenceDelegate<CostCenterGroup> implements IPDCostCenterGroup
{
	// the descriptions per language of the rows, in COSTCENTERGROUP_DESC
	private final DescriptionObjectPDHelper descriptionHelper = new DescriptionObjectPDHelper("COSTCENTERGROUP_DESC");

	public PDCostCenterGroup()
	{
		TABLENAME = "COSTCENTERGROUP";
		TABLENAME_ID = "COSTCENTERGROUP_ID";
		CREATE = "insert into COSTCENTERGROUP (" +
				"COSTCENTERGROUP_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		STORE = "update COSTCENTERGROUP set " +
				"CODE = ?, DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where COSTCENTERGROUP_ID = ?";
		LOAD = "select " +
				"CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP " +
				"from COSTCENTERGROUP where COSTCENTERGROUP_ID = ?";
		REMOVE = "delete from COSTCENTERGROUP where COSTCENTERGROUP_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from COSTCENTERGROUP where COSTCENTERGROUP_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, CostCenterGroup obj, long sysUserID, boolean createOperation) throws Exception
	{
		// On create the key is 1, the code 2 and the description 3, so idx 4 reaches SYSTEMUSER_ID
		// of CREATE's five placeholders. On store idx 3 is SYSTEMUSER_ID, 4 is TIMESTAMP and 5 is
		// the key.
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			id = getTableNextID(conn, "COSTCENTERGROUP");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		stmt.setString(idx++, obj.getCode());
		stmt.setString(idx++, obj.getDescription());
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		// Descriptions are written only after the row statement, with id, which on create is the
		// newly drawn key.
		descriptionHelper.storeDescriptions(conn, id, sysUserID, obj.getAllDescriptions());
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, CostCenterGroup obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, CostCenterGroup obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, CostCenterGroup obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			// Reads CODE, DESCRIPTION, SYSTEMUSER_ID and TIMESTAMP in LOAD's order, then loads the
			// descriptions through descriptionHelper on the same connection.
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			obj.setCode(rs.getString(idx++));
			obj.setDescription(rs.getString(idx++));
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
			// Runs before the group row is removed and clears that key's description rows first.
			stmt = trans.getConnection().prepareStatement("delete from COSTCENTERGROUP_DESC where COSTCENTERGROUP_ID = ?");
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
