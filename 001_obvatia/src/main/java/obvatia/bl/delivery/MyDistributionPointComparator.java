/*
 * Both arguments are cast to DistributionPoint, so sorting a collection that holds any other type
 * throws ClassCastException.
 */
package obvatia.bl.delivery;

import java.io.Serializable;
import java.util.Comparator;

import obvatia.bl.customer.DistributionPoint;

/**
 * Orders distribution points by their combined transportation number, ascending.
 */
public class MyDistributionPointComparator implements Comparator, Serializable {
	private static final long serialVersionUID = 1L;

	@Override
	public int compare(Object o1, Object o2) {
		DistributionPoint dp1 = (DistributionPoint) o1;
		DistributionPoint dp2 = (DistributionPoint) o2;
		// Integer.compare avoids the overflow of subtracting: Integer.MIN_VALUE against 1 gives
		// -1, where the difference would wrap to a positive number.
		return Integer.compare(dp1.getCombinedTransportationNr(), dp2.getCombinedTransportationNr());
	}
}
