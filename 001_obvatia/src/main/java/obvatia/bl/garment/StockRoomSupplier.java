/*
 * Links a stock room to a supplier together with a buyer code, each held as a reference or text
 * that callers set and read without checks.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.Supplier;

/**
 * Stock Room Supplier, a persistent object of the garment area.
 */
public class StockRoomSupplier extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Free text; null until set and not trimmed or checked here.
	 */
	private String buyercode;
	private StockRoom stockroom;
	private Supplier supplier;

	public StockRoomSupplier() {
		super();
	}

	public StockRoomSupplier(long id) {
		super(id);
	}

	public String getBuyercode() {
		return buyercode;
	}

	public void setBuyercode(String buyercode) {
		this.buyercode = buyercode;
	}

	public StockRoom getStockroom() {
		return stockroom;
	}

	public void setStockroom(StockRoom stockroom) {
		this.stockroom = stockroom;
	}

	public Supplier getSupplier() {
		return supplier;
	}

	public void setSupplier(Supplier supplier) {
		this.supplier = supplier;
	}

}
