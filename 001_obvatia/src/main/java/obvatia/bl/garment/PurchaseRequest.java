/*
 * Holds one purchase request as a plain mutable record. Product, size, supplier, stock room,
 * customer and requested grade are held as references, quantities as longs and dates as
 * java.sql.Date, and the accessors move them in and out with no checks or derived values. Both
 * constructors defer to PersistentObject, and getDBFlag offers the superclass's getDbFlag under a
 * second name.
 */
package obvatia.bl.garment;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.product.SupplierProduct;

/**
 * Purchase Request, a persistent object of the garment area.
 */
public class PurchaseRequest extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * bestPrice and bestTerms are independent flags, so both may be true at once; nothing here
	 * chooses between them.
	 */
	private boolean bestPrice;
	private boolean bestTerms;
	/**
	 * calculatedOrder and quantityOrder are separate longs. Nothing copies one to the other, so a
	 * calculated value stays as set even after quantityOrder changes.
	 */
	private long calculatedOrder;
	private Customer customer;
	private Date expectedDeliveryDate;
	private boolean externalOrderMakeUp;
	/**
	 * poApprovalType, priority and requestType are bare int codes that default to 0 and are stored
	 * without a range check.
	 */
	private int poApprovalType;
	private int priority;
	private Product product;
	/**
	 * A double, so prices are binary approximations; values such as 0.1 are not held exactly.
	 */
	private double purchasePrice;
	/**
	 * The four stock limits are stored as given, and nothing checks that the minimum is at most
	 * the maximum. For example, a minimum of 50 with a maximum of 20 is accepted.
	 */
	private long qtyMaxStockNew;
	private long qtyMaxStockUsed;
	private long qtyMinStockNew;
	private long qtyMinStockUsed;
	private long quantityOrder;
	private long quantityStockNew;
	private long quantityStockUsed;
	private int requestType;
	private Date requestedDate;
	/**
	 * requestedDirectIssue and requestedStock are kept apart from quantityOrder, and no method
	 * checks that they add up. For example, 3 plus 4 against a quantityOrder of 10 is accepted.
	 */
	private long requestedDirectIssue;
	private QualityGrade requestedGrade;
	private long requestedStock;
	private SizeDefinition sizeDefinition;
	private StockRoom stockRoom;
	private Supplier supplier;
	private SupplierProduct supplierProduct;
	private boolean workOrderConnected;

	/**
	 * Leaves references null, numbers 0 and flags false until setters are called.
	 */
	public PurchaseRequest() {
		super();
	}

	public PurchaseRequest(long id) {
		super(id);
	}

	public boolean isBestPrice() {
		return bestPrice;
	}

	public void setBestPrice(boolean bestPrice) {
		this.bestPrice = bestPrice;
	}

	public boolean isBestTerms() {
		return bestTerms;
	}

	public void setBestTerms(boolean bestTerms) {
		this.bestTerms = bestTerms;
	}

	public long getCalculatedOrder() {
		return calculatedOrder;
	}

	public void setCalculatedOrder(long calculatedOrder) {
		this.calculatedOrder = calculatedOrder;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	/** The change mark of the request (the one of every persistent object). */
	public char getDBFlag() {
		// Delegates straight to getDbFlag, so both spellings always return the same char; an
		// override of getDbFlag in a subclass changes this result too.
		return getDbFlag();
	}

	public Date getExpectedDeliveryDate() {
		return expectedDeliveryDate;
	}

	public void setExpectedDeliveryDate(Date expectedDeliveryDate) {
		this.expectedDeliveryDate = expectedDeliveryDate;
	}

	public void setExternalOrderMakeUp(boolean externalOrderMakeUp) {
		this.externalOrderMakeUp = externalOrderMakeUp;
	}

	public int getPoApprovalType() {
		return poApprovalType;
	}

	public void setPoApprovalType(int poApprovalType) {
		this.poApprovalType = poApprovalType;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public double getPurchasePrice() {
		return purchasePrice;
	}

	public void setPurchasePrice(double purchasePrice) {
		this.purchasePrice = purchasePrice;
	}

	public void setQtyMaxStockNew(long qtyMaxStockNew) {
		this.qtyMaxStockNew = qtyMaxStockNew;
	}

	public void setQtyMaxStockUsed(long qtyMaxStockUsed) {
		this.qtyMaxStockUsed = qtyMaxStockUsed;
	}

	public void setQtyMinStockNew(long qtyMinStockNew) {
		this.qtyMinStockNew = qtyMinStockNew;
	}

	public void setQtyMinStockUsed(long qtyMinStockUsed) {
		this.qtyMinStockUsed = qtyMinStockUsed;
	}

	public long getQuantityOrder() {
		return quantityOrder;
	}

	public void setQuantityOrder(long quantityOrder) {
		this.quantityOrder = quantityOrder;
	}

	public void setQuantityStockNew(long quantityStockNew) {
		this.quantityStockNew = quantityStockNew;
	}

	public void setQuantityStockUsed(long quantityStockUsed) {
		this.quantityStockUsed = quantityStockUsed;
	}

	public int getRequestType() {
		return requestType;
	}

	public void setRequestType(int requestType) {
		this.requestType = requestType;
	}

	public Date getRequestedDate() {
		return requestedDate;
	}

	public void setRequestedDate(Date requestedDate) {
		this.requestedDate = requestedDate;
	}

	public long getRequestedDirectIssue() {
		return requestedDirectIssue;
	}

	public void setRequestedDirectIssue(long requestedDirectIssue) {
		this.requestedDirectIssue = requestedDirectIssue;
	}

	public QualityGrade getRequestedGrade() {
		return requestedGrade;
	}

	public void setRequestedGrade(QualityGrade requestedGrade) {
		this.requestedGrade = requestedGrade;
	}

	public long getRequestedStock() {
		return requestedStock;
	}

	public void setRequestedStock(long requestedStock) {
		this.requestedStock = requestedStock;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public StockRoom getStockRoom() {
		return stockRoom;
	}

	public void setStockRoom(StockRoom stockRoom) {
		this.stockRoom = stockRoom;
	}

	public Supplier getSupplier() {
		return supplier;
	}

	public void setSupplier(Supplier supplier) {
		this.supplier = supplier;
	}

	public SupplierProduct getSupplierProduct() {
		return supplierProduct;
	}

	public void setSupplierProduct(SupplierProduct supplierProduct) {
		this.supplierProduct = supplierProduct;
	}

	public void setWorkOrderConnected(boolean workOrderConnected) {
		this.workOrderConnected = workOrderConnected;
	}

}
