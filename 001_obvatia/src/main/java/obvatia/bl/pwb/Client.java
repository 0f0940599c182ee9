/*
 * Client of a customer, holding identity and contact data, activity dates, billing info, a flag,
 * charge and budget settings, a department, and several lists loaded from outside. Most members
 * are plain accessors, and two helpers hold the logic. isStillActive compares the inactive date
 * with a given date. getSelectionCriteriaFieldName maps a dashboard search option number to a
 * criteria field name by its position in a fixed array. Some fields, such as the delivery note id
 * and invDate, only have setters here.
 */
package obvatia.bl.pwb;

import obvatia.bl.customer.Department;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.applicationaccess.DialogFlexFields;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.Flag;

import obvatia.bl.PersistentObject;

public class Client extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public Client() {
		super();
	}

	/**
	 * Runs the no-argument constructor first and then sets the id through setID.
	 */
	public Client(long id) {
		this();
		setID(id);
	}

	private long clientNumber;
	private String name;
	private Customer customer;
	private Date dateInactive;
	/**
	 * Billing details live in a separate ClientBillingInfo held by reference, so changes made
	 * through getBillingInfo are seen by every holder of that object.
	 */
	private ClientBillingInfo billingInfo;
	private String searchName;
	private String firstName;
	private String adminNumber;
	private String remark;
	private int presortNumber;
	private Date dateActive;
	private String legacyCode;
	private int clientType;
	private String phoneNumber;
	private String email;
	/**
	 * A byte, so the stored code ranges from -128 to 127 and reads 0 until set.
	 */
	private byte gender;
	private String mobilePhoneNumber;
	private Flag flag;
	private Date flagStartDate;
	private String shortCountCode;
	private String publicServiceNumber;
	/**
	 * This field and the two after it are int codes that read 0 until set, and their values are
	 * not checked here.
	 */
	private int allowOneTimeCharge;
	private int oneTimeCharge;
	private int budgetClient;
	/**
	 * Held by reference as given, and it stays null rather than an empty list until set.
	 */
	private ArrayList<DialogFlexFields> allDialogFlexFields;
	private ArrayList allFinishingMethods;
	/**
	 * Typed only as Object, as is the field after it, so callers must cast to whatever type they
	 * stored.
	 */
	private Object allClientRentAdjustments;
	private Object allNoBudgetClients;
	/**
	 * Only the id of the delivery note is kept, not the object.
	 */
	private long clientDeliveryNoteID;

	public long getClientNumber() {
		return clientNumber;
	}

	public void setClientNumber(long clientNumber) {
		this.clientNumber = clientNumber;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public Date getDateInactive() {
		return dateInactive;
	}

	public void setDateInactive(Date dateInactive) {
		this.dateInactive = dateInactive;
	}

	public ClientBillingInfo getBillingInfo() {
		return billingInfo;
	}

	public void setBillingInfo(ClientBillingInfo billingInfo) {
		this.billingInfo = billingInfo;
	}

	public String getSearchName() {
		return searchName;
	}

	public void setSearchName(String searchName) {
		this.searchName = searchName;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getAdminNumber() {
		return adminNumber;
	}

	public void setAdminNumber(String adminNumber) {
		this.adminNumber = adminNumber;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public int getPresortNumber() {
		return presortNumber;
	}

	public void setPresortNumber(int presortNumber) {
		this.presortNumber = presortNumber;
	}

	public Date getDateActive() {
		return dateActive;
	}

	public void setDateActive(Date dateActive) {
		this.dateActive = dateActive;
	}

	public String getLegacyCode() {
		return legacyCode;
	}

	public void setLegacyCode(String legacyCode) {
		this.legacyCode = legacyCode;
	}

	public int getClientType() {
		return clientType;
	}

	public void setClientType(int clientType) {
		this.clientType = clientType;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public byte getGender() {
		return gender;
	}

	public void setGender(byte gender) {
		this.gender = gender;
	}

	public String getMobilePhoneNumber() {
		return mobilePhoneNumber;
	}

	public void setMobilePhoneNumber(String mobilePhoneNumber) {
		this.mobilePhoneNumber = mobilePhoneNumber;
	}

	public Flag getFlag() {
		return flag;
	}

	public void setFlag(Flag flag) {
		this.flag = flag;
	}

	public Date getFlagStartDate() {
		return flagStartDate;
	}

	public void setFlagStartDate(Date flagStartDate) {
		this.flagStartDate = flagStartDate;
	}

	public String getShortCountCode() {
		return shortCountCode;
	}

	public void setShortCountCode(String shortCountCode) {
		this.shortCountCode = shortCountCode;
	}

	public String getPublicServiceNumber() {
		return publicServiceNumber;
	}

	public void setPublicServiceNumber(String publicServiceNumber) {
		this.publicServiceNumber = publicServiceNumber;
	}

	public int getAllowOneTimeCharge() {
		return allowOneTimeCharge;
	}

	public void setAllowOneTimeCharge(int allowOneTimeCharge) {
		this.allowOneTimeCharge = allowOneTimeCharge;
	}

	public int getOneTimeCharge() {
		return oneTimeCharge;
	}

	public void setOneTimeCharge(int oneTimeCharge) {
		this.oneTimeCharge = oneTimeCharge;
	}

	public int getBudgetClient() {
		return budgetClient;
	}

	public void setBudgetClient(int budgetClient) {
		this.budgetClient = budgetClient;
	}

	public ArrayList<DialogFlexFields> getAllDialogFlexFields() {
		return allDialogFlexFields;
	}

	public void setAllDialogFlexFields(ArrayList<DialogFlexFields> allDialogFlexFields) {
		this.allDialogFlexFields = allDialogFlexFields;
	}

	public ArrayList getAllFinishingMethods() {
		return allFinishingMethods;
	}

	public void setAllFinishingMethods(ArrayList allFinishingMethods) {
		this.allFinishingMethods = allFinishingMethods;
	}

	public Object getAllClientRentAdjustments() {
		return allClientRentAdjustments;
	}

	public void setAllClientRentAdjustments(Object allClientRentAdjustments) {
		this.allClientRentAdjustments = allClientRentAdjustments;
	}

	public Object getAllNoBudgetClients() {
		return allNoBudgetClients;
	}

	public void setAllNoBudgetClients(Object allNoBudgetClients) {
		this.allNoBudgetClients = allNoBudgetClients;
	}

	public void setClientDeliveryNoteID(long clientDeliveryNoteID) {
		this.clientDeliveryNoteID = clientDeliveryNoteID;
	}

	private Date invDate;
	/**
	 * Held by reference and null until set.
	 */
	private Department departmentByTypeOfClient;

	public void setInvDate(Date invDate) {
		this.invDate = invDate;
	}

	public Department getDepartmentByTypeOfClient() {
		return departmentByTypeOfClient;
	}

	public void setDepartmentByTypeOfClient(Department departmentByTypeOfClient) {
		this.departmentByTypeOfClient = departmentByTypeOfClient;
	}

	/**
	 * True when the client is not made inactive on or before the date.
	 */
	public boolean isStillActive(Date date) {
		// A null on either side counts as still active. The test is strict, so a client made
		// inactive on the very date asked about is no longer active. When dateInactive equals
		// date, after is false and the result is false; an inactive date one day later gives true.
		return dateInactive == null || date == null || dateInactive.after(date);
	}

	/** The search fields of the client dashboard (options 1 to 10), as the client delegate knows them. */
	private static final String[] SELECTION_CRITERIA_FIELDS = { "SRCH_SEARCHNAME", "SRCH_CLIENTNUMBER", "SRCH_CLIENTNAME", "SRCH_ADMINNUMBER",
			"SRCH_ROOMNUMBER", "SRCH_CONTACTPERSON_NAME", "SRCH_CONTACTPERSON_ZIPCODE", "SRCH_CONTACTPERSON_PHONE", "SRCH_INVOICECATEGORY",
			"SRCH_INVOICE_NUMBER" };

	/**
	 * The criteria field of a search field option of the dashboard, or null for an unknown option.
	 */
	public static String getSelectionCriteriaFieldName(int searchField) {
		// Options start at 1, so option 1 reads index 0 and returns SRCH_SEARCHNAME, and option 10
		// reads index 9 and returns SRCH_INVOICE_NUMBER. Option 0, negative options and 11 return
		// null instead of throwing. The array order is the numbering, so inserting a field shifts
		// every option after it.
		if (searchField < 1 || searchField > SELECTION_CRITERIA_FIELDS.length)
			return null;
		return SELECTION_CRITERIA_FIELDS[searchField - 1];
	}

}
