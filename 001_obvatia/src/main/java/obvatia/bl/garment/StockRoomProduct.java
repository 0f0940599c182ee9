/*
 * A persistent object keyed by ID that carries one int setting; with no setter here, that setting
 * reads 0 after either constructor.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Stock Room Product, a persistent object of the garment area.
 */
public class StockRoomProduct extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private int supplyChainPerGradeCategory;

	public StockRoomProduct() {
		super();
	}

	public StockRoomProduct(long id) {
		super(id);
	}

	public int getSupplyChainPerGradeCategory() {
		return supplyChainPerGradeCategory;
	}

}
