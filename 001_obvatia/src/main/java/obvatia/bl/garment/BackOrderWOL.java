/*
 * A back order raised against a WorkOrderLine for a quantity, tied to a StockReservationPerGrade.
 * It exposes a list of its executions, which are BackOrderExecutionWOL objects that point back
 * here through getBackOrderWOL.
 */
package obvatia.bl.garment;

import java.util.ArrayList;
import obvatia.bl.PersistentObject;

/**
 * Back Order WOL, a persistent object of the garment area.
 */
public class BackOrderWOL extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Raw ArrayList, so elements come back as Object and need a cast. No constructor creates it,
	 * so it stays null until the field is filled.
	 */
	private ArrayList backOrderExecutionList;
	/**
	 * Stored as given: zero or negative values are not rejected.
	 */
	private int quantity;
	private StockReservationPerGrade stockReservationPerGrade;
	private WorkOrderLine workOrderLine;

	public BackOrderWOL() {
		super();
	}

	public BackOrderWOL(long id) {
		super(id);
	}

	public ArrayList getBackOrderExecutionList() {
		return backOrderExecutionList;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public StockReservationPerGrade getStockReservationPerGrade() {
		return stockReservationPerGrade;
	}

	public void setStockReservationPerGrade(StockReservationPerGrade stockReservationPerGrade) {
		this.stockReservationPerGrade = stockReservationPerGrade;
	}

	public WorkOrderLine getWorkOrderLine() {
		return workOrderLine;
	}

	public void setWorkOrderLine(WorkOrderLine workOrderLine) {
		this.workOrderLine = workOrderLine;
	}

}
