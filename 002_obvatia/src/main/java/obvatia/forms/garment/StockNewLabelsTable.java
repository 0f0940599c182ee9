/*
 * Fixes StockLabelsTable to new-item stickers by passing true for newLabels.
 */
package obvatia.forms.garment;

/**
 * The reception stickers a stock room prints by itself for new items.
 */
public class StockNewLabelsTable extends StockLabelsTable {

	public StockNewLabelsTable(JStockRoom parentForm) {
		super(parentForm, true);
	}
}
