/*
 * The WOLE counterpart of BackOrderWOL: a back order raised against a WorkOrderLineEmblem rather
 * than a WorkOrderLine. It carries a quantity, a StockReservationPerGrade and a list of
 * BackOrderExecutionWOLE objects that point back here.
 */
package obvatia.bl.garment;

import java.util.ArrayList;
import obvatia.bl.PersistentObject;

/**
 * Back Order WOLE, a persistent object of the garment area.
 */
public class BackOrderWOLE extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Raw ArrayList, so elements come back as Object and need a cast. No constructor creates it,
	 * so it is null until filled.
	 */
	private ArrayList backOrderExecutionWOLEList;
	private int quantity;
	private StockReservationPerGrade stockReservationPerGrade;
	/**
	 * Takes the place of BackOrderWOL's WorkOrderLine.
	 */
	private WorkOrderLineEmblem workOrderLineEmblem;

	public BackOrderWOLE() {
		super();
	}

	public BackOrderWOLE(long id) {
		super(id);
	}

	public ArrayList getBackOrderExecutionWOLEList() {
		return backOrderExecutionWOLEList;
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

	public WorkOrderLineEmblem getWorkOrderLineEmblem() {
		return workOrderLineEmblem;
	}

	public void setWorkOrderLineEmblem(WorkOrderLineEmblem workOrderLineEmblem) {
		this.workOrderLineEmblem = workOrderLineEmblem;
	}

}
