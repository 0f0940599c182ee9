/*
 * Shows an order a cleaning multi-read batch with the inscan table's columns and server query
 * unchanged; only the frame constructor is offered.
 */
package obvatia.forms.scan;

import java.awt.Frame;

/**
 * What a multi-read batch of the order a cleaning holds: per product and size the quantity read.
 */
public class MultiReadOACBatchContentsTable extends MultiReadInscanBatchContentsTable {

	public MultiReadOACBatchContentsTable(Frame f) {
		super(f);
	}
}
