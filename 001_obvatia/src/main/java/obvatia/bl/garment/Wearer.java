/*
 * Holds the data of one wearer of a customer: names, customer employee number, active and inactive
 * dates, web ordering, email, language and password values, an emblem name with an option code, a
 * flag with its start date, and the list of that wearer's employments. Beside these it keeps
 * previous values (employee number, pool setting), change markers, an ActivateAction and the
 * lowest and highest employment sequence numbers. Current and previous values are separate fields,
 * and no method here copies one into the other. Every method stores or returns a single field
 * unchanged.
 */
package obvatia.bl.garment;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;

/**
 * Wearer, a persistent object of the garment area.
 */
public class Wearer extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * A three-way choice kept in activateAction. That field starts as null rather than NONE, so
	 * code reading it must handle a wearer whose action was never set.
	 */
	public enum ActivateAction {
		REACTIVATE, QUIT, NONE
	}

	private ActivateAction activateAction;
	/**
	 * Stored and returned as a long. WearerFunction keeps a field of the same name but narrows it
	 * to int when it is read.
	 */
	private long allowOrderingViaWeb;
	private boolean changeDateInactive;
	private boolean changeWearerGD;
	/**
	 * The converted password and the password are two independent strings; nothing here turns one
	 * into the other.
	 */
	private String convertedPassword;
	private Customer customer;
	private String customerEmployeeNumber;
	/**
	 * java.sql.Date is mutable and is kept by reference, so changing the instance returned by the
	 * getter changes this wearer's date too.
	 */
	private Date dateActive;
	private Date dateInactive;
	/**
	 * The current and previous pool settings are stored separately; setDummyForPool does not move
	 * the old value into prevDummyForPool.
	 */
	private boolean dummyForPool;
	private String emailAddress;
	/**
	 * A long status code that reads 0 until set; no values are checked here.
	 */
	private long emailStatus;
	private String emblemName;
	private int emblemNameOption;
	private String firstName;
	/**
	 * The flag and its start date are separate fields, and setting one leaves the other as it was;
	 * WearerFlag bundles the two into one object.
	 */
	private Flag flag;
	private Date flagStartDate;
	private String fullName;
	private Date garmentsBudgetChangeDate;
	private long languageID;
	private String password;
	/**
	 * Changes only through its own setter. setCustomerEmployeeNumber does not save the replaced
	 * number here.
	 */
	private String prevCustomerEmployeeNumber;
	private boolean prevDummyForPool;
	private String remark;
	private boolean removeResValueFromUI;
	private String searchName;
	/**
	 * A primitive char, so an unset wearer reads as the character with code 0, not as null.
	 */
	private char sex;
	/**
	 * Raw ArrayList returned by reference, so callers that add employments change this wearer's
	 * list directly. Each WearerEmployment also points back through its own wearer field, and
	 * neither side updates the other.
	 */
	private ArrayList wearerEmployments;
	private long wearerNumber;
	private boolean webWearer;
	/**
	 * Plain ints that are not derived from wearerEmployments. They hold whatever was last set,
	 * starting at 0, while each WearerEmployment keeps its sequence number as a short.
	 */
	private int maxWearerEmploymentSeq;
	private int minWearerEmploymentSeq;

	public Wearer() {
		super();
	}

	public Wearer(long id) {
		// Forwards the ID to PersistentObject; all wearer fields keep their defaults until set.
		super(id);
	}

	public ActivateAction getActivateAction() {
		return activateAction;
	}

	public void setActivateAction(ActivateAction activateAction) {
		this.activateAction = activateAction;
	}

	public void setAllowOrderingViaWeb(long allowOrderingViaWeb) {
		this.allowOrderingViaWeb = allowOrderingViaWeb;
	}

	public boolean isChangeDateInactive() {
		return changeDateInactive;
	}

	public void setChangeDateInactive(boolean changeDateInactive) {
		this.changeDateInactive = changeDateInactive;
	}

	public void setChangeWearerGD(boolean changeWearerGD) {
		this.changeWearerGD = changeWearerGD;
	}

	public String getConvertedPassword() {
		return convertedPassword;
	}

	public void setConvertedPassword(String convertedPassword) {
		this.convertedPassword = convertedPassword;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public String getCustomerEmployeeNumber() {
		return customerEmployeeNumber;
	}

	public void setCustomerEmployeeNumber(String customerEmployeeNumber) {
		this.customerEmployeeNumber = customerEmployeeNumber;
	}

	public Date getDateActive() {
		return dateActive;
	}

	public void setDateActive(Date dateActive) {
		this.dateActive = dateActive;
	}

	public Date getDateInactive() {
		return dateInactive;
	}

	public void setDateInactive(Date dateInactive) {
		this.dateInactive = dateInactive;
	}

	public boolean isDummyForPool() {
		return dummyForPool;
	}

	public void setDummyForPool(boolean dummyForPool) {
		this.dummyForPool = dummyForPool;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public void setEmailStatus(long emailStatus) {
		this.emailStatus = emailStatus;
	}

	public String getEmblemName() {
		return emblemName;
	}

	public void setEmblemName(String emblemName) {
		this.emblemName = emblemName;
	}

	public int getEmblemNameOption() {
		return emblemNameOption;
	}

	public void setEmblemNameOption(int emblemNameOption) {
		this.emblemNameOption = emblemNameOption;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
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

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public void setGarmentsBudgetChangeDate(Date garmentsBudgetChangeDate) {
		this.garmentsBudgetChangeDate = garmentsBudgetChangeDate;
	}

	public void setLanguageID(long languageID) {
		this.languageID = languageID;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPrevCustomerEmployeeNumber() {
		return prevCustomerEmployeeNumber;
	}

	public void setPrevCustomerEmployeeNumber(String prevCustomerEmployeeNumber) {
		this.prevCustomerEmployeeNumber = prevCustomerEmployeeNumber;
	}

	public void setPrevDummyForPool(boolean prevDummyForPool) {
		this.prevDummyForPool = prevDummyForPool;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public boolean isRemoveResValueFromUI() {
		return removeResValueFromUI;
	}

	public void setRemoveResValueFromUI(boolean removeResValueFromUI) {
		this.removeResValueFromUI = removeResValueFromUI;
	}

	public String getSearchName() {
		return searchName;
	}

	public void setSearchName(String searchName) {
		this.searchName = searchName;
	}

	public char getSex() {
		return sex;
	}

	public void setSex(char sex) {
		this.sex = sex;
	}

	public ArrayList getWearerEmployments() {
		return wearerEmployments;
	}

	public void setWearerEmployments(ArrayList wearerEmployments) {
		this.wearerEmployments = wearerEmployments;
	}

	public long getWearerNumber() {
		return wearerNumber;
	}

	public void setWearerNumber(long wearerNumber) {
		this.wearerNumber = wearerNumber;
	}

	public boolean isWebWearer() {
		return webWearer;
	}

	public void setWebWearer(boolean webWearer) {
		this.webWearer = webWearer;
	}

	public int getMaxWearerEmploymentSeq() {
		return maxWearerEmploymentSeq;
	}

	public void setMaxWearerEmploymentSeq(int maxWearerEmploymentSeq) {
		this.maxWearerEmploymentSeq = maxWearerEmploymentSeq;
	}

	public void setMinWearerEmploymentSeq(int minWearerEmploymentSeq) {
		this.minWearerEmploymentSeq = minWearerEmploymentSeq;
	}

	public long getAllowOrderingViaWeb() {
		return allowOrderingViaWeb;
	}

	public boolean isChangeWearerGD() {
		return changeWearerGD;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public long getEmailStatus() {
		return emailStatus;
	}

	public Date getGarmentsBudgetChangeDate() {
		return garmentsBudgetChangeDate;
	}

	public long getLanguageID() {
		return languageID;
	}

	public boolean isPrevDummyForPool() {
		return prevDummyForPool;
	}

}
