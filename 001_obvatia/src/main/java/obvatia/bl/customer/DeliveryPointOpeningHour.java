/*
 * One opening period of a delivery point on a day, with start and end times as java.sql.Time and a
 * reference back to the owning DeliveryPoint. The setters store values as they are given, with no
 * check on null or on the order of start and end.
 */
package obvatia.bl.customer;

import java.sql.Time;
import obvatia.bl.PersistentObject;

public class DeliveryPointOpeningHour extends PersistentObject
{
	private static final long serialVersionUID = 1L;

	private Day day;
	private Time startTime;
	private Time endTime;
	private DeliveryPoint deliveryPoint;

	public DeliveryPointOpeningHour()
	{
	}

	public DeliveryPointOpeningHour(long id)
	{
		super(id);
	}

	public Day getDay()
	{
		return day;
	}

	public void setDay(Day day)
	{
		this.day = day;
	}

	public Time getStartTime()
	{
		return startTime;
	}

	public void setStartTime(Time startTime)
	{
		this.startTime = startTime;
	}

	public Time getEndTime()
	{
		return endTime;
	}

	public void setEndTime(Time endTime)
	{
		this.endTime = endTime;
	}

	public DeliveryPoint getDeliveryPoint()
	{
		return deliveryPoint;
	}

	public void setDeliveryPoint(DeliveryPoint deliveryPoint)
	{
		this.deliveryPoint = deliveryPoint;
	}
}
