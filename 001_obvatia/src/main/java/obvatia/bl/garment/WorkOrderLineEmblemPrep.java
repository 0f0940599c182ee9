/*
 * A persistent count of how many of one work order line emblem were prepared, tied to that emblem
 * by an object reference. Setters store values as given, with no check that qtyPrepared stays
 * within the emblem's requested or issued quantity.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Work Order Line Emblem Prep, a persistent object of the garment area.
 */
public class WorkOrderLineEmblemPrep extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private int qtyPrepared;
	private WorkOrderLineEmblem workOrderLineEmblem;

	public WorkOrderLineEmblemPrep() {
		super();
	}

	public WorkOrderLineEmblemPrep(long id) {
		super(id);
	}

	public void setQtyPrepared(int qtyPrepared) {
		this.qtyPrepared = qtyPrepared;
	}

	public void setWorkOrderLineEmblem(WorkOrderLineEmblem workOrderLineEmblem) {
		this.workOrderLineEmblem = workOrderLineEmblem;
	}

	public int getQtyPrepared() {
		return qtyPrepared;
	}

	public WorkOrderLineEmblem getWorkOrderLineEmblem() {
		return workOrderLineEmblem;
	}
}
