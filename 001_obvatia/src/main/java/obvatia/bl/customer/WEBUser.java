/*
 * Persistent web user account: login name and password, active and read-only flags, many access
 * and display switches, a language, plant, distribution point and item dispense rules, login and
 * password timestamps, and lists of customers and menu dialogs. Apart from validatePassword, every
 * member only stores or returns a value. validatePassword checks a proposed password against the
 * stored one and against a chosen complexity level. It returns a numeric code instead of throwing,
 * so the caller decides how each broken rule is reported.
 */
package obvatia.bl.customer;

import java.sql.Timestamp;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.plant.Plant;

public class WEBUser extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	/**
	 * Compared with equals to the old password passed to validatePassword, so both must be in the
	 * same form, case included, for that check to pass.
	 */
	private String password;
	/**
	 * validatePassword takes the login name as a parameter rather than reading this field, so a
	 * caller checking a new login name must pass that name in.
	 */
	private String loginName;
	/**
	 * Only stored; validatePassword does not look at it, so the password of an inactive user is
	 * still validated.
	 */
	private boolean active;
	private boolean accessGarments;
	private boolean accessNonGarments;
	private boolean accessSalesItems;
	/**
	 * One flag for the whole account; the rights per customer are held separately in
	 * WEBUserCustomer records.
	 */
	private boolean readOnly;
	private Language language;
	/**
	 * Free text stored as given, with no length or content check here.
	 */
	private String welcomeMessage;
	private boolean allowDeliveryRealoc;
	private boolean allowPatientDayEntry;
	private boolean allowBudgetEntry;
	private boolean allowCostReports;
	private boolean allowLockerEntry;
	private boolean accessFinancialDetails;
	/**
	 * An int rather than a flag, unlike the other garment display switches; its values are not
	 * defined in this class.
	 */
	private int showGarments;
	/**
	 * Plain string with no format check; it is separate from loginName, so the two can differ.
	 */
	private String emailAddress;
	/**
	 * Plant and distributionPoint are references to other persistent objects and are null until
	 * set.
	 */
	private Plant plant;
	/**
	 * Login and logout times are kept in separate fields, and this class sets neither.
	 */
	private Timestamp lastinLogTimestamp;
	/**
	 * With passwordExpiresDays these hold what an expiry check would need, but validatePassword
	 * reads neither of them.
	 */
	private Timestamp passwordChanged;
	/**
	 * A count of days as an int; zero is a valid stored value and its meaning is left to the
	 * caller.
	 */
	private int passwordExpiresDays;
	/**
	 * Only stored; validatePassword does not read or clear it.
	 */
	private boolean changePasswordNextLogin;
	private boolean showGarmentGrade;
	private boolean showGarmentIssueDate;
	private boolean showGarmentStay;
	/**
	 * The show-garment flags come in issue and total pairs for washes, repairs, rewashes and weeks
	 * in use, and each flag of a pair is set on its own.
	 */
	private boolean showGarmentWashesIssue;
	private boolean showGarmentWashesTotal;
	private boolean showGarmentRepairsIssue;
	private boolean showGarmentRepairsTotal;
	private boolean showGarmentRewashesIssue;
	private boolean showGarmentRewashesTotal;
	private boolean showGarmentWeeksInUseIssue;
	private boolean showGarmentWeeksInUseTotal;
	private boolean showGarmentFreeOfCharge;
	private boolean productDescriptionOnly;
	private boolean allowSales;
	private int webReportPreviewer;
	private boolean laundryRepresent;
	private boolean customInfoAccess;
	private boolean userFolderAccess;
	private boolean secureFolderAccess;
	private Timestamp lastLogoutTimestamp;
	/**
	 * Stored as a plain string with no format check.
	 */
	private String phoneID;
	/**
	 * A byte rather than a boolean, so it can hold more than two states; none are defined here.
	 */
	private byte allowCreateBudgetTransactions;
	/**
	 * Kept beside password; validatePassword compares only password and never this field.
	 */
	private String convertedPassword;
	/**
	 * These int settings hold codes whose meanings are not given in this class; the getters return
	 * them unchanged.
	 */
	private int wearerAccess;
	private int emblemTemplateAccess;
	private int extendedWearerSearch;
	private int sizeSelection;
	private int webReportCustomerSelection;
	private int allowMoveWearer;
	private int useForWearerWeb;
	private boolean itemDispenseInUse;
	private boolean itemDispenseInquiryOnly;
	private DistributionPoint distributionPoint;
	/**
	 * The three item dispense rules are plain strings returned unchanged; nothing here checks them
	 * against the distribution point or the in-use flag.
	 */
	private String itemDispenseSizeRule;
	private String itemDispenseOverIssueRule;
	private String itemDispenseSoiledScanType;
	/**
	 * Raw ArrayList with no element type, so callers cast what they read; the getter returns this
	 * list itself, so changes made through it change this user.
	 */
	private ArrayList allCustomers;
	private ArrayList menuDialogs;

	public WEBUser()
	{
	}

	public WEBUser(long id)
	{
		super(id);
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getLoginName()
	{
		return loginName;
	}

	public void setLoginName(String loginName)
	{
		this.loginName = loginName;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public boolean isAccessGarments()
	{
		return accessGarments;
	}

	public void setAccessGarments(boolean accessGarments)
	{
		this.accessGarments = accessGarments;
	}

	public boolean isAccessNonGarments()
	{
		return accessNonGarments;
	}

	public void setAccessNonGarments(boolean accessNonGarments)
	{
		this.accessNonGarments = accessNonGarments;
	}

	public boolean isAccessSalesItems()
	{
		return accessSalesItems;
	}

	public void setAccessSalesItems(boolean accessSalesItems)
	{
		this.accessSalesItems = accessSalesItems;
	}

	public boolean isReadOnly()
	{
		return readOnly;
	}

	public void setReadOnly(boolean readOnly)
	{
		this.readOnly = readOnly;
	}

	public Language getLanguage()
	{
		return language;
	}

	public void setLanguage(Language language)
	{
		this.language = language;
	}

	public String getWelcomeMessage()
	{
		return welcomeMessage;
	}

	public void setWelcomeMessage(String welcomeMessage)
	{
		this.welcomeMessage = welcomeMessage;
	}

	public boolean isAllowDeliveryRealoc()
	{
		return allowDeliveryRealoc;
	}

	public void setAllowDeliveryRealoc(boolean allowDeliveryRealoc)
	{
		this.allowDeliveryRealoc = allowDeliveryRealoc;
	}

	public boolean isAllowPatientDayEntry()
	{
		return allowPatientDayEntry;
	}

	public void setAllowPatientDayEntry(boolean allowPatientDayEntry)
	{
		this.allowPatientDayEntry = allowPatientDayEntry;
	}

	public boolean isAllowBudgetEntry()
	{
		return allowBudgetEntry;
	}

	public void setAllowBudgetEntry(boolean allowBudgetEntry)
	{
		this.allowBudgetEntry = allowBudgetEntry;
	}

	public boolean isAllowCostReports()
	{
		return allowCostReports;
	}

	public void setAllowCostReports(boolean allowCostReports)
	{
		this.allowCostReports = allowCostReports;
	}

	public boolean isAllowLockerEntry()
	{
		return allowLockerEntry;
	}

	public void setAllowLockerEntry(boolean allowLockerEntry)
	{
		this.allowLockerEntry = allowLockerEntry;
	}

	public boolean isAccessFinancialDetails()
	{
		return accessFinancialDetails;
	}

	public void setAccessFinancialDetails(boolean accessFinancialDetails)
	{
		this.accessFinancialDetails = accessFinancialDetails;
	}

	public int getShowGarments()
	{
		return showGarments;
	}

	public void setShowGarments(int showGarments)
	{
		this.showGarments = showGarments;
	}

	public String getEmailAddress()
	{
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress)
	{
		this.emailAddress = emailAddress;
	}

	public Plant getPlant()
	{
		return plant;
	}

	public void setPlant(Plant plant)
	{
		this.plant = plant;
	}

	public Timestamp getLastinLogTimestamp()
	{
		return lastinLogTimestamp;
	}

	public void setLastinLogTimestamp(Timestamp lastinLogTimestamp)
	{
		this.lastinLogTimestamp = lastinLogTimestamp;
	}

	public Timestamp getPasswordChanged()
	{
		return passwordChanged;
	}

	public void setPasswordChanged(Timestamp passwordChanged)
	{
		this.passwordChanged = passwordChanged;
	}

	public int getPasswordExpiresDays()
	{
		return passwordExpiresDays;
	}

	public void setPasswordExpiresDays(int passwordExpiresDays)
	{
		this.passwordExpiresDays = passwordExpiresDays;
	}

	public boolean isChangePasswordNextLogin()
	{
		return changePasswordNextLogin;
	}

	public void setChangePasswordNextLogin(boolean changePasswordNextLogin)
	{
		this.changePasswordNextLogin = changePasswordNextLogin;
	}

	public boolean isShowGarmentGrade()
	{
		return showGarmentGrade;
	}

	public void setShowGarmentGrade(boolean showGarmentGrade)
	{
		this.showGarmentGrade = showGarmentGrade;
	}

	public boolean isShowGarmentIssueDate()
	{
		return showGarmentIssueDate;
	}

	public void setShowGarmentIssueDate(boolean showGarmentIssueDate)
	{
		this.showGarmentIssueDate = showGarmentIssueDate;
	}

	public boolean isShowGarmentStay()
	{
		return showGarmentStay;
	}

	public void setShowGarmentStay(boolean showGarmentStay)
	{
		this.showGarmentStay = showGarmentStay;
	}

	public boolean isShowGarmentWashesIssue()
	{
		return showGarmentWashesIssue;
	}

	public void setShowGarmentWashesIssue(boolean showGarmentWashesIssue)
	{
		this.showGarmentWashesIssue = showGarmentWashesIssue;
	}

	public boolean isShowGarmentWashesTotal()
	{
		return showGarmentWashesTotal;
	}

	public void setShowGarmentWashesTotal(boolean showGarmentWashesTotal)
	{
		this.showGarmentWashesTotal = showGarmentWashesTotal;
	}

	public boolean isShowGarmentRepairsIssue()
	{
		return showGarmentRepairsIssue;
	}

	public void setShowGarmentRepairsIssue(boolean showGarmentRepairsIssue)
	{
		this.showGarmentRepairsIssue = showGarmentRepairsIssue;
	}

	public boolean isShowGarmentRepairsTotal()
	{
		return showGarmentRepairsTotal;
	}

	public void setShowGarmentRepairsTotal(boolean showGarmentRepairsTotal)
	{
		this.showGarmentRepairsTotal = showGarmentRepairsTotal;
	}

	public boolean isShowGarmentRewashesIssue()
	{
		return showGarmentRewashesIssue;
	}

	public void setShowGarmentRewashesIssue(boolean showGarmentRewashesIssue)
	{
		this.showGarmentRewashesIssue = showGarmentRewashesIssue;
	}

	public boolean isShowGarmentRewashesTotal()
	{
		return showGarmentRewashesTotal;
	}

	public void setShowGarmentRewashesTotal(boolean showGarmentRewashesTotal)
	{
		this.showGarmentRewashesTotal = showGarmentRewashesTotal;
	}

	public boolean isShowGarmentWeeksInUseIssue()
	{
		return showGarmentWeeksInUseIssue;
	}

	public void setShowGarmentWeeksInUseIssue(boolean showGarmentWeeksInUseIssue)
	{
		this.showGarmentWeeksInUseIssue = showGarmentWeeksInUseIssue;
	}

	public boolean isShowGarmentWeeksInUseTotal()
	{
		return showGarmentWeeksInUseTotal;
	}

	public void setShowGarmentWeeksInUseTotal(boolean showGarmentWeeksInUseTotal)
	{
		this.showGarmentWeeksInUseTotal = showGarmentWeeksInUseTotal;
	}

	public boolean isShowGarmentFreeOfCharge()
	{
		return showGarmentFreeOfCharge;
	}

	public void setShowGarmentFreeOfCharge(boolean showGarmentFreeOfCharge)
	{
		this.showGarmentFreeOfCharge = showGarmentFreeOfCharge;
	}

	public boolean isProductDescriptionOnly()
	{
		return productDescriptionOnly;
	}

	public void setProductDescriptionOnly(boolean productDescriptionOnly)
	{
		this.productDescriptionOnly = productDescriptionOnly;
	}

	public boolean isAllowSales()
	{
		return allowSales;
	}

	public void setAllowSales(boolean allowSales)
	{
		this.allowSales = allowSales;
	}

	public int getWebReportPreviewer()
	{
		return webReportPreviewer;
	}

	public void setWebReportPreviewer(int webReportPreviewer)
	{
		this.webReportPreviewer = webReportPreviewer;
	}

	public boolean isLaundryRepresent()
	{
		return laundryRepresent;
	}

	public void setLaundryRepresent(boolean laundryRepresent)
	{
		this.laundryRepresent = laundryRepresent;
	}

	public boolean isCustomInfoAccess()
	{
		return customInfoAccess;
	}

	public void setCustomInfoAccess(boolean customInfoAccess)
	{
		this.customInfoAccess = customInfoAccess;
	}

	public boolean isUserFolderAccess()
	{
		return userFolderAccess;
	}

	public void setUserFolderAccess(boolean userFolderAccess)
	{
		this.userFolderAccess = userFolderAccess;
	}

	public boolean isSecureFolderAccess()
	{
		return secureFolderAccess;
	}

	public void setSecureFolderAccess(boolean secureFolderAccess)
	{
		this.secureFolderAccess = secureFolderAccess;
	}

	public Timestamp getLastLogoutTimestamp()
	{
		return lastLogoutTimestamp;
	}

	public void setLastLogoutTimestamp(Timestamp lastLogoutTimestamp)
	{
		this.lastLogoutTimestamp = lastLogoutTimestamp;
	}

	public String getPhoneID()
	{
		return phoneID;
	}

	public void setPhoneID(String phoneID)
	{
		this.phoneID = phoneID;
	}

	public byte getAllowCreateBudgetTransactions()
	{
		return allowCreateBudgetTransactions;
	}

	public void setAllowCreateBudgetTransactions(byte allowCreateBudgetTransactions)
	{
		this.allowCreateBudgetTransactions = allowCreateBudgetTransactions;
	}

	public String getConvertedPassword()
	{
		return convertedPassword;
	}

	public void setConvertedPassword(String convertedPassword)
	{
		this.convertedPassword = convertedPassword;
	}

	public int getWearerAccess()
	{
		return wearerAccess;
	}

	public void setWearerAccess(int wearerAccess)
	{
		this.wearerAccess = wearerAccess;
	}

	public int getEmblemTemplateAccess()
	{
		return emblemTemplateAccess;
	}

	public void setEmblemTemplateAccess(int emblemTemplateAccess)
	{
		this.emblemTemplateAccess = emblemTemplateAccess;
	}

	public int getExtendedWearerSearch()
	{
		return extendedWearerSearch;
	}

	public void setExtendedWearerSearch(int extendedWearerSearch)
	{
		this.extendedWearerSearch = extendedWearerSearch;
	}

	public int getSizeSelection()
	{
		return sizeSelection;
	}

	public void setSizeSelection(int sizeSelection)
	{
		this.sizeSelection = sizeSelection;
	}

	public int getWebReportCustomerSelection()
	{
		return webReportCustomerSelection;
	}

	public void setWebReportCustomerSelection(int webReportCustomerSelection)
	{
		this.webReportCustomerSelection = webReportCustomerSelection;
	}

	public int getAllowMoveWearer()
	{
		return allowMoveWearer;
	}

	public void setAllowMoveWearer(int allowMoveWearer)
	{
		this.allowMoveWearer = allowMoveWearer;
	}

	public int getUseForWearerWeb()
	{
		return useForWearerWeb;
	}

	public void setUseForWearerWeb(int useForWearerWeb)
	{
		this.useForWearerWeb = useForWearerWeb;
	}

	public boolean isItemDispenseInUse()
	{
		return itemDispenseInUse;
	}

	public void setItemDispenseInUse(boolean itemDispenseInUse)
	{
		this.itemDispenseInUse = itemDispenseInUse;
	}

	public boolean isItemDispenseInquiryOnly()
	{
		return itemDispenseInquiryOnly;
	}

	public void setItemDispenseInquiryOnly(boolean itemDispenseInquiryOnly)
	{
		this.itemDispenseInquiryOnly = itemDispenseInquiryOnly;
	}

	public DistributionPoint getDistributionPoint()
	{
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint)
	{
		this.distributionPoint = distributionPoint;
	}

	public String getItemDispenseSizeRule()
	{
		return itemDispenseSizeRule;
	}

	public void setItemDispenseSizeRule(String itemDispenseSizeRule)
	{
		this.itemDispenseSizeRule = itemDispenseSizeRule;
	}

	public String getItemDispenseOverIssueRule()
	{
		return itemDispenseOverIssueRule;
	}

	public void setItemDispenseOverIssueRule(String itemDispenseOverIssueRule)
	{
		this.itemDispenseOverIssueRule = itemDispenseOverIssueRule;
	}

	public String getItemDispenseSoiledScanType()
	{
		return itemDispenseSoiledScanType;
	}

	public void setItemDispenseSoiledScanType(String itemDispenseSoiledScanType)
	{
		this.itemDispenseSoiledScanType = itemDispenseSoiledScanType;
	}

	public ArrayList getAllCustomers()
	{
		return allCustomers;
	}

	public void setAllCustomers(ArrayList allCustomers)
	{
		this.allCustomers = allCustomers;
	}

	public ArrayList getMenuDialogs()
	{
		return menuDialogs;
	}

	/**
	 * Checks a new password of the web user: 0 when it is accepted, otherwise the first rule it
	 * breaks: 1 the old password is not the user's (checked only with checkOldPassword), 2 no new
	 * password; with complexity 1: 20 shorter than minLength; with complexity 2: 100 shorter
	 * than 8 characters, 101 not both upper and lower case letters, 102 not both digits and
	 * other characters, 103 it holds the login name.
	 */
	public int validatePassword(String oldPassword, String newPassword, int complexity, int minLength, String loginName, boolean checkOldPassword)
	{
		// With no stored password, only a null or empty old password passes; otherwise the old
		// password must equal the stored one exactly. The whole test is skipped when
		// checkOldPassword is false.
		if (checkOldPassword && !(password == null ? oldPassword == null || oldPassword.length() == 0 : password.equals(oldPassword)))
			return 1;
		// Runs after the old-password test, so a wrong old password reports 1 even when the new
		// password is also empty.
		if (newPassword == null || newPassword.length() == 0)
			return 2;
		// Any complexity other than 1 or 2 applies no further rule, so a non-empty new password
		// then returns 0.
		switch (complexity)
		{
		case 1:
			// A minLength of zero or less turns this rule off; with minLength 6, a 5-character
			// password returns 20.
			if (minLength > 0 && newPassword.length() < minLength)
				return 20;
			break;
		case 2:
			// This 8-character minimum is fixed and ignores minLength.
			if (newPassword.length() < 8)
				return 100;
			// The four flags start false on each call; none of them is kept in the object.
			boolean digits = false;
			boolean upperChars = false;
			boolean lowerChars = false;
			boolean others = false;
			// Each flag stays true once set, so the loop scans the whole password.
			// Character.isUpperCase and isLowerCase follow Unicode, so letters outside ASCII count
			// too.
			for (int i = 0; i < newPassword.length(); i++)
			{
				char c = newPassword.charAt(i);
				digits = digits || Character.isDigit(c);
				upperChars = upperChars || Character.isUpperCase(c);
				lowerChars = lowerChars || Character.isLowerCase(c);
				others = others || !Character.isDigit(c);
			}
			// Case is tested before digits, so a password lacking both mixed case and digits
			// reports 101.
			if (!upperChars || !lowerChars)
				return 101;
			if (!digits || !others)
				return 102;
			// The login-name test ignores case and runs last. For example, login name "user" with
			// password "Xuser99a" passes the case and digit tests but returns 103, because
			// "xuser99a" contains "user". A null or empty login name skips the test.
			if (loginName != null && loginName.length() > 0 && newPassword.toLowerCase().indexOf(loginName.toLowerCase()) >= 0)
				return 103;
			break;
		default:
			break;
		}
		// Reaching this line means every rule of the chosen complexity level passed.
		return 0;
	}
}
