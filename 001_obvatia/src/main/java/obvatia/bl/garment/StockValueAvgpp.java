/*
 * Stores one row of an average-purchase-price history for a stock reservation row, linked to the
 * stock transaction and reason code behind it and to the currency of its price. Nothing here
 * computes the average. Quantity, purchase price, stock after and piece value are stored as the
 * caller derived them, with no checks on sign or consistency.
 */
package obvatia.bl.garment;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;

/**
 * A step in the average purchase price of the stock of a reservation row: the quantity that
 * came in (or went out) at its purchase price, and the stock and its average value per piece
 * after it.
 */
public class StockValueAvgpp extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private StockReservationPerGrade stockReservationPerGrade;
	private Date transactionDate;
	/**
	 * Link to the movement behind this step; null until set.
	 */
	private StockTransaction stockTransaction;
	private ReasonCode reasonCode;
	private Currency currency;
	/**
	 * Kept as a number here, while StockValueFifo keeps its purchase order number as text.
	 */
	private long purchaseOrderNumber;
	/**
	 * Quantity and the stock after the step are long, while price and piece value are double; the
	 * class neither rounds nor relates them.
	 */
	private long quantity;
	private double purchasePrice;
	private long qtyActualStock;
	private double pieceValue;
	/**
	 * Free text; null until set.
	 */
	private String remark;

	public StockValueAvgpp() {
		super();
	}

	public StockValueAvgpp(long id) {
		super(id);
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

	public StockTransaction getStockTransaction() {
		return stockTransaction;
	}

	public void setStockTransaction(StockTransaction stockTransaction) {
		this.stockTransaction = stockTransaction;
	}

	public ReasonCode getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode) {
		this.reasonCode = reasonCode;
	}

	public Currency getCurrency() {
		return currency;
	}

	public void setCurrency(Currency currency) {
		this.currency = currency;
	}

	public long getPurchaseOrderNumber() {
		return purchaseOrderNumber;
	}

	public void setPurchaseOrderNumber(long purchaseOrderNumber) {
		this.purchaseOrderNumber = purchaseOrderNumber;
	}

	public long getQuantity() {
		return quantity;
	}

	public void setQuantity(long quantity) {
		this.quantity = quantity;
	}

	public double getPurchasePrice() {
		return purchasePrice;
	}

	public void setPurchasePrice(double purchasePrice) {
		this.purchasePrice = purchasePrice;
	}

	public long getQtyActualStock() {
		return qtyActualStock;
	}

	public void setQtyActualStock(long qtyActualStock) {
		this.qtyActualStock = qtyActualStock;
	}

	public double getPieceValue() {
		return pieceValue;
	}

	public void setPieceValue(double pieceValue) {
		this.pieceValue = pieceValue;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}
