/*
 * A persistent record of how far one work order line has been prepared: a filled quantity and a
 * prepared quantity, linked to the line by an object reference. The two counts are independent
 * fields, and nothing here keeps one below the other or checks them against the line.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Work Order Line Preparation, a persistent object of the garment area.
 */
public class WorkOrderLinePreparation extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private int qtyFilled;
	private int qtyPrepared;
	private WorkOrderLine workOrderLine;

	public WorkOrderLinePreparation() {
		super();
	}

	public WorkOrderLinePreparation(long id) {
		super(id);
	}

	public void setQtyFilled(int qtyFilled) {
		this.qtyFilled = qtyFilled;
	}

	public void setQtyPrepared(int qtyPrepared) {
		this.qtyPrepared = qtyPrepared;
	}

	public void setWorkOrderLine(WorkOrderLine workOrderLine) {
		this.workOrderLine = workOrderLine;
	}

	public int getQtyFilled() {
		return qtyFilled;
	}

	public int getQtyPrepared() {
		return qtyPrepared;
	}

	public WorkOrderLine getWorkOrderLine() {
		return workOrderLine;
	}
}
