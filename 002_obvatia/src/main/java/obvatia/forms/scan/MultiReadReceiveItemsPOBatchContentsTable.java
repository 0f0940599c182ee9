/*
 * Reuses the pool direct issue table unchanged. Its header shows the purchase order number because
 * fillHeaderInfo falls back to PO_NUMBER when no work order number is given.
 */
package obvatia.forms.scan;

import java.awt.Frame;

/**
 * The ID codes read when the items of a purchase order line are received by multi-read: the
 * purchase order is shown in the header, with how many are to be received and how many were
 * accepted.
 */
public class MultiReadReceiveItemsPOBatchContentsTable extends MultiReadDirectIssuePoolBatchContentsTable {

	public MultiReadReceiveItemsPOBatchContentsTable(Frame f) {
		super(f);
	}
}
