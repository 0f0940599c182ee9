/*
 * Plain accessors with no checks: both references are null and the quantity 0 until set. Nothing
 * here compares the quantity with the stock transaction's or the packing note line's own figures.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.PackingNoteLine;

/**
 * The link of a stock movement to the packing note line whose goods it took from stock, with
 * the quantity.
 */
public class PackingNoteStockTransaction extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private StockTransaction stockTransaction;
	private PackingNoteLine packingNoteLine;
	private int quantity;

	public PackingNoteStockTransaction() {
		super();
	}

	public PackingNoteStockTransaction(long id) {
		super(id);
	}

	public StockTransaction getStockTransaction() {
		return stockTransaction;
	}

	public void setStockTransaction(StockTransaction stockTransaction) {
		this.stockTransaction = stockTransaction;
	}

	public PackingNoteLine getPackingNoteLine() {
		return packingNoteLine;
	}

	public void setPackingNoteLine(PackingNoteLine packingNoteLine) {
		this.packingNoteLine = packingNoteLine;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
}
