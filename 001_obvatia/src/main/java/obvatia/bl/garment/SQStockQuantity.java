/*
 * Holds the stock figures of one stock room for a customer, product and size within a status quo,
 * tied to a StatusQuoHeader. Most quantities come in New and Used pairs, alongside on-stock,
 * ordered and reserved counts and two flags for customer ownership and unique stock. All values go
 * in through setters and out through getters, listed as two separate groups, with no checks and no
 * figures derived inside the class.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * SQStock Quantity, a persistent object of the garment area.
 */
public class SQStockQuantity extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Customer customer;
	/**
	 * Both flags start as false, and isCustomerOwned and isStockUnique read them back unchanged.
	 */
	private boolean customerOwned;
	private Product product;
	/**
	 * Quantities are longs that start at 0; the setters take any value, negatives included, and
	 * nothing here keeps one consistent with another.
	 */
	private long qtyAssignedNew;
	private long qtyAssignedUsed;
	/**
	 * qtyNew, qtyUsed, qtyOnStock and the reserved counts are separate fields: setting qtyNew to 5
	 * and qtyUsed to 3 leaves qtyOnStock at whatever was last set, not 8.
	 */
	private long qtyNew;
	private long qtyNewReserved;
	private long qtyOnStock;
	private long qtyOrdered;
	/**
	 * Movement counts are split into New and Used for rag from stock, received, returned to
	 * supplier, returned from circulation and sale; each half is set and read on its own.
	 */
	private long qtyRagFromStockNew;
	private long qtyRagFromStockUsed;
	private long qtyReceivedNew;
	private long qtyReceivedUsed;
	private long qtyReturnToSupplierNew;
	private long qtyReturnToSupplierUsed;
	private long qtyReturnedFromCircNew;
	private long qtyReturnedFromCircUsed;
	private long qtySaleNew;
	private long qtySaleUsed;
	/**
	 * Sits outside the New/Used pattern and, like the rest, is only stored and returned.
	 */
	private long qtyUniqueWithModif;
	private long qtyUsed;
	private long qtyUsedReserved;
	private SizeDefinition sizeDefinition;
	private StatusQuoHeader statusQuoHeader;
	/**
	 * The stock room this row counts; it starts as null like the other references, and nothing
	 * requires it before the getters are used.
	 */
	private StockRoom stockRoom;
	private boolean stockUnique;

	public SQStockQuantity() {
		super();
	}

	public SQStockQuantity(long id) {
		super(id);
	}

	/**
	 * The setters form one block, and each only assigns its argument, so the order in which they
	 * are called does not matter.
	 */
	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public void setCustomerOwned(boolean customerOwned) {
		this.customerOwned = customerOwned;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public void setQtyAssignedNew(long qtyAssignedNew) {
		this.qtyAssignedNew = qtyAssignedNew;
	}

	public void setQtyAssignedUsed(long qtyAssignedUsed) {
		this.qtyAssignedUsed = qtyAssignedUsed;
	}

	public void setQtyNew(long qtyNew) {
		this.qtyNew = qtyNew;
	}

	public void setQtyNewReserved(long qtyNewReserved) {
		this.qtyNewReserved = qtyNewReserved;
	}

	public void setQtyOnStock(long qtyOnStock) {
		this.qtyOnStock = qtyOnStock;
	}

	public void setQtyOrdered(long qtyOrdered) {
		this.qtyOrdered = qtyOrdered;
	}

	public void setQtyRagFromStockNew(long qtyRagFromStockNew) {
		this.qtyRagFromStockNew = qtyRagFromStockNew;
	}

	public void setQtyRagFromStockUsed(long qtyRagFromStockUsed) {
		this.qtyRagFromStockUsed = qtyRagFromStockUsed;
	}

	public void setQtyReceivedNew(long qtyReceivedNew) {
		this.qtyReceivedNew = qtyReceivedNew;
	}

	public void setQtyReceivedUsed(long qtyReceivedUsed) {
		this.qtyReceivedUsed = qtyReceivedUsed;
	}

	public void setQtyReturnToSupplierNew(long qtyReturnToSupplierNew) {
		this.qtyReturnToSupplierNew = qtyReturnToSupplierNew;
	}

	public void setQtyReturnToSupplierUsed(long qtyReturnToSupplierUsed) {
		this.qtyReturnToSupplierUsed = qtyReturnToSupplierUsed;
	}

	public void setQtyReturnedFromCircNew(long qtyReturnedFromCircNew) {
		this.qtyReturnedFromCircNew = qtyReturnedFromCircNew;
	}

	public void setQtyReturnedFromCircUsed(long qtyReturnedFromCircUsed) {
		this.qtyReturnedFromCircUsed = qtyReturnedFromCircUsed;
	}

	public void setQtySaleNew(long qtySaleNew) {
		this.qtySaleNew = qtySaleNew;
	}

	public void setQtySaleUsed(long qtySaleUsed) {
		this.qtySaleUsed = qtySaleUsed;
	}

	public void setQtyUniqueWithModif(long qtyUniqueWithModif) {
		this.qtyUniqueWithModif = qtyUniqueWithModif;
	}

	public void setQtyUsed(long qtyUsed) {
		this.qtyUsed = qtyUsed;
	}

	public void setQtyUsedReserved(long qtyUsedReserved) {
		this.qtyUsedReserved = qtyUsedReserved;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public void setStatusQuoHeader(StatusQuoHeader statusQuoHeader) {
		this.statusQuoHeader = statusQuoHeader;
	}

	public void setStockRoom(StockRoom stockRoom) {
		this.stockRoom = stockRoom;
	}

	public void setStockUnique(boolean stockUnique) {
		this.stockUnique = stockUnique;
	}

	/**
	 * The getters follow as a second block and return the stored values unchanged.
	 */
	public Customer getCustomer() {
		return customer;
	}

	public boolean isCustomerOwned() {
		return customerOwned;
	}

	public Product getProduct() {
		return product;
	}

	public long getQtyAssignedNew() {
		return qtyAssignedNew;
	}

	public long getQtyAssignedUsed() {
		return qtyAssignedUsed;
	}

	public long getQtyNew() {
		return qtyNew;
	}

	public long getQtyNewReserved() {
		return qtyNewReserved;
	}

	public long getQtyOnStock() {
		return qtyOnStock;
	}

	public long getQtyOrdered() {
		return qtyOrdered;
	}

	public long getQtyRagFromStockNew() {
		return qtyRagFromStockNew;
	}

	public long getQtyRagFromStockUsed() {
		return qtyRagFromStockUsed;
	}

	public long getQtyReceivedNew() {
		return qtyReceivedNew;
	}

	public long getQtyReceivedUsed() {
		return qtyReceivedUsed;
	}

	public long getQtyReturnToSupplierNew() {
		return qtyReturnToSupplierNew;
	}

	public long getQtyReturnToSupplierUsed() {
		return qtyReturnToSupplierUsed;
	}

	public long getQtyReturnedFromCircNew() {
		return qtyReturnedFromCircNew;
	}

	public long getQtyReturnedFromCircUsed() {
		return qtyReturnedFromCircUsed;
	}

	public long getQtySaleNew() {
		return qtySaleNew;
	}

	public long getQtySaleUsed() {
		return qtySaleUsed;
	}

	public long getQtyUniqueWithModif() {
		return qtyUniqueWithModif;
	}

	public long getQtyUsed() {
		return qtyUsed;
	}

	public long getQtyUsedReserved() {
		return qtyUsedReserved;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public boolean isStockUnique() {
		return stockUnique;
	}

	public StatusQuoHeader getStatusQuoHeader() {
		return statusQuoHeader;
	}

	public StockRoom getStockRoom() {
		return stockRoom;
	}

}
