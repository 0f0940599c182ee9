/*
 * Persistent user group holding its name and the switches and limits it grants: dashboard access,
 * password rules, login behaviour and several feature permissions. It only stores these values; no
 * method here enforces or combines them.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObjectDesc;

public class UserGroup extends PersistentObjectDesc {

	private static final long serialVersionUID = 1L;

	public UserGroup() {
		super();
	}

	/**
	 * Sets only the ID after the default constructor, so all flags stay false and all numbers 0.
	 */
	public UserGroup(long id) {
		this();
		setID(id);
	}

	/**
	 * These are the only dashboard codes this class defines. A fresh group has 0 in dashboard and
	 * dashboardWearer, which matches neither code, and the setters accept any int.
	 */
	public static final int DASHBOARD_INQUIRY_ONLY = 1;
	public static final int DASHBOARD_INQUIRY_AND_MODIFY = 2;
	/**
	 * Every boolean permission starts false, so a group created here grants none of them until it
	 * is set.
	 */
	private boolean contactManagerActive;
	private boolean allowChngCustPaymentTerm;
	/**
	 * Held in a field of this class; nothing here ties it to the data of the parent class.
	 */
	private String groupName;

	public boolean isContactManagerActive() {
		return contactManagerActive;
	}

	public void setContactManagerActive(boolean contactManagerActive) {
		this.contactManagerActive = contactManagerActive;
	}

	public boolean isAllowChngCustPaymentTerm() {
		return allowChngCustPaymentTerm;
	}

	public void setAllowChngCustPaymentTerm(boolean allowChngCustPaymentTerm) {
		this.allowChngCustPaymentTerm = allowChngCustPaymentTerm;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	private int dashboardWearer;
	private int dashboard;
	private boolean passwordChangeAllowed;
	/**
	 * A plain int whose levels are not defined in this class.
	 */
	private int passwordComplexity;
	/**
	 * Stored as given; a minimum length of 0 or a negative number is not rejected here.
	 */
	private int minPasswordLength;
	private boolean multipleLoginAllowed;
	private boolean singleTask;

	public int getDashboardWearer() {
		return dashboardWearer;
	}

	public void setDashboardWearer(int dashboardWearer) {
		this.dashboardWearer = dashboardWearer;
	}

	public int getDashboard() {
		return dashboard;
	}

	public void setDashboard(int dashboard) {
		this.dashboard = dashboard;
	}

	public boolean isPasswordChangeAllowed() {
		return passwordChangeAllowed;
	}

	public void setPasswordChangeAllowed(boolean passwordChangeAllowed) {
		this.passwordChangeAllowed = passwordChangeAllowed;
	}

	public int getPasswordComplexity() {
		return passwordComplexity;
	}

	public void setPasswordComplexity(int passwordComplexity) {
		this.passwordComplexity = passwordComplexity;
	}

	public int getMinPasswordLength() {
		return minPasswordLength;
	}

	public void setMinPasswordLength(int minPasswordLength) {
		this.minPasswordLength = minPasswordLength;
	}

	public boolean isMultipleLoginAllowed() {
		return multipleLoginAllowed;
	}

	public void setMultipleLoginAllowed(boolean multipleLoginAllowed) {
		this.multipleLoginAllowed = multipleLoginAllowed;
	}

	public boolean isSingleTask() {
		return singleTask;
	}

	public void setSingleTask(boolean singleTask) {
		this.singleTask = singleTask;
	}

	private boolean allowContractCoefficient;

	public boolean isAllowContractCoefficient() {
		return allowContractCoefficient;
	}

	public void setAllowContractCoefficient(boolean allowContractCoefficient) {
		this.allowContractCoefficient = allowContractCoefficient;
	}

	private boolean enableLeaseBuyBack;
	private boolean fullAccessSterilizationRuns;
	private boolean allowInvoicePeriodCloseDate;

	public boolean isEnableLeaseBuyBack() {
		return enableLeaseBuyBack;
	}

	public void setEnableLeaseBuyBack(boolean enableLeaseBuyBack) {
		this.enableLeaseBuyBack = enableLeaseBuyBack;
	}

	public boolean isFullAccessSterilizationRuns() {
		return fullAccessSterilizationRuns;
	}

	public void setFullAccessSterilizationRuns(boolean fullAccessSterilizationRuns) {
		this.fullAccessSterilizationRuns = fullAccessSterilizationRuns;
	}

	public boolean isAllowInvoicePeriodCloseDate() {
		return allowInvoicePeriodCloseDate;
	}

	public void setAllowInvoicePeriodCloseDate(boolean allowInvoicePeriodCloseDate) {
		this.allowInvoicePeriodCloseDate = allowInvoicePeriodCloseDate;
	}

}
