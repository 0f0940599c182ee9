/*
 * Extends Day with a char delivery type and a constructor that turns an existing Day into a
 * DeliveryDay carrying the same key and data.
 */
package obvatia.bl.customer;

/**
 * A day of the week on which is delivered, with the type of delivery.
 */
public class DeliveryDay extends Day
{
	private static final long serialVersionUID = 1L;

	/**
	 * Defaults to the char value 0, including after the copy constructor, which does not set it.
	 */
	private char deliveryType;

	public DeliveryDay()
	{
	}

	public DeliveryDay(long id)
	{
		super(id);
	}

	/**
	 * The delivery day of the day: its key, number, descriptions and flags.
	 */
	public DeliveryDay(Day day)
	{
		// Shares the route stop list of day rather than copying it. It leaves the per-language
		// codes empty, because allCodes is not copied. A null day throws NullPointerException.
		super(day.getID());
		setDayNumber(day.getDayNumber());
		setAllDescriptions(day.getAllDescriptions());
		setActiveInFuture(day.isActiveInFuture());
		setActiveCustomerDeliveryDay(day.isActiveCustomerDeliveryDay());
		setRouteStops(day.getRouteStops());
		setSystemUserID(day.getSystemUserID());
		setTimestamp(day.getTimestamp());
	}

	public char getDeliveryType()
	{
		return deliveryType;
	}

	public void setDeliveryType(char deliveryType)
	{
		this.deliveryType = deliveryType;
	}
}
