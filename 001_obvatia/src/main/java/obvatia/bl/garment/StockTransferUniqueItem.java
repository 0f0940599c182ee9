/*
 * Ties one uniquely coded item to a stock transfer, at header and at line level, with its ID code
 * as text.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Stock Transfer Unique Item, a persistent object of the garment area.
 */
public class StockTransferUniqueItem extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Header and line are set separately, and nothing here checks that the line belongs to the
	 * header.
	 */
	private StockTransferHeader stockTransferHeader;
	private StockTransferLine stockTransferLine;

	public StockTransferUniqueItem() {
		super();
	}

	public StockTransferUniqueItem(long id) {
		super(id);
	}

	public void setStockTransferHeader(StockTransferHeader stockTransferHeader) {
		this.stockTransferHeader = stockTransferHeader;
	}

	public void setStockTransferLine(StockTransferLine stockTransferLine) {
		this.stockTransferLine = stockTransferLine;
	}

	public StockTransferHeader getStockTransferHeader() {
		return stockTransferHeader;
	}

	public StockTransferLine getStockTransferLine() {
		return stockTransferLine;
	}

	/**
	 * The accepted flag that StockTransferHelper writes on STOCKTRANSFERUNIQUEITEM rows is not
	 * held in this object.
	 */
	private String primaryId;

	/** The ID code of the item on the transfer (or a text shown in its place). */
	public String getPrimaryId() {
		return primaryId;
	}

	public void setPrimaryId(String primaryId) {
		this.primaryId = primaryId;
	}
}
