/*
 * Continuous laundry factory receipt multi-read; tags are read, shown and counted as in the
 * continuous inscan table.
 */
package obvatia.forms.scan;

/**
 * The tags read one by one in a continuous multi-read of the laundry factory receipt.
 */
public class MultiReadRFLContinuousBatchContentsTable extends MultiReadInscanContinuousBatchContentsTable {

	public MultiReadRFLContinuousBatchContentsTable() {
		super();
	}
}
