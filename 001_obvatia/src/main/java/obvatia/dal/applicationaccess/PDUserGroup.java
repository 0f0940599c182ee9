/*
 * Maps UserGroup objects to USERGROUP rows for the inherited PersistenceDelegate, which runs the
 * constructor's CREATE, LOAD, STORE and REMOVE strings through create, loadInfo and store. Those
 * methods bind and read columns strictly by position, so the column lists in the SQL and the order
 * of the setter and getter calls must stay in step. Boolean flags travel as 'Y'/'N' strings. Two
 * further entry points serve selection criteria: one maps property names to qualified columns, the
 * other lists the groups linked to a plant through their business units.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.UserGroup;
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
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * User groups: the rights and password rules that the users of a group share.
 */
@Repository
public class PDUserGroup extends PersistenceDelegate<UserGroup> implements IPDUserGroup {

	public PDUserGroup() {
		// Eighteen placeholders: the key, fifteen data columns, then the author's ID and the write
		// time; create binds them in exactly this order.
		CREATE = "insert into USERGROUP (USERGROUP_ID, DESCRIPTION, CONTACTMANAGERACTIVE, ALLOWCHNGCUSTPAYMENTTERM, GROUPNAME, DASHBOARDWEARER, DASHBOARD, PASSWORDCHANGEALLOWED, PASSWORDCOMPLEXITY, MINPASSWORDLENGTH, MULTIPLELOGINALLOWED, SINGLETASK, ALLOWCONTRACTCOEFFICIENT, ENABLELEASEBUYBACK, FULLACCESSSTERILIZATIONRUNS, ALLOWINVOICEPERIODCLOSEDATE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(18) + ")";
		// Selects the seventeen non-key columns in the order loadInfo reads them, with the key as
		// the only parameter.
		LOAD = "select DESCRIPTION, CONTACTMANAGERACTIVE, ALLOWCHNGCUSTPAYMENTTERM, GROUPNAME, DASHBOARDWEARER, DASHBOARD, PASSWORDCHANGEALLOWED, PASSWORDCOMPLEXITY, MINPASSWORDLENGTH, MULTIPLELOGINALLOWED, SINGLETASK, ALLOWCONTRACTCOEFFICIENT, ENABLELEASEBUYBACK, FULLACCESSSTERILIZATIONRUNS, ALLOWINVOICEPERIODCLOSEDATE, SYSTEMUSER_ID, TIMESTAMP from USERGROUP where USERGROUP_ID = ? ";
		// Here the key comes last, as parameter 18, while CREATE has it first; store therefore
		// binds obj.getID() after the timestamp.
		STORE = "update USERGROUP set DESCRIPTION = ?, CONTACTMANAGERACTIVE = ?, ALLOWCHNGCUSTPAYMENTTERM = ?, GROUPNAME = ?, DASHBOARDWEARER = ?, DASHBOARD = ?, PASSWORDCHANGEALLOWED = ?, PASSWORDCOMPLEXITY = ?, MINPASSWORDLENGTH = ?, MULTIPLELOGINALLOWED = ?, SINGLETASK = ?, ALLOWCONTRACTCOEFFICIENT = ?, ENABLELEASEBUYBACK = ?, FULLACCESSSTERILIZATIONRUNS = ?, ALLOWINVOICEPERIODCLOSEDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where USERGROUP_ID = ? ";
		REMOVE = "delete from USERGROUP where USERGROUP_ID = ? ";
		TABLENAME = "USERGROUP";
		TABLENAME_ID = "USERGROUP_ID";
	}

	@Override
	public long create(Connection con, PreparedStatement stmt, UserGroup obj, long sysUserID) throws Exception {
		int idx = 1;
		// The key is drawn before the insert, but the object only receives it after execute
		// succeeds, so a failing insert leaves its ID unchanged.
		long id = getTableNextID(con, "USERGROUP");
		stmt.setLong(idx++, id);
		stmt.setString(idx++, obj.getDescription());
		// true is written as 'Y' and false as 'N'; loadInfo turns only 'Y' back into true.
		stmt.setString(idx++, obj.isContactManagerActive() ? "Y" : "N");
		stmt.setString(idx++, obj.isAllowChngCustPaymentTerm() ? "Y" : "N");
		stmt.setString(idx++, obj.getGroupName());
		stmt.setInt(idx++, obj.getDashboardWearer());
		stmt.setInt(idx++, obj.getDashboard());
		stmt.setString(idx++, obj.isPasswordChangeAllowed() ? "Y" : "N");
		stmt.setInt(idx++, obj.getPasswordComplexity());
		stmt.setInt(idx++, obj.getMinPasswordLength());
		stmt.setString(idx++, obj.isMultipleLoginAllowed() ? "Y" : "N");
		stmt.setString(idx++, obj.isSingleTask() ? "Y" : "N");
		stmt.setString(idx++, obj.isAllowContractCoefficient() ? "Y" : "N");
		stmt.setString(idx++, obj.isEnableLeaseBuyBack() ? "Y" : "N");
		stmt.setString(idx++, obj.isFullAccessSterilizationRuns() ? "Y" : "N");
		stmt.setString(idx++, obj.isAllowInvoicePeriodCloseDate() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		// The stored timestamp is the server clock at binding time, not a value taken from the
		// object.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		obj.setID(id);
		return id;
	}

	@Override
	public void store(Connection con, PreparedStatement stmt, UserGroup obj, long sysUserID) throws Exception {
		// Binds the same fifteen data columns in the same order as create, without the leading
		// key.
		int idx = 1;
		stmt.setString(idx++, obj.getDescription());
		stmt.setString(idx++, obj.isContactManagerActive() ? "Y" : "N");
		stmt.setString(idx++, obj.isAllowChngCustPaymentTerm() ? "Y" : "N");
		stmt.setString(idx++, obj.getGroupName());
		stmt.setInt(idx++, obj.getDashboardWearer());
		stmt.setInt(idx++, obj.getDashboard());
		stmt.setString(idx++, obj.isPasswordChangeAllowed() ? "Y" : "N");
		stmt.setInt(idx++, obj.getPasswordComplexity());
		stmt.setInt(idx++, obj.getMinPasswordLength());
		stmt.setString(idx++, obj.isMultipleLoginAllowed() ? "Y" : "N");
		stmt.setString(idx++, obj.isSingleTask() ? "Y" : "N");
		stmt.setString(idx++, obj.isAllowContractCoefficient() ? "Y" : "N");
		stmt.setString(idx++, obj.isEnableLeaseBuyBack() ? "Y" : "N");
		stmt.setString(idx++, obj.isFullAccessSterilizationRuns() ? "Y" : "N");
		stmt.setString(idx++, obj.isAllowInvoicePeriodCloseDate() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(idx++, obj.getID());
		// An update that finds no row with this ID raises an SQLException with vendor code
		// NO_DATA_FOUND, the same code loadInfo uses for a missing row.
		int rows = stmt.executeUpdate();
		if (rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, UserGroup obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// A missing row raises NO_DATA_FOUND instead of leaving the object half-filled.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int idx = 1;
			obj.setDescription(rs.getString(idx++));
			// Any value other than 'Y', including NULL, reads back as false.
			obj.setContactManagerActive("Y".equals(rs.getString(idx++)));
			obj.setAllowChngCustPaymentTerm("Y".equals(rs.getString(idx++)));
			obj.setGroupName(rs.getString(idx++));
			// getInt returns 0 for SQL NULL, so an unset dashboard or password setting loads as 0.
			obj.setDashboardWearer(rs.getInt(idx++));
			obj.setDashboard(rs.getInt(idx++));
			obj.setPasswordChangeAllowed("Y".equals(rs.getString(idx++)));
			obj.setPasswordComplexity(rs.getInt(idx++));
			obj.setMinPasswordLength(rs.getInt(idx++));
			obj.setMultipleLoginAllowed("Y".equals(rs.getString(idx++)));
			obj.setSingleTask("Y".equals(rs.getString(idx++)));
			obj.setAllowContractCoefficient("Y".equals(rs.getString(idx++)));
			obj.setEnableLeaseBuyBack("Y".equals(rs.getString(idx++)));
			obj.setFullAccessSterilizationRuns("Y".equals(rs.getString(idx++)));
			obj.setAllowInvoicePeriodCloseDate("Y".equals(rs.getString(idx++)));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		} finally {
			// Only the result set is closed here, because the statement belongs to the caller that
			// passed it in.
			DbUtils.close(rs);
		}
	}

	/**
	 * The column of a property of the user group, for selection criteria.
	 */
	public static String getDBColumnByPropertyName(String property) {
		// Matching is exact and case-sensitive, and a null property throws NullPointerException at
		// the first equals.
		if (property.equals("description")) return "USERGROUP.DESCRIPTION";
		if (property.equals("groupName")) return "USERGROUP.GROUPNAME";
		if (property.equals("ID")) return "USERGROUP.USERGROUP_ID";
		if (property.equals("singleTask")) return "USERGROUP.SINGLETASK";
		if (property.equals("contactManagerActive")) return "USERGROUP.CONTACTMANAGERACTIVE";
		// Any other name, e.g. "dashboard", is rejected, so only these five properties can appear
		// in criteria.
		throw new IllegalArgumentException("Wrong property : " + property);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		return getDBColumnByPropertyName(property);
	}

	/**
	 * The user groups that have at least one business unit of the plant.
	 */
	public ArrayList getUserGroupsForPlant(Transaction trans, long plantID) throws ServerArchipelException {
		ArrayList<Long> ids = new ArrayList<Long>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// DISTINCT folds a group with several business units in the plant into one row, and
			// ordering by description fixes the order of the returned list.
			stmt = trans.getConnection().prepareStatement("select distinct UG.USERGROUP_ID, UG.DESCRIPTION from USERGROUP UG, BUSINESSUNITSPERUSERGROUP BUG, BUSINESSUNIT BU "
					+ "where BUG.USERGROUP_ID = UG.USERGROUP_ID and BU.BUSINESSUNIT_ID = BUG.BUSINESSUNIT_ID and BU.PLANT_ID = ? order by UG.DESCRIPTION");
			stmt.setLong(1, plantID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Only the IDs are gathered here, so the statement and result set are closed
				// before any group is loaded.
				ids.add(Long.valueOf(rs.getLong(1)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		ArrayList<UserGroup> groups = new ArrayList<UserGroup>();
		// Each group gets its own LOAD query through the inherited loadInfo in the same
		// transaction, so n matching groups cost n+1 queries; with no match the list is empty.
		for (Long id : ids) {
			UserGroup ug = new UserGroup(id.longValue());
			loadInfo(trans, ug);
			groups.add(ug);
		}
		return groups;
	}

}
