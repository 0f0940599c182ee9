/*
 * Records one stock movement of a stock reservation row: a quantity moved between two stock room
 * locations at a date and timestamp, with a reason code and a transaction type, and optionally the
 * document it was booked for and the stock valuation used. The key constructors turn numeric keys
 * into objects built by their id constructors. The document form first runs the short constructor
 * and then fills the document and valuation fields.
 */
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

	/**
	 * Boxed so it can be null. The no-argument and id constructors leave it null, while the key
	 * constructors set it to FALSE.
	 */
	private Boolean delayed;
	/**
	 * From and to locations are null when the move has no such side; the key constructors map any
	 * key of 0 or less to null.
	 */
	private StockRoomLocation fromStockRoomLocation;
	private int quantity;
	private ReasonCode reasoncode;
	private StockReservationPerGrade stockReservationPerGrade;
	private Date transactionDate;
	private Timestamp transactionTimestamp;
	private TransactionType transactionType;
	private boolean uniqueStock;
	private StockRoomLocation toStockRoomLocation;
	/**
	 * The document and valuation fields stay 0, null or 0.0 unless the long constructor or the
	 * setters fill them.
	 */
	private int documentType;
	private long documentNumber;
	private String documentNumberPrefix;
	private int stockValuationMethod;
	private double calculationPrice;
	/**
	 * Boxed, so a movement can have no document line; the long constructor passes a null straight
	 * through.
	 */
	private Long documentLineID;

	public StockTransaction() {
		super();
	}

	public StockTransaction(long id) {
		super(id);
	}

	/**
	 * A movement of the reservation row at the given moment, from and to the locations given
	 * (-1 for none).
	 */
	public StockTransaction(long stockReservationPerGradeID, Date transactionDate, long reasonCodeID, long transactionTypeID, boolean uniqueStock,
			Timestamp transactionTimestamp, long fromStockRoomLocationID, long toStockRoomLocationID, int quantity) {
		super();
		// The reservation row and the transaction type are always wrapped, even for a key of 0 or
		// less, so they are never null after this constructor, while the reason and the locations
		// use the > 0 test. Example: fromStockRoomLocationID -1 and toStockRoomLocationID 42 give
		// a null from location and a location object for key 42.
		this.stockReservationPerGrade = new StockReservationPerGrade(stockReservationPerGradeID);
		this.transactionDate = transactionDate;
		this.reasoncode = (reasonCodeID > 0) ? new ReasonCode(reasonCodeID) : null;
		this.transactionType = new TransactionType(transactionTypeID);
		this.uniqueStock = uniqueStock;
		this.transactionTimestamp = transactionTimestamp;
		this.fromStockRoomLocation = (fromStockRoomLocationID > 0) ? new StockRoomLocation(fromStockRoomLocationID) : null;
		this.toStockRoomLocation = (toStockRoomLocationID > 0) ? new StockRoomLocation(toStockRoomLocationID) : null;
		this.quantity = quantity;
		// Movements built from keys start as not delayed rather than null.
		this.delayed = Boolean.FALSE;
	}

	/**
	 * The same, with the document it was booked for (type, number, prefix and line) and the
	 * valuation of the stock at the time.
	 */
	public StockTransaction(long stockReservationPerGradeID, Date transactionDate, long reasonCodeID, long transactionTypeID, boolean uniqueStock,
			Timestamp transactionTimestamp, long fromStockRoomLocationID, long toStockRoomLocationID, int documentType, long documentNumber,
			String documentNumberPrefix, int stockValuationMethod, double calculationPrice, Long documentLineID, int quantity) {
		// Chaining to the short constructor keeps the key-to-object rules in one place; only the
		// document and valuation fields are set afterwards.
		this(stockReservationPerGradeID, transactionDate, reasonCodeID, transactionTypeID, uniqueStock, transactionTimestamp, fromStockRoomLocationID,
				toStockRoomLocationID, quantity);
		this.documentType = documentType;
		this.documentNumber = documentNumber;
		this.documentNumberPrefix = documentNumberPrefix;
		this.stockValuationMethod = stockValuationMethod;
		this.calculationPrice = calculationPrice;
		this.documentLineID = documentLineID;
	}

	public void setDelayed(Boolean delayed) {
		this.delayed = delayed;
	}

	public void setFromStockRoomLocation(StockRoomLocation fromStockRoomLocation) {
		this.fromStockRoomLocation = fromStockRoomLocation;
	}

	/**
	 * Stored as given; sign and range are not checked.
	 */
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

	public StockRoomLocation getToStockRoomLocation() {
		return toStockRoomLocation;
	}

	public void setToStockRoomLocation(StockRoomLocation toStockRoomLocation) {
		this.toStockRoomLocation = toStockRoomLocation;
	}

	public int getDocumentType() {
		return documentType;
	}

	public void setDocumentType(int documentType) {
		this.documentType = documentType;
	}

	public long getDocumentNumber() {
		return documentNumber;
	}

	public void setDocumentNumber(long documentNumber) {
		this.documentNumber = documentNumber;
	}

	public String getDocumentNumberPrefix() {
		return documentNumberPrefix;
	}

	public void setDocumentNumberPrefix(String documentNumberPrefix) {
		this.documentNumberPrefix = documentNumberPrefix;
	}

	public int getStockValuationMethod() {
		return stockValuationMethod;
	}

	public void setStockValuationMethod(int stockValuationMethod) {
		this.stockValuationMethod = stockValuationMethod;
	}

	public double getCalculationPrice() {
		return calculationPrice;
	}

	public void setCalculationPrice(double calculationPrice) {
		this.calculationPrice = calculationPrice;
	}

	public Long getDocumentLineID() {
		return documentLineID;
	}

	public void setDocumentLineID(Long documentLineID) {
		this.documentLineID = documentLineID;
	}
}
