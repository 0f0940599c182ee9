/*
 * Holds a customer's delivery scheme for the whole week as a DeliveryScheme whose route list is
 * handed in and read back whole, stored as the same reference.
 */
package obvatia.bl.customer;

import java.util.ArrayList;

public class CustomerDeliverySchemePerWeek extends DeliveryScheme
{
	private static final long serialVersionUID = 1L;

	private ArrayList allRoutes;

	public CustomerDeliverySchemePerWeek()
	{
	}

	public CustomerDeliverySchemePerWeek(long id)
	{
		super(id);
	}

	public ArrayList getAllRoutes()
	{
		return allRoutes;
	}

	public void setAllRoutes(ArrayList allRoutes)
	{
		this.allRoutes = allRoutes;
	}
}
