/*
 * Reuses the scanned items table for the quick scan tab and changes only its title.
 */
package obvatia.forms.garment;

/**
 * The unique items scanned on the quick scan tab of the move within a stock room; OK on that tab
 * removes the selected rows.
 */
public class MoveStockWithinStockroomQuickScannedItemsTable extends MoveStockWithinStockroomScannedItemsTable {

	public MoveStockWithinStockroomQuickScannedItemsTable() {
		super();
		setTitle(res.getString("titleQuickScannedItems"));
	}
}
