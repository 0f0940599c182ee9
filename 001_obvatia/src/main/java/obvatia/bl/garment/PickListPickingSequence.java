/*
 * Holds one step of a picking sequence for a PickListLineOrigin, with its own quantity to pick and
 * quantity picked. It has plain accessors only; the quantities start at 0 and are not checked
 * against the origin's counters.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Pick List Picking Sequence, a persistent object of the garment area.
 */
public class PickListPickingSequence extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Null until set; the origin keeps no list of its sequence steps.
	 */
	private PickListLineOrigin pickListLineOrigin;
	private int qtyPicked;
	private int qtyToPick;

	public PickListPickingSequence() {
		super();
	}

	public PickListPickingSequence(long id) {
		super(id);
	}

	public PickListLineOrigin getPickListLineOrigin() {
		return pickListLineOrigin;
	}

	public int getQtyPicked() {
		return qtyPicked;
	}

	public void setQtyPicked(int qtyPicked) {
		this.qtyPicked = qtyPicked;
	}

	public int getQtyToPick() {
		return qtyToPick;
	}

	public void setPickListLineOrigin(PickListLineOrigin pickListLineOrigin) {
		this.pickListLineOrigin = pickListLineOrigin;
	}

	public void setQtyToPick(int qtyToPick) {
		this.qtyToPick = qtyToPick;
	}

}
