/*
 * A Modification as placed on a work order line, adding its place on the line, an executedBy value
 * and a movedFromGroup flag to what the base class holds.
 */
package obvatia.bl.garment;

import obvatia.bl.product.Modification;

/**
 * A modification on a work order line, with its place (1 to 3) on the line.
 */
public class WorkOrderLineModification extends Modification {

	private static final long serialVersionUID = 1L;

	private short sequenceNumber;
	private int executedBy;
	private boolean movedFromGroup;

	public WorkOrderLineModification() {
		super();
	}

	public WorkOrderLineModification(long id) {
		super(id);
	}

	/** The modification chosen for a line, at its place (1 to 3) on the line. */
	public WorkOrderLineModification(Modification modification, short sequenceNumber) {
		// Takes the chosen modification's ID and copies its code, inactive date, activity, stock
		// flag and descriptions; a null modification throws NullPointerException here, and
		// sequenceNumber is stored as given, without a range check.
		super(modification.getID());
		setCode(modification.getCode());
		setDateInactive(modification.getDateInactive());
		setActive(modification.isActive());
		setStockWithStandardSize(modification.isStockWithStandardSize());
		setAllDescriptions(modification.getAllDescriptions());
		this.sequenceNumber = sequenceNumber;
	}

	public short getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(short sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public int getExecutedBy() {
		return executedBy;
	}

	public void setExecutedBy(int executedBy) {
		this.executedBy = executedBy;
	}
	public void setMovedFromGroup(boolean movedFromGroup) {
		this.movedFromGroup = movedFromGroup;
	}

}
