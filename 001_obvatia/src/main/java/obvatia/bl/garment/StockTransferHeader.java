/*
 * Holds no state of its own beyond what PersistentObject keeps, and serves as the typed header
 * reference that StockTransferUniqueItem points to.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Stock Transfer Header, a persistent object of the garment area.
 */
public class StockTransferHeader extends PersistentObject {

	private static final long serialVersionUID = 1L;


	public StockTransferHeader() {
		super();
	}

	public StockTransferHeader(long id) {
		super(id);
	}

}
