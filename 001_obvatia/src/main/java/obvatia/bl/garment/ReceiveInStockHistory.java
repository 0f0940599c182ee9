/*
 * Holds one reception of garments into stock as a persistent record. It records where the garments
 * went (stock room, location, area, row) and what came in (product, size, grade, customer,
 * quantity, lot). It also records the purchase order, delivery note, transaction and workstation
 * the reception belongs to. The twelve-argument constructor fills the core of the reception, and
 * the setters fill the rest. No method derives one field from another, so every value holds
 * exactly what a caller set.
 */
package obvatia.bl.garment;

import java.sql.Timestamp;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.scan.UniqueItemLink;

/**
 * Receive In Stock History, a persistent object of the garment area.
 */
public class ReceiveInStockHistory extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Stored as given, with no range check, and 0 on a new object.
	 */
	private int ageInWeeks;
	private String areaCode;
	/**
	 * An int, not a boolean: any value set is kept as it is. No constructor sets it, so it stays 0
	 * until setCheckedOutCompletely is called.
	 */
	private int checkedOutCompletely;
	private Customer customer;
	/**
	 * Kept apart from customer: setting one never changes the other, so a record can name a
	 * customer with this flag either true or false.
	 */
	private boolean customerOwned;
	private String locationCode;
	private String lotNumber;
	private int noOfWashes;
	private String primaryId;
	private BusinessUnit processBusinessUnit;
	private Product product;
	private PurchaseOrderHeader purchaseOrderHeader;
	private PurchaseOrderLine purchaseOrderLine;
	/**
	 * The order number is held as a plain long beside the header and line references. The
	 * constructor sets only this number, so header and line stay null until their setters run.
	 * Nothing here keeps the number equal to the header's.
	 */
	private long purchaseOrderNumber;
	private QualityGrade qualityGrade;
	/**
	 * A long with no check on sign or zero, and 0 on a new object.
	 */
	private long quantity;
	private ReasonCode reasonCode;
	private long receiptNumber;
	/**
	 * The receive date and its day, week and year are four separate fields. Nothing here fills the
	 * parts from receiveDate, so a caller that changes one has to set the others to keep them in
	 * step.
	 */
	private Timestamp receiveDate;
	private int receiveDay;
	private int receiveWeek;
	private int receiveYear;
	private String rowCode;
	private SizeDefinition sizeDefinition;
	private StockReservationPerGrade stockReservationPerGrade;
	private StockRoom stockRoom;
	private StockRoomLocation stockRoomLocation;
	private String supplierDelNoteNumber;
	private TransactionType transactionType;
	private UniqueItemLink uniqueItemLink;
	private String workstationCode;

	/**
	 * Leaves every field at its default: null references, 0 numbers and false flags.
	 */
	public ReceiveInStockHistory() {
		super();
	}

	/**
	 * A reception in a stock room by a business unit: the garments received (product, size,
	 * grade, of a customer or not), how many, and the purchase order they came with.
	 */
	public ReceiveInStockHistory(BusinessUnit processBusinessUnit, StockRoom stockRoom, ReasonCode reasonCode, Customer customer, Product product,
			SizeDefinition sizeDefinition, QualityGrade qualityGrade, boolean customerOwned, int ageInWeeks, int noOfWashes, long quantity,
			long purchaseOrderNumber) {
		// Sets twelve fields and stores each argument without a null check, so a null product
		// stays null. Every other field keeps its default until its setter is called, including
		// the receive date and its parts, the receipt number, the location codes, and the order
		// header and line.
		super();
		this.processBusinessUnit = processBusinessUnit;
		this.stockRoom = stockRoom;
		this.reasonCode = reasonCode;
		this.customer = customer;
		this.product = product;
		this.sizeDefinition = sizeDefinition;
		this.qualityGrade = qualityGrade;
		this.customerOwned = customerOwned;
		this.ageInWeeks = ageInWeeks;
		this.noOfWashes = noOfWashes;
		this.quantity = quantity;
		this.purchaseOrderNumber = purchaseOrderNumber;
	}

	/**
	 * For a record with a known id. All other fields stay at their defaults until they are set.
	 */
	public ReceiveInStockHistory(long id) {
		super(id);
	}

	public int getAgeInWeeks() {
		return ageInWeeks;
	}

	public void setAgeInWeeks(int ageInWeeks) {
		this.ageInWeeks = ageInWeeks;
	}

	public String getAreaCode() {
		return areaCode;
	}

	public void setAreaCode(String areaCode) {
		this.areaCode = areaCode;
	}

	public int getCheckedOutCompletely() {
		return checkedOutCompletely;
	}

	public void setCheckedOutCompletely(int checkedOutCompletely) {
		this.checkedOutCompletely = checkedOutCompletely;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public boolean isCustomerOwned() {
		return customerOwned;
	}

	public void setCustomerOwned(boolean customerOwned) {
		this.customerOwned = customerOwned;
	}

	public String getLocationCode() {
		return locationCode;
	}

	public void setLocationCode(String locationCode) {
		this.locationCode = locationCode;
	}

	public String getLotNumber() {
		return lotNumber;
	}

	public void setLotNumber(String lotNumber) {
		this.lotNumber = lotNumber;
	}

	public int getNoOfWashes() {
		return noOfWashes;
	}

	public void setNoOfWashes(int noOfWashes) {
		this.noOfWashes = noOfWashes;
	}

	public String getPrimaryId() {
		return primaryId;
	}

	public void setPrimaryId(String primaryId) {
		this.primaryId = primaryId;
	}

	public BusinessUnit getProcessBusinessUnit() {
		return processBusinessUnit;
	}

	public void setProcessBusinessUnit(BusinessUnit processBusinessUnit) {
		this.processBusinessUnit = processBusinessUnit;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public void setPurchaseOrderHeader(PurchaseOrderHeader purchaseOrderHeader) {
		this.purchaseOrderHeader = purchaseOrderHeader;
	}

	public PurchaseOrderLine getPurchaseOrderLine() {
		return purchaseOrderLine;
	}

	public void setPurchaseOrderLine(PurchaseOrderLine purchaseOrderLine) {
		this.purchaseOrderLine = purchaseOrderLine;
	}

	public long getPurchaseOrderNumber() {
		return purchaseOrderNumber;
	}

	public void setPurchaseOrderNumber(long purchaseOrderNumber) {
		this.purchaseOrderNumber = purchaseOrderNumber;
	}

	public QualityGrade getQualityGrade() {
		return qualityGrade;
	}

	public void setQualityGrade(QualityGrade qualityGrade) {
		this.qualityGrade = qualityGrade;
	}

	public long getQuantity() {
		return quantity;
	}

	/**
	 * Overwrites the quantity given to the constructor, with no check against the purchase order
	 * line or the stock.
	 */
	public void setQuantity(long quantity) {
		this.quantity = quantity;
	}

	public ReasonCode getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode) {
		this.reasonCode = reasonCode;
	}

	public long getReceiptNumber() {
		return receiptNumber;
	}

	public void setReceiptNumber(long receiptNumber) {
		this.receiptNumber = receiptNumber;
	}

	public Timestamp getReceiveDate() {
		return receiveDate;
	}

	/**
	 * Replaces only the timestamp; receiveDay, receiveWeek and receiveYear keep their old values.
	 */
	public void setReceiveDate(Timestamp receiveDate) {
		this.receiveDate = receiveDate;
	}

	public int getReceiveDay() {
		return receiveDay;
	}

	public void setReceiveDay(int receiveDay) {
		this.receiveDay = receiveDay;
	}

	public int getReceiveWeek() {
		return receiveWeek;
	}

	public void setReceiveWeek(int receiveWeek) {
		this.receiveWeek = receiveWeek;
	}

	public int getReceiveYear() {
		return receiveYear;
	}

	public void setReceiveYear(int receiveYear) {
		this.receiveYear = receiveYear;
	}

	public String getRowCode() {
		return rowCode;
	}

	public void setRowCode(String rowCode) {
		this.rowCode = rowCode;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public StockReservationPerGrade getStockReservationPerGrade() {
		return stockReservationPerGrade;
	}

	public void setStockReservationPerGrade(StockReservationPerGrade stockReservationPerGrade) {
		this.stockReservationPerGrade = stockReservationPerGrade;
	}

	public StockRoom getStockRoom() {
		return stockRoom;
	}

	public void setStockRoom(StockRoom stockRoom) {
		this.stockRoom = stockRoom;
	}

	public StockRoomLocation getStockRoomLocation() {
		return stockRoomLocation;
	}

	public void setStockRoomLocation(StockRoomLocation stockRoomLocation) {
		this.stockRoomLocation = stockRoomLocation;
	}

	public String getSupplierDelNoteNumber() {
		return supplierDelNoteNumber;
	}

	public void setSupplierDelNoteNumber(String supplierDelNoteNumber) {
		this.supplierDelNoteNumber = supplierDelNoteNumber;
	}

	public TransactionType getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(TransactionType transactionType) {
		this.transactionType = transactionType;
	}

	public UniqueItemLink getUniqueItemLink() {
		return uniqueItemLink;
	}

	public void setUniqueItemLink(UniqueItemLink uniqueItemLink) {
		this.uniqueItemLink = uniqueItemLink;
	}

	public String getWorkstationCode() {
		return workstationCode;
	}

	public void setWorkstationCode(String workstationCode) {
		this.workstationCode = workstationCode;
	}

}
