/*
 * Records where a quantity on a pick list line comes from and how it progresses. It holds the
 * PickListLine, the WorkOrderLine or PackingNoteLine it serves, a generic base-line reference,
 * counters for the quantities to pick, picked, issued, completed, cancelled and pending, and an
 * allowed maximum. PickListPickingSequence points to these objects, so sequence steps hang off an
 * origin rather than off the line. No counter is derived from another here.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.PackingNoteLine;

/**
 * Pick List Line Origin, a persistent object of the garment area.
 */
public class PickListLineOrigin extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * baseLineTable holds a table name, baseLineTableLink a long key into it, and baseLineType an
	 * int code, so the source row is referenced loosely rather than as a typed object; nothing
	 * here checks that the name and key match.
	 */
	private String baseLineTable;
	private long baseLineTableLink;
	private int baseLineType;
	/**
	 * Stored as given; nothing here limits qtyToPick or qtyPicked to this value.
	 */
	private int maxQtyAllowed;
	private PackingNoteLine packingNoteLine;
	/**
	 * pendingQty is set directly rather than computed: with 10 to pick and 4 picked, nothing here
	 * yields 6. Whoever sets the counters must keep them in step.
	 */
	private int pendingQty;
	private PickListLine pickListLine;
	private long pickListLineOriginId;
	private int qtyCancelled;
	private int qtyCancelledPl;
	private int qtyCompleted;
	private int qtyIssued;
	private int qtyPicked;
	private int qtyToPick;
	private WorkOrderLine workOrderLine;

	public PickListLineOrigin() {
		super();
	}

	public PickListLineOrigin(long id) {
		super(id);
	}

	public String getBaseLineTable() {
		return baseLineTable;
	}

	public void setBaseLineTable(String baseLineTable) {
		this.baseLineTable = baseLineTable;
	}

	public long getBaseLineTableLink() {
		return baseLineTableLink;
	}

	public void setBaseLineTableLink(long baseLineTableLink) {
		this.baseLineTableLink = baseLineTableLink;
	}

	public int getBaseLineType() {
		return baseLineType;
	}

	public void setBaseLineType(int baseLineType) {
		this.baseLineType = baseLineType;
	}

	public int getMaxQtyAllowed() {
		return maxQtyAllowed;
	}

	public void setMaxQtyAllowed(int maxQtyAllowed) {
		this.maxQtyAllowed = maxQtyAllowed;
	}

	public PackingNoteLine getPackingNoteLine() {
		return packingNoteLine;
	}

	public void setPackingNoteLine(PackingNoteLine packingNoteLine) {
		this.packingNoteLine = packingNoteLine;
	}

	public int getPendingQty() {
		return pendingQty;
	}

	public void setPendingQty(int pendingQty) {
		this.pendingQty = pendingQty;
	}

	public PickListLine getPickListLine() {
		return pickListLine;
	}

	public void setPickListLine(PickListLine pickListLine) {
		this.pickListLine = pickListLine;
	}

	public void setPickListLineOriginId(long pickListLineOriginId) {
		this.pickListLineOriginId = pickListLineOriginId;
	}

	public int getQtyCancelled() {
		return qtyCancelled;
	}

	public void setQtyCancelled(int qtyCancelled) {
		this.qtyCancelled = qtyCancelled;
	}

	public int getQtyCancelledPl() {
		return qtyCancelledPl;
	}

	public void setQtyCancelledPl(int qtyCancelledPl) {
		this.qtyCancelledPl = qtyCancelledPl;
	}

	public void setQtyCompleted(int qtyCompleted) {
		this.qtyCompleted = qtyCompleted;
	}

	public int getQtyIssued() {
		return qtyIssued;
	}

	public void setQtyIssued(int qtyIssued) {
		this.qtyIssued = qtyIssued;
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

	public void setQtyToPick(int qtyToPick) {
		this.qtyToPick = qtyToPick;
	}

	public WorkOrderLine getWorkOrderLine() {
		return workOrderLine;
	}

	public void setWorkOrderLine(WorkOrderLine workOrderLine) {
		this.workOrderLine = workOrderLine;
	}

}
