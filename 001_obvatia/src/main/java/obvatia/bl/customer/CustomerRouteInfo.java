/*
 * Holds a free-text route description for a customer as a persistent object; the description stays
 * null until setRouteDescription is called.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CustomerRouteInfo extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private String routeDescription;

	public CustomerRouteInfo()
	{
	}

	public CustomerRouteInfo(long id)
	{
		super(id);
	}

	public String getRouteDescription()
	{
		return routeDescription;
	}

	public void setRouteDescription(String routeDescription)
	{
		this.routeDescription = routeDescription;
	}
}
