/*
 * A persistent record that ties a quantity to one stock transaction and one work order line. It
 * only holds these values, so any check that the quantity fits the stock transaction is left to
 * the code that fills and stores it.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Work Order Stock Transaction, a persistent object of the garment area.
 */
public class WorkOrderStockTransaction extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private int quantity;
	private StockTransaction stockTransaction;
	private WorkOrderLine workOrderLine;

	public WorkOrderStockTransaction() {
		super();
	}

	public WorkOrderStockTransaction(long id) {
		super(id);
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public void setStockTransaction(StockTransaction stockTransaction) {
		this.stockTransaction = stockTransaction;
	}

	public void setWorkOrderLine(WorkOrderLine workOrderLine) {
		this.workOrderLine = workOrderLine;
	}

	public int getQuantity() {
		return quantity;
	}

	public StockTransaction getStockTransaction() {
		return stockTransaction;
	}

	public WorkOrderLine getWorkOrderLine() {
		return workOrderLine;
	}

}
