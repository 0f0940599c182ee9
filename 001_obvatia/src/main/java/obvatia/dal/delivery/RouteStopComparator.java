/*
 * Compares route stops first by stop number, always ascending, and then by customer number in the
 * direction that sortAsc gives.
 */
package obvatia.dal.delivery;

import java.io.Serializable;
import java.util.Comparator;

import obvatia.bl.delivery.RouteStop;

/**
 * Orders the route stops of a route control the way the invoicing selection of PDRouteStop does
 * in SQL: by stop number ascending, then by customer number, ascending or descending as sortAsc
 * says.
 */
public class RouteStopComparator implements Comparator<RouteStop>, Serializable {
	private static final long serialVersionUID = 1L;

	private final boolean sortAsc;

	/**
	 * @param pdRouteStop the delegate whose stops are sorted
	 * @param sortAsc true to sort the customer numbers ascending
	 */
	public RouteStopComparator(PDRouteStop pdRouteStop, boolean sortAsc) {
		this.sortAsc = sortAsc;
	}

	@Override
	public int compare(RouteStop rs1, RouteStop rs2) {
		int result = Integer.compare(rs1.getStopNumber(), rs2.getStopNumber());
		if (result != 0) {
			return result;
		}
		// A stop without a customer counts as customer number 0, so it sorts first when ascending
		// and last when descending.
		long cust1 = rs1.getCustomer() == null ? 0 : rs1.getCustomer().getNumber();
		long cust2 = rs2.getCustomer() == null ? 0 : rs2.getCustomer().getNumber();
		result = Long.compare(cust1, cust2);
		// Only the customer comparison is reversed. For stops 2/cust 9 and 2/cust 4 with sortAsc
		// false, the result is -(1), so 9 comes before 4.
		return sortAsc ? result : -result;
	}
}
