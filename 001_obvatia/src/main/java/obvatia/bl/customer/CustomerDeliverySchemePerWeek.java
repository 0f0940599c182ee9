package obvatia.bl.customer;

import java.util.ArrayList;

public class CustomerDeliverySchemePerWeek extends DeliveryScheme
{
	private static final long serialVersionUID = 1L;

	private int allDays;
	private ArrayList allRoutes;

	public CustomerDeliverySchemePerWeek()
	{
	}

	public CustomerDeliverySchemePerWeek(long id)
	{
		super(id);
	}

	public int getAllDays()
	{
		return allDays;
	}

	public ArrayList getAllRoutes()
	{
		return allRoutes;
	}
}
