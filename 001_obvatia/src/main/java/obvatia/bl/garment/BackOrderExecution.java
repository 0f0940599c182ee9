/*
 * Stores the shared back order execution data as a plain persistent bean. The supplier and the
 * aggregated supplier product size are what is ordered. The delivery point, ship-to code and
 * ship-to stock room say where it goes. Ordered and filled quantities, an error code, an execution
 * type and a sequence number record progress. The linked purchase order is held as a DTO.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.product.AggSupplierProductSize;
import obvatia.bl.product.Supplier;
import obvatia.dto.garment.DTOPurchaseOrderPriorityInfo;

/**
 * What a back order execution of a work order line (WOL) or of a line emblem (WOLE) has in
 * common: the supplier it is ordered from, where it is shipped, the quantities ordered and
 * filled and the purchase order it is linked to.
 */
public class BackOrderExecution extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private AggSupplierProductSize aggSupplierProductSize;
	private DeliveryPoint deliveryPoint;
	/**
	 * shipTo is an int code stored beside shipToStockroom and deliveryPoint; the class does not
	 * check that the code matches whichever reference is filled.
	 */
	private int shipTo;
	private StockRoom shipToStockroom;
	private Supplier supplier;
	/**
	 * An int code, not a company reference; defaults to 0.
	 */
	private int billToCompany;
	/**
	 * Defaults to 0 and is set only by callers; the class never raises or clears it.
	 */
	private int errorCode;
	private int executionType;
	/**
	 * Filled and ordered quantities are independent ints defaulting to 0; nothing here stops
	 * filled exceeding ordered, so for instance 5 filled of 3 ordered is stored as given.
	 */
	private int quantityFilled;
	private int quantityOrdered;
	private int sequenceNumber;
	/**
	 * A DTO held inside a persistent object; null until a purchase order is linked.
	 */
	private DTOPurchaseOrderPriorityInfo linkedPurchaseOrder;

	public BackOrderExecution() {
		super();
	}

	public BackOrderExecution(long id) {
		super(id);
	}

	public AggSupplierProductSize getAggSupplierProductSize() {
		return aggSupplierProductSize;
	}

	public void setAggSupplierProductSize(AggSupplierProductSize aggSupplierProductSize) {
		this.aggSupplierProductSize = aggSupplierProductSize;
	}

	public DeliveryPoint getDeliveryPoint() {
		return deliveryPoint;
	}

	public void setDeliveryPoint(DeliveryPoint deliveryPoint) {
		this.deliveryPoint = deliveryPoint;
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

	public Supplier getSupplier() {
		return supplier;
	}

	public void setSupplier(Supplier supplier) {
		this.supplier = supplier;
	}

	public int getBillToCompany() {
		return billToCompany;
	}

	public void setBillToCompany(int billToCompany) {
		this.billToCompany = billToCompany;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getExecutionType() {
		return executionType;
	}

	public void setExecutionType(int executionType) {
		this.executionType = executionType;
	}

	public int getQuantityFilled() {
		return quantityFilled;
	}

	public void setQuantityFilled(int quantityFilled) {
		this.quantityFilled = quantityFilled;
	}

	public int getQuantityOrdered() {
		return quantityOrdered;
	}

	public void setQuantityOrdered(int quantityOrdered) {
		this.quantityOrdered = quantityOrdered;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public DTOPurchaseOrderPriorityInfo getLinkedPurchaseOrder() {
		return linkedPurchaseOrder;
	}

	public void setLinkedPurchaseOrder(DTOPurchaseOrderPriorityInfo linkedPurchaseOrder) {
		this.linkedPurchaseOrder = linkedPurchaseOrder;
	}
}
