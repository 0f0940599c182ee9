package obvatia.bl.customer;

import java.util.Date;

import obvatia.util.ABSUtil;

/**
 * Rules of the delivery schemes: in which weeks a scheme delivers.
 */
public class DeliverySchemeProcedures
{
	public DeliverySchemeProcedures()
	{
	}

	/**
	 * True when a scheme that delivers every frequency weeks, starting offset weeks after the
	 * first week of the year, delivers in the week; every week when the frequency is 0 or 1.
	 */
	public static boolean isWeekDeliveryWeek(int year, int week, int frequency, int offset)
	{
		if (frequency <= 1)
			return true;
		int n = (week - 1 - offset) % frequency;
		return (n + frequency) % frequency == 0;
	}

	/**
	 * True when the scheme is active and delivers in the week of the date.
	 */
	public static boolean isDeliverySchemeActive(DeliveryScheme deliveryScheme, Date date)
	{
		if (deliveryScheme == null || date == null)
			return false;
		if (deliveryScheme.getActive() != null && !deliveryScheme.getActive().booleanValue())
			return false;
		return isWeekDeliveryWeek(ABSUtil.getYearNumberOfWeek(date), ABSUtil.getWeekNumber(date), deliveryScheme.getFrequency(),
				deliveryScheme.getOffsetWeek());
	}
}
