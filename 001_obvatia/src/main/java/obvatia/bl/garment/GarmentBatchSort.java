/*
 * A sort within a garment batch: a box number, a customer link, an int sorting value and a sort
 * string. It points to its GarmentBatch, and the batch may point back through
 * currentGarmentBatchSort. Both are plain fields, so a caller that changes one link sets the other
 * itself.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerLink;

/**
 * Garment Batch Sort, a persistent object of the garment area.
 */
public class GarmentBatchSort extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private int boxNumber;
	private CustomerLink customerLink;
	private GarmentBatch garmentBatch;
	private int garmentBatchSorting;
	private String sortString;

	public GarmentBatchSort() {
		super();
	}

	public GarmentBatchSort(long id) {
		super(id);
	}

	public void setBoxNumber(int boxNumber) {
		this.boxNumber = boxNumber;
	}

	public void setCustomerLink(CustomerLink customerLink) {
		this.customerLink = customerLink;
	}

	public void setGarmentBatch(GarmentBatch garmentBatch) {
		this.garmentBatch = garmentBatch;
	}

	public void setGarmentBatchSorting(int garmentBatchSorting) {
		this.garmentBatchSorting = garmentBatchSorting;
	}

	public void setSortString(String sortString) {
		this.sortString = sortString;
	}

	public int getBoxNumber() {
		return boxNumber;
	}

	public CustomerLink getCustomerLink() {
		return customerLink;
	}

	public GarmentBatch getGarmentBatch() {
		return garmentBatch;
	}

	public int getGarmentBatchSorting() {
		return garmentBatchSorting;
	}

	public String getSortString() {
		return sortString;
	}

}
