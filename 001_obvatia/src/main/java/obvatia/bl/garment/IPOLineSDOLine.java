/*
 * Holds three references, a work order, one of its lines and a purchase order line, as a
 * persistent object with plain getters and setters; nothing in it checks that the line belongs to
 * the work order.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * The link between a line of an internal purchase order and the line of the stock delivery
 * order (a work order) that delivers it.
 */
public class IPOLineSDOLine extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * All three references start null and neither constructor sets them, so callers fill them
	 * through the setters.
	 */
	private WorkOrder workOrder;
	private WorkOrderLine workOrderLine;
	private PurchaseOrderLine purchaseOrderLine;

	public IPOLineSDOLine() {
		super();
	}

	public IPOLineSDOLine(long id) {
		super(id);
	}

	public WorkOrder getWorkOrder() {
		return workOrder;
	}

	public void setWorkOrder(WorkOrder workOrder) {
		this.workOrder = workOrder;
	}

	public WorkOrderLine getWorkOrderLine() {
		return workOrderLine;
	}

	public void setWorkOrderLine(WorkOrderLine workOrderLine) {
		this.workOrderLine = workOrderLine;
	}

	public PurchaseOrderLine getPurchaseOrderLine() {
		return purchaseOrderLine;
	}

	public void setPurchaseOrderLine(PurchaseOrderLine purchaseOrderLine) {
		this.purchaseOrderLine = purchaseOrderLine;
	}

}
