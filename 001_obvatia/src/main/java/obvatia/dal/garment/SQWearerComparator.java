/*
 * Sorts status quo wearer rows by distribution point ID, then wearer function ID, then by the
 * optional next comparator.
 */
package obvatia.dal.garment;

import java.util.Comparator;
import obvatia.bl.garment.SQWearer;

/**
 * Orders the wearer rows of a status quo by distribution point and then by wearer function (a
 * row without function first), so that a row is found by binary search on both. With a comparator
 * given, rows with the same distribution point and function are further ordered by it.
 */
public class SQWearerComparator implements Comparator<SQWearer> {

	private final Comparator<SQWearer> next;

	public SQWearerComparator(Comparator<SQWearer> next) {
		this.next = next;
	}

	public int compare(SQWearer a, SQWearer b) {
		int result = Long.compare(id(a.getDistributionPoint()), id(b.getDistributionPoint()));
		if (result == 0) {
			result = Long.compare(id(a.getWearerFunction()), id(b.getWearerFunction()));
		}
		if (result == 0 && next != null) {
			result = next.compare(a, b);
		}
		return result;
	}

	private static long id(obvatia.bl.PersistentObject po) {
		// A missing point or function counts as -1, so such rows sort before any row with an ID
		// above -1.
		return po == null ? -1L : po.getID();
	}
}
