/*
 * Links one StockRoom and an integer item type to a POSplitCriterionType, so that a split
 * criterion can be tied to a stockroom and an item type. All members are plain accessors; the
 * references are null and the item type 0 until set.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * POSplit Criterion Stockroom, a persistent object of the garment area.
 */
public class POSplitCriterionStockroom extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private int itemType;
	private long poSplitCriterionStockroom_ID;
	/**
	 * The readable text for this criterion comes from this type's getDescription, which falls back
	 * to the type's code.
	 */
	private POSplitCriterionType poSplitCriterionType;
	private StockRoom stockroom;

	public POSplitCriterionStockroom() {
		super();
	}

	public POSplitCriterionStockroom(long id) {
		super(id);
	}

	public void setItemType(int itemType) {
		this.itemType = itemType;
	}

	public void setPoSplitCriterionStockroom_ID(long poSplitCriterionStockroom_ID) {
		this.poSplitCriterionStockroom_ID = poSplitCriterionStockroom_ID;
	}

	public POSplitCriterionType getPoSplitCriterionType() {
		return poSplitCriterionType;
	}

	public void setPoSplitCriterionType(POSplitCriterionType poSplitCriterionType) {
		this.poSplitCriterionType = poSplitCriterionType;
	}

	public void setStockroom(StockRoom stockroom) {
		this.stockroom = stockroom;
	}

	public int getItemType() {
		return itemType;
	}

	public StockRoom getStockroom() {
		return stockroom;
	}

}
