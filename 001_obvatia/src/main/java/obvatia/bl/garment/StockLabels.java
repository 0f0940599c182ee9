/*
 * Records a label selection for one stock room: a dialog name, the room's ID as a plain long
 * rather than a StockRoom reference, and flags for emblem, garment, general, new and sales labels.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Stock Labels, a persistent object of the garment area.
 */
public class StockLabels extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String dialogName;
	private boolean emblems;
	private boolean garments;
	private boolean general;
	/**
	 * The field is newLabels but its accessors are isNew and setNew, so bean-style property access
	 * sees a property named new.
	 */
	private boolean newLabels;
	private boolean sales;
	/**
	 * Reads 0 when never set.
	 */
	private long stockRoomID;

	public StockLabels() {
		super();
	}

	public StockLabels(long id) {
		super(id);
	}

	public void setDialogName(String dialogName) {
		this.dialogName = dialogName;
	}

	public boolean isEmblems() {
		return emblems;
	}

	public void setEmblems(boolean emblems) {
		this.emblems = emblems;
	}

	public boolean isGarments() {
		return garments;
	}

	public void setGarments(boolean garments) {
		this.garments = garments;
	}

	public boolean isGeneral() {
		return general;
	}

	public void setGeneral(boolean general) {
		this.general = general;
	}

	public boolean isNew() {
		return newLabels;
	}

	public void setNew(boolean newLabels) {
		this.newLabels = newLabels;
	}

	public boolean isSales() {
		return sales;
	}

	public void setSales(boolean sales) {
		this.sales = sales;
	}

	public long getStockRoomID() {
		return stockRoomID;
	}

	public void setStockRoomID(long stockRoomID) {
		this.stockRoomID = stockRoomID;
	}

	public String getDialogName() {
		return dialogName;
	}

}
