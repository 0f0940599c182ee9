/*
 * Holds one purchase requisition as a plain mutable record. Supplier terms, size, modifications,
 * delivery point, stock rooms, legal entity and a StockReservationPerGrade are held as references,
 * amounts and prices as doubles, and quantities and codes as ints. The accessors do no checks and
 * compute nothing, so fields such as qtyCalculated, qtyToOrder and recalcNeeded change only when a
 * caller sets them. Both constructors defer to PersistentObject.
 */
package obvatia.bl.garment;

import java.sql.Date;
import java.sql.Timestamp;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.LegalEntity;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.product.AggSupplierOrderingTerms;
import obvatia.bl.product.AggSupplierPriceTerms;
import obvatia.bl.product.AggSupplierProductSize;
import obvatia.bl.product.Modification;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.util.ABSDouble;

/**
 * Purchase Requisition, a persistent object of the garment area.
 */
public class PurchaseRequisition extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private AggSupplierProductSize aggSupplierProductSize;
	/**
	 * billToCompany and shipTo are int codes, while legalEntity and shipToStockroom are object
	 * references. Nothing here ties the ints to those references, so each must be set on its own.
	 */
	private int billToCompany;
	/**
	 * codeUniquely is a boolean and codeUniquelyBySupplier an int; they are stored separately, and
	 * neither one is derived from the other.
	 */
	private boolean codeUniquely;
	private int codeUniquelyBySupplier;
	/**
	 * The constructors do not fill these in; the timestamp stays null and the user stays 0 until a
	 * caller sets them.
	 */
	private Timestamp creationTimestamp;
	private long creationUser;
	private Customer customer;
	/**
	 * customerOwned is independent of the customer reference, so true with a null customer is
	 * accepted.
	 */
	private boolean customerOwned;
	private DeliveryPoint deliveryPoint;
	/**
	 * expectedDeliveryDate and requestedDeliveryDate are separate, and no ordering between them is
	 * checked.
	 */
	private Date expectedDeliveryDate;
	private LegalEntity legalEntity;
	/**
	 * Both linked-id fields hold their ids as single strings rather than lists; this class neither
	 * parses nor validates them, so any splitting is left to callers.
	 */
	private String linkedWOLEIDs;
	private String linkedWOLIDs;
	private Modification modification1;
	private Modification modification2;
	private Modification modification3;
	/**
	 * The amounts are not derived from purchasePrice and a quantity here. With a price of 2.5 and
	 * a qtyToOrder of 4, orderAmount keeps whatever was last set instead of becoming 10.0.
	 */
	private double orderAmount;
	private double orderAmountPlant;
	private int preWash;
	private int preWashBySupplier;
	private Product product;
	private int purchaseCategory;
	private double purchasePrice;
	/**
	 * qtyCalculated, qtyOnPOForReplenishment, qtyRequested and qtyToOrder are independent ints.
	 * Changing qtyRequested does not recompute qtyToOrder, and negative values are stored as
	 * given.
	 */
	private int qtyCalculated;
	private int qtyOnPOForReplenishment;
	private int qtyRequested;
	private int qtyToOrder;
	/**
	 * An int rather than a boolean, so any value is accepted; it defaults to 0.
	 */
	private int recalcNeeded;
	private Date requestedDeliveryDate;
	private QualityGrade requestedGrade;
	private int shipTo;
	private StockRoom shipToStockroom;
	private SizeDefinition sizeDefinition;
	private StockReservationPerGrade stockReservationPerGrade;
	private StockRoom stockRoom;
	private Supplier supplier;
	private AggSupplierOrderingTerms supplierOrderingTerms;
	private AggSupplierPriceTerms supplierPriceTerms;
	/**
	 * Not applied to any date here. For example, 14 days leaves expectedDeliveryDate exactly as it
	 * was last set.
	 */
	private int supplierdeliverydays;
	/**
	 * Typed as Object, so readers must cast whatever it holds.
	 */
	private Object tableModel;

	/**
	 * Leaves every reference null and every number 0 until setters are called.
	 */
	public PurchaseRequisition() {
		super();
	}

	public PurchaseRequisition(long id) {
		super(id);
	}

	public AggSupplierProductSize getAggSupplierProductSize() {
		return aggSupplierProductSize;
	}

	public void setAggSupplierProductSize(AggSupplierProductSize aggSupplierProductSize) {
		this.aggSupplierProductSize = aggSupplierProductSize;
	}

	public int getBillToCompany() {
		return billToCompany;
	}

	public void setBillToCompany(int billToCompany) {
		this.billToCompany = billToCompany;
	}

	public boolean isCodeUniquely() {
		return codeUniquely;
	}

	public void setCodeUniquely(boolean codeUniquely) {
		this.codeUniquely = codeUniquely;
	}

	public int getCodeUniquelyBySupplier() {
		return codeUniquelyBySupplier;
	}

	public void setCodeUniquelyBySupplier(int codeUniquelyBySupplier) {
		this.codeUniquelyBySupplier = codeUniquelyBySupplier;
	}

	public Timestamp getCreationTimestamp() {
		return creationTimestamp;
	}

	public void setCreationTimestamp(Timestamp creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public long getCreationUser() {
		return creationUser;
	}

	public void setCreationUser(long creationUser) {
		this.creationUser = creationUser;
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

	public DeliveryPoint getDeliveryPoint() {
		return deliveryPoint;
	}

	public void setDeliveryPoint(DeliveryPoint deliveryPoint) {
		this.deliveryPoint = deliveryPoint;
	}

	public Date getExpectedDeliveryDate() {
		return expectedDeliveryDate;
	}

	public void setExpectedDeliveryDate(Date expectedDeliveryDate) {
		this.expectedDeliveryDate = expectedDeliveryDate;
	}

	public LegalEntity getLegalEntity() {
		return legalEntity;
	}

	public void setLegalEntity(LegalEntity legalEntity) {
		this.legalEntity = legalEntity;
	}

	public String getLinkedWOLEIDs() {
		return linkedWOLEIDs;
	}

	public void setLinkedWOLEIDs(String linkedWOLEIDs) {
		this.linkedWOLEIDs = linkedWOLEIDs;
	}

	public String getLinkedWOLIDs() {
		return linkedWOLIDs;
	}

	public void setLinkedWOLIDs(String linkedWOLIDs) {
		this.linkedWOLIDs = linkedWOLIDs;
	}

	public Modification getModification1() {
		return modification1;
	}

	public void setModification1(Modification modification1) {
		this.modification1 = modification1;
	}

	public Modification getModification2() {
		return modification2;
	}

	public void setModification2(Modification modification2) {
		this.modification2 = modification2;
	}

	public Modification getModification3() {
		return modification3;
	}

	public void setModification3(Modification modification3) {
		this.modification3 = modification3;
	}

	public void setOrderAmount(double orderAmount) {
		this.orderAmount = orderAmount;
	}

	public void setOrderAmountPlant(double orderAmountPlant) {
		this.orderAmountPlant = orderAmountPlant;
	}

	public int getPreWash() {
		return preWash;
	}

	public void setPreWash(int preWash) {
		this.preWash = preWash;
	}

	public int getPreWashBySupplier() {
		return preWashBySupplier;
	}

	public void setPreWashBySupplier(int preWashBySupplier) {
		this.preWashBySupplier = preWashBySupplier;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public int getPurchaseCategory() {
		return purchaseCategory;
	}

	public void setPurchaseCategory(int purchaseCategory) {
		this.purchaseCategory = purchaseCategory;
	}

	public double getPurchasePrice() {
		return purchasePrice;
	}

	public void setPurchasePrice(double purchasePrice) {
		this.purchasePrice = purchasePrice;
	}

	public int getQtyCalculated() {
		return qtyCalculated;
	}

	public void setQtyCalculated(int qtyCalculated) {
		this.qtyCalculated = qtyCalculated;
	}

	public void setQtyOnPOForReplenishment(int qtyOnPOForReplenishment) {
		this.qtyOnPOForReplenishment = qtyOnPOForReplenishment;
	}

	public int getQtyRequested() {
		return qtyRequested;
	}

	public void setQtyRequested(int qtyRequested) {
		this.qtyRequested = qtyRequested;
	}

	public int getQtyToOrder() {
		return qtyToOrder;
	}

	public void setQtyToOrder(int qtyToOrder) {
		this.qtyToOrder = qtyToOrder;
	}

	public int getRecalcNeeded() {
		return recalcNeeded;
	}

	public void setRecalcNeeded(int recalcNeeded) {
		this.recalcNeeded = recalcNeeded;
	}

	public Date getRequestedDeliveryDate() {
		return requestedDeliveryDate;
	}

	public void setRequestedDeliveryDate(Date requestedDeliveryDate) {
		this.requestedDeliveryDate = requestedDeliveryDate;
	}

	public QualityGrade getRequestedGrade() {
		return requestedGrade;
	}

	public void setRequestedGrade(QualityGrade requestedGrade) {
		this.requestedGrade = requestedGrade;
	}

	public int getShipTo() {
		return shipTo;
	}

	public void setShipTo(int shipTo) {
		this.shipTo = shipTo;
	}

	public StockRoom getShipToStockroom() {
		return shipToStockroom;
	}

	public void setShipToStockroom(StockRoom shipToStockroom) {
		this.shipToStockroom = shipToStockroom;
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

	public Supplier getSupplier() {
		return supplier;
	}

	public void setSupplier(Supplier supplier) {
		this.supplier = supplier;
	}

	public AggSupplierOrderingTerms getSupplierOrderingTerms() {
		return supplierOrderingTerms;
	}

	public void setSupplierOrderingTerms(AggSupplierOrderingTerms supplierOrderingTerms) {
		this.supplierOrderingTerms = supplierOrderingTerms;
	}

	public AggSupplierPriceTerms getSupplierPriceTerms() {
		return supplierPriceTerms;
	}

	public void setSupplierPriceTerms(AggSupplierPriceTerms supplierPriceTerms) {
		this.supplierPriceTerms = supplierPriceTerms;
	}

	public int getSupplierdeliverydays() {
		return supplierdeliverydays;
	}

	public void setSupplierdeliverydays(int supplierdeliverydays) {
		this.supplierdeliverydays = supplierdeliverydays;
	}

	public Object getTableModel() {
		return tableModel;
	}

}
