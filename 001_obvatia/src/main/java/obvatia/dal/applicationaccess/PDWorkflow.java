/*
 * Reads and writes workflow rows together with their steps and the business units and user groups
 * linked to them. The constructor sets the SQL that create, store and loadInfo fill in and read.
 * The create, store and remove hooks keep the detail tables matching the workflow. Steps are
 * handled through IPDWorkflowStep. The two link tables are rewritten here by deleting every row of
 * the workflow and inserting the current lists again. On removal, all details are deleted before
 * the workflow row itself.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.BusinessUnitPerWorkflow;
import obvatia.bl.applicationaccess.UserGroupPerWorkflow;
import obvatia.bl.applicationaccess.Workflow;
import obvatia.bl.plant.Division;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.Region;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Workflows: their steps, and the business units and user groups that may follow them.
 */
@Repository
public class PDWorkflow extends PersistenceDelegate<Workflow> implements IPDWorkflow {

	/**
	 * Step persistence that loadDetails, storeDetails and actionsBeforeRemovePO all go through. It
	 * is never assigned in this class, so it must be set before any of those run.
	 */
	private IPDWorkflowStep pdWorkflowStep;

	public PDWorkflow() {
		// CREATE takes seven parameters with the workflow ID first, while STORE puts the ID last.
		// That is why bind is called from index 2 by create and from index 1 by store.
		CREATE = "insert into WORKFLOW (WORKFLOW_ID, CODE, DESCRIPTION, DISPLAYSEQUENCE, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		LOAD = "select CODE, DESCRIPTION, DISPLAYSEQUENCE, ACTIVE, SYSTEMUSER_ID, TIMESTAMP from WORKFLOW where WORKFLOW_ID = ? ";
		STORE = "update WORKFLOW set CODE = ?, DESCRIPTION = ?, DISPLAYSEQUENCE = ?, ACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WORKFLOW_ID = ? ";
		REMOVE = "delete from WORKFLOW where WORKFLOW_ID = ? ";
		TABLENAME = "WORKFLOW";
		TABLENAME_ID = "WORKFLOW_ID";
	}

	/**
	 * Shared by create and store. It binds the six data columns from idx onward and returns the
	 * next free index. For example, store starts at 1, fills 1 to 6 and gets 7 back for the
	 * WORKFLOW_ID of the where clause. The timestamp is the current clock, not a value taken from
	 * obj.
	 */
	private int bind(PreparedStatement stmt, int idx, Workflow obj, long sysUserID) throws SQLException {
		stmt.setString(idx++, obj.getCode());
		stmt.setString(idx++, obj.getDescription());
		stmt.setInt(idx++, obj.getDisplaySequence());
		stmt.setString(idx++, obj.isActive() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(Connection con, PreparedStatement stmt, Workflow obj, long sysUserID) throws Exception {
		// The key comes from getTableNextID before the insert. It is given to obj only after
		// execute succeeds, so a failed insert leaves the object's ID untouched.
		long id = getTableNextID(con, "WORKFLOW");
		stmt.setLong(1, id);
		bind(stmt, 2, obj, sysUserID);
		stmt.execute();
		obj.setID(id);
		return id;
	}

	@Override
	public void store(Connection con, PreparedStatement stmt, Workflow obj, long sysUserID) throws Exception {
		int idx = bind(stmt, 1, obj, sysUserID);
		stmt.setLong(idx, obj.getID());
		// Zero updated rows means no workflow has this ID. That is reported as a SQLException
		// carrying NO_DATA_FOUND rather than passing silently.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, Workflow obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int idx = 1;
			obj.setCode(rs.getString(idx++));
			obj.setDescription(rs.getString(idx++));
			obj.setDisplaySequence(rs.getInt(idx++));
			// Only the exact string Y counts as active. N, null or any other value reads as false.
			obj.setActive("Y".equals(rs.getString(idx++)));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The steps, business units and user groups of the workflow.
	 */
	@Override
	public void loadDetails(Transaction trans, Workflow obj) throws ServerArchipelException {
		obj.setWorkflowSteps(pdWorkflowStep.getWorkflowStepsForWorkflow(trans, obj.getID()));
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			List<BusinessUnitPerWorkflow> businessUnits = new ArrayList<BusinessUnitPerWorkflow>();
			// Inner join of the link table with BUSINESSUNIT, sorted by code. A linked ID without
			// a BUSINESSUNIT row is not returned.
			stmt = trans.getConnection().prepareStatement("select BU.BUSINESSUNIT_ID, BU.CODE, BU.DESCRIPTION, BU.PLANT_ID, BU.DIVISION_ID, BU.REGION_ID "
					+ "from BUSINESSUNITSPERWORKFLOW BW, BUSINESSUNIT BU where BW.WORKFLOW_ID = ? and BU.BUSINESSUNIT_ID = BW.BUSINESSUNIT_ID order by BU.CODE");
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			while (rs.next()) {
				BusinessUnitPerWorkflow bu = new BusinessUnitPerWorkflow(rs.getLong(1));
				bu.setCode(rs.getString(2));
				bu.setDescription(rs.getString(3));
				long id = rs.getLong(4);
				// getLong returns 0 for SQL NULL, so wasNull decides between no plant and a Plant
				// with that ID. The same check is repeated for division and region.
				bu.setPlant(rs.wasNull() ? null : new Plant(id));
				id = rs.getLong(5);
				bu.setDivision(rs.wasNull() ? null : new Division(id));
				id = rs.getLong(6);
				bu.setRegion(rs.wasNull() ? null : new Region(id));
				businessUnits.add(bu);
			}
			// The first result set and statement are closed before the user group query reuses the
			// same variables. The finally block then closes only the second pair.
			DbUtils.close(rs, stmt);
			obj.setBusinessUnitsPerWorkflow(businessUnits);
			List<UserGroupPerWorkflow> userGroups = new ArrayList<UserGroupPerWorkflow>();
			stmt = trans.getConnection().prepareStatement("select USERGROUP_ID from USERGROUPSPERWORKFLOW where WORKFLOW_ID = ? order by USERGROUP_ID");
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			while (rs.next())
				userGroups.add(new UserGroupPerWorkflow(rs.getLong(1)));
			obj.setUserGroupsPerWorkflow(userGroups);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	protected void actionsAfterCreatePO(Transaction trans, Workflow obj) throws ServerArchipelException {
		// Runs after the workflow row is written, so obj.getID() already holds the new key when
		// the details are inserted.
		storeDetails(trans, obj);
	}

	@Override
	protected void actionsAfterStorePO(Transaction trans, Workflow obj) throws ServerArchipelException {
		storeDetails(trans, obj);
	}

	@Override
	protected void actionsBeforeRemovePO(Transaction trans, long id) throws ServerArchipelException {
		// Passing null as the step list makes storeAllForWorkflow delete every step of the
		// workflow. The link rows go too, all before the workflow row is removed.
		pdWorkflowStep.storeAllForWorkflow(trans, id, null);
		removeRecords(trans, "BUSINESSUNITSPERWORKFLOW", "WORKFLOW_ID", id);
		removeRecords(trans, "USERGROUPSPERWORKFLOW", "WORKFLOW_ID", id);
	}

	/**
	 * Writes the steps and the business unit and user group lists of the workflow again.
	 */
	private void storeDetails(Transaction trans, Workflow obj) throws ServerArchipelException {
		// Steps are merged by IPDWorkflowStep. Both link tables are cleared first, so a null list
		// below leaves that table empty for the workflow.
		pdWorkflowStep.storeAllForWorkflow(trans, obj.getID(), obj.getWorkflowSteps());
		removeRecords(trans, "BUSINESSUNITSPERWORKFLOW", "WORKFLOW_ID", obj.getID());
		removeRecords(trans, "USERGROUPSPERWORKFLOW", "WORKFLOW_ID", obj.getID());
		PreparedStatement stmt = null;
		try {
			if (obj.getBusinessUnitsPerWorkflow() != null) {
				stmt = trans.getConnection().prepareStatement("insert into BUSINESSUNITSPERWORKFLOW (WORKFLOW_ID, BUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)");
				for (BusinessUnitPerWorkflow bu : obj.getBusinessUnitsPerWorkflow()) {
					// Entries flagged D are simply not inserted again, which is how a removal from
					// the list reaches the database. For example, units 4 and 9 with 9 flagged D
					// leave only one row, for 4.
					if (bu.getDbFlag() == 'D')
						continue;
					stmt.setLong(1, obj.getID());
					stmt.setLong(2, bu.getID());
					stmt.setLong(3, trans.getSysUserID());
					stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
					stmt.executeUpdate();
				}
				DbUtils.close(stmt);
				// Setting stmt to null after closing it stops the finally block from closing the
				// first statement a second time when no user group list follows.
				stmt = null;
			}
			if (obj.getUserGroupsPerWorkflow() != null) {
				stmt = trans.getConnection().prepareStatement("insert into USERGROUPSPERWORKFLOW (WORKFLOW_ID, USERGROUP_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)");
				for (UserGroupPerWorkflow ug : obj.getUserGroupsPerWorkflow()) {
					if (ug.getDbFlag() == 'D')
						continue;
					stmt.setLong(1, obj.getID());
					stmt.setLong(2, ug.getID());
					stmt.setLong(3, trans.getSysUserID());
					stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
					stmt.executeUpdate();
				}
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

}
