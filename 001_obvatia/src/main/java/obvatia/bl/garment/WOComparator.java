/*
 * Comparator for sorting work orders, where each key is consulted only when every earlier key
 * ties.
 */
package obvatia.bl.garment;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders work orders for the stock checks: by priority (lower sequence first), then by needed
 * date, then by work order number.
 */
public class WOComparator implements Comparator<Object>, Serializable {

	private static final long serialVersionUID = 1L;

	public int compare(Object o1, Object o2) {
		// Arguments that are not WorkOrder instances throw ClassCastException here.
		WorkOrder wo1 = (WorkOrder) o1;
		WorkOrder wo2 = (WorkOrder) o2;
		// A missing priority counts as Integer.MAX_VALUE, so such orders sort after every
		// prioritized one; for example, sequence 2 against no priority returns -1.
		int p1 = (wo1.getOrderPriority() != null) ? wo1.getOrderPriority().getSequenceNumber() : Integer.MAX_VALUE;
		int p2 = (wo2.getOrderPriority() != null) ? wo2.getOrderPriority().getSequenceNumber() : Integer.MAX_VALUE;
		if (p1 != p2) {
			return (p1 < p2) ? -1 : 1;
		}
		// Dates decide only when both are present. If either is null, the comparison falls
		// straight through to the work order number.
		if (wo1.getNeededDate() != null && wo2.getNeededDate() != null) {
			int c = wo1.getNeededDate().compareTo(wo2.getNeededDate());
			if (c != 0) {
				return c;
			}
		}
		return Long.compare(wo1.getWorkOrderNumber(), wo2.getWorkOrderNumber());
	}
}
