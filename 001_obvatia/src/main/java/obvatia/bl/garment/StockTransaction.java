package obvatia.bl.garment;

import java.sql.Timestamp;
import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.scan.TransactionType;

/**
 * Stock Transaction, a persistent object of the garment area.
 */
public class StockTransaction extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Boolean delayed;
	private StockRoomLocation fromStockRoomLocation;
	private int quantity;
	private ReasonCode reasoncode;
	private StockReservationPerGrade stockReservationPerGrade;
	private Date transactionDate;
	private Timestamp transactionTimestamp;
	private TransactionType transactionType;
	private boolean uniqueStock;

	public StockTransaction() {
		super();
	}

	public StockTransaction(long id) {
		super(id);
	}

	public void setDelayed(Boolean delayed) {
		this.delayed = delayed;
	}

	public void setFromStockRoomLocation(StockRoomLocation fromStockRoomLocation) {
		this.fromStockRoomLocation = fromStockRoomLocation;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public void setReasoncode(ReasonCode reasoncode) {
		this.reasoncode = reasoncode;
	}

	public StockReservationPerGrade getStockReservationPerGrade() {
		return stockReservationPerGrade;
	}

	public void setStockReservationPerGrade(StockReservationPerGrade stockReservationPerGrade) {
		this.stockReservationPerGrade = stockReservationPerGrade;
	}

	public void setTransactionDate(Date transactionDate) {
		this.transactionDate = transactionDate;
	}

	public void setTransactionTimestamp(Timestamp transactionTimestamp) {
		this.transactionTimestamp = transactionTimestamp;
	}

	public TransactionType getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(TransactionType transactionType) {
		this.transactionType = transactionType;
	}

	public void setUniqueStock(boolean uniqueStock) {
		this.uniqueStock = uniqueStock;
	}

	public StockRoomLocation getFromStockRoomLocation() {
		return fromStockRoomLocation;
	}

	public int getQuantity() {
		return quantity;
	}

	public ReasonCode getReasoncode() {
		return reasoncode;
	}

	public Date getTransactionDate() {
		return transactionDate;
	}

	public Timestamp getTransactionTimestamp() {
		return transactionTimestamp;
	}

	public boolean isUniqueStock() {
		return uniqueStock;
	}

}
