/*
 * A persistent record of one item scanned into a cleanroom batch. It holds the item, the scans
 * that brought it in and out, its weight, the workstation that scanned it, the customer container
 * text, and the batch customer and sterilization run it belongs to. It only holds references, and
 * nothing sets or checks them together.
 */
package obvatia.bl.ors;

import obvatia.bl.scan.UniqueORPack;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.UniqueItem;

import obvatia.bl.PersistentObject;

public class CleanroomBatchContent extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public CleanroomBatchContent() {
		super();
	}

	public CleanroomBatchContent(long id) {
		this();
		setID(id);
	}

	/**
	 * Held next to the batch customer, which has a batch of its own. Nothing keeps the two equal,
	 * so both have to be set to the same batch.
	 */
	private CleanroomBatch cleanroomBatch;
	private UniqueItem uniqueItem;
	private Scan inscanRecord;
	/**
	 * A Scan separate from the in-scan; the two are never compared here, and either can be null
	 * until it is set.
	 */
	private Scan outscanRecord;
	private double productWeight;
	private CleanroomBatchCustomer cleanroomBatchCustomer;
	private String customerContainer;
	private Workstation scanningWorkstation;
	private SterilizationRun sterilizationRun;

	public CleanroomBatch getCleanroomBatch() {
		return cleanroomBatch;
	}

	public void setCleanroomBatch(CleanroomBatch cleanroomBatch) {
		this.cleanroomBatch = cleanroomBatch;
	}

	public UniqueItem getUniqueItem() {
		return uniqueItem;
	}

	public void setUniqueItem(UniqueItem uniqueItem) {
		this.uniqueItem = uniqueItem;
	}

	public Scan getInscanRecord() {
		return inscanRecord;
	}

	public void setInscanRecord(Scan inscanRecord) {
		this.inscanRecord = inscanRecord;
	}

	public Scan getOutscanRecord() {
		return outscanRecord;
	}

	public void setOutscanRecord(Scan outscanRecord) {
		this.outscanRecord = outscanRecord;
	}

	public double getProductWeight() {
		return productWeight;
	}

	public void setProductWeight(double productWeight) {
		this.productWeight = productWeight;
	}

	public CleanroomBatchCustomer getCleanroomBatchCustomer() {
		return cleanroomBatchCustomer;
	}

	public void setCleanroomBatchCustomer(CleanroomBatchCustomer cleanroomBatchCustomer) {
		this.cleanroomBatchCustomer = cleanroomBatchCustomer;
	}

	public String getCustomerContainer() {
		return customerContainer;
	}

	public void setCustomerContainer(String customerContainer) {
		this.customerContainer = customerContainer;
	}

	public Workstation getScanningWorkstation() {
		return scanningWorkstation;
	}

	public void setScanningWorkstation(Workstation scanningWorkstation) {
		this.scanningWorkstation = scanningWorkstation;
	}

	public SterilizationRun getSterilizationRun() {
		return sterilizationRun;
	}

	public void setSterilizationRun(SterilizationRun sterilizationRun) {
		this.sterilizationRun = sterilizationRun;
	}

}
