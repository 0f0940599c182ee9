/*
 * Records one approval of a purchase order: the header it belongs to, the approving user, employee
 * and employee function, and when it happened, all as plain properties with no checks.
 */
package obvatia.bl.garment;

import java.sql.Date;
import obvatia.bl.PersistentObject;

/**
 * Purchase Order Approval, a persistent object of the garment area.
 */
public class PurchaseOrderApproval extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Date approvalTimestamp;
	/**
	 * The user, employee and employee function IDs are separate longs, with no check that they
	 * belong together; each is zero until set.
	 */
	private long approvalUserID;
	private long employeeFunctionID;
	private long employeeID;
	/**
	 * A reference to the header object rather than its ID; setting it does not add the approval to
	 * the header.
	 */
	private PurchaseOrderHeader purchaseOrderHeader;

	public PurchaseOrderApproval() {
		super();
	}

	public PurchaseOrderApproval(long id) {
		super(id);
	}

	public void setApprovalTimestamp(Date approvalTimestamp) {
		this.approvalTimestamp = approvalTimestamp;
	}

	public void setApprovalUserID(long approvalUserID) {
		this.approvalUserID = approvalUserID;
	}

	public void setEmployeeFunctionID(long employeeFunctionID) {
		this.employeeFunctionID = employeeFunctionID;
	}

	public void setEmployeeID(long employeeID) {
		this.employeeID = employeeID;
	}

	public void setPurchaseOrderHeader(PurchaseOrderHeader purchaseOrderHeader) {
		this.purchaseOrderHeader = purchaseOrderHeader;
	}

	public Date getApprovalTimestamp() {
		return approvalTimestamp;
	}

	public long getApprovalUserID() {
		return approvalUserID;
	}

	public long getEmployeeFunctionID() {
		return employeeFunctionID;
	}

	public long getEmployeeID() {
		return employeeID;
	}

	public PurchaseOrderHeader getPurchaseOrderHeader() {
		return purchaseOrderHeader;
	}

}
