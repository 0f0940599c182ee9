/*
 * Holds one row of a pick-list candidate: a work order and its line with the customer, product,
 * size, quality grade, stock room and reservation row, plus a quantity and three summed stock
 * quantities. The object only carries values that its filler sets and derives nothing itself, so
 * totals and flags have to be set consistently by whoever fills it.
 */
package obvatia.bl.garment;

import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * VCreate Pick List, a persistent object of the garment area.
 */
public class VCreatePickList extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Customer customer;
	private boolean customerOwned;
	/**
	 * The flag and enoughQtyValue are set separately and never derived from each other or from the
	 * sums below, so they can disagree.
	 */
	private boolean enoughQty;
	private int enoughQtyValue;
	/**
	 * Origin and stock type are unchecked ints whose codes are not defined in this class.
	 */
	private int origin;
	private Product product;
	private QualityGrade qualityGrade;
	private int quantity;
	private SizeDefinition sizeDefinition;
	private StockReservationPerGrade stockReservationPerGrade;
	private StockRoom stockRoom;
	private int stockType;
	/**
	 * Three separate sums for non-unique, unique and unique-with-modifications stock. The class
	 * neither adds them up nor compares them with quantity.
	 */
	private int sumQuantityNonUnique;
	private int sumQuantityUnique;
	private int sumQuantityUniqueWithModifications;
	/**
	 * The work order and its line are set independently; nothing checks that the line belongs to
	 * the order.
	 */
	private WorkOrder workOrder;
	private WorkOrderLine workOrderLine;

	public VCreatePickList() {
		super();
	}

	public VCreatePickList(long id) {
		super(id);
	}

	public Customer getCustomer() {
		return customer;
	}

	public boolean isCustomerOwned() {
		return customerOwned;
	}

	/**
	 * Read with get rather than is, unlike isCustomerOwned, so code that reads the flag must call
	 * getEnoughQty.
	 */
	public boolean getEnoughQty() {
		return enoughQty;
	}

	public void setEnoughQty(boolean enoughQty) {
		this.enoughQty = enoughQty;
	}

	public int getEnoughQtyValue() {
		return enoughQtyValue;
	}

	public void setEnoughQtyValue(int enoughQtyValue) {
		this.enoughQtyValue = enoughQtyValue;
	}

	public int getOrigin() {
		return origin;
	}

	public Product getProduct() {
		return product;
	}

	public QualityGrade getQualityGrade() {
		return qualityGrade;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public StockReservationPerGrade getStockReservationPerGrade() {
		return stockReservationPerGrade;
	}

	public StockRoom getStockRoom() {
		return stockRoom;
	}

	public int getStockType() {
		return stockType;
	}

	public int getSumQuantityNonUnique() {
		return sumQuantityNonUnique;
	}

	public int getSumQuantityUnique() {
		return sumQuantityUnique;
	}

	public int getSumQuantityUniqueWithModifications() {
		return sumQuantityUniqueWithModifications;
	}

	public WorkOrder getWorkOrder() {
		return workOrder;
	}

	public WorkOrderLine getWorkOrderLine() {
		return workOrderLine;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public void setCustomerOwned(boolean customerOwned) {
		this.customerOwned = customerOwned;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public void setQualityGrade(QualityGrade qualityGrade) {
		this.qualityGrade = qualityGrade;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public void setStockReservationPerGrade(StockReservationPerGrade stockReservationPerGrade) {
		this.stockReservationPerGrade = stockReservationPerGrade;
	}

	public void setStockRoom(StockRoom stockRoom) {
		this.stockRoom = stockRoom;
	}

	public void setStockType(int stockType) {
		this.stockType = stockType;
	}

	public void setSumQuantityNonUnique(int sumQuantityNonUnique) {
		this.sumQuantityNonUnique = sumQuantityNonUnique;
	}

	public void setSumQuantityUnique(int sumQuantityUnique) {
		this.sumQuantityUnique = sumQuantityUnique;
	}

	public void setSumQuantityUniqueWithModifications(int sumQuantityUniqueWithModifications) {
		this.sumQuantityUniqueWithModifications = sumQuantityUniqueWithModifications;
	}

	public void setWorkOrder(WorkOrder workOrder) {
		this.workOrder = workOrder;
	}

	public void setWorkOrderLine(WorkOrderLine workOrderLine) {
		this.workOrderLine = workOrderLine;
	}

}
