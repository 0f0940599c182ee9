/*
 * Holds one customer's delivery scheme for a single day on top of DeliveryScheme: the customer
 * key, the day, an active flag and the route stops gathered through addRoute.
 */
package obvatia.bl.customer;

import java.util.ArrayList;
import obvatia.bl.delivery.RouteStop;

/**
 * A delivery scheme of a customer on a day of the week.
 */
public class CustomerDeliveryScheme extends DeliveryScheme
{
	private static final long serialVersionUID = 1L;

	private long customerID;
	private Day day;
	private boolean active;
	private ArrayList allRoutes;

	public CustomerDeliveryScheme()
	{
	}

	public CustomerDeliveryScheme(long id)
	{
		super(id);
	}

	public long getCustomerID()
	{
		return customerID;
	}

	public void setCustomerID(long customerID)
	{
		this.customerID = customerID;
	}

	public Day getDay()
	{
		return day;
	}

	public void setDay(Day day)
	{
		this.day = day;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public ArrayList getAllRoutes()
	{
		return allRoutes;
	}

	// answers of the check on removing the last delivery day of a kind
	public static final int LAST_DAY_FOR_GARMENTS = 2;
	public static final int LAST_DAY_FOR_RESIDENTIAL = 3;

	public void addRoute(RouteStop routeStop)
	{
		// The list is made only when the first stop arrives, so getAllRoutes returns null until
		// addRoute has run once; stops keep the order they were added in and duplicates are not
		// checked.
		if (allRoutes == null)
			allRoutes = new ArrayList();
		allRoutes.add(routeStop);
	}
}
