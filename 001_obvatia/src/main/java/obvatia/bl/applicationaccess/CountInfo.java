/*
 * Each instance is one row, identified by workstation, dialog type and count date, with the two
 * running counts and the batch numbers stored beside them. The class does no counting itself:
 * batchTotal and dayTotal are set from outside, and nothing here resets them when the date or the
 * batch changes.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

import java.sql.Date;

/**
 * The running counts of a workstation in one scan screen (dialog type): the scans of the current
 * batch and of the day, the batch and cleanroom batch being filled and the last customer container.
 */
public class CountInfo extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private long workstationID;
	private int dialogType;
	/**
	 * A date without a time of day; it pairs with dayTotal, the count for that date.
	 */
	private Date countDate;
	private String customerContainer;
	/**
	 * Plain ints that start at 0 for a new object and have no upper bound or negative check here.
	 */
	private int batchTotal;
	private int dayTotal;
	/**
	 * Batch numbers are strings, so they are stored exactly as given, with no padding or parsing.
	 */
	private String currentBatchNo;
	private String cleanroomBatchNo;

	public long getWorkstationID() {
		return workstationID;
	}

	public void setWorkstationID(long workstationID) {
		this.workstationID = workstationID;
	}

	public int getDialogType() {
		return dialogType;
	}

	public void setDialogType(int dialogType) {
		this.dialogType = dialogType;
	}

	public Date getCountDate() {
		return countDate;
	}

	public void setCountDate(Date countDate) {
		this.countDate = countDate;
	}

	public String getCustomerContainer() {
		return customerContainer;
	}

	public void setCustomerContainer(String customerContainer) {
		this.customerContainer = customerContainer;
	}

	public int getBatchTotal() {
		return batchTotal;
	}

	public void setBatchTotal(int batchTotal) {
		this.batchTotal = batchTotal;
	}

	public int getDayTotal() {
		return dayTotal;
	}

	public void setDayTotal(int dayTotal) {
		this.dayTotal = dayTotal;
	}

	public String getCurrentBatchNo() {
		return currentBatchNo;
	}

	public void setCurrentBatchNo(String currentBatchNo) {
		this.currentBatchNo = currentBatchNo;
	}

	public String getCleanroomBatchNo() {
		return cleanroomBatchNo;
	}

	public void setCleanroomBatchNo(String cleanroomBatchNo) {
		this.cleanroomBatchNo = cleanroomBatchNo;
	}

}
