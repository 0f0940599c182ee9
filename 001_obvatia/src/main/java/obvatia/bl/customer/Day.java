/*
 * A day of the week with its number, route stops, two activity flags and its short codes per
 * language, built on PersistentObjectDesc. compareTo orders days by number. containsDay checks a
 * list for a day number. addCode and getCode keep at most one code per language ID in allCodes.
 */
package obvatia.bl.customer;

import java.util.ArrayList;
import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.delivery.RouteStop;

public class Day extends PersistentObjectDesc implements Comparable
{
	private static final long serialVersionUID = 1L;

	private byte dayNumber;
	/**
	 * Held by reference: getRouteStops returns this same list, so changes made through it change
	 * this day's stops.
	 */
	private ArrayList<RouteStop> routeStops;
	private boolean activeInFuture;
	private boolean activeCustomerDeliveryDay;

	public Day()
	{
	}

	public Day(long id)
	{
		super(id);
	}

	public byte getDayNumber()
	{
		return dayNumber;
	}

	/** Days sort by their number in the week (1 Monday .. 7 Sunday). */
	public int compareTo(Object o)
	{
		// Casts o to Day, so comparing with any other type throws ClassCastException, and a null o
		// throws NullPointerException.
		return Integer.compare(dayNumber, ((Day) o).getDayNumber());
	}

	public void setDayNumber(byte dayNumber)
	{
		this.dayNumber = dayNumber;
	}

	public ArrayList<RouteStop> getRouteStops()
	{
		return routeStops;
	}

	public void setRouteStops(ArrayList<RouteStop> routeStops)
	{
		this.routeStops = routeStops;
	}

	public boolean isActiveInFuture()
	{
		return activeInFuture;
	}

	public void setActiveInFuture(boolean activeInFuture)
	{
		this.activeInFuture = activeInFuture;
	}

	public boolean isActiveCustomerDeliveryDay()
	{
		return activeCustomerDeliveryDay;
	}

	public void setActiveCustomerDeliveryDay(boolean activeCustomerDeliveryDay)
	{
		this.activeCustomerDeliveryDay = activeCustomerDeliveryDay;
	}

	// the short names (codes) of the day per language
	private ArrayList<DescriptionObject> allCodes = new ArrayList<DescriptionObject>();

	/**
	 * True when the list (of days or of day numbers) holds the day of the week.
	 */
	public static boolean containsDay(ArrayList days, int dayNumber)
	{
		if (days == null)
			return false;
		// Example: with days [a Day numbered 2, Integer 5] and dayNumber 5, the Day fails and the
		// Integer matches by intValue, so the method returns true. Elements of any other type, and
		// null elements, are skipped.
		for (Object o : days)
		{
			if (o instanceof Day && ((Day) o).getDayNumber() == dayNumber)
				return true;
			if (o instanceof Number && ((Number) o).intValue() == dayNumber)
				return true;
		}
		return false;
	}

	/**
	 * Adds the code, replacing the one of the same language.
	 */
	public void addCode(DescriptionObject code)
	{
		if (code == null)
			return;
		// The lookup goes by language ID, so a code whose language is a different object with the
		// same ID still replaces the old one. A code with a null language finds nothing to
		// replace, so every such code is added.
		DescriptionObject old = getCode(code.getLanguage());
		if (old != null)
			allCodes.remove(old);
		allCodes.add(code);
	}

	public DescriptionObject getCode(Language language)
	{
		if (language == null)
			return null;
		for (DescriptionObject d : allCodes)
		{
			// Entries with a null language never match, and the first entry with the requested ID
			// is returned.
			if (d.getLanguage() != null && d.getLanguage().getID() == language.getID())
				return d;
		}
		return null;
	}
}
