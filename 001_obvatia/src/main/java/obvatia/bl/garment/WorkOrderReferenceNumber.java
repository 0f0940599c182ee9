/*
 * A persistent work order reference: a numeric reference number with a description. The status
 * control shows both, the number as a Long and the description as it is, and shows nothing when a
 * work order has no reference.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

/**
 * Work Order Reference Number, a persistent object of the garment area.
 */
public class WorkOrderReferenceNumber extends PersistentObject {

	private static final long serialVersionUID = 1L;
	private String description;
	private long referenceNumber;


	public WorkOrderReferenceNumber() {
		super();
	}

	public WorkOrderReferenceNumber(long id) {
		super(id);
	}

	public String getDescription() {
		return description;
	}

	public long getReferenceNumber() {
		return referenceNumber;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setReferenceNumber(long referenceNumber) {
		this.referenceNumber = referenceNumber;
	}

}
