/*
 * One scan of a unique item in a garment batch: the batch, the batch sort it belongs to, an int
 * scan type and a delivery date. GarmentMgr.getNumberOfScans counts scans per batch and scan type.
 * getLastOpenBatchForItem finds a batch by unique item ID through the scan delegate.
 */
package obvatia.bl.garment;

import java.sql.Date;
import obvatia.bl.PersistentObject;
import obvatia.bl.scan.UniqueItem;

/**
 * Garment Batch Scan, a persistent object of the garment area.
 */
public class GarmentBatchScan extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private Date deliveryDate;
	private GarmentBatch garmentBatch;
	private GarmentBatchSort garmentBatchSort;
	/**
	 * Compared as a plain int by the scan count; this class sets no range on it.
	 */
	private int scanType;
	private UniqueItem uniqueItem;

	public GarmentBatchScan() {
		super();
	}

	public GarmentBatchScan(long id) {
		super(id);
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public void setGarmentBatch(GarmentBatch garmentBatch) {
		this.garmentBatch = garmentBatch;
	}

	public void setGarmentBatchSort(GarmentBatchSort garmentBatchSort) {
		this.garmentBatchSort = garmentBatchSort;
	}

	public void setScanType(int scanType) {
		this.scanType = scanType;
	}

	public void setUniqueItem(UniqueItem uniqueItem) {
		this.uniqueItem = uniqueItem;
	}

	public GarmentBatch getGarmentBatch() {
		return garmentBatch;
	}

	public GarmentBatchSort getGarmentBatchSort() {
		return garmentBatchSort;
	}

	public int getScanType() {
		return scanType;
	}

	public UniqueItem getUniqueItem() {
		return uniqueItem;
	}

}
