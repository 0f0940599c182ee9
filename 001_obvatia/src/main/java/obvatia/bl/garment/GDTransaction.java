/*
 * Holds one garment dispenser transaction as a persistent record. It carries the wearer and the
 * wearer's dates, the product, size and grade, the function and cost center codes, the customer
 * and business unit, a status, and the batch, export and acceptance dates. Each field has its own
 * getter and setter, nothing checks or cross-links the values, and unset fields keep Java defaults
 * (null, 0, false). A caller such as GarmentMgr.deleteWearerFunctionWithGDTransaction fills only
 * what its transaction type needs before passing the object to the transaction delegate. The only
 * logic is the static getExportGDTransactionType, which formats the type code for export.
 */
package obvatia.bl.garment;

import java.sql.Date;
import java.sql.Timestamp;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.BusinessUnit;

/**
 * GDTransaction, a persistent object of the garment area.
 */
public class GDTransaction extends PersistentObject {

	/**
	 * Declared explicitly so serialization does not depend on a hash computed from the class
	 * shape; it must be changed by hand if the field layout changes incompatibly.
	 */
	private static final long serialVersionUID = 1L;

	private Date acceptDate;
	private String adminNr;
	private Date batchDate;
	private String batchNumber;
	/**
	 * GarmentMgr takes this from the session's current business unit when it creates a
	 * transaction.
	 */
	private BusinessUnit businessUnit;
	private String cardNumber;
	private int changesPerWeek;
	private String costCenterCode;
	/**
	 * A Timestamp, so it keeps the time of day, unlike the java.sql.Date fields; GarmentMgr sets
	 * it from System.currentTimeMillis when it writes a removal transaction.
	 */
	private Timestamp creationDate;
	private int credit;
	private Customer customer;
	private boolean customerOwned;
	private long departmentNumber;
	/**
	 * The only boxed flag: a new instance returns null from isDummyForPool, so code that unboxes
	 * it into a boolean throws NullPointerException unless it checks for null first.
	 */
	private Boolean dummyForPool;
	private Date exportDate;
	private String functionCode;
	private String garmentDispenserCode;
	/**
	 * Held by reference, so several transactions can point to the same GarmentDispenserMessage
	 * instance.
	 */
	private GarmentDispenserMessage garmentDispenserMessage;
	/**
	 * Type code as an int; getExportGDTransactionType gives its export text.
	 */
	private int gdTransactionType;
	private String gradeCode;
	private Date lastIssueDate;
	private long numberOfWashings;
	private String oldAdminNumber;
	private String oldGDCode;
	private String oldGDNumber;
	private boolean personalizedItem;
	private String primaryID;
	private String productCode;
	private String productDescription;
	private Date productTransactionDate;
	private String secondaryID;
	private String sex;
	private String sizeCode;
	/**
	 * GarmentMgr builds this Status from an ID that AppServer looks up for the session's locale.
	 */
	private Status status;
	private Date wearerDateActive;
	private Date wearerDateInactive;
	private String wearerFirstName;
	private String wearerName;
	private long wearerNumber;

	/**
	 * No-argument constructor for a record not yet stored; GarmentMgr creates transactions this
	 * way before handing them to the delegate's create.
	 */
	public GDTransaction() {
		super();
	}

	/**
	 * Passes an existing ID on to PersistentObject.
	 */
	public GDTransaction(long id) {
		super(id);
	}

	public void setAcceptDate(Date acceptDate) {
		this.acceptDate = acceptDate;
	}

	public String getAdminNr() {
		return adminNr;
	}

	public void setAdminNr(String adminNr) {
		this.adminNr = adminNr;
	}

	public Date getBatchDate() {
		return batchDate;
	}

	public String getBatchNumber() {
		return batchNumber;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public int getChangesPerWeek() {
		return changesPerWeek;
	}

	public void setChangesPerWeek(int changesPerWeek) {
		this.changesPerWeek = changesPerWeek;
	}

	public String getCostCenterCode() {
		return costCenterCode;
	}

	public void setCostCenterCode(String costCenterCode) {
		this.costCenterCode = costCenterCode;
	}

	public Timestamp getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Timestamp creationDate) {
		this.creationDate = creationDate;
	}

	public int getCredit() {
		return credit;
	}

	public void setCredit(int credit) {
		this.credit = credit;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public boolean isCustomerOwned() {
		return customerOwned;
	}

	public void setCustomerOwned(boolean customerOwned) {
		this.customerOwned = customerOwned;
	}

	public long getDepartmentNumber() {
		return departmentNumber;
	}

	public void setDepartmentNumber(long departmentNumber) {
		this.departmentNumber = departmentNumber;
	}

	public Boolean isDummyForPool() {
		return dummyForPool;
	}

	public void setDummyForPool(Boolean dummyForPool) {
		this.dummyForPool = dummyForPool;
	}

	public void setExportDate(Date exportDate) {
		this.exportDate = exportDate;
	}

	public String getFunctionCode() {
		return functionCode;
	}

	public void setFunctionCode(String functionCode) {
		this.functionCode = functionCode;
	}

	public String getGarmentDispenserCode() {
		return garmentDispenserCode;
	}

	public void setGarmentDispenserCode(String garmentDispenserCode) {
		this.garmentDispenserCode = garmentDispenserCode;
	}

	public void setGarmentDispenserMessage(GarmentDispenserMessage garmentDispenserMessage) {
		this.garmentDispenserMessage = garmentDispenserMessage;
	}

	public int getGdTransactionType() {
		return gdTransactionType;
	}

	public void setGdTransactionType(int gdTransactionType) {
		this.gdTransactionType = gdTransactionType;
	}

	public String getGradeCode() {
		return gradeCode;
	}

	public void setGradeCode(String gradeCode) {
		this.gradeCode = gradeCode;
	}

	public Date getLastIssueDate() {
		return lastIssueDate;
	}

	public void setLastIssueDate(Date lastIssueDate) {
		this.lastIssueDate = lastIssueDate;
	}

	public long getNumberOfWashings() {
		return numberOfWashings;
	}

	public void setNumberOfWashings(long numberOfWashings) {
		this.numberOfWashings = numberOfWashings;
	}

	public String getOldAdminNumber() {
		return oldAdminNumber;
	}

	public void setOldAdminNumber(String oldAdminNumber) {
		this.oldAdminNumber = oldAdminNumber;
	}

	public void setOldGDCode(String oldGDCode) {
		this.oldGDCode = oldGDCode;
	}

	public String getOldGDNumber() {
		return oldGDNumber;
	}

	public boolean isPersonalizedItem() {
		return personalizedItem;
	}

	public void setPersonalizedItem(boolean personalizedItem) {
		this.personalizedItem = personalizedItem;
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(String primaryID) {
		this.primaryID = primaryID;
	}

	public String getProductCode() {
		return productCode;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public String getProductDescription() {
		return productDescription;
	}

	public void setProductDescription(String productDescription) {
		this.productDescription = productDescription;
	}

	public void setProductTransactionDate(Date productTransactionDate) {
		this.productTransactionDate = productTransactionDate;
	}

	public String getSecondaryID() {
		return secondaryID;
	}

	public void setSecondaryID(String secondaryID) {
		this.secondaryID = secondaryID;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getSizeCode() {
		return sizeCode;
	}

	public void setSizeCode(String sizeCode) {
		this.sizeCode = sizeCode;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public Date getWearerDateActive() {
		return wearerDateActive;
	}

	public void setWearerDateActive(Date wearerDateActive) {
		this.wearerDateActive = wearerDateActive;
	}

	public Date getWearerDateInactive() {
		return wearerDateInactive;
	}

	public void setWearerDateInactive(Date wearerDateInactive) {
		this.wearerDateInactive = wearerDateInactive;
	}

	public String getWearerFirstName() {
		return wearerFirstName;
	}

	public void setWearerFirstName(String wearerFirstName) {
		this.wearerFirstName = wearerFirstName;
	}

	public String getWearerName() {
		return wearerName;
	}

	public void setWearerName(String wearerName) {
		this.wearerName = wearerName;
	}

	public long getWearerNumber() {
		return wearerNumber;
	}

	public void setWearerNumber(long wearerNumber) {
		this.wearerNumber = wearerNumber;
	}

	/**
	 * The transaction type as written in the export file: two digits.
	 */
	public static String getExportGDTransactionType(int gdTransactionType) {
		// String.valueOf gives the plain decimal digits, with a minus sign for negatives.
		String type = String.valueOf(gdTransactionType);
		// Only a one-character result gets a leading zero: 5 becomes "05", 42 stays "42" and 123
		// stays "123", so the text has at least two characters, not always exactly two; -5 already
		// has two characters and stays "-5".
		return type.length() < 2 ? "0" + type : type;
	}

	public Date getAcceptDate() {
		return acceptDate;
	}

	public void setBatchDate(Date batchDate) {
		this.batchDate = batchDate;
	}

	public void setBatchNumber(String batchNumber) {
		this.batchNumber = batchNumber;
	}

	public Date getExportDate() {
		return exportDate;
	}

	public GarmentDispenserMessage getGarmentDispenserMessage() {
		return garmentDispenserMessage;
	}

	public String getOldGDCode() {
		return oldGDCode;
	}

	public void setOldGDNumber(String oldGDNumber) {
		this.oldGDNumber = oldGDNumber;
	}

	public Date getProductTransactionDate() {
		return productTransactionDate;
	}

	public Status getStatus() {
		return status;
	}

}
