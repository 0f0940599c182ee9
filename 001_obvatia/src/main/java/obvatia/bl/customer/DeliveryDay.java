package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class DeliveryDay extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private char deliveryType;
	private boolean activeInFuture;
	private byte dayNumber;

	public DeliveryDay()
	{
	}

	public DeliveryDay(long id)
	{
		super(id);
	}

	public char getDeliveryType()
	{
		return deliveryType;
	}

	public void setDeliveryType(char deliveryType)
	{
		this.deliveryType = deliveryType;
	}

	public void setActiveInFuture(boolean activeInFuture)
	{
		this.activeInFuture = activeInFuture;
	}

	public byte getDayNumber()
	{
		return dayNumber;
	}
}
