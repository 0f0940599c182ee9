/*
 * Comparator for work order lines keyed on two long IDs, where -1 is used whenever a link is
 * absent.
 */
package obvatia.bl.garment;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders work order lines for the direct purchase orders: by supplier, then by the processing
 * stock room of the work order, so that the lines of one purchase order follow each other.
 */
public class WOLApparelCenterComparator implements Comparator<Object>, Serializable {

	private static final long serialVersionUID = 1L;

	public int compare(Object o1, Object o2) {
		WorkOrderLine l1 = (WorkOrderLine) o1;
		WorkOrderLine l2 = (WorkOrderLine) o2;
		// A line without a default supplier gets -1 and sorts before suppliers with higher IDs;
		// for example, -1 against 7 gives a negative result.
		long s1 = (l1.getDefaultSupplier() != null) ? l1.getDefaultSupplier().getID() : -1L;
		long s2 = (l2.getDefaultSupplier() != null) ? l2.getDefaultSupplier().getID() : -1L;
		if (s1 != s2) {
			// Long.compare avoids the overflow that subtracting two longs could cause.
			return Long.compare(s1, s2);
		}
		return Long.compare(stockRoomID(l1), stockRoomID(l2));
	}

	private static long stockRoomID(WorkOrderLine line) {
		// Either a missing work order or a missing processing stock room yields -1, so such lines
		// come first among the lines of the same supplier.
		if (line.getWorkOrder() == null || line.getWorkOrder().getProcessingStockRoom() == null) {
			return -1L;
		}
		return line.getWorkOrder().getProcessingStockRoom().getID();
	}
}
