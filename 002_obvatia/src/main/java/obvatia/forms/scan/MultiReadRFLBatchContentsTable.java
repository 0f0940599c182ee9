/*
 * Laundry factory receipt batch with the inscan table's product and size rows, query and columns
 * unchanged.
 */
package obvatia.forms.scan;

import java.awt.Frame;

/**
 * What a multi-read batch of the laundry factory receipt (items received from the laundry) holds: per product and size the quantity read.
 */
public class MultiReadRFLBatchContentsTable extends MultiReadInscanBatchContentsTable {

	public MultiReadRFLBatchContentsTable(Frame f) {
		super(f);
	}
}
