/*
 * Persistence delegate contract for SysUserProfile records: besides the generic delegate
 * operations it declares user lookups by name, name and password, employee or route control, and
 * bulk password-policy updates per user group. Every method runs inside the Transaction passed
 * first, and all methods declare ServerArchipelException as their checked failure.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public interface IPDSysUserProfile extends IPersistenceDelegate<SysUserProfile>{

	/**
	 * Overloaded with the single-argument findSysUser, which searches by user name alone.
	 */
	public SysUserProfile findSysUser(Transaction trans, String userName, String password)	throws ServerArchipelException ;

	/**
	 * Answers for one user within one plant, identified by plantID.
	 */
	public boolean isSingleTaskSysUser(Transaction trans, long idSysUser, long plantID) throws ServerArchipelException ;

	public BusinessUnit firstBusinessUnit(Transaction trans)	throws ServerArchipelException ;

	public SysUserProfile getABSSysUser(Transaction trans) throws ServerArchipelException;

	public void updateUserForLogOut(Transaction trans, long ID) throws ServerArchipelException ;

	public SysUserProfile findSysUser(Transaction trans, String username) throws ServerArchipelException ;

	/**
	 * Paired with getNumberOfUsersForUserGroup, giving the password-less count against the group's
	 * total.
	 */
	public int getNumberOfUsersWithNoPasswordSetForUserGroup(Transaction trans, long userGroupID) throws ServerArchipelException ;

	/**
	 * Returns a raw ArrayList whose element type is not fixed by the signature.
	 */
	public ArrayList getPlantsForUserGroup(Transaction trans, long userGroupID) throws ServerArchipelException ;

	public void updateUsersForChangePasswordNextLogin(Transaction trans, long userGroupID) throws ServerArchipelException ;

	public long findSysUserForEmployee(Transaction trans, long employeeID) throws ServerArchipelException;

	public String getUserNameByID(Transaction trans, long sysUserID) throws ServerArchipelException ;

	/**
	 * The two flags are Boolean objects, so callers may pass null as well as true or false.
	 */
	public void updateUsersForChangePasswordForWebService(Transaction trans, long userGroupID, String strUserChange, Boolean fallowPasswordExpired, Boolean mustChangePassword) throws ServerArchipelException ;

	public long getEmployeeByID(Transaction trans, long sysUserID) throws ServerArchipelException ;

	/**
	 * Overload whose getFullName flag selects the full name instead of the user name.
	 */
	public String getUserNameByID(Transaction trans, long sysUserID, boolean getFullName) throws ServerArchipelException ;

	public Language getLanguageFromSystemUser(Transaction trans, String userName) throws ServerArchipelException ;

	/**
	 * checkMobileDevice matches value against the employee's mobile device instead of the employee number.
	 */
	public SysUserProfile getSystemUserByEmployee(Transaction trans, long value, boolean checkMobileDevice) throws ServerArchipelException ;

	public List<String> getAllABSUsersThatDontHaveDomainUsers(Transaction trans) throws ServerArchipelException;

	/**
	 * Takes a set of user names and returns a Set of names.
	 */
	public Set<String> getDomainUsersThatHaveABSUsers(Transaction trans, Set<String> users) throws ServerArchipelException;

	public int getNumberOfUsersForUserGroup(Transaction trans, long userGroupID) throws ServerArchipelException  ;

	/**
	 * Stores the system user and timestamp on the system user row with ID systemUserID.
	 */
	public void updateSystemUserAndTimestamp(Transaction trans, long systemUserID , long idSysUser, Timestamp timestamp) throws ServerArchipelException;

	public SysUserProfile getRouteMangerSystemUserForRouteControl(Transaction trans, long routeControlID) throws ServerArchipelException;

}
