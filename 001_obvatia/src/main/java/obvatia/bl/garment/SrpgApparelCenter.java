/*
 * Gathers, for a product and size in a stock room, the physical, reserved and ordered quantities,
 * together with the stock definition and grade reservation they relate to. It also holds the
 * supplier, the buyer code and the work order with its lines. Every method only stores or returns
 * a field, so totals such as sumWolOrdered are set from outside rather than computed here.
 */
package obvatia.bl.garment;

import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;

/**
 * Srpg Apparel Center, a persistent object of the garment area.
 */
public class SrpgApparelCenter extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String buyerCode;
	private boolean existPurchaseOrderLine;
	private Product product;
	/**
	 * Quantities are longs that default to 0; nothing here checks that the reserved quantity stays
	 * within physical stock, so qtyReserved 8 with qtyPhysicalOnStock 5 is stored as is.
	 */
	private long qtyOrdererd;
	private long qtyPhysicalOnStock;
	private long qtyReserved;
	private SizeDefinition sizeDefinition;
	/**
	 * The stock definition and the grade reservation are set separately, and setting one does not
	 * change the other, although StockReservationPerGrade has a stockDefinitionPerItem of its own;
	 * callers keep them matching.
	 */
	private StockDefinitionPerItem stockDefinitionPerItem;
	private StockReservationPerGrade stockReservationPerGrade;
	private StockRoom stockRoom;
	private long sumWolOrdered;
	private Supplier supplier;
	private WorkOrder workOrder;
	/**
	 * Raw ArrayList, null until set; getWorkOrderLines returns that same list, so adding or
	 * removing through it changes this object.
	 */
	private ArrayList workOrderLines;
	private String workOrderNumbersForLog;

	public SrpgApparelCenter() {
		super();
	}

	public SrpgApparelCenter(long id) {
		super(id);
	}

	public String getBuyerCode() {
		return buyerCode;
	}

	public void setBuyerCode(String buyerCode) {
		this.buyerCode = buyerCode;
	}

	public void setExistPurchaseOrderLine(boolean existPurchaseOrderLine) {
		this.existPurchaseOrderLine = existPurchaseOrderLine;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public long getQtyOrdererd() {
		return qtyOrdererd;
	}

	public void setQtyOrdererd(long qtyOrdererd) {
		this.qtyOrdererd = qtyOrdererd;
	}

	public long getQtyPhysicalOnStock() {
		return qtyPhysicalOnStock;
	}

	public void setQtyPhysicalOnStock(long qtyPhysicalOnStock) {
		this.qtyPhysicalOnStock = qtyPhysicalOnStock;
	}

	public long getQtyReserved() {
		return qtyReserved;
	}

	public void setQtyReserved(long qtyReserved) {
		this.qtyReserved = qtyReserved;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public StockDefinitionPerItem getStockDefinitionPerItem() {
		return stockDefinitionPerItem;
	}

	public void setStockDefinitionPerItem(StockDefinitionPerItem stockDefinitionPerItem) {
		this.stockDefinitionPerItem = stockDefinitionPerItem;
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

	/**
	 * Kept apart from qtyOrdererd; no code here relates the two.
	 */
	public long getSumWolOrdered() {
		return sumWolOrdered;
	}

	public void setSumWolOrdered(long sumWolOrdered) {
		this.sumWolOrdered = sumWolOrdered;
	}

	public Supplier getSupplier() {
		return supplier;
	}

	public void setSupplier(Supplier supplier) {
		this.supplier = supplier;
	}

	public WorkOrder getWorkOrder() {
		return workOrder;
	}

	public void setWorkOrder(WorkOrder workOrder) {
		this.workOrder = workOrder;
	}

	public ArrayList getWorkOrderLines() {
		return workOrderLines;
	}

	public void setWorkOrderLines(ArrayList workOrderLines) {
		this.workOrderLines = workOrderLines;
	}

	public String getWorkOrderNumbersForLog() {
		return workOrderNumbersForLog;
	}

	public void setWorkOrderNumbersForLog(String workOrderNumbersForLog) {
		this.workOrderNumbersForLog = workOrderNumbersForLog;
	}

}
