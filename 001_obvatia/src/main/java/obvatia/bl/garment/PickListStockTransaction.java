/*
 * Holds one link between a pick list line and a stock transaction, with the quantity booked by it;
 * the members only store and return the references and the number, with no checks.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Pick List Stock Transaction, a persistent object of the garment area.
 */
public class PickListStockTransaction extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private PickListLine pickListLine;
	/**
	 * Stored as given, with no sign or range check, and nothing ties it to the quantities of the
	 * linked line or transaction.
	 */
	private int quantity;
	private StockTransaction stockTransaction;

	public PickListStockTransaction() {
		super();
	}

	public PickListStockTransaction(long id) {
		super(id);
	}

	public void setPickListLine(PickListLine pickListLine) {
		this.pickListLine = pickListLine;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public void setStockTransaction(StockTransaction stockTransaction) {
		this.stockTransaction = stockTransaction;
	}

	public int getQuantity() {
		return quantity;
	}

	public PickListLine getPickListLine() {
		return pickListLine;
	}

	public StockTransaction getStockTransaction() {
		return stockTransaction;
	}

}
