package obvatia.bl.customer;

import java.util.ArrayList;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.delivery.RouteStop;

public class CustomerDeliveryScheme extends PersistentObjectDesc
{
	private static final long serialVersionUID = 1L;

	private String code;
	private int frequency;
	private int offsetWeek;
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

	public String getCode()
	{
		return code;
	}

	public void setCode(String code)
	{
		this.code = code;
	}

	public int getFrequency()
	{
		return frequency;
	}

	public void setFrequency(int frequency)
	{
		this.frequency = frequency;
	}

	public int getOffsetWeek()
	{
		return offsetWeek;
	}

	public void setOffsetWeek(int offsetWeek)
	{
		this.offsetWeek = offsetWeek;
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
		if (allRoutes == null)
			allRoutes = new ArrayList();
		allRoutes.add(routeStop);
	}
}
