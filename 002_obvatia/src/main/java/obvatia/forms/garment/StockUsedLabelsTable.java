/*
 * Stock labels table of a stock room that passes false as the second argument to the shared labels
 * table constructor.
 */
package obvatia.forms.garment;

/**
 * The reception stickers a stock room prints by itself for used items.
 */
public class StockUsedLabelsTable extends StockLabelsTable {

	public StockUsedLabelsTable(JStockRoom parentForm) {
		super(parentForm, false);
	}
}
