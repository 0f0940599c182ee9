package obvatia.bl.applicationaccess;

import java.sql.Date;

import java.io.Serializable;

public class CountInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private Date countDate;
	private String customerContainer;
	private int batchTotal;
	private Object dayTotal;
	private Object currentBatchNo;
	private Object cleanroomBatchNo;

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

	public Object getDayTotal() {
		return dayTotal;
	}

	public void setDayTotal(Object dayTotal) {
		this.dayTotal = dayTotal;
	}

	public Object getCurrentBatchNo() {
		return currentBatchNo;
	}

	public void setCurrentBatchNo(Object currentBatchNo) {
		this.currentBatchNo = currentBatchNo;
	}

	public Object getCleanroomBatchNo() {
		return cleanroomBatchNo;
	}

	public void setCleanroomBatchNo(Object cleanroomBatchNo) {
		this.cleanroomBatchNo = cleanroomBatchNo;
	}

}
