/*
 * Holds a grouped work-order requirement for a pick list: a product and size, a quantity, a work
 * order, a finishing method, a unique-coding flag and the list of work order line IDs it covers.
 */
package obvatia.bl.garment;

import java.util.ArrayList;
import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

/**
 * VCreate Pick List Rsc Woas, a persistent object of the garment area.
 */
public class VCreatePickListRscWoas extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private boolean codeUniquely;
	private FinishingMethod finishingMethod;
	private Product product;
	/**
	 * Stored as given and not checked against the number of work order line IDs.
	 */
	private int quantity;
	private SizeDefinition sizeDefinition;
	private WorkOrder workOrder;
	/**
	 * A raw ArrayList, so the element type is not checked at compile time. The setter stores the
	 * caller's list itself and the getter hands back that same list, so a change made on either
	 * side shows through.
	 */
	private ArrayList workOrderLineIDs;

	public VCreatePickListRscWoas() {
		super();
	}

	public VCreatePickListRscWoas(long id) {
		super(id);
	}

	public void setCodeUniquely(boolean codeUniquely) {
		this.codeUniquely = codeUniquely;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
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
