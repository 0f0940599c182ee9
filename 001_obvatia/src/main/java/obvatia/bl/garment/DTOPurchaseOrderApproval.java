/*
 * A flat, serializable carrier of one approval row. Instead of object references it holds numeric
 * ids beside the matching display values (employee number and name, user name), so one instance
 * carries everything needed to show the row. Every field is a plain accessor pair with no
 * validation: ids default to 0 and names to null when never set.
 */
package obvatia.bl.garment;

import java.io.Serializable;
import java.sql.Date;

/**
 * One approval of a purchase order as the approvals list shows it: when, by which employee (in
 * which function) and under which system user it was given.
 */
public class DTOPurchaseOrderApproval implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Key of this approval; 0 when never set.
	 */
	private long purchaseOrderApprovalID;
	/**
	 * Key of the purchase order header the approval belongs to. A header with several approvals
	 * appears as several instances sharing this value.
	 */
	private long purchaseOrderHeaderID;
	/**
	 * Typed java.sql.Date, the JDBC DATE type, although named a timestamp.
	 */
	private Date approvalTimestamp;
	/**
	 * employeeID and employeeNumber are two separate longs that are set independently, so nothing
	 * keeps them consistent.
	 */
	private long employeeID;
	private long employeeNumber;
	private String employeeName;
	/**
	 * A function id kept beside the employee, since one employee may approve in different
	 * functions.
	 */
	private long employeeFunctionID;
	/**
	 * The system user who recorded the approval is held apart from the employee, so the two can
	 * differ.
	 */
	private long approvalUserID;
	private String approvalUserName;

	public long getPurchaseOrderApprovalID() {
		return purchaseOrderApprovalID;
	}

	public void setPurchaseOrderApprovalID(long purchaseOrderApprovalID) {
		this.purchaseOrderApprovalID = purchaseOrderApprovalID;
	}

	public long getPurchaseOrderHeaderID() {
		return purchaseOrderHeaderID;
	}

	public void setPurchaseOrderHeaderID(long purchaseOrderHeaderID) {
		this.purchaseOrderHeaderID = purchaseOrderHeaderID;
	}

	public Date getApprovalTimestamp() {
		return approvalTimestamp;
	}

	public void setApprovalTimestamp(Date approvalTimestamp) {
		this.approvalTimestamp = approvalTimestamp;
	}

	public long getEmployeeID() {
		return employeeID;
	}

	public void setEmployeeID(long employeeID) {
		this.employeeID = employeeID;
	}

	public long getEmployeeNumber() {
		return employeeNumber;
	}

	public void setEmployeeNumber(long employeeNumber) {
		this.employeeNumber = employeeNumber;
	}

	public String getEmployeeName() {
		return employeeName;
	}

	public void setEmployeeName(String employeeName) {
		this.employeeName = employeeName;
	}

	public long getEmployeeFunctionID() {
		return employeeFunctionID;
	}

	public void setEmployeeFunctionID(long employeeFunctionID) {
		this.employeeFunctionID = employeeFunctionID;
	}

	public long getApprovalUserID() {
		return approvalUserID;
	}

	public void setApprovalUserID(long approvalUserID) {
		this.approvalUserID = approvalUserID;
	}

	public String getApprovalUserName() {
		return approvalUserName;
	}

	public void setApprovalUserName(String approvalUserName) {
		this.approvalUserName = approvalUserName;
	}
}
