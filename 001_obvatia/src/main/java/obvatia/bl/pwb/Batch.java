/*
 * Batch of work for a customer in a business unit, known by year, week and batch number or by a
 * batch code, with its dates, route, day, colour, status, origin and closing data. Most members
 * are plain accessors. Three helpers turn stored values into text: status and origin codes are
 * looked up in a resource bundle, and getBatchProductionCode picks the code shown to production.
 * Several counters and percentages only have setters here and are filled from outside, and a batch
 * may point to another Batch as its bulk master.
 */
package obvatia.bl.pwb;

import obvatia.util.ABSResourceBundle;

import java.sql.Date;
import java.sql.Timestamp;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;

import obvatia.bl.PersistentObject;

public class Batch extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public Batch() {
		super();
	}

	/**
	 * Unlike the product classes, this runs the no-argument constructor first and then sets the id
	 * through setID.
	 */
	public Batch(long id) {
		this();
		setID(id);
	}

	private int year;
	private int week;
	private Customer customer;
	private boolean presortBatch;
	private int status;
	private Date closingDate;
	private boolean extrahandling;
	private long batchNumber;
	private Date batchDate;
	private Route route;
	/**
	 * A reference to another Batch, held as given, and nothing here stops a batch from naming
	 * itself or forming a loop.
	 */
	private Batch bulkMasterBatch;
	private int origin;
	private BusinessUnit businessUnit;
	/**
	 * May be null or blank, in which case getBatchProductionCode falls back to batchNumber.
	 */
	private String batchCode;
	private Day day;
	private SysUserProfile closingUser;
	private BatchColor batchColor;
	private Employee employee;
	private Timestamp directInvoiceTimestamp;
	private Date deliveryDate;
	private int sequenceNumber;
	private String remark;
	private boolean infection;
	private int countDelNote;
	/**
	 * This field and the ones down to rdnStatus have only setters in this class, so they carry
	 * values supplied from outside.
	 */
	private int noOfDistinctClientDeliveryNoteDeliveryDates;
	private Date minClientDeliveryNoteDeliveryDate;
	/**
	 * Held as a double, and this class does not fix the scale of the value.
	 */
	private double percentageSorted;
	private double percentageOutscanned;
	private int rdnStatus;

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public int getWeek() {
		return week;
	}

	public void setWeek(int week) {
		this.week = week;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public boolean isPresortBatch() {
		return presortBatch;
	}

	public void setPresortBatch(boolean presortBatch) {
		this.presortBatch = presortBatch;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Date getClosingDate() {
		return closingDate;
	}

	public void setClosingDate(Date closingDate) {
		this.closingDate = closingDate;
	}

	public boolean isExtrahandling() {
		return extrahandling;
	}

	public void setExtrahandling(boolean extrahandling) {
		this.extrahandling = extrahandling;
	}

	public long getBatchNumber() {
		return batchNumber;
	}

	public void setBatchNumber(long batchNumber) {
		this.batchNumber = batchNumber;
	}

	public Date getBatchDate() {
		return batchDate;
	}

	public void setBatchDate(Date batchDate) {
		this.batchDate = batchDate;
	}

	public Route getRoute() {
		return route;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	public Batch getBulkMasterBatch() {
		return bulkMasterBatch;
	}

	public void setBulkMasterBatch(Batch bulkMasterBatch) {
		this.bulkMasterBatch = bulkMasterBatch;
	}

	public int getOrigin() {
		return origin;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public String getBatchCode() {
		return batchCode;
	}

	public void setBatchCode(String batchCode) {
		this.batchCode = batchCode;
	}

	public Day getDay() {
		return day;
	}

	public void setDay(Day day) {
		this.day = day;
	}

	public SysUserProfile getClosingUser() {
		return closingUser;
	}

	public void setClosingUser(SysUserProfile closingUser) {
		this.closingUser = closingUser;
	}

	public BatchColor getBatchColor() {
		return batchColor;
	}

	public void setBatchColor(BatchColor batchColor) {
		this.batchColor = batchColor;
	}

	public Employee getEmployee() {
		return employee;
	}

	public void setEmployee(Employee employee) {
		this.employee = employee;
	}

	public Timestamp getDirectInvoiceTimestamp() {
		return directInvoiceTimestamp;
	}

	public void setDirectInvoiceTimestamp(Timestamp directInvoiceTimestamp) {
		this.directInvoiceTimestamp = directInvoiceTimestamp;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public boolean isInfection() {
		return infection;
	}

	public void setInfection(boolean infection) {
		this.infection = infection;
	}

	public int getCountDelNote() {
		return countDelNote;
	}

	public void setCountDelNote(int countDelNote) {
		this.countDelNote = countDelNote;
	}

	public void setNoOfDistinctClientDeliveryNoteDeliveryDates(int noOfDistinctClientDeliveryNoteDeliveryDates) {
		this.noOfDistinctClientDeliveryNoteDeliveryDates = noOfDistinctClientDeliveryNoteDeliveryDates;
	}

	public void setMinClientDeliveryNoteDeliveryDate(Date minClientDeliveryNoteDeliveryDate) {
		this.minClientDeliveryNoteDeliveryDate = minClientDeliveryNoteDeliveryDate;
	}

	public void setPercentageSorted(double percentageSorted) {
		this.percentageSorted = percentageSorted;
	}

	public void setPercentageOutscanned(double percentageOutscanned) {
		this.percentageOutscanned = percentageOutscanned;
	}

	public void setRdnStatus(int rdnStatus) {
		this.rdnStatus = rdnStatus;
	}

	/**
	 * The text of a batch status, from the batch resources.
	 */
	public static String getStatusDescription(int status, ABSResourceBundle res) {
		// The key is the prefix plus the number, so status 3 looks up batchStatus3, and a missing
		// key is left to ABSResourceBundle to handle.
		return res.getString("batchStatus" + status);
	}

	/**
	 * The text of a batch origin, from the batch resources.
	 */
	public static String getOriginDescription(int origin, ABSResourceBundle res) {
		// Same pattern: origin 2 becomes the key batchOrigin2, so every new origin code needs its
		// own entry in the resources.
		return res.getString("batchOrigin" + origin);
	}

	/**
	 * The code production knows the batch by: its batch code when the plant uses batch codes
	 * (setting BATCHCODEUSAGE 1) and the batch has one, else its number.
	 */
	public String getBatchProductionCode(int batchCodeUsage) {
		// The trim only guards the test, so a code with spaces around it is returned untrimmed.
		// For example, usage 1 with the code "  " trims to length 0, so batch number 4711 gives
		// "4711". Usage 1 with the code "A12" gives "A12", and any other usage gives the number.
		if (batchCodeUsage == 1 && batchCode != null && batchCode.trim().length() > 0)
			return batchCode;
		// String.valueOf of a long never yields null, so the result is a string even while the
		// batch number is still 0.
		return String.valueOf(batchNumber);
	}

}
