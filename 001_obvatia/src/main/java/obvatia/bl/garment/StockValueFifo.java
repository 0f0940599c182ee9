/*
 * Stores one stock value record of a stock reservation row: a quantity, the stock after it, the
 * value per piece, a purchase order number, a remark, a date and two coded ints for origin and
 * transaction type. Values are only held; nothing in the class derives or checks them.
 */
package obvatia.bl.garment;

import java.sql.Date;
import obvatia.bl.PersistentObject;

/**
 * Stock Value Fifo, a persistent object of the garment area.
 */
public class StockValueFifo extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Origin and transaction type are plain ints, unlike StockTransaction, which holds a
	 * TransactionType object; their values are not checked here.
	 */
	private int origin;
	private double pieceValue;
	/**
	 * Text here, whereas StockValueAvgpp keeps the purchase order number as a long.
	 */
	private String purchaseOrderNumber;
	/**
	 * The stock after and the quantity are long and stored as given; no relation between them is
	 * enforced.
	 */
	private long qtyActualStock;
	private long quantity;
	private String remark;
	private StockReservationPerGrade stockReservationPerGrade;
	private Date transactionDate;
	private int transactionType;

	public StockValueFifo() {
		super();
	}

	public StockValueFifo(long id) {
		super(id);
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public void setPieceValue(double pieceValue) {
		this.pieceValue = pieceValue;
	}

	public String getPurchaseOrderNumber() {
		return purchaseOrderNumber;
	}

	public void setPurchaseOrderNumber(String purchaseOrderNumber) {
		this.purchaseOrderNumber = purchaseOrderNumber;
	}

	public long getQtyActualStock() {
		return qtyActualStock;
	}

	public void setQtyActualStock(long qtyActualStock) {
		this.qtyActualStock = qtyActualStock;
	}

	public long getQuantity() {
		return quantity;
	}

	public void setQuantity(long quantity) {
		this.quantity = quantity;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public StockReservationPerGrade getStockReservationPerGrade() {
		return stockReservationPerGrade;
	}

	public void setStockReservationPerGrade(StockReservationPerGrade stockReservationPerGrade) {
		this.stockReservationPerGrade = stockReservationPerGrade;
	}

	public Date getTransactionDate() {
		return transactionDate;
	}

	public void setTransactionDate(Date transactionDate) {
		this.transactionDate = transactionDate;
	}

	public void setTransactionType(int transactionType) {
		this.transactionType = transactionType;
	}

	public int getOrigin() {
		return origin;
	}

	public double getPieceValue() {
		return pieceValue;
	}

	public String getRemark() {
		return remark;
	}

	public int getTransactionType() {
		return transactionType;
	}

}
