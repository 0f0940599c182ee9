/*
 * A persistent link recording that one work order was split off another: a parent order and a
 * child order. Both ends are set separately, and neither setter checks that they differ or are
 * non-null.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Work Order Split, a persistent object of the garment area.
 */
public class WorkOrderSplit extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private WorkOrder childWorkOrder;
	private WorkOrder parentWorkOrder;

	public WorkOrderSplit() {
		super();
	}

	public WorkOrderSplit(long id) {
		super(id);
	}

	public WorkOrder getChildWorkOrder() {
		return childWorkOrder;
	}

	public void setChildWorkOrder(WorkOrder childWorkOrder) {
		this.childWorkOrder = childWorkOrder;
	}

	public WorkOrder getParentWorkOrder() {
		return parentWorkOrder;
	}

	public void setParentWorkOrder(WorkOrder parentWorkOrder) {
		this.parentWorkOrder = parentWorkOrder;
	}

}
