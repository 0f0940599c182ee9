/*
 * Describes one line of a pick list: the PickList it belongs to, the StockReservationPerGrade it
 * picks for, the quantities to pick and picked, a truck difference, a stock type, and flags for
 * complete confirmation and picking with a difference. Per-location detail lives in
 * PickListLineLocation and origin detail in PickListLineOrigin, and both point back to this line.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Pick List Line, a persistent object of the garment area.
 */
public class PickListLine extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private boolean confirmedCompletely;
	private int lineNumber;
	private PickList pickList;
	private boolean pickWithDiff;
	/**
	 * qtyPicked and qtyToPick are set independently, and nothing here keeps picked at or below
	 * to-pick; for example, 12 picked against 10 to pick is stored as given.
	 */
	private int qtyPicked;
	private int qtyToPick;
	/**
	 * Another independent int that is not derived from the two quantities above.
	 */
	private int qtyTruckDifference;
	private StockReservationPerGrade stockReservationPerGrade;
	private int stockType;

	public PickListLine() {
		super();
	}

	public PickListLine(long id) {
		super(id);
	}

	public void setConfirmedCompletely(boolean confirmedCompletely) {
		this.confirmedCompletely = confirmedCompletely;
	}

	public void setLineNumber(int lineNumber) {
		this.lineNumber = lineNumber;
	}

	public PickList getPickList() {
		return pickList;
	}

	public void setPickList(PickList pickList) {
		this.pickList = pickList;
	}

	public void setPickWithDiff(boolean pickWithDiff) {
		this.pickWithDiff = pickWithDiff;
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

	public int getQtyTruckDifference() {
		return qtyTruckDifference;
	}

	public StockReservationPerGrade getStockReservationPerGrade() {
		return stockReservationPerGrade;
	}

	public void setStockReservationPerGrade(StockReservationPerGrade stockReservationPerGrade) {
		this.stockReservationPerGrade = stockReservationPerGrade;
	}

	public int getStockType() {
		return stockType;
	}

	public void setStockType(int stockType) {
		this.stockType = stockType;
	}

	public boolean isPickWithDiff() {
		return pickWithDiff;
	}

	public boolean isConfirmedCompletely() {
		return confirmedCompletely;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public void setQtyTruckDifference(int qtyTruckDifference) {
		this.qtyTruckDifference = qtyTruckDifference;
	}

}
