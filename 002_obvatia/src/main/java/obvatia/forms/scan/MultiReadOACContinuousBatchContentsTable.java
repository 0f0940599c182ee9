/*
 * Continuous multi-read of the order a cleaning, reading, showing and counting tags exactly as the
 * continuous inscan table does.
 */
package obvatia.forms.scan;

/**
 * The tags read one by one in a continuous multi-read of the order a cleaning.
 */
public class MultiReadOACContinuousBatchContentsTable extends MultiReadInscanContinuousBatchContentsTable {

	public MultiReadOACContinuousBatchContentsTable() {
		super();
	}
}
