/*
 * A garment batch record: its number, an int status, a delivery date and the batch sort currently
 * in use. GarmentBatchSort and GarmentBatchScan point back to a batch, while
 * currentGarmentBatchSort points forward to one sort. These are plain fields, and no setter
 * updates the other side.
 */
package obvatia.bl.garment;

import java.sql.Date;
import obvatia.bl.PersistentObject;

/**
 * Garment Batch, a persistent object of the garment area.
 */
public class GarmentBatch extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private long garmentBatchNumber;
	private int batchStatus;
	private GarmentBatchSort currentGarmentBatchSort;
	private Date deliveryDate;

	public GarmentBatch() {
		super();
	}

	public GarmentBatch(long id) {
		super(id);
	}

	public long getGarmentBatchNumber() {
		return garmentBatchNumber;
	}

	public int getBatchStatus() {
		return batchStatus;
	}

	public GarmentBatchSort getCurrentGarmentBatchSort() {
		return currentGarmentBatchSort;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setGarmentBatchNumber(long garmentBatchNumber) {
		this.garmentBatchNumber = garmentBatchNumber;
	}

	public void setBatchStatus(int batchStatus) {
		this.batchStatus = batchStatus;
	}

	public void setCurrentGarmentBatchSort(GarmentBatchSort currentGarmentBatchSort) {
		this.currentGarmentBatchSort = currentGarmentBatchSort;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

}
