/*
 * A persistent system user profile: login identity, password state, lockout and login tracking,
 * permission flags and levels, and links to the user group, employee, language, last workstation
 * and application server. Apart from plain accessors only fillDefaultValues has logic, setting the
 * text fields to empty strings and making sure the access rights list exists. No setter checks its
 * value, so every limit such as a login count or a level range lies with the callers.
 */
package obvatia.bl.applicationaccess;

import java.util.ArrayList;

import java.sql.Timestamp;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.Employee;

import obvatia.bl.PersistentObject;

public class SysUserProfile extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public SysUserProfile() {
		super();
	}

	/**
	 * Sets only the ID; all fields keep Java defaults, null references, false flags and zero
	 * numbers, until set or filled.
	 */
	public SysUserProfile(long id) {
		this();
		setID(id);
	}

	/**
	 * References to other persistent objects stay null until set, and fillDefaultValues does not
	 * fill them.
	 */
	private UserGroup userGroup;
	private boolean showContactAtLogin;
	private boolean creditCardAuthorised;
	/**
	 * An int level rather than a flag, like weightOverride, oosAllowed and
	 * ratificationAuthorization further down; all start at 0.
	 */
	private int overridePreqOtherUsers;
	private boolean mayChangeDeliveryWO;
	private boolean mayChangeDeliverySN;
	private boolean mayChangeStockroomForWO;
	private String name;
	private String fullName;
	private boolean mayDebugOnServer;
	private boolean contactManagerFullRights;
	private String domainUser;
	private Employee employee;
	private String remark;
	private boolean changePasswordNexLogin;
	private String password;
	/**
	 * A short, so the count holds at most 32767; a caller incrementing it with a cast past that
	 * wraps to a negative value.
	 */
	private short incorrectLoginsSincePwChange;
	private Timestamp passwordChangeTimeStamp;
	private boolean lockedOut;
	private boolean sysadmin;
	private boolean active;
	/**
	 * A long rather than a boolean, unlike the other login state fields.
	 */
	private long loggedIn;
	private Workstation lastLoginWorkStation;
	private short passwordExpires;
	private boolean singleTaskSysUser;
	private Timestamp lastLoginTimeStamp;
	private ApplicationServer lastLoginAppServer;
	/**
	 * Holds the updating user's ID as a number, not as a SysUserProfile reference.
	 */
	private long updatedBySystemUserID;
	private Timestamp lastIncorrectLoginTimeStamp;
	private boolean serverSession;
	private int weightOverride;
	private Language language;
	private boolean mayChangeStockroomForMO;
	private boolean mayChangePriorityForWO;
	private boolean mayUndoStockReception;
	private boolean mayRunDBScripts;
	private int oosAllowed;
	private int ratificationAuthorization;
	private ArrayList<GeneralAccessRightsList> generalAccessRightsList;

	/**
	 * Returns the UserGroup object itself; changes to it show in every profile holding the same
	 * one.
	 */
	public UserGroup getUserGroup() {
		return userGroup;
	}

	public void setUserGroup(UserGroup userGroup) {
		this.userGroup = userGroup;
	}

	public boolean isShowContactAtLogin() {
		return showContactAtLogin;
	}

	public void setShowContactAtLogin(boolean showContactAtLogin) {
		this.showContactAtLogin = showContactAtLogin;
	}

	public boolean isCreditCardAuthorised() {
		return creditCardAuthorised;
	}

	public void setCreditCardAuthorised(boolean creditCardAuthorised) {
		this.creditCardAuthorised = creditCardAuthorised;
	}

	public int getOverridePreqOtherUsers() {
		return overridePreqOtherUsers;
	}

	public void setOverridePreqOtherUsers(int overridePreqOtherUsers) {
		this.overridePreqOtherUsers = overridePreqOtherUsers;
	}

	public boolean isMayChangeDeliveryWO() {
		return mayChangeDeliveryWO;
	}

	public void setMayChangeDeliveryWO(boolean mayChangeDeliveryWO) {
		this.mayChangeDeliveryWO = mayChangeDeliveryWO;
	}

	public boolean isMayChangeDeliverySN() {
		return mayChangeDeliverySN;
	}

	public void setMayChangeDeliverySN(boolean mayChangeDeliverySN) {
		this.mayChangeDeliverySN = mayChangeDeliverySN;
	}

	public boolean isMayChangeStockroomForWO() {
		return mayChangeStockroomForWO;
	}

	public void setMayChangeStockroomForWO(boolean mayChangeStockroomForWO) {
		this.mayChangeStockroomForWO = mayChangeStockroomForWO;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public boolean isMayDebugOnServer() {
		return mayDebugOnServer;
	}

	public void setMayDebugOnServer(boolean mayDebugOnServer) {
		this.mayDebugOnServer = mayDebugOnServer;
	}

	public boolean isContactManagerFullRights() {
		return contactManagerFullRights;
	}

	public void setContactManagerFullRights(boolean contactManagerFullRights) {
		this.contactManagerFullRights = contactManagerFullRights;
	}

	public String getDomainUser() {
		return domainUser;
	}

	public void setDomainUser(String domainUser) {
		this.domainUser = domainUser;
	}

	public Employee getEmployee() {
		return employee;
	}

	public void setEmployee(Employee employee) {
		this.employee = employee;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	/**
	 * The accessor names follow the field name changePasswordNexLogin as spelled.
	 */
	public boolean isChangePasswordNexLogin() {
		return changePasswordNexLogin;
	}

	public void setChangePasswordNexLogin(boolean changePasswordNexLogin) {
		this.changePasswordNexLogin = changePasswordNexLogin;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Stores the text as passed; this class does no hashing, length or null check.
	 */
	public void setPassword(String password) {
		this.password = password;
	}

	public short getIncorrectLoginsSincePwChange() {
		return incorrectLoginsSincePwChange;
	}

	public void setIncorrectLoginsSincePwChange(short incorrectLoginsSincePwChange) {
		this.incorrectLoginsSincePwChange = incorrectLoginsSincePwChange;
	}

	/**
	 * The stored Timestamp object itself is returned, and Timestamp is mutable, so changing it
	 * changes the profile's value.
	 */
	public Timestamp getPasswordChangeTimeStamp() {
		return passwordChangeTimeStamp;
	}

	public void setPasswordChangeTimeStamp(Timestamp passwordChangeTimeStamp) {
		this.passwordChangeTimeStamp = passwordChangeTimeStamp;
	}

	public boolean isLockedOut() {
		return lockedOut;
	}

	public void setLockedOut(boolean lockedOut) {
		this.lockedOut = lockedOut;
	}

	public boolean isSysadmin() {
		return sysadmin;
	}

	public void setSysadmin(boolean sysadmin) {
		this.sysadmin = sysadmin;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public long getLoggedIn() {
		return loggedIn;
	}

	public void setLoggedIn(long loggedIn) {
		this.loggedIn = loggedIn;
	}

	public Workstation getLastLoginWorkStation() {
		return lastLoginWorkStation;
	}

	public void setLastLoginWorkStation(Workstation lastLoginWorkStation) {
		this.lastLoginWorkStation = lastLoginWorkStation;
	}

	public short getPasswordExpires() {
		return passwordExpires;
	}

	public void setPasswordExpires(short passwordExpires) {
		this.passwordExpires = passwordExpires;
	}

	/**
	 * Named with get, unlike the other boolean getters that use is, so callers must use this name.
	 */
	public boolean getSingleTaskSysUser() {
		return singleTaskSysUser;
	}

	public void setSingleTaskSysUser(boolean singleTaskSysUser) {
		this.singleTaskSysUser = singleTaskSysUser;
	}

	public Timestamp getLastLoginTimeStamp() {
		return lastLoginTimeStamp;
	}

	public void setLastLoginTimeStamp(Timestamp lastLoginTimeStamp) {
		this.lastLoginTimeStamp = lastLoginTimeStamp;
	}

	public ApplicationServer getLastLoginAppServer() {
		return lastLoginAppServer;
	}

	public void setLastLoginAppServer(ApplicationServer lastLoginAppServer) {
		this.lastLoginAppServer = lastLoginAppServer;
	}

	public long getUpdatedBySystemUserID() {
		return updatedBySystemUserID;
	}

	public void setUpdatedBySystemUserID(long updatedBySystemUserID) {
		this.updatedBySystemUserID = updatedBySystemUserID;
	}

	public Timestamp getLastIncorrectLoginTimeStamp() {
		return lastIncorrectLoginTimeStamp;
	}

	public void setLastIncorrectLoginTimeStamp(Timestamp lastIncorrectLoginTimeStamp) {
		this.lastIncorrectLoginTimeStamp = lastIncorrectLoginTimeStamp;
	}

	public boolean isServerSession() {
		return serverSession;
	}

	public void setServerSession(boolean serverSession) {
		this.serverSession = serverSession;
	}

	public int getWeightOverride() {
		return weightOverride;
	}

	public void setWeightOverride(int weightOverride) {
		this.weightOverride = weightOverride;
	}

	public Language getLanguage() {
		return language;
	}

	public void setLanguage(Language language) {
		this.language = language;
	}

	public boolean isMayChangeStockroomForMO() {
		return mayChangeStockroomForMO;
	}

	public void setMayChangeStockroomForMO(boolean mayChangeStockroomForMO) {
		this.mayChangeStockroomForMO = mayChangeStockroomForMO;
	}

	public boolean isMayChangePriorityForWO() {
		return mayChangePriorityForWO;
	}

	public void setMayChangePriorityForWO(boolean mayChangePriorityForWO) {
		this.mayChangePriorityForWO = mayChangePriorityForWO;
	}

	public boolean isMayUndoStockReception() {
		return mayUndoStockReception;
	}

	public void setMayUndoStockReception(boolean mayUndoStockReception) {
		this.mayUndoStockReception = mayUndoStockReception;
	}

	public boolean isMayRunDBScripts() {
		return mayRunDBScripts;
	}

	public void setMayRunDBScripts(boolean mayRunDBScripts) {
		this.mayRunDBScripts = mayRunDBScripts;
	}

	public int getOosAllowed() {
		return oosAllowed;
	}

	public void setOosAllowed(int oosAllowed) {
		this.oosAllowed = oosAllowed;
	}

	public int getRatificationAuthorization() {
		return ratificationAuthorization;
	}

	public void setRatificationAuthorization(int ratificationAuthorization) {
		this.ratificationAuthorization = ratificationAuthorization;
	}

	/**
	 * Returns the stored list itself, so changes to it change the profile's rights list.
	 */
	public ArrayList<GeneralAccessRightsList> getGeneralAccessRightsList() {
		return generalAccessRightsList;
	}

	/**
	 * Stores the given reference; a null set here is replaced by an empty list only when
	 * fillDefaultValues runs again.
	 */
	public void setGeneralAccessRightsList(ArrayList<GeneralAccessRightsList> generalAccessRightsList) {
		this.generalAccessRightsList = generalAccessRightsList;
	}


	/**
	 * Empty texts instead of nulls, for a user profile that is used before it is filled in (the
	 * server's own session).
	 */
	public void fillDefaultValues() {
		// The five text fields are overwritten unconditionally, so values set before the call are
		// lost rather than only nulls replaced.
		name = "";
		fullName = "";
		remark = "";
		password = "";
		domainUser = "";
		// The rights list is created only when missing, so an existing list and its entries are
		// kept.
		if (generalAccessRightsList == null)
			generalAccessRightsList = new ArrayList<GeneralAccessRightsList>();
	}
}
