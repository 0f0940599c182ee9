/*
 * Maps system-user profiles to and from the SYSTEMUSER table, and answers the smaller login and
 * user-group questions built on that table. Rows are written by create and store and read back by
 * loadInfo, which uses the SQL templates built in the constructor. loadDetails then fills in the
 * linked language, user group, workstation, application server, employee and access rights through
 * the injected delegates. getCollection does the list form of both steps in one joined query. The
 * read and write paths share two rules: booleans are kept as "Y"/"N", and an empty password is
 * kept as the encrypted form of NULL_PASSWORD. That marker is also what the password-less queries
 * for a user group look for.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.GeneralAccessRightsList;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.UserGroup;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.dal.DbUtils;
import obvatia.dal.IPDSelectionCriteria;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDLanguage;
import obvatia.dal.customer.PDLanguage;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDEmployee;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.InvalidSysUserException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCripto;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Repository;

/**
 * Persistence delegate for SysUserProfile. The base class drives the CREATE/STORE/LOAD/REMOVE
 * templates and calls the create, store and loadInfo overrides and the actionsAfter/actionsBefore
 * hooks here. The other public methods are standalone queries that each take a Transaction and use
 * its connection.
 */
@Repository
@SuppressWarnings("rawtypes")
public class PDSysUserProfile extends PersistenceDelegate<SysUserProfile> implements IPDSysUserProfile {


	/**
	 * Login lookup: the password is compared in its encrypted form, so both parameters must be
	 * bound with the same encoding that store and create use when writing the row.
	 */
	private static final String FIND="select SYSTEMUSER_ID from SYSTEMUSER where USERNAME=? and PASSWORD=? ";
	/**
	 * Lookup by user name alone, with no password check; used by the one-argument findSysUser.
	 */
	private static final String FIND_BY_NAME="select SYSTEMUSER_ID from SYSTEMUSER where USERNAME=? ";

	// a fake password is stored instead of an empty password
	public static final String NULL_PASSWORD = "EMPTY";
	
	/**
	 * User name that getABSSysUser searches for; the match is exact, unlike the UPPER comparison
	 * in getLanguageFromSystemUser.
	 */
	private static final String ABSADM_USER = "ABSADM";
	
	/**
	 * Delegates for the objects a system user links to. They are used only to load or store those
	 * linked rows, never to write SYSTEMUSER itself.
	 */
	private IPDLanguage pdLanguage;
	private IPDUserGroup pdUserGroup;
	private IPDWorkstation pdWorkstation;
	private IPDApplicationServer pdApplicationServer;
	private IPDSelectionCriteria pdSelectionCriteria;
	private IPDEmployee pdEmployee;
	private IPDUserAccessRightsList pdUserAccessRightsList;
	private IPDBusinessUnit pdBusinessUnit;
	
	


	/**
	 * Builds the four inherited SQL templates. The column order in CREATE, STORE and LOAD is a
	 * contract with the index-based binding in create and store and the column reads in loadInfo,
	 * so a column added to one must be added at the same position in the matching method.
	 */
	public PDSysUserProfile() {
		// 38 columns and getParams(38) placeholders: the ID first, then the 35 profile columns,
		// then the two audit columns updatedbysystemuser_id and timestamp. For example, adding a
		// column means raising 38 to 39 and adding one setter in create at the same position.
		CREATE = "insert into SYSTEMUSER (systemuser_id, usergroup_id, language_id, username, password, fullname "
		+"\t, active, sysadmin, remark, contactmgrfullrights, creditcardauthorised, showcontactlogin, "
		+"LASTLOGINTIMESTAMP, "
		+" passwordchangetimestamp, lockedout, lastloginatworkstation, lastloginatappserver, lastincorrectlogintimestamp,"
		+" incorrectloginssincepwchange, loggedin, passwordexpires, changepasswordnexlogin, employee_id, "
		+" maychangedeliverywo, maychangedeliverysn, maychangestockroomforwo, maychangestockroomformo, "
		+ "maychangepriorityforwo,weightoverride,mayundostockreception, debugonserver, mayrundbscripts, oosallowed, ratificationauthorization, domainUser, overridepreqotherusers,"
		+ " updatedbysystemuser_id, timestamp )"
		+ " values (" + getParams(38) + ") ";

		REMOVE = "delete from SYSTEMUSER where systemuser_id = ? ";

		// 37 SET placeholders plus the WHERE ID makes 38 parameters, bound in exactly this order
		// by store, with the row ID last.
		STORE = "update SYSTEMUSER set "+"  usergroup_id = ?, language_id = ?, username = ?, password = ?, "
		+" \tfullname = ?, active = ?, sysadmin = ?, remark = ?, contactmgrfullrights = ?, creditcardauthorised = ?, showcontactlogin = ?, "
		+"LASTLOGINTIMESTAMP = ?, "
		+" passwordchangetimestamp = ?, lockedout = ?, lastloginatworkstation = ?, lastloginatappserver = ?,"
		+" lastincorrectlogintimestamp = ?,"
		+" incorrectloginssincepwchange = ?, loggedin = ?, passwordexpires = ?, changepasswordnexlogin = ?, employee_id = ?, "
		+" maychangedeliverywo = ?, maychangedeliverysn = ?, maychangestockroomforwo = ?, maychangestockroomformo = ?"
        + " , maychangepriorityforwo = ?,weightoverride = ?, mayundostockreception = ?, debugonserver = ?, mayrundbscripts = ?, oosallowed = ?, ratificationauthorization = ?, domainUser = ?, overridepreqotherusers = ? "
		+" , updatedbysystemuser_id = ?, timestamp = ? " 
		+" where systemuser_id = ? ";

		// Column 1 is the ID. Column 4 is username, 5 password and 6 fullname, which is not the
		// order getCollection uses, so loadInfo and getCollection read different indexes for the
		// same fields.
		LOAD = "select systemuser_id, usergroup_id, language_id, username, password, fullname "
		+"\t, active, sysadmin, remark, contactmgrfullrights, creditcardauthorised, showcontactlogin, "
		+"LASTLOGINTIMESTAMP, "
		+" passwordchangetimestamp, lockedout, lastloginatworkstation, lastloginatappserver, lastincorrectlogintimestamp,"
		+" incorrectloginssincepwchange, loggedin, passwordexpires, changepasswordnexlogin, employee_id, "
		+" maychangedeliverywo, maychangedeliverysn, maychangestockroomforwo, maychangestockroomformo, "
		+ "maychangepriorityforwo,weightoverride, mayundostockreception, debugonserver, mayrundbscripts, oosallowed, ratificationauthorization, domainUser, overridepreqotherusers,"
		+ " updatedbysystemuser_id, timestamp "
		+ " from SYSTEMUSER where systemuser_id = ? ";

	}

	/**
	* Specialized method to store a SysUserProfile in the database.
	*/
	public void store(Connection con, PreparedStatement stmt, SysUserProfile po, long sysUserID) throws Exception {   
		SysUserProfile user = po;
		int idx=1;
       
		// Bind indexes follow the STORE template one for one. The user group and language must be
		// non-null here, because their IDs are read without a check.
		stmt.setLong(idx++, user.getUserGroup().getID());
		stmt.setLong(idx++, user.getLanguage().getID());
		stmt.setString(idx++, user.getName());
		// A null or empty password is replaced on the passed object itself, so after store the
		// caller's profile holds NULL_PASSWORD. Only the loaders map it back to null.
		if (user.getPassword() == null || user.getPassword().equals(""))
		user.setPassword(NULL_PASSWORD);
		// Only the encrypted form reaches the database. The password-less queries further down
		// rely on the fact that an empty password is always stored as the encryption of
		// NULL_PASSWORD.
		stmt.setString(idx++, ABSCripto.encryptPassword(user.getPassword()));
		stmt.setString(idx++, user.getFullName());
		// Booleans become "Y"/"N". The loaders compare with equals("Y"), so any other stored value
		// reads back as false.
		if (user.isActive()) stmt.setString(idx++,"Y"); else stmt.setString(idx++,"N");
		stmt.setString(idx++, (user.isSysadmin() ? "Y" : "N"));
		stmt.setString(idx++, user.getRemark());
		stmt.setString(idx++,user.isContactManagerFullRights() ? "Y" : "N");
		stmt.setString(idx++, (user.isCreditCardAuthorised() ? "Y" : "N"));
		stmt.setString(idx++, (user.isShowContactAtLogin() ? "Y" : "N"));
		// Optional timestamps and foreign keys are bound as typed SQL NULLs when absent, which
		// keeps the parameter count fixed at 38 either way.
		if(user.getLastLoginTimeStamp() != null) stmt.setTimestamp(idx++, user.getLastLoginTimeStamp()); else stmt.setNull(idx++, Types.TIMESTAMP);
		if(user.getPasswordChangeTimeStamp() != null) stmt.setTimestamp(idx++, user.getPasswordChangeTimeStamp()); else stmt.setNull(idx++, Types.TIMESTAMP);
		stmt.setString(idx++, (user.isLockedOut() ? "Y" : "N"));
		if(user.getLastLoginWorkStation() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, user.getLastLoginWorkStation().getID());
		if(user.getLastLoginAppServer() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, user.getLastLoginAppServer().getID());
		if(user.getLastIncorrectLoginTimeStamp() != null) stmt.setTimestamp(idx++, user.getLastIncorrectLoginTimeStamp()); else stmt.setNull(idx++, Types.TIMESTAMP);
		stmt.setShort(idx++, user.getIncorrectLoginsSincePwChange());
		stmt.setLong(idx++, user.getLoggedIn());
		stmt.setShort(idx++, user.getPasswordExpires());
		stmt.setString(idx++, (user.isChangePasswordNexLogin() ? "Y" : "N"));
		if (user.getEmployee() != null) stmt.setLong(idx++, user.getEmployee().getID()); else stmt.setNull(idx++, Types.NUMERIC);
				
		stmt.setString(idx++, (user.isMayChangeDeliveryWO() ? "Y" : "N"));
		stmt.setString(idx++, (user.isMayChangeDeliverySN() ? "Y" : "N"));
		stmt.setString(idx++, (user.isMayChangeStockroomForWO() ? "Y" : "N"));
		stmt.setString(idx++, (user.isMayChangeStockroomForMO() ? "Y" : "N"));
		stmt.setString(idx++, (user.isMayChangePriorityForWO() ? "Y" : "N"));
		stmt.setInt(idx++, user.getWeightOverride());
		stmt.setString(idx++, (user.isMayUndoStockReception() ? "Y" : "N"));
		stmt.setString(idx++, (user.isMayDebugOnServer() ? "Y" : "N"));
		stmt.setString(idx++, (user.isMayRunDBScripts() ? "Y" : "N"));
		stmt.setInt(idx++, user.getOosAllowed());
		stmt.setInt(idx++, user.getRatificationAuthorization());
		stmt.setString(idx++, user.getDomainUser());
		stmt.setInt(idx++, user.getOverridePreqOtherUsers());	
		// Audit columns: the caller-supplied ID of the user doing the update, and the current
		// server time rather than any timestamp carried by the profile.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		// Parameter 38 is the WHERE key; the profile's own ID selects the row to update.
		stmt.setLong(idx++, po.getID());

		// No row updated means the ID does not exist. This is reported as an SQLException carrying
		// NO_DATA_FOUND as its vendor code, so the failure is not silently lost.
		int rows = stmt.executeUpdate();
		if (rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);

	}



	/**
	* Loads all system users matching the given selection criteria.
	*/
	public ArrayList<SysUserProfile> getCollection(Transaction trans, SelectionCriteria sc)
		throws ServerArchipelException {

		// Builds one query for all users that match sc, then maps each row into a new profile. The
		// language and any linked workstation, application server or employee are loaded through
		// their delegates, one lookup per row. An empty list comes back when nothing matches.
		ArrayList<SysUserProfile> dataArray = new ArrayList<SysUserProfile>();
		Connection con = trans.getConnection();
		PreparedStatement stmt=null;
		ResultSet rs=null;
		
		// The column order differs from LOAD. Column 5 is FULLNAME, 6 is PASSWORD and 11 is
		// USERGROUP.DESCRIPTION, so every index from 11 on is one higher than in loadInfo; for
		// example, CREDITCARDAUTHORISED is 12 here and 11 there.
		String sqlStatement="select distinct SYSTEMUSER.SYSTEMUSER_ID, SYSTEMUSER.USERGROUP_ID, SYSTEMUSER.LANGUAGE_ID, "
							+"USERNAME, FULLNAME, PASSWORD, SYSTEMUSER.ACTIVE, SYSTEMUSER.SYSADMIN, SYSTEMUSER.REMARK, "
                            +"CONTACTMGRFULLRIGHTS, "
							+" USERGROUP.DESCRIPTION, CREDITCARDAUTHORISED, SYSTEMUSER.SHOWCONTACTLOGIN, "
							+"SYSTEMUSER.LASTLOGINTIMESTAMP, SYSTEMUSER.passwordchangetimestamp, SYSTEMUSER.lockedout, "									
						    + " ( SELECT WS.WORKSTATION_ID FROM WORKSTATION WS WHERE SYSTEMUSER.LASTLOGINATWORKSTATION = WS.WORKSTATION_ID ), "	
							+ " ( SELECT APPS.APPLICATIONSERVER_ID FROM APPLICATIONSERVER APPS WHERE SYSTEMUSER.LASTLOGINATAPPSERVER = APPS.APPLICATIONSERVER_ID ), "	
							+" SYSTEMUSER.lastincorrectlogintimestamp, "
							+"SYSTEMUSER.incorrectloginssincepwchange, SYSTEMUSER.loggedin, SYSTEMUSER.passwordexpires, "
							+"SYSTEMUSER.changepasswordnexlogin, "
							+" SYSTEMUSER.employee_id, "
							+" SYSTEMUSER.MAYCHANGEDELIVERYWO, SYSTEMUSER.MAYCHANGEDELIVERYSN, "
							+"SYSTEMUSER.MAYCHANGESTOCKROOMFORWO, SYSTEMUSER.MAYCHANGESTOCKROOMFORMO, "
			                +"SYSTEMUSER.MAYCHANGEPRIORITYFORWO,SYSTEMUSER.weightoverride, "
							+"SYSTEMUSER.MAYUNDOSTOCKRECEPTION, SYSTEMUSER.debugonserver, SYSTEMUSER.mayrundbscripts, "
							+" SYSTEMUSER.OOSALLOWED, SYSTEMUSER.RATIFICATIONAUTHORIZATION, SYSTEMUSER.DOMAINUSER, SYSTEMUSER.OVERRIDEPREQOTHERUSERS, "
							+"SYSTEMUSER.UPDATEDBYSYSTEMUSER_ID, SYSTEMUSER.TIMESTAMP ";
		// Both outer joins keep users that have no employee and groups that have no business unit.
		// The EMPLOYEE join allows filtering by employee name or number, and the
		// BUSINESSUNITSPERUSERGROUP join allows filtering by business unit. A group linked to
		// three business units yields three joined rows per user, which the select DISTINCT
		// collapses back to one.
		String tables=" SYSTEMUSER left outer join EMPLOYEE on " +
		                                   "SYSTEMUSER.EMPLOYEE_ID = EMPLOYEE.EMPLOYEE_ID, " + //outer join
				                           "USERGROUP left outer join BUSINESSUNITSPERUSERGROUP on " +//outer join
				                           " USERGROUP.USERGROUP_ID = BUSINESSUNITSPERUSERGROUP.USERGROUP_ID ";
		// This join condition is always present. Criteria from sc are appended after an explicit
		// AND, so getSQLWhere must return bare conditions without a WHERE keyword.
		String linkWhere = " WHERE USERGROUP.USERGROUP_ID = SYSTEMUSER.USERGROUP_ID ";
		String sqlWhere=getSQLWhere(sc);
		if(sqlWhere != null){
			linkWhere=linkWhere.concat(" AND ");
			// The LANGUAGES table is joined only when the criteria text mentions it, for example
			// through a "language." property mapped by getDBColumnByProperty. Without this, such a
			// condition would reference a table missing from the FROM list.
			if (sqlWhere.indexOf("LANGUAGES")>-1){
				tables = tables.concat(", LANGUAGES ");
				linkWhere=linkWhere.concat(" LANGUAGES.LANGUAGE_ID = SYSTEMUSER.LANGUAGE_ID AND ");
			}
			linkWhere=linkWhere.concat(sqlWhere);
		} 

		// Ordering by USERNAME gives callers an alphabetical list by login name.
		sqlStatement = sqlStatement.concat(" from ").concat(tables).concat(linkWhere).concat(" ORDER BY USERNAME "); 

		if (sc != null) {
			// OVERRIDEPREQOTHERUSERS is stored as an integer, but filter values arrive as "Y"/"N".
			// The condition's value is rewritten in place to 1 or 0 before doBindVariables reads
			// it. Other values pass through unchanged.
			SelectionCriteria.ConditionObject co = sc.getConditionForField("OVERRIDEPREQOTHERUSERS");
			if(co != null) {
				String value = (String)co.value;
				if ("Y".equals(value)) {
					co.value = 1;
				} else if ("N".equals(value)) {
					co.value = 0;
				}
			}
		}

		try {
			stmt=con.prepareStatement(sqlStatement);
			// Variables are bound only when criteria produced SQL, matching the placeholders that
			// getSQLWhere added to the statement.
			if (sqlWhere != null) 
			doBindVariables(stmt, sc);
			rs=stmt.executeQuery();
			while (rs.next()) {
				SysUserProfile user=new SysUserProfile();
				user.setID(rs.getLong(1)); 
				// The group description comes from the join (column 11), so the group is partly
				// filled without a separate load.
				user.setUserGroup(new UserGroup(rs.getLong(2)));
				user.getUserGroup().setDescription(rs.getString(11));
				Language lan=new Language(rs.getLong(3));
				// The language is fully loaded for every row, so a list of N users makes N
				// language loads.
				pdLanguage.load(lan);
				user.setLanguage(lan);
				user.setName(rs.getString(4));
				user.setFullName(rs.getString(5));
				// Reverses the empty-password encoding from store: a stored encrypted
				// NULL_PASSWORD comes back as null.
				String pwd = ABSCripto.decryptPassword(rs.getString(6));
				if (pwd.equals(NULL_PASSWORD)) pwd = null;
				user.setPassword(pwd);
				if (rs.getString(7).equals("Y")) user.setActive(true); else user.setActive(false);
				user.setSysadmin(rs.getString(8).equals("Y"));
				user.setRemark(rs.getString(9));
				user.setContactManagerFullRights(rs.getString(10).equals("Y"));
				user.setCreditCardAuthorised(rs.getString(12).equals("Y"));
				user.setShowContactAtLogin(rs.getString(13).equals("Y"));
				user.setLastLoginTimeStamp(rs.getTimestamp(14));
				user.setPasswordChangeTimeStamp(rs.getTimestamp(15));
				user.setLockedOut(rs.getString(16).equals("Y"));

				// The subselect returns NULL when the referenced workstation row is missing. Both
				// SQL NULL (wasNull) and IDs of 0 or below mean there is no link.
				long workstationID = rs.getLong(17);
				if (!rs.wasNull() && workstationID > 0 ) {
					user.setLastLoginWorkStation( new Workstation(workstationID) );
					// A failed workstation load is logged and the link cleared, so one broken
					// reference does not abort the whole list.
					try {
						pdWorkstation.loadInfo( trans, user.getLastLoginWorkStation(), false);
					} catch (Exception e) {
						logger.error("ERROR on pdWorkstation.loadInfo() method. ID " + 
						user.getLastLoginWorkStation().getID() + " does not exist on WORKSTATION table!!!");
						user.setLastLoginWorkStation(null);
					}
				} else {
					user.setLastLoginWorkStation( null);
				}
				long appServerID = rs.getLong(18);
				if (!rs.wasNull() && appServerID > 0 ) {
					user.setLastLoginAppServer( new ApplicationServer(appServerID) );
					try {
						pdApplicationServer.loadInfo( trans, user.getLastLoginAppServer(), false);
					} catch (Exception e) {
						logger.error("ERROR on pdApplicationServer.loadInfo() method. ID " + 
						user.getLastLoginAppServer().getID() + " does not exist on APPLICATIONSERVER table!!!");
						user.setLastLoginAppServer( null);
					}
				} else {
					user.setLastLoginAppServer( null);
				}
				user.setLastIncorrectLoginTimeStamp(rs.getTimestamp(19));
				user.setIncorrectLoginsSincePwChange(rs.getShort(20));
				user.setLoggedIn(rs.getLong(21));
				user.setPasswordExpires(rs.getShort(22));
				user.setChangePasswordNexLogin(rs.getString(23).equals("Y"));

				// Employee links follow the same rule as the workstation: no link for NULL or an
				// ID of 0 or below, and the link is dropped with a log line when its load fails.
				long employeeID = rs.getLong(24);
				if (!rs.wasNull() && employeeID > 0 ) {
						user.setEmployee( new Employee(employeeID) );
						try {
							pdEmployee.loadInfo( trans, user.getEmployee(), false);
						} catch (Exception e) {
							logger.error("ERROR on pdEmployee.loadInfo method. ID " + 
							user.getEmployee().getID() + " does not exist on EMPLOYEE table!!!");
							user.setEmployee( null);
						}
				} else {
					user.setEmployee( null);
				}

				user.setMayChangeDeliveryWO(rs.getString(25).equals("Y"));
				user.setMayChangeDeliverySN(rs.getString(26).equals("Y"));
				user.setMayChangeStockroomForWO(rs.getString(27).equals("Y"));
				user.setMayChangeStockroomForMO(rs.getString(28).equals("Y"));
				user.setMayChangePriorityForWO(rs.getString(29).equals("Y"));
				user.setWeightOverride(rs.getInt(30));	
				user.setMayUndoStockReception(rs.getString(31).equals("Y"));
				user.setMayDebugOnServer(rs.getString(32).equals("Y"));
				user.setMayRunDBScripts(rs.getString(33).equals("Y"));
				user.setOosAllowed(rs.getInt(34));
				user.setRatificationAuthorization(rs.getInt(35));
				user.setDomainUser(rs.getString(36));
				user.setOverridePreqOtherUsers(rs.getInt(37));
				// Columns 38 and 39 are the audit pair written by create and store.
				user.setUpdatedBySystemUserID(rs.getLong(38));
				user.setTimestamp(rs.getTimestamp(39));
				
				dataArray.add(user);
			}
		} catch (Exception e) {
			// Any failure is handed to the server exception handler. If handle returns, the method
			// still returns the users collected so far.
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs,stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		// The statement and result set were closed in finally. The connection belongs to the
		// Transaction and is left open.
		return dataArray;
	}

	/**
	* Loads detailed data about a system user. 
	*/
	public void loadInfo(Connection con, PreparedStatement stmt, SysUserProfile po) throws Exception {
		SysUserProfile user = po;
		// The caller supplies stmt prepared from LOAD, and the only parameter is the profile ID.
		// Linked objects are created with their IDs only; loadDetails fills them in afterwards.
		stmt.setLong(1, user.getID());
		ResultSet rs = null;
		try {
			rs=stmt.executeQuery();
			// A missing row is reported with the same NO_DATA_FOUND vendor code as a failed store.
			if (!rs.next())
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			
			// The user group and language get ID-only objects here; their data is loaded by
			// loadDetails.
			user.setUserGroup(new UserGroup(rs.getLong(2)));
			Language lan=new Language(rs.getLong(3));
			user.setLanguage(lan);
			user.setName(rs.getString(4));
			// The password is at column 5 in LOAD, and NULL_PASSWORD is mapped back to null, as in
			// getCollection.
			String pwd = ABSCripto.decryptPassword(rs.getString(5));
			if (pwd.equals(NULL_PASSWORD)) pwd = null;
			user.setPassword(pwd);
			user.setFullName(rs.getString(6));
			if (rs.getString(7).equals("Y")) user.setActive(true); else user.setActive(false);
			user.setSysadmin(rs.getString(8).equals("Y"));
			user.setRemark(rs.getString(9));
			user.setContactManagerFullRights(rs.getString(10).equals("Y"));
			user.setCreditCardAuthorised(rs.getString(11).equals("Y"));
			user.setShowContactAtLogin(rs.getString(12).equals("Y"));
			user.setLastLoginTimeStamp(rs.getTimestamp(13));
			user.setPasswordChangeTimeStamp(rs.getTimestamp(14));
			user.setLockedOut(rs.getString(15).equals("Y"));

			// Workstation, application server and employee follow the same rule as in
			// getCollection (NULL or an ID of 0 or below means no link), but nothing is loaded
			// here.
			long workstationID = rs.getLong(16);
			if (!rs.wasNull() && workstationID > 0 ) {
				user.setLastLoginWorkStation( new Workstation(workstationID) );
			} else {
				user.setLastLoginWorkStation( null);
			}
			long appServerID = rs.getLong(17);
			if (!rs.wasNull() && appServerID > 0 ) {
				user.setLastLoginAppServer( new ApplicationServer(appServerID) );
			} else {
				user.setLastLoginAppServer( null);
			}
			user.setLastIncorrectLoginTimeStamp(rs.getTimestamp(18));
			user.setIncorrectLoginsSincePwChange(rs.getShort(19));
			user.setLoggedIn(rs.getLong(20));
			user.setPasswordExpires(rs.getShort(21));
			user.setChangePasswordNexLogin(rs.getString(22).equals("Y"));

			long employeeID = rs.getLong(23);
			if (!rs.wasNull() && employeeID > 0 ) {
				user.setEmployee( new Employee(employeeID) );
			} else {
				user.setEmployee( null);
			}

			user.setMayChangeDeliveryWO(rs.getString(24).equals("Y"));
			user.setMayChangeDeliverySN(rs.getString(25).equals("Y"));
			user.setMayChangeStockroomForWO(rs.getString(26).equals("Y"));
			user.setMayChangeStockroomForMO(rs.getString(27).equals("Y"));
			user.setMayChangePriorityForWO(rs.getString(28).equals("Y"));
			user.setWeightOverride(rs.getInt(29));	
			user.setMayUndoStockReception(rs.getString(30).equals("Y"));
			user.setMayDebugOnServer(rs.getString(31).equals("Y"));
			user.setMayRunDBScripts(rs.getString(32).equals("Y"));
			user.setOosAllowed(rs.getInt(33));
			user.setRatificationAuthorization(rs.getInt(34));
			user.setDomainUser(rs.getString(35));
			user.setOverridePreqOtherUsers(rs.getInt(36));
			user.setUpdatedBySystemUserID(rs.getLong(37));
			user.setTimestamp(rs.getTimestamp(38));
			
		} finally {
			// Only the result set is closed; the statement belongs to the caller that passed it
			// in.
			DbUtils.close(rs);
		}
	}

	public void loadDetails(Transaction trans, SysUserProfile obj) throws ServerArchipelException {

		// Second loading stage after loadInfo. It needs the language and user group set, because
		// their loads are not guarded and any failure propagates. Workstation, application server
		// and employee failures are each logged and clear only that link. The access rights are
		// replaced last in every case.
		SysUserProfile user = obj;
		Language lan=user.getLanguage();
		pdLanguage.load(trans, lan);
		UserGroup userGroup = user.getUserGroup();
		pdUserGroup.loadInfo(trans, userGroup);
		try {
			if( user.getLastLoginWorkStation() != null )	{
				try {
					pdWorkstation.loadInfo( trans, user.getLastLoginWorkStation(), false);
				} catch (Exception e) {
					logger.error("ERROR on pdWorkstation.loadInfo() method. ID " + 
					user.getLastLoginWorkStation().getID() + " does not exist on WORKSTATION table!!!");
					user.setLastLoginWorkStation(null);
				}
			}
			if( user.getLastLoginAppServer() != null )	{
				try {
					// The application server is loaded with the two-argument loadInfo, unlike the
					// three-argument call with false used for the workstation and in
					// getCollection.
					pdApplicationServer.loadInfo( trans, user.getLastLoginAppServer() );
				} catch (Exception ex) {
					logger.error("ERROR on pdApplicationServer.loadInfo() method. ID " + 
					user.getLastLoginAppServer().getID() + " does not exist on APPLICATIONSERVER table!!!");
					user.setLastLoginAppServer( null);
				}
			} 
			if( user.getEmployee() != null )	{
				try {
					pdEmployee.loadInfo( trans, user.getEmployee(), false );
				} catch (Exception e) {
					logger.error("ERROR on pdEmployee.loadInfo method. ID " + 
					user.getEmployee().getID() + " does not exist on EMPLOYEE table!!!");
					user.setEmployee( null);
				}
			} 
		} catch (Exception e) {
			// Reached only if something outside the inner try blocks throws. The message is logged
			// and the method still goes on to load the access rights.
			logger.error("ERROR on system ueser.loadDetails() ");
		}
        // Load the access rights
        user.setGeneralAccessRightsList(pdUserAccessRightsList.loadAll(trans, user.getID()));
		
	}



	public long create(Connection con, PreparedStatement stmt, SysUserProfile po, long sysUserID) throws Exception {

		SysUserProfile user = po;
		int idx=1;
		long id=0;

		// The new key is drawn before any binding, because it is parameter 1 of CREATE.
		id=getTableNextID(con, "SYSTEMUSER");
		stmt.setLong(idx++, id);
		// The ID is written back to the profile so the base class and actionsAfterCreatePO can use
		// it to save access rights.
		po.setID(id);
		stmt.setLong(idx++, user.getUserGroup().getID());
		stmt.setLong(idx++, user.getLanguage().getID());
		stmt.setString(idx++, user.getName());
		// The same empty-password encoding as store, again replacing the password on the caller's
		// object.
		if (user.getPassword() == null || user.getPassword().equals(""))
		user.setPassword(NULL_PASSWORD);
		stmt.setString(idx++, ABSCripto.encryptPassword(user.getPassword()));
		stmt.setString(idx++, user.getFullName());
		if (user.isActive()) stmt.setString(idx++, "Y"); else stmt.setString(idx++, "N");
		stmt.setString(idx++, (user.isSysadmin() ? "Y" : "N"));
		stmt.setString(idx++, user.getRemark());
		stmt.setString(idx++,user.isContactManagerFullRights() ? "Y" : "N");
		stmt.setString(idx++, (user.isCreditCardAuthorised() ? "Y" : "N"));
		stmt.setString(idx++, (user.isShowContactAtLogin() ? "Y" : "N"));
		if(user.getLastLoginTimeStamp() != null) stmt.setTimestamp(idx++, user.getLastLoginTimeStamp()); else stmt.setNull(idx++, Types.TIMESTAMP);
		if(user.getPasswordChangeTimeStamp() != null) stmt.setTimestamp(idx++, user.getPasswordChangeTimeStamp()); else stmt.setNull(idx++, Types.TIMESTAMP);
		stmt.setString(idx++, (user.isLockedOut() ? "Y" : "N"));
		if(user.getLastLoginWorkStation() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, user.getLastLoginWorkStation().getID());
		if(user.getLastLoginAppServer() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, user.getLastLoginAppServer().getID());
		if(user.getLastIncorrectLoginTimeStamp() != null) stmt.setTimestamp(idx++, user.getLastIncorrectLoginTimeStamp()); else stmt.setNull(idx++, Types.TIMESTAMP);
		stmt.setShort(idx++, user.getIncorrectLoginsSincePwChange());
		stmt.setLong(idx++, user.getLoggedIn());
		stmt.setShort(idx++, user.getPasswordExpires());
		stmt.setString(idx++, (user.isChangePasswordNexLogin() ? "Y" : "N"));
		if (user.getEmployee() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, user.getEmployee().getID());
				
		stmt.setString(idx++, (user.isMayChangeDeliveryWO() ? "Y" : "N"));
		stmt.setString(idx++, (user.isMayChangeDeliverySN() ? "Y" : "N"));
		stmt.setString(idx++, (user.isMayChangeStockroomForWO() ? "Y" : "N"));
		stmt.setString(idx++, (user.isMayChangeStockroomForMO() ? "Y" : "N"));
		stmt.setString(idx++, (user.isMayChangePriorityForWO() ? "Y" : "N"));
		stmt.setInt(idx++, user.getWeightOverride());
		stmt.setString(idx++, (user.isMayUndoStockReception() ? "Y" : "N"));
		stmt.setString(idx++, (user.isMayDebugOnServer() ? "Y" : "N"));
		stmt.setString(idx++, (user.isMayRunDBScripts() ? "Y" : "N"));
		stmt.setInt(idx++, user.getOosAllowed());
		stmt.setInt(idx++, user.getRatificationAuthorization());
		stmt.setString(idx++, user.getDomainUser());
		stmt.setInt(idx++, user.getOverridePreqOtherUsers());
		// Audit pair: the creating user's ID and the current time, the last two of the 38
		// parameters.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));

		// execute is used without a row count check. The return value is the ID assigned above.
		stmt.execute();
		return user.getID();
	}

	public SysUserProfile findSysUser( Transaction trans, String userName, String password)
		throws ServerArchipelException {

		// Login check. The user name and the encrypted password pick an ID, or -1 if no row
		// matches. The profile is then loaded through the base loadInfo and, when a name came
		// back, completed by loadDetails. Every exception, including one from loading ID -1,
		// becomes an InvalidSysUserException with an empty message.
		Connection con = trans.getConnection();
		PreparedStatement stmt=null;
		ResultSet rs=null;
		long id;

		try {
			try {
				stmt=con.prepareStatement(FIND);
				stmt.setString(1, userName);
				// An empty password is mapped to NULL_PASSWORD first, so a user stored without a
				// password can log in with an empty one.
				if (password == null || password.equals("")) 
				    password = NULL_PASSWORD;
				stmt.setString(2,ABSCripto.encryptPassword(password));
				rs=stmt.executeQuery();
				// -1 stands for "no match". The load that follows then works on a profile with
				// that ID.
				id=-1;
				if (rs.next()) id=rs.getLong(1);
				// Closed early so the statement is freed before the nested loads. The
				// DbUtils.close in finally repeats the close, which JDBC treats as harmless on
				// closed objects.
				rs.close(); stmt.close();
				SysUserProfile user = new SysUserProfile();
				user.setID(id);
				loadInfo(trans, user, false); // from the delegate class
				// go on reading if we found something (userName != null)
				if (user.getName() != null) {
					// loadDetails runs only when the load produced a user name, so details are not
					// loaded for an empty profile.
					loadDetails(trans, user);
				}
				return user;
			} catch (Exception sqle) {
				throw new InvalidSysUserException("");
			}
		} finally {
			DbUtils.close(rs,stmt);
		}
	}

	public SysUserProfile findSysUser( Transaction trans, String userName)
		throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt=null;
		ResultSet rs=null;
		long id;

		try {
			try {
				// Same flow as the password version but by name only. It serves callers that have
				// authenticated some other way, and has the same ID -1 handling and exception
				// mapping.
				stmt=con.prepareStatement(FIND_BY_NAME);
				stmt.setString(1, userName);
				rs=stmt.executeQuery();
				id=-1;
				if (rs.next()) id=rs.getLong(1);
				rs.close(); stmt.close();
				SysUserProfile user = new SysUserProfile();
				user.setID(id);
				loadInfo(trans, user, false); // from the concrete delegate class
				// go on reading if we found something (userName != null)
				if (user.getName() != null) {
					loadDetails(trans, user);
				}
				return user;
			} catch (Exception sqle) {
				throw new InvalidSysUserException("");
			}
		} finally {
			DbUtils.close(rs,stmt);
		}
	}

	public boolean isSingleTaskSysUser(Transaction trans, long sysUserID, long plantID)
		throws ServerArchipelException {
		
		// Always throws, whatever the arguments.
		throw new ServerArchipelException("Do not call obsolete function PDSysUserProfile.isSingleTaskSysUser()", "");
	}
	
		
	/**
	 * Returns true only when a dialog with this ID is in the list and is not single-task. An ID
	 * that is not found gives false.
	 */
	private boolean isFullTaskDialog(ArrayList dialogs, long dialogID) {
		for (int i = 0; i < dialogs.size(); i++ ) {
			Dialogs dlg = (Dialogs)dialogs.get(i);
			if (dialogID == dlg.getID()) return !dlg.isSingleTask();
		}
		return false;
	}
	
	public BusinessUnit firstBusinessUnit(Transaction trans) throws ServerArchipelException {
		// Precondition: the delegate must return at least one business unit, otherwise get(0)
		// throws IndexOutOfBoundsException.
		ArrayList businessUnits = pdBusinessUnit.getCollectionPerSystemUser(trans);
		return (BusinessUnit) businessUnits.get(0);
	}
	
	/**
	 * Find the SysUser data on the table and group corresponding to the system user "ABSADM".
	 * In case there is no such user an "empty" user is returned.
	 */
	public SysUserProfile getABSSysUser( Transaction trans) throws ServerArchipelException {
		
		// Defaults to user ID 0 in group 0. These are the values the caller receives when no user
		// named by ABSADM_USER exists.
		SysUserProfile absUser = new SysUserProfile(0);
		// The same UserGroup object is attached to absUser, so setting its ID below also updates
		// the group of the returned user.
		UserGroup obvaTia = new UserGroup(0);
		absUser.setUserGroup(obvaTia);
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement;
		
		try {
			sqlStatement = "select SYSTEMUSER_ID, USERGROUP_ID from SYSTEMUSER where USERNAME = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, ABSADM_USER);
			rs = stmt.executeQuery();
			// Only the first matching row is used, and only its two IDs are filled in; no other
			// profile data is loaded.
			if (rs.next()) {
				absUser.setID(rs.getLong(1));
				obvaTia.setID(rs.getLong(2));
			} else {
				// Thrown only to jump to the matching catch, which swallows it so the zero-ID
				// defaults are returned.
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}
		} catch (ExhaustedResultSetException ers) {
			// don't do anything because the results will be an empty instance of SysUser
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return absUser;
	}

	/**
	 * Update the "logged in" field of the given system user.
	 */
	public void updateUserForLogOut(Transaction trans, long systemUserID)
			throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try {
			// LOGGEDIN acts as a session counter. Each logout lowers it by one but never below
			// zero: 2 becomes 1, 0 stays 0, and any negative value is reset to 0.
			stmt = con
					.prepareStatement("update SYSTEMUSER set LOGGEDIN = (case when LOGGEDIN < 1 then 0 else LOGGEDIN - 1 end) where SYSTEMUSER_ID = ?");
			stmt.setLong(1, systemUserID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

		/**
		 * Maps the property names used in SelectionCriteria to SQL columns for getCollection.
		 * Matching is case-sensitive, and any other name throws IllegalArgumentException.
		 */
		public static String getDBColumnByPropertyName(String property) {
			if (property.equals("fullname")) return "SYSTEMUSER.FULLNAME";
			if (property.equals("loginname")) return "SYSTEMUSER.USERNAME";
			if (property.equals("active")) return "SYSTEMUSER.ACTIVE";
			if (property.equals("sysadmin")) return "SYSTEMUSER.SYSADMIN";
			if (property.equals("lastLogin")) return "SYSTEMUSER.LASTLOGINTIMESTAMP";
            if (property.equals("contactmanagerfullrights")) return "CONTACTMGRFULLRIGHTS";
            // Valid only in queries that join BUSINESSUNITSPERUSERGROUP, as getCollection does;
            // the same applies to the EMPLOYEE columns below.
            if (property.equals("businessunit")) return "BUSINESSUNITSPERUSERGROUP.BUSINESSUNIT_ID";
			if (property.equals("creditcardauthorised")) return "CREDITCARDAUTHORISED";
			if (property.equals("showcontactatlogin")) return "SHOWCONTACTLOGIN";
			if (property.equals("empName")) return "EMPLOYEE.NAME";
			if (property.equals("empNumber")) return "EMPLOYEE.EMPLOYEENUMBER";
			if (property.equals("MAYCHANGEDELIVERYWO")) return "SYSTEMUSER.MAYCHANGEDELIVERYWO";
			if (property.equals("MAYCHANGEDELIVERYSN")) return "SYSTEMUSER.MAYCHANGEDELIVERYSN";
			if (property.equals("MAYCHANGESTOCKROOMFORWO")) return "SYSTEMUSER.MAYCHANGESTOCKROOMFORWO";
			if (property.equals("MAYCHANGESTOCKROOMFORMO")) return "SYSTEMUSER.MAYCHANGESTOCKROOMFORMO";
			if (property.equals("MAYCHANGEPRIORITYFORWO")) return "SYSTEMUSER.MAYCHANGEPRIORITYFORWO";
			if (property.equals("WEIGHTOVERRIDE")) return "SYSTEMUSER.WEIGHTOVERRIDE";
			if (property.equals("MAYUNDOSTOCKRECEPTION")) return "SYSTEMUSER.MAYUNDOSTOCKRECEPTION";
			if (property.equals("DEBUGONSERVER")) return "SYSTEMUSER.DEBUGONSERVER";
			// The property name differs from the column: PRICERATIFICATION maps to
			// RATIFICATIONAUTHORIZATION.
			if (property.equals("PRICERATIFICATION")) return "SYSTEMUSER.RATIFICATIONAUTHORIZATION";
			if (property.equals("DomainUser")) return "SYSTEMUSER.DOMAINUSER";
			if (property.equals("OVERRIDEPREQOTHERUSERS")) return "SYSTEMUSER.OVERRIDEPREQOTHERUSERS";
			if (property.equals("UPDATEDBYSYSTEMUSER_ID")) return "SYSTEMUSER.UPDATEDBYSYSTEMUSER_ID";
			if (property.equals("TIMESTAMP")) return "SYSTEMUSER.TIMESTAMP";
            
			// An unknown property fails fast instead of producing SQL with an unknown column.
			throw new IllegalArgumentException("Wrong property : "+property);
		}	
        public String  getDBColumnByProperty(String property) {
            // Prefixed properties are routed to the owning delegate with the prefix removed.
            // "usergroup." is 10 characters and "language." is 9, so "usergroup.description"
            // reaches PDUserGroup as "description". Names without a prefix go to this class's own
            // mapping.
            if (property.startsWith("usergroup.")) {
                return PDUserGroup.getDBColumnByPropertyName(property.substring(10));
            } else if (property.startsWith("language.")) {
                return PDLanguage.getDBColumnByPropertyName(property.substring(9));
            } else {
               return getDBColumnByPropertyName(property);
            }
        }
        /**
	 * Find the number of users that don't yet have a password set for the given
	 * user group.
	 */
	public int getNumberOfUsersWithNoPasswordSetForUserGroup(Transaction trans, long userGroupID)
			throws ServerArchipelException {
		
		// Counts the group's users whose stored password is the encrypted empty-password marker
		// written by create and store for empty passwords.
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int noOfUsers = 0;
		
		try {
			// count the user group members without a password
			stmt = con.prepareStatement("select count(su.systemuser_id) \n" +
					                    "from systemuser su \n" +
					                    "where su.usergroup_id = ? and su.password = ? ");
			stmt.setLong(1, userGroupID);
			// The marker is encrypted the same way create and store encrypt it, so the stored text
			// can be compared directly.
			stmt.setString(2, ABSCripto.encryptPassword(NULL_PASSWORD));
			rs = stmt.executeQuery();
			if( rs.next() ) {
				noOfUsers = rs.getInt(1);
				// A defensive fallback to 0 if the count column comes back as NULL.
				if( rs.wasNull() ) noOfUsers = 0;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// If the exception handler returns, the caller gets 0 rather than a partial value.
			noOfUsers = 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return noOfUsers;
	}
	
	/**
	 * Find the plant IDs to which users belonging to the given user group have access. 
	 * It looks at all the business units to which the user group is linked,
	 * and then returns the set of plant IDs obtained from those business units.
	 */
	public ArrayList getPlantsForUserGroup(Transaction trans, long userGroupID) 
		throws ServerArchipelException {
			
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList plantIDs = new ArrayList(); 
			
		try {
			// The join through systemuser means a group with no users yields no plants even if it
			// has business units. DISTINCT turns two business units in the same plant into one
			// plant ID.
			stmt = con.prepareStatement("select distinct bu.plant_id \n" +
					                    "from businessunitsperusergroup bug, businessunit bu, systemuser su\n" +
					                    "where bug.businessunit_id = bu.businessunit_id\n" +
					                    "and bug.usergroup_id = su.usergroup_id\n" +
					                    "and su.usergroup_id = ?");
			stmt.setLong(1, userGroupID);
			rs = stmt.executeQuery();
			while( rs.next() ) {
				// Plant IDs are returned as Long objects in a raw ArrayList.
				plantIDs.add(Long.valueOf(rs.getLong(1)));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return plantIDs;
	}

	/**
	 * Find and update users without a password that belong to a given user group so that they will
	 * be forced to change their password next time they log in.
	 */
	public void updateUsersForChangePasswordNextLogin(Transaction trans, long userGroupID)
			throws ServerArchipelException {
		
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		
		try {
			// Sets the change-on-next-login flag for every user in the group who has the
			// empty-password marker. Users with a real password are not changed.
			stmt = con.prepareStatement
					("update systemuser \n" +
					 "set systemuser.changepasswordnexlogin = 'Y', \n" +
					 "    systemuser.updatedbysystemuser_id = ?, systemuser.timestamp = ? \n" +
					 "where systemuser.systemuser_id in \n" +
					 "      (select su.systemuser_id from systemuser su \n" +
					 "       where su.usergroup_id = ? and su.password = ?) ");
			
			// Audit fields come from the Transaction's user, so the update is attributed to
			// whoever runs it.
			stmt.setLong(1, trans.getSysUserID());
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(3, userGroupID);
			stmt.setString(4, ABSCripto.encryptPassword(NULL_PASSWORD));
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e); 
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Called after storing a SysUserProfile in the database; saves its access rights.
	 * @param trans		The Transaction.
	 * @param obj		The SysUserProfile for which access rights have to be saved.
	 */
	protected void actionsAfterStorePO(Transaction trans, SysUserProfile obj) throws ServerArchipelException {
        // Store and create handle access rights the same way: the stored set is replaced
        // completely.
        actionsAfterCreatePO(trans, obj);
	}

	/**
	 * Called after creating a SysUserProfile in the database; saves its access rights.
	 * @param trans		The Transaction.
	 * @param obj		The SysUserProfile for which access rights have to be saved.
	 */
	protected void actionsAfterCreatePO(Transaction trans, SysUserProfile obj) throws ServerArchipelException {
		
		SysUserProfile systemUser = obj;
		
		// nothing to do when no access rights are defined
		if( systemUser.getGeneralAccessRightsList() == null )
			return;
		
		// Remove any access rights that may be present and then add all the new access rights.
		pdUserAccessRightsList.removeAll(trans, systemUser.getID());
		// The old rights were just removed, so every entry is given db flag 'I' before storeAll,
		// whatever flag it had before.
		Iterator<GeneralAccessRightsList> it = systemUser.getGeneralAccessRightsList().iterator();
		while( it.hasNext() ) { it.next().setDbFlag('I');}
		// Written under the profile's ID, which for a new user is the ID that create assigned.
		pdUserAccessRightsList.storeAll(trans, systemUser.getID(), systemUser.getGeneralAccessRightsList());
	}
	
	/**
	 * Called before removing a SysUserProfile from the database.
	 * @param trans		The Transaction.
	 * @param id		The globally unique ID of the SysUserProfile that is removed.
	 */
	protected void actionsBeforeRemovePO(Transaction trans, long id) throws ServerArchipelException {
		// if you delete a systemUser your selection criteria are deleted too
		pdSelectionCriteria.removeRecordsForSystemUser(trans, id);
	}

	/**
	 * Find the system user linked to the given employee. Returns -1 if
	 * no system user is found.
	 */
	public long findSysUserForEmployee( Transaction trans, long employeeID)
		throws ServerArchipelException {

		// -1 is both the starting value and the fallback passed to toLong, so "no linked user"
		// reads as -1.
		long sysUserID=-1;

		// MAX picks the highest system user ID when several users link to the same employee, so
		// one value always comes back.
		String sqlString=" SELECT MAX(SU.SYSTEMUSER_ID) FROM SYSTEMUSER SU, EMPLOYEE EMP WHERE EMP.EMPLOYEE_ID=SU.EMPLOYEE_ID ";
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("EMP.EMPLOYEE_ID",1, Long.valueOf(employeeID), 9);
		// The employee ID goes in as a condition in sc rather than being concatenated into the SQL
		// text.
		sysUserID = ABSUtil.toLong(selectOneColumnGeneric(trans.getConnection(), sqlString, sc), -1);
		return sysUserID;
	}

	/**
	 * Find the user name (the "short" name) corresponding to the given system user ID.
	 * @param trans		The usual Transaction
	 * @param sysUserID	The globally unique ID of the system user.
	 * @return			The user name.
	 */ 
	public String getUserNameByID(Transaction trans, long sysUserID) throws ServerArchipelException {
        // Defaults to the login name, not the full name.
        return getUserNameByID(trans, sysUserID, false);
    }
    
    /**
	 * Find the user name (the "short" name) corresponding to the given system user ID.
	 * @param trans		The usual Transaction
     * @param fullName  If true return the full name of the user instead of the login name
	 * @param sysUserID	The globally unique ID of the system user.
	 * @return			The user name.
	 */ 
	public String getUserNameByID(Transaction trans, long sysUserID, boolean fullName) throws ServerArchipelException {
		// The flag chooses which column is returned. "WHERE 1 = 1" gives the statement a WHERE
		// clause before the criteria from sc are added.
		String sqlString = "SELECT " + (fullName ? "FULLNAME " : "USERNAME ") + 
                           "FROM SYSTEMUSER \n" +
						   "WHERE 1 = 1 \n";
		SelectionCriteria sc = new SelectionCriteria();
		// Filters on the unqualified SYSTEMUSER_ID; the query reads only that one table.
		sc.addCondition("SYSTEMUSER_ID", 1, Long.valueOf(sysUserID), 9);
		return (String) selectOneColumnGeneric(trans.getConnection(), sqlString, sc);
	}
	
	/**
	 * Find the employee ID linked to the given system user ID.
	 * @param trans		The usual Transaction
	 * @param sysUserID	The globally unique ID of the system user.
	 * @return			The employee ID.
	 */ 
	public long getEmployeeByID(Transaction trans, long sysUserID) throws ServerArchipelException {
		// Same shape as getUserNameByID but reads employee_id.
		String sqlString = "SELECT employee_id \n" +
				  		   "FROM SYSTEMUSER \n" +
				  		   "WHERE 1 = 1 \n";
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("SYSTEMUSER_ID", 1, Long.valueOf(sysUserID), 9);
		// -1 comes back as the fallback value when toLong has no number to convert.
		return ABSUtil.toLong(selectOneColumnGeneric(trans.getConnection(), sqlString, sc), -1);
	}
	
	/**
	 * Changes the password for a system user, only the user ID and the new password are needed
	 * @param trans		The usual Transaction
	 * @param userID	The globally unique ID of the system user.
	 * @param newPasswordEncryped encrypted password
	 * @param active optional parameter for new value of active field. If null then active flag is not changed
	 * @param lockedOut optional parameter for new value of lockedOut field. If null then lockedOut flag is not changed
	 */ 
	public void updateUsersForChangePasswordForWebService(Transaction trans, long userID, 
			String newPasswordEncryped, Boolean active, Boolean lockedOut)
		throws ServerArchipelException {
		
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		
		try {
			// "username = username" changes nothing, but it lets each optional clause start with a
			// comma. With password null, active true and lockedOut null, the SET list is username,
			// active, updatedbysystemuser_id and timestamp.
			stmt = con.prepareStatement
					("update systemuser \n" +
					 "set systemuser.username = systemuser.username \n" + // dummy for the following sql clauses
					 (newPasswordEncryped != null ? " , systemuser.password = ? , systemuser.passwordchangetimestamp = ? " : "") +
					 (active != null ? " , systemuser.active = ? " : "") + 
					 (lockedOut != null ?  " , systemuser.lockedout = ? " : "") +
					 " , systemuser.updatedbysystemuser_id = ?, systemuser.timestamp = ? " + 
					 "where systemuser.systemuser_id = ? ");
			
			// Parameters are numbered in the order the clauses were added. In the example above,
			// index 1 is active "Y", 2 the acting user, 3 the time and 4 the target user ID.
			int idx = 1;
			Timestamp currentTimestamp = new Timestamp(System.currentTimeMillis());

			// The password is stored exactly as given; it is not run through encryptPassword, so
			// callers must pass the already encrypted value.
			if(newPasswordEncryped != null) { 
				stmt.setString(idx++, newPasswordEncryped);
				stmt.setTimestamp(idx++, currentTimestamp); // passwordchangetimestamp
			}
			if(active != null) 
				stmt.setString(idx++, active.booleanValue() ? "Y" : "N");
			if(lockedOut != null)
				stmt.setString(idx++, lockedOut.booleanValue() ? "Y" : "N");
			
			// audit fields
			stmt.setLong(idx++, trans.getSysUserID());
			stmt.setTimestamp(idx++, currentTimestamp);
			
			
			// where
			stmt.setLong(idx++, userID);
			
			// Zero rows is only logged with an "un-" prefix, not raised, so an unknown userID goes
			// unnoticed by the caller.
			int rows = stmt.executeUpdate();
			logger.debug((rows <= 0 ? "un-" : "") + "successfuly changed pasword for userID = " + userID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e); 
		} finally {
			DbUtils.close(stmt);
		}
	}
	
	/**
	 * Returns language from system user.
	 */
	public Language getLanguageFromSystemUser(Transaction trans, String userName) throws ServerArchipelException { 
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlString = "";
		// A new empty Language is returned rather than null when no user matches.
		Language language = new Language();
		try {
			// The user name is matched without regard to case by upper-casing both sides. Only the
			// first matching row is read.
			sqlString = " SELECT L.LANGUAGE_ID, \n" +
					    " L.CODE, L.DESCRIPTION, L.LEGACYLANGUAGECODE, L.TRANSLATEDESCRIPTION, \n" +
					    " L.SYSTEMUSER_ID, L.TIMESTAMP, L.USEFORSYSTEMUSER \n" +
					    "  FROM SYSTEMUSER SU, LANGUAGES L \n" +
					    "  WHERE UPPER(SU.USERNAME) = UPPER(?) \n" +
					    "  AND L.LANGUAGE_ID = SU.LANGUAGE_ID ";
			stmt = con.prepareStatement(sqlString);
			stmt.setString(1, userName);
			rs = stmt.executeQuery();
			if (rs.next()) {
				language.setID(rs.getLong(1));
				language.setCode(rs.getString(2));
				language.setDescription(rs.getString(3));
				language.setLegacyLanguageCode(rs.getString(4));
				language.setTranslateDescription(rs.getString(5).equals("Y"));
				language.setSystemUserID(rs.getLong(6));
				language.setTimestamp(rs.getTimestamp(7));
				language.setUseForSystemUser(rs.getString(8).equals("Y"));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return language;
	}
	
	/**
	 * Find a system user that is linked to an employee. Either check by employee number or MobileDevice
	 * ID depending on the value for <code>checkMobileDevice</code>.
	 * @param value The value of the uniquely identifying field. 
	 */
	public SysUserProfile getSystemUserByEmployee( Transaction trans, long value, boolean checkMobileDevice) throws ServerArchipelException {
		
		SysUserProfile systemUser = null;
		long systemUserID = -1;

		String sqlString = "SELECT SU.SYSTEMUSER_ID\n" +
						   "FROM SYSTEMUSER SU, EMPLOYEE E\n" +
						   "WHERE SU.EMPLOYEE_ID = E.EMPLOYEE_ID\n";
		SelectionCriteria sc = new SelectionCriteria();
		// The flag chooses the employee column to match: the mobile device ID or the employee
		// number. Either way the value is bound as a Long.
		sc.addCondition(checkMobileDevice ? "E.MOBILEDEVICE_ID" : "E.EMPLOYEENUMBER", 1, Long.valueOf(value), 9);
		systemUserID = ABSUtil.toLong(selectOneColumnGeneric(trans.getConnection(), sqlString, sc), -1);
		// The full profile is loaded only when an ID was found; otherwise the method returns null.
		if (systemUserID != -1) {
			systemUser = new SysUserProfile(systemUserID);
			load(trans, systemUser);
		}
		return systemUser;
	}
	/**
	 * Find the number of users for the given user group.
	 */
	public int getNumberOfUsersForUserGroup(Transaction trans, long userGroupID) throws ServerArchipelException {
		
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int noOfUsers = 0;
		
		try {
			// count the user group members
			String sqlStatement = "select count(su.systemuser_id) \n" +
								  "from systemuser su \n" +
								  "where su.usergroup_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, userGroupID);
			rs = stmt.executeQuery();
			
			// Same NULL and error fallbacks to 0 as the password-less count above.
			if( rs.next() ) {
				noOfUsers = rs.getInt(1);
				if( rs.wasNull() ) noOfUsers = 0;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			noOfUsers = 0;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return noOfUsers;
	}



	public List<String> getAllABSUsersThatDontHaveDomainUsers(Transaction trans) throws ServerArchipelException {
		PreparedStatement stmt = null;
		Connection conn = trans.getConnection();
		ResultSet rs = null;
		List<String> absUsers = null;
		// Returns the login names of users with no domain user set.
		String sqlStatement = "select su.username from systemuser su where su.domainuser is null";

		try {
			stmt = conn.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();
			// The list is created only after the query ran. If handle returns after an
			// SQLException, whatever list exists at that point is returned.
			absUsers = new ArrayList<String>();
			while (rs.next()) {
				absUsers.add(rs.getString(1));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return absUsers;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return absUsers;
	}

	/**
	 * Returns those of the given domain users that are linked to a system user.
	 * Match is case insensitive.
	 */
	public Set<String> getDomainUsersThatHaveABSUsers(Transaction trans, Set<String> allDomainUsers) throws ServerArchipelException {
		// An empty input returns at once, before any SQL with an empty IN list is built.
		if (allDomainUsers.size() == 0) return new HashSet<String>();
		Set<String> domainUsersThatHaveABSUsers = new HashSet<String>();

		PreparedStatement stmt = null;
		Connection conn = trans.getConnection();
		ResultSet rs = null;

		String sqlStatement = "select su.domainuser from systemuser su where ";
		// Builds as many placeholders as there are input names. The helper's name suggests it may
		// split large lists, but the bind loop below still uses indexes 1 to n.
		sqlStatement += ABSUtil.prepareConditionsForSqlInSplitted("upper(su.domainuser)", allDomainUsers.size());
		
		try{
			stmt = conn.prepareStatement(sqlStatement);
			int index = 0;
			
			// Bind order follows the set's iteration order, one upper-cased name per placeholder,
			// matching the upper() applied to the column.
			for (String domainUsers : allDomainUsers) {
				index++;
				stmt.setString(index, domainUsers.toUpperCase());
			}
			rs = stmt.executeQuery();
			while(rs.next()){
				// The stored domainuser values are collected as written in the table, not as
				// given. Input "BOB" matching stored "bob" yields "bob".
				domainUsersThatHaveABSUsers.add(rs.getString(1));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
			return domainUsersThatHaveABSUsers;
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return domainUsersThatHaveABSUsers;
	}

	public void updateSystemUserAndTimestamp(Transaction trans, long systemUserID, long updatedBySystemUserID, Timestamp timestamp) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try {
			// Touches only the audit pair. The caller supplies both the acting user and the
			// timestamp.
			stmt = con.prepareStatement("update systemuser \n" +
					"set systemuser.updatedbysystemuser_id = ?, systemuser.timestamp = ? \n" +
					"where systemuser.systemuser_id = ? ");
			stmt.setLong(1, updatedBySystemUserID);
			stmt.setTimestamp(2, timestamp);
			stmt.setLong(3, systemUserID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e); 
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public SysUserProfile getRouteMangerSystemUserForRouteControl(Transaction trans, long routeControlID)
			throws ServerArchipelException {
		
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		SysUserProfile systemUser = null;
		
		try {
			// the system user linked to the route manager of the route control
			String sqlStatement = "select SU.SYSTEMUSER_ID, \t\t\t\t\tSU.USERNAME\r\n" + 
					"  from ROUTECONTROL RC, ROUTE R, SYSTEMUSER SU\r\n" + 
					"  where RC.ROUTE_ID = R.ROUTE_ID\r\n" + 
					"  and R.ROUTEMANAGER_ID = SU.EMPLOYEE_ID\r\n" + 
					"  and RC.ROUTECONTROL_ID = ?\r\n";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, routeControlID);
			rs = stmt.executeQuery();
			
			// Route control leads to its route, then to the route-manager employee, then to the
			// system user linked to that employee. Only the first match is used, filled with just
			// the ID and user name; null is returned when there is no such user.
			if (rs.next()) {
				systemUser = new SysUserProfile(rs.getLong(1));
				systemUser.setName(rs.getString(2));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return systemUser;
	}

}
