/*
 * A persistent record of one uniquely identified residential item. It holds the item's primary and
 * secondary id, its client, business unit and department, its current and previous status and stay
 * together with their change times, and counts of washes, rewashes and repairs along with the last
 * dates of those. It has only fields and accessors: no counter is increased here and nothing moves
 * the old status or stay into lastStatus or lastStay. Keeping those pairs and their dates
 * consistent therefore depends entirely on the callers.
 */
package obvatia.bl.pwb;

import obvatia.bl.plant.BusinessUnit;

import java.util.ArrayList;

import java.sql.Date;
import java.sql.Timestamp;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Stay;

import obvatia.bl.PersistentObject;

public class UniqueResidentialItem extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public UniqueResidentialItem() {
		super();
	}

	/**
	 * Runs the default constructor before setting the ID, so the superclass setup is never
	 * skipped.
	 */
	public UniqueResidentialItem(long id) {
		this();
		setID(id);
	}

	private Stay stay;
	/**
	 * The Timestamp fields keep the time of day, while lastRewashDate, lastRepairDate, printDate
	 * and lastChangeDate are java.sql.Date, the SQL DATE type.
	 */
	private Timestamp lastStayDate;
	private Timestamp lastOutScanDate;
	/**
	 * The int counters start at 0 and change only through their setters; nothing here stops them
	 * from going negative.
	 */
	private int numberOfWashes;
	private String primaryid;
	private Client client;
	private BusinessUnit businessunit;
	private Status status;
	private String secondaryid;
	private int numberOfRewashes;
	/**
	 * A raw list, null until set and stored by reference. Each UniqueResidentialItemFlag points
	 * back to an item through its own uniqueResidentialItemID, and nothing here checks that the
	 * two agree.
	 */
	private ArrayList allUniqueResidentialItemFlags;
	private Timestamp lastInScanDate;
	private double price;
	/**
	 * The room is held as text, while depNumber is an int and depDescription is a separate string,
	 * each set on its own.
	 */
	private String depRoomNumber;
	private String remark;
	private int sequenceNumber;
	private Date printDate;
	private Timestamp statusChangeDate;
	/**
	 * Holds a separate Status reference next to status; setStatus does not copy the old value
	 * here.
	 */
	private Status lastStatus;
	private Stay lastStay;
	private Date lastRewashDate;
	private Date lastRepairDate;
	private int numberOfRepairs;
	private Date lastChangeDate;
	/**
	 * Set independently of lastChangeDate, so the two may disagree if a caller updates only one of
	 * them.
	 */
	private Timestamp lastChangeTimestamp;
	private int depNumber;
	private String depDescription;

	public Stay getStay() {
		return stay;
	}

	public void setStay(Stay stay) {
		this.stay = stay;
	}

	public Timestamp getLastStayDate() {
		return lastStayDate;
	}

	public void setLastStayDate(Timestamp lastStayDate) {
		this.lastStayDate = lastStayDate;
	}

	public Timestamp getLastOutScanDate() {
		return lastOutScanDate;
	}

	public void setLastOutScanDate(Timestamp lastOutScanDate) {
		this.lastOutScanDate = lastOutScanDate;
	}

	public int getNumberOfWashes() {
		return numberOfWashes;
	}

	public void setNumberOfWashes(int numberOfWashes) {
		this.numberOfWashes = numberOfWashes;
	}

	public String getPrimaryid() {
		return primaryid;
	}

	public void setPrimaryid(String primaryid) {
		this.primaryid = primaryid;
	}

	public Client getClient() {
		return client;
	}

	public void setClient(Client client) {
		this.client = client;
	}

	public BusinessUnit getBusinessunit() {
		return businessunit;
	}

	public void setBusinessunit(BusinessUnit businessunit) {
		this.businessunit = businessunit;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public void setSecondaryid(String secondaryid) {
		this.secondaryid = secondaryid;
	}

	public int getNumberOfRewashes() {
		return numberOfRewashes;
	}

	public void setNumberOfRewashes(int numberOfRewashes) {
		this.numberOfRewashes = numberOfRewashes;
	}

	public ArrayList getAllUniqueResidentialItemFlags() {
		return allUniqueResidentialItemFlags;
	}

	public void setAllUniqueResidentialItemFlags(ArrayList allUniqueResidentialItemFlags) {
		this.allUniqueResidentialItemFlags = allUniqueResidentialItemFlags;
	}

	public Timestamp getLastInScanDate() {
		return lastInScanDate;
	}

	public void setLastInScanDate(Timestamp lastInScanDate) {
		this.lastInScanDate = lastInScanDate;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public String getDepRoomNumber() {
		return depRoomNumber;
	}

	public void setDepRoomNumber(String depRoomNumber) {
		this.depRoomNumber = depRoomNumber;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public Date getPrintDate() {
		return printDate;
	}

	public void setPrintDate(Date printDate) {
		this.printDate = printDate;
	}

	public Timestamp getStatusChangeDate() {
		return statusChangeDate;
	}

	public void setStatusChangeDate(Timestamp statusChangeDate) {
		this.statusChangeDate = statusChangeDate;
	}

	public Status getLastStatus() {
		return lastStatus;
	}

	public void setLastStatus(Status lastStatus) {
		this.lastStatus = lastStatus;
	}

	public Stay getLastStay() {
		return lastStay;
	}

	public void setLastStay(Stay lastStay) {
		this.lastStay = lastStay;
	}

	public Date getLastRewashDate() {
		return lastRewashDate;
	}

	public void setLastRewashDate(Date lastRewashDate) {
		this.lastRewashDate = lastRewashDate;
	}

	public Date getLastRepairDate() {
		return lastRepairDate;
	}

	public void setLastRepairDate(Date lastRepairDate) {
		this.lastRepairDate = lastRepairDate;
	}

	public int getNumberOfRepairs() {
		return numberOfRepairs;
	}

	public void setNumberOfRepairs(int numberOfRepairs) {
		this.numberOfRepairs = numberOfRepairs;
	}

	public Date getLastChangeDate() {
		return lastChangeDate;
	}

	public void setLastChangeDate(Date lastChangeDate) {
		this.lastChangeDate = lastChangeDate;
	}

	public void setLastChangeTimestamp(Timestamp lastChangeTimestamp) {
		this.lastChangeTimestamp = lastChangeTimestamp;
	}

	public void setDepNumber(int depNumber) {
		this.depNumber = depNumber;
	}

	public void setDepDescription(String depDescription) {
		this.depDescription = depDescription;
	}

}
