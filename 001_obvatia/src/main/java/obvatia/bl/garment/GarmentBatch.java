package obvatia.bl.garment;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.PersistentObject;

/**
 * Garment Batch, a persistent object of the garment area.
 */
public class GarmentBatch extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String garmentBatchNumber;
	private ArrayList batchStatus;
	private GarmentBatchSort currentGarmentBatchSort;
	private Date deliveryDate;

	public GarmentBatch() {
		super();
	}

	public GarmentBatch(long id) {
		super(id);
	}

	public String getGarmentBatchNumber() {
		return garmentBatchNumber;
	}

	public ArrayList getBatchStatus() {
		return batchStatus;
	}

	public GarmentBatchSort getCurrentGarmentBatchSort() {
		return currentGarmentBatchSort;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setBatchStatus(ArrayList batchStatus) {
		this.batchStatus = batchStatus;
	}

	public void setCurrentGarmentBatchSort(GarmentBatchSort currentGarmentBatchSort) {
		this.currentGarmentBatchSort = currentGarmentBatchSort;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

}
