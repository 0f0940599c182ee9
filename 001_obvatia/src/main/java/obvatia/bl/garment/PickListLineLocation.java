/*
 * Splits a PickListLine across stockroom locations: each instance names one StockRoomLocation with
 * its own quantity to pick and quantity picked. Each instance points back to its line, while the
 * line keeps no list of its locations.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Pick List Line Location, a persistent object of the garment area.
 */
public class PickListLineLocation extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private PickListLine pickListLine;
	/**
	 * These quantities are not checked against the line's own figures, so the totals across
	 * locations can differ from the line's values.
	 */
	private int qtyPicked;
	private int qtyToPick;
	private StockRoomLocation stockRoomLocation;

	public PickListLineLocation() {
		super();
	}

	public PickListLineLocation(long id) {
		super(id);
	}

	public PickListLine getPickListLine() {
		return pickListLine;
	}

	public void setPickListLine(PickListLine pickListLine) {
		this.pickListLine = pickListLine;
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

	public StockRoomLocation getStockRoomLocation() {
		return stockRoomLocation;
	}

	public void setStockRoomLocation(StockRoomLocation stockRoomLocation) {
		this.stockRoomLocation = stockRoomLocation;
	}

}
