/*
 * Carries a product with its size definition, quality grade and quantity, tied to a work order and
 * a list of work order line IDs, together with two stock room IDs, a stock type code, a
 * reservation per grade and an int marker. It holds these values side by side and computes
 * nothing. Each setter replaces one field and leaves the others as they were. Getters return the
 * stored value or reference unchanged. Until a setter runs, numbers read 0 and references read
 * null.
 */
package obvatia.bl.garment;

import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * VCreate Pick List Rsc Wops, a persistent object of the garment area.
 */
public class VCreatePickListRscWops extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Kept as an int rather than a boolean, so any int value can be stored; it reads 0 until
	 * setDelFromActive runs.
	 */
	private int delFromActive;
	private Product product;
	private QualityGrade qualityGrade;
	private int quantity;
	private SizeDefinition sizeDefinition;
	private StockReservationPerGrade stockReservationPerGrade;
	private int stockType;
	/**
	 * Stock rooms are referenced by plain long IDs here, not by objects, so nothing resolves or
	 * checks them; both start at 0.
	 */
	private long stockroom_id;
	private long truckstockroom_id;
	private WorkOrder workOrder;
	/**
	 * Raw ArrayList, so the element type is not checked at compile time. The getter hands out this
	 * same list, so adding to or removing from it changes this object's state.
	 */
	private ArrayList workOrderLineIDs;

	public VCreatePickListRscWops() {
		super();
	}

	public VCreatePickListRscWops(long id) {
		// Forwards the ID to PersistentObject; every other field keeps its default until set.
		super(id);
	}

	public int getDelFromActive() {
		return delFromActive;
	}

	public void setDelFromActive(int delFromActive) {
		this.delFromActive = delFromActive;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public QualityGrade getQualityGrade() {
		return qualityGrade;
	}

	public void setQualityGrade(QualityGrade qualityGrade) {
		this.qualityGrade = qualityGrade;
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

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public void setStockReservationPerGrade(StockReservationPerGrade stockReservationPerGrade) {
		this.stockReservationPerGrade = stockReservationPerGrade;
	}

	public void setStockType(int stockType) {
		this.stockType = stockType;
	}

	public void setStockroom_id(long stockroom_id) {
		this.stockroom_id = stockroom_id;
	}

	public void setTruckstockroom_id(long truckstockroom_id) {
		this.truckstockroom_id = truckstockroom_id;
	}

	public WorkOrder getWorkOrder() {
		return workOrder;
	}

	public void setWorkOrder(WorkOrder workOrder) {
		this.workOrder = workOrder;
	}

	public ArrayList getWorkOrderLineIDs() {
		return workOrderLineIDs;
	}

	public void setWorkOrderLineIDs(ArrayList workOrderLineIDs) {
		this.workOrderLineIDs = workOrderLineIDs;
	}

}
